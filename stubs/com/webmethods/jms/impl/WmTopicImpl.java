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

    /** The realm delivers a shared subscription's events in publish order, whichever is asked. */
    public void setSharedStateOrdering(int ordering) {
    }
}
