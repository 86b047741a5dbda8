/*
 * Creates async publishers, failing with CommException when one cannot be built.
 */
package com.wm.app.b2b.server.dispatcher.frameworks.publisher;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;

public interface IAsyncPublisherFactory
{
	IAsyncPublisher create() throws CommException;
}
