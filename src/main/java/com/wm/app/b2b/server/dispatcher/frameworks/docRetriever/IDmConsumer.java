/*
 * A Runnable consumer that can be started, stopped, named and asked for its message store size.
 */
package com.wm.app.b2b.server.dispatcher.frameworks.docRetriever;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;

public interface IDmConsumer extends Runnable
{
	void start() throws CommException;

	void stop() throws CommException;

	String getName();

	int getMessageStoreSize();
}
