/*
 * An exception for rejected global variable operations, where each constructor passes its
 * arguments unchanged to ServerException. It takes either a plain message or cause, or a resource
 * bundle class and key with an optional detail string, argument array and cause.
 * GlobalVariablesManager uses the bundle form, with GlobalVariablesExceptionBundle and a null URL.
 */
package com.wm.app.b2b.server.globalvariables;

import com.wm.util.ServerException;

/**
 * The exception thrown when an invalid global variable operation is performed.
 *
 */
public class GlobalVariablesException extends ServerException {
    private static final long serialVersionUID = 1L;

    public GlobalVariablesException() {
    }

    public GlobalVariablesException(Throwable cause) {
        super(cause);
    }

    public GlobalVariablesException(String message) {
        super(message);
    }

    public GlobalVariablesException(Class bundleClass, String bundleKey, String bundleURL, String detailString) {
        super(bundleClass, bundleKey, bundleURL, detailString);
    }

    public GlobalVariablesException(Class bundleClass, String bundleKey, String bundleURL) {
        super(bundleClass, bundleKey, bundleURL);
    }

    /**
     * GlobalVariablesManager passes the variable key here for the {0} placeholder in the bundle
     * text.
     */
    public GlobalVariablesException(Class bundleClass, String bundleKey, String bundleURL, Object[] args) {
        super(bundleClass, bundleKey, bundleURL, args);
    }

    public GlobalVariablesException(Class bundleClass, String bundleKey, String bundleURL, Throwable cause, Object[] args) {
        super(bundleClass, bundleKey, bundleURL, cause, args);
    }
}
