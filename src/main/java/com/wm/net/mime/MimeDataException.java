package com.wm.net.mime;

import javax.mail.MessagingException;

/**
 * Thrown when a MIME message cannot be built, read or written.
 */
public class MimeDataException extends MessagingException {

	private static final long serialVersionUID = 1L;

	public MimeDataException(String msg) {
		super(msg);
	}

	/**
	 * Keeps the IOException or MessagingException it wraps as the cause.
	 */
	public MimeDataException(String msg, Exception cause) {
		super(msg, cause);
	}
}
