package com.zallador.is.metadata.types;

/**
 * Where an asset lives on the server: in the namespace or in the partner manager's store; the text is the URI segment.
 */
public enum AssetLocationType
{
    /**
     * Changing a value's text changes the location segment of every URI built with it.
     */
    NS("ns"),
    TN("tn");

    private final String _value;

    private AssetLocationType(String value)
    {
        _value = value;
    }

    public String toString()
    {
        return _value;
    }
}
