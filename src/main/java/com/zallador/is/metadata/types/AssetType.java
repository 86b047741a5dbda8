package com.zallador.is.metadata.types;

import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.extraction.BeanExtraction;

import java.util.Locale;

/**
 * The kinds of asset published to the metadata registry, shown by their display names. Each value maps to a concept of the registry's "AssetType" taxonomy, keyed
 * "uddi:zallador.com:is:assettype:" plus the lower-case constant name with '_' as '-'.
 */
public enum AssetType
{
    /**
     * Constant names form the registry keys, so renaming a constant changes its concept key. The
     * display text can change without affecting the key.
     */
    PACKAGE("Package"),
    FLOW_SERVICE("Flow Service"),
    JAVA_SERVICE("Java Service"),
    C_SERVICE("C Service"),
    DOT_NET_SERVICE(".NET Service"),
    ADAPTER_SERVICE("Adapter Service"),
    XSLT_SERVICE("XSLT Service"),
    RULE_SERVICE("Rule Service"),
    WS_CONNECTOR_SERVICE("Web Service Connector"),
    PROCESS_STEP_WRAPPER_SERVICE("Process Step Wrapper Service"),
    SPECIFICATION("Specification"),
    DOCUMENT_TYPE("Document Type"),
    /**
     * ANONYMOUS_DOCUMENT_ASSET is keyed "uddi:zallador.com:is:assettype:anonymous-document-asset".
     */
    ANONYMOUS_DOCUMENT_ASSET("Anonymous Document Type"),
    XML_SCHEMA("XML Schema"),
    FLAT_FILE_SCHEMA("Flat File Schema"),
    FLAT_FILE_DICTIONARY("Flat File Dictionary"),
    BPME_FORM("BPM eForm"),
    INTERFACE("Folder"),
    WSD_PROVIDER("Provider Web Service Descriptor"),
    WSD_CONSUMER("Consumer Web Service Descriptor"),
    REST_RESOURCE("REST Resource"),
    BROKER_TRIGGER("Broker Trigger"),
    JMS_TRIGGER("JMS Trigger"),
    ADAPTER_NOTIFICATION("Adapter Notification"),
    ADAPTER_CONNECTION("Adapter Connection"),
    JMS_ALIAS("JMS Connection Alias"),
    BROKER_CONNECTION("Broker Connection"),
    TN_DOCUMENT_TYPE("TN Document Type");

    private final String _value;

    private AssetType(String value)
    {
        _value = value;
    }

    /** The key of the registry concept for this value. */
    private String getConceptKey()
    {
        // Locale.ROOT keeps the lower-casing stable under any default locale. Under Turkish, for
        // instance, "I" would not become "i".
        return "uddi:zallador.com:is:assettype:" + name().toLowerCase(Locale.ROOT).replace('_', '-');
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
