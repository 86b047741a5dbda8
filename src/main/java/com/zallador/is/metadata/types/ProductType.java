package com.zallador.is.metadata.types;

import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.extraction.BeanExtraction;

import java.util.Locale;

/**
 * The products an asset belongs to. Each value maps to a concept of the registry's "Product" taxonomy, keyed
 * "uddi:zallador.com:is:product:" plus the lower-case constant name with '_' as '-'.
 */
public enum ProductType
{
    /**
     * WEBMETHODS_INTEGRATION_SERVER is keyed
     * "uddi:zallador.com:is:product:webmethods-integration-server". Renaming a constant changes
     * its key.
     */
    WEBMETHODS_INTEGRATION_SERVER("Integration Server"),
    WEBMETHODS_TRADING_NETWORKS("Trading Networks"),
    WEBMETHODS_BPM("Business Process Management");

    private final String _value;

    private ProductType(String value)
    {
        _value = value;
    }

    /** The key of the registry concept for this value. */
    private String getConceptKey()
    {
        // Locale.ROOT keeps the key the same whatever the server's default locale.
        return "uddi:zallador.com:is:product:" + name().toLowerCase(Locale.ROOT).replace('_', '-');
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
