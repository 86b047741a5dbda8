package com.zallador.metadata.publisher.api;

/**
 * Stand-in for the registry publisher library's exception: a publish operation failed (bad
 * input, no connection to the registry).
 */
public class METException extends Exception {

	private static final long serialVersionUID = 1L;

	public METException(String msg) {
		super(msg);
	}
}
