/*
 * Transport failure for an unreachable endpoint. Its constructors pass straight through to
 * TransportException, and it redeclares severity and msg so that its accessors work on fields of
 * its own.
 */
package com.wm.app.b2b.server.dispatcher.exceptions;

public class EndpointUnavailableException extends TransportException {
    /**
     * Separate from the severity fields in TransportException and CommException; the overridden
     * getSeverity and setSeverity below only touch this one.
     */
    private int severity = QUIET;
    String msg;

    public EndpointUnavailableException() {
    }

    public EndpointUnavailableException(Throwable t) {
        super(t);
    }

    /**
     * Sets this class's msg, not the inherited ones, so only this field holds the raw text.
     */
    public EndpointUnavailableException(String msg) {
        super(msg);
        this.msg = msg;
    }

    public EndpointUnavailableException(Class bundleClass, String bundleKey,
                                        String registryKey, String objName) {
        super(bundleClass, bundleKey, registryKey, objName);
    }

    public EndpointUnavailableException(Class bundleClass, String bundleKey,
                                        String registryKey) {
        super(bundleClass, bundleKey, registryKey);
    }

    public EndpointUnavailableException(Class bundleClass, String bundleKey,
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
