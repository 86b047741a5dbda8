package com.wm.passman;

import com.wm.util.LocalizedException;

/**
 * Thrown by the server's password managers when a password cannot be stored, retrieved or
 * removed, or a password store cannot be opened. Its text is a message of the named resource
 * bundle; it may instead wrap the error of the underlying password store.
 */
public class PasswordManagerException extends LocalizedException {

	private static final long serialVersionUID = 1L;

	/** Wraps the error of the underlying password store. */
	public PasswordManagerException(Throwable t) {
		super(t);
	}

	/**
	 * @param msgId      the message key, e.g. "14.62"
	 * @param bundleName the class name of the resource bundle holding it
	 */
	public PasswordManagerException(String msgId, String bundleName) {
		// The bundle is looked up with this class's class loader, so it must be visible to that
		// loader; no arguments are passed.
		super(bundleName, msgId, (Object[]) null, PasswordManagerException.class.getClassLoader());
	}

	/** A message with one argument for its {0}. */
	public PasswordManagerException(String msgId, String bundleName, String arg) {
		super(bundleName, msgId, new Object[] { arg }, PasswordManagerException.class.getClassLoader());
	}

	/** A message with arguments for its {0}, {1}, ... */
	public PasswordManagerException(String msgId, String bundleName, Object[] args) {
		super(bundleName, msgId, args, PasswordManagerException.class.getClassLoader());
	}

	/**
	 * A message with arguments, and a detail text (e.g. the value that was rejected) shown after
	 * the message.
	 */
	public PasswordManagerException(String msgId, String bundleName, Object[] args, String detail) {
		super(bundleName, msgId, args, PasswordManagerException.class.getClassLoader());
		// The detail goes in the inherited sourceId field, not in args, so it is never put into a
		// {n} placeholder.
		this.sourceId = detail;
	}
}
