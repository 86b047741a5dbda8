package com.pcbsys.nirvana.nJMS;

import javax.jms.JMSException;
import javax.jms.Queue;

/**
 * Stand-in for the messaging client library's JMS queue: a queue of the realm.
 */
public class QueueImpl extends DestinationImpl implements Queue {

    private static final long serialVersionUID = 1L;

    public QueueImpl(String name) {
        super(name);
    }

    public String getQueueName() throws JMSException {
        return name;
    }

    @Override
    boolean isQueue() {
        return true;
    }
}
