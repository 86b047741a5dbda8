package com.zallador.is.metadata.util;

import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetLocationType;
import com.zallador.is.metadata.types.AssetSourceType;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Builds asset URIs of the form {@code is://IDENTIFIER/LOCATION/CATEGORY/NAME}. A physical URI
 * names the server by its configured identifier; a logical one leaves it out
 * ({@code is:/LOCATION/CATEGORY/NAME}), so the same asset on several servers shares it. Null
 * parts are left out; characters not allowed in a URI are quoted.
 */
public class URIFactory
{
    public enum UriType
    {
        Physical,
        Logical
    }

    private URIFactory()
    {
    }

    public static URI createURI(AssetSourceType source,
                                AssetLocationType location,
                                AssetCategoryType category,
                                String name,
                                UriType uriType)
    {
        // A physical URI reads the identifier from the shared configuration, creating it on first
        // use.
        return createURI(source, location, category, name, identifierFor(uriType));
    }

    public static URI createURI(AssetSourceType source,
                                AssetLocationType location,
                                AssetCategoryType category,
                                String name,
                                String identifier)
    {
        return build(source == null ? null : source.toString(),
                     identifier,
                     location == null ? null : location.toString(),
                     category == null ? null : category.toString(),
                     name);
    }

    /** A URI of the server's own source from the location and category segments as text. */
    public static URI createURI(String location, String category, String name, String identifier)
    {
        return build(AssetSourceType.IS.toString(), identifier, location, category, name);
    }

    public static URI createURI(String location, String category, String name, UriType uriType)
    {
        return createURI(location, category, name, identifierFor(uriType));
    }

    private static String identifierFor(UriType uriType)
    {
        // Any other value, including null, gives a logical URI.
        return uriType == UriType.Physical ? APConfiguration.getInstance().getIdentifier() : null;
    }

    private static URI build(String scheme, String identifier, String location, String category, String name)
    {
        StringBuilder path = new StringBuilder();
        for (String seg : new String[] { location, category, name }) {
            if (seg != null) {
                path.append('/').append(seg);
            }
        }
        if (path.length() == 0) {
            path.append('/');
        }
        try {
            // A null scheme falls back to "is". An empty identifier is treated as none and gives a
            // logical URI.
            return new URI(scheme == null ? AssetSourceType.IS.toString() : scheme,
                           (identifier == null || identifier.length() == 0) ? null : identifier,
                           path.toString(), null, null);
        } catch (URISyntaxException e) {
            // The error is rethrown unchecked, so callers need not declare URISyntaxException.
            throw new IllegalArgumentException("invalid asset URI parts: " + identifier + path, e);
        }
    }
}
