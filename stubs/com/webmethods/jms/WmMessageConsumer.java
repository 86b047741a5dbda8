package com.webmethods.jms;

import java.io.InputStream;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;

/**
 * Stand-in for the JMS provider's WmMessageConsumer: a consumer that can also give its messages'
 * bodies as one stream, and whose receive window can be limited.
 */
public interface WmMessageConsumer extends MessageConsumer {

    /** Limits how many messages the consumer holds unacknowledged at a time (at least 1). */
    void setMaxReceive(int max) throws JMSException;

    /** A stream over the bodies of the consumer's next messages. */
    InputStream getInputStream() throws JMSException;
}
