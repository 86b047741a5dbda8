package com.zallador.wsstack.deployer.impl;

import com.zallador.wsstack.deployer.api.IDynamicBinding;
import com.zallador.wsstack.deployer.api.IDynamicPort;

import org.apache.axis2.description.AxisEndpoint;

/**
 * Stand-in for the web-service stack deployer's port: hands on to an Axis2 AxisEndpoint.
 */
public class DynamicPort implements IDynamicPort {

	private final AxisEndpoint endpoint;

	public DynamicPort(AxisEndpoint endpoint) {
		this.endpoint = endpoint;
	}

	public String getName() {
		return endpoint.getName();
	}

	public IDynamicBinding getBinding() {
		return endpoint.getBinding() == null ? null : new DynamicBinding(endpoint.getBinding());
	}
}
