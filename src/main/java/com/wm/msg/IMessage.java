package com.wm.msg;

import com.wm.util.Values;

/**
 * A message that triggers process: its type (the name of its document type), its id, its
 * envelope headers and its data (usually an IData document).
 */
public interface IMessage {

	/** The message type: the full name of the document type of its data. */
	String getType();

	/**
	 * The id of the message.
	 */
	String getMsgID();

	/** The header of that name, or null. */
	Header getHeader(String name);

	Header[] getHeaders();

	/** The message data, usually an IData. */
	Object getData();

	/**
	 * Conditions and routing rules match whatever getData returns at the time they are checked.
	 */
	void setData(Object data);

	/** The message as Values (headers, type and data). */
	Values getValues();
}
