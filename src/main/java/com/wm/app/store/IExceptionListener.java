package com.wm.app.store;

/** 
 * An interface for exception listeners.
 */
public interface IExceptionListener {
	/**
	 * Handle an exception arising from failure to deliver or process a message.
	 * @param	stateObj	The {@code IMessageState} object before the message was processed.
	 * @param	msg			The message object.
	 * @param	e			The Exception object representing the failure.
	 */
	public void handleException(
		IMessageState stateObj, Object msg, Exception e);
}
