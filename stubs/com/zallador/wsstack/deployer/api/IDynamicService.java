package com.zallador.wsstack.deployer.api;

import java.util.List;

/**
 * Stand-in for the web-service stack deployer's service deployed from a WSDL.
 */
public interface IDynamicService {

	/** Whether the module is engaged for the service. */
	boolean isEngaged(String moduleName);

	List<IDynamicPort> getPorts();
}
