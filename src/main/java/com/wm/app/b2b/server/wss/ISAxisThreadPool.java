/*
 * Runs each non-null runnable that Axis2 hands it on a newly started ISAxisThread, and null
 * runnables are ignored.
 */
package com.wm.app.b2b.server.wss;

import org.apache.axis2.util.threadpool.ThreadFactory;

public class ISAxisThreadPool implements ThreadFactory {

    public void execute(Runnable runnable) {
        if (runnable != null) {
            ISAxisThread isThread = new ISAxisThread(runnable);
            isThread.start();
        }
    }
}
