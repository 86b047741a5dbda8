package com.zallador.is.enterprisegateway;

import com.zallador.is.enterprisegateway.processors.DoSHandler;
import com.wm.app.b2b.server.Server;
import com.wm.util.JournalLogger;

import java.util.concurrent.PriorityBlockingQueue;

public class EnterpriseGatewayUnblockIP implements Runnable {

    // Priority blocking queue storing entries which needs to be removed from the Denied attacks list after the specified
    // time interval
    private PriorityBlockingQueue<EnterpriseGatewayBlockDetails> unBlockingQueue = new PriorityBlockingQueue<EnterpriseGatewayBlockDetails>();

    /**
     * Static and not volatile, so a change from another thread may not be seen at once.
     */
    private static boolean isRunning = true;

    private static EnterpriseGatewayUnblockIP singleInstance = new EnterpriseGatewayUnblockIP();

    private EnterpriseGatewayUnblockIP() {
    }

    public static synchronized EnterpriseGatewayUnblockIP getInstance() {
        return singleInstance;
    }

    @Override
    public void run() {
        while (isRunning && !Thread.interrupted()) {
            try {
                // Blocks until an entry exists; the entry due for release first comes out first.
                EnterpriseGatewayBlockDetails enterpriseGatewayBlockDetails = unBlockingQueue.take();
                // Time already elapsed since the entry was created.
                long timeToSleep = System.currentTimeMillis() - enterpriseGatewayBlockDetails.entryTime;
                // Block interval is in minutes, thus we need to multiply by 60 * 1000 to convert into milliseconds
                timeToSleep = ((enterpriseGatewayBlockDetails.blockInterval * 60 * 1000) - timeToSleep);
                // An entry already past its interval is released at once. Any other goes back to
                // the queue while the worker waits, so an entry queued meanwhile that is due
                // sooner wakes it and is released first.
                if(timeToSleep > 0) {
                    synchronized (this) {
                        unBlockingQueue.put(enterpriseGatewayBlockDetails);
                        if (unBlockingQueue.peek().compareTo(enterpriseGatewayBlockDetails) == 0) {
                            wait(timeToSleep);
                        }
                    }
                    continue;
                }

                // After the specified time interval, remove remote address from the denied list
                if(DoSHandler.getInstance().removeBlockedIPAddress(enterpriseGatewayBlockDetails.remoteAddress))
					JournalLogger.logWarning(8, 149, new Object[] {enterpriseGatewayBlockDetails.remoteAddress});
            } catch (InterruptedException e) {
                Server.logError(e);
                // The flag is cleared after the loop, so an interrupted worker reports itself
                // stopped.
                break;
            }
        }
        isRunning = false;
    }

    public void unBlockRequest(EnterpriseGatewayBlockDetails enterpriseGatewayBlockDetails) {
        // contains and put are one atomic step here, so the same address and deny type is queued
        // at most once while pending.
        synchronized (this) {
            if (!unBlockingQueue.contains(enterpriseGatewayBlockDetails)) {
                unBlockingQueue.put(enterpriseGatewayBlockDetails);
                notify();
            }
        }
    }

    public static void shutdown() {
        // Only ends the loop after the current take or wait returns; a thread blocked on an empty
        // queue keeps waiting.
        isRunning = false;
    }

}
