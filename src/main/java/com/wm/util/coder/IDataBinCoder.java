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
 * Reads and writes IData in the server's binary form (see BinCodec). Objects that cannot be
 * serialized go to the ReferenceManager, when one is given.
 */
public class IDataBinCoder
{
    /**
     * One loader serves every instance. It is copied into the codec on each encode and decode, so
     * a later setClassLoader applies to the next call of existing coders.
     */
    private static ClassLoader classLoader;

    /**
     * The codec holds this coder's loaders, ReferenceManager and version; encode and decode
     * overwrite its loader field on every call.
     */
    private final BinCodec codec = new BinCodec("IDAT");

    public IDataBinCoder()
    {
    }

    public IDataBinCoder(ReferenceManager refMgr)
    {
        codec.refMgr = refMgr;
    }

    public IDataBinCoder(ClassLoader priorityLoader, ReferenceManager refMgr)
    {
        codec.priorityLoader = priorityLoader;
        codec.refMgr = refMgr;
    }

    /** The class loader used to find the classes named in streams. */
    public static void setClassLoader(ClassLoader loader)
    {
        classLoader = loader;
    }

    /** A class loader tried before the others, e.g. the loader of the package being served. */
    public void setPriorityClassLoader(ClassLoader loader)
    {
        codec.priorityLoader = loader;
    }

    public void setVersion(int version)
    {
        codec.version = version;
    }

    public String getContentType()
    {
        return "application/x-wmidatabin";
    }

    public void encode(OutputStream os, IData data) throws IOException
    {
        codec.loader = classLoader;
        codec.encode(os, data);
    }

    /** The document read, or null for an empty stream. */
    public IData decode(InputStream is) throws IOException
    {
        codec.loader = classLoader;
        Object o = codec.decode(is);
        // Any other object type is rejected with the unchecked InvalidDatatypeException, not an
        // IOException.
        if (o != null && !(o instanceof IData))
            throw new InvalidDatatypeException("The stream holds a " + o.getClass().getName() + ", not an IData");
        // A null result from an empty stream passes through as null.
        return (IData) o;
    }

    public byte[] encodeToBytes(IData data) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        encode(bos, data);
        return bos.toByteArray();
    }

    public IData decodeFromBytes(byte[] bytes) throws IOException
    {
        return decode(new ByteArrayInputStream(bytes));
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

    public void writeToFile(File file, IData data) throws IOException
    {
        // The whole document is encoded before the file is touched, then written through Coder's
        // temporary-file-and-move.
        Coder.writeFile(file, encodeToBytes(data));
    }
}
