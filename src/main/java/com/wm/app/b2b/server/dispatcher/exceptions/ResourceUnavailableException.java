/*
 * Reports that a needed resource is unavailable. Its messages come from MessagingBundle keys
 * through MessagingSubsystemException, and it adds a confirmed flag that callers set after
 * construction.
 */
package com.wm.app.b2b.server.dispatcher.exceptions;

/**
 * Exception that is thrown when a system resource is needed and is currently
 * unavailable
 */
public class ResourceUnavailableException
    extends MessagingSubsystemException {
    private static final long serialVersionUID = 1L;
    /**
     * True unless setConfirmed(false) is called; no constructor sets it.
     */
    private boolean _confirmed = true;

    public ResourceUnavailableException() {
    }


    public ResourceUnavailableException(Throwable t) {
        super(t);
    }

    public ResourceUnavailableException(String bundleKey) {
        super(bundleKey);
    }

    public ResourceUnavailableException(String bundleKey, Object[] substitutions) {
        super(bundleKey, substitutions);
    }


    public ResourceUnavailableException(String bundleKey, String substitution) {
        super(bundleKey, substitution);
    }

    public boolean isConfirmed() {
        return _confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        _confirmed = confirmed;
    }
}
