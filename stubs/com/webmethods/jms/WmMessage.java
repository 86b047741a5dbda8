package com.webmethods.jms;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Stand-in for the JMS provider's WmMessage: a message that can be acknowledged on its own,
 * leaving the session's other received messages unacknowledged.
 */
public interface WmMessage extends Message {

    void explicitAcknowledge() throws JMSException;
}
