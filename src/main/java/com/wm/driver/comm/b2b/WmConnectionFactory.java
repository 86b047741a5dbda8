package com.wm.driver.comm.b2b;

import com.wm.driver.comm.b2b.socket.SocketConnection;
import com.wm.driver.comm.b2b.socket.SocketLink;
import com.wm.io.comm.CommException;

/**
 * Opens connections to other servers.
 */
public class WmConnectionFactory {

	private WmConnectionFactory() {
	}

	/** Opens a socket link to the end point and returns the connection over it. */
	public static Object create(WmConnectionParms parms) throws CommException {
		// Connects at once. A failed connect throws CommException and no connection is made.
		SocketLink link = new SocketLink(parms, parms.getConnectTimeout());
		return new SocketConnection(link, parms);
	}
}
