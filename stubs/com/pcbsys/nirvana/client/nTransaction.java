package com.pcbsys.nirvana.client;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Stand-in for the messaging client library's nTransaction: events published in it are held and
 * reach the channel together when it is committed, once; a transaction older than its timeout
 * can no longer be committed.
 */
public class nTransaction {

    private final nTransactionAttributes attributes;
    private final ArrayList<nConsumeEvent> events = new ArrayList<nConsumeEvent>();
    private final long created = System.currentTimeMillis();
    private long txId = -1;
    private boolean committed;

    nTransaction(nTransactionAttributes attributes) {
        this.attributes = attributes;
    }

    public synchronized void publish(nConsumeEvent event) throws nSessionNotConnectedException,
            nSessionPausedException, nTransactionException {
        check();
        events.add(event);
    }

    public synchronized void publish(Vector<nConsumeEvent> batch) throws nSessionNotConnectedException,
            nSessionPausedException, nTransactionException {
        check();
        events.addAll(batch);
    }

    public synchronized void commit() throws nSessionNotConnectedException, nRequestTimedOutException,
            nSessionPausedException, nTransactionException {
        check();
        if (attributes.timeout > 0 && System.currentTimeMillis() - created > attributes.timeout) {
            throw new nTransactionException("Transaction timed out");
        }
        attributes.channel.realm().publish(attributes.channel.store(), events);
        txId = attributes.channel.realm().nextTxId();
        committed = true;
    }

    public synchronized boolean isCommitted() {
        return committed;
    }

    /** The id the realm gave the transaction on commit, -1 before. */
    public synchronized long getTXID() {
        return txId;
    }

    private void check() throws nTransactionException {
        if (committed) {
            throw new nTransactionException("Transaction already committed");
        }
    }
}
