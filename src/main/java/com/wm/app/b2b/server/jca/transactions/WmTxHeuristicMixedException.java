package com.wm.app.b2b.server.jca.transactions;

import javax.transaction.HeuristicMixedException;

/**
 * Thrown by a commit when some resources committed and others could not: the outcome of the
 * transaction is mixed.
 */
public class WmTxHeuristicMixedException extends HeuristicMixedException {

    /**
     * Version of the serialized form.
     */
    private static final long serialVersionUID = 1L;

    public WmTxHeuristicMixedException() {
        super("Heuristic mixed outcome: some resources committed and others did not");
    }

    /**
     * The message replaces the default text entirely.
     */
    public WmTxHeuristicMixedException(String msg) {
        super(msg);
    }
}
