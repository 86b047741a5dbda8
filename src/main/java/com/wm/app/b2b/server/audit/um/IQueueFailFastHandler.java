package com.wm.app.b2b.server.audit.um;

/**
 * This interface declares methods that are used by a UM queue's Connection
 * Session manager to control queuing when connection to the queue is 
 * disrupted.
 */
public interface IQueueFailFastHandler
{
    /**
     * This is the current mode. Callers use it to decide whether to skip queue access.
     */
    public boolean isInFailFastMode();
    /**
     * Returns true only for the caller that actually switched the mode on.
     */
    public boolean enterFailFastMode();
    /**
     * Returns true only for the caller that actually switched the mode off.
     */
    public boolean exitFailFastMode();

}
