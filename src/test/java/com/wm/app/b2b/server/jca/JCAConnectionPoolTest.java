package com.wm.app.b2b.server.jca;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.JournalLog;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jca.transactions.TransactionManagerProperties;
import com.wm.app.b2b.server.jca.transactions.WmTransactionManager;
import com.wm.app.b2b.server.jca.transactions.recovery.store.XARecoveryStore;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Connection pooling of the JCA connection manager, with the concurrent pool the server property selects. */
class JCAConnectionPoolTest {

    /** A connection handle; closing it tells the pool's listeners. */
    static class Handle {
        final Conn mc;
        Handle(Conn mc) { this.mc = mc; }
        void close() {
            ConnectionEvent ev = new ConnectionEvent(mc, ConnectionEvent.CONNECTION_CLOSED);
            ev.setConnectionHandle(this);
            for (ConnectionEventListener l : new ArrayList<>(mc.listeners))
                l.connectionClosed(ev);
        }
    }

    /** A physical connection that only counts what happens to it. */
    static class Conn implements ManagedConnection {
        final List<ConnectionEventListener> listeners = new ArrayList<>();
        boolean destroyed, failCommit;
        final List<String> work = new ArrayList<>();
        public Object getConnection(Subject s, ConnectionRequestInfo cri) { return new Handle(this); }
        public void destroy() { destroyed = true; }
        public void cleanup() { }
        public void associateConnection(Object h) { }
        public void addConnectionEventListener(ConnectionEventListener l) { listeners.add(l); }
        public void removeConnectionEventListener(ConnectionEventListener l) { listeners.remove(l); }
        public XAResource getXAResource() throws ResourceException { throw new NotSupportedException("no XA"); }
        public LocalTransaction getLocalTransaction() {
            return new LocalTransaction() {
                public void begin() { work.add("begin"); }
                public void commit() throws ResourceException {
                    if (failCommit) throw new ResourceException("commit refused");
                    work.add("commit");
                }
                public void rollback() { work.add("rollback"); }
            };
        }
        public ManagedConnectionMetaData getMetaData() { return null; }
        public void setLogWriter(PrintWriter out) { }
        public PrintWriter getLogWriter() { return null; }
    }

    static class Factory implements ManagedConnectionFactory {
        final List<Conn> created = new ArrayList<>();
        boolean down;
        public Object createConnectionFactory(ConnectionManager cm) { return this; }
        public Object createConnectionFactory() { return this; }
        public ManagedConnection createManagedConnection(Subject s, ConnectionRequestInfo cri) throws ResourceException {
            if (down) throw new ResourceException("unreachable");
            Conn c = new Conn();
            created.add(c);
            return c;
        }
        public ManagedConnection matchManagedConnections(Set set, Subject s, ConnectionRequestInfo cri) {
            return set.isEmpty() ? null : (ManagedConnection) set.iterator().next();
        }
        public void setLogWriter(PrintWriter out) { }
        public PrintWriter getLogWriter() { return null; }
    }

    @Test
    void poolHandsOutReusesBlocksAndCloses() throws Exception {
        Config.setProperty("watt.art.concurrent.ConnectionPool", "true");
        Factory mcf = new Factory();
        WmConnectionManager cm = (WmConnectionManager) WmConnectionManager.getInstance(false);
        assertThrows(ResourceException.class, () -> cm.allocateConnection(mcf, null));

        ConnectionManagerProperties props = new ConnectionManagerProperties();
        props.setInitialPoolSize(1);
        props.setMaximumPoolSize(2);
        props.setBlockingTimeout(200);
        cm.setConfiguration(props, mcf, null, null);
        assertTrue(cm.pools.get(Integer.valueOf(mcf.hashCode())) instanceof WmConcurrentConnectionPool);
        assertEquals(1, mcf.created.size());

        Handle a = (Handle) cm.allocateConnection(mcf, null);
        Handle b = (Handle) cm.allocateConnection(mcf, null);
        assertNotSame(a.mc, b.mc);
        assertEquals(2, cm.getBusyConnections());
        // the pool is full: the next request waits for the blocking timeout and fails
        long t0 = System.currentTimeMillis();
        assertThrows(ResourceException.class, () -> cm.allocateConnection(mcf, null));
        assertTrue(System.currentTimeMillis() - t0 >= 150);

        // a closed handle gives its connection back for the next request
        a.close();
        assertEquals(1, cm.getBusyConnections());
        Handle c = (Handle) cm.allocateConnection(mcf, null);
        assertSame(a.mc, c.mc);
        assertEquals(2, mcf.created.size());
        c.close();
        b.close();
        assertEquals(0, cm.getBusyConnections());
        assertEquals(2, cm.getTotalConnections());

        cm.shutdown(true);
        assertTrue(mcf.created.stream().allMatch(x -> x.destroyed));
    }

    /** A resource that is unreachable for a moment while the pool grows gets the whole pool once it is back. */
    @Test
    void aFailedCreationGivesItsPlaceInThePoolBack() throws Exception {
        Config.setProperty("watt.art.concurrent.ConnectionPool", "true");
        Factory mcf = new Factory();
        WmConnectionManager cm = (WmConnectionManager) WmConnectionManager.getInstance(false);
        ConnectionManagerProperties props = new ConnectionManagerProperties();
        props.setInitialPoolSize(0);
        props.setMaximumPoolSize(1);
        props.setBlockingTimeout(200);
        cm.setConfiguration(props, mcf, null, null);
        mcf.down = true;
        assertThrows(ResourceException.class, () -> cm.allocateConnection(mcf, null));
        mcf.down = false;
        ((Handle) cm.allocateConnection(mcf, null)).close();
        cm.shutdown(true);
    }

    @TempDir
    Path home;

    /** The transacted connection manager on the journal of the home, with a pool of one connection for each factory. */
    WmXAConnectionManager transacted(Factory... factories) throws Exception {
        Server.setResources(new Resources(home.toString(), true));
        JournalLog.init(new String[] {"-log", "none"});
        JournalLogger.init(JournalLog.newProducer(), JournalLog.getHandler(), Server.getConfDir());
        WmXAConnectionManager cm = (WmXAConnectionManager) WmConnectionManager.getInstance(true);
        cm.setTransactionManager(WmTransactionManager.getInstance());
        ConnectionManagerProperties props = new ConnectionManagerProperties();
        props.setMaximumPoolSize(1);
        for (Factory mcf : factories)
            cm.setConfiguration(props, mcf, null, null);
        return cm;
    }

    @Test
    void transactedConnectionsFollowTheTransaction() throws Exception {
        Factory mcf = new Factory();
        WmXAConnectionManager cm = transacted(mcf);
        WmTransactionManager tm = WmTransactionManager.getInstance();

        // the connection joins the open transaction and goes back to the pool when it commits
        tm.begin();
        Handle h = (Handle) cm.allocateConnection(mcf, null);
        h.close();
        assertEquals(1, cm.getBusyConnections());
        tm.commit();
        assertEquals(List.of("begin", "commit"), h.mc.work);
        assertEquals(0, cm.getBusyConnections());

        // with no transaction open, one is begun for the connection; rolling it back frees it too
        Handle r = (Handle) cm.allocateConnection(mcf, null);
        assertSame(h.mc, r.mc);
        tm.rollback();
        assertEquals(List.of("begin", "commit", "begin", "rollback"), r.mc.work);
        assertEquals(0, cm.getBusyConnections());
        // single-resource transactions leave nothing for recovery to resolve at the next start
        assertEquals(0, XARecoveryStore.getInstance().getRecords(XARecoveryStore.ACTIVE).length);
        cm.shutdown(true);
    }

    @Test
    void theFactorysTransactedManagerTakesTheTransactionSettings() throws Exception {
        Server.setResources(new Resources(home.toString(), true));
        JournalLog.init(new String[] {"-log", "none"});
        JournalLogger.init(JournalLog.newProducer(), JournalLog.getHandler(), Server.getConfDir());
        Factory mcf = new Factory();
        WmXAConnectionManager cm = (WmXAConnectionManager) WmConnectionManagerFactory.create(home.resolve("pool.log").toString(), true,
                new ConnectionManagerProperties(), new TransactionManagerProperties(1, true), mcf, null, null);

        // the connection begins a transaction of one second, which is then marked for rollback
        Handle h = (Handle) cm.allocateConnection(mcf, null);
        Thread.sleep(1100);
        assertEquals(Status.STATUS_MARKED_ROLLBACK, cm.getTransactionManager().getStatus());
        cm.getTransactionManager().rollback();
        assertEquals(List.of("begin", "rollback"), h.mc.work);
        cm.shutdown(true);
    }

    /**
     * Two local-transaction connections cannot both commit last: the commit is refused, both local
     * transactions are rolled back, the connections go back to their pools and nothing is left for
     * recovery.
     */
    @Test
    void aTransactionOfTwoLocalConnectionsIsRolledBackWhenItCannotCommit() throws Exception {
        Factory one = new Factory(), two = new Factory();
        WmXAConnectionManager cm = transacted(one, two);
        WmTransactionManager tm = WmTransactionManager.getInstance();

        tm.begin();
        Handle a = (Handle) cm.allocateConnection(one, null);
        Handle b = (Handle) cm.allocateConnection(two, null);
        a.close();
        b.close();
        assertThrows(IllegalStateException.class, tm::commit);
        assertEquals(List.of("begin", "rollback"), a.mc.work);
        assertEquals(List.of("begin", "rollback"), b.mc.work);
        assertEquals(0, cm.getBusyConnections());
        assertEquals(0, XARecoveryStore.getInstance().getRecords(XARecoveryStore.ACTIVE).length);
        cm.shutdown(true);
    }

    /** An XA resource that keeps the branches it commits. */
    static class Xa implements XAResource {
        final List<Xid> committed = new ArrayList<>();
        public void start(Xid xid, int flags) { }
        public void end(Xid xid, int flags) { }
        public int prepare(Xid xid) { return XA_OK; }
        public void commit(Xid xid, boolean onePhase) { committed.add(xid); }
        public void rollback(Xid xid) { }
        public Xid[] recover(int flag) { return new Xid[0]; }
        public void forget(Xid xid) { }
        public int getTransactionTimeout() { return 0; }
        public boolean setTransactionTimeout(int s) { return true; }
        public boolean isSameRM(XAResource r) { return r == this; }
    }

    /**
     * A resource delisted and enlisted again in one transaction ends and commits both its branches;
     * when the local connection fails to commit, the commit reports the rollback and commits no
     * other resource.
     */
    @Test
    void aCommitEndsEveryBranchAndReportsAFailedLocalCommit() throws Exception {
        Factory mcf = new Factory();
        WmXAConnectionManager cm = transacted(mcf);
        WmTransactionManager tm = WmTransactionManager.getInstance();
        Xa xa = new Xa();

        tm.begin();
        Transaction tx = tm.getTransaction();
        assertTrue(tx.enlistResource(xa));
        assertTrue(tx.delistResource(xa, XAResource.TMSUCCESS));
        assertTrue(tx.enlistResource(xa));
        assertTrue(tx.delistResource(xa, XAResource.TMSUCCESS));
        tm.commit();
        assertEquals(2, xa.committed.size());

        tm.begin();
        Handle h = (Handle) cm.allocateConnection(mcf, null);
        h.mc.failCommit = true;
        h.close();
        assertTrue(tm.getTransaction().enlistResource(xa));
        assertThrows(HeuristicRollbackException.class, tm::commit);
        assertEquals(2, xa.committed.size());
        cm.shutdown(true);
    }
}
