package com.wm.data;

/**
 * A document: an ordered list of key/value pairs in which a key may repeat. All access goes
 * through the cursors it hands out.
 */
public interface IData
{
    public IDataCursor getCursor();

    public IDataSharedCursor getSharedCursor();

    public IDataIndexCursor getIndexCursor();

    public IDataHashCursor getHashCursor();

    public IDataTreeCursor getTreeCursor();

    /** The value of the first entry with the key, or null when there is none. */
    public default Object getValue(String key)
    {
        IDataCursor c = getCursor();
        try {
            // A key whose value is null reads the same as a missing key.
            return c.first(key) ? c.getValue() : null;
        } finally {
            // The cursor is destroyed even when the lookup throws.
            c.destroy();
        }
    }
}
