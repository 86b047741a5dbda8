package com.wm.app.b2b.server;

import com.wm.app.b2b.server.jdbc.JDBCConnectionPoolMgr;
import com.wm.app.b2b.server.jdbc.JDBCLifecycleListener;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.lifecycle.LifecycleListener;
import com.wm.util.lifecycle.LifecycleManager;

import java.util.Properties;
import java.util.Vector;

/**
 * Hands out DB connections, pooled either per session or at server level.
 */
public class DBConnectionManager
{
    protected static final boolean debug = false;
    protected static Values    gConnectionPool;
    protected static DBConnectionFactoryIf gAlternateFactory;
    protected static boolean   initialized = false;

    // statistics
    protected static int poolDrawAttempt = 0;
    protected static int poolDrawOk = 0;
    protected static int cacheHit = 0;
    protected static int totalJDBC = 0;
    protected static int totalAlternate = 0;

    protected static JDBCConnectionPoolMgr globalPool;


    /**
     * Runs once per process; later calls return at once because initialized is set at the end.
     * Pooling mode comes from watt.server.db.connectionCache and the optional factory from
     * watt.server.db.provider.
     */
    public static void init()
    {
        if (initialized)
            return;

        // Check watt.server.db.connectionCache for pooling mode
        String mode = Config.getProperty("watt.server.db.connectionCache");
        // An unset property, "true" or "session" all select per-session pooling; "server" selects
        // the global pool; any other value disables both, so every draw creates a fresh
        // connection.
        if(mode == null || mode.equalsIgnoreCase("true") || 
           mode.equalsIgnoreCase("session")) {

            // pooling on a session basis
            gConnectionPool = new Values();
            globalPool = null;

        } else if (mode.equalsIgnoreCase("server")) {

            // pooling on a global basis
            globalPool = JDBCConnectionPoolMgr.create();
            gConnectionPool = null;

        } else {

            gConnectionPool = null;
            globalPool = null;
        }

        // Check watt.server.db.provider to see if a DBConnectionFactoryIf is desired
        gAlternateFactory = null;
        String provider = Config.getProperty("watt.server.db.provider");
        if (provider != null) {
            try {
                JournalLogger.logDebugPlus(1, 5, 3, provider);
                // The provider class is loaded through the server class loader; a class that does
                // not implement DBConnectionFactoryIf is ignored and leaves no alternate factory.
                Class c = ServerClassLoader.getCurrent().forName(provider); 
                Class c2 = DBConnectionFactoryIf.class;
                if (c2.isAssignableFrom(c)) {
                    gAlternateFactory = (DBConnectionFactoryIf) c.newInstance(); 
                    // A factory whose init() returns false is discarded, so JDBC is used as if no
                    // provider were set.
                    if (!gAlternateFactory.init()) 
                        gAlternateFactory = null;
                }
            } catch (ClassNotFoundException ignore) {
                JournalLogger.logDebugPlus(1, 7, 3, provider);
            } catch (InstantiationException e) {
                JournalLogger.logDebugPlus(1, 6, 3, e.getMessage());
            } catch (IllegalAccessException e) {
                JournalLogger.logDebugPlus(1, 6, 3, e.getMessage());
            }
        }

        // If not using server-level pooling, start the reaper
        if (gConnectionPool != null)
            Reaper.init();

        // Set last, so a failure while reading config leaves the manager uninitialized and a later
        // call retries.
        initialized = true;
    }


    // only used for session pooled connections
    private static Values getSessionSubPool(String id)
    {
        // Returns null when session pooling is off or id is null; otherwise creates an empty
        // sub-pool for a new session id on first use.
        Values pool = null;
        if(gConnectionPool != null && id != null) {
            pool = (Values)gConnectionPool.get(id);
            if (pool == null) {
                pool = new Values();
                gConnectionPool.put(id, pool);
            }
        }
        return pool;
    }


    /**
     * The password is not part of the key, so two draws for the same url and user share one cached
     * connection. Example: url "u", user "a" gives "{url}u;{user}a"; a null user gives "{url}u".
     */
    private static String getSessionPoolKey(String url, String user)
    {
        StringBuffer s = new StringBuffer("{url}");
        s.append(url);
        if (user != null) s.append(";{user}").append(user);
        return s.toString();
    }


    /**
     * Obtain a connection from a pool.
     * If there is no pool yet for the requested specified, it will be created.
     * @param url Name of source
     * @param user User name
     * @param password User password
     * @param which Connection factory or driver name 
     * @return DBConnection to be used for the source specified
     */
    public static DBConnection getConnection(String url, String user, String password, Object which) throws DBConnectionException
    {
        return getConnection(url, user, password, which, null);
    }



    /**
     * Obtain a connection from a pool.
     * If there is no pool yet for the requested specified, it will be created.
     * @param url Name of source
     * @param user User name
     * @param password User password
     * @param which Connection factory or driver name 
     * @param sid Session id
     * @return DBConnection to be used for the source specified, null if not currently available
     */
    public static DBConnection getConnection(String url, String user, String password, Object which, String sid) throws DBConnectionException
    {
        // Defaults of min 0, max 1 and timeout 0 apply only when server-level pooling creates a
        // new pool.
        return getConnection(url, user, password, which, sid, 0, 1, 0);
    }


    /**
     * Obtain a connection from a pool.
     * If there is no pool yet for the requested specified, it will be created.
     * @param url Name of source
     * @param user User name
     * @param password User password
     * @param which Connection factory or driver name 
     * @param sid Session id
     * @param min minimum connections
     * @param max maximum connections
     * @param timeout connection expiration time
     * @return DBConnection to be used for the source specified, null if not currently available
     */
    public static DBConnection getConnection(String url, String user, String password, Object which, String sid, int min, int max, int timeout) throws DBConnectionException
    {
        if (globalPool != null) {
            // using server level pooling
            int handle = getConnectionHandle(url, user, password, which, min, max, timeout);
            // A negative handle means no driver name or url was given, and the caller gets null
            // instead of an exception.
            if (handle < 0) {
                return null;
            } else {
                return globalPool.getConnection(handle);
            }
        } else {
            return getConnection_Session(url, user, password, which, sid);
        }   
    }


    /**
     * Obtain a connection from a pool.
     * If there is no pool yet for the requested specified, it will be created.
     * @param url Name of source
     * @param props Connection properties
     * @param which Connection factory or driver name 
     * @param sid Session id
     * @param min minimum connections
     * @param max maximum connections
     * @param timeout connection expiration time
     * @return DBConnection to be used for the source specified, null if not currently available
     */
    public static DBConnection getConnection(String url, Properties props, Object which, String sid, int min, int max, int timeout) throws DBConnectionException
    {
        if (globalPool != null) {
            // using server level pooling
            int handle = getConnectionHandle(url, props, which, min, max, timeout);
            if (handle < 0) {
                return null;
            } else {
                return globalPool.getConnection(handle);
            }
        } else {
            return getConnection_Session(url, props, which, sid);
        }   
    }


    /**
     * Obtain a handle to a global pool, creating the pool if it does not exist yet.
     * @param url Name of source
     * @param props Connection properties
     * @param which Connection factory or driver name 
     * @param min minimum connections
     * @param max maximum connections
     * @param timeout connection expiration time
     * @return pool handle, -1 if driver or url is missing
     */
    private static int getConnectionHandle (String url, Properties props, Object which, int min, int max, int timeout) throws DBConnectionException
    {
        int handle = -1;
        // Only a String counts as a driver name; any other kind of which yields -1 here, even when
        // it names a factory.
        String driver = (which instanceof String ? (String)which : null);

        if (driver == null || driver.length() == 0 ||  url == null || url.length() == 0) {
            return handle;
        }
        
        // Verify that the connection pool exists. If not, initialize one.
        handle = globalPool.getConnPoolHandle (driver, url, props);
        // An existing pool for the same driver, url and properties is reused, and the min, max and
        // timeout of this call are then ignored.
        if (handle > -1)
            return handle;

        // With an alternate factory configured, new global pools are built through it rather than
        // through the JDBC driver.
        if (gAlternateFactory != null) {
            // Caller-provided connection pool
            handle = globalPool.createConnectionPool(gAlternateFactory, which, url, props, min, max, timeout);
        } else {
            // JDBC driver interface
            handle = globalPool.createConnectionPool(driver, url, props, min, max, timeout);
        }
        return handle;
    }


    /**
     * Obtain a handle to a global pool, creating the pool if it does not exist yet.
     * @param url Name of source
     * @param user User name
     * @param password User password
     * @param which Connection factory or driver name 
     * @param min minimum connections
     * @param max maximum connections
     * @param timeout connection expiration time
     * @return pool handle, -1 if driver or url is missing
     */
    private static int getConnectionHandle (String url, String user, String password, Object which, int min, int max, int timeout) throws DBConnectionException
    {
        int handle = -1;
        String driver = (which instanceof String ? (String)which : null);

        if (driver == null || driver.length() == 0 ||  url == null || url.length() == 0) {
            return handle;
        }
        
        handle = globalPool.getConnPoolHandle (driver, url, user, password);
        if (handle > -1)
            return handle;

        if (gAlternateFactory != null) {
            // Caller-provided connection pool
            handle = globalPool.createConnectionPool(gAlternateFactory, which, url, user, password, min, max, timeout);
        } else {
            // JDBC driver interface
            handle = globalPool.createConnectionPool(driver, url, user, password, min, max, timeout);
        }
        return handle;
    } 


    /** 
     * Obtain a connection from session pool.
     * If there is no pool yet for the requested specified, it will be created.
     * @param url DBConnection url
     * @param user user name
     * @param password user password
     * @param which connection factory or driver class name 
     * @param id Session id 
     * @return DBConnection to be used for the source specified
     */
    private static DBConnection getConnection_Session(String url, String user, String password, Object which, String id) throws DBConnectionException
    {
        DBConnection conn = null;
        boolean newConn = false;
        Values subpool = null;
        String key = null;

        // Counted before the url check, so attempts can exceed successful draws.
        poolDrawAttempt++;

        if(url == null)
            throw new DBConnectionException("No DB URL specified");

        // Lazy initialization lets callers draw a connection without calling init first.
        if(!initialized)
            init();

        // If the connection qualifies for reuse, look for it in the pool
        if(id != null) {

            subpool = getSessionSubPool(id);
            key = getSessionPoolKey(url, user);
            conn = (subpool != null) ? (DBConnection)subpool.get(key) : null;

            // closed but not removed, drop it
            if (conn instanceof JDBCConnection && ((JDBCConnection)conn).isClosed()) {
                subpool.remove(key);
                LifecycleListener ll = new JDBCLifecycleListener(conn);
                LifecycleManager.unregisterLifecycleListener(ll);
                conn = null;
            }

            if(conn != null) cacheHit++;
        }

        // Create a new connection
        if (conn == null && gAlternateFactory != null) {
            // Caller-provided connection 
            conn = gAlternateFactory.getConnection(url, user, password, which);
            if (conn != null) {
                newConn = true;
                totalAlternate++;
            }
        }

        if (conn == null ) {
            // JDBC driver is used by default
            String dbdriver = (String)which;
            conn = new JDBCConnection(url, user, password, dbdriver);
            newConn = true;
            totalJDBC++;
        }

        // Add the NEW connection to the pool (if there is one)
        if (subpool != null && newConn)
            subpool.put(key, conn);

        poolDrawOk++;

        // register the connection for lifecycle cleanup
        LifecycleListener ll = new JDBCLifecycleListener(conn);
        LifecycleManager.registerLifecycleListener(ll);
        return conn;
    }


    /** 
     * Obtain a connection from session pool
     * @param url DBConnection url
     * @param props connection properties
     * @param which connection factory or driver class name 
     * @param id Session id 
     * @return DBConnection to be used for the source specified
     */
    private static DBConnection getConnection_Session(String url, Properties props, Object which, String id) throws DBConnectionException
    {
        DBConnection conn = null;
        boolean newConn = false;
        Values subpool = null;
        String key = null;

        // User and password come from the "user" and "password" properties, and the user forms
        // part of the session pool key as in the other overload.
        String user = (String) props.get ("user");
        String password = (String) props.get ("password");

        poolDrawAttempt++;

        if(url == null)
            throw new DBConnectionException("No DB URL specified");

        if(!initialized)
            init();

        // If the connection qualifies for reuse, look for it in the pool
        if(id != null) {

            subpool = getSessionSubPool(id);
            key = getSessionPoolKey(url, user);
            conn = (subpool != null) ? (DBConnection)subpool.get(key) : null;

            // closed but not removed, drop it
            if (conn instanceof JDBCConnection && ((JDBCConnection)conn).isClosed()) {
                subpool.remove(key);
                LifecycleListener ll = new JDBCLifecycleListener(conn);
                LifecycleManager.unregisterLifecycleListener(ll);
                conn = null;
            }

            if(conn != null) cacheHit++;
        }


        // Create a new connection
        if (conn == null && gAlternateFactory != null) {
            // Caller-provided connection 
            conn = gAlternateFactory.getConnection(url, props, which);
            if (conn != null) {
                newConn = true;
                totalAlternate++;
            }
        }
        
        if (conn == null ) {
            // JDBC driver is used by default
            String dbdriver = (String)which;
            conn = new JDBCConnection(url, props, dbdriver);
            newConn = true;
            totalJDBC++;
        }

        // Add the NEW connection to the pool (if there is one)
        if (subpool != null && newConn)
            subpool.put(key, conn);

        poolDrawOk++;

        // register the connection for lifecycle cleanup
        LifecycleListener ll = new JDBCLifecycleListener(conn);
        LifecycleManager.registerLifecycleListener(ll);
        return conn;
    }



    public static void returnConnection(DBConnection conn)
    {
        returnConnection(conn, false);
    }

    /**
     * Give back a connection when it is no longer actively used by a service
     * @param conn The connection to give back
     * @param remove Whether the connection is removed from the global pool
     */
    public static void returnConnection(DBConnection conn, boolean remove)
    {
        // A null conn goes down the session path, where conn.getUrl() would fail.
        if (globalPool != null && conn != null)
            conn.releaseConnection(remove);
        else
            returnConnection_Session(conn);
    }


    /**
     * Remove a connection from the current session's pool and close it
     * @param conn The connection to close
     */
    private static void returnConnection_Session(DBConnection conn)
    {
        // The connection is removed from the current session's sub-pool and closed, not kept for
        // reuse; if no session is current it is only closed.
        String url = conn.getUrl();
        String user = conn.getUser();
        String id = getSessionPoolKey(url, user);

        Session s = Service.getSession();
        String sok = (s != null) ? s.getSessionID() : null;
        Values  sSubPool = (sok != null) ? getSessionSubPool(sok) : null;

        if (sSubPool != null) sSubPool.remove(id);

        LifecycleListener ll = new JDBCLifecycleListener(conn);
        LifecycleManager.unregisterLifecycleListener(ll);
        conn.close();
    }


    /**
     * Return all connections for the specified Session 
     */
    public static int returnAllConnections(String id) 
    {
        // Returns -1 when the session has no sub-pool, otherwise the number of connections closed,
        // which may be 0.
        int count = -1;
        Values sSubPool = (id != null) ? getSessionSubPool(id) : null;

        if (sSubPool != null) {

            count++;
            String keys[] = sSubPool.getValueKeys();

            if (keys  != null) {
                for (int i=0; i < keys.length; i++) {
                    // Removing by each key while walking the key array empties the sub-pool; the
                    // sub-pool itself remains in gConnectionPool.
                    DBConnection conn = (DBConnection)sSubPool.remove(keys[i]);
                    LifecycleListener ll = new JDBCLifecycleListener(conn);
                    LifecycleManager.unregisterLifecycleListener(ll);
                    conn.close();
                    count++;
                }
            }
        }

        return count;
    }


    public static void getConnectionInfo(Values report)
    {
        // In server mode only the pool manager's report is written; the draw counters are not
        // included.
        if (globalPool != null) {
            globalPool.getConnectionInfo(report);
            return;
        } else {
            getConnectionInfo_session(report);
        }
    }


    public static void getConnectionInfo_session(Values report)
    {
        if (gAlternateFactory != null)
            report.put("$dbAlternateFactory", gAlternateFactory.getClass().getName());

        // statistics collection
        report.put("$dbPoolDrawAttempt", Integer.toString(poolDrawAttempt));
        report.put("$dbPoolDrawOK", Integer.toString(poolDrawOk));
        report.put("$dbCacheHit", Integer.toString(cacheHit));
        report.put("$dbTotalJDBC", Integer.toString(totalJDBC)); 
        report.put("$dbTotalAlternate", Integer.toString(totalAlternate)); 

        // session-level connection info
        if (gConnectionPool != null) {
            String skeys[] = gConnectionPool.getValueKeys();
            Values connections = new Values();
            if (skeys  != null) {
                for (int i=0; i < skeys.length; i++) {
                    Values pool = (Values) gConnectionPool.get(skeys[i]);
                    Vector connlist = new Vector();
                    String ckeys[] = pool.getValueKeys();
                    if (ckeys  != null) {
                        for (int j=0; j < ckeys.length; j++) {
                            DBConnection c = (DBConnection) pool.get(ckeys[j]);
                            Values v = new Values();
                            v.put("url", c.getUrl());
                            v.put("user", c.getUser());
                            v.put("class", c.getClass().getName());
                            connlist.addElement(v);
                        }
                    }
                    // Each session id maps to an array of url, user and class entries, one per
                    // cached connection.
                    Values list[] = new Values[connlist.size()];
                    connlist.copyInto(list);
                    connections.put(skeys[i], list);
                }
            }
            report.put("$dbConnections", connections);
        }
    }  


    /**
     * Release the connections of sessions that are no longer current.
     */ 
    public static void reapConnections()
    {
        // Runs the sweep at once on the calling thread; when the reaper failed to start, instance
        // is null and this throws.
        if (gConnectionPool != null)
            Reaper.instance.run();
    }


    /**
     * Is the global connection pool being used?
     * @return boolean, true if connection pooling at the system level is being used
     */
    public static boolean useGlobalPool()
    {
        return (globalPool != null ? true : false);
    }

    /**
     * delete given connection specs on script unload
     */ 
    public void removeAllConnection (String url, String user, String password, String driverClass) throws DBConnectionException
    {
        if (globalPool != null) {
            // Uses the same driver, url, user and password lookup as getConnectionHandle, so the
            // specs must match those used to create the pool.
            int handle = globalPool.getConnPoolHandle(driverClass, url, user, password);
            globalPool.removeConnPool(handle);
        }
    }


    /**
     * return connection to pool 
     */
    public void releaseConnection (DBConnection conn) throws DBConnectionException
    {
        if (globalPool != null && conn != null)
            conn.releaseConnection(false);
    }


    /**
     * Scheduled task that releases the connections of sessions that are no longer current
     */
    private static class Reaper implements Runnable
    {
        /**
         * Set by init(); stays null when the scheduled task could not be created.
         */
        protected static Runnable instance = null;


        protected Reaper()
        {
            String value = Config.getProperty("watt.server.clientTimeout");
            // A missing or non-numeric watt.server.clientTimeout throws here, which init() catches
            // and logs.
            long timeout = Long.parseLong(value);
            // Starts at once and repeats every timeout*120*1000 ms; a timeout of 10 gives
            // 1,200,000 ms, or 20 minutes.
            Scheduler.scheduleTask("DB Session Sweeper", this, 0L, timeout*120*1000L);
        }


        /**
         * Synchronized so the scheduled run and a direct reapConnections() call do not sweep at
         * the same time.
         */
        public synchronized void run()
        {
            JournalLogger.logDebugPlus(5, 2, 3);
            String keys[] = gConnectionPool.getValueKeys();
            for (int i=0; i < keys.length; i++) {
                // A session that is no longer current has all its connections closed and its
                // sub-pool removed from gConnectionPool.
                if (!StateManager.isCurrent(keys[i])) {
                    JournalLogger.logDebugPlus(3, 1, 3, keys[i]);
                    returnAllConnections(keys[i]);
                    gConnectionPool.remove(keys[i]);
                }
            }
        }


        protected static void init()
        {
            try {
                instance = new Reaper();
            }
            catch (Exception e) {
                instance = null;
                JournalLogger.logError(3, 3, e.getMessage());
            }
        }
    }
}
