package com.webmethods.jms.loadbalance.connection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.XASession;

import com.pcbsys.nirvana.nJMS.SessionImpl;
import com.webmethods.jms.impl.WmConnectionFactoryImpl;
import com.webmethods.jms.impl.WmConnectionImpl;

/**
 * Stand-in for the JMS provider's cluster connection: connected to the first broker of its list
 * for ordinary work, and holding a worker connection to every broker of the list ("name@host" or
 * "host") for work spread over the cluster. Its XA sessions give an XA resource per broker.
 */
public class WmClusterConnectionImpl extends WmConnectionImpl {

    private final Map<String, WmClusterConnectionWorker> workers = new LinkedHashMap<String, WmClusterConnectionWorker>();

    public WmClusterConnectionImpl(WmConnectionFactoryImpl factory, List<String> brokers, String user)
            throws JMSException {
        super(factory, host(brokers.get(0)), name(brokers.get(0)), user);
        try {
            for (String b : brokers) {
                workers.put(host(b), new WmClusterConnectionWorker(factory, host(b), name(b), user));
            }
        } catch (JMSException e) {
            close();
            throw e;
        }
    }

    private static String host(String entry) {
        int at = entry.indexOf('@');
        return at < 0 ? entry : entry.substring(at + 1);
    }

    private static String name(String entry) {
        int at = entry.indexOf('@');
        return at < 0 ? "" : entry.substring(0, at);
    }

    /** The worker of the broker on that host, or null. */
    public WmClusterConnectionWorker getWorker(String brokerHost) {
        synchronized (workers) {
            return workers.get(brokerHost);
        }
    }

    List<WmClusterConnectionWorker> workers() {
        synchronized (workers) {
            return new ArrayList<WmClusterConnectionWorker>(workers.values());
        }
    }

    public WmClusterConnectionStatus getConnectionStatus() {
        List<String> active = new ArrayList<String>();
        for (WmClusterConnectionWorker w : workers()) {
            try {
                w.ping();
                active.add(w.getBrokerHost());
            } catch (JMSException down) {
                // not active
            }
        }
        return new WmClusterConnectionStatus(active);
    }

    /** 1 (publishing suspended) while none of the cluster's brokers can be reached, else 0. */
    @Override
    public int getPublishProcessState() throws JMSException {
        return getConnectionStatus().getActiveBrokers().isEmpty() ? 1 : 0;
    }

    /** An XA session on the broker of that host only. */
    public XASession createXASession(String brokerHost) throws JMSException {
        WmClusterConnectionWorker w = getWorker(brokerHost);
        if (w == null) {
            throw new JMSException("No broker " + brokerHost + " in the cluster");
        }
        return w.createXASession();
    }

    @Override
    protected SessionImpl newSessionObject(boolean transacted, int ackMode, boolean xa) {
        return xa ? new WmClusterXASessionImpl(this) : super.newSessionObject(transacted, ackMode, xa);
    }

    @Override
    public void close() throws JMSException {
        for (WmClusterConnectionWorker w : workers()) {
            w.close();
        }
        super.close();
    }
}
