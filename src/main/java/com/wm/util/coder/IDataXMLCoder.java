package com.wm.util.coder;

import com.wm.data.IData;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes IData in the server's XML form (see XMLCodec), the same form XMLCoder uses;
 * nested documents read back as the default IData unless they name another IData class.
 */
public class IDataXMLCoder
{
    /**
     * One loader serves every instance. When it is unset, decode uses XMLCoder's loader.
     */
    private static ClassLoader classLoader;

    /**
     * Indentation is always on; nothing here turns it off.
     */
    private boolean indent = true;
    private boolean useOIDs;
    /**
     * Output is always UTF-8.
     */
    private final String encoding = "UTF-8";

    public IDataXMLCoder()
    {
    }

    /** The class loader used to find the classes named in documents. */
    public static void setClassLoader(ClassLoader loader)
    {
        classLoader = loader;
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

    public void encode(OutputStream os, IData data) throws IOException
    {
        XMLCodec.encode(os, data, indent, useOIDs, encoding);
    }

    public IData decode(InputStream is) throws IOException
    {
        return XMLCodec.decode(is, false, classLoader != null ? classLoader : XMLCoder.getClassLoader());
    }

    public byte[] encodeToBytes(IData data) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        encode(bos, data);
        return bos.toByteArray();
    }

    public IData decodeFromBytes(byte[] bytes) throws IOException
    {
        // A null array throws NullPointerException in ByteArrayInputStream.
        return decode(new ByteArrayInputStream(bytes));
    }

    public IData readFromFile(String file) throws IOException
    {
        return readFromFile(new File(file));
    }

    public IData readFromFile(File file) throws IOException
    {
        InputStream is = new BufferedInputStream(new FileInputStream(file));
        try {
            // The file is closed even when decode throws.
            return decode(is);
        } finally {
            is.close();
        }
    }

    public void writeToFile(String file, IData data) throws IOException
    {
        writeToFile(new File(file), data);
    }

    public void writeToFile(File file, IData data) throws IOException
    {
        // The document is encoded in full before the file is touched, then written through Coder's
        // temporary-file-and-move.
        Coder.writeFile(file, encodeToBytes(data));
    }
}
