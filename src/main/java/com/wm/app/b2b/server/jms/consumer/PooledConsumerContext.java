package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

class PooledConsumerContext implements Comparable<PooledConsumerContext>
{
	/*********************************************************
	* MEMBERS
	*********************************************************/
	
	// establish a pool reference to which the context will belong
	volatile ConsumerContextPool _pool;
	
	// flag specifying whether the context is in use or not used yet
	volatile boolean _used;
	
	// the consumer context factory responsible for creating the consumer context
	private ConsumerContextFactory _consumerContextFactory;
	
	// the pooled consumer context encapsulates a consumer context that can be reused over time
	private ConsumerContext _consumerContext;
	
	// the ID of this consumer context, set externally
	private long _id;
		
	/** <code>_inactiveTimeStamp</code> is set when the context is first returned to the pool as idle.
	 * It is used to drop the context once it has stayed idle for longer than the timeout.
	 */
	private long _inactiveTimeStamp = 0;
	
	
	/** <code>_returnSync</code> is used to force a single thread at a time to decide whether to
	 * shrink the pool, so that the pool is not shrunk below its minimum size.
	 */
	private Object _returnSync; 
	
	/** <code>_insertTime</code> is recorded when the insert time is reset and is used to order
	 * contexts when comparing them.
	 */
	private long _insertTime = 0; 
	
	/**<code>_threadID</code> is set by the trigger when the context has been allocated.
	 */
	private String _threadID;
	
	
	/*******************************************************
	* CONSTANT MEMBERS
	*******************************************************/ 
	
  // property used to specify the timeout (in ms) that an inactive consumer context goes without
	// activity before it is dropped from the pool 
	private static final String POOLED_CONSUMER_TIMEOUT_PROPERTY =
		"watt.server.jms.trigger.pooledConsumer.timeout"; 
	/**
	 * Default of 20000 ms, so an idle context is kept about 20 seconds before it may be dropped.
	 */
	private static final int POOLED_CONSUMER_TIMEOUT_DEFAULT = 20000;	
	
	
	// the time an idle consumer context may stay inactive before it can be released from the pool
	public static final int POOLED_CONSUMER_TIMEOUT;	
  /**
   * Configured values below 1000 ms are raised to 1000, so a setting of 200 still gives a 1 second
   * timeout.
   */
  static
  {
  	int timeout = Config.getIntProperty(POOLED_CONSUMER_TIMEOUT_DEFAULT, 
  			POOLED_CONSUMER_TIMEOUT_PROPERTY);
  	
  	//while we could allow below 1000, we will only let it go as low as 1000
  	if(timeout < 1000)
  		timeout = 1000;

  	//store the configured amount
  	POOLED_CONSUMER_TIMEOUT = timeout;
  }
	
	/*********************************************************
	* CONSTRUCTORS
	*********************************************************/
	
	/**
	 * Create a pooled consumer context.
	 * 
	 * @param consumerContextFactory The factory responsible for the creation of <code>ConsumerContext</code>
	 * objects (<b>never null</b>)
	 * @param pool The pool that the context will belong to (<b>never null</b>)
	 * @exception {@link JMSSubsystemException} thrown if there are any JMS-related issues creating the 
	 * context
	 * @exception {@link ResourceUnavailableException} - thrown if the resource used by the factory to
	 * create the context could not be found
	 */
	public PooledConsumerContext(ConsumerContextFactory consumerContextFactory, ConsumerContextPool pool) 
		throws JMSSubsystemException, ResourceUnavailableException
	{
		_consumerContextFactory = consumerContextFactory;
		// The consumer context is created before the pool is assigned, so a factory failure leaves
		// no half-built object in any pool.
		_consumerContext = _consumerContextFactory.createConsumerContext();
		_pool = pool;
		_used = false;
		_returnSync = new Object();
	}	
	
	/*********************************************************
	* METHODS
	*********************************************************/
	
	/**
	 * Reset the recorded insert time of this context to the current time.
	 */
	void resetInsertTime()
	{
		_insertTime = System.currentTimeMillis();
	}	
	
	/**
	 * Stores the ID of the JMSTrigger thread into which this context has been inserted.
	 * 
	 * @param threadID- the ID of the JMSTrigger managing consumer threads during normal processing
	 * for any associated JMSTriggers.
	 */
	public void setThreadID(String threadID)
	{
		_threadID = threadID;
	}
	
	
	/**
	 * Intentionally does nothing.
	 */
	public void interruptActiveSession() 
	{
	}	
	
	/**
	 * Refreshes the underlying consumer context and then returns this pooled context to its pool.
	 * If the context could not be refreshed, it is released from the pool.
	 * 
	 * @param idle- specifies whether or not this context was timed-out during processing 
	 * <b>(note: idle is not defined as waiting-for-message-time, idle is defined as no work
	 * from the thread's perspective)</b> 
	 */
	public void poolReturnAndRefresh(boolean idle)
	{
		try
		{
			// Refresh runs first so the pool only ever gets back a freshly created consumer
			// context.
			refreshConsumerContext();
			poolReturn(idle);
		} 
		catch (JMSSubsystemException jmse) 
		{
			//the context could not be created, so drop it from the pool.
			poolRelease();
		}
	}
	
	/**
	 * Used to return this pooled consumer context to its pool. Specifying {@param idle} 
	 * as <code>true</code> will release this context from the pool if it has been inactive
	 * for longer than the timeout and the pool holds more than its minimum size.
	 * 
	 * @param idle- specifies whether or not this context was timed-out during processing 
	 * <b>(note: idle is not defined as waiting-for-message-time, idle is defined as no work
	 * from the thread's perspective)</b> 
	 */
	public void poolReturn(boolean idle)
	{
		// The idle flag is passed to the consumer context before any return or release decision.
		_consumerContext.setIdle(idle);
		if(!idle)
		{
			poolReturn();		
			
			//reset the inactive timestamp, since we're not idle anymore.
			_inactiveTimeStamp = 0;
		}
		else
		{
			long now = System.currentTimeMillis();
			
			//time stamp won't be recorded on first idle polling interval.
			if(_inactiveTimeStamp == 0)
			{
		    poolReturn();	
				_inactiveTimeStamp = now;
			}
			else
			{						
				//while outside of the sync, it is possible for this to be slightly off in terms
				//of timeout
				if((now - this._inactiveTimeStamp) < POOLED_CONSUMER_TIMEOUT)
				{
					poolReturn();
				}
				else
				{
					// only one thread at a time may decide to shrink the pool
					synchronized(_returnSync)
					{
						//the timeout is exceeded; only release if the pool is above its minimum size
						if(_pool.count() > _pool.getMinSize())
						{
							poolRelease();
						}
						else
						{
    					//we may have exceeded the timeout, but since we have no 
							//extras to get rid of return it to the pool.
							poolReturn();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Return this context to its associated pool.
	 */
	private void poolReturn()
	{
		// A context that is not marked used, including one already released, is never put back
		// into the pool.
		if(_used)
		{
			_pool.returnToPool(this);
		}
	}		
	
	/**
	 * Release this pooled context from the pool. This destroys the underlying consumer context.
	 * Nothing is done if this object is not in use.
	 */
	public void poolRelease()
	{
		if(_used)
		{
			JournalLogger.logDebugPlus(2, 79, 134);
			// Destroy, detach from the pool, then clear the used flag; clearing _used makes a
			// repeated release do nothing.
			this.destroy();
			_pool.release(this);
			_pool = null;
			_used = false;
		}
	}
	
	protected void finalize() throws Throwable
	{
	}
	
	
	/**
	 * Orders contexts by their insert time.
	 */
	public int compareTo(PooledConsumerContext compare) 
	{
		return Long.compare(this._insertTime, compare._insertTime);
	}	
	
	/*********************************************************
	* GETTERS/SETTERS
	*********************************************************/
	
	/**
	 * Return the consumer context held by this pooled context object.
	 * 
	 * @return the context associated with this object
	 */
	ConsumerContext getConsumerContext()
	{ 
		return _consumerContext;
	}
	
	/**
	 * Return whether or not this context is associated with a join trigger
	 * 
	 * @return true if associated with join, false otherwise
	 */
	boolean isJoin()
	{
		// A join holds more than one message consumer; a single consumer is not a join.
		return _consumerContext.getMessageConsumerCount() > 1;
	}
	
	/**
	 * Destroys the current consumer context and creates a new one from the factory.
	 */
	public void refreshConsumerContext()  throws JMSSubsystemException
	{
    // The old context is destroyed before the new one is created, so if creation throws, the
    // object still refers to a destroyed context.
    _consumerContext.destroy();
		_consumerContext = _consumerContextFactory.createConsumerContext();	
	}
	
	/**
	 * <b>WARNING: only call from internal pool methods!!!</b>
	 * <p/>
	 * Call this method to destroy the underlying consumer context, rendering
	 * this context unusable.
	 */
	void destroy()
	{
		if(_consumerContext != null)
			_consumerContext.destroy();
	}	
	
	/**
	 * It is the responsibility of the external caller to make sure that each of the IDs is unique.
	 * 
	 * @return the ID of the associated pooled consumer context
	 */
	public long getID()
	{
		return _id;
	}
	
	
	/**
	 * Set the ID of this context.
	 * 
	 * @param id- unique ID identifying this pooled context
	 */
	public void setID(long id)
	{
		_id = id;
	}
	
	
	/**
	 * Returns when this context was first returned to the pool as idle, or 0 if it is not idle.
	 */
	public long getInactiveTimeStamp()
	{
		return _inactiveTimeStamp;
	}
	
	
	/**
	 * Resets the inactive time stamp to zero.
	 */
	public void resetInactiveTimeStamp()
	{
		_inactiveTimeStamp = 0;
	}	
}
