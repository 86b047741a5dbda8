package com.zallador.wsstack.adapter;

import com.zallador.wsstack.adapter.api.AdapterContext;
import com.zallador.wsstack.adapter.api.AdapterContextException;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;

/**
 * Stand-in for the web-service stack's adapter context: hands on to an Axis2 message
 * context.
 */
public class AdapterContextImpl implements AdapterContext {

	private final MessageContext messageContext;

	public AdapterContextImpl(MessageContext messageContext) {
		if (messageContext == null) {
			throw new IllegalArgumentException("no message context");
		}
		this.messageContext = messageContext;
	}

	public MessageContext getInternalMessageContext() {
		return messageContext;
	}

	public SOAPEnvelope getSOAPEnvelope() {
		return messageContext.getEnvelope();
	}

	public void setSOAPEnvelope(SOAPEnvelope envelope) throws AdapterContextException {
		try {
			messageContext.setEnvelope(envelope);
		} catch (AxisFault e) {
			throw new AdapterContextException(e);
		}
	}

	public boolean hasFault() {
		SOAPEnvelope env = messageContext.getEnvelope();
		return env != null ? env.hasFault() : messageContext.isProcessingFault();
	}

	public boolean isDoingMTOM() {
		return messageContext.isDoingMTOM();
	}

	public boolean isDoingSwA() {
		return messageContext.isDoingSwA();
	}

	public String getSOAPAction() {
		return messageContext.getSoapAction();
	}

	public Object getProperty(String name) {
		return messageContext.getProperty(name);
	}

	public void setProperty(String name, Object value) throws AdapterContextException {
		if (name == null) {
			throw new AdapterContextException("a property needs a name");
		}
		messageContext.setProperty(name, value);
	}

	public String toString() {
		return "AdapterContext[" + messageContext.getLogIDString() + "]";
	}
}
