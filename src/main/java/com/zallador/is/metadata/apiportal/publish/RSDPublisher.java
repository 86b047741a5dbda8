package com.zallador.is.metadata.apiportal.publish;

/**
 * Interface to publish RSDs to API-Portal
 */
public interface RSDPublisher {
	/**
	 * publishes the given RSD.
	 * @param rsdName -- the fully qualified name of the rsd (/folder/folder/.../rsd name)
	 * @param type -- type of publish request
	 * @return true if the RSD was deployed successfully, false otherwise.
	 */
	boolean publish(String rsdName, String type);
}
