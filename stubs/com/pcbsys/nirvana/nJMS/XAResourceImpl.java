package com.pcbsys.nirvana.nJMS;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.jms.JMSException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Stand-in for the messaging client library's XA resource: the branch is the session's own
 * transaction. Prepare votes read-only when the session has nothing to settle, else yes; commit
 * commits the session and rollback rolls it back. Recover finds the prepared branches not yet
 * committed or rolled back.
 */
public class XAResourceImpl implements XAResource {

    private final SessionImpl session;
    private Xid current;
    private final Set<Xid> prepared = new LinkedHashSet<Xid>();
    private int timeout;

    XAResourceImpl(SessionImpl session) {
        this.session = session;
    }

    public void start(Xid xid, int flags) throws XAException {
        // Flags are ignored in this stub; a JTA resource given TMNOFLAGS for an xid it already
        // knows throws XAER_DUPID.
        current = xid;
    }

    public void end(Xid xid, int flags) throws XAException {
        check(xid);
    }

    public int prepare(Xid xid) throws XAException {
        check(xid);
        if (!session.hasWork()) {
            current = null;
            return XA_RDONLY;
        }
        prepared.add(xid);
        return XA_OK;
    }

    public void commit(Xid xid, boolean onePhase) throws XAException {
        check(xid);
        try {
            session.commit();
        } catch (JMSException e) {
            XAException x = new XAException(XAException.XA_RBROLLBACK);
            x.initCause(e);
            throw x;
        } finally {
            current = null;
            prepared.remove(xid);
        }
    }

    public void rollback(Xid xid) throws XAException {
        check(xid);
        try {
            session.rollback();
        } catch (JMSException e) {
            XAException x = new XAException(XAException.XAER_RMERR);
            x.initCause(e);
            throw x;
        } finally {
            current = null;
            prepared.remove(xid);
        }
    }

    public void forget(Xid xid) throws XAException {
        current = null;
        prepared.remove(xid);
    }

    public Xid[] recover(int flag) {
        return prepared.toArray(new Xid[0]);
    }

    public boolean isSameRM(XAResource other) {
        return other instanceof XAResourceImpl && ((XAResourceImpl) other).session == session;
    }

    public int getTransactionTimeout() {
        return timeout;
    }

    public boolean setTransactionTimeout(int seconds) {
        timeout = seconds;
        return true;
    }

    private void check(Xid xid) throws XAException {
        if (xid == null || !(xid.equals(current) || prepared.contains(xid))) {
            throw new XAException(XAException.XAER_NOTA);
        }
    }
}
