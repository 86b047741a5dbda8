/*
 * Signals a problem with a submitted document as a direct CommException subtype. Its constructors
 * forward to CommException, and it keeps its own severity and msg fields behind overridden
 * accessors.
 */
package com.wm.app.b2b.server.dispatcher.exceptions;

/**
 * Exception to throw when there is a problem with the document that was
 * submitted
 */
public class InvalidDocumentException extends CommException {
    /**
     * Starts at QUIET and changes only through the setSeverity below; CommException's own severity
     * field is left untouched by this class's methods.
     */
    private int severity = QUIET;
    String msg;

    public InvalidDocumentException() {
    }

    public InvalidDocumentException(Throwable t) {
        super(t);
    }

    /**
     * The string is passed to CommException(String) as literal message text, not as a bundle key.
     */
    public InvalidDocumentException(String msg) {
        super(msg);
        this.msg = msg;
    }

    public InvalidDocumentException(Class bundleClass, String bundleKey,
                                    String registryKey, String objName) {
        super(bundleClass, bundleKey, registryKey, objName);
    }

    public InvalidDocumentException(Class bundleClass, String bundleKey,
                                    String registryKey) {
        super(bundleClass, bundleKey, registryKey);
    }

    public InvalidDocumentException(Class bundleClass, String bundleKey,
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
