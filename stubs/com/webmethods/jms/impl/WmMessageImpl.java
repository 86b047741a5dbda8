package com.webmethods.jms.impl;

import com.webmethods.jms.WmMessage;

/**
 * Stand-in for the JMS provider's message implementation: every message of a WmConnectionImpl
 * (text, bytes, map, object, stream or plain) is one, and can be told the id to be sent with.
 */
public interface WmMessageImpl extends WmMessage {

    /** Sends the message with this id instead of a new one. */
    void setJMSMessageIDHint(String id);
}
