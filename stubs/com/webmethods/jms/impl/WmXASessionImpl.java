package com.webmethods.jms.impl;

import javax.jms.JMSException;

/**
 * Stand-in for the JMS provider's XA session: a session whose XA resource (see XAResourceImpl)
 * commits or rolls back its work, on the broker of its connection.
 */
public class WmXASessionImpl extends WmSessionImpl {

    private final WmConnectionImpl connection;

    protected WmXASessionImpl(WmConnectionImpl connection, boolean transacted, int ackMode) {
        super(connection, true, ackMode, true);
        this.connection = connection;
    }

    public String getBrokerName() throws JMSException {
        return connection.getBrokerName();
    }
}
