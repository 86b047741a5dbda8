package com.wm.lang.wsdl;

import org.xml.sax.InputSource;

import java.io.StringReader;
import java.net.URI;

import javax.wsdl.xml.WSDLLocator;

/**
 * Resolves a WSDL and the documents it imports from the sources kept with a web service
 * descriptor, so that nothing is fetched again; the first source is the main WSDL.
 */
public class ISImportsResolver implements WSDLLocator
{
    private final WSDLSource[] sources;
    private String latestImportURI;

    public ISImportsResolver(WSDLSource[] sources)
    {
        // Null sources become an empty array, so the base source and the base URI are then null
        // rather than an error.
        this.sources = sources == null ? new WSDLSource[0] : sources;
    }

    /**
     * Locations match by exact string equality, and the first match wins. Each call gives a new
     * reader over the stored content, so the same document can be read more than once.
     */
    private InputSource sourceFor(String location)
    {
        for (int i = 0; i < sources.length; i++) {
            if (sources[i].getLocation() != null && sources[i].getLocation().equals(location)) {
                InputSource s = new InputSource(new StringReader(sources[i].getContent()));
                s.setSystemId(location);
                return s;
            }
        }
        return null;
    }

    public InputSource getBaseInputSource()
    {
        return sources.length == 0 ? null : sourceFor(sources[0].getLocation());
    }

    public InputSource getImportInputSource(String parentLocation, String importLocation)
    {
        String resolved = importLocation;
        try {
            if (parentLocation != null)
                resolved = new URI(parentLocation).resolve(importLocation).toString();
        } catch (Exception e) {
            resolved = importLocation;
        }
        InputSource s = sourceFor(resolved);
        if (s == null)
            s = sourceFor(importLocation);
        // This only changes when a document was found.
        if (s != null)
            latestImportURI = s.getSystemId();
        return s;
    }

    public String getBaseURI()
    {
        return sources.length == 0 ? null : sources[0].getLocation();
    }

    public String getLatestImportURI()
    {
        return latestImportURI;
    }

    public void close()
    {
    }
}
