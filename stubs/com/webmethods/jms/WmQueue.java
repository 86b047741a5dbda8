package com.webmethods.jms;

import javax.jms.JMSException;
import javax.jms.Queue;

/**
 * Stand-in for the JMS provider's WmQueue: a queue of the in-process realm, with the queue
 * settings (shared state, its ordering, priority ordering) it carries.
 */
public interface WmQueue extends Queue {

    String getName() throws JMSException;

    void setSharedState(boolean sharedState) throws JMSException;

    void setSharedStateOrdering(int ordering) throws JMSException;

    void setPriorityOrdering(boolean priorityOrdering) throws JMSException;
}
