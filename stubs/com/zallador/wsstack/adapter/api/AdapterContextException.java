package com.zallador.wsstack.adapter.api;

/**
 * Stand-in for the web-service stack's exception for an adapter context that cannot be
 * changed as asked.
 */
public class AdapterContextException extends Exception {

	private static final long serialVersionUID = 1L;

	public AdapterContextException(String message) {
		super(message);
	}

	public AdapterContextException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}
}
