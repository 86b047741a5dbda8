package com.wm.txn;

import com.wm.data.IDataSharedCursor;

/**
 * A transaction over transactional data: the changes made through the cursors that started or
 * joined it become visible together on commitTXN, or are undone together on abortTXN.
 */
public interface ITransaction {

    /**
     * A failure to commit or abort is reported as TransactionException, a checked DataException.
     */
    public void commitTXN() throws TransactionException;

    public void abortTXN() throws TransactionException;

    /** Makes the changes of another cursor part of this transaction. */
    public void joinTXN(IDataSharedCursor cursor) throws TransactionException;
}
