package com.wm.txn;

import com.wm.data.DataException;

/**
 * Thrown when a transaction over transactional data cannot be started, joined, committed or
 * aborted.
 */
public class TransactionException extends DataException {

    /**
     * Kept fixed so that serialized instances stay readable while the class stays compatible.
     */
    private static final long serialVersionUID = 1L;

    public TransactionException(String msg) {
        super(msg);
    }

    public TransactionException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
