package com.wm.app.store;

import com.wm.util.pool.ThreadPool;

import java.util.Enumeration;

/** 
 * An interface for {@code ITSFactory}s.
 *
 */

public interface ITSFactory
{
	/** ITSFactory has been initialized - but is not yet started */
	public static final byte INIT = 1;
	/** ITSFactory has been started, and is operating normally */
	public static final byte STARTED = 2;
	/** ITSFactory has been stopped, and may be started again */
	public static final byte STOPPED = 3;
	/** ITSFactory has been closed permanently, and may NOT be restarted */
	public static final byte CLOSED = 4;
	/** ITSFactory is in NOTIFY mode - avoids persistence NOTIFY messages (replicated supported) */
	public static final byte NOTIFY = 5;

	/** Ap created endpoints have Persistent or permanent storage */
	public static final int PERSISTENT = 1;
	/** Ap created endpoints have volatile or in-memory storage */
	public static final int VOLATILE = 2;
	/** Ap created endpoints have an Idatastore as the underlying store */
	public static final int IDATASTORE = 3;

	/**
	 * Sets the event listener to handle all user data arriving at any producer. 
	 * See defaultProducerCB in @{code IEndPoint} object for more details.
	 *
	 *	@param	listener	The listener to handle user data. Specify {@code null} to override any previous default producer listener.
	 */
	public void setDefaultProducerListener(IMessageListener listener) throws TSException;

	/**
	 * Sets the event listener to handle all user data arriving at any consumer. 
	 * See defaultConsumerCB in @{code IEndPoint} object for more details.
	 *
	 *	@param	listener	The listener to handle user data. Specify {@code null} to override any previous default consumer listener.
	 */
	public void setDefaultConsumerListener(IMessageListener listener) throws TSException;
	
	/**
	 * Sets the event listener to handle all user data arriving at the EndPoint. 
	 * See defaultRejectCB in @{code IEndPoint} object for more details.
	 *
	 *	@param	listener	The listener to be set. Specify {@code null} to override any previous default reject handler.
	 *	@throws	TSException
	 */
	public void setDefaultRejectListener(IRejectedMsgListener listener) throws TSException;

	/**
	 * Sets the event listener to handle all exceptions arriving at this endpoint. 
	 * See defaultExceptionCB in @{code IEndPoint} object for more details.
	 *
	 *	@param	listener	The listener to be set. Specify {@code null} to override any previous default exception handler.
	 *	@throws	TSException
	 */
	public void setDefaultExceptionListener(IExceptionListener listener) throws TSException;

	/**
	 * Set the default AckTimeout for all Message Stores.
	 * The timeout value represents the interval that consumers have to acknowledge a message.
	 *	If the message is not acknowledged within the interval defined by setDefaultAckTimeout all listeners for the Message Store
	 * are immediately notified and the message is marked 
	 * appropriately (e.g., PENDING_ACK).
	 *	@param	ackTimeout	Default timeout value (in milli seconds)applied during auto-acknowledge processing.
	 *	@throws	TSException
	 */
	public void setDefaultAckTimeout(long ackTimeout) throws TSException;
	
	/**
	 * Reset the default AckTimeout for all Message Stores.
	 *	@throws	TSException
	 */
	public void resetDefaultAckTimeout() throws TSException;

	/**
	 * Set the default MessageHistory lifetime for all Message Stores.
	 * If a message is received again after it has been delivered within 
	 * the lifetime (in minutes) of message state history,
	 * it is marked as a redelivery failure.
	 *	@param	lifetime	MessageHistory state lifetime (in minutes).
	 *	@throws	TSException
	 */
	public void setDefaultMsgHistLifetime(long lifetime) throws TSException;

	/**
	 * Reset the default MessageHistory lifetime for all Message Stores.
	 * @throws	TSException
	 */
	public void resetDefaultMsgHistLifetime() throws TSException;

	/**
	 * Set the message sequence check mode.
	 * When the mode is set to true all Message Stores associated with this endpoint will check the sequence
	 * numbers of each producer from which messages are received.
	 * @throws	TSException
	 */
	public void setDefaultMsgSeqCheck() throws TSException;

	/**
	 * Reset the message sequence check mode.
	 * @throws	TSException
	 */
	public void resetDefaultMsgSeqCheck() throws TSException;

	/**
	 * Sets the minimum size limit for the Thread Pool managed by the current factory.
	 *
  	 *	@param	minsize		the minimum size desired for the thread pool.
	 */
	public void setThreadPoolMin(int minsize) throws TSException;

	/**
	 * Set the external thread pool for the store factory.  Use this method 
	 * to reuse an existing thread pool from the application instead of creating
	 * an another one which will increase the overall thread count.
	 * Do NOT call {@code shutdown} on the {@code ThreadPool} as the thread pool
	 * will be automatically shutdown when the factory is closed.
	 *
  	 *	@param	pool	the external thread pool
	 *  @throws	TSException
	 */
	public void setThreadPool(ThreadPool pool) throws TSException;


	/**
	 * Sets the maximum size limit for the Thread Pool managed by the current factory.
	 *
  	 *	@param	maxsize		the maximum size desired for the thread pool.
	 *  @throws	TSException
	 */
	public void setThreadPoolMax(int maxsize) throws TSException;

	/**
	 * Enable the current ThreadPool instance. If no minimum or maximum size
	 * limit is specified, the system uses the defaults for min and max threads.
	 *
	 *  @throws	TSException
	 */
	public void enableThreadPool() throws TSException;

	/**
	 * Stops the current ITSFactory.  Method {@code stop} performs the following actions:
	 * <ul>
	 * <li> Stops the Factory's thread pool, dispatches and callbacks.
	 * <li> Allows the user to invoke a new {@code startAll} after stop.
	 * </ul>
	 * Conditions when stop will be rejected:
	 * <ul>
	 * <li> If any outstanding threads blocked.
	 * <li> If a transaction is active.
	 * <li> If any Producers or Consumers are busy send/receiving.
	 * </ul>
	 * @return	void
	 * @throws	TSException
	 * @see	ITSFactory
	 * @see	IProducer
	 * @see	IConsumer
	 */
	public void stop() throws TSException;

	/**
	 * Start or restart processing for IEndPoint instances.
	 * @throws	TSException
	 */
	public void start() throws TSException;

	/**
	 * Start or restart processing for IEndPoint instances.
	 * @throws	TSException
	 */
	public void startAll() throws TSException;

	/**
	 * Quiesce the current ITSFactory. Method {@code quiesce} performs the following actions:
	 * <ul>
	 * <li> Stops underlying thread pool and dispatches
	 * <li> Sets the quiesce flag to true so that no related threads/objects
	 * can acquire any more locks.
	 * </ul>
	 * @return	void
	 * @throws	TSException
	 * @see	ITSFactory
	 */
	public void quiesce() throws TSException;

	/**
	 * create an {@code IEndPoint}.
	 * An {@code IEndPoint} that is not {@code Thread Safe} and may not be used by multiple threads easily.
	 * @param id	The String that will be used as an id for the future and the Underlying MessageContainer Name
	 * @return	IEndPoint		the IEndPoint.
	 * @throws	TSException
	 */
	public IEndPoint createEndpoint(String id) throws TSException;

	/**
	 * returns the IEndPoint with the given id.
	 * @param	id		the id of the IEndPoint.
	 * @return	IEndPoint		the IEndPoint.
	 * @throws	TSException
	 */
	public IEndPoint getEndpoint(String id) throws TSException;



	/**
	 * returns an array of endpoints that have not been closed.  This can be an expensive operation
	 * and should be used sparingly or under conditions of throttling.
	 * @return	IEndPoint[]	the array of Endpoints in the MessageContainer.
	 * @throws	TSException
	 */
	public IEndPoint[] getActiveEndPoints() throws TSException;

	/**
	 * Destroys and removes the EndPoint, thereby deleting its underlying MessageStore.
	 * @param id	the name of IEndPoint.
	 * @throws	TSException
	 */
	public void deleteEndpoint(String id) throws TSException;

	
	/**
	 * @return	Enumeration		all the endpoints in the ITSFactory
	 * @throws	TSException
	 */
	public Enumeration endpoints() throws TSException;

	/**
	 * checks the existence of a IEndPoint by trying to get it.
	 * @param	id		the id of the Endpoint being checked for existence.
	 * @return	boolean	returns true if the Endpoint exists, false otherwise.
	 * @throws	TSException
	 */
	public boolean endpointExists(String id) throws TSException;

	/**
	 * creates an ISimpleQueue.
	 * @param name	The name of the ISimpleQueue.
	 * @param type	The type of the ISimpleQueue.
	 * @return	ISimpleQueue	the ISimpleQueue.
	 * @throws	TSException
	 */
	public ISimpleQueue createSimpleQueue(String name,int type) throws TSException;

	/**
	 * returns an ISimpleQueue.
	 * @param name	The name of the ISimpleQueue.
	 * @return	ISimpleQueue	the ISimpleQueue.
	 * @throws	TSException
	 */
	public ISimpleQueue getSimpleQueue(String name) throws TSException;

	/**
	 * checks whether or not a simple queue exists.
	 * @param name	The name of the ISimpleQueue.
	 * @return	boolean	true if the queue exists, false otherwise.
	 * @throws	TSException
	 */
	public boolean simpleQueueExists(String name) throws TSException;

	/**
	 * closes a simplequeue.
	 * @param name	The name of the ISimpleQueue.
	 * @throws	TSException
	 */
	public void deleteSimpleQueue(String name) throws TSException;

	/**
	 * returns an array of ISimpleQueues that have not been closed.  This can be an expensive operation
	 * and should be used sparingly or under conditions of throttling.
	 * @return ISimpleQueue[]
	 * @throws	TSException
	 */
	public ISimpleQueue[] getActiveSimpleQueues() throws TSException;

	/**
	 * closes the current ITSFactory.  Calls close on all current endpoints, endpointStores, producers, and consumers.
	 * @throws	TSException
	 */
	public void close() throws TSException;

	/**
	 * Get the list of all the endpoints names (list of strings)
	 *	@return Endpoint name list
	 *	@throws TSException
	 */
	public String[] getEndpointList() throws TSException;

	/**
	 * Has the ITSFactory been started.
	 *	@return boolean
	 *	@throws TSException
	 */
	public boolean isStarted() throws TSException;

	/**
	 * Has the ITSFactory been stopped.
	 *	@return boolean
	 *	@throws TSException
	 */
	public boolean isStopped() throws TSException;

	/**
	 * Has the ITSFactory been closed.
	 *	@return boolean
	 *	@throws TSException
	 */
	public boolean isClosed() throws TSException;
	
	/**
	 * Set the time interval for the TimeoutMgr.  The TimeoutMgr is used to process
	 * timeouts against delivered messages.
	 *
	 * @param interval	Millisec interval between TimeoutMgr cycles
	 * @throws TSException
	 */
	public void setTimeoutMgrInterval(int interval)
	            throws TSException;
	/**
	 * Disable the TimeoutMgr from running against the endpoints tied
	 * to the factory.
	 * 
	 * @throws TSException
	 */
	public void disableTimeoutMgr()
	            throws TSException;
	/**
	 * Enable the TimeoutMgr to run against the endpoints tied
	 * to the factory.
	 * 
	 * @throws TSException
	 */
	public void enableTimeoutMgr()
	            throws TSException;

}
