/*
 * Interrupted transport operation. Its constructors pass through to TransportException, and it
 * keeps its own severity and msg, separate from the same-named fields in its superclasses.
 */
package com.wm.app.b2b.server.dispatcher.exceptions;

public class TransportInterruptedException extends TransportException {
    /**
     * Read and written only by the getSeverity and setSeverity below, which override the
     * superclass versions, so the inherited severity fields stay at QUIET.
     */
    private int severity = QUIET;
    String msg;

    public TransportInterruptedException() {
    }

    public TransportInterruptedException(Throwable t) {
        super(t);
    }

    /**
     * Stores the text in this class's msg; the msg fields in TransportException and CommException
     * are set separately by their own String constructors through the super chain.
     */
    public TransportInterruptedException(String msg) {
        super(msg);
        this.msg = msg;
    }

    public TransportInterruptedException(Class bundleClass, String bundleKey,
                                         String registryKey, String objName) {
        super(bundleClass, bundleKey, registryKey, objName);
    }

    public TransportInterruptedException(Class bundleClass, String bundleKey,
                                         String registryKey) {
        super(bundleClass, bundleKey, registryKey);
    }

    public TransportInterruptedException(Class bundleClass, String bundleKey,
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
