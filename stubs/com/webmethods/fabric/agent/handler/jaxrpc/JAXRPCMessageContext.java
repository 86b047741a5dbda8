package com.webmethods.fabric.agent.handler.jaxrpc;

import com.webmethods.fabric.agent.FabricMessageContext;

import java.util.Collections;
import java.util.Map;

import javax.xml.rpc.handler.MessageContext;

/**
 * Stand-in for the policy agent's JAX-RPC message context: keeps the agent's named values as
 * properties of the JAX-RPC message context, with the handler configuration alongside.
 */
public abstract class JAXRPCMessageContext implements FabricMessageContext {

	protected final MessageContext _msgCtx;
	protected final Map _config;

	protected JAXRPCMessageContext(MessageContext msgCtx, Map handlerConfig) {
		_msgCtx = msgCtx;
		_config = handlerConfig == null ? Collections.emptyMap() : handlerConfig;
	}

	public void set(String name, Object value) {
		_msgCtx.setProperty(name, value);
	}

	public Object get(String name, Class<?> type) {
		if (name == null) {
			return null;
		}
		Object value = _msgCtx.getProperty(name);
		return type == null || type.isInstance(value) ? value : null;
	}
}
