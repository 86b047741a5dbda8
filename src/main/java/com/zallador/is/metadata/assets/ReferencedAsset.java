package com.zallador.is.metadata.assets;

import com.zallador.is.metadata.util.APConfiguration;
import com.zallador.is.metadata.util.URIFactory;

import java.net.URI;

/**
 * Represents an asset that is intended to only be in
 * the extraction to be referenced by other assets. It won't be mapped
 * to a physical bean but will include necessary metadata
 * to be processed by the rest of the system.
 */
public class ReferencedAsset implements IAsset
{
    private final String _classification;
    private final URI _refUri;
    private final String _name;
    private final String _displayName;

    /**
     * Create a Referenced Asset quickly based on the supplied location, type, and name.
     * Use the internal configuration to build a correct IS URI for the asset
     */
    @Deprecated
    public static ReferencedAsset create(String classification,
                                         String location,
                                         String assetType,
                                         String nsName,
                                         String displayName)
    {
        // The namespace name is used both in the URI and as the registry name, and the configured
        // identifier is added to the URI.
        URI refUri = URIFactory.createURI(location, assetType, nsName, APConfiguration.getInstance().getIdentifier());
        return new ReferencedAsset(classification, refUri, nsName, displayName);
    }

    /**
     * Values are stored as given; none is checked for null.
     */
    public ReferencedAsset(String classification, URI refUri, String name, String displayName)
    {
        _classification = classification;
        _refUri = refUri;
        _name = name;
        _displayName = displayName;
    }

    public java.lang.String getClassification()
    {
        return _classification;
    }

    public URI getURI()
    {
        return _refUri;
    }

    public String getName()
    {
        return _name;
    }

    public String getDisplayName()
    {
        return _displayName;
    }
}
