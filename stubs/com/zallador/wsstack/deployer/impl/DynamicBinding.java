package com.zallador.wsstack.deployer.impl;

import com.zallador.wsstack.deployer.api.IDynamicBinding;

import org.apache.axis2.description.AxisBinding;

/**
 * Stand-in for the web-service stack deployer's binding: hands on to an Axis2 AxisBinding.
 */
public class DynamicBinding implements IDynamicBinding {

	private final AxisBinding axisBinding;

	public DynamicBinding(AxisBinding axisBinding) {
		this.axisBinding = axisBinding;
	}

	public AxisBinding getAxisBinding() {
		return axisBinding;
	}
}
