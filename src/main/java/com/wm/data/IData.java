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
}
