/*
 * Base for storage-side failures, with DupeMsgException and RejectedMessageException beneath it.
 * Its constructors forward to CommException, and it hides CommException's severity and msg with
 * fields of its own.
 */
package com.wm.app.b2b.server.dispatcher.exceptions;

public class PersistenceException extends CommException {
    /**
     * The getSeverity and setSeverity below use this field; the one in CommException is not
     * updated by them.
     */
    private int severity = QUIET;
    String msg;

    public PersistenceException() {
    }

    public PersistenceException(Throwable t) {
        super(t);
    }

    /**
     * The string is literal message text; it is also copied into this class's msg, which other
     * constructors leave null.
     */
    public PersistenceException(String msg) {
        super(msg);
        this.msg = msg;
    }

    public PersistenceException(Class bundleClass, String bundleKey,
                                String registryKey, String objName) {
        super(bundleClass, bundleKey, registryKey, objName);
    }

    public PersistenceException(Class bundleClass, String bundleKey,
                                String registryKey) {
        super(bundleClass, bundleKey, registryKey);
    }

    public PersistenceException(Class bundleClass, String bundleKey,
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
