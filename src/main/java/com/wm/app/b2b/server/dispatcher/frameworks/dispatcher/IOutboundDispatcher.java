/*
 * Contract for sending documents outward, with lifecycle calls (init, start, isActive, shutdown),
 * fire-and-forget publish, reply to a received request envelope, and request/reply. Request/reply
 * comes either as the single blocking publishAndWait, which takes a timeout and returns the reply
 * document, or split into publishReq and waitForReply. populateControlData builds the
 * DispatcherMessage for a document and can reject it with InvalidDocumentException.
 */
package com.wm.app.b2b.server.dispatcher.frameworks.dispatcher;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

public interface IOutboundDispatcher
{
	public void init() throws CommException;

	public void start() throws CommException;

	// test if started
	public boolean isActive();

	public void shutdown() throws CommException;

	public void publish(NSName publishDocumentName, String requestDocFormatTag, IData requestDocumentEnvelope, String correlationTag,
			boolean isAppRequest, boolean isPublishOnSuccess) throws CommException;

	public void reply(IData requestDocumentEnvelope, NSName replyDocumentEnvelopeFormatName, IData replyDocumentEnvelope, boolean isReliable)
			throws CommException;

	public IData publishAndWait(NSName pubRecordName, String requestDocFormatTag, IData requestDocumentEnvelope, String correlationTag,
			NSName replyDocumentEnvelopeFormatTag, long publishRequestTimeout, boolean isReliable) throws CommException;

	public void publishOnSuccess(InvokeState state) throws CommException;

	public DispatcherMessage populateControlData(IData requestDocumentEnvelope, NSName pubRecordName, IData requestDocument,
			String correlationTag, String transport, boolean isReliable) throws CommException, InvalidDocumentException;

	/**
	 * The requestID given here is the String that publishReq returned for the same request.
	 */
	public IData waitForReply(String requestID) throws CommException;

	/**
	 * Returns the ID that waitForReply needs, so the caller can do other work between sending and
	 * blocking for the reply.
	 */
	public String publishReq(NSName publishDocumentName, String requestDocFormatTag, IData requestDocumentEnvelope, String correlationTag,
			NSName replyDocumentEnvelopeFormatTag, long publishRequestTimeout, boolean isReliable) throws CommException;
}
