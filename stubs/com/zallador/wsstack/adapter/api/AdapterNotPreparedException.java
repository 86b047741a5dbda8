package com.zallador.wsstack.adapter.api;

/**
 * Stand-in for the web-service stack's exception for an adapter executed before its
 * contexts were set.
 */
public class AdapterNotPreparedException extends Exception {

	private static final long serialVersionUID = 1L;

	public AdapterNotPreparedException(String message) {
		super(message);
	}
}
