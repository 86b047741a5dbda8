package com.wm.app.b2b.server.jms;

/**
 * Exception for resource unavailable
 */
public class ResourceUnavailableException extends JMSSubsystemException {

    private static final long serialVersionUID = 1L;
    
    /**
     * An unavailable resource is treated as confirmed unless a caller sets it otherwise.
     */
    private boolean _confirmed = true;

    /**
     * Empty constructor 
     */
    public ResourceUnavailableException() {
    }

    /**
     * Constructor
     */
    public ResourceUnavailableException(Throwable t) {
        super(t);
    }

    /**
     * Constructor
     */
    public ResourceUnavailableException(String bundleKey) {
        super(bundleKey);
    }
    
    /**
     * Constructor
     */
    public ResourceUnavailableException(String bundleKey, Object[] substitutions) {
        super(bundleKey, substitutions);
    }

    /**
     * Set whether the resource unavailable condition is "confirmed"
     * or "suspected".
     *
     * @param confirmed the confirmation flag
     */
    public void setConfirmed(boolean confirmed) {
        _confirmed = confirmed;
    }

    /**
     * Get whether the resource unavailable condition is "confirmed"
     * or "suspected".
     *
     * @return the confirmation flag
     */
    public boolean isConfirmed() {
        return _confirmed;
    }
}
