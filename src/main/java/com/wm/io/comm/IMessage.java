package com.wm.io.comm;

import com.wm.data.IData;

/**
 * A message carried over a communication link.
 */
public interface IMessage {

	/** The id that correlates a reply with its request. */
	String getUUID();

	/** The content of the message. */
	IData getData();
}
