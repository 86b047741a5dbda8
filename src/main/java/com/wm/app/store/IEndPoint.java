package com.wm.app.store;

/** 
 * A persistent object that is the endpoint represented in the current MessageStore for the IS Cluster.
 * There can be several IEndPoints in a cluster. 
 */

public interface IEndPoint {
	/** Delivery mode: messages are acknowledged automatically. */
	public static final byte AUTO_ACKNOWLEDGE = 1;

	/** Delivery mode: the client acknowledges after consuming the message. */
	public static final byte CLIENT_ACKNOWLEDGE = 2;
	/**
	 * Container names are fixed strings, so changing them changes the names under which stored
	 * producer and consumer containers are found.
	 */
	public final static String PRODUCERS = ( "Producers Container" );
	public final static String CONSUMERS = ( "Consumers Container" );

	/**
	 * Create a named IProducer instance.
	 * @param storeId	Name of the Producer Message Store being created.
	 * @param mode		Delivery mode of the Producer Message Store.
	 *	@return IProducer
	 */
	public IProducer createProducer(String storeId,byte mode)
	                                                                      throws TSException;

	/**
	 * Create a named IProducer instance with the specified MessageStore options.
	 * @param storeId	Name of the Producer Message Store being created.
	 * @param mode		Delivery mode of the Producer Message Store.
	 * @param ackTimeout		Acknowledge timeout value, applied during auto acknowledge processing.
	 * @param msgHistLifetime	MessageHistory state lifetime.
	 *	@return IProducer
	 */
	public IProducer createProducer(String storeId,byte mode,long ackTimeout,long msgHistLifetime)
	                                                                                                  throws TSException;

	/**
	 * Create a named IProducer instance.
	 * @param storeId	Name of the Producer Message Store being created.
	 * @param isTransacted		Boolean flag indicating if the Producer message store should be transacted.
	 *	@return IProducer
	 */
	public IProducer createProducer(String storeId,boolean isTransacted)
	                                                                          throws TSException;
	/**
	 * Create a named IProducer instance with the specified MessageStore options.
	 * @param storeId	Name of the MessageStore being created.
	 * @param isTransacted		Boolean flag indicating if the Producer Message Store should be transacted.
	 * @param ackTimeout		Acknowledge timeout value, applied during auto acknowledge processing.
	 * @param msgHistLifetime	MessageHistory state lifetime.
	 *	@return IProducer
	 */
	public IProducer createProducer(String storeId,boolean isTransacted,long ackTimeout,long msgHistLifetime)
	                                                                                                             throws TSException;
	/**
	 * Get the list of all the Producer Message Stores associated with this EndPoint.
	 *	@return IProducer[]
	 */
	public IProducer[] getProducers()
	                                                   throws TSException;

	/**
	 * Get a named Producer Message Store.
	 * @param storeId		Name of the Producer Message Store.
	 *	@return IProducer
	 */
	public IProducer getProducer(String storeId)
	                                                     throws TSException;

	/**
	 * Delete the named Producer Message Store.
	 * @param storeId		Name of the Producer Message Store to be deleted.
	 */
	public void deleteProducer(String storeId)
	                                                       throws TSException;

	/**
	 * Does a named Producer Message Store exist.
	 * @param storeId		Name of the Producer Message Store.
	 *	@return boolean
	 */
	public boolean producerExists(String storeId)
	                                                    throws TSException;

	/**
	 * Create a named read-only IConsumer instance.
	 * @param consumerName	Name of the Consumer Message Store being created.
	 * @param mode		Delivery mode of the Consumer Message Store.
	 *	@return IConsumer
	 */
	public IConsumer createConsumer(String consumerName,byte mode)
	                                                                          throws TSException;

	/**
	 * Create a named read-only IConsumer instance with the specified MessageStore options.
	 * @param consumerName	Name of the Consumer Message Store being created.
	 * @param mode		Delivery mode of the Consumer Message Store.
	 * @param ackTimeout		Acknowledge timeout value, applied during auto acknowledge processing.
	 * @param msgHistLifetime	MessageHistory state lifetime.
	 *	@return IConsumer
	 */
	public IConsumer createConsumer(String consumerName,byte mode,long ackTimeout,long msgHistLifetime)
	                                                                                                      throws TSException;

	/**
	 * Create a named read-only IConsumer instance.
	 * @param consumerName	Name of the Consumer Message Store being created.
	 * @param isTransacted		Boolean flag indicating if the Consumer message store should be transacted.
	 *	@return IConsumer
	 */
	public IConsumer createConsumer(String consumerName,boolean isTransacted)
	                                                                               throws TSException;

	/**
	 * Create a named read-only IConsumer instance with the specified MessageStore options.
	 * @param consumerName	Name of the MessageStore being created.
	 * @param isTransacted		Boolean flag indicating if the Consumer Message Store should be transacted.
	 * @param ackTimeout		Acknowledge timeout value, applied during auto acknowledge processing.
	 * @param msgHistLifetime	MessageHistory state lifetime.
	 *	@return IConsumer
	 */
	public IConsumer createConsumer(String consumerName,boolean isTransacted,long ackTimeout,long msgHistLifetime)
	                                                                                                                  throws TSException;
	/**
	 * Get the list of all the Consumer Message Stores associated with this EndPoint.
	 *	@return IConsumer[]
	 */
	public IConsumer[] getConsumers()
	                                                   throws TSException;

	/**
	 * Get a named Consumer Message Store.
	 * @param consumerName		Name of the Consumer Message Store.
	 *	@return IConsumer
	 */
	public IConsumer getConsumer(String consumerName)
	                                                     throws TSException;
	/**
	 * Delete the named Consumer Message Store.
	 * @param consumerName		Name of the Consumer Message Store to be deleted.
	 */
	public void deleteConsumer(String consumerName)
	                                                       throws TSException;

	/**
	 * Does a named Consumer Message Store exist.
	 * @param consumerName		Name of the Consumer Message Store.
	 *	@return boolean
	 */
	public boolean consumerExists(String consumerName)
	                                                        throws TSException;
	/**
	 * Set the default producer message listener for the current EndPoint and all associated Message Stores.
	 * The defaultProducerListener is used to process all callbacks received for the Producer Message Stores.
	 * @param listener		IMessageListener message listener
	 */
	public void setDefaultProducerListener(IMessageListener listener)
	                                                                        throws TSException;

	/**
	 * Set the default consumer message listener for the current EndPoint and all associated Message Stores.
	 * The defaultConsumerListener is used to process all callbacks received for the Consumer Message Stores.
	 * @param listener		IMessageListener message listener
	 */
	public void setDefaultConsumerListener(IMessageListener listener)
	                                                                         throws TSException;
	/**
	 * Set the default rejected message listener for all rejected messages that are associated with the
	 * current EndPoint object.
	 * @param listener		message listener for rejected messages.
	 */
	public void setRejectListener(IRejectedMsgListener listener)
	                                                                    throws TSException;
	/**
	 * Set the default exception listener for the current EndPoint.
	 * @param listener		IExceptionListener message listener
	 */
	public void setExceptionListener(IExceptionListener listener)
	                                                                     throws TSException;
	/**
	 * Set the default AckTimeout for the current EndPoint and all associated Message Stores.
	 *	@param	ackTimeout	Default timeout value applied during auto-acknowledge processing.
	 *	@exception TSException
	 *	@see ITSFactory#setDefaultAckTimeout
	 */
	public void setDefaultAckTimeout(long ackTimeout)
	                                                                throws TSException;

	/**
	 * reset the default AckTimeout for the current EndPoint and all associated Message Stores.
	 *	@exception TSException
	 */
	public void resetDefaultAckTimeout()
	                                                                  throws TSException;

	/**
	 * Set the default MessageHistory lifetime for the current EndPoint and all associated Message Stores.
	 *	@param	lifetime	MessageHistory state lifetime.
	 *	@exception TSException
	 *	@see ITSFactory#setDefaultMsgHistLifetime
	 */
	public void setDefaultMsgHistLifetime(long lifetime)
	                                                   throws TSException;
	/**
	 * reset the default MessageHistory lifetime for the current EndPoint and all associated Message Stores.
	 *	@exception TSException
	 */
	public void resetDefaultMsgHistLifetime()
	                                                     throws TSException;
	
	/**
	 * Set the message sequence check mode.
	 * When the mode is set to true all Message Stores associated with this endpoint will check the sequence
	 * numbers of each producer from which messages are received.
	 */
	public void setDefaultMsgSeqCheck()
	                                                   throws TSException;
	/**
	 * Reset the message sequence check mode.
	 */
	public void resetDefaultMsgSeqCheck()
	                                                     throws TSException;

	/**
	 * Stop processing for the endoint instance.
	 *	@exception TSException
	 */
	public void stop()
	                              throws TSException;

	/**
	 * Start or restart processing for the endoint instance.
	 *	@exception TSException
	 */
	public void start()
	                               throws TSException;

	/**
	 * Start processing for this endpoint.
	 *	@exception TSException
	 */
	public void startAll()
	                                        throws TSException;

	/**
	 * Ends the endpoint; unlike stop, the interface offers no restart path after it, and isClosed
	 * reports it.
	 */
	public void close()
	                               throws TSException;

	/**
	 * Counterpart of the factory-level quiesce for a single endpoint.
	 */
	public void quiesce()
	                                   throws TSException;

	/**
	 * The id given at creation, as passed to ITSFactory.createEndpoint; declared without
	 * TSException so it may be called after close.
	 */
	public String getId();

	/**
	 * Is the current instance empty.
	 *	@return boolean
	 */
	public boolean isEmpty()
	                                                  throws TSException;

	/**
	 * Get the list of all the Producer Message Stores associated with this EndPoint as names (list of strings)
	 *	@return Producer Message Store name list
	 *	@exception TSException
	 */
	public String[] getProducerList()
	                                                    throws TSException;

	/**
	 * Get the list of all the Consumer Message Stores associated with this EndPoint as names (list of strings)
	 *	@return Consumer Message Store name list
	 *	@exception TSException
	 */
	public String[] getConsumerList()
	                                                    throws TSException;

	/**
	 * Returns the reject message store where all rejected messages for this endpoint are stored.
	 */
	public IMessageStore getRejectMsgStore()
	                                                          throws TSException;
	/**
	 * Is current endpoint started.
	 *	@return boolean
	 */
	public boolean isStarted()
	                                               throws TSException;

	/**
	 * Is current endpoint stopped.
	 *	@return boolean
	 */
	public boolean isStopped()
	                                               throws TSException;

	/**
	 * Is current endpoint closed.
	 *	@return boolean
	 */
	public boolean isClosed()
	                                               throws TSException;
	
	/**
	 * Reports whether start may be called in the current state, separate from isStarted and
	 * isStopped.
	 */
	public boolean isStartable()
	                                                throws TSException;
	/**
	 * Returns the ITSFactory object associated with this endpoint.
	 *	@return ITSFactory object
	 */
	public ITSFactory getFactory()
	                                                throws TSException;
}
