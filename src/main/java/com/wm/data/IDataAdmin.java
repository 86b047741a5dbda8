package com.wm.data;

/**
 * Administrative view of an IData container.
 */
public interface IDataAdmin
{
    /**
     * Declared to throw DataException, so callers must handle a failed count.
     */
    public int size() throws DataException;
}
