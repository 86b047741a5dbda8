package com.zallador.is.metadata.types;

import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.extraction.BeanExtraction;

import java.util.Locale;

/**
 * Publish states of an asset in the registry. Each value maps to a concept of the registry's "PublishStatus" taxonomy, keyed
 * "uddi:zallador.com:is:publishstatus:" plus the lower-case constant name with '_' as '-'.
 */
public enum PublishType
{
    /**
     * PUBLISHED is keyed "uddi:zallador.com:is:publishstatus:published". Renaming the constant
     * changes its key.
     */
    PUBLISHED("Published");

    private final String _value;

    private PublishType(String value)
    {
        _value = value;
    }

    /** The key of the registry concept for this value. */
    private String getConceptKey()
    {
        // Locale.ROOT keeps the key the same whatever the server's default locale.
        return "uddi:zallador.com:is:publishstatus:" + name().toLowerCase(Locale.ROOT).replace('_', '-');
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
