package com.zallador.is.metadata.types;

/**
 * The product an asset comes from; the text is the scheme of the asset URIs.
 */
public enum AssetSourceType
{
    /**
     * The only source. URIFactory also falls back to "is" when no scheme is given.
     */
    IS("is");

    private final String _value;

    private AssetSourceType(String value)
    {
        _value = value;
    }

    public String toString()
    {
        return _value;
    }
}
