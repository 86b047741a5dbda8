package com.wm.net.socket.pool;

import java.io.IOException;
import java.net.Socket;

/**
 * Checks on the sockets of the reverse gateway pool.
 */
public class SocketWrapper {

	private SocketWrapper() {
	}

	/**
	 * True when the socket can still carry a request: it is connected and open in both
	 * directions, and the peer has sent nothing unasked (an idle pooled connection has nothing
	 * to read; a peer that sent data or is closing it makes it unusable).
	 */
	public static boolean isValidRGSocket(Socket s) {
		if (s == null || s.isClosed() || !s.isConnected() || s.isInputShutdown() || s.isOutputShutdown()) {
			return false;
		}
		try {
			// A non-zero count means the peer sent data ahead of any request; failing to read the
			// count also makes the socket unusable.
			return s.getInputStream().available() == 0;
		} catch (IOException e) {
			return false;
		}
	}
}
