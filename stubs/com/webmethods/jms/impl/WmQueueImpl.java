package com.webmethods.jms.impl;

import javax.jms.JMSException;

import com.pcbsys.nirvana.nJMS.QueueImpl;
import com.webmethods.jms.WmQueue;

/**
 * Stand-in for the JMS provider's queue class: a realm queue (see QueueImpl). The realm keeps
 * one first-in first-out order per queue and one subscription for all its receivers, so the
 * Broker queue settings it is given change nothing here.
 */
public class WmQueueImpl extends QueueImpl implements WmQueue {

    private static final long serialVersionUID = 1L;

    public WmQueueImpl(String name) {
        super(name);
    }

    public String getName() throws JMSException {
        return getQueueName();
    }

    public void setSharedState(boolean sharedState) {
    }

    public void setSharedStateOrdering(int ordering) {
    }

    public void setPriorityOrdering(boolean priorityOrdering) {
    }
}
