/*
 * Creates outbound dispatchers, failing with CommException when one cannot be built.
 */
package com.wm.app.b2b.server.dispatcher.frameworks.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;

public interface IOutboundDispatcherFactory
{
	IOutboundDispatcher create() throws CommException;
}
