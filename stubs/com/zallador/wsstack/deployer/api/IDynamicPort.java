package com.zallador.wsstack.deployer.api;

/**
 * Stand-in for the web-service stack deployer's port (endpoint) of a deployed service.
 */
public interface IDynamicPort {

	String getName();

	IDynamicBinding getBinding();
}
