/*
 * Supplies the exactly-once trigger output dispatcher. It is wired to the dispatcher manager's
 * message arrival latch, obtained with the false flag.
 */
package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcherFactory;
import com.wm.util.sync.LatchedSemaphore;

public class ExactlyOnceTriggerOutputDispatcherFactory implements ITriggerOutputDispatcherFactory
{
    /**
     * Returns the singleton exactly-once trigger output dispatcher, creating it if needed.
     */
    public ITriggerOutputDispatcher create() throws CommException
    {
		IDispatcherManager dm = DispatcherManager.getDispatcherManager(this);
		// The dispatcher waits on this latch whenever a pass over the triggers finds no messages.
		LatchedSemaphore mal = dm.getMessageArrivalLatch(false);
        
        // createInstance builds the dispatcher only on the first call, so later calls return it
        // and ignore these arguments.
        return ExactlyOnceTriggerOutputDispatcher.createInstance(ExactlyOnceTriggerOutputDispatcher.NAME, mal, dm);
    }
}
