package com.zallador.wsstack.client.api;

import com.zallador.wsstack.adapter.api.AdapterContext;

/**
 * Stand-in for the web-service stack's operation client: one exchange of an operation, over
 * an Axis2 OperationClient.
 */
public interface IWSOperationClient {

	/** Adds the outgoing message of the exchange. */
	void addAdapterContext(AdapterContext context) throws WSClientException;

	/** Runs the exchange; a failure is a WSClientException whose cause is the AxisFault. */
	void execute(boolean block) throws WSClientException;

	/** The message of the given label ("Out", "In", "Fault"); fails if the exchange has none. */
	AdapterContext getAdapterContext(String messageLabel) throws WSClientException;
}
