package com.wm.net;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * A proxy server of the server's outbound settings: the Proxy that java.net uses, plus the
 * host name as configured, the user and password to give it, and for SOCKS the version.
 */
public class ISProxy extends Proxy {

	private final String hostName;
	private final int port;
	private final String username;
	private final String password;
	private final String socksVersion;

	public ISProxy(Proxy.Type type, String hostName, int port, String username, String password, String socksVersion) {
		super(type, InetSocketAddress.createUnresolved(hostName, port));
		this.hostName = hostName;
		this.port = port;
		this.username = username;
		this.password = password;
		this.socksVersion = socksVersion;
	}

	public String getHostName() {
		return hostName;
	}

	public int getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	/** "4" or "5" for a SOCKS proxy, otherwise null. */
	public String getSocksVersion() {
		return socksVersion;
	}
}
