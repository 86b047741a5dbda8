package com.webmethods.fabric.agent.handler.jaxrpc;

import java.util.Map;

import javax.xml.rpc.handler.MessageContext;

/**
 * Stand-in for the policy agent's factory of JAX-RPC message contexts.
 */
public interface IJAXRPCMessageContextFactory {

	JAXRPCMessageContext createFabricMessageContext(MessageContext context, Map handlerConfig);
}
