package com.zallador.wsstack.adapter.api;

import org.apache.axiom.soap.SOAPEnvelope;

/**
 * Stand-in for the web-service stack's adapter context: the view an adapter has of one
 * message of an exchange (an Axis2 message context).
 */
public interface AdapterContext {

	SOAPEnvelope getSOAPEnvelope();

	void setSOAPEnvelope(SOAPEnvelope envelope) throws AdapterContextException;

	/** Whether the message is a SOAP fault. */
	boolean hasFault();

	boolean isDoingMTOM();

	boolean isDoingSwA();

	String getSOAPAction();

	Object getProperty(String name);

	void setProperty(String name, Object value) throws AdapterContextException;
}
