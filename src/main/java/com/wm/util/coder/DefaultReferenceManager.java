package com.wm.util.coder;

import java.io.IOException;
import java.util.Hashtable;

/**
 * A ReferenceManager that keeps the references in memory for the life of the manager.
 */
public class DefaultReferenceManager implements ReferenceManager
{
    /**
     * Hashtable locks each call and holds no null keys or values, hence the checks in put.
     */
    private final Hashtable<String, Object> refs = new Hashtable<String, Object>();

    public DefaultReferenceManager()
    {
    }

    public void put(String key, Object value) throws IOException
    {
        if (key == null)
            throw new IOException("null reference key");
        // A null value removes the reference instead of storing it.
        if (value == null)
            refs.remove(key);
        else
            refs.put(key, value);
    }

    public Object get(String key) throws IOException
    {
        // Unlike put, a null key reads as no reference rather than an error.
        return key == null ? null : refs.get(key);
    }
}
