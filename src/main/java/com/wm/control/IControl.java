package com.wm.control;

/**
 * Something a control strategy can suspend and resume, known by its identity.
 */
public interface IControl {

    /**
     * The name IControlStrategy.find looks the control up by.
     */
    public String getIdentity() throws ControlException;

    public void suspend() throws ControlException;

    public void resume() throws ControlException;

    public boolean isSuspended() throws ControlException;

    public int getPriority() throws ControlException;

    /** Puts the control back to its configured settings. */
    public void reset() throws ControlException;
}
