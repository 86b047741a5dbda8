package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jca.transactions.ISARTTransactionBridge;
import com.wm.app.b2b.server.jca.transactions.WmTransactionManager;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.TransactedSession;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.lifecycle.LifecycleManager;
import com.wm.util.synch.LatchedSemaphore;

import javax.jms.JMSException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * Base for a trigger's receive thread. _state moves INIT -> RUNNING -> (PREPARING_TO_STOP or
 * STOPPING) -> STOPPED, and the run loop re-checks it after every pass through the suspend latch.
 */
public abstract class Consumer implements Runnable	
{ 
	protected ConnectionAlias _alias;
	protected JMSTrigger _trigger;
	protected ControlledConsumerThreadPool _threadPool;
	protected ConsumerContextFactory _contextFactory;
	
	protected String _threadID = null;
	
	protected int _batchSize;
	protected boolean _isWaiting;	
	
	protected int _state;	
	protected static final int STATE_INIT = -1;
	protected static final int STATE_RUNNING = 0;
	protected static final int STATE_STOPPING = 1;
	protected static final int STATE_STOPPED = 2;
	protected static final int STATE_PREPARING_TO_STOP = 3;
	
	protected static final int NOWAIT = -1;
	protected static final int MAX_WAIT = 7 * 1000;
	protected static final int MAX_WAIT_IN_SEC = 7;

	private LatchedSemaphore _suspendLatch;
	private ISARTTransactionBridge _isArtBridge = ISARTTransactionBridge.getInstance();
	
	public static final String DEBUG_TRACE_PROPERTY = "watt.server.jms.debugTrace";
	protected boolean _debugTrace;
	
	private static final String POLLING_SESSION_TIMEOUT_PROPERTY = "watt.server.jms.trigger.pollingSession.timeout";
	private static final int POLLING_SESSION_TIMEOUT_DEFAULT = 30 * 60 * 1000;
	/**
	 * Computed once when the class loads, so a changed property takes effect only after a restart.
	 */
	static final int POLLING_SESSION_TIMEOUT = computePollingTimeout();
  private static final boolean RETRY_ON_CONSUMER_ERROR = Config.getBooleanProperty(true, "watt.server.jms.trigger.retryOnConsumerError");
	
	/*
	 * Compute the pollingTimeout for the consumer used for transactional trigger's polling session.
	 * The configured value is taken as minutes; if the result is less than the pooled consumer
	 * timeout, the pooled consumer timeout is used instead. Return value is in ms.
	 */
	private static int computePollingTimeout() {
	    int minutes = Config.getIntProperty(POLLING_SESSION_TIMEOUT_DEFAULT / (60 * 1000), POLLING_SESSION_TIMEOUT_PROPERTY);
	    // The property is read as minutes, so the millisecond default is converted to minutes
	    // first; a value of 2 gives 120000 ms. A large value can
	    // overflow int.
	    int timeout = minutes * 60 * 1000;
	    if (timeout < PooledConsumerContext.POOLED_CONSUMER_TIMEOUT) {
	        timeout = PooledConsumerContext.POOLED_CONSUMER_TIMEOUT;
	    }
		return timeout;
	}
	
	protected Consumer(ConnectionAlias alias, JMSTrigger trigger, ControlledConsumerThreadPool threadPool, 
					   ConsumerContextFactory contextFactory)
		throws JMSSubsystemException
	{		
		_state = STATE_INIT;		
		_alias = alias;
		_trigger = trigger;
		_threadPool = threadPool;
		_contextFactory = contextFactory;
		_suspendLatch = new LatchedSemaphore(true);
		// Batch sizes of zero or below are raised to 1 so every receive pass takes at least one
		// message.
		if(_trigger.getBatchSize() < 1)
		{
			_batchSize = 1;
		}
		else
		{
			_batchSize = _trigger.getBatchSize();
		}
		// The global debug property wins; the per-trigger property, e.g.
		// "watt.server.jms.debugTrace.MyTrigger", is only read when the global one is not "true".
		_debugTrace = new Boolean(System.getProperty(DEBUG_TRACE_PROPERTY)).booleanValue();			
		if(!_debugTrace)
		{
			String local = DEBUG_TRACE_PROPERTY + "." + _trigger.getName();
			_debugTrace = new Boolean(System.getProperty(local)).booleanValue();			
		}
	}
	
	public void run()
	{		 		
		// Only INIT moves to RUNNING, so a stop requested before the thread starts is not
		// overwritten.
		if(_state == STATE_INIT)
		{
			_state = STATE_RUNNING;
		}
		String origThreadName = Thread.currentThread().getName();
		Thread.currentThread().setName(origThreadName + " - Trigger - " + _trigger.getName() );

		// Receiving is held until the server and the alias have finished starting up.
		Server.waitForStartup();
		
		// If trigger is ENABLED and connection alias has not made the first attempt at establishing 
		// a connection then wait for the connection attempt to complete.				
		_alias.waitForAliasStartup();
		
        boolean isConsumerStopped = false;
		/* Ensure that _state is set to STATE_STOPPED upon thread termination,
		 * and restart the trigger if the consumer stopped on an error.
		 */
		try 
		{
			try
			{
				while(continueRunning())
				{			  	
					receiveMessages();
				}
			}
			catch(JMSException jmsEx)		
			{
				Exception linkedEx = jmsEx.getLinkedException();
				if(linkedEx != null)
				{
					JournalLogger.logError(58, 134, _trigger.getName(), linkedEx);	
				}
				// The linked cause is logged separately, then the exception is rethrown so the
				// outer handler destroys the consumer and marks it for restart.
				throw jmsEx;
			}
		}		
		catch(Exception ex)
		{
			// Error running consumer message receive loop
			JournalLogger.logError(58, 134, _trigger.getName(), ex);		
			_trigger.setLastError(ex);			
			destroy();
			isConsumerStopped = true;
		}
		finally
		{													
			// Set in finally so stopConsumerPhase2, which polls for STOPPED, sees termination
			// however the loop ended.
			_state = STATE_STOPPED;								
			if(_threadPool != null)
			{
				_threadPool.onComplete();
			}
			Thread.currentThread().setName(origThreadName);
			boolean isTriggerAutoStart = false;
			if (RETRY_ON_CONSUMER_ERROR) {
			    // For transaction type 2 only, a 3 second pause comes before the first restart
			    // attempt.
			    if (isConsumerStopped && _alias.isConnected() && _trigger.isEnabled() && _alias.getTransactionType() == 2 ) {
			        try {
		                Thread.sleep(3000);
		            } catch (InterruptedException e) {
		                // ignore
		            }        
			    }
			    // keep attempting to restart the trigger while it remains stopped
			    while(isConsumerStopped && _alias.isConnected() && _trigger.isEnabled() && _trigger.isConsumerStopped()) {			        
			        JournalLogger.logDebugPlus(2, 998, 134, "[JMS-DEBUG 005] attempting to re-start trigger " + _trigger.getName());
			        try {
			            _trigger.startTrigger(_alias, _threadPool);
			            JournalLogger.logInfo(69, 134, _trigger.getName());
			            isConsumerStopped = false;
			            isTriggerAutoStart = true;
			        } catch (Throwable t) {
			            isConsumerStopped = true;   // reset to try again later
			            JournalLogger.logError(101, 134, _trigger.getName(), t);
			            try {
			                Thread.sleep(30000);
			                // continue to loop and attempt to restart the consumer
			            } catch (Exception e) {
			                // no-op
			            }
			        }                       
			    }
			} 
			// A trigger without concurrency is started again when the lifecycle handler reports
			// killed, unless the retry loop already restarted it.
			if(!isTriggerAutoStart && !_trigger.allowsConcurrent() && LifecycleManager.getLifecycleHandler().isKilled()) {
				try {
				_trigger.startTrigger(_alias, _threadPool);
				}
				catch(Exception ex) {
                    JournalLogger.logError(9998, 134, ex);
				}
			}
		}
	}

	private boolean continueRunning()
	{			
		// A pending stop gets a 1 second grace period, then resources are released only if
		// inactive; the loop still goes on to the latch wait.
		if(_state == STATE_PREPARING_TO_STOP)
		{
			// A stop has been requested. Wait a bit before releasing
			// the consumer resources if they are inactive.
			try
			{
				Thread.sleep(1 * 1000);
			}
			catch(InterruptedException ie)
			{
				// ignore
			}
			
			destroyIfInactive();
		}
		else if(_state != STATE_RUNNING)
		{
			return false;
		}

		/* For both consumer shutdown and suspend/resume operations,
		 * _suspendLatch.semWait() is used as the mechanism to pause
		 * consumers. _state is checked again once the wait returns.
		 */
		try
		{
			// Blocks while suspended. An interrupt just falls through to the state check below.
			_suspendLatch.semWait();
		}
		catch(InterruptedException ie)
		{
			// no-op 
		}
		if(_state != STATE_RUNNING)
		{
			return false;
		}
		return true;
	}
	
	protected ConsumerContextFactory getConsumerContextFactory()
	{
		return _contextFactory;
	}
	
	public void setThreadID(String id)
	{
		_threadID = id;
	}
	
	public boolean isRunning()
	{
		return _state == STATE_RUNNING;
	}
	
	public boolean isSuspended()
	{
		return !_suspendLatch.isSignaled();
	}
	
	public boolean isStopped()
	{
		return _state == STATE_STOPPED;
	}
	
	/**
	 * First half of a two-part stop: the state is set before the latch is reset so a woken thread
	 * sees the stop.
	 */
	protected void prepareToStop() 
	{
		// Part1 of a two part operation
		_state = STATE_PREPARING_TO_STOP; 
		suspendConsumer();
	}

	protected void suspendConsumer()
	{
		_suspendLatch.semReset();		
	}
	
	protected void resumeConsumer()
	{
		_suspendLatch.semPost();		
	}
	
	/**
	 * Returns false if already stopped, so phase 2 and destroy run at most once through
	 * stopConsumer. Posting the latch wakes a suspended thread so it can see STOPPING and exit.
	 */
	protected boolean stopConsumerPhase1() 
	{
		if(_state == STATE_STOPPED)
		{
			return false;
		}
		_state = STATE_STOPPING;
		_suspendLatch.semPost();
		return true;
	}
	
	/**
	 * Notifies the consumer that the throttle values have changed.
	 */
	protected abstract void notifyThrottleChange();
	
	/**
	 * Get the current number of active threads for the trigger.
	 */
	protected abstract int getCurrentThreadCount();
	
	/**
	 * Are there any outstanding JMS transactions pending for this trigger?
	 * 
	 * @return boolean - true if trigger has outstanding transactions , or false if none.
	 */
	protected abstract boolean hasOutstandingTransactions();

	protected void stopConsumerPhase2(int waitTimeInSecs) 
	{			    
		// The wait is capped at 7 seconds. Nirvana aliases wait at least 5 seconds, even if 0 was
		// requested.
		int realWaitTime = waitTimeInSecs > MAX_WAIT_IN_SEC ? MAX_WAIT_IN_SEC : waitTimeInSecs;	    
        if (_alias.isNirvana() && realWaitTime < 5) { // wait at least 5 seconds
            realWaitTime = 5;
        }
        try 
		{
			Thread.sleep(100);
		}
		catch(InterruptedException ie)
		{	  					
			//do nothing
		}			
		
		if(_state != STATE_STOPPED && realWaitTime > 0)
		{	  
			// Make sure consumer has exited its loop before 
			// performing cleanup
			for(int i = 0; 					
				_state != STATE_STOPPED && (i < realWaitTime); 
				i++)
			{
				try 
				{
					Thread.sleep(1000);
				}
				catch(InterruptedException ie)
				{	  					
					//do nothing
				}	
			}
			if (_state != STATE_STOPPED) {
				JournalLogger.logWarning(57, 134, _trigger.getName(), new Integer(realWaitTime)); 
			}
		} 
		
		// Runs even if the thread has not reached STOPPED within the wait.
		destroy();
		
		// Sometimes Thread.sleep can be interrupted. Ensure thread has
		// actually set its own status to STATE_STOPPED.
		int counter = 0;
		// Only spins while the consumer reports _isWaiting. It gives up after about 301 x 100 ms,
		// roughly 30 seconds.
		while(_state != STATE_STOPPED && _isWaiting)
		{
			try 
			{
				Thread.sleep(100);
			}
			catch(InterruptedException ie)
			{	  					
				//do nothing
			}
			
			if (counter > 300) {
			    JournalLogger.logCritical(999, 134, "JMS trigger cannot be stoped after 30 seconds.");
			    break;
			}
			counter++;
		}
	}
		
	protected void stopConsumer(int waitTimeInSecs) 
	{
		if(stopConsumerPhase1())
		{
			stopConsumerPhase2(waitTimeInSecs);
		}			
	}
	
	
	/**
	 * Handle OutOfMemoryError during a receive()
	 * @param consumerContext
	 * @throws Exception
	 */
	protected void handleOutOfMemoryError(OutOfMemoryError outOfMemoryError, 
										  ConsumerContext consumerContext) throws Exception
	{
		// Backs off 2 seconds to let memory recover. Then session.recover() redelivers
		// unacknowledged messages rather than losing them.
		JournalLogger.logWarning(40, 134, _trigger.getAliasName() );
		try 
		{
			Thread.sleep(2 * 1000);
		}
		catch(InterruptedException ie)
		{
			// no-op
		}
		
		/* Ask the session to redeliver its unacknowledged messages.
		 */					    							
		if (consumerContext != null) {
		    consumerContext.getSession().recover();
		}
	}
	
	/**
	 * Start an ART transaction for a (XA session) and enlist the same with
	 * the JMS session of the consumer for which this transaction is created.
	 * No reference is kept here. At the end invoke endXATransaction().
	 * The Transaction Recovery ID is set to the alias name through setXRID.
	 */
	Transaction startXATransaction(TransactedSession session) throws Exception
	{
	    // Reuses a transaction already bound to the thread; a new one is begun only when none
	    // exists. The recovery id is set to the alias name first.
	    Transaction trx = null;
	    WmTransactionManager _tm = null;
	    try {
	        TransactionManager tmbase = _isArtBridge.getARTTransactionManager();
	        _tm = (WmTransactionManager) tmbase;
	        _tm.setXRID(_alias.getName());	           
            trx = tmbase.getTransaction();
            if(trx == null) {
                tmbase.begin();
                trx = tmbase.getTransaction();
            }	            	            	        
            session.enlist(trx);
            return trx;
	    }
	    catch(Exception ex) {
	        throw ex;
	    }
	}
	
    /**
     * Commit the ART transaction that was created by startXATransaction().
     */
	void endXATransaction() throws Exception
	{	    
        // Commits whatever transaction the manager holds for the current thread, so it must run on
        // the thread that called startXATransaction.
        WmTransactionManager tmbase = (WmTransactionManager) _isArtBridge.getARTTransactionManager();
        tmbase.commit();
        //cleanup the thread.
        tmbase.cleanup();
	}
	
    /**
     * Dissociate the thread from the ART transaction that was created by startXATransaction().
     * This basically just clears the transaction info from the thread without
     * committing or rolling back the transaction... it still exists, and it's
     * resources are still locked.
     */
	void dissociateThreadFromXATransaction() throws Exception
	{	    
        WmTransactionManager tmbase = (WmTransactionManager) _isArtBridge.getARTTransactionManager();
        tmbase.dissociateThread(Thread.currentThread());
	}
	
	protected abstract void destroy();
	
	protected abstract void destroyIfInactive();			
	
	protected abstract void receiveMessages() throws Exception;
}
