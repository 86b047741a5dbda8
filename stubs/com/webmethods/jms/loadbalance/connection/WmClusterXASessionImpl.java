package com.webmethods.jms.loadbalance.connection;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.XASession;
import javax.transaction.xa.XAResource;

import com.webmethods.jms.impl.WmXASessionImpl;

/**
 * Stand-in for the JMS provider's cluster XA session: an XA session on the cluster connection's
 * first broker that can also give one XA resource per broker of the cluster, from XA sessions it
 * opens on the workers and closes with itself.
 */
public class WmClusterXASessionImpl extends WmXASessionImpl {

    private final WmClusterConnectionImpl cluster;
    private final List<XASession> workerSessions = new ArrayList<XASession>();

    WmClusterXASessionImpl(WmClusterConnectionImpl cluster) {
        super(cluster, true, SESSION_TRANSACTED);
        this.cluster = cluster;
    }

    /** Whether every broker of the cluster is reachable. */
    public boolean isMultiXAResourcesAvailable() throws JMSException {
        return cluster.getConnectionStatus().getActiveBrokers().size() == cluster.workers().size();
    }

    /** An XA resource on each broker of the cluster. */
    public ArrayList<XAResource> getMultiXAResources() throws JMSException {
        ArrayList<XAResource> out = new ArrayList<XAResource>();
        for (WmClusterConnectionWorker w : cluster.workers()) {
            out.add(open(w));
        }
        return out;
    }

    /** The XA resource on the broker of that host. */
    public ArrayList<XAResource> getMultiXAResources(String brokerHost) throws JMSException {
        WmClusterConnectionWorker w = cluster.getWorker(brokerHost);
        if (w == null) {
            throw new JMSException("No broker " + brokerHost + " in the cluster");
        }
        ArrayList<XAResource> out = new ArrayList<XAResource>();
        out.add(open(w));
        return out;
    }

    private XAResource open(WmClusterConnectionWorker w) throws JMSException {
        XASession s = w.createXASession();
        synchronized (workerSessions) {
            workerSessions.add(s);
        }
        return s.getXAResource();
    }

    @Override
    public void close() throws JMSException {
        List<XASession> ss;
        synchronized (workerSessions) {
            ss = new ArrayList<XASession>(workerSessions);
            workerSessions.clear();
        }
        for (XASession s : ss) {
            s.close();
        }
        super.close();
    }
}
