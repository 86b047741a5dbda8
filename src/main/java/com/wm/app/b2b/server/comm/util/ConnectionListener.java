package com.wm.app.b2b.server.comm.util;

/**
 *	The ConnectionListener object is called when a SocketLink object
 *  raises an event from the underlying Socket.
 */
public class ConnectionListener
	implements com.wm.io.comm.ILinkListener
{
	/**
	 * Static, so the last listener constructed replaces the manager for all instances.
	 */
	protected static com.wm.app.b2b.server.comm.util.ConnectionManager connMgr;
	private com.wm.driver.comm.b2b.socket.SocketConnection conn;

	public ConnectionListener(com.wm.driver.comm.b2b.socket.SocketConnection conn, com.wm.app.b2b.server.comm.util.ConnectionManager connMgr) {
		this.conn = conn;
		this.connMgr = connMgr;
	}

        /**
	 *
         * There is an error on the underlying Socket, so update it to be Closed.
         * *DO NOT* call disconnect as it will close the Socket while we are working on it.
	 *
	 */
	@Override
	public void linkDown() {
		// Only marks the connection closed; balancers and the idle sweeper remove it from the pool
		// later.
		conn.linkDown();
	}

	@Override
	public void linkError(com.wm.io.comm.CommException ce) {

	}

	public void linkReconnect() {

	}

}
