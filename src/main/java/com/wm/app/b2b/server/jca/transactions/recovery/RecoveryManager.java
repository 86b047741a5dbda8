package com.wm.app.b2b.server.jca.transactions.recovery;

import com.wm.app.b2b.server.jca.transactions.ResourceResolutionException;
import com.wm.app.b2b.server.jca.transactions.ResourceResolver;
import com.wm.app.b2b.server.jca.transactions.WmTransactionManager;
import com.wm.app.b2b.server.jca.transactions.WmXid;
import com.wm.app.b2b.server.jca.transactions.recovery.store.XARecoveryStore;
import com.wm.app.b2b.server.jca.transactions.recovery.store.XATransactionRecord;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.Vector;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Resolves the XA transactions that a failure left incomplete. At start it goes through the
 * unresolved transactions of the recovery store: a transaction that reached the commit phase is
 * committed on each of its resources, any other one is rolled back; the resources are found by
 * their recovery ids through the registered resource resolvers. Transactions that cannot be
 * resolved yet stay in the store for the next attempt.
 */
public class RecoveryManager {

    private static RecoveryManager _instance;

    /**
     * Read once; when false, start does nothing and unresolved records stay in the store.
     */
    private final boolean _enabled = Config.getBooleanProperty(true, "watt.server.transaction.recovery.enabled");
    private boolean _initialized = false;

    private RecoveryManager() {
    }

    public static synchronized RecoveryManager getInstance() {
        if (_instance == null) {
            _instance = new RecoveryManager();
        }
        return _instance;
    }

    /** Creates the server's transaction manager and opens the recovery store. */
    public synchronized void init() {
        // Created first so the transaction manager exists even when the store cannot be opened.
        WmTransactionManager.getInstance();
        try {
            XARecoveryStore.getInstance();
            // Set only when the store opened; start does nothing without it.
            _initialized = true;
        } catch (XARecoveryException e) {
            JournalLogger.logError(998, 121, "XA recovery store not available: " + e);
        }
    }

    /** Resolves the unresolved transactions of the store. */
    public synchronized void start() {
        if (!_enabled || !_initialized) {
            return;
        }
        XARecoveryStore store;
        try {
            // After a store shutdown this reopens it; if that fails, recovery is skipped.
            store = XARecoveryStore.getInstance();
        } catch (XARecoveryException e) {
            return;
        }
        // A copy, so updating the store inside the loop does not disturb the iteration.
        XATransactionRecord[] records = store.getRecords(XARecoveryStore.UNRESOLVED);
        for (int i = 0; i < records.length; i++) {
            String xid = records[i].getXid();
            boolean commit = isCommitDecided(records[i]);
            boolean ok = resolve(records[i], commit);
            try {
                if (ok) {
                    // Removed only when every resource was resolved; otherwise the record stays
                    // with an error note for the next start.
                    store.storeEndTX(xid, XARecoveryStore.UNRESOLVED);
                    JournalLogger.logInfo(998, 121, "Recovered XA transaction " + xid + (commit ? " (committed)" : " (rolled back)"));
                } else {
                    store.setResolutionError(xid, XARecoveryStore.UNRESOLVED, "not all resources could be resolved");
                }
            } catch (XARecoveryException e) {
                // A failed store update is only logged; the remaining records are still processed.
                JournalLogger.logError(998, 121, "Unable to update XA recovery store: " + e);
            }
        }
    }

    /** A transaction whose global log reached the commit phase must be committed everywhere. */
    private static boolean isCommitDecided(XATransactionRecord r) {
        // Without a log, or without any commit status in it, the transaction is rolled back.
        Vector log = r.getGlobalTXLog();
        if (log == null) {
            return false;
        }
        for (Object s : log) {
            int status;
            try {
                // Entries that are not numbers are skipped rather than ending the check.
                status = Integer.parseInt(String.valueOf(s));
            } catch (NumberFormatException e) {
                continue;
            }
            if (status == ITXStatus.TR_COMMIT_BEGIN || status == ITXStatus.TR_COMMIT_RESOURCE
                    || status == ITXStatus.TR_COMMIT_END) {
                return true;
            }
        }
        return false;
    }

    private boolean resolve(XATransactionRecord r, boolean commit) {
        Vector resources = r.getXAResourceList();
        if (resources == null || resources.isEmpty()) {
            // No recorded resources means nothing to resolve, so the record counts as resolved and
            // is removed.
            return true;
        }
        boolean all = true;
        // Every resource is tried even after one fails.
        for (Object name : resources) {
            if (!resolveOnResource(r.getXid(), String.valueOf(name), commit)) {
                all = false;
            }
        }
        return all;
    }

    /**
     * Commits the in-doubt branches of a transaction on one resource; true when nothing of it is
     * left in doubt there.
     */
    public boolean commitTransaction(String xid, String resourceName, String storeName) {
        // The store name is not used; this always commits.
        return resolveOnResource(xid, resourceName, true);
    }

    private boolean resolveOnResource(String xid, String resourceName, boolean commit) {
        XAResource xar = null;
        try {
            xar = ResourceResolver.resolveXAResource(resourceName);
            // An unresolvable resource leaves the transaction in doubt, so false keeps its record.
            if (xar == null) {
                return false;
            }
            WmXid global = new WmXid(xid);
            // One full scan of the resource's in-doubt branches.
            Xid[] inDoubt = xar.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN);
            for (int i = 0; inDoubt != null && i < inDoubt.length; i++) {
                // Matches format id and global id only, so every branch of the global transaction
                // on this resource is handled, whatever its branch qualifier.
                if (!sameGlobal(global, inDoubt[i])) {
                    continue;
                }
                try {
                    if (commit) {
                        xar.commit(inDoubt[i], false);
                    } else {
                        xar.rollback(inDoubt[i]);
                    }
                } catch (XAException e) {
                    // The range XA_HEURMIX to XA_HEURHAZ covers mixed, rolled back, committed and
                    // hazard outcomes: the resource decided on its own, so the branch is forgotten
                    // and counts as resolved.
                    if (e.errorCode >= XAException.XA_HEURMIX && e.errorCode <= XAException.XA_HEURHAZ) {
                        xar.forget(inDoubt[i]);
                    } else if (e.errorCode != XAException.XAER_NOTA) {
                        throw e;
                    }
                }
            }
            return true;
        } catch (ResourceResolutionException e) {
            JournalLogger.logDebug(998, 121, "Unable to resolve resource " + resourceName + ": " + e);
            return false;
        } catch (XAException e) {
            JournalLogger.logError(998, 121, "Recovery of " + xid + " on " + resourceName + " failed: " + e);
            return false;
        } finally {
            if (xar != null) {
                // Released on every path, including failures.
                ResourceResolver.releaseXAResource(xar);
            }
        }
    }

    private static boolean sameGlobal(Xid a, Xid b) {
        return a.getFormatId() == b.getFormatId()
                && java.util.Arrays.equals(a.getGlobalTransactionId(), b.getGlobalTransactionId());
    }
}
