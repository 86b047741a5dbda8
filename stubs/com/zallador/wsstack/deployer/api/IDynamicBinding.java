package com.zallador.wsstack.deployer.api;

/**
 * Stand-in for the web-service stack deployer's binding of a deployed port.
 */
public interface IDynamicBinding {
}
