package com.wm.app.b2b.server.mon;

/**
 * Host identity as a name and an address string.
 */
interface IOMIHost
{
	/**
	Get the host name of the Host.
	@return The hostname of the host.
	*/
	String getHostname();
	/**
	Get the IP address of the host.
	@return The ipaddress of the host.
	*/
	String getIpAddress();
}
