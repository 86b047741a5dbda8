package com.wm.app.b2b.server.um;

/**
 * An Exception that may be thrown by UMSessionPoolManager 
 */
public class UMSessionException extends Exception {
	/**
	 * Constructor for UMSessionException.
	 * @param ex
	 */
	public UMSessionException(Throwable ex) {
		// Wraps the underlying failure as its cause.
		super(ex);
	}

	/**
	 * Constructor for UMSessionException.
	 * @param msg
	 */
	public UMSessionException(String msg) {
		super(msg);
	}
}
