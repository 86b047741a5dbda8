/*
 * Builds a consumer for one Trigger and its TriggerInputControl, failing with CommException when
 * it cannot.
 */
package com.wm.app.b2b.server.dispatcher.frameworks.docRetriever;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerInputControl;

public interface IDmConsumerFactory
{
	IDmConsumer create(Trigger trg, TriggerInputControl control) throws CommException;
}
