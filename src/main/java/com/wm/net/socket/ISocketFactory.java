package com.wm.net.socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Makes the sockets of a listener (plain or SSL) and of the connections it opens.
 */
public interface ISocketFactory {

	/**
	 * A server socket bound to the port.
	 *
	 * @param backlog  the queue length of incoming connections, 0 for the default
	 * @param bindAddr the local address to bind to, or null for all
	 */
	ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddr) throws IOException;

	/** A socket connected to the host and port. */
	Socket createSocket(String host, int port) throws IOException;
}
