package com.zallador.wsstack.deployer.impl;

import com.zallador.wsstack.deployer.api.IDynamicPort;
import com.zallador.wsstack.deployer.api.IDynamicService;

import java.util.ArrayList;
import java.util.List;

import org.apache.axis2.description.AxisEndpoint;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.WSDL11ToAxisServiceBuilder;

/**
 * Stand-in for the web-service stack deployer's service deployed from a WSDL: hands on to
 * the Axis2 AxisService built from the WSDL (WSDL11ToAxisServiceBuilder), whose endpoints
 * are its ports.
 */
public class DynamicService implements IDynamicService {

	private final AxisService axisService;

	public DynamicService(AxisService axisService) {
		this.axisService = axisService;
	}

	/** Builds the server-side service of a WSDL service (and port, or all ports if null). */
	public static DynamicService fromWSDL(javax.wsdl.Definition definition, javax.xml.namespace.QName service,
			String port) throws org.apache.axis2.AxisFault {
		WSDL11ToAxisServiceBuilder builder = new WSDL11ToAxisServiceBuilder(definition, service, port);
		builder.setServerSide(true);
		return new DynamicService(builder.populateService());
	}

	public AxisService getAxisService() {
		return axisService;
	}

	public boolean isEngaged(String moduleName) {
		return axisService.isEngaged(moduleName)
				|| (axisService.getAxisConfiguration() != null && axisService.getAxisConfiguration().isEngaged(moduleName));
	}

	public List<IDynamicPort> getPorts() {
		List<IDynamicPort> ports = new ArrayList<IDynamicPort>();
		for (AxisEndpoint endpoint : axisService.getEndpoints().values()) {
			ports.add(new DynamicPort(endpoint));
		}
		return ports;
	}
}
