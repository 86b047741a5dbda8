package com.wm.app.store;

/** 
 * An interface for {@code MessageListener}s.
 */

public interface IMessageListener {
	/**
	 * Handle an arriving message
	 * @param	msg				The message contents.
	 * @param	oldStateObj		The previous MessageState.
	 * @param	msgCbObj		The message callback.
	 * @return	boolean			true if message was processed and can be purged from the message store.
	 * @throws TSException
	 */
	public boolean handleMessage(Object msg, IMessageState oldStateObj, IMessageCB msgCbObj) throws TSException;
}
