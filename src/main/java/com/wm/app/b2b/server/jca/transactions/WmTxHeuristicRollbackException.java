package com.wm.app.b2b.server.jca.transactions;

import javax.transaction.HeuristicRollbackException;

/**
 * Thrown by a commit when no resource could commit, so the transaction was rolled back.
 */
public class WmTxHeuristicRollbackException extends HeuristicRollbackException {

    /**
     * Version of the serialized form.
     */
    private static final long serialVersionUID = 1L;

    public WmTxHeuristicRollbackException() {
        super("Heuristic rollback: no resource could commit");
    }

    /**
     * The message replaces the default text.
     */
    public WmTxHeuristicRollbackException(String msg) {
        super(msg);
    }
}
