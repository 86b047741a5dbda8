package com.webmethods.jms.impl;

import javax.jms.JMSException;

import com.pcbsys.nirvana.nJMS.TopicImpl;
import com.webmethods.jms.WmTopic;

/**
 * Stand-in for the JMS provider's topic class: a realm channel (see TopicImpl); with shared
 * state on, durable subscribers of the same name share one subscription.
 */
public class WmTopicImpl extends TopicImpl implements WmTopic {

    private static final long serialVersionUID = 1L;

    private boolean sharedState;
    private int sharedStateOrdering;

    public WmTopicImpl(String name) {
        super(name);
    }

    public String getName() throws JMSException {
        return getTopicName();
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
}
