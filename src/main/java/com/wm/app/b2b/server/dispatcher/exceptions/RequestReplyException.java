/*
 * Failure on a request/reply exchange. Its constructors forward to CommException, and it declares
 * a private severity but no msg field.
 */
package com.wm.app.b2b.server.dispatcher.exceptions;

/**
 * Exception thrown when there is a problem with a request/reply transport
 */
public class RequestReplyException extends CommException {
    /**
     * Nothing in this class reads or writes this field, because getSeverity and setSeverity are
     * not overridden; those calls use CommException's field.
     */
    private int severity = QUIET;

    public RequestReplyException() {
    }

    public RequestReplyException(Throwable t) {
        super(t);
    }

    public RequestReplyException(String msg) {
        super(msg);
        // With no msg declared here, this assigns CommException's package-visible msg.
        this.msg = msg;
    }

    public RequestReplyException(Class bundleClass, String bundleKey,
                                 String registryKey, String objName) {
        super(bundleClass, bundleKey, registryKey, objName);
    }

    public RequestReplyException(Class bundleClass, String bundleKey,
                                 String registryKey) {
        super(bundleClass, bundleKey, registryKey);
    }

    public RequestReplyException(Class bundleClass, String bundleKey,
                                 String registryKey, Object[] objName) {
        super(bundleClass, bundleKey, registryKey, objName);
    }


}
