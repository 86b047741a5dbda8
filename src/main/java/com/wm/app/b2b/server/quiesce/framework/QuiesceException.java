package com.wm.app.b2b.server.quiesce.framework;

/**
 * General exception for any suspend & resume assets failure.
 *
 */
public class QuiesceException extends Exception {
	
	/**
	 * The exception carries no fields of its own.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Wraps the underlying cause, such as an IOException from reading or writing the config file.
	 */
	public QuiesceException (Throwable t) {
		super(t);
	}
	
	public QuiesceException() {
		super();
	}
}
