package com.wm.app.b2b.server.control;

import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.dispatcher.ControlledInboundSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.Throttle;
import com.wm.control.ControlException;
import com.wm.control.IControlObject;
import com.wm.util.JournalLogger;

/**
 * This class is a thread pool that can be controlled, by setting various
 * of its limits and current pending thread count.
 * Any services run by this pool will increase the pending count at the start of
 * their execution and decrease it at completion.
 * This pool doubles also as an IControlObject.
 * setMax() sets the maximum number of threads and stepUp() and stepDown() step the 
 * maximum number of running threads by percentages of the total pool size. suspend()
 * and resume() stop and restore the running of new threads. The current thread count can
 * be retrieve from getActive() and isActive(). Other methods in this class are either
 * no-ops or return invalid values.
 */
public class ControlledThreadPool implements IControlObject {
	/**
	 * Executor count is used because it stores current thread count and suspend/resume
	 * limits.
	 */
	private Throttle _executorCount;

	/**
	 * For debugging
	 */
   private static final boolean _debug = false;
   
   /**
    * The total size of this pool. Maximum threads running can't go beyond this.
    */
	protected int _maxPoolSize;
	
	/*
	 * Limits for suspension and resumption of this pool. 
	 */
	protected int _highLimit;
	protected int _lowLimit;
	
	/*
	 * Identity of the specific pool
	 */
	protected String _identity;
	
	/**
	 * Constructor.
	 * @param identity	Identity of the specific pool
	 * @param highLimit	Highest values to resume pool at. Same as maximum allowable pending threads
	 * @param lowLimit	Lowest pending threads till pool can be suspended.
	 * @param maxPool   Maximum size of this pool
	 */
	public ControlledThreadPool(String identity, int highLimit, int lowLimit, int maxPool) {		
		_highLimit = highLimit;
		_lowLimit = lowLimit;
		// The configured limits are kept in _highLimit and _lowLimit so that resume() and reset()
		// can restore them after the throttle is changed.
		_executorCount = new Throttle(highLimit,lowLimit);
		_maxPoolSize = maxPool;
		_identity = identity;
	}
		
	/**
	 * Not applicable. Returns -1.
	 */
	public int getStepSize() throws ControlException {
		return -1;
	}

	/**
	 * @return pending threads that constitute "high load" that can cause a suspend.
	 */
	public int getMax() throws ControlException {
		return _executorCount.getHighLimit();
	}

	/**
	 * Not applicable. Suspension not based on # of pending threads in an IS thread pool.
	 */
	public int getMin() throws ControlException {
		return -1;
	}

	/**
	 * @return true if there are any pending threads in this pool 
	 */
	public boolean isActive() throws ControlException {
		return _executorCount.getCurrentPending() > 0; 		
	}

	/**
	 * @return current number of pending threads
	 */
	public int getActive() throws ControlException {
		return _executorCount.getCurrentPending();
	}

	/**
	 * Not applicable. Has no effect
	 */
	public void setMin(int n) throws ControlException {
	}

	/**
	 * @return true if pool is suspended
	 */
	public boolean isSuspended() throws ControlException {
		// suspend() is the only place that sets the high limit to 0; every other path keeps it at
		// 1 or more.
		return _executorCount.getHighLimit() == 0;
	}

	/**
	 * Not supported. Has no effect.
	 */
	public void setPriority(int n) throws ControlException {
	}

	/**
	 * Sets maximum threads in this pool.
	 * @param perc	Percentage of maximum allowable threads to run in this pool.
	 */
	public void setMax(int perc) throws ControlException {
		int currentHigh = _executorCount.getHighLimit();
		// New max is the percentage of the original max 
	   int maxLimit = Math.round(( perc / 100f) * _maxPoolSize);
	   if(maxLimit == 0)
	   	maxLimit = 1;
	   	
	   // Nothing is changed or logged when the limit is already at this value.
	   if(maxLimit == currentHigh)
	   	return;
	   if (maxLimit <= _maxPoolSize )
	   {
	   	_executorCount.setHighLimit(maxLimit);
	   	// The low limit is always kept one below the high limit.
	   	_executorCount.setLowLimit(maxLimit-1);
	   }
	   else
	   {
	   	_executorCount.setHighLimit(_maxPoolSize);
	   	_executorCount.setLowLimit(_maxPoolSize-1);
	   }
	   
	   Object[] args = new Object[] {String.valueOf(perc)};
	   
	   // The message id only tells the inbound service pool apart from other pools.
	   if(this instanceof ControlledInboundSvcThreadPool)
	   	{
	   	JournalLogger.logDebugPlus(0,5,
	   			   125,args);
	   	}
	   else
	   	{
	   	JournalLogger.logDebugPlus(0,6,
	   			   125,args);
	   	}
	   
	}

	/**
	 * Not applicable
	 */
	public void setStepSize(int n) throws ControlException {
	}

	/**
	 * Increase number of threads by n% of originally configured size.
	 * @param unit	Percentage of original size
	 */
	public void stepUp(int unit) throws ControlException {
		// Stepping is ignored while the pool is suspended, so a step cannot lift a suspension;
		// only resume() or reset() do that.
		if (isSuspended())
			return;
			
		int increment = 0;
		int currentHigh = _executorCount.getHighLimit();
		// For example, 10% of 20 threads gives an increment of 2, and the result is capped at
		// _maxPoolSize.
		increment = Math.round(( unit / 100f) * _maxPoolSize);
		
		if(currentHigh + increment <= _maxPoolSize)
	   {
	   	_executorCount.setHighLimit(currentHigh + increment);
	   	_executorCount.setLowLimit(currentHigh + increment-1);
	   }
	   else					
	   {
	   	_executorCount.setHighLimit(_maxPoolSize);		
	   	_executorCount.setLowLimit(_maxPoolSize-1);
	   }

	   JournalLogger.logDebugPlus(0,2,
		    125,_identity,String.valueOf(_executorCount.getHighLimit()));

	}

	/**
	 * Decrease number of threads by n% of originally configured size.
	 * @param unit	Percentage of original size
	 */
	public void stepDown(int unit) throws ControlException {
		if (isSuspended())
			return;
			
		int decrement = 0;
		int currentHigh = _executorCount.getHighLimit();
		decrement = Math.round(( unit / 100f) * _maxPoolSize);
		
		// The floor is 1 thread, so stepping down never suspends the pool; for example a high
		// limit of 3 stepped down by 50% of 10 becomes 1, with a low limit of 0.
		if(currentHigh - decrement >= 1)
		{
			_executorCount.setHighLimit(currentHigh-decrement);
			_executorCount.setLowLimit(currentHigh-decrement-1);		
		}
		else					
		{
			_executorCount.setHighLimit(1);
			_executorCount.setLowLimit(0);
		}
		
 	   JournalLogger.logDebugPlus(0,1,
 		    125,_identity,String.valueOf(_executorCount.getHighLimit()));
		
	}
	
	/**
	 * Not applicable
	 */
	public void stepTo(int n) {
	}
	
	/**
	 * Resume service to max threads creation to originally configured max
	 */
	public void resume() throws ControlException {
		_executorCount.setHighLimit(_highLimit);
		_executorCount.setLowLimit(_lowLimit);

	   JournalLogger.logDebugPlus(0,4,
	    125,_identity);


	}
	
	/**
	 * (Not applicable) Set priority to high.
	 */
	public void stepUp() throws ControlException {
	}
	
	/**
	 * Returns the identity of this thread pool.
	 */
	public String getIdentity() throws ControlException {
		return _identity;
	}
	
	/**
	 * (Not applicable) Set priority to low.
	 */
	public void stepDown() throws ControlException {
	}

	/**
	 * Suspend service by not allowing any more threads to execute
	 */
	public void suspend() throws ControlException {
		// A high limit of 0 marks the pool as suspended for isSuspended() and stops new work from
		// being admitted.
		_executorCount.setHighLimit(0);
      _executorCount.setLowLimit(-1);

 	   JournalLogger.logDebugPlus(0,3,
 		    125,_identity);

	}
	
	/**
	 * Not applicable
	 */
	public int getPriority() throws ControlException {
	return -1;
	}
	
	/**
	 * Resets the limits to the originally configured values
	 */
	public void reset() throws ControlException {
		_executorCount.setHighLimit(_highLimit);
      _executorCount.setLowLimit(_lowLimit);
	}

	/**
	 * Runs runnable in. Should be used by all DSPs that wish to run in the same pool.
	 * It increases current count of pending threads
	 * @param task the Runnable to execute
	 * @return the result of ThreadManager.runTarget
	 */
	public String runTarget(Runnable task) {
		try{
			// May block while the pool is suspended or at its limit; an interrupt proceeds anyway,
			// so the task can run past the limit.
			_executorCount.checkForSuspend(0);
		}
		catch(InterruptedException irex)
		{
			// ignore this.
		}
		
		// Every runTarget must be matched by one onComplete, or the pending count drifts and the
		// pool eventually stays throttled.
		_executorCount.incrPendingCnt(1);                 
   	return ThreadManager.runTarget(task);	   	
	}
	
	/**
	 * Upon completion, decreases pending thread count
	 * Should be called by all DSPs that are running in this pool.
	 */
	public void onComplete() {
		_executorCount.decrPendingCnt(1);     	  
	}

}
