package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;

/**
 * 
 * Provides functionality to receive inbound messages and push them into the
 * server.
 * 
 * 
 */
public abstract class Producer
{
    protected static final boolean _debug = false;

    protected Producer()
    {
    }

    public abstract void start() throws CommException;

    public abstract void stop() throws CommException;

    /**
     * Takes a message id, a sequence number and the message to store.
     */
    public abstract void persist(String messageId, long sequenceNumber, DispatcherMessage message) throws CommException;
}
