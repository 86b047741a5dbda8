package com.wm.io.comm;

import com.wm.data.IData;

import java.util.Properties;

/**
 * A two-way communication link that carries messages.
 */
public interface ILink {

	/** A name that identifies the link. */
	String getId();

	/**
	 * Reads the next message.
	 *
	 * @param poll true to return null at once when no message is waiting
	 */
	IMessage receive(boolean poll) throws CommException;

	/** Sends a one-way message with the given id, command, properties and data. */
	void send(String uuid, String cmd, Properties prop, IData data) throws CommException;

	/** Closes the link. */
	void disconnect();

	/** False once the link is down. */
	boolean isValid();

	/**
	 * The listener is told of linkDown, linkReconnect and linkError for this link.
	 */
	void setLinkListener(ILinkListener listener);

	/**
	 * The settings this link was opened with.
	 */
	ILinkParameters getLinkInfo();
}
