package com.wm.app.b2b.server.jca.transactions;

import javax.resource.ResourceException;
import javax.resource.spi.LocalTransaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Lets a resource that only has a local transaction take part in a global transaction: start
 * begins the local transaction, commit and rollback end it. It cannot be prepared, so a
 * transaction commits it before its XA resources (last resource commit), and only one such
 * resource may take part in a transaction.
 */
public class WmLocalXAResource implements XAResource {

    private final LocalTransaction _local;
    private Xid _xid;
    private int _timeout;

    public WmLocalXAResource(LocalTransaction local) {
        _local = local;
    }

    public LocalTransaction getLocalTransaction() {
        return _local;
    }

    public void start(Xid xid, int flags) throws XAException {
        // Joining or resuming reuses the local transaction already begun, so begin is not called a
        // second time.
        if (flags == TMJOIN || flags == TMRESUME) {
            return;
        }
        // Only one local transaction at a time: a new start before commit or rollback is a
        // protocol error.
        if (_xid != null) {
            throw new XAException(XAException.XAER_PROTO);
        }
        try {
            _local.begin();
            // Set only after begin succeeds, so a failed begin leaves the resource free for
            // another start.
            _xid = xid;
        } catch (ResourceException e) {
            throw error(XAException.XAER_RMERR, e);
        }
    }

    public void end(Xid xid, int flags) throws XAException {
        // the local transaction stays open until commit or rollback
    }

    /** A local transaction cannot vote; the transaction commits it first instead. */
    public int prepare(Xid xid) throws XAException {
        return XA_OK;
    }

    public void commit(Xid xid, boolean onePhase) throws XAException {
        if (_xid == null) {
            throw new XAException(XAException.XAER_NOTA);
        }
        try {
            _local.commit();
        } catch (ResourceException e) {
            // A failed commit is rolled back so the local transaction is not left open, and it is
            // reported as a heuristic rollback.
            try {
                _local.rollback();
            } catch (ResourceException ignore) {
                // the rollback of a failed commit is all that can be tried
            }
            throw error(XAException.XA_HEURRB, e);
        } finally {
            // Cleared on success and failure alike, so the resource can start again.
            _xid = null;
        }
    }

    public void rollback(Xid xid) throws XAException {
        // Without a started transaction rollback does nothing, so repeated rollbacks do not throw.
        if (_xid == null) {
            return;
        }
        try {
            _local.rollback();
        } catch (ResourceException e) {
            throw error(XAException.XAER_RMERR, e);
        } finally {
            _xid = null;
        }
    }

    public void forget(Xid xid) throws XAException {
        _xid = null;
    }

    /** A local transaction leaves nothing in doubt. */
    public Xid[] recover(int flag) throws XAException {
        return new Xid[0];
    }

    public boolean isSameRM(XAResource other) throws XAException {
        // Identity only: two distinct instances never count as the same resource manager.
        return other == this;
    }

    public int getTransactionTimeout() throws XAException {
        return _timeout;
    }

    public boolean setTransactionTimeout(int seconds) throws XAException {
        // The value is only kept and returned; the local transaction is never given it.
        _timeout = seconds;
        return true;
    }

    private static XAException error(int code, Throwable cause) {
        XAException x = new XAException(code);
        x.initCause(cause);
        return x;
    }
}
