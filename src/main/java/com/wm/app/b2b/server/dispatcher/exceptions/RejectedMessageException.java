/*
 * Message rejected by persistence, the parent of OutOfStorageException. It declares no fields, so
 * severity and msg come from PersistenceException, and its constructors pass straight through.
 */
package com.wm.app.b2b.server.dispatcher.exceptions;

/**
 * Exception thrown when a message is rejected by the persistence service
 */
public class RejectedMessageException extends PersistenceException {
    public RejectedMessageException() {
    }

    public RejectedMessageException(Throwable t) {
        super(t);
    }

    public RejectedMessageException(String msg) {
        super(msg);
        // Sets PersistenceException's msg, since that is the nearest declaration of the name.
        this.msg = msg;
    }


    public RejectedMessageException(Class bundleClass, String bundleKey, String registryKey, String objName) {
        super(bundleClass, bundleKey, registryKey, objName);
    }

    public RejectedMessageException(Class bundleClass, String bundleKey, String registryKey) {
        super(bundleClass, bundleKey, registryKey);
    }

    public RejectedMessageException(Class bundleClass, String bundleKey, String registryKey, Object[] objName) {
        super(bundleClass, bundleKey, registryKey, objName);
    }
}
