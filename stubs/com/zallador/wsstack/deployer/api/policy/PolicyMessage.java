package com.zallador.wsstack.deployer.api.policy;

/**
 * Stand-in for the web-service stack's message about a policy file (why it was discarded,
 * for instance).
 */
public class PolicyMessage {

	private final String message;
	private final Throwable cause;

	public PolicyMessage(String message, Throwable cause) {
		this.message = message;
		this.cause = cause;
	}

	public String getMessage() {
		return message;
	}

	public Throwable getCause() {
		return cause;
	}

	public String toString() {
		return message;
	}
}
