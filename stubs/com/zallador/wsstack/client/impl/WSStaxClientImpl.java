package com.zallador.wsstack.client.impl;

import com.zallador.wsstack.client.api.IWSOperationClient;
import com.zallador.wsstack.client.api.IWSOptions;
import com.zallador.wsstack.client.api.IWSStaxClient;
import com.zallador.wsstack.client.api.WSClientException;

import java.util.Iterator;

import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;

/**
 * Stand-in for the web-service stack's client: hands on to an Axis2 ServiceClient, whose
 * options it layers under its own IWSOptions.
 */
public class WSStaxClientImpl implements IWSStaxClient {

	private final ServiceClient serviceClient;
	private IWSOptions options;

	public WSStaxClientImpl(ServiceClient serviceClient) {
		this.serviceClient = serviceClient;
		WSOptionsImpl opts = new WSOptionsImpl(serviceClient.getOptions());
		serviceClient.setOptions(opts);
		this.options = opts;
	}

	public ServiceClient getServiceClient() {
		return serviceClient;
	}

	/**
	 * The operation may be named with or without the namespace its service gives it; an
	 * operation of the same local name is taken when the full name is not found.
	 */
	public IWSOperationClient createClient(QName operation) throws WSClientException {
		AxisService service = serviceClient.getAxisService();
		AxisOperation op = service.getOperation(operation);
		if (op == null) {
			for (Iterator<AxisOperation> it = service.getOperations(); it.hasNext();) {
				AxisOperation candidate = it.next();
				if (candidate.getName() != null && candidate.getName().getLocalPart().equals(operation.getLocalPart())) {
					op = candidate;
					break;
				}
			}
		}
		if (op == null) {
			throw new WSClientException("service " + service.getName() + " has no operation " + operation);
		}
		try {
			return new WSOperationClientImpl(serviceClient.createClient(op.getName()));
		} catch (AxisFault e) {
			throw new WSClientException(e);
		}
	}

	public IWSOptions getWSOptions() {
		return options;
	}

	/** Makes the given options (Axis2 Options themselves) the client's options. */
	public void setOptions(IWSOptions options) {
		if (!(options instanceof Options)) {
			throw new IllegalArgumentException("options must be Axis2 client options: " + options);
		}
		serviceClient.setOptions((Options) options);
		this.options = options;
	}

	public boolean isEngaged(String moduleName) {
		AxisService service = serviceClient.getAxisService();
		return service.isEngaged(moduleName)
				|| (service.getAxisConfiguration() != null && service.getAxisConfiguration().isEngaged(moduleName));
	}

	public void cleanup() throws WSClientException {
		try {
			serviceClient.cleanup();
		} catch (AxisFault e) {
			throw new WSClientException(e);
		}
	}

	public void cleanupTransport() throws WSClientException {
		try {
			serviceClient.cleanupTransport();
		} catch (AxisFault e) {
			throw new WSClientException(e);
		}
	}
}
