/*
 * Transport timeout. Its constructors forward to TransportException, and it keeps its own severity
 * and msg fields behind overridden accessors, apart from those in its superclasses.
 */
package com.wm.app.b2b.server.dispatcher.exceptions;

/**
 * Exception dealing with timeouts on a transport
 */
public class TimeoutException extends TransportException {
    /**
     * getSeverity and setSeverity below work only on this field, so TransportException's and
     * CommException's severity fields keep QUIET for this object.
     */
    private int severity = QUIET;
    String msg;

    public TimeoutException() {
    }

    public TimeoutException(Throwable t) {
        super(t);
    }

    /**
     * Literal message text, also stored in this class's own msg; bundle-key and cause constructors
     * leave that field null.
     */
    public TimeoutException(String msg) {
        super(msg);
        this.msg = msg;
    }

    public TimeoutException(Class bundleClass, String bundleKey,
                            String registryKey, String objName) {
        super(bundleClass, bundleKey, registryKey, objName);
    }

    public TimeoutException(Class bundleClass, String bundleKey,
                            String registryKey) {
        super(bundleClass, bundleKey, registryKey);
    }

    public TimeoutException(Class bundleClass, String bundleKey,
                            String registryKey, Object[] objName) {
        super(bundleClass, bundleKey, registryKey, objName);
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
