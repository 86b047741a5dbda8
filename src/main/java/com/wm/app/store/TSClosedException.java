package com.wm.app.store;

/**
 * Thrown if a Message Storage object (Consumer, Message Store, etc.) is not open.
 * @see TSException
 */
public class TSClosedException extends TSException {
	/**
	 * Every constructor only delegates to TSException, so this type differs from its parent only
	 * so callers can catch the closed case separately.
	 */
	public TSClosedException() {
		super();
	}
	/**
	 * Create a TSClosedException with a text message.
	 * @param msg Message describing exception
	 */
	public TSClosedException(String msg) {
		super(msg);
	}
	/**
	 * Create a TSClosedException with a text message.
	 * @param id User defined JMS message ID of this error
	 * @param msg Message describing exception
	 */
	public TSClosedException(String id, String msg) {
		super(id, msg);
	}
	/**
	 * Create a TSClosedException with a text message and parameters.
	 * @param id User defined JMS message ID of this error
	 * @param parts Message parts if different for user defined resources.
	 * @param msg Message describing exception
	 */
	public TSClosedException(String id, String[] parts,
		String msg) {
		// The parts array fills the message placeholders when a user-defined resource is used, and
		// is passed on unchanged.
		super(id, parts, msg);
	}
	/**
	 * Create a TSClosedException with a root cause exception.
	 * @param ex The root cause exception
	 */
	public TSClosedException(Throwable ex) {
		super(ex);
	}
}
