package com.pcbsys.nirvana.nJMS;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;

/**
 * Stand-in for the messaging client library's JMS temporary queue: a realm queue made for one
 * connection and deleted with it.
 */
public class TemporaryQueueImpl extends QueueImpl implements TemporaryQueue {

    private static final long serialVersionUID = 1L;

    private final transient ConnectionImpl owner;

    TemporaryQueueImpl(String name, ConnectionImpl owner) {
        super(name);
        this.owner = owner;
    }

    public void delete() throws JMSException {
        owner.deleteDestination(this);
    }
}
