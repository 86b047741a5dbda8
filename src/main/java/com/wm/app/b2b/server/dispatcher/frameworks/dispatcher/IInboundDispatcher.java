package com.wm.app.b2b.server.dispatcher.frameworks.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalScheduler;

/**
 * Inbound lifecycle: init, then start, with stop and shutdown as separate steps.
 */
public interface IInboundDispatcher
{
	public void init() throws CommException;

	public void start() throws CommException;

	public boolean isActive();

	/**
	 * The scheduler is supplied from outside, so it must be set before work is scheduled.
	 */
	public void setDocRetrievalScheduler(IDmRetrievalScheduler docRetrievalScheduler);

	// This method stops the processing of inbound adapter connections
	public void stop() throws CommException;

	// This should actually destroy the adapter/connections
	public void shutdown() throws CommException;
}
