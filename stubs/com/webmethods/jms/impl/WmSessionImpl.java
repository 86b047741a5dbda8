package com.webmethods.jms.impl;

import javax.jms.Destination;
import javax.jms.JMSException;

import com.pcbsys.nirvana.client.nChannel;
import com.pcbsys.nirvana.client.nNamedObject;
import com.pcbsys.nirvana.nJMS.DestinationImpl;
import com.pcbsys.nirvana.nJMS.MessageConsumerImpl;
import com.pcbsys.nirvana.nJMS.MessageProducerImpl;
import com.pcbsys.nirvana.nJMS.SessionImpl;
import com.webmethods.jms.WmSession;

/**
 * Stand-in for the JMS provider's session: a realm JMS session (see SessionImpl) whose producers
 * and consumers are the provider's own; durable subscribers of a topic with shared state share
 * one subscription.
 */
public class WmSessionImpl extends SessionImpl implements WmSession {

    protected WmSessionImpl(WmConnectionImpl connection, boolean transacted, int ackMode, boolean xa) {
        super(connection, transacted, ackMode, xa);
    }

    @Override
    protected MessageProducerImpl newProducer(Destination d) {
        return new WmMessageProducerImpl(this, d);
    }

    @Override
    protected MessageConsumerImpl newConsumer(DestinationImpl d, nChannel channel, nNamedObject named,
                                              String selector) throws JMSException {
        return new WmMessageConsumerImpl(this, d, channel, named, selector);
    }

    @Override
    protected boolean sharesDurable(DestinationImpl topic) {
        return topic instanceof WmTopicImpl && ((WmTopicImpl) topic).getSharedState() || super.sharesDurable(topic);
    }
}
