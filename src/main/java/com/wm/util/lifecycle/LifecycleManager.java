package com.wm.util.lifecycle;

import com.wm.util.Config;

/**
 * Ties lifecycle listeners to the thread that registers them. A listener registered on a thread
 * that is a LifecycleHandler is told of that thread's cancel, kill and timeout events; on any
 * other thread registration has no effect and the handler reports that nothing was killed.
 */
public class LifecycleManager {

    private static final String INTERRUPT_PROP = "watt.server.threadKill.interruptThread.enabled";

    /**
     * Volatile, so a close on one thread is seen by registrations on every other.
     */
    private static volatile boolean _closed = false;

    /** Stands for a thread that cannot be cancelled or killed. */
    private static final LifecycleHandler NO_HANDLER = new LifecycleHandler() {
        public void processEvent(LifecycleEvent e) {
        }

        public void addListener(LifecycleListener listener) {
        }

        public boolean removeListener(LifecycleListener listener) {
            return false;
        }

        public boolean canCancel() {
            return false;
        }

        public boolean isKilled() {
            return false;
        }
    };

    private LifecycleManager() {
    }

    public static void registerLifecycleListener(LifecycleListener listener) {
        // Once closed, registrations are dropped, while unregistering still works.
        if (listener == null || _closed)
            return;
        getLifecycleHandler().addListener(listener);
    }

    public static void unregisterLifecycleListener(LifecycleListener listener) {
        if (listener == null)
            return;
        getLifecycleHandler().removeListener(listener);
    }

    /** The handler of the current thread, never null. */
    public static LifecycleHandler getLifecycleHandler() {
        Thread t = Thread.currentThread();
        // Only threads whose class implements LifecycleHandler can be cancelled; the check runs on
        // each call for the current thread.
        if (t instanceof LifecycleHandler)
            return (LifecycleHandler) t;
        // The shared no-op handler: it ignores listeners, never cancels and reports nothing
        // killed.
        return NO_HANDLER;
    }

    /** Whether a cancelled or killed thread is also interrupted. */
    public static boolean isInterruptThreadEnabled() {
        // Spaces around the value are ignored and "true" matches in any case; any other text
        // disables.
        return Boolean.valueOf(Config.getProperty("false", INTERRUPT_PROP).trim()).booleanValue();
    }

    /** At shutdown: later registrations are ignored. */
    public static void close() {
        _closed = true;
    }
}
