/*
 * Creates message coders, and creation may fail with CommException.
 */
package com.wm.app.b2b.server.dispatcher.frameworks.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;

public interface IDispatcherMessageCoderFactory
{
	IDispatcherMessageCoder create() throws CommException ;
}
