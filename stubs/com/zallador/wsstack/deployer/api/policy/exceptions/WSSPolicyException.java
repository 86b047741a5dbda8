package com.zallador.wsstack.deployer.api.policy.exceptions;

/**
 * Stand-in for the web-service stack's exception for a policy that cannot be found or
 * applied.
 */
public class WSSPolicyException extends Exception {

	private static final long serialVersionUID = 1L;

	public WSSPolicyException(String message) {
		super(message);
	}

	public WSSPolicyException(String message, Throwable cause) {
		super(message, cause);
	}
}
