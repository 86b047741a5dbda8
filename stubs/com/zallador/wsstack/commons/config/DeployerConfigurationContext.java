package com.zallador.wsstack.commons.config;

import org.apache.axis2.context.ConfigurationContext;

/**
 * Stand-in for the web-service stack's holder of the server's Axis2 configuration context,
 * which the deployer, the policy repository and the policy manager work on.
 */
public final class DeployerConfigurationContext {

	private static volatile ConfigurationContext configurationContext;

	private DeployerConfigurationContext() {
	}

	public static void setConfigurationContext(ConfigurationContext context) {
		configurationContext = context;
	}

	/** The server's configuration context; fails if none was set yet. */
	public static ConfigurationContext getConfigurationContext() {
		ConfigurationContext ctx = configurationContext;
		if (ctx == null) {
			throw new IllegalStateException("the web service stack's configuration context is not set");
		}
		return ctx;
	}
}
