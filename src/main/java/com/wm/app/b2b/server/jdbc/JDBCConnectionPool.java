/*
 * Pools DBConnection objects for one database URL, opening each either directly as a
 * JDBCConnection or through a DBConnectionFactoryIf, up to a maximum count. Callers take a
 * connection with getConnection and hand the same object back with releaseConnection; when every
 * connection is busy and the maximum is reached, getConnection blocks on a latched semaphore that
 * each release posts. The entry list and the available-count are shared by callers and by a daemon
 * ConnectionTimeoutMgr thread, and every change to them happens while synchronized on
 * _connections. The timeout thread periodically closes idle entries older than the expire time,
 * keeping at least the minimum count.
 */
package com.wm.app.b2b.server.jdbc;

import com.wm.app.b2b.server.DBConnection;
import com.wm.app.b2b.server.DBConnectionException;
import com.wm.app.b2b.server.DBConnectionFactoryIf;
import com.wm.app.b2b.server.JDBCConnection;
import com.wm.util.Config;
import com.wm.util.lifecycle.LifecycleListener;
import com.wm.util.lifecycle.LifecycleManager;

import java.util.Properties;
import java.util.Vector;

/**
 * this wrapper class over DBConnection provides connection pool management.
 */
public class JDBCConnectionPool {

    /**
     * Values of ConnectionEntry._state: AVAIL entries hold an idle connection, INUSE entries have
     * handed theirs out.
     */
    private final int AVAIL = 1; //available to use
    private final int INUSE = 2; //in use

    //configurables
    private int _maxConns = 1; //maximum number of connections
    /**
     * This many entries are opened eagerly in init, and the timeout thread prunes nothing while
     * the pool holds this many or fewer.
     */
    private int _minConns = 0; //minimum permanent connections;
    /**
     * Also sets how often the timeout thread wakes, through ConnectionTimeoutMgr.setIntervalTime.
     */
    private int _expireTime = 0; //expire time in millisecond
    /**
     * Counts entries in the AVAIL state; read and changed under the _connections lock.
     */
    private int _availConns = 0; //number of available connections

    private String _jdbcDriver = null;
    /**
     * When non-null, connections come from this factory with _args, and _jdbcDriver stays null
     * because the factory constructors never set it.
     */
    private DBConnectionFactoryIf _connFactory = null;
    private Object _args = null;
    private String _dbURL = null;
    private String _userid = null;
    private String _pswd = null;
    private Properties _props = null;

    private Vector _connections = new Vector(); //list of connection objects
    /**
     * getConnection waits on this when no connection can be had; getAvailConnection resets it
     * before returning null and each release posts it.
     */
    private LatchedSemaphore _latch = new LatchedSemaphore(true);

    private ConnectionTimeoutMgr _timeoutMgr = null;
    /**
     * Per-pool value from the static _handles counter, so the first pool gets 1, the next 2, and
     * so on.
     */
    private int _poolHandle = 0; //unique handle which identifies a pool
    private static int _handles = 0;

    /**
     * Normalized wait value passed to semWait in getConnection.
     */
    private static int _blockTimeout = -1;
    private static boolean _maintainMinimumConns = false;

    static {
        // The property maps as follows: -1 (the default) or any lower value becomes 0, an explicit
        // 0 becomes 1, and positive values are kept.
        _blockTimeout = Integer.parseInt(Config.getProperty("-1", "watt.server.db.blocktimeout"));
        // When true, the expiry loop stops removing once the pool shrinks to _minConns instead of
        // trimming every expired entry.
        _maintainMinimumConns = Boolean.valueOf(Config.getProperty("false", "watt.server.db.maintainminimum")).booleanValue();

        if (_blockTimeout == 0)
            _blockTimeout = 1;
        else if (_blockTimeout <= -1)
            _blockTimeout = 0;

    }

    /**
     * Properties.put rejects nulls, so a null userid or password throws NullPointerException here.
     */
    public JDBCConnectionPool(String jdbcDriver, String dbURL, String userid, String password,
                            int minconns, int maxconns, int expiretime)
                            throws DBConnectionException {
        _userid = userid;
        _pswd = password;
        _jdbcDriver = jdbcDriver;
        _dbURL = dbURL;
        _expireTime = expiretime;
        _props = new Properties();
        _props.put("user", userid);
        _props.put("password", password);
        init(maxconns, minconns);
    }

    public JDBCConnectionPool(String jdbcDriver, String dbURL, Properties props,
                            int minconns, int maxconns, int expiretime)
                            throws DBConnectionException {
        // The caller's Properties object is kept as the field itself and used for every new
        // connection.
        _userid = (String)props.get("user");
        _pswd = (String)props.get("password");
        _props = props;
        _jdbcDriver = jdbcDriver;
        _dbURL = dbURL;
        _expireTime = expiretime;
        init(maxconns, minconns);
    }

    public JDBCConnectionPool(DBConnectionFactoryIf connFactory, Object args,
                            String dbURL, String userid, String password,
                            int minconns, int maxconns, int expiretime)
                            throws DBConnectionException {
        _connFactory = connFactory;
        _args = args;
        _userid = userid;
        _pswd = password;
        _dbURL = dbURL;
        _expireTime = expiretime;
        _props = new Properties();
        _props.put("user", userid);
        _props.put("password", password);
        init(maxconns, minconns);
    }

    public JDBCConnectionPool(DBConnectionFactoryIf connFactory, Object args,
                            String dbURL, Properties props,
                            int minconns, int maxconns, int expiretime)
                            throws DBConnectionException {
        _connFactory = connFactory;
        _args = args;
        _userid = (String)props.get("user");
        _pswd = (String)props.get("password");
        _props = props;
        _dbURL = dbURL;
        _expireTime = expiretime;
        init(maxconns, minconns);
    }

    /**
     * Applies the connection limits, assigns the pool handle, opens the
     * minimum connections and starts the timeout manager.
     */
    private void init(int maxconns, int minconns)
                                throws DBConnectionException {
        // Both setters only raise the value from its field default (max 1, min 0), so init(5, 2)
        // gives max 5 and min 2, while init(0, -3) leaves max 1 and min 0.
        setMaxConnections(maxconns);
        setMinConnections(minconns);
        _poolHandle = getNextHandle();

        //initialize connections
        if (_minConns > 0) {
            // Each ConnectionEntry opens its connection in its constructor, so a database failure
            // here escapes the pool constructor as DBConnectionException.
            for (int i = 0; i < _minConns; i++)
                _connections.addElement(new ConnectionEntry());
            _availConns = _minConns;
        }

        initTimeoutMgr();
    }

    public String getUsername() {
        return _userid;
    }

    public String getPassword() {
        return _pswd;
    }

    public int getMaxConnections() {
        return _maxConns;
    }

    /**
     * Lower values are ignored; the maximum can only grow.
     */
    public void setMaxConnections(int m) {
        if (m > _maxConns)
            _maxConns = m;
    }

    public void setMinConnections(int m) {
        if (m > _minConns)
            _minConns = m;
    }

    public int getMinConnections() {
        return _minConns;
    }

    public int getExpireTime() {
        return _expireTime;
    }

    public String getJDBCDriver() {
        return _jdbcDriver;
    }

    public String getDBUrl() {
        return _dbURL;
    }

    public int size() {
        return _connections.size();
    }

    int availConns() {
        return _availConns;
    }

    public int getHandle() {
        return _poolHandle;
    }

    private synchronized int getNextHandle() {
        _handles++;
        return _handles;
    }

    /**
     * The expire time applies to the longest '_expireTime'
     */
    public void setExpireTime(int t) {
        // Only a longer time is accepted; the running timeout thread uses the recomputed interval
        // on its next wait.
        if (t > _expireTime) {
            _expireTime = t;
            _timeoutMgr.setIntervalTime();
        }
    }

    public synchronized DBConnection getConnection()
                                     throws DBConnectionException {
        DBConnection conn = null;

        // Retries after every wake-up because another caller may take the freed connection first;
        // an unsignaled latch after the wait ends the attempt with a timeout error.
        while ((conn = getAvailConnection()) == null) {
            try {
                _latch.semWait(_blockTimeout);
                if (!_latch.isSignaled())
                    throw new DBConnectionException("Timed out while waiting for next available connection");
            } catch (InterruptedException e) {
                throw new DBConnectionException("Interrupted while waiting for next available connection");
            }
        }

        //register lifecycle listener
        LifecycleListener listener = new JDBCLifecycleListener(conn);
        // releaseConnection unregisters a new JDBCLifecycleListener built for the same connection,
        // unless told to skip that step.
        LifecycleManager.registerLifecycleListener(listener);

        return conn;
    }

    public void releaseConnection(DBConnection conn, boolean close) {
        releaseConnection(conn, close, true);
    }

    /**
     * Passing false for handleLifecycle skips unregistering the listener.
     */
    public void releaseConnection(DBConnection conn, boolean close, boolean handleLifecycle) {
        //deregister lifecycle listener
        if (handleLifecycle) {
            LifecycleListener listener = new JDBCLifecycleListener(conn);
            LifecycleManager.unregisterLifecycleListener(listener);
        }

        synchronized (_connections) {
            boolean found = false;
            ConnectionEntry entry = null;
            for (int i = 0; i < _connections.size(); i++) {
                entry = (ConnectionEntry)_connections.elementAt(i);
                // Entries are matched by identity through the back-reference set in
                // createDBConnection; a connection already marked available is ignored, so a
                // second release does not raise _availConns again.
                if (entry == conn.getPooledEntry()) {
                    if (!entry.isAvail()) {
                        entry.setAvail();
                        // Closing drops the entry without adding to _availConns, which lowers the
                        // pool size so a waiter can open a fresh connection.
                        if (close) {
                            conn.close();
                            _connections.removeElement(entry);
                            if (debug) System.err.println("Release connection: close");
                        }
                        else {
                            // Stores the open connection back in the entry so the next
                            // giveAwayConnection reuses it.
                            entry.getBackConnection(conn);
                            _availConns++;
                            if (debug) System.err.println("Release connection: back to pool");
                        }
                        _latch.semPost(); //notify any waiting thread.
                        found = true;
                    }
                    break;
                }
            }
        }
    }

    private boolean debug = false;

    /**
     * gets an avail connection object from the pool: create a new connection
     * when there are no avail connections but the max number of connections
     * has not been reached. returns null when no connection is available,
     * e.g. when existing connections have hit the max number of granularity.
     */
    private DBConnection getAvailConnection() throws DBConnectionException {
        ConnectionEntry entry = null;

        // Starts a new timeout thread if the previous one has ended, for example after close shut
        // it down.
        checkTimeoutMgr();

        synchronized (_connections) {
            //first come first serve.
            if (_availConns == 0 && _connections.size() >= _maxConns) {
                if (debug) System.err.println("Wait for a connection");
                _latch.semReset();
                return null;
            }

            //add a new connection to pool?
            if (_availConns == 0) {
                if (debug) System.err.println("Create a new connection");
                entry = new ConnectionEntry();
                entry.setInUse();
                _connections.addElement(entry);
                return entry.giveAwayConnection();
            }

            //recycle a not in use connection
            //replace stale connections
            for (int i = 0; i < _connections.size(); i++) {
                entry = (ConnectionEntry)_connections.elementAt(i);
		
		//check if the connection has become stale, if it is
		//close it and create a new one to replace the stale.
		if(entry.isStale()) {
		   entry.getConnection().close();
		   entry = new ConnectionEntry();
		   _connections.setElementAt(entry,i);
		   
		   //fall through to use this connection below
		}

                if (entry.isAvail()) {
                    if (debug) System.err.println("Recycle a connection");
                    entry.setInUse();
                    // The guard keeps the count from going negative.
                    if (_availConns > 0) _availConns--;
                    return entry.giveAwayConnection();
                }
            }
        }//end sync

        // Reached when the count is positive yet the scan found no AVAIL entry; the caller then
        // waits as in the full case.
        _latch.semReset();
        return null;  //no available connection found
    }

    /**
     * Closes and removes all available connections; the timeout manager is
     * shut down once no connections remain.
     */
    public void close() throws DBConnectionException {
        // Only idle entries are closed; in-use entries stay until they are released.
        ConnectionEntry entry = null;
        synchronized (_connections) {
            // After a removal the loop steps i back, since the next entry has shifted into the
            // same slot.
            for (int i = 0; i < _connections.size(); i++) {
                entry = (ConnectionEntry)_connections.elementAt(i);
                if (entry.isAvail()) {
                    if (entry.getConnection() != null)
                        entry.getConnection().close();
                    _connections.removeElement(entry);
                    if (_availConns > 0) _availConns--;
                    //rewind to get next element
                    i--;
                }
            }

            //shutdown time expire timer thread
            if (_connections.size() == 0)
                _timeoutMgr.shutdown();
            else
                _minConns = 0; //let remaining connections expire
        }
    }

    private void checkTimeoutMgr() {
        if (_timeoutMgr != null && _timeoutMgr.isAlive())
            return;
        initTimeoutMgr();
    }

    private void initTimeoutMgr() {
        _timeoutMgr = new ConnectionTimeoutMgr();
        // As a daemon the thread does not keep the JVM running.
        _timeoutMgr.setDaemon(true);
        _timeoutMgr.start();
    }

    /**
     * Holds its DBConnection only while idle; giveAwayConnection clears the field until the
     * connection is given back.
     */
    public class ConnectionEntry {
        private int _state = AVAIL;
        private long _lastUsed = 0;
        private DBConnection _connection = null;

        /**
         * @exception DBConnectionException;
         */
        public ConnectionEntry() throws DBConnectionException {
            _state = AVAIL;
            _connection = createDBConnection();
        }

        private DBConnection createDBConnection()
                            throws DBConnectionException {
            DBConnection conn = null;

            if (_connFactory == null) {
                conn = new JDBCConnection(_dbURL,
                                        _props, _jdbcDriver);
            }
            else {
                conn = _connFactory.getConnection(_dbURL,
                                                _props,
                                                _args);
            }

            // These back-references let releaseConnection find the entry and pool for a returned
            // connection.
            conn.setPooledEntry(this);
            conn.setJDBCPool(JDBCConnectionPool.this);
            return conn;
        }

	private DBConnection getConnection() {
	    return _connection;
	}

        /**
         * @exception DBConnectionException;
         */
        public DBConnection giveAwayConnection()
                        throws DBConnectionException {
            DBConnection conn = _connection;
            _connection = null;

            //re-create?
            if (conn == null || conn.isClosed())
                conn = createDBConnection();
            return conn;
        }

	/**
         * get back connection
         */
        public void getBackConnection(DBConnection conn) {
            _connection = conn;
        }

        public boolean isAvail() {
            return (_state == AVAIL);
        }

        public void setInUse() {
            _state = INUSE;
        }

	public boolean isStale() {
            if (_connection != null)
		return _connection.isStale();
	    else
		return false;
        }

        /**
         * Stamps the release time that isExpired measures from.
         */
        public void setAvail() {
            _state = AVAIL;
            _lastUsed = System.currentTimeMillis();
        }

        public boolean isExpired() {
            // An entry never released keeps _lastUsed 0, so it counts as expired at once;
            // otherwise, with an expire time of 60000, an entry released at t is expired from
            // t+60000.
            long _dur = System.currentTimeMillis() - _lastUsed;
            if (isAvail() && (_dur >= _expireTime))
                return true;
            return false;
        }

    }//class: ConnectionEntry

    class ConnectionTimeoutMgr extends Thread {
        private int _interval = 0;
        private boolean _state = true;

        public ConnectionTimeoutMgr() {
           setIntervalTime();
        }

        public void shutdown() {
            _state = false;
        }

        public void setIntervalTime() {
            // Integer arithmetic: 60000 gives 60000 + 12000 = 72000 ms; an expire time of 0 gives
            // 0, and wait(0) blocks until notified.
            _interval = _expireTime + (_expireTime / 5);
        }

        public void run() {
            ConnectionEntry entry = null;

            while (_state == true) {
                synchronized (this) {
                    try {
                        wait(_interval);
                    }
                    catch (InterruptedException e) {
                    }
                }//end: sync

                synchronized (_connections) {
                    // Example: min 2 and four expired idle entries; with maintain-minimum off all
                    // four go, with it on the loop stops after two.
                    if (_connections.size() <= _minConns) continue;
                    for (int i = 0;
                        i < _connections.size() && !(_connections.size() <= _minConns && _maintainMinimumConns);
                        i++) {
                        entry = (ConnectionEntry)_connections.elementAt(i);
                        if (entry.isExpired()) {
                            _connections.removeElementAt(i);
                            // Steps back because removeElementAt shifted the next entry into slot
                            // i.
                            i--; //rewind pointer
                            if (_availConns > 0) _availConns--;
                            entry.getConnection().close();
                            if (debug) System.err.println("Pooled Connection expired");
                        }
                    }
                }//end: sync
            }//endwhile
        }//end: run
      }//class: ConnectionTimeoutMgr
}
