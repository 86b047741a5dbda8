package com.webmethods.jms;

import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * Stand-in for the JMS provider's WmTopic: a channel of the in-process realm. With shared state
 * on, durable subscribers of the same name share one subscription.
 */
public interface WmTopic extends Topic {

    String getName() throws JMSException;

    void setSharedState(boolean sharedState) throws JMSException;

    void setSharedStateOrdering(int ordering) throws JMSException;
}
