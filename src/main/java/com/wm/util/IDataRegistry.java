package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;

/**
 * A keyed store of values kept in a file, and an IData of its entries: read with its coder when
 * created (empty when the file does not exist yet or cannot be read, which is logged), changed
 * in memory, and written back with writeToFile or by the *WithWrite methods. A failed write
 * raises an UncheckedIOException.
 */
public class IDataRegistry implements IData
{
    private final File file;
    private final IDataXMLCoder coder;
    private IData data;

    public IDataRegistry(String fileName, IDataXMLCoder coder)
    {
        this(new File(fileName), coder);
    }

    public IDataRegistry(File file, IDataXMLCoder coder)
    {
        this.file = file;
        this.coder = coder;
        try {
            // An empty file counts as missing, so the coder never decodes zero bytes.
            if (file.exists() && file.length() > 0)
                data = coder.readFromFile(file);
        } catch (IOException e) {
            JournalLogger.log(9999, 25, 2, "Cannot read " + file + ": " + e.getMessage());
        }
        // Also reached when the coder returns null.
        if (data == null)
            data = IDataFactory.create();
    }

    public synchronized Object get(String key)
    {
        IDataCursor c = data.getCursor();
        try {
            return IDataUtil.get(c, key);
        } finally {
            c.destroy();
        }
    }

    public synchronized void put(String key, Object value)
    {
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, key, value);
        c.destroy();
    }

    public synchronized Object remove(String key)
    {
        IDataCursor c = data.getCursor();
        try {
            // When the key occurs more than once, only its first entry is removed.
            if (!c.first(key))
                return null;
            Object old = c.getValue();
            c.delete();
            return old;
        } finally {
            c.destroy();
        }
    }

    public synchronized String[] keys()
    {
        java.util.ArrayList<String> k = new java.util.ArrayList<String>();
        IDataCursor c = data.getCursor();
        // Keys come in entry order, and a repeated key is listed once per entry.
        while (c.next())
            k.add(c.getKey());
        c.destroy();
        return k.toArray(new String[k.size()]);
    }

    /** The whole content. */
    public synchronized IData getData()
    {
        // This is the live IData, not a copy. Changes made through it do not take this object's
        // lock.
        return data;
    }

    public synchronized void putWithWrite(String key, Object value)
    {
        // Both steps run under one lock. If the write throws, the change stays in memory.
        put(key, value);
        writeToFile();
    }

    public synchronized Object removeWithWrite(String key)
    {
        Object old = remove(key);
        writeToFile();
        return old;
    }

    public synchronized void writeToFile()
    {
        try {
            coder.writeToFile(file, data);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException("Cannot write " + file, e);
        }
    }

    /**
     * Cursors go straight to the IData and do not take this object's lock.
     */
    public com.wm.data.IDataCursor getCursor()
    {
        return data.getCursor();
    }

    public com.wm.data.IDataSharedCursor getSharedCursor()
    {
        return data.getSharedCursor();
    }

    public com.wm.data.IDataIndexCursor getIndexCursor()
    {
        return data.getIndexCursor();
    }

    public com.wm.data.IDataHashCursor getHashCursor()
    {
        return data.getHashCursor();
    }

    public com.wm.data.IDataTreeCursor getTreeCursor()
    {
        return data.getTreeCursor();
    }
}
