package com.wm.data;

/**
 * A cursor that can also count the entries and move to an entry by its position.
 */
public interface IDataIndexCursor extends IDataCursor
{
    public int count();

    /**
     * Returns false when there is no entry at that index.
     */
    public boolean seek(int index);
}
