package com.zallador.is.metadata.types;

/**
 * The category segment of an asset's URI; the text of each value is the segment itself.
 */
public enum AssetCategoryType
{
    /**
     * The leading dot belongs to each segment. Changing a value's text changes every URI built
     * with it.
     */
    PACKAGE(".package"),
    SERVICE(".service"),
    SPEC(".spec"),
    DOCTYPE(".doctype"),
    SCHEMA(".xsd"),
    WSD(".wsdl"),
    FOLDER(".folder"),
    TRIGGER(".trigger"),
    JMS(".jms"),
    BROKER(".broker"),
    PROFILE(".profile"),
    OTHER(".other");

    private final String _value;

    private AssetCategoryType(String value)
    {
        _value = value;
    }

    public String toString()
    {
        return _value;
    }
}
