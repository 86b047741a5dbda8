package com.wm.app.store;

/** 
 * An interface for {@code IMessageCB}s.
 *
 */

public interface IMessageCB {
	/**
	 * Acknowledge the message.
	 * @throws TSException
	 */
	public void ackMessage() throws TSException;

	/**
	 * Message was not processed correctly and must be redelivered to the consumer.
	 * If the message is redelivered, then MessageState.deliveryCount will be incremented.
	 * Upon dropping the message, the contents of the message will be purged
	 * and the message state will be marked.  
	 * @throws TSException
	 */
	public void nackMessage() throws TSException; 

	/**
	 * Message was not processed correctly and must be rejected to the reject queue.
	 * A Document handle is attached as the contents of the message.
	 * @param	rejectObj	
	 * @throws TSException
	 */
	public void rejectMessage(Object rejectObj) throws TSException;

	/**
	 * Commit changes to the underlying IMessageStore.  This method
	 * should only be used by a transacted IConsumer.
	 * @throws TSException
	 */
	public void commit() throws TSException;

	/**
	 * Rollback changes to the underlying IMessageStore.
	 * @throws TSException
	 */
	public void rollback() throws TSException;

	/**
	 * Get the message ID.
	 * @return String
	 */
	public String getId();

	/**
	 * Is tranasction active ?
	 * @return	boolean		true or false
	 * @throws TSException
	 */
	public boolean isTransacted() throws TSException;

	/**
	 * Is auto-acknowledge is enabled?
	 */
	public boolean isAutoAcknowledge() throws TSException;
	/**
	 * Is message callback acknowledge mode is client.
	 */
	public boolean isClientAcknowledge() throws TSException;
}
