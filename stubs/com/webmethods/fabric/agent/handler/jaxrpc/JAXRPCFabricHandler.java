package com.webmethods.fabric.agent.handler.jaxrpc;

import com.webmethods.fabric.agent.FabricAgent;

import java.util.Collections;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.GenericHandler;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;

/**
 * Stand-in for the policy agent's JAX-RPC handler, which enforces the policies (such as
 * WS-Security) of the messages of the services it is attached to. The stand-in agent is not
 * configured, so it cannot enforce any policy: rather than let a message through unchecked,
 * the handler refuses requests and responses with a JAXRPCException, which the handler
 * chain turns into a SOAP fault. Faults pass through.
 */
public class JAXRPCFabricHandler extends GenericHandler {

	private QName[] headers = new QName[0];
	private Map config = Collections.emptyMap();

	public void init(HandlerInfo info) {
		if (info != null) {
			headers = info.getHeaders() == null ? new QName[0] : info.getHeaders();
			config = info.getHandlerConfig() == null ? Collections.emptyMap() : info.getHandlerConfig();
		}
	}

	public QName[] getHeaders() {
		return headers;
	}

	private void refuse() {
		if (!FabricAgent.getInstance().isConfigured()) {
			Object policyType = config.get("policyType");
			throw new JAXRPCException("the policy agent is not configured, so the "
					+ (policyType == null ? "" : policyType + " ") + "policy of this message cannot be enforced");
		}
	}

	public boolean handleRequest(MessageContext context) {
		refuse();
		return true;
	}

	public boolean handleResponse(MessageContext context) {
		refuse();
		return true;
	}

	public boolean handleFault(MessageContext context) {
		return true;
	}
}
