package com.zallador.wsstack.client.impl;

import com.zallador.wsstack.adapter.AdapterContextFactory;
import com.zallador.wsstack.adapter.AdapterContextImpl;
import com.zallador.wsstack.adapter.api.AdapterContext;
import com.zallador.wsstack.client.api.IWSOperationClient;
import com.zallador.wsstack.client.api.WSClientException;

import org.apache.axis2.AxisFault;
import org.apache.axis2.client.OperationClient;
import org.apache.axis2.context.MessageContext;

/**
 * Stand-in for the web-service stack's operation client: hands on to an Axis2
 * OperationClient.
 */
public class WSOperationClientImpl implements IWSOperationClient {

	private final OperationClient client;

	public WSOperationClientImpl(OperationClient client) {
		this.client = client;
	}

	public void addAdapterContext(AdapterContext context) throws WSClientException {
		if (!(context instanceof AdapterContextImpl)) {
			throw new WSClientException("not an Axis2 adapter context: " + context);
		}
		try {
			client.addMessageContext(((AdapterContextImpl) context).getInternalMessageContext());
		} catch (AxisFault e) {
			throw new WSClientException(e);
		}
	}

	public void execute(boolean block) throws WSClientException {
		try {
			client.execute(block);
		} catch (AxisFault e) {
			throw new WSClientException(e);
		}
	}

	public AdapterContext getAdapterContext(String messageLabel) throws WSClientException {
		MessageContext mc;
		try {
			mc = client.getMessageContext(messageLabel);
		} catch (AxisFault e) {
			throw new WSClientException(e);
		}
		if (mc == null) {
			throw new WSClientException("the exchange has no \"" + messageLabel + "\" message");
		}
		return AdapterContextFactory.newContext(mc);
	}
}
