package com.wm.driver.comm.b2b;

import com.wm.data.IData;
import com.wm.io.comm.CommException;
import com.wm.io.comm.ILink;

import java.util.Properties;

/**
 * A link between servers that carries WmMessages.
 */
public interface WmLink extends ILink {

	void send(WmMessage msg) throws CommException;

	/** Sends a one-way message with the given id, command, properties and data. */
	void send(String uuid, String cmd, Properties prop, IData data) throws CommException;

	/** The id of the session the link belongs to, or null. */
	String getSessionId();
}
