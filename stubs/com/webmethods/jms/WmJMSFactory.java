package com.webmethods.jms;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import com.webmethods.jms.impl.WmConnectionFactoryImpl;
import com.webmethods.jms.impl.WmQueueImpl;
import com.webmethods.jms.impl.WmTopicImpl;

/**
 * Stand-in for the JMS provider's WmJMSFactory: makes its factories and destinations.
 */
public class WmJMSFactory {

    public static WmConnectionFactory getConnectionFactory() {
        return new WmConnectionFactoryImpl();
    }

    /** The factory also makes XA connections. */
    public static WmConnectionFactory getXAConnectionFactory() {
        return new WmConnectionFactoryImpl();
    }

    public static WmQueue getQueue(String name) throws JMSException {
        return new WmQueueImpl(checked(name));
    }

    public static WmTopic getTopic(String name) throws JMSException {
        return new WmTopicImpl(checked(name));
    }

    private static String checked(String name) throws InvalidDestinationException {
        if (name == null || name.trim().length() == 0) {
            throw new InvalidDestinationException("A destination needs a name");
        }
        return name;
    }
}
