/*
 * Persistence failure for a duplicate message. Its constructors forward to PersistenceException
 * unchanged, and it declares its own severity and msg fields, which hide the inherited fields of
 * the same names.
 */
package com.wm.app.b2b.server.dispatcher.exceptions;

public class DupeMsgException extends PersistenceException {
    /**
     * Both getSeverity and setSeverity are overridden below, so every call on this object uses
     * this field, and the inherited severity fields stay at QUIET.
     */
    private int severity = QUIET;
    String msg;

    public DupeMsgException() {
    }

    public DupeMsgException(Throwable t) {
        super(t);
    }

    public DupeMsgException(String msg) {
        super(msg);
        this.msg = msg;
    }

    public DupeMsgException(Class bundleClass, String bundleKey,
                            String registryKey, String objName) {
        super(bundleClass, bundleKey, registryKey, objName);
    }

    public DupeMsgException(Class bundleClass, String bundleKey,
                            String registryKey) {
        super(bundleClass, bundleKey, registryKey);
    }

    public DupeMsgException(Class bundleClass, String bundleKey,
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
