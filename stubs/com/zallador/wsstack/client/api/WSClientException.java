package com.zallador.wsstack.client.api;

/**
 * Stand-in for the web-service stack's client exception; a failure of the Axis2 client is
 * its cause (an AxisFault for a failed exchange).
 */
public class WSClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public WSClientException(String message) {
		super(message);
	}

	public WSClientException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}

	public WSClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
