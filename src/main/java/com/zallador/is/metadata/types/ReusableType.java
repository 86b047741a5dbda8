package com.zallador.is.metadata.types;

import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.extraction.BeanExtraction;

import java.util.Locale;

/**
 * Reuse states of an asset in the registry. Each value maps to a concept of the registry's "ReusableState" taxonomy, keyed
 * "uddi:zallador.com:is:reusablestate:" plus the lower-case constant name with '_' as '-'.
 */
public enum ReusableType
{
    /**
     * REUSABLE_ASSET is keyed "uddi:zallador.com:is:reusablestate:reusable-asset". Renaming the
     * constant changes its key.
     */
    REUSABLE_ASSET("Reusable Asset");

    private final String _value;

    private ReusableType(String value)
    {
        _value = value;
    }

    /** The key of the registry concept for this value. */
    private String getConceptKey()
    {
        // Locale.ROOT keeps the key the same whatever the server's default locale.
        return "uddi:zallador.com:is:reusablestate:" + name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /** The registry concept for this value, or null when the registry has none. */
    public Concept getAsConcept(BeanExtraction beanExtr)
    {
        return beanExtr.getConcept(getConceptKey());
    }

    public String toString()
    {
        return _value;
    }
}
