package com.wm.app.b2b.server.jca.transactions.recovery;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.JournalLog;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jca.transactions.ResourceResolver;
import com.wm.app.b2b.server.jca.transactions.ResourceResolverIf;
import com.wm.app.b2b.server.jca.transactions.WmTransactionManager;
import com.wm.app.b2b.server.jca.transactions.recovery.store.XARecoveryStore;
import com.wm.util.JournalLogger;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.List;
import java.util.Set;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Two-phase commit through the server's transaction manager, and recovery of interrupted commits at the next start. */
class XARecoveryTest {

    /** A resource manager that keeps to the XA protocol: each branch is prepared once, then committed or rolled back. */
    static class Rm implements XAResource {
        final String name;
        final Set<String> prepared = new HashSet<>();
        final List<String> committed = new ArrayList<>();
        final List<String> rolledBack = new ArrayList<>();
        final Map<String, Xid> last = new HashMap<>();
        boolean failCommit;
        Rm(String name) { this.name = name; }
        /**
         * Xid implementations need not define equals, so branches are matched by a string of their
         * contents; for example format 1, gtrid {1, 2} and bqual {3} give "1[1, 2][3]".
         */
        static String key(Xid x) { return x.getFormatId() + Arrays.toString(x.getGlobalTransactionId()) + Arrays.toString(x.getBranchQualifier()); }
        public void start(Xid xid, int flags) { }
        public void end(Xid xid, int flags) { }
        public int prepare(Xid xid) throws XAException {
            // A second prepare of the same branch breaks the protocol, so it fails with
            // XAER_PROTO.
            if (!prepared.add(key(xid)))
                throw new XAException(XAException.XAER_PROTO);
            // Keeps the Xid object itself, so that recover hands back the instances the
            // transaction manager gave.
            last.put(key(xid), xid);
            return XA_OK;
        }
        public void commit(Xid xid, boolean onePhase) throws XAException {
            // Fails before the branch leaves the prepared set, so a failed commit leaves it
            // prepared and in doubt, and recover still reports it.
            if (failCommit)
                throw new XAException(XAException.XAER_RMFAIL);
            // A one-phase commit was never prepared; a two-phase commit of a branch that is not
            // prepared, or is already committed, fails with XAER_NOTA.
            if (!onePhase && !prepared.remove(key(xid)))
                throw new XAException(XAException.XAER_NOTA);
            committed.add(key(xid));
        }
        public void rollback(Xid xid) {
            // Never fails: it rolls back whether or not the branch was prepared.
            prepared.remove(key(xid));
            rolledBack.add(key(xid));
        }
        /**
         * The flag is ignored, so every scan returns all branches that are still prepared.
         */
        public Xid[] recover(int flag) {
            List<Xid> l = new ArrayList<>();
            for (String k : prepared)
                l.add(last.get(k));
            return l.toArray(new Xid[0]);
        }
        public void forget(Xid xid) { }
        public int getTransactionTimeout() { return 0; }
        public boolean setTransactionTimeout(int s) { return true; }
        /**
         * Identity only, so the transaction manager never joins two Rm instances into one branch.
         */
        public boolean isSameRM(XAResource r) { return r == this; }
    }

    @TempDir
    Path home;

    /**
     * Each resource is named with setXRID before it is enlisted. That name is what recovery later
     * hands to the resolver.
     */
    private static void runTx(WmTransactionManager tm, Rm... rms) throws Exception {
        tm.begin();
        for (Rm rm : rms) {
            tm.setXRID(rm.name);
            assertTrue(tm.getTransaction().enlistResource(rm));
        }
        tm.commit();
    }

    @Test
    void commitsTwoResourcesAndRecoversAnInterruptedCommit() throws Exception {
        // Started in this order: resources and journal first, then the recovery store, then the
        // recovery manager.
        Server.setResources(new Resources(home.toString(), true));
        JournalLog.init(new String[] {"-log", "none"});
        JournalLogger.init(JournalLog.newProducer(), JournalLog.getHandler(), Server.getConfDir());
        XARecoveryStore.init();
        RecoveryManager.getInstance().init();
        WmTransactionManager tm = WmTransactionManager.getInstance();
        Rm a = new Rm("rmA"), b = new Rm("rmB");

        runTx(tm, a, b);
        assertEquals(1, a.committed.size());
        assertEquals(1, b.committed.size());
        // A transaction that commits in full leaves no active record behind.
        assertEquals(0, XARecoveryStore.getInstance().getRecords(XARecoveryStore.ACTIVE).length);

        // b fails in the commit phase after a committed: b's branch stays prepared, in doubt
        b.failCommit = true;
        // a committed and b did not, so the outcome is mixed. a's count goes to 2.
        assertThrows(HeuristicMixedException.class, () -> runTx(tm, a, b));
        assertEquals(2, a.committed.size());
        assertEquals(1, b.prepared.size());
        // The record stays active because b's branch is still in doubt.
        assertEquals(1, XARecoveryStore.getInstance().getRecords(XARecoveryStore.ACTIVE).length);

        // next start: the transaction is unresolved, and recovery commits b's branch
        XARecoveryStore.shutdown();
        // Shutting the store down and starting it again stands for a restart. The active record is
        // then read back as unresolved.
        XARecoveryStore.init();
        assertEquals(1, XARecoveryStore.getInstance().getRecords(XARecoveryStore.UNRESOLVED).length);
        // Cleared before recovery, or b's commit would fail again and the transaction would stay
        // unresolved.
        b.failCommit = false;
        ResourceResolver.registerResolver(new ResourceResolverIf() {
            // Maps the names given to setXRID back to their resources. Any other name gives null.
            public XAResource resolve(String id) { return id.equals(a.name) ? a : id.equals(b.name) ? b : null; }
            public boolean release(XAResource xar) { return xar == a || xar == b; }
        });
        RecoveryManager.getInstance().start();
        assertEquals(2, b.committed.size());
        assertTrue(b.prepared.isEmpty());
        assertEquals(0, XARecoveryStore.getInstance().getRecords(XARecoveryStore.UNRESOLVED).length);

        // when no resource committed, nothing was decided: recovery rolls the prepared branches back
        a.failCommit = b.failCommit = true;
        // Neither resource committed, so the outcome counts as rolled back.
        assertThrows(HeuristicRollbackException.class, () -> runTx(tm, a, b));
        XARecoveryStore.shutdown();
        XARecoveryStore.init();
        a.failCommit = b.failCommit = false;
        RecoveryManager.getInstance().start();
        // Each branch is rolled back once, and the commit counts stay at 2.
        assertEquals(List.of(1, 1), List.of(a.rolledBack.size(), b.rolledBack.size()));
        assertEquals(List.of(2, 2), List.of(a.committed.size(), b.committed.size()));
        assertEquals(0, XARecoveryStore.getInstance().getRecords(XARecoveryStore.UNRESOLVED).length);
    }
}
