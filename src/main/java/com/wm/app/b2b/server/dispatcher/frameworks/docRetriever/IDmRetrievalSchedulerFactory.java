/*
 * Creates retrieval schedulers, failing with CommException when one cannot be built.
 */
package com.wm.app.b2b.server.dispatcher.frameworks.docRetriever;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;

public interface IDmRetrievalSchedulerFactory
{
	IDmRetrievalScheduler create() throws CommException;
}
