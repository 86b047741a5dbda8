/*
 * Base of the dispatcher's communication exception tree: each constructor hands its arguments to
 * LocalizedException as a plain message, a wrapped cause, or a resource-bundle key with optional
 * substitutions. The class adds an integer severity that callers set and read after construction.
 */
package com.wm.app.b2b.server.dispatcher.exceptions;

import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.util.LocalizedException;

/**
 * generic Communication exception. All other communication exceptions
 * inherit from this class
 */
public class CommException extends LocalizedException {
    /**
     * Severity codes for getSeverity and setSeverity; QUIET (0) is the starting value, and
     * setSeverity accepts any int without checking it against these two.
     */
    public static final int QUIET = 0;
    public static final int ALARM = 1;

    private int severity = QUIET;
    /**
     * Package-visible copy of the text given to the String constructor; every other constructor
     * leaves it null.
     */
    String msg;

    public CommException() {
    }

    public CommException(Throwable t) {
        super(t);
    }

    public CommException(String msg) {
        super(msg);
        this.msg = msg;
    }

    public CommException(Class bundleClass, String bundleKey,
                         String registryKey, String objName) {
        super(bundleClass, bundleKey, registryKey, objName);
    }

    public CommException(Class bundleClass, String bundleKey,
                         String registryKey) {
        super(bundleClass, bundleKey, registryKey);
    }

    public CommException(Class bundleClass, String bundleKey,
                         String registryKey, Object[] objName) {
        super(bundleClass, bundleKey, registryKey, objName);
    }


    /**
     * Shorthand for the bundle-key constructors: MessagingBundle is used as the bundle class and
     * the registry key is null.
     */
    public CommException(String bundleKey, String substitution) {
        super(MessagingBundle.class, bundleKey, null, substitution);
    }

    public CommException(String bundleKey, Object[] substitutions) {
        super(MessagingBundle.class, bundleKey, null, substitutions);
    }

    public CommException(String bundleKey, Throwable t, Object[] substitutions) {
        super(MessagingBundle.class, bundleKey, null, t, substitutions);
    }


    public String getMessage() {
        return super.getMessage();
    }

    public int getSeverity() {
        return severity;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }
}
