/*
 * Gets the dispatcher manager registered for this factory and returns the single shared polling
 * inbound dispatcher; once that dispatcher exists, the manager passed in is ignored.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IInboundDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IInboundDispatcherFactory;

public class BrokerPollingInboundDispatcherFactory implements
		IInboundDispatcherFactory {

	public IInboundDispatcher create() throws CommException {
		IDispatcherManager dm = DispatcherManager.getDispatcherManager(this);
		return BrokerPollingInboundDispatcher.getDefault(dm);
	}
}
