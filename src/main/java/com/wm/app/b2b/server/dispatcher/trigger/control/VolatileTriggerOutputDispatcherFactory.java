/*
 * Factory that gets the dispatcher manager for itself, takes its message arrival latch, and passes
 * both to the volatile dispatcher's singleton builder under a fixed name.
 */
package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcherFactory;
import com.wm.util.sync.LatchedSemaphore;

public class VolatileTriggerOutputDispatcherFactory  implements ITriggerOutputDispatcherFactory {
	public VolatileTriggerOutputDispatcherFactory() {
	}

	public ITriggerOutputDispatcher create() throws CommException {
		IDispatcherManager dm = DispatcherManager.getDispatcherManager(this);
		LatchedSemaphore mal = dm.getMessageArrivalLatch(false);
		// Only the first call's latch and manager take effect; later calls return that same
		// dispatcher.
		return VolatileTriggerOutputDispatcher.createInstance("Volatile Trigger Output Dispatcher", 
				mal, dm);
	}
}
