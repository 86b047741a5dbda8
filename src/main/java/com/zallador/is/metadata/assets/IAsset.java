package com.zallador.is.metadata.assets;

import java.net.URI;

public interface IAsset {

    /**
     * get the URI for the item
     */
    public URI getURI();


    /**
     * Returns the name of this asset as stored in the
     * registry.
     */
    public String getName();

    /**
     * Returns the name as it maps to the human name
     */
    public String getDisplayName();

    /**
     * May be null; the base asset returns null unless a subclass supplies a JAXR classification.
     */
    public String getClassification();

}
