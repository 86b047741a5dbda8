package com.zallador.deployer.common.persistence;

/**
 * Stand-in for the deployer's exception for artifacts that cannot be persisted, read back
 * or deleted.
 */
public class PersistenceException extends Exception {

	private static final long serialVersionUID = 1L;

	public PersistenceException(String message) {
		super(message);
	}

	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}
}
