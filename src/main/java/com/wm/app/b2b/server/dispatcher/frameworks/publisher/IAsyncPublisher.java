/*
 * Contract for a publisher with init, start and stop that publishes one DispatcherMessage or an
 * array, each call returning a boolean, and persists an outbound message by ID with a long trust
 * expiry. storeIsDrained and getMessageCount query its store.
 */
package com.wm.app.b2b.server.dispatcher.frameworks.publisher;

import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;

public interface IAsyncPublisher
{

	void init() throws CommException;

	void start() throws CommException;

	void stop() throws CommException;

	boolean publish(DispatcherMessage msg) throws TransportException, InvalidDocumentException, CommException;

	boolean publish(DispatcherMessage[] msg) throws TransportException, InvalidDocumentException, CommException;

	boolean storeIsDrained();

	void persistOutboundMessage(String msgID, long trustExpiry, Object msg) throws PersistenceException;

	int getMessageCount() throws CommException;
}
