package com.wm.app.b2b.server.comm.util;

import com.wm.app.b2b.server.event.AlarmEvent;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.driver.comm.b2b.socket.SocketConnection;
import com.wm.util.JournalLogger;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class ConnectionManager
{
    /**
     * Constant false, so any logging guarded by it is turned off.
     */
    private static final boolean log = false;

    //CONAPI0109 Increase max. no of Connections
    public static final int CONAPI0109 = 109;

	com.wm.driver.comm.b2b.WmConnectionParms _connParms = null;
	Vector _connectionPool = null;
	int _reqThreshold = 100;
	int _minConnections = 1;
	int _maxConnections = 10;
	int _mode = 2;


	ConnectionTOMManager _connectionTOMMgr = null;
	ConnectionBalancer _connBalancer;

	private static boolean isInitialized = false;

	/**
	 * Sent as an alarm when a reverse-mode manager has no connection under the threshold.
	 */
	static final String MSG_THRESHOLD = "All Enterprise Gateway Connections are Busy";

	public ConnectionManager(com.wm.driver.comm.b2b.WmConnectionParms cp, 
		int min, int max, int interval, int threshold, int mode) {
		_connParms = cp;
		_connectionPool = new Vector();
		_reqThreshold = threshold;
		_minConnections = min;
		_maxConnections = max;
		_mode = mode;
		// Round-robin is the default; setConnectionBalancer can replace it, but the pool stays the
		// same Vector.
		_connBalancer = new com.wm.app.b2b.server.comm.util.RRConnectionBalancer(_connectionPool, threshold, mode);
		// The sweeper starts with the first pooled connection, so a manager that never pools one
		// runs no thread.
		_connectionTOMMgr = new ConnectionTOMManager(interval);
	}

	/** Starts the sweeper once; called under the pool lock after a connection is pooled. */
	private void startSweeper() {
		if (_connectionTOMMgr.getState() == Thread.State.NEW)
			_connectionTOMMgr.start();
	}

	/**
	 * API method to get a connection for sending a request.
	 *
	 */
	public com.wm.driver.comm.b2b.socket.SocketConnection getConnection()
		throws com.wm.io.comm.CommException {
		return getAvailableConnection();
	}


	/**
	 * locates an active connection; if none found
	 * then creates one for the pool.
	 *
	 */
	private com.wm.driver.comm.b2b.socket.SocketConnection getAvailableConnection()	
		throws com.wm.io.comm.CommException {

		com.wm.driver.comm.b2b.socket.SocketConnection link = null;
	
		link = _connBalancer.getAvailableConnection();


		// no connections to handle new outstanding request 
		if (link == null) {
			// Forward mode tries to grow the pool by one; at the maximum it falls back to the
			// least busy connection.
			if (_mode == 2) {
				// create one more connection
				link = createNewConnection(1);	
				if (link == null)
					link = _connBalancer.getAnyConnection();
				
			}
			// Reverse mode cannot open connections itself, so it raises an alarm and overloads the
			// least busy connection.
			if (_mode == 1) {
				//CONAPI0109 Increase max. no of Connections
				JournalLogger.logDebugPlus(4, 
					CONAPI0109, 
					80, 
					"SocketConnection");
				EventManager.sendEvent(new AlarmEvent(new Date(), null, null, 
					MSG_THRESHOLD));
				// Throws CommException when the pool is empty.
				link = _connBalancer.getAnyConnection();
			}
		}

		return link;
	}


	/**
	 * creates up to numlinks connections while the pool is below its
	 * maximum size; each new connection is added to the pool.
	 * Returns the last connection created, or null.
	 */
	private SocketConnection createNewConnection(int numlinks)
		throws com.wm.io.comm.CommException {
			
		com.wm.driver.comm.b2b.socket.SocketConnection link = null;

		synchronized(_connectionPool) {
			for (int i = 0; i < numlinks; i++) {
				// The size is checked under the pool lock, so concurrent callers cannot push the
				// pool past _maxConnections.
				if (_connectionPool.size() < _maxConnections) {
					try {
						// A failed create is ignored, so the caller gets null and uses an existing
						// connection.
						link = (com.wm.driver.comm.b2b.socket.SocketConnection) com.wm.driver.comm.b2b.WmConnectionFactory.create(_connParms);
						_connectionPool.addElement(link);
						startSweeper();
					} 
					catch (Exception ce) {
					
					}
				}
			}
		}
		return link;
	}

	/**
	 *	add SocketConnection to the pool
     *
     */
	public void addConnection(com.wm.driver.comm.b2b.socket.SocketConnection conn) {
		synchronized(_connectionPool) {
			_connectionPool.addElement(conn);
			startSweeper();
		}
	}
	
	/**
	 * remove this connection from the Pool
	 * 
	 */
	public void removeConnection(com.wm.driver.comm.b2b.socket.SocketConnection conn) {
		removeConnection(conn.getID());
	}
	public void removeConnection(String connId) {
		
		com.wm.driver.comm.b2b.socket.SocketConnection link = null;
		int size;

		synchronized(_connectionPool) {
			size = _connectionPool.size();
			int i = 0;
			while ( i < size) {
				link = (com.wm.driver.comm.b2b.socket.SocketConnection) _connectionPool.elementAt(i);
				// IDs are assumed unique; only the first match is disconnected and removed.
				if ( link.getID().equals(connId) ) {

					link.disconnect();
					_connectionPool.removeElementAt(i);
					i--;
					size--;
					break;
				}
				i++;
			}
		}

	}

	/**
	 *
	 * disconnects all pooled connections, then shuts down and
	 * interrupts the connectionTOMMgr thread
	 *
	 */
	public void destroy() {

		synchronized(_connectionPool) {
			// Each element is removed only after disconnect, so the loop always ends with an empty
			// pool.
			while (_connectionPool.size() > 0) {
				com.wm.driver.comm.b2b.socket.SocketConnection link = (com.wm.driver.comm.b2b.socket.SocketConnection) _connectionPool.elementAt(0);
				link.disconnect();
				_connectionPool.removeElementAt(0);
			}
		}
		
		if (_connectionTOMMgr != null) {
			_connectionTOMMgr.shutdown();
			_connectionTOMMgr.interrupt();
		}
	}

	/**
	 * Return the list of connections out to client
	 *
	 * @return Enumeration The pipe
	 */
	public Enumeration getConnectionList() {
		// The Enumeration is live and unsynchronized, so callers iterate while other threads
		// change the pool.
		if (_connectionPool != null)
			return _connectionPool.elements();
		else
			return null;
	}

	/**
	 * Return the list of connections out to client
	 *
	 * @return Vector The pipe
	 */
	public Vector getConnectionPool() {
		// Returns the internal Vector itself, not a copy.
		if (_connectionPool != null)
			return _connectionPool;
		else
			return null;
	}


	/**
	 *
	 * sets the threshold for total number of requests
	 * that can be handled by a DN connection
	 *
	 */
	public void setThreshold(int noOfOutStandingRequests) {
		_connBalancer.setThreshold(noOfOutStandingRequests);
	}

	/**
	 *
	 * returns the threshold for total number of requests
	 * that can be handled by a DN connection
	 *
	 * @return    int
	 */
	public int getThreshold() {
		return _connBalancer.getThreshold();
	}


    /**
     *
     *  returns the current size of the pool
     *
     */
    public int getCurrentSize() {
        synchronized(_connectionPool) {
            return _connectionPool.size();
        }
    }

	public void setConnectionBalancer(ConnectionBalancer val) {
		_connBalancer = val;
	}



class ConnectionTOMManager	extends Thread
	/**
	 * Thread that runs in the background.  It periodically removes
	 * connections beyond the minimum that are idle or closed.
	 *
	 */

	{

		private int _interval = 0;
		private boolean done = false;

		public void shutdown() {
			done = true;
		}

		public ConnectionTOMManager(int interval) {
			_interval = interval;
		}

		
		@Override
		public void run() {

		
			while (!done) {

				try {
					Thread.sleep(_interval);
				} 
				catch (InterruptedException ie) {

				}

				// Rechecked after sleeping so that a shutdown during the sleep skips a final
				// sweep.
				if (done)
					break;

				synchronized(_connectionPool) {
					// removes connections exceeding the minimum that have
					// no pending requests and were last used at or beyond
					// the interval, or that are closed.

					int size = _connectionPool.size();
					// Only the first size-minus-minimum entries are checked, so the pool never
					// shrinks below _minConnections by this sweep; for example 5 pooled and min 1
					// checks indices 0 to 3.
					size = size - _minConnections;
					
					if (size < 0)
						size = 0;

					int i = 0;
					com.wm.driver.comm.b2b.socket.SocketConnection link;

					while (i < size) {
						link = (com.wm.driver.comm.b2b.socket.SocketConnection) _connectionPool.elementAt(i);
						if (	((link.getPendingReqCount() == 0) &&
								(link.getTimeLastUsed() >= _interval))
								||	(link.isConnectionClosed()) 
							) {
							link.disconnect();
							_connectionPool.removeElementAt(i);
							// Stepping back keeps the element that moved into slot i; lowering
							// size keeps the minimum protected.
							i--;
							size--;
						}
						i++;
					}

				}
			}
		
		}
	
	}

}
