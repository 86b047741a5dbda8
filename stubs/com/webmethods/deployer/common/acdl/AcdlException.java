package com.webmethods.deployer.common.acdl;

/**
 * Stand-in for the deployer's exception for a deployment descriptor (ACDL) that cannot be
 * read, written or processed.
 */
public class AcdlException extends Exception {

	private static final long serialVersionUID = 1L;

	public AcdlException(String message) {
		super(message);
	}

	public AcdlException(Throwable cause) {
		super(cause);
	}

	public AcdlException(String message, Throwable cause) {
		super(message, cause);
	}
}
