package com.zallador.wsstack.client.api;

/**
 * Stand-in for the web-service stack's client options, over the Axis2 client Options.
 */
public interface IWSOptions {

	void setProperty(String name, Object value);

	Object getProperty(String name);

	IWSEndpointReference getToEPR();

	void setTo(IWSEndpointReference to);

	void setFrom(IWSEndpointReference from);

	void setReplyTo(IWSEndpointReference replyTo);

	void setFaultTo(IWSEndpointReference faultTo);

	void setMessageId(String messageId);

	void setExceptionToBeThrownOnSOAPFault(boolean exceptionToBeThrownOnSOAPFault);

	/** Adds an HTTP header to the request (headers may repeat). */
	void setHttpHeader(String name, String value);

	void setTimeoutMs(long timeout);
}
