package com.webmethods.jms.loadbalance.connection;

import javax.jms.JMSException;

import com.webmethods.jms.impl.WmConnectionFactoryImpl;
import com.webmethods.jms.impl.WmConnectionImpl;

/**
 * Stand-in for the JMS provider's cluster worker: the connection a cluster connection holds to
 * one broker of its cluster.
 */
public class WmClusterConnectionWorker extends WmConnectionImpl {

    private final String brokerHost;

    WmClusterConnectionWorker(WmConnectionFactoryImpl factory, String brokerHost, String brokerName, String user)
            throws JMSException {
        super(factory, brokerHost, brokerName, user);
        this.brokerHost = brokerHost;
    }

    public String getBrokerHost() {
        return brokerHost;
    }
}
