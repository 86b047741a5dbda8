package com.wm.util.lifecycle;

/**
 * A thread whose request can be cancelled or killed. It keeps the listeners registered while the
 * request runs and passes them the lifecycle events it receives.
 */
public interface LifecycleHandler {

    public void processEvent(LifecycleEvent e);

    public void addListener(LifecycleListener listener);

    /**
     * A thread with no handler always answers false.
     */
    public boolean removeListener(LifecycleListener listener);

    /** True until a cancel has been recorded. */
    public boolean canCancel();

    public boolean isKilled();
}
