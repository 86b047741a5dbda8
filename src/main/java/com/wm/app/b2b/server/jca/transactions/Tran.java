package com.wm.app.b2b.server.jca.transactions;

import com.wm.app.b2b.server.jca.transactions.recovery.ITXStatus;
import com.wm.app.log.JournalLogProducer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * A global transaction of the server's transaction manager. Resources are enlisted with their own
 * branch of the transaction id. Commit ends the branches, prepares the XA resources when more than
 * one resource takes part (writing the outcome to the XA recovery store), commits the local
 * resource first and then the XA resources; a single resource is committed in one phase.
 */
public class Tran extends TranBase {

    private static final XidFactory _xidFactory = new DefaultXidFactory();

    private final WmTransactionManager _tm;
    private final long _timeout;
    /**
     * With _timeout in milliseconds, a timeout of 30000 is exceeded 30001 ms after creation. A
     * timeout of zero or less never expires.
     */
    private final long _start = System.currentTimeMillis();
    private final List<Synchronization> _syncs = new ArrayList<Synchronization>();

    Tran(WmTransactionManager tm, JournalLogProducer l, long timeout) {
        super(l);
        _tm = tm;
        _timeout = timeout;
        status = Status.STATUS_ACTIVE;
    }

    private boolean timedOut() {
        return _timeout > 0 && System.currentTimeMillis() - _start > _timeout;
    }

    public int getStatus() {
        // The timeout is applied only when getStatus is called; until then the status field may
        // still read ACTIVE.
        if (status == Status.STATUS_ACTIVE && timedOut()) {
            status = Status.STATUS_MARKED_ROLLBACK;
        }
        return status;
    }

    /**
     * Resources are matched by identity, not equals. A resource ended without suspending gets a
     * new holder on the next enlist, so the last match, the newest holder, is returned.
     */
    private ResourceHolder find(XAResource res) {
        ResourceHolder found = null;
        Iterator it = resources.iterator();
        while (it.hasNext()) {
            ResourceHolder h = (ResourceHolder) it.next();
            if (h.resource == res) {
                found = h;
            }
        }
        return found;
    }

    /** Starts a branch of this transaction on the resource. */
    public boolean enlistResource(XAResource res) throws RollbackException, IllegalStateException, SystemException {
        if (res == null) {
            throw new IllegalStateException(bundle.getString(com.wm.app.b2b.server.jca.transactions.resources.TranBundle.RESOURCE_CAN_NOT_BE_NULL));
        }
        lock();
        try {
            int s = getStatus();
            if (s == Status.STATUS_MARKED_ROLLBACK) {
                throw new RollbackException(StatusMessage.getString(s));
            }
            if (s != Status.STATUS_ACTIVE) {
                throw new IllegalStateException(StatusMessage.getString(s));
            }
            ResourceHolder h = find(res);
            // Enlisting a resource whose branch is still open does nothing and succeeds.
            if (h != null && !h.delisted) {
                return true;
            }
            // A suspended branch is resumed on its own xid rather than started as a new branch.
            if (h != null && h.reason == XAResource.TMSUSPEND) {
                try {
                    res.start(h.xid, XAResource.TMRESUME);
                    h.delisted = false;
                    h.reason = -1;
                    return true;
                } catch (XAException e) {
                    h.error = e;
                    return false;
                }
            }
            h = new ResourceHolder();
            h.resource = res;
            h.xid = _xidFactory.createBranch(xid, xid.getNextBranchQualifier());
            h.xrid = _tm.getXRID();
            try {
                // The lock is released while the resource starts and taken again before the holder
                // is touched. The holder is added only after start succeeds, so a failed start
                // leaves nothing enlisted.
                unlock();
                res.start(h.xid, XAResource.TMNOFLAGS);
            } catch (XAException e) {
                lock();
                h.error = e;
                return false;
            }
            lock();
            h.enlisted = true;
            resources.add(h);
            return true;
        } finally {
            unlock();
        }
    }

    /** Ends the branch of the resource: TMSUCCESS, TMSUSPEND or TMFAIL (which dooms the transaction). */
    public boolean delistResource(XAResource res, int flag) throws IllegalStateException, SystemException {
        lock();
        try {
            ResourceHolder h = find(res);
            // Delisting a resource that is unknown, never enlisted or already ended is refused.
            if (h == null || !h.enlisted || h.delisted) {
                throw new IllegalStateException(bundle.getString(com.wm.app.b2b.server.jca.transactions.resources.TranBundle.TRAN_NOT_ACTIVE));
            }
            try {
                unlock();
                res.end(h.xid, flag);
            } catch (XAException e) {
                lock();
                h.error = e;
                // A branch that cannot be ended dooms the whole transaction.
                status = Status.STATUS_MARKED_ROLLBACK;
                return false;
            }
            lock();
            h.delisted = true;
            // The flag is kept so that a later enlist can tell a suspend, which is resumed, from a
            // finished branch, which gets a new one.
            h.reason = flag;
            if (flag == XAResource.TMFAIL) {
                status = Status.STATUS_MARKED_ROLLBACK;
            }
            return true;
        } finally {
            unlock();
        }
    }

    public void registerSynchronization(Synchronization sync) throws RollbackException, IllegalStateException, SystemException {
        int s = getStatus();
        if (s == Status.STATUS_MARKED_ROLLBACK) {
            throw new RollbackException(StatusMessage.getString(s));
        }
        if (s != Status.STATUS_ACTIVE) {
            throw new IllegalStateException(StatusMessage.getString(s));
        }
        synchronized (_syncs) {
            _syncs.add(sync);
        }
    }

    public void setRollbackOnly() throws IllegalStateException, SystemException {
        int s = getStatus();
        // Allowed only while ACTIVE or already marked; a transaction that is completing cannot be
        // changed.
        if (s != Status.STATUS_ACTIVE && s != Status.STATUS_MARKED_ROLLBACK) {
            throw new IllegalStateException(StatusMessage.getString(s));
        }
        status = Status.STATUS_MARKED_ROLLBACK;
    }

    public XAResource[] getEnlistedResources() {
        List<XAResource> list = new ArrayList<XAResource>();
        Iterator it = resources.iterator();
        while (it.hasNext()) {
            list.add(((ResourceHolder) it.next()).resource);
        }
        return list.toArray(new XAResource[list.size()]);
    }

    public int enlistedResources() {
        return resources.size();
    }

    // ------------------------------------------------------------------ completion

    public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
            SecurityException, SystemException, IllegalStateException {
        int s = getStatus();
        if (s != Status.STATUS_ACTIVE && s != Status.STATUS_MARKED_ROLLBACK) {
            throw new IllegalStateException(StatusMessage.getString(s));
        }
        // Listeners run before the lock is taken and before branches end. A listener that throws
        // marks the transaction for rollback, and the check below then rolls everything back.
        beforeCompletion();
        lock();
        try {
            endResources();
            if (getStatus() == Status.STATUS_MARKED_ROLLBACK) {
                rollbackAll();
                throw new RollbackException(StatusMessage.getString(Status.STATUS_ROLLEDBACK));
            }
            // A single resource commits in one phase without prepare or recovery-store records.
            // With no resources the transaction is simply committed.
            if (resources.size() == 1) {
                commitOnePhase((ResourceHolder) resources.iterator().next());
            } else if (resources.size() > 1) {
                prepareAll();
                // A resource that could not prepare has marked the transaction, so every branch is
                // rolled back.
                if (status == Status.STATUS_MARKED_ROLLBACK) {
                    rollbackAll();
                    throw new RollbackException(StatusMessage.getString(Status.STATUS_ROLLEDBACK));
                }
                try {
                    commitResources();
                } catch (IllegalStateException e) {
                    // refused before any resource committed (a second local resource): roll back
                    rollbackAll();
                    throw e;
                }
                // Commit end is recorded only after every resource has committed.
                storeStatusInStore(xid.getGlobalTransactionIdAsString(), ITXStatus.TR_COMMIT_END);
                endInStore();
            } else {
                status = Status.STATUS_COMMITTED;
            }
        } finally {
            // Runs on every outcome, exceptions included: the lock is released first, then
            // listeners are told the final status and the manager drops the transaction.
            unlock();
            afterCompletion();
            _tm.transactionEnded(this);
        }
    }

    private void commitOnePhase(ResourceHolder h) throws RollbackException, HeuristicMixedException {
        status = Status.STATUS_COMMITTING;
        // Marked before the call, so a later rollbackAll never touches a resource that has been
        // asked to commit.
        h.ranCommit = true;
        try {
            unlock();
            // The local resource is committed under the global xid; XA resources use their branch
            // xid.
            h.resource.commit(h.resource instanceof WmLocalXAResource ? xid : h.xid, true);
            lock();
            status = Status.STATUS_COMMITTED;
        } catch (XAException e) {
            lock();
            h.error = e;
            status = Status.STATUS_ROLLEDBACK;
            // Heuristic mixed and hazard outcomes are reported as HeuristicMixed; any other
            // failure is reported as a rollback.
            if (e.errorCode == XAException.XA_HEURMIX || e.errorCode == XAException.XA_HEURHAZ) {
                throw new WmTxHeuristicMixedException();
            }
            RollbackException rb = new RollbackException(StatusMessage.getString(Status.STATUS_ROLLEDBACK));
            rb.initCause(e);
            throw rb;
        }
    }

    /**
     * Prepares the XA resources once each (prepareResources); a resource that cannot prepare marks
     * the transaction for rollback.
     */
    private void prepareAll() {
        storeStatusInStore(xid.getGlobalTransactionIdAsString(), ITXStatus.TR_PREPARE_BEGIN);
        prepareResources();
        // When prepare did not reach PREPARED, TR_PREPARE_END is not written.
        if (status != Status.STATUS_PREPARED) {
            return;
        }
        storeStatusInStore(xid.getGlobalTransactionIdAsString(), ITXStatus.TR_PREPARE_END);
    }

    public void rollback() throws IllegalStateException, SystemException {
        int s = getStatus();
        // Rollback is also allowed after a prepare, unlike commit.
        if (s != Status.STATUS_ACTIVE && s != Status.STATUS_MARKED_ROLLBACK && s != Status.STATUS_PREPARED) {
            throw new IllegalStateException(bundle.getString(com.wm.app.b2b.server.jca.transactions.resources.TranBundle.ROLLBACK_FAILED_BAD_STATE));
        }
        lock();
        try {
            endResources();
            rollbackAll();
        } finally {
            unlock();
            afterCompletion();
            _tm.transactionEnded(this);
        }
    }

    /** Rolls back every branch that has not voted read-only, then records the outcome. */
    private void rollbackAll() {
        status = Status.STATUS_ROLLING_BACK;
        Iterator it = resources.iterator();
        while (it.hasNext()) {
            ResourceHolder h = (ResourceHolder) it.next();
            // Branches that voted read-only need no rollback, and branches that ran commit must
            // not be rolled back.
            if (h.readOnly() || h.ranCommit) {
                continue;
            }
            try {
                unlock();
                h.resource.rollback(h.resource instanceof WmLocalXAResource ? xid : h.xid);
                lock();
            } catch (XAException e) {
                lock();
                if (h.error == null) {
                    h.error = e;
                }
            } catch (RuntimeException e) {
                lock();
                if (h.error == null) {
                    h.error = e;
                }
            }
        }
        rollbackResources();
        endInStore();
    }

    private void endInStore() {
        // The store is written only when more than one resource took part, logging is on and a
        // store exists. A failure to write is logged and does not change the outcome.
        if (resources.size() > 1 && isLoggingRequired && recoveryStore != null) {
            try {
                recoveryStore.storeEndTX(xid.getGlobalTransactionIdAsString(), "ACTIVE");
            } catch (Exception e) {
                logger.logEntry(LOGBUNDLE, "SCC", 121, 52, 0, "",
                        new Object[] { xid.getGlobalTransactionIdAsString(), e.toString() });
            }
        }
    }

    private void beforeCompletion() {
        List<Synchronization> syncs;
        // Listeners run on a copy, outside the _syncs lock, so one registered meanwhile cannot
        // disturb the loop.
        synchronized (_syncs) {
            syncs = new ArrayList<Synchronization>(_syncs);
        }
        for (Synchronization s : syncs) {
            try {
                s.beforeCompletion();
            } catch (Throwable t) {
                // One failing listener dooms the transaction, but the remaining listeners still
                // run.
                status = Status.STATUS_MARKED_ROLLBACK;
            }
        }
    }

    private void afterCompletion() {
        List<Synchronization> syncs;
        synchronized (_syncs) {
            syncs = new ArrayList<Synchronization>(_syncs);
            // Cleared so that each listener hears the outcome at most once.
            _syncs.clear();
        }
        for (Synchronization s : syncs) {
            try {
                s.afterCompletion(status);
            } catch (Throwable t) {
                // the outcome is decided; a failing listener changes nothing
            }
        }
    }

    /** Leaves the outcome out of the recovery store when all resources come from one source. */
    public void disableXALogging() {
        super.disableXALogging();
    }

    public String toString() {
        return xid.toString();
    }
}
