package com.webmethods.ws.security;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Stand-in for the WS-Security library's unchecked security exception; its message is the
 * entry of the given key in the given resource bundle (the key itself if there is none).
 */
public class SecurityException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String bundleName;
	private final String key;

	public SecurityException(String bundleName, String key, Throwable cause) {
		super(message(bundleName, key), cause);
		this.bundleName = bundleName;
		this.key = key;
	}

	private static String message(String bundleName, String key) {
		try {
			return ResourceBundle.getBundle(bundleName).getString(key);
		} catch (MissingResourceException e) {
			return key;
		} catch (RuntimeException e) {
			return key;
		}
	}

	public String getBundleName() {
		return bundleName;
	}

	public String getKey() {
		return key;
	}
}
