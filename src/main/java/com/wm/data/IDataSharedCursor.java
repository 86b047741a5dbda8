package com.wm.data;

/**
 * A cursor over an IData that other threads may use at the same time; its operations may fail
 * with a DataException.
 */
public interface IDataSharedCursor
{
    public void home() throws DataException;

    public String getKey() throws DataException;

    public void setKey(String key) throws DataException;

    public Object getValue() throws DataException;

    public void setValue(Object value) throws DataException;

    public boolean delete() throws DataException;

    public void insertBefore(String key, Object value) throws DataException;

    public void insertAfter(String key, Object value) throws DataException;

    public IData insertDataBefore(String key) throws DataException;

    public IData insertDataAfter(String key) throws DataException;

    public boolean next() throws DataException;

    public boolean next(String key) throws DataException;

    public boolean previous() throws DataException;

    public boolean previous(String key) throws DataException;

    public boolean first() throws DataException;

    public boolean first(String key) throws DataException;

    public boolean last() throws DataException;

    public boolean last(String key) throws DataException;

    public boolean hasMoreData() throws DataException;

    /** Starts a transaction that this cursor's changes belong to until it is committed or aborted. */
    public com.wm.txn.ITransaction startTXN() throws com.wm.txn.TransactionException;

    /**
     * Unlike the other operations it throws nothing, so it fits in a finally block without its own
     * handler.
     */
    public void destroy();

    /**
     * This interface does not extend IDataCursor, so the IDataUtil helpers do not accept its
     * cursors.
     */
    public IDataSharedCursor getCursorClone() throws DataException;
}
