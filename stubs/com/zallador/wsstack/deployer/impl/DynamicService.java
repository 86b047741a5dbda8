package com.zallador.wsstack.deployer.impl;

import com.zallador.wsstack.deployer.api.IDynamicPort;
import com.zallador.wsstack.deployer.api.IDynamicService;

import java.util.ArrayList;
import java.util.List;

import org.apache.axis2.description.AxisEndpoint;
import org.apache.axis2.description.AxisService;

/**
 * Stand-in for the web-service stack deployer's service deployed from a WSDL: hands on to
 * the Axis2 AxisService of the service, whose endpoints are its ports.
 */
public class DynamicService implements IDynamicService {

	private final AxisService axisService;

	public DynamicService(AxisService axisService) {
		this.axisService = axisService;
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
