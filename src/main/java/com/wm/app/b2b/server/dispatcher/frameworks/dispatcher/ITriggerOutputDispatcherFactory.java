/*
 * Creates trigger output dispatchers, failing with CommException when one cannot be built.
 */
package com.wm.app.b2b.server.dispatcher.frameworks.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;

public interface ITriggerOutputDispatcherFactory
{
	ITriggerOutputDispatcher create() throws CommException;
}
