package com.webmethods.jms.loadbalance.connection.composite;

import java.util.List;

import javax.jms.JMSException;

import com.webmethods.jms.impl.WmConnectionFactoryImpl;
import com.webmethods.jms.loadbalance.connection.WmClusterConnectionImpl;

/**
 * Stand-in for the JMS provider's composite cluster connection: a cluster connection whose
 * members are themselves clusters; here each member is one broker, as in WmClusterConnectionImpl.
 */
public class WmCompositeClusterConnectionImpl extends WmClusterConnectionImpl {

    public WmCompositeClusterConnectionImpl(WmConnectionFactoryImpl factory, List<String> brokers, String user)
            throws JMSException {
        super(factory, brokers, user);
    }
}
