package com.wm.driver.comm.b2b;

import com.wm.util.comm.LinkParameters;

/**
 * Where a connection to another server goes: its host and port, and how long to wait for the
 * socket to connect.
 */
public class WmConnectionParms extends LinkParameters {

	private final int connectTimeout;

	public WmConnectionParms(String host, int port) {
		// A connect timeout of 0 waits without limit.
		this(host, port, 0);
	}

	/**
	 * @param connectTimeout milliseconds to wait for the socket to connect, 0 for no limit
	 */
	public WmConnectionParms(String host, int port, int connectTimeout) {
		super(host, port);
		this.connectTimeout = connectTimeout;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	/** The end point as "host:port". */
	public String getEndPoint() {
		// For example, host "srv" and port 5555 give "srv:5555".
		return getHost() + ":" + getPort();
	}
}
