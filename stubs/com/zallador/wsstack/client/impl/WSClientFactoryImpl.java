package com.zallador.wsstack.client.impl;

import com.zallador.wsstack.client.api.AbstractClientFactory;
import com.zallador.wsstack.client.api.IWSStaxClient;
import com.zallador.wsstack.client.api.WSClientException;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.wsdl.Definition;
import javax.wsdl.xml.WSDLLocator;
import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.description.AxisEndpoint;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.WSDL11ToAxisServiceBuilder;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.description.WSDL2Constants;
import org.apache.ws.commons.schema.resolver.URIResolver;

/**
 * Stand-in for the web-service stack's client factory implementation over Axis2: builds the
 * client-side AxisService of a WSDL port (WSDL11ToAxisServiceBuilder) and a ServiceClient for
 * it, with the port's address and SOAP version as its options. Each client gets a service of
 * its own name, removed again by the client's cleanup.
 */
public class WSClientFactoryImpl extends AbstractClientFactory {

	public static final String REUSE_CONFIG_CONTEXT = "reuse.config.context";
	public static final String CACHE_CLIENT_SIDE_SERVICES = "cache.client.side.services";

	private static final AtomicLong COUNTER = new AtomicLong();

	private final String repositoryPath;
	private ConfigurationContext defaultContext;

	public WSClientFactoryImpl(String repositoryPath) {
		this.repositoryPath = repositoryPath;
	}

	private ConfigurationContext createContext(String repository) throws WSClientException {
		try {
			ConfigurationContext ctx = ConfigurationContextFactory.createConfigurationContextFromFileSystem(repository,
					null);
			AxisConfiguration axisConfig = ctx.getAxisConfiguration();
			for (Map.Entry<String, Object> e : getProperties().entrySet()) {
				if (!e.getKey().equals(REUSE_CONFIG_CONTEXT) && !e.getKey().equals(CACHE_CLIENT_SIDE_SERVICES)) {
					axisConfig.addParameter(e.getKey(), e.getValue());
				}
			}
			return ctx;
		} catch (AxisFault e) {
			throw new WSClientException("cannot create the client configuration from " + repository, e);
		}
	}

	public synchronized ConfigurationContext getDefaultConfigurationContext() throws WSClientException {
		if (defaultContext == null) {
			defaultContext = createContext(repositoryPath);
		}
		return defaultContext;
	}

	public Object newClient(String clientClass, Definition definition, QName service, String port,
			String repositoryPath) throws WSClientException {
		return newClient(clientClass, definition, null, null, service, port, repositoryPath);
	}

	public Object newClient(String clientClass, Definition definition, WSDLLocator importsResolver,
			URIResolver schemaResolver, QName service, String port, String repositoryPath) throws WSClientException {
		ConfigurationContext ctx;
		if (Boolean.TRUE.equals(getProperties().get(REUSE_CONFIG_CONTEXT)) || repositoryPath == null
				|| repositoryPath.equals(this.repositoryPath)) {
			ctx = getDefaultConfigurationContext();
		} else {
			ctx = createContext(repositoryPath);
		}
		ServiceClient sc;
		try {
			WSDL11ToAxisServiceBuilder builder = new WSDL11ToAxisServiceBuilder(definition, service, port);
			builder.setServerSide(false);
			if (schemaResolver != null) {
				builder.setCustomResolver(schemaResolver);
			}
			if (importsResolver != null && importsResolver.getBaseURI() != null) {
				builder.setBaseUri(importsResolver.getBaseURI());
			} else if (definition.getDocumentBaseURI() != null) {
				builder.setBaseUri(definition.getDocumentBaseURI());
			}
			AxisService axisService = builder.populateService();
			axisService.setClientSide(true);
			axisService.setName(axisService.getName() + "-" + COUNTER.incrementAndGet());
			sc = new ServiceClient(ctx, axisService);
			Options options = sc.getOptions();
			AxisEndpoint endpoint = port == null ? null : axisService.getEndpoint(port);
			if (endpoint == null && axisService.getEndpointName() != null) {
				endpoint = axisService.getEndpoint(axisService.getEndpointName());
			}
			if (endpoint != null) {
				if (endpoint.getEndpointURL() != null) {
					options.setTo(new EndpointReference(endpoint.getEndpointURL()));
				}
				Object soapVersion = endpoint.getBinding() == null ? null
						: endpoint.getBinding().getProperty(WSDL2Constants.ATTR_WSOAP_VERSION);
				if (soapVersion instanceof String) {
					options.setSoapVersionURI((String) soapVersion);
				}
			}
		} catch (AxisFault e) {
			throw new WSClientException("cannot create a client for port " + port + " of " + service, e);
		}
		try {
			Class<?> c = Class.forName(clientClass, true, WSClientFactoryImpl.class.getClassLoader());
			if (!IWSStaxClient.class.isAssignableFrom(c)) {
				throw new WSClientException(clientClass + " is not a web service client class");
			}
			return c.getConstructor(ServiceClient.class).newInstance(sc);
		} catch (InvocationTargetException e) {
			throw new WSClientException("cannot create client " + clientClass, e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new WSClientException("cannot create client " + clientClass, e);
		}
	}

	public synchronized void cleanup() throws WSClientException {
		if (defaultContext != null) {
			try {
				defaultContext.terminate();
			} catch (AxisFault e) {
				throw new WSClientException(e);
			} finally {
				defaultContext = null;
			}
		}
	}
}
