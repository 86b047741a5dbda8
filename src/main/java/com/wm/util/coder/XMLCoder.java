package com.wm.util.coder;

import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes Values in the server's XML form (see XMLCodec): the form of its
 * configuration files, package manifests and node definitions. Nested documents read back as
 * Values unless they name another IData class.
 */
public class XMLCoder extends Coder
{
    /**
     * Shared by every XMLCoder, so setting it once applies to all coders and all threads.
     */
    private static ClassLoader classLoader;

    private boolean indent;
    private boolean useOIDs;

    public XMLCoder()
    {
        this(false);
    }

    /** With indent set, nested elements are indented two spaces a level. */
    public XMLCoder(boolean indent)
    {
        this.indent = indent;
    }

    /** The class loader used to find the classes named in documents. */
    public static void setClassLoader(ClassLoader loader)
    {
        classLoader = loader;
    }

    static ClassLoader getClassLoader()
    {
        return classLoader;
    }

    /** With object ids, a document held twice is written once and referred to after. */
    public void setUseOIDs(boolean useOIDs)
    {
        this.useOIDs = useOIDs;
    }

    public String getContentType()
    {
        return "text/xml";
    }

    public void encode(OutputStream os, Values values) throws IOException
    {
        // Always written as UTF-8; the indent and object-id settings are read from this coder at
        // each call.
        XMLCodec.encode(os, values, indent, useOIDs, "UTF-8");
    }

    public Values decode(InputStream is) throws IOException
    {
        // The cast throws ClassCastException when the document read back is not a Values.
        return (Values) XMLCodec.decode(is, true, classLoader);
    }
}
