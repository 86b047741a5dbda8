package com.wm.lang.xml;

import java.io.IOException;
import java.io.InputStream;

/**
 * What the XML layer asks of its host: fetching the documents that a document refers to by
 * URL (external DTDs and entities).
 */
public interface XmlHostServices
{
    /**
     * Called with the URL as the document refers to it. A failed fetch surfaces as IOException.
     */
    public InputStream getInputStream(String url) throws IOException;
}
