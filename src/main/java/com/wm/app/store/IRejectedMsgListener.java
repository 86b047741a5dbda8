package com.wm.app.store;

/**
 * Interface used for all rejected messages. 
 * Set this IRejectedMsgListener on a reserved RejectMsgStore associated with an EndPoint.
 */
public interface IRejectedMsgListener
{
/**
 * Handle an arriving message
 * @param	rejectObj				The message contents.
 * @param	stateObj		The previous MessageState.
 * @param	msgCbObj The message callback.
 * @return	boolean			true to remove message has been processed otherwise false.
 * @see IMessageState, IMessageCB
 */
	public boolean handleMessage(Object rejectObj,IMessageState stateObj,IMessageCB msgCbObj) throws TSException;
}
