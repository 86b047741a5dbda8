package com.wm.app.b2b.server.comm.util;

import com.wm.driver.comm.b2b.socket.SocketConnection;

import java.util.Vector;

/**
 * Always returns the first open connection under the threshold, so traffic goes to the front of
 * the pool.
 */
public class SimpleConnectionBalancer extends ConnectionBalancer
{
    int _reqThreshold;
    int _mode = com.wm.app.b2b.server.comm.util.ConnectionManagerFactory.MODE_FORWARD;

    public SimpleConnectionBalancer(Vector connList, int threshold, int mode)
    {
        super(connList);
        _reqThreshold = threshold;
        _mode = mode;
    }


    /**
     * Implementation: Runs through the pool and clears any connections that were
     * closed.  while looping, checks for link that is not closed *AND* its 
     * pending request count < global threshold.
     *
     */
    @Override
    public SocketConnection getAvailableConnection()
    {
	SocketConnection link = null;

	synchronized(_connectionPool) {
	    int size = _connectionPool.size();
	    // Closed connections are removed while scanning; decrementing both i and size keeps the
	    // scan in range.
	    for (int i = 0; i < size; i++) {
		link = (SocketConnection)_connectionPool.elementAt(i);
		if (link.isConnectionClosed()) {
		    _connectionPool.removeElementAt(i);
		    i--;
    		    size--;
		}
		else {
		    // Strictly less than: with a threshold of 100, a connection with 100 pending requests
		    // counts as busy.
		    if (link.getPendingReqCount() < _reqThreshold )
			return link;
		}
		link = null;	
	    }
	}
	return link;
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
	    // Used when nothing is under the threshold; picks the connection with the fewest pending
	    // requests, earliest on ties.
	    for (int i = 0; i < size; i++) {
		link = (SocketConnection)_connectionPool.elementAt(i);
		if (usageCnt == -1) {
		    usageCnt = link.getPendingReqCount();
		    leastBusy = i;
		}
		if (link.getPendingReqCount() < usageCnt) {
		    usageCnt = link.getPendingReqCount();
		    leastBusy = i;
		}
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
