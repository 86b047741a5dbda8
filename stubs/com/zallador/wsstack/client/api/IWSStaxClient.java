package com.zallador.wsstack.client.api;

import javax.xml.namespace.QName;

import org.apache.axis2.client.ServiceClient;

/**
 * Stand-in for the web-service stack's client of one port of a WSDL service, over an Axis2
 * ServiceClient.
 */
public interface IWSStaxClient {

	IWSOperationClient createClient(QName operation) throws WSClientException;

	IWSOptions getWSOptions();

	void setOptions(IWSOptions options);

	/** Whether the module is engaged for this client's service (or globally). */
	boolean isEngaged(String moduleName);

	ServiceClient getServiceClient();

	/** Removes the client's service from the configuration. */
	void cleanup() throws WSClientException;

	/** Releases the transport (connections) of the last exchange. */
	void cleanupTransport() throws WSClientException;
}
