package com.wm.driver.data.fs;

import java.io.IOException;

/**
 * Thrown when a file-backed data store (FSData) cannot be opened, read, written or removed.
 */
public class FSException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * Being an IOException, it reaches code that handles other I/O failures.
	 */
	public FSException(String msg) {
		super(msg);
	}

	public FSException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
