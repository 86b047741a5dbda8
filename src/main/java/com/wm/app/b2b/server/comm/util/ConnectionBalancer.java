package com.wm.app.b2b.server.comm.util;

import com.wm.driver.comm.b2b.socket.SocketConnection;
import com.wm.io.comm.CommException;

import java.util.Vector;

/**
 * Abstract class showing how to extend load balancing of connections.
 */
public abstract class ConnectionBalancer
{
    /**
     * This is the manager's own pool Vector; balancers must lock on it when they read or change
     * it.
     */
    protected Vector _connectionPool;

    /**
     * The list is shared rather than copied, so the balancer sees connections the manager adds
     * later.
     */
    public ConnectionBalancer(Vector connList)
    {
	_connectionPool = connList;
    }
    /**
     * attempts to get a connection from the pool that is available.
     *
     */
    public abstract SocketConnection getAvailableConnection();

    /**
     * attempts to get any connection to write a request to.
     *
     */
    public abstract SocketConnection getAnyConnection() throws CommException;

    /**
     * sets the threshold for total number of requests
     * that can be handled by a DN connection
     *
     * @param noOfOutStandingRequests
     */
    public abstract void setThreshold(int noOfOutStandingRequests);

    /**
     * returns the threshold for total number of requests
     * that can be handled by a DN connection
     *
     * @return no. of outstanding requests
     */
    public abstract int getThreshold();
}
