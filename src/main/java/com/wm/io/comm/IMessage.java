package com.wm.io.comm;

/**
 * A message carried over a communication link.
 */
public interface IMessage {

	/** The id that correlates a reply with its request. */
	String getUUID();

	/** The content of the message. */
	Object getData();
}
