package com.zallador.is.metadata.types;

import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.extraction.BeanExtraction;

import java.util.Locale;

/**
 * Whether a published server is a single instance or a cluster. Each value maps to a concept of the registry's "ServerType" taxonomy, keyed
 * "uddi:zallador.com:is:servertype:" plus the lower-case constant name with '_' as '-'.
 */
public enum ServerType
{
    /**
     * IS_CLUSTER is keyed "uddi:zallador.com:is:servertype:is-cluster". Renaming a constant
     * changes its key.
     */
    IS_INSTANCE("Instance"),
    IS_CLUSTER("Cluster");

    private final String _value;

    private ServerType(String value)
    {
        _value = value;
    }

    /** The key of the registry concept for this value. */
    private String getConceptKey()
    {
        // Locale.ROOT keeps the key the same whatever the server's default locale.
        return "uddi:zallador.com:is:servertype:" + name().toLowerCase(Locale.ROOT).replace('_', '-');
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
