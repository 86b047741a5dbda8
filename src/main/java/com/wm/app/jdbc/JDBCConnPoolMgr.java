package com.wm.app.jdbc;

import com.wm.jdbc.IJDBCConnPool;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCConnPoolMgr;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.util.BasisSQLException;
import com.wm.util.sync.LatchedSemaphore;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/** 
* This is the implementation of IJDBCConnPoolMgr and it contains the
* methods used to invoke and terminate the connection pool manager.
*/

public class JDBCConnPoolMgr implements IJDBCConnPoolMgr
{

    /**
     * This is a handle of a background task for checking a connection timeout
     */
    private ConnectionTimeoutMgr _timeoutMgr = null;

    /**
     * This is a handle of a background task for monitoring connections and closing expired connections.
     */
    private ExpiredConnectionCloseMgr _expiredConnectionCloseMgr = null;

    /**
    * The checking interval to remove the expired connections.
    */
    private int _interval = 10000;
    
    /**
    * The handle object used to stop the Server.
    */
    private LatchedSemaphore _state = new LatchedSemaphore();

   /**
    * A hashtable containing the alias names and the 
    * associated connection pool.
    */
    private ConcurrentHashMap<String, JDBCConnectionPool> _pools = new ConcurrentHashMap<String, JDBCConnectionPool>(10, 0.75f, 2);

    /**
    * The constructor for JDBCConnPoolMgr.
    */
    public JDBCConnPoolMgr()
    {
        // The semaphore is reset first, so every call that runs checkState waits until start() is
        // called. Both background threads run from construction onward.
        stop();
        initTimeoutMgr();
        initExpiredConnectionCloseMgr();

    } // end of JDBCConnPoolMgr ()

    /**
    * Creates a connection pool using the specified name, minimum number of 
    * connections, maximum number of connections, idle time interval, URL of
    * the database, userid and password for the database, the JDBCLibraries
    * and function alias.
    * @param driverCfg		the JDBC driver configuration
    * @param poolCfg		the connection pool configuration
    * @param funcCfg		the JDBC function configuration
    * @param test			whether only to test the connection pool
    * <p>
    * @exception  SQLException if error occurs during configuration 
    */
    public synchronized void createConnPool(IJDBCDriverConfig driverCfg,IJDBCConnPoolConfig poolCfg,IJDBCFunctionConfig funcCfg,boolean test) throws SQLException
    {
        // Pools are registered under the function configuration's name, and every alias lookup in
        // this class uses that name.
        String funcAlias = funcCfg.getName();
        JDBCConnectionPool pool = null;

        // A test against a pool that is already registered only borrows one connection and returns
        // it. No new pool is built.
        if (test)
        {
            pool = _pools.get(funcAlias);
            if (pool != null)
            {
                Connection conn = null;
                try
                {
                    // If this throws, conn stays null and nothing is released.
                    conn = pool.getConnection();
                }
                finally
                {
                    if (conn != null)
                    {
                        pool.releaseConnection(conn);
                    }
                }
                return;
            }
        }

		// The casts require the concrete config classes. Any other implementation throws
		// ClassCastException.
		pool = new JDBCConnectionPool((JDBCDriverConfig)driverCfg, 
									  (JDBCConnPoolConfig)poolCfg, 
									  (JDBCFunctionConfig)funcCfg, 
									  this);
        // A test pool is never registered, so no alias lookup can reach it.
        if (!test)
        {
            _pools.put(funcAlias, pool);
        }
        // The sweep interval can only shrink. It is shared by both background threads.
        adjustInterval(poolCfg.getIdleTimeout());
        // These restart the background threads if close() stopped them or if they died.
        checkTimeoutMgr();
        checkExpiredConnectionCloseMgr();
        pool.start();
        pool.setDBVendor();

        // JDBCFolder test - request a connection from the pool and then remove it from the pool
        if ((test) && (pool != null))
        {
            try
            {
                // This waits with a time argument of 1. The test connection is discarded rather
                // than returned to the pool.
                Connection testConn = pool.getConnection(1);
                pool.removeConnection(testConn);
            }
            finally
            {
                // A test pool is always closed, even when getting the test connection fails.
                pool.close(false, true);
            }
        }

    } // end of createConnPool ()

    /**
     * Tell connection pools to update their runtime values with the new config
     */
    public void updatePoolConfigRuntime(IJDBCConnPoolConfig poolCfg)
    {
        // Only the pool whose name matches gets the new sizing, idle-timeout and statement-pool
        // settings. The URL, user and password on the live pool are not changed.
        JDBCConnectionPool p = null;
        Collection<JDBCConnectionPool> pools = _pools.values();
        for(Iterator it = pools.iterator(); it.hasNext();)
        {
        	p = (JDBCConnectionPool)it.next();
    		if (p.getPoolName().equals(poolCfg.getName()))
			{
    			p.getPoolConfig().setMaxConn(poolCfg.getMaxConn());
    			p.getPoolConfig().setMinConn(poolCfg.getMinConn());
    			p.getPoolConfig().setIdleTimeout(poolCfg.getIdleTimeout());
    			p.getPoolConfig().setPoolThreshold(poolCfg.getPoolThreshold());
    			p.getPoolConfig().setWaitingThread(poolCfg.getWaitingThread());
			}
        }
    }
    /**
    * Removes a connection pool based on the specified alias name.
    * @param alias			alias name of the connection pool to be removed
    * <p>
    * @exception  SQLException if error occurs during connection pool removal
    */
    public synchronized void removeConnPool(String alias)
        throws SQLException
    {
        IJDBCConnPool pool = null;

        // Waits until start() has been called.
        checkState();
        checkAlias(alias);
        // The pool leaves the map before closing, so later lookups no longer find it. Errors from
        // close are ignored.
        pool = (IJDBCConnPool)_pools.remove(alias);

        try
        {
        if (pool != null)
            pool.close();
        }
        catch (Exception e)
        {}

    } // end of removeConnPool ()

    /**
	* Close and remove all connection pools
	*/
    public synchronized void removeAllConnPools() throws SQLException
    {
        IJDBCConnPool pool = null;

		// This shares the _pools monitor with close and reinitialization, so these bulk operations
		// do not overlap.
		synchronized(_pools)
		{
			Enumeration enumvar = _pools.elements();
			while (enumvar.hasMoreElements())
			{
				pool = (IJDBCConnPool) enumvar.nextElement();
				try
				{
					pool.close();
				}
				catch (Exception e)
				{}
			}
			_pools.clear();
		}
    }
    /**
    * Starts SERVER.
    */
    public void start()
    {
        // checkState waits on this semaphore, so calls are held here until start() runs.
        _state.semPost();
    }

    public void stop()
    {
        // Resets the semaphore that checkState waits on.
        _state.semReset();
    }


    private void checkState()
    {
        try
        {
            // Any failure while waiting is ignored, and the call goes ahead.
            _state.semWait();
        }
        catch(Exception e)
        {
		// Acquisition should not fail..
		// unexpected errors handled here
        }
    }

    private void checkAlias(String alias)
        throws SQLException
    {
        // Only null is rejected. An empty alias is looked up like any other.
        if (alias == null)
            throw new BasisSQLException("BAJ.0001.0006",
                                   "com.wm.app.jdbc.resources.JDBCMgrExcpMsgs",
                                   new String[] {alias});
    }

    /**
    * Retrieve the connection pool with the specified alias name.
    * @param alias			name of the connection pool
    * <p>
    * @return          the connection pool, or null if none exists
    * @exception  SQLException if the alias is null
    */
    public IJDBCConnPool getConnPool(String alias)
        throws Exception
    {
        IJDBCConnPool pool = null;
        
        checkState();
        checkAlias(alias);
        // Returns null for an unknown alias instead of throwing.
        pool = (IJDBCConnPool)_pools.get(alias);

        return pool;
    }
    /**
    * Retrieve a connection from a specified connection pool.  If no connection
    * is available in the specified connection pool, an SQLException will be
    * thrown.
    * @param alias			name of the connection pool
    * <p>
    * @return          Connection from the specified connection pool
    * @exception  SQLException if cannot retrieve from the connection pool
    */
    public Connection getConnection(String alias) 
		throws SQLException
    {
          Connection conn = null;
        IJDBCConnPool pool = null;
        
        checkState();
        checkAlias(alias);
        // Returns null for an unknown alias, unlike releaseConnection and removeConnection, which
        // throw.
        pool = (IJDBCConnPool)_pools.get(alias);
        if (pool != null)
            conn = pool.getConnection();

        return conn;

    } // end of getConnection ()

    /**
    * Retrieve a connection from a specified connection pool.  If no connection
    * is available in the specified connection pool, an SQLException will be
    * thrown.
    * @param alias			name of the connection pool
    * <p>
    * @return          Connection from the specified connection pool
    * @exception  SQLException if cannot retrieve from the connection pool
    */
    public Connection getConnection(String alias, int time) 
		throws SQLException
    {
          Connection conn = null;
        IJDBCConnPool pool = null;
        
        checkState();
        checkAlias(alias);
        pool = (IJDBCConnPool)_pools.get(alias);
        if (pool != null)
            conn = pool.getConnection(time);

        return conn;

    } // end of getConnection ()

    /**
    * Releases the connection back to the specified connection pool.
    * @param alias			connection pool alias name
    * @param conn			connection to be returned to the connection pool
    */
    public void releaseConnection(String alias, Connection conn)	
		throws SQLException
    {
        IJDBCConnPool pool = null;
        
        checkState();
        checkAlias(alias);
        pool = (IJDBCConnPool)_pools.get(alias);
        if (pool != null)
            pool.releaseConnection(conn);
        else
            throw new BasisSQLException("BAJ.0001.0001", "com.wm.app.jdbc.resources.JDBCMgrExcpMsgs", new String[]{alias});
            

    } // end of releaseConnection ()

    /**
    * Removes the connection from the specified connection pool.
    * @param alias			connection pool alias name
    * @param conn			connection to be removed from the connection pool
    */
    public void removeConnection(String alias, Connection conn)
		throws SQLException
    {
        IJDBCConnPool pool = null;
        
        checkState();
        checkAlias(alias);
        pool = (IJDBCConnPool)_pools.get(alias);
        if (pool != null)
            pool.removeConnection(conn);
        else
            throw new BasisSQLException("BAJ.0001.0001", "com.wm.app.jdbc.resources.JDBCMgrExcpMsgs", new String[]{alias});

    } // end of removeConnection ()
    
    /**
     * Add pool managed / cached PreparedStatement into pool
     * @param   alias   alias name of connection pool
     * @param   handle  PreparedStatement handle
     * @param   conn    target connection
     * @param   stmt    PreparedStatement object to be reused in pool
     */
    public void addCacheStatement(String alias, String handle, Connection conn, Statement stmt)
    	throws SQLException
    {
        IJDBCConnPool pool = null;
        
        checkState();
        checkAlias(alias);
        pool = (IJDBCConnPool)_pools.get(alias);
        if (pool != null)
            pool.addCacheStatement(handle, conn, stmt);
        else
            throw new BasisSQLException("BAJ.0001.0001", "com.wm.app.jdbc.resources.JDBCMgrExcpMsgs", new String[]{alias});

    }
    
    /**
     * Retrieve a pool managed / cached PreparedStatement.
     * @param   alias       alias name of connection pool
     * @param   handle      PreparedStatement handle
     * @param   conn        target connection
     * @return  PreparedStatement
     * @exception SQLException if cannot retrieve from the connection pool
     */
	public Statement getCacheStatement(String alias, String handle, Connection conn)
		throws SQLException
	{
		IJDBCConnPool pool = null;
		Statement stmt = null;
        
        checkState();
        checkAlias(alias);
        pool = (IJDBCConnPool)_pools.get(alias);
        if (pool != null) {
            stmt = pool.getCacheStatement(handle, conn);
		} else {
            throw new BasisSQLException("BAJ.0001.0001", "com.wm.app.jdbc.resources.JDBCMgrExcpMsgs", new String[]{alias});
		}

		return stmt;
	}
	
	/**
	 * Remove a pool managed / cached PreparedStatement from the pool.
	 * @param   alias       alias name of connection pool
	 * @param   handle      PreparedStatement handle
	 * @param   conn        target connection
	 */
	public void removeCacheStatement(String alias, String handle, Connection conn)
		throws SQLException
	{
		IJDBCConnPool pool = null;

        checkState();
        checkAlias(alias);
        pool = (IJDBCConnPool)_pools.get(alias);
        if (pool != null) {
            pool.removeCacheStatement(handle, conn);
		} else {
            throw new BasisSQLException("BAJ.0001.0001", "com.wm.app.jdbc.resources.JDBCMgrExcpMsgs", new String[]{alias});
		}
	}

    /**
    * Terminates all the connection pools.
    * @exception  SQLException as thrown from closing the connection
    */
    public void close()
		throws SQLException
    {
        JDBCConnectionPool pool = null;
        
	// The _pools monitor serializes this with the other bulk operations.
	synchronized (_pools)
	{
        Enumeration enumvar = _pools.elements();

        while(enumvar.hasMoreElements())
        {
            // An exception from one pool leaves the loop. The map is cleared and the threads
            // stopped only when every close succeeds.
            pool = (JDBCConnectionPool) enumvar.nextElement();
            pool.close();

        } // end of while enumvar

        _pools.clear();

        // end all background mgrs for this instance
        _timeoutMgr.shutdown();
        _timeoutMgr = null;
        
        _expiredConnectionCloseMgr.shutdown();
        _expiredConnectionCloseMgr = null;
	}
    } // end of close ()

    private void adjustInterval(int timeout)
    {
        // A positive timeout smaller than the interval replaces it. For example, 10000 with a
        // timeout of 4000 gives 4000, while 0 or a negative value is ignored.
        if (_interval > timeout && timeout > 0)
            _interval = timeout;

    } // end of adjustInterval ()

    /**
    * Re-initializes all the connection pools.
    */
    public void reinitAllPools()
		throws SQLException
    {
        checkState();
		JDBCConnectionPool pool = null;
		synchronized(_pools)
		{
			Enumeration<JDBCConnectionPool> enumvar = _pools.elements();
			while (enumvar.hasMoreElements())
			{
				pool = enumvar.nextElement();
				pool.reinitPool();
			}
		}
    }

    /**
    * Re-initializes a connection pool based on the specified alias name.
    * @param alias			alias name of the connection pool to be re-initialized
    * <p>
    * @exception  SQLException if error occurs during connection pool re-initialization
    */
    public void reinitPool(String alias)
		throws SQLException
    {
        JDBCConnectionPool pool = null;
        
        checkState();
        checkAlias(alias);

		// The lookup and reinitialization happen under the same lock, so a concurrent bulk
		// operation cannot interleave between them.
		synchronized(_pools)
		{
			pool = _pools.get(alias);
			if (pool == null)
				throw new BasisSQLException("BAJ.0001.0001", "com.wm.app.jdbc.resources.JDBCMgrExcpMsgs", new String[]{alias});

			pool.reinitPool();
		}
    }


	public void checkTimeoutMgr()
	{
		// A thread that ended through an interrupt or shutdown is replaced with a new one.
		if (_timeoutMgr == null || !_timeoutMgr.isAlive())
			initTimeoutMgr();
	}

	public void checkExpiredConnectionCloseMgr()
	{
		if (_expiredConnectionCloseMgr == null || !_expiredConnectionCloseMgr.isAlive())
			initExpiredConnectionCloseMgr();
	}

	private void initTimeoutMgr()
	{
		_timeoutMgr = new ConnectionTimeoutMgr();
        // These are daemon threads, so they do not keep the JVM running.
        _timeoutMgr.setDaemon(true);
        _timeoutMgr.start();
	}

	private void initExpiredConnectionCloseMgr()
	{
		_expiredConnectionCloseMgr = new ExpiredConnectionCloseMgr();
		_expiredConnectionCloseMgr.setDaemon(true);
		_expiredConnectionCloseMgr.start();
	}

   /**
   * An inner class extending Thread.  It is used to start the thread
   * responsible for verifying existence of connection based on how much 
   * time has been spent away from the pool or expired.
   */
    class ConnectionTimeoutMgr extends Thread
    {
        private boolean _state = true;

        /**
        * Creates a new timeout mgr scheduler.
        */
        public ConnectionTimeoutMgr()
        {
        } // end of ConnectionTimeoutMgr ()

        public void shutdown(){
        	_state=false;
        }
        /**
        * Main method that runs the thread. This method is responsible for
        * checking if there are still connections existing in the pool.
        */
        public void run()
        {
            while (_state)
            {
                try
                {
                    synchronized (this)
                    {
                        try
                        {
                            // _interval is read again on each cycle, so a shrink takes effect on
                            // the next wait.
                            wait(_interval);
                        }
                        catch (InterruptedException e)
                        {	
                            // An interrupt ends this thread for good until checkTimeoutMgr starts
                            // a new one.
                            _state = false;
                            return;
                        }

                    } // end of synchronized

                    JDBCConnectionPool entry = null;
                    Enumeration enumvar = _pools.elements();

                    while(enumvar.hasMoreElements())
                    {
                        entry = (JDBCConnectionPool) enumvar.nextElement();
                        // An exception from one pool ends this sweep, and the remaining pools are
                        // checked on the next cycle.
                        entry.checkExpiredConnection();

                    } // end of while
                }
                catch(Exception e)
                {
                }

            } // end of while

        } // end of run ()
    
    } // end of inner class ConnectionTimeoutMgr
	
    /**
     * An inner class extending Thread. This thread is
     * responsible for closing expired connections of the connection pools.
     */
     class ExpiredConnectionCloseMgr extends Thread
     {
        private boolean _state = true;

        /**
        * Creates a new expired connection close scheduler.  
        */   
		public ExpiredConnectionCloseMgr()
        {
        } // end of ExpiredConnectionCloseMgr ()


        public void shutdown(){
        	_state=false;
        }
        /**
        * Main method that runs the thread. This method is responsible for
        * closing expired connections of the connection pools.
        */
        public void run()
        {
            while (_state)
            {
                try
                {
                    synchronized (this)
                    {
                        try
                        {
                            // Same timing and interrupt rules as ConnectionTimeoutMgr.
                            wait(_interval);
                        }
                        catch (InterruptedException e)
                        {	
                            _state = false;
                            return;
                        }

                    } // end of synchronized

                    JDBCConnectionPool entry = null;
                    Enumeration enumvar = _pools.elements();

                    while(enumvar.hasMoreElements())
                    {
                        entry = (JDBCConnectionPool) enumvar.nextElement();
                        // An exception from one pool skips the remaining pools until the next
                        // cycle.
                        entry.closeExpiredConnection();

                    } // end of while
                }
                catch(Exception e)
                {
                }

            } // end of while

        } // end of run ()

    } // end of inner class ExpiredConnectionCloseMgr

    /**
     * Idle connections are closed. Connections in use are only marked dirty, so none are closed
     * while a caller holds them.
     */
    private class ConnectionCloser extends Thread
    {
        List<JDBCConnection> connections = null;
        ConnectionCloser(List<JDBCConnection> connections){
            this.connections = connections;
        }
        
        public void run(){

			for(JDBCConnection conn: connections){
				if(conn.isAvail()){
					try {
						conn.close();
					} catch (SQLException e) {
						// A failed close is printed, and the loop moves on to the next connection.
						e.printStackTrace();
					}
				} else {
					conn.setDirtyConnection();
				}
			}
		}
    }
}
