/*
 * Supplies the persistent trigger output dispatcher. It is wired to the dispatcher manager's
 * message arrival latch, obtained with the true flag.
 */
package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcherFactory;
import com.wm.util.sync.LatchedSemaphore;

public class PersistentTriggerOutputDispatcherFactory implements ITriggerOutputDispatcherFactory
{
    /**
     * Returns the singleton persistent trigger output dispatcher, creating it if needed.
     */
    public ITriggerOutputDispatcher create() throws CommException
    {
		IDispatcherManager dm = DispatcherManager.getDispatcherManager(this);
		// The dispatcher blocks on this latch after a pass that finds no messages.
		LatchedSemaphore mal = dm.getMessageArrivalLatch(true);
        
        // createInstance builds the dispatcher only on the first call, so later calls get the same
        // instance and these arguments are ignored.
        return PersistentTriggerOutputDispatcher.createInstance("Persistent Trigger Output Dispatcher", mal, dm);
    }
}
