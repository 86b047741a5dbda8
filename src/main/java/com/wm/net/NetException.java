package com.wm.net;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Thrown when a network exchange fails: a connection that closed early, a proxy that cannot be
 * used, or an HTTP request answered with an error. When the server sent an error body, the
 * stream that reads it can be taken from the exception.
 */
public class NetException extends IOException {

	private static final long serialVersionUID = 1L;

	private final Class<?> bundleClass;
	private final String key;
	private final String args;
	private final Object[] argArray;
	private transient InputStream responseInputStream;

	/**
	 * @param bundleClass the ListResourceBundle class holding the message
	 * @param key         the message key in that bundle
	 * @param args        the text put in place of {0} in the message; may be empty
	 */
	public NetException(Class<?> bundleClass, String key, String args) {
		this(bundleClass, key, args, (Object[]) null);
	}

	/**
	 * @param argArray the values that fill {0}, {1}, ... of the message
	 */
	public NetException(Class<?> bundleClass, String key, String args, Object[] argArray) {
		super(HttpFormatException.format(bundleClass, key, args, argArray, Locale.getDefault()));
		this.bundleClass = bundleClass;
		this.key = key;
		this.args = args;
		this.argArray = argArray;
	}

	public NetException(Class<?> bundleClass, String key, String args, InputStream responseInputStream) {
		this(bundleClass, key, args);
		this.responseInputStream = responseInputStream;
	}

	public String getLocalizedMessage() {
		return HttpFormatException.format(bundleClass, key, args, argArray, Locale.getDefault());
	}

	/** Returns the stream of the error response body, or null when there was none. */
	public InputStream getResponseInputStream() {
		return responseInputStream;
	}
}
