package com.webmethods.jms.impl;

import javax.jms.JMSException;

import com.pcbsys.nirvana.nJMS.QueueImpl;
import com.webmethods.jms.WmQueue;

/**
 * Stand-in for the JMS provider's queue class: a realm queue (see QueueImpl) with the Broker
 * queue settings it was given.
 */
public class WmQueueImpl extends QueueImpl implements WmQueue {

    private static final long serialVersionUID = 1L;

    private boolean sharedState;
    private int sharedStateOrdering;
    private boolean priorityOrdering;

    public WmQueueImpl(String name) {
        super(name);
    }

    public String getName() throws JMSException {
        return getQueueName();
    }

    public void setSharedState(boolean sharedState) {
        this.sharedState = sharedState;
    }

    public boolean getSharedState() {
        return sharedState;
    }

    public void setSharedStateOrdering(int ordering) {
        this.sharedStateOrdering = ordering;
    }

    public int getSharedStateOrdering() {
        return sharedStateOrdering;
    }

    public void setPriorityOrdering(boolean priorityOrdering) {
        this.priorityOrdering = priorityOrdering;
    }

    public boolean getPriorityOrdering() {
        return priorityOrdering;
    }
}
