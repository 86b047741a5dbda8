package com.wm.app.store;

/** 
 * Message Store interface.
 */
public interface IMessageStore {
	/**
	 * This constant is used as the value for timeout when a {@code IMessageStore} should
	 * either return a message or wait indefinitely to return a message.
	 */
	public static final long INDEFINITE = 0L;

	/**
	 * This constant is used as the value for timeout when a {@code IMessageStore}
	 * should return immediately.
	 */
	public static final long NOWAIT = -1L;

	/**
	 * Adds a single message to this IMessageStore.
	 * @param	msgId	Message ID for the message being added.
	 * @param	msgSeq	Producer's sequence number for the message.
	 * @param	message	Application data or smart object.
	 */
	public void persist(String msgId,long msgSeq,Object message) throws TSException;

	/**
	 * Adds an array of messages to this IMessageStore.
	 * @param	msgIds	Message IDs for the messages being added.
	 * @param	msgSeqs	Producer's sequence numbers for the messages.
	 * @param	messages	Application data or smart objects.
	 */
	public void persist(String[] msgIds, long[] msgSeqs, Object[] messages) throws TSException;

	/**
	 * Adds an array of messages to this IMessageStore.
	 * @param	msgIds	Message IDs for the messages being added.
	 * @param	msgSeqs	Producer's sequence numbers for the messages.
	 * @param	messages	Application data or smart objects.
	 * @param	checkExpire	flag to check expire header
	 */
	public void persist(String[] msgIds,long[] msgSeqs,Object[] messages,boolean[] checkExpire) throws TSException;

	/**
	 * Adds a single message to this IMessageStore.
	 * This method is a non-durable or non-persisted operation. That is, these messages are persisted in 
	 * memory only. 
	 * @param	msgId	Message ID for the message being added.
	 * @param	msgSeq	Producer's sequence number for the message.
	 * @param	message	Application data or smart object.
	 */
	public void persistVolatile(String msgId,long msgSeq,Object message) throws TSException;

	/**
	 * Adds an array of messages to this IMessageStore.
	 * This method is a non-durable or non-persisted operation. That is, these messages are persisted in 
	 * memory only. 
	 * @param	msgIds	Message IDs for the messages being added.
	 * @param	msgSeqs	Producer's sequence numbers for the messages.
	 * @param	messages	Application data or smart objects.
	 */
	public void persistVolatile(String[] msgIds,long[] msgSeqs,Object[] messages) throws TSException;

	/**
	 * Force the IMessageStore to purge the message.
	 * @param	msgId	Message ID.
	 */
	public void purgeMessage(String msgId) throws TSException;

	/**
	 * Force the IMessageStore to purge the messages.
	 * @param	msgIds	Message IDs.
	 */
	public void purgeMessage(String[] msgIds) throws TSException;

	/**
	 * The message was processed successfully.  Purge the message from the IMessageStore.
	 * @param	msgId	Message ID.
	 */
	public void ackMessage(String msgId) throws TSException;

	/**
	 * Once the messages are processed successfully, clients can acknowledge the messages.
	 * @param	msgIds	An array of Message IDs.
	 */
	public void ackMessage(String[] msgIds) throws TSException;

	/**	
	 * Indicate that an message was not successfully acknowledged. Depending on the runtime state of the
	 * System the message may be redelivered to the same consumer or to other consumers. 
	 * @param	msgId	Message ID.
	 */
	public void nackMessage(String msgId) throws TSException;

	/** 
	 * Indicate that these messages were not successfully acknowledged. Depending on the runtime state of the
	 * System these messages may be redelivered to the same consumer or to other consumers. 
	 * @param	msgIds	An array of Message IDs.
	 */
	public void nackMessage(String[] msgIds) throws TSException;

	/**
	 * Reject a message from this IMessageStore.
	 * @param	msgId	Message ID.
	 * @param	message	The message to be rejected.
	 *
	 */
	public void rejectMessage(String msgId,Object message) throws TSException;

	/**
	 * Reject an array messages.
	 * @param	msgIds	An array of Message IDs.
	 * @param	messages	An array of Messages.
	 *
	 */
	public void rejectMessage(String[] msgIds,Object[] messages) throws TSException;

	/**
	 * Remove the next arrived Object from the IMessageStore and return it. 
	 * Neither consumers nor synchronous processing endpoints should set an IMessageListener.
	 *
	 * @return Object
	 */
	public Object nextMessage() throws TSException;

	/**
	 * Get an array of Objects from the IMessageStore. 
	 * No IMessageListener should be set on the current instance of {@code IMessageStore}.
	 *
	 * @param	batchSize		How many items to retrieve
	 * @return	Object[]
	 */
	public Object[] getMessages(int batchSize) throws TSException;

	/**
	 * Return the next message from the IMessageStore.
	 *
	 * @param timeoutMs		Milliseconds to wait for a message, or:
	 *				{@code IMessageStore.INDEFINITE} to wait indefinitely, or:
	 *				{@code IMessageStore.NOWAIT} to return immediately.
	 * @return	Object
	 */
	public Object nextMessage(long timeoutMs) throws TSException;

	/**
	 * Peek at a specified message in the IMessageStore, returning the contents of the message.
	 *
	 * @param	msgId	An ID assigned to a message when it was added by a producer
	 * @return	Object
	 */
	public Object peekMessage(String msgId) throws TSException;

	/**
	 * Peek at the specified messages in the IMessageStore, returning the contents of the messages.
	 *
	 * @param	msgIds	IDs assigned to messages when they were added by a producer
	 * @return	Object[]
	 */
	public Object[] peekMessage(String[] msgIds) throws TSException;

	/**
	 * Returns a {@code IMessageState} object representing the state of the message. Note that the state of the message does not change over time.
	 *
	 * @param	msgId	An id assigned to a message when it was added by a producer
	 * @return	IMessageState
	 */
	public IMessageState peekMsgState(String msgId) throws TSException;

	/**
	 * Returns a {@code IMessageState} objects representing the state of the messages. Note that the state of the messages
	 * does not change over time.
	 *
	 * @param	msgIds	An array of Ids assigned to a message when it was added by a producer
	 * @return	IMessageState[]
	 */
	public IMessageState[] peekMsgState(String[] msgIds) throws TSException;

	/**
	 *	Peek at all the message Ids in the IMessageStore in the order in which they were received.
	 *
	 *	@return   	All message ids in the order in which they were received if any message Ids are available.
	 */
	public String[] getMsgIds() throws TSException;

	
	/**
	 *	Peek at a few message Ids in the IMessageStore in the order in which they were received.
	 *
	 * @param	count		Number of IDs desired.
	 *	@return   	Some message ids in the order in which they were received.
	 */
	public String[] getMsgIds(int count) throws TSException;

	
	/**
	 *	A message selector allows messageIds to be retrieved using a selector. Only those messageIds whose selector matches the message 
	 *	selector are retrieved. A message selector expression selects messages on the basis of properties of the message.
	 *
	 * @param	correlationId		Correlation ID of the reply, used as a selector.
	 * @param   	count				Number of IDs desired.
	 *
	 * @return    	The message ids previously set as a selector.
	 */
	public String[] getMsgIds(String correlationId,int count) throws TSException;

	/**
	 * Overloads parallel getMsgIds but return the ids of stored message states, not of pending
	 * messages.
	 */
	public String[] getMsgStateIds() throws TSException;

	public String[] getMsgStateIds(int count) throws TSException;

	/**
	 * The correlationId acts as a selector in the same way as in getMsgIds(String, int).
	 */
	public String[] getMsgStateIds(String correlationId,int count) throws TSException;

	/**
	 * Check if any messages remain in the IMessageStore
	 *
	 * @return boolean	when returning true, no messages remain in the IMessageStore. Otherwise, return false if messages still remain in the IMessageStore.
	 */
	public boolean isEmpty() throws TSException;

	/**
	 * Check the current state of the IMessageStore.
	 *
	 * @return boolean	when returning true, the IMessageStore is transacted. Otherwise, return false, the IMessageStore is non-transacted and is subject to acknowledgement and redelivery rules.
	 */
	public boolean isTransacted() throws TSException;

	/**
	 * Check the current state of the IMessageStore.
	 *
	 * @return boolean	when returning true, the IMessageStore is auto acknowledged. Otherwise, return false.
	 */
	public boolean isAutoAcknowledge() throws TSException;

	/**
	 * Check the current state of the IMessageStore.
	 *
	 * @return boolean	when returning true, the IMessageStore is client acknowledged. Otherwise, return false if the IMessageStore is non-client acknowledged and is subject to acknowledgement and redelivery rules.
	 */
	public boolean isClientAcknowledge() throws TSException;

	/**
	 * Commit any trasnaction work done on the current IMessageStore.
	 */
	public void commit() throws TSException;

	/**
	 * RollBack any trasnaction work done on the current IMessageStore.
	 */
	public void rollback() throws TSException;

	/**
	 * Disable the auto redelivery mode of messages within the IMessageStore.
	 */
	public void disableAutoRedelivery() throws TSException;

	/**
	 * Enable the auto redelivery mode of messages within the IMessageStore.
	 */
	public void enableAutoRedelivery() throws TSException;

	/**
	 * Set a listener object that will process messages placed onto the IMessageStore.
	 *
	 * @param	listener	An object which implements {@code IMessageListener}.
	 * @see	IMessageListener
	 */
	public void setListener(IMessageListener listener) throws TSException;

	/**
	 * Set the acknowledgement timeout of the messages in milliseconds, overriding the global default.
	 *
	 * @param	timeout	The timeout in milliseconds.
	 * @see	IMessageStore
	 */
	public void setAckTimeout(long timeout) throws TSException;

	/**
	 * Reset the acknowledgement timeout of the messages in milliseconds, to the global default.
	 * @see	IMessageStore
	 */
	public void resetAckTimeout() throws TSException;

	/**
	 * Set the message sequence check mode.
	 * When the mode is set to true all Message Stores associated with this endpoint will check the sequence
	 * numbers of each producer from which messages are received.
	 */
	public void setMsgSeqCheck()
	                                                 throws TSException;

	/**
	 * Reset the message sequence check mode.
	 */
	public void resetMsgSeqCheck()
	                                                   throws TSException;

	/**
	 * Set the message history lifetime, overriding the global default.
	 *
	 * @param	lifetime	The message history lifetime.
	 * @see	IMessageStore
	 */
	public void setMsgHistLifetime(long lifetime) throws TSException;

	/**
	 * Reset the message history lifetime to the global default.
	 * @see	IMessageStore
	 */
	public void resetMsgHistLifetime() throws TSException;

	/**
	 * Stop processing for the IMessageStore.
	 */
	public void stop() throws TSException;

	/**
	 * Start or restart processing for the IMessageStore.
	 */
	public void start() throws TSException;

	/**
	 * Wait for the Start of the IMessageStore.
	 */
	public void waitForStart() throws TSException;

	/**
	 * Get the id of this message store.
	 * @return String message store id
	 */
	public String getId();

	/**
	 * Close the current MessageStore.
	 */
	public void close() throws TSException;

	/**
	 * Counterpart of the factory-level quiesce for this store.
	 */
	public void quiesce() throws TSException;

	public boolean isStarted() throws TSException;

	public boolean isStopped() throws TSException;
	
	public boolean isClosed() throws TSException;
	
	/**
	 * Lets callers check whether start may be issued before calling it, rather than relying on a
	 * TSException.
	 */
	public boolean isStartable() throws TSException;

	/**
	 * Navigation back to the owning consumer, endpoint and factory; each may throw once the store
	 * is closed.
	 */
	public IConsumer getConsumer() throws TSException;

	public IEndPoint getEndpoint() throws TSException;

	public ITSFactory getFactory() throws TSException;

	/**
	 * Clones a messagestore, by copying messages from the original to the clone without
	 * deleting them.
	 * @return Object
	 */
	public Object clone() throws CloneNotSupportedException;
    /**
     * Get the size in bytes of the size of the messagestore on disk
     * @return int
     */
	public int getMsgStoreSize() throws TSException;
    /**
     * Get the size in bytes of the size of the messagestorestate on disk
     * @return int
     */
	public int getMsgStateSize() throws TSException;

    /**
     * register a notifier to be called when the underlying stack use goes above a certain level so as to
     * prevent future allocations.
     * @param listener	The INotifyListener
     * @throw	TSException
     */
	public void registerNotify(INotifyListener listener) throws TSException;
}
