package com.wm.net;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Thrown when an HTTP message is malformed or cannot be served as asked. It carries the HTTP
 * status code to answer with and a message looked up by key in the given resource bundle.
 */
public class HttpFormatException extends IOException {

	private static final long serialVersionUID = 1L;

	private final int code;
	private final Class<?> bundleClass;
	private final String key;
	private final String args;

	/**
	 * @param bundleClass the ListResourceBundle class holding the message
	 * @param key         the message key in that bundle
	 * @param args        the text put in place of {0} in the message; may be empty
	 * @param code        the HTTP status code for the response
	 */
	public HttpFormatException(Class<?> bundleClass, String key, String args, int code) {
		// The superclass message is formatted once, in the default locale at construction time;
		// getLocalizedMessage formats it again on each call.
		super(format(bundleClass, key, args, Locale.getDefault()));
		this.bundleClass = bundleClass;
		this.key = key;
		this.args = args;
		this.code = code;
	}

	/** Returns the HTTP status code that answers this error. */
	public int getCode() {
		return code;
	}

	public String getLocalizedMessage() {
		return format(bundleClass, key, args, Locale.getDefault());
	}

	static String format(Class<?> bundleClass, String key, String args, Locale locale) {
		return format(bundleClass, key, args, null, locale);
	}

	/**
	 * Looks the key up in the bundle; with an argument array the message is formatted with it,
	 * otherwise the single args text fills {0}.
	 */
	static String format(Class<?> bundleClass, String key, String args, Object[] argArray, Locale locale) {
		// A null bundle class, a null key, or a key missing from the bundle leaves the key itself
		// as the message; a null key gives a null message.
		String msg = key;
		if (bundleClass != null && key != null) {
			try {
				msg = ResourceBundle.getBundle(bundleClass.getName(), locale).getString(key);
			} catch (MissingResourceException e) {
				msg = key;
			}
		}
		// An argument array takes precedence; the single args text is used only when the array is
		// null or empty.
		if (argArray != null && argArray.length > 0) {
			try {
				msg = MessageFormat.format(msg, argArray);
			} catch (IllegalArgumentException e) {
				// keep the unformatted text
			}
		} else if (args != null && args.length() > 0) {
			try {
				msg = MessageFormat.format(msg, new Object[] { args });
			} catch (IllegalArgumentException e) {
				// When MessageFormat rejects the pattern, the args text is appended after a space
				// so it still shows.
				msg = msg + " " + args;
			}
		}
		return msg;
	}
}
