package com.pcbsys.nirvana.nJMS;

import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * Stand-in for the messaging client library's JMS topic: a channel of the realm.
 */
public class TopicImpl extends DestinationImpl implements Topic {

    private static final long serialVersionUID = 1L;

    public TopicImpl(String name) {
        super(name);
    }

    public String getTopicName() throws JMSException {
        return name;
    }

    @Override
    boolean isQueue() {
        return false;
    }
}
