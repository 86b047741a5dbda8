package com.zallador.wsstack.client.api;

import com.zallador.wsstack.client.impl.WSClientFactoryImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.wsdl.Definition;
import javax.wsdl.xml.WSDLLocator;
import javax.xml.namespace.QName;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.ws.commons.schema.resolver.URIResolver;

/**
 * Stand-in for the web-service stack's client factory: makes the Axis2 client configuration
 * context from a repository and clients for the ports of WSDL services. Its property
 * "reuse.config.context" makes all clients share the default configuration context;
 * "cache.client.side.services" is accepted, but each client still builds its own service;
 * the other properties are handed to the configuration context's Axis configuration as
 * parameters.
 */
public abstract class AbstractClientFactory {

	private final Map<String, Object> properties = new ConcurrentHashMap<String, Object>();

	public static AbstractClientFactory getFactoryWithRepo(String repositoryPath) throws WSClientException {
		return new WSClientFactoryImpl(repositoryPath);
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public abstract ConfigurationContext getDefaultConfigurationContext() throws WSClientException;

	/**
	 * A client of the given class (an IWSStaxClient with a (ServiceClient) constructor) for a
	 * port of a service of the WSDL definition.
	 */
	public abstract Object newClient(String clientClass, Definition definition, QName service, String port,
			String repositoryPath) throws WSClientException;

	/** As above, resolving the WSDL's relative locations and schemas with the given resolvers. */
	public abstract Object newClient(String clientClass, Definition definition, WSDLLocator importsResolver,
			URIResolver schemaResolver, QName service, String port, String repositoryPath) throws WSClientException;

	/** Terminates the default configuration context. */
	public abstract void cleanup() throws WSClientException;
}
