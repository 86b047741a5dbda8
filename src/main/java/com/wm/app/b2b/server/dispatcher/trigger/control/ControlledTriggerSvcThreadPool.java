package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.control.ControlledThreadPool;
import com.wm.app.b2b.server.dispatcher.Configurator;

/**
 * Thread pool for trigger task execution. Its limit is the configured percentage
 * of the server thread pool's maximum size.
 * See also ControlledThreadPool and TriggerSvcThreadPoolStrategy.
 */
public class ControlledTriggerSvcThreadPool extends ControlledThreadPool{
    /**
     * The pool name
     */
    public static String NAME = "TRIGGER_DISPATCH_POOL";
    /**
     * Singleton pool instance
     */
    private static ControlledTriggerSvcThreadPool _instance;

    /**
     * It is a singleton, it requires to call method getInstance() prior to other operations
     */
    private ControlledTriggerSvcThreadPool(int maxLimit) {
        // The pool's own limit is maxLimit, with maxLimit-1 as the second argument and the server
        // pool's maximum size as the ceiling.
        super(NAME, maxLimit, maxLimit-1, ThreadManager.getThreadPool().getMaxSize());
    }

    /**
     * Gets instance of ControlledTriggerSvcThreadPool singleton pool
     */
    public static synchronized ControlledTriggerSvcThreadPool getInstance() {
        if ( _instance == null ) {
            // Percentage of the server pool maximum: 25 percent of 200 threads gives 50; the
            // result is rounded to the nearest whole thread.
            int maxLimit = Math.round(Configurator.getMaxTriggerExecutionThreads() / 100F * ThreadManager.getThreadPool().getMaxSize());
            // The size is fixed at first creation; later changes to the setting do not affect this
            // instance.
            _instance = new ControlledTriggerSvcThreadPool(maxLimit);
        }

        return _instance;
    }
}
