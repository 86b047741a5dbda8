/*
 * Starts, cancels and accepts IDmRetrievalTask objects for scheduling.
 */
package com.wm.app.b2b.server.dispatcher.frameworks.docRetriever;

public interface IDmRetrievalScheduler
{
	void start();
	void cancel();
	void schedule(IDmRetrievalTask task);
}
