/*
 * Wraps the rest of the invoke chain with timing and thread-count statistics and does no
 * invocation work of its own. The start time from Statistics.startInvoke is stored in the shared
 * ServiceStatus, and the finally block reads it back for endInvoke, so start and end pair up even
 * when a later processor throws. An ISRuntimeException is counted as a transient error for the
 * service and then rethrown unchanged.
 */
package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.lifecycle.LifecycleHandler;

import java.util.Iterator;

/**
 * In the chain of invoke processor, this processor just gathers
 * statistics and does not do any heavy lifting for actual invocation.
 *
 */
public class StatisticsProcessor
        implements InvokeChainProcessor {

    static boolean running;

    public StatisticsProcessor() {
        init();
    }

    /**
     * Only the first call logs and sets the static flag, because later constructions see running
     * as true.
     */
    static synchronized void init() {
        if (running) return;

        JournalLogger.logInfo(22, 25);
        running = true;
    }

    /**
     * this processor doesn't do much.
     *
     * @see Statistics
     */
    public void process(Iterator chain, BaseService se, IData pipeline, ServiceStatus status)
            throws ServerException {

        Thread self = null;
        NSName svcName = se.getNSName();

        // The value goes through status rather than a local, so a later processor that calls
        // setStartTime changes what the finally block reports.
        status.setStartTime(Statistics.startInvoke(svcName));
        InvokeState.getCurrentState();
        self = Thread.currentThread();

        // Thread counting applies only to a top-level service running on a cancellable
        // LifecycleHandler thread; the finally block repeats this test before ending the count.
        if (status.isTopService() && self instanceof LifecycleHandler) {
            if (((LifecycleHandler) self).canCancel()) {
                Statistics.startServiceThreadCount(svcName);
            }
        }

        try {
            if (chain.hasNext()) {
                ((InvokeChainProcessor) chain.next()).process(chain, se, pipeline, status);
            }
        } catch (ISRuntimeException isre) {
            // Count any ISRTEs as transient errors.
            Statistics.addTransientError(se.getNSName());
            throw isre;

        } finally {

            // Runs on success and on every exception, so each startInvoke above is closed.
            Statistics.endInvoke(svcName, status.getStartTime());
            if (status.isTopService() && self instanceof LifecycleHandler) {
                if (((LifecycleHandler) self).canCancel()) {
                    Statistics.endServiceThreadCount(svcName, status.getStartTime());
                }
            }

        }
    }
}
