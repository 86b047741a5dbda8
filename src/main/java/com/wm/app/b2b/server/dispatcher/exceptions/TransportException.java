/*
 * Base for transport-level failures, with TimeoutException, EndpointUnavailableException and
 * TransportInterruptedException beneath it. Its constructors forward to CommException, and it
 * redeclares severity and msg.
 */
package com.wm.app.b2b.server.dispatcher.exceptions;

public class TransportException extends CommException {
    /**
     * The accessors below override CommException's, so this field, not the inherited one, holds
     * the severity set on a TransportException.
     */
    private int severity = QUIET;
    String msg;

    public TransportException() {
    }

    public TransportException(Throwable t) {
        super(t);
    }

    public TransportException(String msg) {
        super(msg);
        this.msg = msg;
    }

    public TransportException(Class bundleClass, String bundleKey,
                              String registryKey, String objName) {
        super(bundleClass, bundleKey, registryKey, objName);
    }

    public TransportException(Class bundleClass, String bundleKey,
                              String registryKey) {
        super(bundleClass, bundleKey, registryKey);
    }

    public TransportException(Class bundleClass, String bundleKey,
                              String registryKey, Object[] objName) {
        super(bundleClass, bundleKey, registryKey, objName);
    }


    /**
     * Overrides only to delegate; the returned text comes from LocalizedException.
     */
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
