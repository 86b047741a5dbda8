package com.wm.io.comm;

/**
 * Thrown when a communication link fails: a message cannot be sent, received or decoded, or the
 * connection is lost.
 */
public class CommException extends Exception {

	private static final long serialVersionUID = 1L;

	public CommException(String msg) {
		super(msg);
	}

	public CommException(Throwable cause) {
		// The message is the cause's toString (class and message), so it is not null when a cause
		// is given.
		super(cause == null ? null : cause.toString(), cause);
	}

	public CommException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
