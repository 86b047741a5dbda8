/*
 * Lifecycle contract (init, start, isActive, stop, shutdown) for a dispatcher that also queues
 * acknowledgements of a DispatcherMessage to a given message store.
 */
package com.wm.app.b2b.server.dispatcher.frameworks.dispatcher;

import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.store.IMessageStore;

public interface ITriggerOutputDispatcher
{
    public abstract void init() throws CommException;
    
    public abstract void start() throws CommException;
    
    public abstract boolean isActive();
    
    public abstract void stop() throws CommException;


    public abstract void shutdown() throws CommException;

    /**
     * Declares no checked exception, so an implementation must handle its own failures.
     */
    public abstract void queueAckToMsgStore(DispatcherMessage msg, IMessageStore store);
}
