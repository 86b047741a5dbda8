package com.webmethods.jms.impl;

import javax.jms.JMSException;

import com.pcbsys.nirvana.nJMS.ConnectionImpl;
import com.pcbsys.nirvana.nJMS.MessageImpl;
import com.pcbsys.nirvana.nJMS.QueueImpl;
import com.pcbsys.nirvana.nJMS.SessionImpl;
import com.pcbsys.nirvana.nJMS.TopicImpl;
import com.webmethods.jms.WmConnectionFactory;

/**
 * Stand-in for the JMS provider's connection: a JMS connection (see ConnectionImpl) to the realm
 * of one broker, whose sessions, messages and destinations are the provider's own kinds.
 */
public class WmConnectionImpl extends ConnectionImpl {

    private final String brokerHost;
    private final String brokerName;

    public WmConnectionImpl(WmConnectionFactoryImpl factory, String brokerHost, String brokerName, String user)
            throws JMSException {
        super(factory, WmConnectionFactoryImpl.realmOf(brokerHost, brokerName), user);
        this.brokerHost = brokerHost;
        this.brokerName = brokerName;
    }

    public WmConnectionFactory getFactory() {
        return (WmConnectionFactory) getFactoryImpl();
    }

    /** "brokerName@host". */
    public String getBroker() throws JMSException {
        return brokerName + "@" + brokerHost;
    }

    public String getBrokerName() throws JMSException {
        return brokerName;
    }

    /** 0 while its broker can be reached (publishing goes on); throws when it cannot. */
    public int getPublishProcessState() throws JMSException {
        ping();
        return 0;
    }

    /** Throws when the connection can no longer reach its realm. */
    public void ping() throws JMSException {
        if (!realmConnected()) {
            throw new javax.jms.IllegalStateException("Connection to " + getBroker() + " is closed");
        }
    }

    @Override
    protected SessionImpl newSessionObject(boolean transacted, int ackMode, boolean xa) {
        return xa ? new WmXASessionImpl(this, transacted, ackMode) : new WmSessionImpl(this, transacted, ackMode, false);
    }

    @Override
    protected MessageImpl newMessage(int type) {
        switch (type) {
            case 2:
                return new WmBytesMessageImpl();
            case 3:
                return new WmMapMessageImpl();
            case 4:
                return new WmObjectMessageImpl();
            case 5:
                return new WmTextMessageImpl();
            case 6:
                return new WmStreamMessageImpl();
            default:
                return new WmPlainMessageImpl();
        }
    }

    @Override
    protected QueueImpl newQueue(String name) {
        return new WmQueueImpl(name);
    }

    @Override
    protected TopicImpl newTopic(String name) {
        return new WmTopicImpl(name);
    }
}
