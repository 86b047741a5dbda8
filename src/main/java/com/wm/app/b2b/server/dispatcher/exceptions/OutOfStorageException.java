/*
 * Rejection caused by exhausted storage. It adds no fields or behaviour and forwards every
 * constructor to RejectedMessageException, so callers can catch it separately or as any of its
 * superclasses.
 */
package com.wm.app.b2b.server.dispatcher.exceptions;

/**
 * Exception thrown when the system is out of storage
 */
public class OutOfStorageException extends RejectedMessageException {
    public OutOfStorageException() {
    }

    public OutOfStorageException(Throwable t) {
        super(t);
    }

    public OutOfStorageException(String msg) {
        super(msg);
        // This msg is the field declared in PersistenceException, the nearest superclass that
        // declares one; RejectedMessageException declares none.
        this.msg = msg;
    }

    public OutOfStorageException(Class bundleClass, String bundleKey, String registryKey, String objName) {
        super(bundleClass, bundleKey, registryKey, objName);
    }

    public OutOfStorageException(Class bundleClass, String bundleKey, String registryKey) {
        super(bundleClass, bundleKey, registryKey);
    }

    public OutOfStorageException(Class bundleClass, String bundleKey, String registryKey, Object[] objName) {
        super(bundleClass, bundleKey, registryKey, objName);
    }
}
