package com.webmethods.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

/**
 * Stand-in for the JMS provider's WmMessageProducer: a producer that can send a batch.
 */
public interface WmMessageProducer extends MessageProducer {

    /** Sends the messages in order to the producer's destination. */
    void send(Message[] messages, int deliveryMode, int priority, long timeToLive) throws JMSException;
}
