package com.wm.app.b2b.server.comm.util;

import com.wm.driver.comm.b2b.socket.SocketConnection;

import java.util.Vector;

/**
 * Rotates through the pool so that load spreads over connections under the threshold.
 */
public class RRConnectionBalancer extends ConnectionBalancer
{
    int _reqThreshold;
    int _mode = com.wm.app.b2b.server.comm.util.ConnectionManagerFactory.MODE_FORWARD;
	int _currentLink;

    public RRConnectionBalancer(Vector connList, int threshold, int mode)
    {
        super(connList);
        _reqThreshold = threshold;
        _mode = mode;
		_currentLink = 0;
    }


    /**
     * Implementation: Checks for a connection in the pool starting from 
     *   _currentLink, removing closed connections on the way.  If
     *   _currentLink is past the end of the pool, it starts from the beginning.
     *
     */
    @Override
    public SocketConnection getAvailableConnection()
    {
	SocketConnection link = null;
	int size;

	synchronized(_connectionPool) {
	    size = _connectionPool.size();
	    // Resets the index when the pool has shrunk or the previous pick was the last entry.
	    if (_currentLink >= size) {
		_currentLink = 0;
	    }
	    // The pool is searched from _currentLink to the end, then from the beginning up to
	    // _currentLink, so earlier free connections are found within the same call.
	    int start = _currentLink;
	    int end = size;
	    for (int pass = 0; pass < 2; pass++, end = start) {
	    for (int i = (pass == 0) ? start : 0; i < end; i++) {
		link = (SocketConnection)_connectionPool.elementAt(i);
		if (link.isConnectionClosed()) {
		    // Closed connections are pruned as they are found; stepping back keeps the shifted
		    // element.
		    _connectionPool.removeElementAt(i);
		    i--;
		    end--;
    		    size--;
		}
		else {
		    // NOTE: i is the current link to use, increment it
		    if (link.getPendingReqCount() < _reqThreshold) {
			// The next call starts after this one; for example picking index 2 makes the next
			// search start at 3.
			_currentLink = i+1;
			return link;
		    }
		}
		// Makes the method return null when no connection in range qualifies.
		link = null;	
	    }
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
	    // Picks the connection with the fewest pending requests; ties keep the earliest index.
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
