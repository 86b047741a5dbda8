/*
 * Keeps one queue of unresolved XA transactions per resource name and drains each queue on its own
 * background thread, which retries the commit through RecoveryManager until it succeeds, the
 * abandon timeout passes, or the server stops. Callers feed transactions in through add on the
 * shared singleton; the first add for a resource creates its queue and starts its thread, and
 * later adds only enqueue. A failed entry goes back on the tail of the same queue with its
 * original insert time, so the abandon timeout counts from the first add, not the latest retry.
 * Retry pacing and abandonment come from two server properties read once at class load.
 */
package com.wm.app.b2b.server.jca.transactions.recovery;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jca.transactions.WmXid;
import com.wm.app.b2b.server.jca.transactions.recovery.store.XARecoveryStore;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * HMERecoveryManager
 * <p>
 * Retries the commit of unresolved transactions, using one recovery
 * thread per resource.
 */
public class HMERecoveryManager
{
    private static HMERecoveryManager _instance = new HMERecoveryManager();
    
    /**
     * Maps each resource name to its pending-entry queue. It is guarded by synchronizing on the
     * map itself in add, and each queue is handed to exactly one recovery thread.
     */
    private HashMap<String, LinkedBlockingQueue<XIDEntry>> _resourceMap = new HashMap<String, LinkedBlockingQueue<XIDEntry>>();
    private static int _abandonTimeOutAsSec;
    /**
     * -1 means never abandon; otherwise the value is in milliseconds, so the default of 5 becomes
     * 5 * 1000 * 60 = 300000.
     */
    private static long _abandonTimeOut;
	private static final int _sleepInterval;
    
    static
    {
        // Seconds a recovery thread waits after each failed commit, default 30, clamped to
        // 1..3600, so 0 becomes 1 and 7200 becomes 3600.
        int sleepInterval = Config.getIntProperty(30, "watt.server.transaction.recovery.sleepInterval");
        if (sleepInterval < 1)
        {
            sleepInterval = 1;
        }
        if (sleepInterval > 3600)
        {
            sleepInterval = 3600;
        }
        
        _sleepInterval = sleepInterval;
        
        // The default is 5, and the value is multiplied by 60000 below, so the property is read as
        // minutes.
        int abandonTimeOut = Config.getIntProperty(5, "watt.server.transaction.recovery.abandonTimeout");
        
        // Any negative setting collapses to -1, which the retry loop treats as retry forever. 0 is
        // kept and means give up after the first failed commit.
        if (abandonTimeOut < 0)
        {
        	_abandonTimeOut = -1;
        	_abandonTimeOutAsSec = -1;
        }
        else
        {
        	_abandonTimeOutAsSec = abandonTimeOut;
        	_abandonTimeOut = abandonTimeOut * 1000 * 60;
        }
    }
    
    public static HMERecoveryManager getInstance()
    {
        return _instance;
    }

    public int getActiveCount(String resourceName)
    {
    	// not implemented
    	return 0;
    }
    
    public int getAbandonedCount(String resourceName)
    {
    	// not implemented
    	return 0;
    }

    /**
     * Null or empty resource names and null XIDs are silently ignored. The lookup, create and
     * start steps run under the map lock, so two concurrent first adds for one resource cannot
     * start two threads. The first entry is queued before the thread starts, so its first poll
     * finds it.
     */
    public void add(String resourceName, WmXid xid)
    {
        if (resourceName == null || resourceName.length() < 1 || xid == null)
        {
            return;
        }
        synchronized(_resourceMap)
        {
            LinkedBlockingQueue<XIDEntry> xidQueue = _resourceMap.get(resourceName);
            if (xidQueue == null)
            {
                xidQueue = new LinkedBlockingQueue<XIDEntry>();
                xidQueue.add(new XIDEntry(xid));
                _resourceMap.put(resourceName, xidQueue);
                HMERecoveryThread recoveryThread = new HMERecoveryThread(resourceName, xidQueue);
                recoveryThread.start();
            }
            else
            {
                xidQueue.add(new XIDEntry(xid));
            }
        }
    }
    
    public String[] getResourceNames()
    {
    	// not implemented
    	return null;
    }
    
    class HMERecoveryThread
       extends Thread
    {
        String _recResourceName;
        LinkedBlockingQueue<XIDEntry> _recXidQueue;
        
        public HMERecoveryThread(String recResourceName, LinkedBlockingQueue<XIDEntry> recXidQueue)
        {
            _recResourceName = recResourceName;
            _recXidQueue = recXidQueue;
            this.setName("TransactionRecoveryThread-" + _recResourceName);
        }
        
        public void run()
        {
            logInfo("TransactionRecoveryThread-" + _recResourceName + " started");
            while (Server.isRunning() && ! Server.isShuttingDown())
            {
                String recXid;
                XIDEntry entry = null;

                logDebug("TxRecoveryThread-" + _recResourceName + " checking for unresolved transaction");
                try
                {
    				// The bounded wait makes the loop recheck the server state at least every 10
    				// seconds, even with an empty queue. An interrupt leaves entry null, so the
    				// loop simply makes another pass.
    				entry = _recXidQueue.poll(10L, TimeUnit.SECONDS);
    			}
                catch (InterruptedException e)
                {
    			}
                
    			if (entry != null)
    			{
    			    recXid = entry.getWmXid().getGlobalTransactionIdAsString();
    			    // Attempt to commit the XA
                    logInfo("TxRecoveryThread-" + _recResourceName + " attempting to commit " + recXid + ". Retry attempts = " + entry.getRetryAttempts());
                    boolean isSuccess = false;
                    try
                    {
                        // Any Throwable from the commit, not just checked exceptions, counts as
                        // failure, so the thread keeps running.
                        RecoveryManager xRecoveryManager = RecoveryManager.getInstance();
                        // Incoming XIDs are treated as UNRESOLVED
                        isSuccess = xRecoveryManager.commitTransaction(recXid, _recResourceName, "UNRESOLVED");
                    }
                    catch (Throwable t)
                    {
                        isSuccess = false;
                        logError("TxRecovery experienced an exception while attempting to commit " + recXid + ": " + t);
                    }
                    if (isSuccess)
                    {
                        // Update XAStore
                        logInfo("TxRecovery successfully committed transaction " + recXid);
                        // A store failure after a successful commit is only logged. The entry is
                        // not requeued, because the commit itself succeeded.
                        try
                        {
                            XARecoveryStore xrecoveryStore = XARecoveryStore.getInstance();
                            // Incoming XIDs are treated as ACTIVE transactions
                            xrecoveryStore.storeEndTX(recXid, "ACTIVE");
                        }
                        catch (XARecoveryException e)
                        {
                            logError("TxRecovery successfully committed transaction " + recXid + ", but was unable to update XAStore: " + ": " + e);
                        }
                    }
                    // If transaction did not complete, put the transaction back on the queue
                    // unless the abandon timeout has been reached
                    if (! isSuccess)
                    {
                    	// There are three outcomes. A timeout of 0 drops the entry at once. A
                    	// positive timeout drops it once insertTime + timeout <= now; for example,
                    	// an entry inserted at T with 300000 ms is retried until T+300000.
                    	// Otherwise, including -1, the same entry is requeued with its count
                    	// incremented.
                    	if (_abandonTimeOut == 0){
                    		logError("TxRecovery was unable to commit transaction " + recXid + ". Abandon timeout of " + _abandonTimeOut + " has been reached. Additional retries will not be attempted.");
                    	}else if((_abandonTimeOut != -1) && (entry.getInsertTime() + _abandonTimeOut <= System.currentTimeMillis())){
                    		logError("TxRecovery was unable to commit transaction " + recXid + ". Abandon timeout of " + _abandonTimeOutAsSec + " seconds has been reached. Additional retries will not be attempted.");
                    	}else{
                    		logError("TxRecovery was unable to commit transaction " + recXid + ". Additional retries will be attempted.");
                    		entry.incrementRetryAttempts();
                    		_recXidQueue.add(entry);
                    	}
                    	// Runs after every failed commit, whether the entry was dropped or
                    	// requeued, pausing this resource's thread before its next poll.
                    	delayPolling();
                    }
    			}
            }
            logInfo("TxRecoveryThread-" + _recResourceName + " ended");
        }
        
        /**
         * Sleeps _sleepInterval one-second steps and checks for shutdown before each, so a
         * shutdown cuts the wait to about a second. Interrupts are swallowed and the count
         * continues.
         */
        private void delayPolling()
        {
        	for (int i = 0; i < _sleepInterval; i++) {
        		if (Server.isShuttingDown()) {
        			break;
        		}
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                }
        	}
        }
    }
    
    /**
     * The insert time is fixed at creation and survives requeueing, because the same object is
     * re-added. The attempt count starts at 1, so the first log line shows Retry attempts = 1.
     */
    private class XIDEntry
    {
        private WmXid _xid;
        private long _insertTime;
        private long _retryAttempts;
        
        XIDEntry(WmXid xid)
        {
        	_xid = xid;
        	_insertTime = System.currentTimeMillis();
        	_retryAttempts = 1;
        }
        
        WmXid getWmXid()
        {
        	return _xid;
        }
        
        long getInsertTime()
        {
        	return _insertTime;
        }
        
        long getRetryAttempts()
        {
        	return _retryAttempts;
        }
        
        void incrementRetryAttempts()
        {
        	_retryAttempts++;
        }
    }
    
    /**
     * All three helpers pass the same two journal identifiers, 990 and 121, wrapping the message
     * in a one-element array.
     */
    private void logError(String msg)
    {
        JournalLogger.logError(990, 121, new String[]{msg});
    }
    
    private void logInfo(String msg)
    {
        JournalLogger.logInfo(990, 121, new String[]{msg});
    }
    
    private void logDebug(String msg)
    {
        JournalLogger.logDebugPlus(2, 990, 121, new String[]{msg});
    }
}
