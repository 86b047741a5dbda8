package com.wm.app.b2b.server.comm.util;

import com.wm.driver.comm.b2b.socket.SocketConnection;

import java.util.Vector;

/**
 * Always hands out the connection with the fewest pending requests and ignores the threshold.
 */
public class MinConConnectionBalancer extends ConnectionBalancer
{
    int _reqThreshold;
    int _mode = com.wm.app.b2b.server.comm.util.ConnectionManagerFactory.MODE_FORWARD;

    public MinConConnectionBalancer(Vector connList, int threshold, int mode)
    {
        super(connList);
        _reqThreshold = threshold;
        _mode = mode;
    }

    /**
     * Implementation: returns the least busy connection in the pool,
     * or null if there is none.
     *
     */
    @Override
    public SocketConnection getAvailableConnection()
    {
	try {
	    // An empty pool gives null instead of throwing.
	    return getAnyConnection();
	}
	catch (Exception e) {
	    return null;
	}
    }

    @Override
    public SocketConnection getAnyConnection() 
	throws com.wm.io.comm.CommException
    {
	SocketConnection link = null;
	int usageCnt = -1;
	int leastBusy = -1;

	synchronized(_connectionPool) {
	    int size = _connectionPool.size();
	    if (size == 0) {
		throw new com.wm.io.comm.CommException("link pool is empty");
	    }
	    for (int i = 0; i < size; i++) {
		link = (SocketConnection)_connectionPool.elementAt(i);
		// Closed connections are removed while scanning, so one is never handed out.
		if (link.isConnectionClosed()) {
		    _connectionPool.removeElementAt(i);
		    i--;
		    size--;
		    continue;
		}
		// The first connection is the starting candidate; ties keep the earliest index, so pending
		// counts 3,1,1 pick index 1.
		if (usageCnt == -1) {
		    usageCnt = link.getPendingReqCount();
		    leastBusy = i;
		}
		if (link.getPendingReqCount() < usageCnt) {
		    usageCnt = link.getPendingReqCount();
		    leastBusy = i;
		}
	    }
	    if (leastBusy == -1) {
		throw new com.wm.io.comm.CommException("link pool is empty");
	    }
	    link = (SocketConnection)_connectionPool.elementAt(leastBusy);
	}
	return link;
    }

    /**
     *
     * sets the threshold for total number of requests
     * that can be handled by a DN connection.
     *
     */
    @Override
    public void setThreshold(int noOfOutStandingRequests)
    {
	synchronized (_connectionPool) {
	    _reqThreshold = noOfOutStandingRequests;
	}
    }

    /**
     *
     * returns the threshold for total number of requests
     * that can be handled by a DN connection.
     *
     * @return    int
     */
    @Override
    public int getThreshold()
    {
	synchronized (_connectionPool) {
	    return _reqThreshold;
	}
    }

}
