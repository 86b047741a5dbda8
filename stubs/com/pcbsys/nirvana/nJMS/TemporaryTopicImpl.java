package com.pcbsys.nirvana.nJMS;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;

/**
 * Stand-in for the messaging client library's JMS temporary topic: a realm channel made for one
 * connection and deleted with it.
 */
public class TemporaryTopicImpl extends TopicImpl implements TemporaryTopic {

    private static final long serialVersionUID = 1L;

    private final transient ConnectionImpl owner;

    TemporaryTopicImpl(String name, ConnectionImpl owner) {
        super(name);
        this.owner = owner;
    }

    public void delete() throws JMSException {
        owner.deleteDestination(this);
    }
}
