/*
 * Builds a retrieval task from a consumer ID string and a TriggerInputControl, failing with
 * CommException when it cannot.
 */
package com.wm.app.b2b.server.dispatcher.frameworks.docRetriever;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerInputControl;

public interface IDmRetrievalTaskFactory
{
	IDmRetrievalTask create(String consId, TriggerInputControl trgIn) throws CommException;
}
