package com.wm.driver.comm.b2b;

import com.wm.io.comm.CommException;
import com.wm.io.comm.ILink;

/**
 * A link between servers that carries WmMessages.
 */
public interface WmLink extends ILink {

	/**
	 * Sends one message; a failure to send throws CommException.
	 */
	void send(WmMessage msg) throws CommException;

	/** The id of the session the link belongs to, or null. */
	String getSessionId();
}
