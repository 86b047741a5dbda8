package com.wm.app.jdbc;

import com.wm.jdbc.IJDBCConnPool;
import com.wm.jdbc.IJDBCConnPoolChangeListener;
import com.wm.util.BasisSQLException;
import com.wm.util.JournalLogger;
import com.wm.util.io.Files;
import com.wm.util.sync.LatchedSemaphore;

import java.io.File;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class JDBCConnectionPool
    implements IJDBCConnPool, Serializable
{
    // The pool manager that controls this pool
    private JDBCConnPoolMgr _poolMgr = null;

    // The driver configuration object used to create connections
    private JDBCDriverConfig _driverCfg = null;

    // The configuration object that specifies characteristics for the pool
    private JDBCConnPoolConfig _poolCfg = null;

    // The function configuration information associated with this pool
    private JDBCFunctionConfig _funcCfg = null;

    // The list of all currently active connections
    private CopyOnWriteArrayList<JDBCConnection> _connections = new CopyOnWriteArrayList<JDBCConnection>();

    // The list of connections available for use
    private ConcurrentLinkedQueue <JDBCConnection> _availableConnections = new ConcurrentLinkedQueue <JDBCConnection>();

    // The list of connections that have exceeded the idle time
    private CopyOnWriteArrayList<JDBCConnection> _expiredConnections = new CopyOnWriteArrayList<JDBCConnection>();

    // The latch used to synchronize access to the pool, specifically
    // getting/releasing connections.
    private LatchedSemaphore _latch = new LatchedSemaphore();

    // The state of the pool: Is it running or stopped? When stopping the
    // pool this prevents other threads from getting/releasing connections
    // while we clean up the list of connections.
    private LatchedSemaphore _state = new LatchedSemaphore();

    // Indicates the vendor of the database to which this pool connects
    private int _dbVendor = -1;

    // Statement used to test a connection
    private String _testConnStatement;

    // An indicator that tracks whether the pool size has previously exceeded
    // the threshold.  True = we've exceeded it and we generated a journal msg.
    private boolean _connThresholdExceeded = false;

    private long _waitingThreadTimer = 0;   // Last time threshold exceeded msg written

    // Interval between repeated waiting-thread threshold messages
    private long _duration = (5 * 60 * 1000L);

    // Track the number of waiting threads:
    private int _waiters = 0;
    
    private FailFastModeMonitor _failFastMonitor = null;
    private boolean _isInFailFastMode = false;

    private static final long serialVersionUID = 1L;

    public JDBCConnectionPool(JDBCDriverConfig driverCfg,
                              JDBCConnPoolConfig poolCfg,
                              JDBCFunctionConfig funcCfg,
                              JDBCConnPoolMgr poolMgr)
        throws SQLException
    {
        this._poolMgr = poolMgr;
        this._driverCfg = driverCfg;
        this._poolCfg = poolCfg;
        this._funcCfg = funcCfg;

        // Load the driver class.
        this._driverCfg.loadDriver();

        // If the pool threshold is set to non-zero on the CU function
        // pool, reset it to 0.
        if ("CentralUsers".equals(funcCfg.getName())
            && poolCfg.getPoolThreshold() > 0)
        {
            poolCfg.setPoolThreshold(0);
        }

        // If minConn > 0, populate the pool initially with that many
        // connections. Other connections are created as needed, up to
        // the maximum. Not done for the CentralUsers function.
        if (!"CentralUsers".equals(funcCfg.getName())
            && poolCfg.getMinConn() > 0)
        {
            JDBCConnection conn = null;
            for (int i=0; i<this._poolCfg.getMinConn(); i++)
            {
                conn = new JDBCConnection(this);
                this._connections.add(conn);
                this._availableConnections.add(conn);
            }
        }

        // Pool is set to stopped (using the semaphore) until start() is called.
        this.stop();
    }

    /**
     * If the pool is currently stopped, block until the pool is started.
     */
    private void checkState() {
        try {
          this._state.semWait();
        } catch (Exception e) { }
    }

    public void start() {
        _state.semPost();
    }

    public void stop() {
        _state.semReset();
    }

    public String getPoolName() {
        return this._poolCfg.getName();
    }

    public String getUserid() {
        return this._poolCfg.getUserid();
    }

    public boolean isAutoCommit() {
        return this._funcCfg.isAutoCommit();
    }

    public boolean isStmtCacheEnabled() {
        return this._funcCfg.isStmtCacheEnabled();
    }

    public int getIsolationLevel() {
        return this._funcCfg.getIsolationLevel();
    }
    public boolean isIsolationLevelSet() {
        return this._funcCfg.getIsolationLevel() != -1;
    }

    public String getPassword() {
        return this._poolCfg.getPassword();
    }


    public int getMaxConnections() {
        return this._poolCfg.getMaxConn();
    }

    public void setMaxConnections(int m) {
        this._poolCfg.setMaxConn(m);
    }

    public void setMinConnections(int m) {
        this._poolCfg.setMinConn(m);
    }

    public int getMinConnections() {
        return this._poolCfg.getMinConn();
    }

    /**
     * The idle time after which a connection is considered unused
     * and it is closed.
     */
    public int getIdleTimeout() {
        return this._poolCfg.getIdleTimeout();
    }

    public int getPoolThreshold(){
      return _poolCfg.getPoolThreshold();
    }

    public int getWaitingThread() {
        return this._poolCfg.getWaitingThread();
    }

    public String getDriverClass() {
        return this._driverCfg.getDriverClass();
    }

    public JDBCConnPoolConfig getPoolConfig() {
        return this._poolCfg;
    }

    public String getUrl() {
        // Check the spy and snoop parms and see if we're using any local
        // files to store log entries. Create those folders if need be.
        if (_poolCfg.isSpyEnabled()) {
            checkLogFileExists(_poolCfg.getSpyParms(),
                               "log=(file)");
        }
        if (_poolCfg.isSnoopEnabled()) {
            checkLogFileExists(_poolCfg.getSnoopParms(),
                               "ProtocolTraceLocation=");
        }

        return _poolCfg.getURL()
                 + (_poolCfg.isSpyEnabled() ?  ";" + _poolCfg.getSpyParms() : "")
                 + (_poolCfg.isSnoopEnabled() ? ";" + _poolCfg.getSnoopParms() : "");
    }

    /**
     * Ensures that the folder of a log file exists, if the file path
     * contains a folder. If any intermediate or final folders are missing,
     * they will be created.
     * @parm String parms
     * @parm String pattern
     */
    private void checkLogFileExists(String parms, String pattern) {
        String dir = null;
        int idx = parms.indexOf(pattern);
        int len = 0;

        // Only the text after the pattern, up to the next ";", is taken as the path. For example,
        // "log=(file)/x/y/spy.log;z" yields the directory "/x/y". A path with no "/" creates
        // nothing.
        if (idx > -1) {
            // Move to the part of the string where the local path may be spec'd
            parms = parms.substring(idx + pattern.length());
            // Cut the path at the next ";", or keep the rest if there is none
            len = parms.indexOf(";");
            if (len < 0) len = parms.length();
            parms = parms.substring(0, len);
            // Get just the directory portion
            idx = parms.lastIndexOf("/");
            if (idx > -1) {
                dir = parms.substring(0, idx);
                File f = new File(dir);
                if (!f.exists()) {
                    f.mkdirs();
                }
            }
        }
    }

    public int size() {
        return this._connections.size();
    }

    public int avail() {
        return this._availableConnections.size();
    }

    public void setIdleTimeout(int t) {
        _poolCfg.setIdleTimeout(t);
    }

    // Get a connection with a wait time of 0
    public Connection getConnection() throws SQLException {
        return getConnection(0);
    }

    // Get a connection with a wait time
    public Connection getConnection(int time) throws SQLException {
        return getConnection(time, null);
    }

    // Gets a connection, optionally attempting to match the specified autoCommit
    // and do so with a wait time, return null if none available
    // @param autoCommit - [in] null = not in use, TRUE = autocommit, FALSE = not autocommit
    public Connection getConnection(int time, Boolean autoCommit) throws SQLException {
    	Connection conn = null;
    	int waitTime = time;

        // Fail at once in fail-fast mode. If the timeout thread has died,
        // attempt to restart it before requesting the connection. Also check
        // the connection close manager.
        checkAndReportFailFastMode();
        this._poolMgr.checkTimeoutMgr();
        this._poolMgr.checkExpiredConnectionCloseMgr();

        // If the pool is stopped, we wait until it has been started.
        checkState();

        // Signal a new thread is waiting on a connection (can happen if we do sem wait)
        _waiters++;

        try {
            // Waiting till the connection is given back
            while (true) {
                try {
                    conn = getAvailOpenConnection(autoCommit);
                } catch(SQLException sqle) {
                    //if the pool is not yet in fail-fast mode and fail-fast is enabled,
                    //enter fail-fast mode and start the fail-fast monitor
                    if (!isInFailFastMode() && this._funcCfg.isFailFastModeEnabled()) {
                        setInFailFastMode(true);
                        checkFailFastMonitor();
                    }
                    // The original SQLException is always rethrown, even after fail-fast mode is
                    // entered, so the caller sees why the connection failed.
                    throw sqle;
                }
                
                try {
                    // A negative waitTime means the single timed wait is already spent, so null is
                    // returned to the caller rather than waiting again.
                    if ((conn != null) || waitTime < 0)
                        break;

                    _latch.semWait(waitTime);
                    if (waitTime > 0) {
                        waitTime = -1;
                    }
                } catch (InterruptedException e) {
                    throw new BasisSQLException(e);
                }
            }
        } finally {
            _waiters--;
        }
        return conn;
    }

    // Mark an unavailable pool connection object as being available for use
    public void releaseConnection(Connection conn) {
    	// If the pool is stopped, we wait until it has been started.
        checkState();

        // If the connection is dirty then force discard.
        if (((JDBCConnection)conn).isDirty()) {
            this.removeConnection(conn);
            return;
        }

        // A pool holding more connections than the current maximum, which can happen after
        // setMaxConnections lowers it, shrinks by discarding returned connections rather than
        // keeping them.
        if (this._connections.size() > getMaxConnections()) {
            this.removeConnection(conn);
            return;
        }

        if (!this._connections.contains(conn))
            return;

        // Guards against a double release putting the same connection on the available queue
        // twice.
        if (((JDBCConnection)conn).isAvail())
            return;
        ((JDBCConnection)conn).setAvail();
        this._availableConnections.add((JDBCConnection)conn);

        try {
            // clearWarnings also serves as a liveness probe. If it fails, the connection is
            // discarded, although it was already added to the available queue just above;
            // removeConnection takes it off again.
            conn.clearWarnings();
        }
        catch(SQLException sqle) {
            this.removeConnection(conn);
            // Satisfy anyone waiting...they may be able to create a new one
            _latch.semPost();
            return;
        }

        // Satisfy anyone waiting
        _latch.semPost();
    }

    // Remove a connection from the pool
    public void removeConnection(Connection conn) {
    	// Test the connection first to make sure it's still valid. If it's
        // not then reinit the entire pool. Otherwise remove the connection
        // from the pool and close it.
        boolean connOK = true;

        try {
            connOK = testConnection(conn);
        }
        catch (Throwable t) { }
        // A failed test query is taken to mean the database itself is unusable, so the whole pool
        // is reinitialised instead of dropping only this connection. The latch is still posted so
        // waiters retry.
        if (connOK == false) {
            try {
                reinitPool();
            } catch (Throwable t) { }
            _latch.semPost();
            return;
        }


        if (this._connections.contains(conn)) {
            this._availableConnections.remove(conn);
            this._connections.remove(conn);
        }
        // Indicate to someone that they can add one
        _latch.semPost();

        // Now try to close the connection.
        try {
            conn.close();
        }
        catch(Throwable t) { }
    }

    public boolean testConnection(Connection conn)
    {
        // With no test statement configured, every connection counts as valid and removeConnection
        // never triggers a pool reinit.
        if (getTestConnStatement() == null) {
            return true;
        }

        Statement stmt = null;
        try {
            if (conn != null) {
                stmt = conn.createStatement();
                stmt.executeQuery(getTestConnStatement());
                return true;
            }
            else {
                return false;
            }
        }
        catch (SQLException sqle) {
            return false;
        } finally {
            try {
                if (stmt != null) { stmt.close();}
            } catch (SQLException ex) {}
        }
    }

    // Tries to obtain an available open connection - returns null if none found
    private Connection getAvailOpenConnection(Boolean autoCommit)
    throws SQLException {
        Connection conn = null;
        // Loop until either an open connection or null is returned;
        // closed connections are dropped from the pool.
        while (true) {
            conn = getAvailConnection(autoCommit);
            if (conn == null || !conn.isClosed())
                return conn;
            // A closed connection is dropped from _connections only; getAvailConnection has
            // already taken it off the available queue or never put it there.
            if (this._connections.contains(conn))
                this._connections.remove(conn);
            // Satisfy anyone waiting...
            _latch.semPost();
            // Loop again looking for another candidate
        }
    }

    private Connection getAvailConnection(Boolean autoCommit) throws SQLException
    {
        JDBCConnection entry = null;
        JDBCConnection candidateEntry = null;

        // Before grabbing a connection, check the connection pool threshold
        // to ensure we send out a warning if needed when the number of
        // available connections is low:
        synchronized(this._connections) {
          checkConnPoolThreshold();
          checkWaitingThreadThreshold();
        }

        // Fast path for a pool at its limit with nothing available: the latch is reset so a caller
        // that goes on to wait blocks until a release or removal posts it.
        if ((_availableConnections.size()  == 0) && (_connections.size()   >= getMaxConnections()))
        {
            _latch.semReset();
            return null;
        }
        
        checkAndReportFailFastMode();

        // If there are no available connections, but the connections array
        // has not filled up yet, create a new one and return it.
        if (_availableConnections.size() == 0) {
            // The size check is repeated under the lock because another thread may have added a
            // connection since the unlocked check, which would otherwise push the pool past the
            // maximum.
            synchronized(_connections) {
                if (_connections.size() >= getMaxConnections()) {
                    _latch.semReset();
                    return null;
                }
                // Check for fail-fast mode and exit
                checkAndReportFailFastMode();

                entry = new JDBCConnection(this);
                this._connections.add(entry);
                // The new connection is marked in use and is never placed on the available queue,
                // because it goes straight to the caller.
                entry.setInUse();

                return entry;
            }
        } else if (autoCommit != null) {
            synchronized(_connections) {
                for (int i = 0; i < _connections.size(); i++) {
                    entry = _connections.get( i );
                    if (entry.isAvail()) {
                        // Store this candidate entry for later purposes
                        candidateEntry = entry;

                        // If have matching 'autoCommit' or this is the last entry, return it
                        if (autoCommit != null) {
                            if (entry.getAutoCommit() == autoCommit.booleanValue() || i >=_connections.size() - 1) {
                                entry.setInUse();
                                _availableConnections.remove( entry );
                                return entry;
                            }
                        }
                    }
                }
                // If there is a candidate entry, return it even though
                // its 'autoCommit' setting doesn't match
                if (candidateEntry != null) {
                    candidateEntry.setInUse();
                    _availableConnections.remove( candidateEntry );
                    return candidateEntry;
                }
            }

            // No available connection found; reset the latch so callers wait
            _latch.semReset();
            return null;
        } else if (_availableConnections.size() > 0) {
            // Get a connection from the available list.
            try {
                // remove() throws NoSuchElementException on an empty queue; that can happen here
                // because the size check above is not atomic with the removal.
                entry = _availableConnections.remove();
            } catch (NoSuchElementException noe) {
                // Another thread took the last available connection;
                // create a new one if the pool is not full.
            	checkAndReportFailFastMode();
                synchronized(_connections) {
                    if (_connections.size() >= getMaxConnections()) {
                        _latch.semReset();
                        return null;
                    }
                    //check again for fail-fast
                    checkAndReportFailFastMode();

                    entry = new JDBCConnection(this);
                    this._connections.add(entry);
                    entry.setInUse();

                    return entry;
                }
            }
            entry.setInUse();
            return entry;
        }
        
        // Not normally reached, since the branches above cover every queue size. It serves as a
        // fallback that creates a connection if the pool is not full.
        checkAndReportFailFastMode();

        synchronized(_connections) {
            if (_connections.size() >= getMaxConnections()) {
                _latch.semReset();
                return null;
            }
            //check again for fail-fast
            checkAndReportFailFastMode();

            entry = new JDBCConnection(this);
            this._connections.add(entry);
            entry.setInUse();

            return entry;
        }
    }

    public void close() throws SQLException
    {
        this.close(false, false);
    }

    public void close(boolean reinit) throws SQLException
    {
        this.close(reinit, false);
    }

    /**
     * Checks the threshold of the connection pool to see if it has been
     * reached.  If so, writes out a journal message; another one is written
     * when the threshold is cleared again.
     */
    private void checkConnPoolThreshold() {
        // A threshold of 0 disables the warning. CentralUsers pools are forced to 0 in the
        // constructor.
        if (getPoolThreshold() == 0) return; // Never send a warning if 0

        int threshold = 0;
        double pct = (double) getPoolThreshold() / 100;

        // The threshold is a percentage of the maximum size, rounded down with a floor of 1. For
        // example, 10 percent of 25 gives 2.5, truncated to 2; 3 percent of 25 gives 0.75, raised
        // to 1.
        threshold = (int) (getMaxConnections() * pct);
        if (threshold < 1) {
            threshold = 1;
        }

        // If the current number of available connections is equal to or less
        // than the threshold, write out a message, but only if we haven't
        // previously written out that we exceeded it
        if (_availableConnections.size() <= threshold) {

            // Only the transition is logged: one "exceeded" message when availability falls to the
            // threshold and one "cleared" message when it rises above it again.
            if (_connThresholdExceeded) return;

            _connThresholdExceeded = true;

            Object[] args = {"exceeded",
                             _availableConnections.size(),
                             _funcCfg.getName(),
                             _poolCfg.getName()};

            JournalLogger.logInfo(8,
                                  96,
                                  args);

        } else {
            if (!_connThresholdExceeded) {
                return; // We haven't been over the threshold
            }

            // We've crossed it previously, so reset the boolean and write
            // the journal message indicating we're no longer under the
            // threshold.
            Object[] args = {"cleared",
                             _availableConnections.size(),
                             _funcCfg.getName(),
                             _poolCfg.getName()};

            JournalLogger.logInfo(8,
                                  96,
                                  args);
            _connThresholdExceeded = false;
        }
    }
    
    private void checkWaitingThreadThreshold() {
    	if (getWaitingThread() == 0) return; // Never send a warning if 0
    	// The "exceeded" message is written on the first crossing and then at most once per
    	// _duration (5 minutes) while the count stays at or above the limit. The timer value 0
    	// means not currently exceeded.
    	if (_waiters >= getWaitingThread()) {
            if (_waitingThreadTimer == 0) {
                Object[] args = {"exceeded",
                                  _waiters,
                                 _funcCfg.getName(),
                                 _poolCfg.getName()};
                JournalLogger.logInfo(9,
                                       96,
                                       args);
                _waitingThreadTimer = System.currentTimeMillis();
            } else {
            	// Only runs when some caller reaches getAvailConnection, so the repeat interval is
            	// a minimum, not a schedule.
            	if (((System.currentTimeMillis()) - _waitingThreadTimer) >= _duration ) {
	                Object[] args = {"exceeded",
	                                  _waiters,
	                                 _funcCfg.getName(),
	                                 _poolCfg.getName()};
	                JournalLogger.logInfo(9,
	                                       96,
	                                       args);
	                
	                _waitingThreadTimer = System.currentTimeMillis();
            	}
            }
        } else {
            if (_waitingThreadTimer != 0) {
                Object[] args = {"cleared",
                                  _waiters,
                                 _funcCfg.getName(),
                                 _poolCfg.getName()};

                JournalLogger.logInfo(9,
                                       96,
                                       args);
                _waitingThreadTimer = 0;
            }
        }
    }

    // Close pool and all connections 
    public synchronized void close(boolean reinit, boolean test)
    throws SQLException
    {
        // Prevent threads from being able to return/receive connections.
        this.stop();

        // Start a thread to close all connections, if not already closed.
        List<JDBCConnection> conns = getConnections();
        ConnectionCloser closer = new ConnectionCloser(conns);
        closer.start();
        
        //removing all connections from the pool
        _connections.clear();
        _availableConnections.clear();
      
        // Only start and remove if it is not a test close.
        if (!test) {
            if (!reinit) {
                // A non-reinit close also unregisters the pool from the manager under the function
                // name. A reinit keeps the same pool object registered and restarts it empty.
                this._poolMgr.removeConnPool(this._funcCfg.getName());
            }
            this.start();
        }
    }
    
    public synchronized void addCacheStatement(String handle, Connection conn, Statement stmt)
    throws SQLException
    {   
        ((JDBCConnection)conn).addCacheStatement(handle, stmt);
    }
    
    public synchronized void removeCacheStatement(String handle, Connection conn)
    throws SQLException
    {
        ((JDBCConnection)conn).removeCacheStatement(handle);
    }
    
    public synchronized Statement getCacheStatement(String handle, Connection conn)
    throws SQLException
    {
        return ((JDBCConnection)conn).getCacheStatement(handle);
    }

    // Checks the connections list for any idle connections that can be closed
    // and moves them to the expired list.
    public void checkExpiredConnection() {
        // Iterate over a snapshot so that removals don't shift the indexes
        for (JDBCConnection entry : _connections) {
            if (entry.isExpired(getIdleTimeout())) {
                // An expired connection is taken out of both lists before being queued for
                // closing, so no caller can receive it while it is being closed.
                _connections.remove(entry);
                _availableConnections.remove(entry);
                _expiredConnections.add(entry);
            }
        }
    }

    // Closes all connections in the expired list
    public void closeExpiredConnection () {
        // Iterate over a snapshot so that removals don't shift the indexes
        for (JDBCConnection entry : _expiredConnections) {
            try {
                entry.close();
            }
            catch (SQLException sqle) {
            }
            _expiredConnections.remove(entry);
        }
    }

    public void reinitPool()
    throws SQLException
    {
        this.close(true);
    }

    // Returns the type of database to which this pool is connected
    public int getDBVendor() {
        return _dbVendor;
    }


    // Stores the database type to which this pool connects.
    void setDBVendor() throws SQLException {
        String dbName = "";

        Connection conn = null;
        try {
            // Get a connection from the pool.
            conn = this.getConnection();
            // With a wait time of 0, getConnection may return null if the pool is full. In that
            // case _dbVendor keeps its previous value; it starts at -1.
            if (conn != null) {
                // Get the database name and set the flag indicator
                dbName = conn.getMetaData().getDatabaseProductName().toUpperCase();

                if (dbName.indexOf("ORACLE") >= 0) {
                    _dbVendor = 1;
                }
                else if (dbName.indexOf("MICROSOFT SQL SERVER") >= 0) {
                    _dbVendor = 2;
                }
                else if (dbName.indexOf("SQL SERVER") >= 0 || dbName.indexOf("ADAPTIVE SERVER") >= 0) {
                    _dbVendor = 4;
                }
                else if (dbName.indexOf("DB2") >= 0) {
                    _dbVendor = 3;
                }
                else if (dbName.indexOf("DERBY") >= 0) {
                    _dbVendor = 0;
                }
            }
        }
        finally {
            if (conn != null) {
                this.releaseConnection(conn);
            }
        }
    }

    /**
	 * @return Returns the _testConnStatement.
	 */
	public String getTestConnStatement()
	{
		return _testConnStatement;
	}
	/**
	 * @param statement
	 *            The _testConnStatement to set.
	 */
	public void setTestConnStatement(String statement)
	{
		_testConnStatement = statement;
	}

	/**
     * Logs a message with the current thread id and time stamp
     */
    public static void log(String msg)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("JDBCPool> ");
        sb.append(new java.sql.Timestamp(System.currentTimeMillis()).toString());
        sb.append(" (tid=");
        sb.append(Thread.currentThread().hashCode());
        sb.append(") : ");
        sb.append(msg);
        System.out.println(sb.toString());
    }
    
    public void checkFailFastMonitor()
    {
        //Ensures that fail fast monitor is running and that the state is active.  If not, a new FailFastModeMonitor
        //will be started
        if (_failFastMonitor == null || (!_failFastMonitor.isAlive()) || !_failFastMonitor._state)
            initFailFastMonitor();
    }

    private synchronized void initFailFastMonitor()
    {
        _failFastMonitor = new FailFastModeMonitor(this);
        _failFastMonitor.setDaemon(true);
        _failFastMonitor.start();
    }
    
    CopyOnWriteArrayList<JDBCConnection> getConnections() 
    {
        return new CopyOnWriteArrayList<JDBCConnection>(_connections);
    }
    
    class FailFastModeMonitor extends Thread
    {
        private static final int DEFAULT_SWEEPER_INTERVAL = 2000;
        private boolean             _state = true;
        JDBCConnectionPool          _pool = null;
        int                         _iterationCount = 0;
    
        public FailFastModeMonitor(JDBCConnectionPool pool)
        {
            _pool = pool;
            _iterationCount = 0;
            _state = true;
        }
        
        public void shutdown()
        {
            _state = false;
        }
        
        @SuppressWarnings("static-access")
        public void run()
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            // Milliseconds to wait between attempts to reestablish the pool
            int sweepInterval = Integer.getInteger("watt.server.jdbc.failFast.sweeperInterval", DEFAULT_SWEEPER_INTERVAL);
            // Number of thread dumps written when entering and when leaving fail-fast mode
            int maxEnterFFDumps = Integer.getInteger("watt.server.jdbc.failFast.enterDumpCount", 0);
            int maxExitFFDumps = Integer.getInteger("watt.server.jdbc.failFast.exitDumpCount", 0);
            
            for(int i = 0; i < maxEnterFFDumps; i++)
            {
                try{
                    String threadDump = getThreadDump();
                    String fileNm = "JDBC_FailFastThreadDump_" + sdf.format(new Date(System.currentTimeMillis()))+"-"+i+".log";
                    Files.write(new File(fileNm), threadDump.getBytes("UTF-8"));
                    Thread.currentThread().sleep(500);
                }
                catch(InterruptedException in)
                {
                    break;
                }
                catch(Throwable t)
                {
                    t.printStackTrace();
                }
            }
            
            // Each pass sleeps, then tries to open a fresh connection. A throwing constructor is
            // swallowed by the catch below and the loop retries. Success reinitialises the pool
            // and leaves fail-fast mode.
            while (_state)
            {
                try
                {
                    
                    if (!_pool.isInFailFastMode())
                    {
                        _state = false;
                        break; // we are out of fail-fast mode
                    }
                    else
                    {
                        // Synchronising on this while sleeping holds the monitor's lock during the
                        // interval, so any other code synchronising on the monitor waits for it.
                        synchronized(this)
                        {
                            try
                            {
                                Thread.currentThread().sleep(sweepInterval);
                            }
                            catch(InterruptedException in)
                            {
                                _state = false;
                                break;
                            }
                        }
                        ++_iterationCount;

                        JDBCConnection entry = new JDBCConnection(_pool);

                        _pool.reinitPool();
                        // The new connection goes into _connections but not onto the available
                        // queue, so getAvailConnection never hands it out.
                        _connections.add(entry);
                        //then we have a connection so we can leave fail-fast mode
                        _pool.setInFailFastMode(false);
                        _state = false;
                    }
                }
                catch (Throwable e2) {}
            }
            
            for(int i = 0; i < maxExitFFDumps; i++)
            {
                try{
                    String threadDump = getThreadDump();
                    String fileNm = "JDBC_PostFailFastThreadDump_" + sdf.format(new Date(System.currentTimeMillis()))+"-"+i+".log";
                    Files.write(new File(fileNm), threadDump.getBytes("UTF-8"));
                    Thread.currentThread().sleep(100);
                }
                catch(InterruptedException in)
                {
                    break;
                }
                catch(Throwable t)
                {
                    t.printStackTrace();
                }
            }
        }
        
        public String getThreadDump() 
        {
            StringBuffer output = new StringBuffer();
            ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
            ThreadDumper dumper = new ThreadDumper();
            dumper.init(mxBean);
            output.append(dumper.getDumpHeader());
            //loop all thread ids
            long[] tIds = mxBean.getAllThreadIds();
            // print out thread stacks
            for (ThreadInfo tInfo : dumper.getThreadInfo(tIds)) {
                if (tInfo != null) {
                   output.append(dumper.getThreadHeader(tInfo));
                   output.append(dumper.getStackTrace(tInfo)); 
                }
            }
            return output.toString();
        }
             
    }
    
    class ThreadDumper
    {
        protected ThreadMXBean mxBean;
        
        public void init(ThreadMXBean mxBean)
        {
            this.mxBean = mxBean;
        }
        
        public String getDumpHeader()
        {
            StringBuffer buffer = new StringBuffer();
            getDumpHeader(buffer);
            return buffer.toString(); 
        }
        
        public String getStackTrace( ThreadInfo tInfo ) 
        {
            StringBuffer buffer = new StringBuffer();
            for( StackTraceElement frame : tInfo.getStackTrace() )
            {
                buffer.append("\tat ").append(frame.toString()).append('\n');
            }
            return buffer.toString();
        }
        
        public ThreadInfo[] getThreadInfo( long[] tIds )
        {
            return mxBean.getThreadInfo( tIds, Integer.MAX_VALUE ); 
        }
        
        public void getDumpHeader( StringBuffer buffer )
        {
            java.util.Properties props = System.getProperties();
   
            String jvmName           = props.getProperty("java.vm.name");
            String jvmBuildVersion   = props.getProperty("java.vm.version");
            String javaBuildInfo     = props.getProperty("java.vm.info");
   
            buffer.append("\nIntegration Server thread dump ");
            buffer.append(jvmName).append(" (").append(jvmBuildVersion).append(' ');
            buffer.append(javaBuildInfo).append("):\n");
            buffer.append(new java.util.Date()).append('\n');
        }
        public String getThreadHeader( ThreadInfo tInfo ) 
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append("\n\"").append(tInfo.getThreadName()).append("\"");
            buffer.append(" Id=").append(tInfo.getThreadId());
            buffer.append(" in ").append(tInfo.getThreadState());
            if( tInfo.isSuspended() ) 
            {
                buffer.append(" (suspended)");
                
            }
            if( tInfo.isInNative() )
            {
                buffer.append(" (running in native)");
            }
            buffer.append("\n");
            return buffer.toString();
        }
    }
    
    public boolean isInFailFastMode()
    {
        return _isInFailFastMode;
    }
    
    public void setInFailFastMode(boolean state)
    {
        _isInFailFastMode = state;
        // The listener is static and shared by all pools; each notification is keyed by function
        // name.
        if (_changeListener != null)
        {
            _changeListener.setFailFast(_funcCfg.getName(),state);
        }
    }

    private static IJDBCConnPoolChangeListener _changeListener = null;
    public static void registerJDBCConnPoolChangeListener(IJDBCConnPoolChangeListener changeListener)
    {
        _changeListener = changeListener;
    }
    
    public void refreshFunctionFailFastMode(boolean state)
    {
        if (_funcCfg != null)
        {
            _funcCfg.setFailFastMode(state);
            // Only disabling fail-fast mode clears the pool's current state. Enabling it just
            // allows the next connection failure to enter the mode.
            if (state == false)
            {
                if (isInFailFastMode() == true)
                {
                    //should clear from fail-fast mode
                    setInFailFastMode(state);
                }
            }
        }
    } 
    
    public void checkAndReportFailFastMode() throws SQLException
    {
        if (isInFailFastMode())
        {
            // "-99999" is passed as the SQLState of this exception.
            throw new SQLException("JDBC Function " + _funcCfg.getName() + " is in fail-fast mode; connection could not be established", "-99999");
        }
    }
    
    class ConnectionCloser extends Thread 
    {
        List<JDBCConnection> connections;
        
        ConnectionCloser(List<JDBCConnection> connections) 
        {
            this.connections = connections;
        }
        
        public void run() 
        {
            for (JDBCConnection conn: connections) 
            {
                // Connections currently lent out are not closed here. They are marked dirty
                // instead, and releaseConnection discards dirty connections when they come back.
                if (conn.isAvail()) {
                try {
                    //perform all close operations within this thread
                    conn.close();
                  
                  } catch(SQLException e) {
                    e.printStackTrace();
                  } 
                } else {
                    //set as dirty; conn.close() will be called when releaseConnection
                    //is called
                  conn.setDirtyConnection();
                }
            }
        }
    }
}
