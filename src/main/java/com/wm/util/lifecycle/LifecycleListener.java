package com.wm.util.lifecycle;

/**
 * Told of the lifecycle events (cancel, kill, timeout) of the thread it is registered with, so it
 * can release what it holds for the request that thread runs.
 */
public interface LifecycleListener {

    /**
     * The event's type tells cancel, kill and timeout apart.
     */
    public void update(LifecycleEvent e);
}
