package com.wm.data;

/**
 * A cursor used for keyed lookups: it moves straight to the entry with a given key.
 */
public interface IDataHashCursor extends IDataCursor
{
    /**
     * Returns false when no entry has the key.
     */
    public boolean seek(String key);
}
