/*
 * Gives outbound dispatcher operations a body that throws UnsupportedOperationException, so a
 * subclass overrides only what it supports and calls to the rest fail at run time instead of
 * compile time. The interface's shutdown, waitForReply and publishReq get no body here, so a
 * concrete subclass must still supply them. No state is held and no call order is enforced, and
 * even isActive throws instead of returning false.
 */
package com.wm.app.b2b.server.dispatcher.frameworks.dispatcher;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

public abstract class AbstractOutboundDispatcher implements IOutboundDispatcher
{
	public boolean isActive()
	{
		throw new UnsupportedOperationException();
	}

	public void start() throws CommException
	{
		throw new UnsupportedOperationException();
	}

	public void init() throws CommException
	{
		throw new UnsupportedOperationException();
	}


	/**
	 * Declares InvalidDocumentException and CommException to match the interface, though this body
	 * only raises the unchecked UnsupportedOperationException.
	 */
	public DispatcherMessage populateControlData(IData requestDocumentEnvelope, NSName pubRecordName, IData requestDocument, String correlationTag, String transport, boolean isReliable) throws CommException, InvalidDocumentException
	{
		throw new UnsupportedOperationException();
	}

	public IData publishAndWait(NSName pubRecordName, String requestDocFormatTag, IData requestDocumentEnvelope, String correlationTag, NSName replyDocumentEnvelopeFormatTag, long publishRequestTimeout, boolean isReliable) throws CommException
	{
		throw new UnsupportedOperationException();
	}

	public void shutDown() throws CommException{
		throw new UnsupportedOperationException();
	}

	/**
	 * The last flag is named isSync here but overrides the interface's isPublishOnSuccess
	 * parameter, since an override binds by type and order, not by parameter name.
	 */
	public void publish(NSName publishDocumentName, String requestDocFormatTag, IData requestDocumentEnvelope, String correlationTag, boolean isAppRequest, boolean isSync) throws CommException
	{
		throw new UnsupportedOperationException();
	}

	public void reply(IData requestDocumentEnvelope, NSName replyDocumentEnvelopeFormatName, IData replyDocumentEnvelope, boolean isSync) throws CommException
	{
		throw new UnsupportedOperationException();
	}

	public void unblockRequestorWithReply(String msgID, DispatcherMessage replyDocument) throws CommException
	{
		throw new UnsupportedOperationException();
	}

	public void unblockRequestorWithError(String msgID, CommException e) throws CommException
	{
		throw new UnsupportedOperationException();
	}

	public void publishOnSuccess(InvokeState state) throws CommException
	{
		throw new UnsupportedOperationException();
	}
}
