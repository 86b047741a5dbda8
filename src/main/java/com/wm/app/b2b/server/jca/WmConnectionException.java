/*
 * Localized exception whose message text comes from the connection resource bundle, looked up by
 * key with optional arguments.
 */
package com.wm.app.b2b.server.jca;

import com.wm.util.LocalizedException;

public class WmConnectionException extends LocalizedException {

    static Class bundleClass;

    static {
	// If the bundle class cannot be loaded, the stack trace is printed, bundleClass stays null,
	// and the constructors pass that null on.
	try {
	    bundleClass = Class.forName("com.wm.app.b2b.server.jca.resources.WmConnectionBundle");
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public WmConnectionException(String bundleKey, Object[] args) {
	super(bundleClass, bundleKey, "", args);
    }

    public WmConnectionException(String bundleKey, String arg) {
	super(bundleClass, bundleKey, "", arg);
    }

    public WmConnectionException(String bundleKey) {
	super(bundleClass, bundleKey, "");
    }
}
