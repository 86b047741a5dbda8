package com.zallador.wsstack.adapter;

import com.zallador.wsstack.adapter.api.AdapterContext;

import org.apache.axis2.context.MessageContext;

/**
 * Stand-in for the web-service stack's adapter context factory.
 */
public final class AdapterContextFactory {

	private AdapterContextFactory() {
	}

	/** A context over a new, empty Axis2 message context (for a message to send). */
	public static AdapterContext newContext() {
		return new AdapterContextImpl(new MessageContext());
	}

	/** A context over the given Axis2 message context. */
	public static AdapterContext newContext(MessageContext messageContext) {
		return new AdapterContextImpl(messageContext);
	}
}
