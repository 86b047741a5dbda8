package com.webmethods.jms.impl;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

import com.pcbsys.nirvana.nJMS.MessageProducerImpl;
import com.pcbsys.nirvana.nJMS.SessionImpl;
import com.webmethods.jms.WmMessageProducer;

/**
 * Stand-in for the JMS provider's producer: a realm JMS producer (see MessageProducerImpl) that
 * can also send a batch.
 */
public class WmMessageProducerImpl extends MessageProducerImpl implements WmMessageProducer {

    protected WmMessageProducerImpl(SessionImpl session, Destination destination) {
        super(session, destination);
    }

    public void send(Message[] messages, int deliveryMode, int priority, long timeToLive) throws JMSException {
        for (Message m : messages) {
            send(m, deliveryMode, priority, timeToLive);
        }
    }
}
