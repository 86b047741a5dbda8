/*
 * Supplies the security agent with a new ISJAXRPCMessageContext wrapper for each JAX-RPC message
 * context it is handed.
 */
package com.wm.app.b2b.ws.security.fabricagent;

import com.webmethods.fabric.agent.handler.jaxrpc.IJAXRPCMessageContextFactory;
import com.webmethods.fabric.agent.handler.jaxrpc.JAXRPCMessageContext;

import java.util.Map;

import javax.xml.rpc.handler.MessageContext;

public class ISJAXRPCMessageContextFactory implements IJAXRPCMessageContextFactory {

	public ISJAXRPCMessageContextFactory() {
		super();
	}

	/**
	 * @see com.webmethods.fabric.agent.handler.jaxrpc.IJAXRPCMessageContextFactory#createFabricMessageContext(javax.xml.rpc.handler.MessageContext, java.util.Map)
	 */
	public JAXRPCMessageContext createFabricMessageContext(MessageContext context, Map handlerConfig) {
		// The handler's MessageContext must be the server's jaxrpc SOAPMessageContext, because the
		// ISJAXRPCMessageContext constructor casts it.
		return new ISJAXRPCMessageContext(context, handlerConfig);		
	}
}
