package com.wm.app.b2b.server.mon;

/**
 * A server process that can also be enabled and report product details. It adds the client
 * connection port and the instance id.
 */
interface IOMIPlatformServer extends  IOMISystemProcess , 
                                        IOMIEnabledResource , 
                                        IOMIProductResource
{
	// Returns the port where the server accepts client connections.
	// @return int - The Port number where the server accepts client connections.
	// @exception ISMException if the port number cannot be obtained for any reason.
	//
	public int getServerPort()
	                           throws ISMException;
	
	/**
	 * Returns the server instance id.
	 * @return LString - The Instance ID.
	 * @exception ISMException If the instance ID cannot be obtained for any reason.
	 */
	public LString getServerId()
	                            throws ISMException;
}
