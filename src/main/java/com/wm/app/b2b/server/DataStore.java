/*
 * Stores IData values in the IS_DATASTORE table under a storage context and a storage key, and
 * guards access with distributed locks on contexts and keys. init must run first. It takes the
 * JDBC pool for the ISInternal alias, registers a DataStoreDBListener with the LockManager,
 * creates the row-id cache and starts the lock sweeper. Reads and writes take a key lock through
 * lock, which also places a shared context lock, and give both back through unlock; deleteContext
 * takes the context lock exclusively. Row ids found by context/key queries are cached in _rowIds,
 * so later select, update and delete can address a row by DATASTORE_ID. In most of the SQL methods
 * a failure drops the connection from the pool instead of releasing it.
 */
package com.wm.app.b2b.server;

import com.webmethods.sc.distributedlocking.Lock;
import com.webmethods.sc.distributedlocking.LockManager;
import com.webmethods.sc.distributedlocking.LockType;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.resources.B2BServMsgBundle;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataBinCoder;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All state is static, so one set of pool, lock manager, listener, cache and sweeper serves every
 * caller in the JVM.
 */
public class DataStore {
    /**
     * Starts true, but init replaces it with the pub.storage.debug system property (default
     * "false"), so stdout tracing is on before init and afterwards only when the property is true.
     */
    private static boolean _debug = true;

    public static final String WATT_SERVER_STORAGE_ADDKEYTOSTOREIFNOTPRESENT = "watt.server.storage.addKeyToStoreIfNotPresent";

    /**
     * Pool alias used by init and by createDistributedLockingTables when it releases its
     * connection; that method passes the same value as a literal when it gets the connection.
     */
    static final String DATASTORE_FN_ALIAS = "ISInternal";

    /**
     * Prepended by getLockHolder, so holders look like _DataStore_<sessionId>:<threadId>, or
     * _DataStore_<threadId> when there is no session.
     */
    private static final String LOCKHOLDER_PREFIX = "_DataStore_";

    //lock target types and max lengths of context and target names
    private static final int TARGETTYPE_CTX = 0;
    /**
     * getLockTarget only tests for TARGETTYPE_CTX, so this value, or any other, builds a
     * context_key target.
     */
    private static final int TARGETTYPE_KEY = 1;
    /**
     * Context names longer than this are mapped by shortenLongString before they are stored in
     * STORAGE_CONTEXT or placed in a key target; 255 - 225 = 30 characters stay for the underscore
     * and the key.
     */
    private static final int MAX_CTX_LENGTH = 225;
    private static final int MAX_TARGET_LENGTH = 255;

    /**
     * Passed to unlockContext: IMPLICIT, used for context locks that come with a key lock, keeps
     * an exclusive context lock held, while EXPLICIT releases whatever context lock is found
     * first.
     */
    private static final boolean IMPLICIT = true;
    private static final boolean EXPLICIT = false;

    /**
     * Supplies message text to JournalLogger.getString; the numeric pairs passed with it select
     * the message.
     */
    private static final ResourceBundle _bundle = new B2BServMsgBundle();
    /**
     * Set by init. While it is null the lock methods return early with false, null or 0, so before
     * init the data methods run without locking.
     */
    protected static LockManager _lockMgr;
    /**
     * Created lazily by startLockSweeper. lock revives it after every call when it is missing or
     * inactive, and shutdown cancels and interrupts it.
     */
    protected static LockSweeper _lockSweeper = null;

    /**
     * Null until init succeeds; each SQL method checks it first and throws IllegalStateException
     * while it is null.
     */
    private static IJDBCConnPool _connPool = null;

    /**
     * Maps the raw, unmapped context joined with the key to DATASTORE_ID. keyExists and select
     * fill it, select, update and delete read it, and delete and deleteContext remove entries.
     */
    private static ConcurrentHashMap<String, Integer> _rowIds = null;

    /**
     * Registered with the LockManager in init and passed the SQLExceptions that the SQL methods
     * catch; getDBListener hands it out.
     */
    private static DataStoreDBListener _dbListener = null;

    /**
     * Must run before the other methods: the SQL methods need _connPool, and keyExists, select,
     * update and delete use _rowIds, which is created only here. Calling it again replaces the
     * pool, the listener and the cache, so every cached id is dropped.
     */
    public static void init() throws Exception {
        // read the debug setting
        String debug = System.getProperty("pub.storage.debug", "false");
        // parseBoolean ignores case and treats anything other than "true" as false, so "TRUE"
        // turns tracing on and "yes" leaves it off.
        _debug = Boolean.parseBoolean(debug);

        // get the connection pool. if it isn't available, throws IllegalStateException
        _connPool = JDBCConnectionManager.getConnPool(DATASTORE_FN_ALIAS);
        // A null pool aborts init before the lock manager, listener or cache are set, so the store
        // stays unusable.
        if(_connPool == null) {
            String msg = JournalLogger.getString(
                    _bundle,
                    14,
                    48,
                    (Object[]) null
            );
            throw new IllegalStateException(msg);
        }
        // The listener stays registered with this lock manager until shutdown removes it.
        _lockMgr = LockManager.defaultInstance();

        _dbListener = new DataStoreDBListener();
        _lockMgr.setDatabaseConnectionListener(_dbListener);

        // a hash map of primary key ids keyed by STORAGE_CONTEXT + STORAGE_KEY
        _rowIds = new ConcurrentHashMap<String, Integer>();

        // On the first call startLockSweeper creates and starts the sweeper; on later calls it
        // only reactivates an inactive one.
        startLockSweeper();
    }

    /**
     * Assumes init has set _lockMgr; called before init, it fails with NullPointerException at
     * removeDatabaseConnectionListener. _lockSweeper stays non-null, so a later startLockSweeper
     * checks isActive on this cancelled sweeper instead of creating a new thread.
     */
    public static void shutdown() throws Exception {
        // stop the lock sweeper
        if(_lockSweeper != null) {
            _lockSweeper.cancel();
            // interrupt breaks the sweeper thread out of any sleep or wait it is blocked in.
            _lockSweeper.interrupt();
        }
        _lockMgr.removeDatabaseConnectionListener();
    }

    /*
     * Delete all data for a given storage context.
     * This will remove all rows in the database for the given context
     */
    public static int deleteContext(String context, int wait) throws Exception {
        // Fails before any locking when init has not supplied a pool; the same guard opens every
        // SQL method below.
        if(_connPool == null) {
            String msg = JournalLogger.getString(
                    _bundle,
                    14,
                    47,
                    (Object[]) null
            );
            throw new IllegalStateException(msg);
        }
        // Only null is rejected here. An empty context passes, then fails in getLockTarget with
        // IllegalArgumentException when the lock is taken.
        if(context == null) {
            String msg = JournalLogger.getString(
                    _bundle,
                    14,
                    50,
                    new Object[] { context }
            );
            throw new IllegalStateException(msg);
        }
        // Computed once, so the lock, the exclusivity check and the unlock in finally all use the
        // same session/thread holder.
        String holder = getLockHolder();
        // Becomes true only after exclusivity is confirmed, so finally unlocks only a lock this
        // call has verified; if lockContext throws, nothing is unlocked.
        boolean gotCtxLock = false;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String internalNm = context;
            // Only names longer than 225 characters are mapped. A 300-character context becomes
            // its first 209 characters, an underscore and its String.hashCode in decimal, at most
            // 209 + 1 + 11 = 221 characters. A 225-character name stays as it is.
            if(context.length() > MAX_CTX_LENGTH) {
                internalNm = shortenLongString(context, MAX_CTX_LENGTH);
                if(_debug) System.out.println("* mapped name: "+internalNm);
            }

            // get exclusive context lock
            lockContext(LockType.EXCLUSIVE, context, holder, wait);
            // lockContext promotes an existing shared lock of this holder without checking the
            // promotion's result, so the lock type is read back from the lock manager before any
            // rows are deleted.
            gotCtxLock = isContextLockExclusive(context, holder);
            if(!gotCtxLock) {
                String msg = JournalLogger.getString(
                        _bundle,
                        14,
                        56,
                        new Object[] { context }
                );
                throw new IllegalStateException(msg);
            }
            if(_debug) System.out.println("* deleteContext proceeding to delete");

            conn = _connPool.getConnection();
            // Binds the mapped name, because insert writes that value into STORAGE_CONTEXT.
            stmt = conn.prepareStatement("DELETE FROM IS_DATASTORE WHERE STORAGE_CONTEXT=?");
            stmt.setString(1, internalNm);
            int rows = stmt.executeUpdate();
            if(_debug) System.out.println("* deleted "+rows+" rows ");
            // clear cached rowIds for this context
            Set<String> keys = _rowIds.keySet();
            // Cache keys start with the raw context, so entries are matched by prefix against the
            // unmapped name. Removing entries while iterating the key set is allowed, because
            // ConcurrentHashMap iterators never throw ConcurrentModificationException.
            Iterator<String> iter = keys.iterator();
            while(iter.hasNext()) {
                String key = iter.next();
                if(key.startsWith(context)) {
                    _rowIds.remove(key);
                }
            }
            return rows;
        } catch (SQLException ex) {
            // This branch does not remove the connection, so finally returns it to the pool. conn
            // is still null here if getConnection itself failed.
            _dbListener.notifySQLError(conn, ex);
            throw ex;
        } catch(Throwable t) {
            // Any other failure drops the connection from the pool and nulls conn, so finally does
            // not release it as well.
            if(conn != null) {
                // don't return to pool if exception
                _connPool.removeConnection(conn);
                conn = null;
            }
            throw t;
        } finally {
            if(rs != null) rs.close();
            if(stmt != null) stmt.close();
            if(conn != null) _connPool.releaseConnection(conn);
            // release context locks in finally block
            if(_debug) System.out.println("* deleteContext in finally block");
            // EXPLICIT releases the context lock even though it is exclusive; an IMPLICIT release
            // would keep it held.
            if(gotCtxLock) unlockContext(context, holder, EXPLICIT);
        }
    }

    /*
     * Get a list of all storage contexts.
     * This is a list of distinct values in the database.
     */
    public static String[] getContexts() throws SQLException {
        if(_connPool == null) {
            String msg = JournalLogger.getString(
                    _bundle,
                    14,
                    47,
                    (Object[]) null);
            throw new IllegalStateException(msg);
        }

        ArrayList<String> contexts = new ArrayList<String>();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = _connPool.getConnection();
            // Returns the stored names, so a context longer than 225 characters comes back in its
            // shortened form rather than as the caller wrote it.
            stmt = conn.prepareStatement("SELECT UNIQUE STORAGE_CONTEXT FROM IS_DATASTORE");
            stmt.execute();
            rs = stmt.getResultSet();
            while(rs.next()) {
                contexts.add(rs.getString(1));
            }

            // An empty table gives null, not an empty array, so callers must check for null.
            if(contexts.size() > 0) {
                return contexts.toArray(new String[contexts.size()]);
            } else {
                return null;
            }
        } catch (SQLException e) {

            // Any SQL error drops the connection after notifying the listener. A null conn means
            // getConnection failed, and then the listener is not told.
            if(conn != null) {
                _dbListener.notifySQLError(conn, e);
                _connPool.removeConnection(conn);
                conn = null;
            }
            throw e;

        } catch(Throwable t) {
            if(conn != null) {
                // don't return to pool if exception
                _connPool.removeConnection(conn);
                conn = null;
            }
            // Other failures are wrapped, so apart from the IllegalStateException guards callers
            // only see SQLException.
            throw new SQLException(t);
        } finally {
            if(rs != null) rs.close();
            if(stmt != null) stmt.close();
            if(conn != null) _connPool.releaseConnection(conn);
        }
    }

    /*
     * Check if a context exists already in the database without loading it.
     * This will not create a context.
     */
    public static boolean contextExists(String context) throws SQLException {
        if(_connPool == null) {
            String msg = JournalLogger.getString(
                    _bundle,
                    14,
                    47,
                    (Object[]) null);
            throw new IllegalStateException(msg);
        }
        if(context == null) {
            String msg = JournalLogger.getString(
                    _bundle,
                    14,
                    50,
                    new Object[] { context });
            throw new IllegalStateException(msg);
        }
        // Maps long names the same way insert does, so the count matches rows written under the
        // shortened name.
        String internalNm = context;
        if(context.length() > MAX_CTX_LENGTH) {
            internalNm = shortenLongString(context, MAX_CTX_LENGTH);
            if(_debug) System.out.println("* mapped name: "+internalNm);
        }

        int count = 0;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = _connPool.getConnection();

            // Takes no lock, so the answer can change before the caller acts on it.
            stmt = conn.prepareStatement("SELECT COUNT(*) FROM IS_DATASTORE WHERE STORAGE_CONTEXT=?");
            stmt.setString(1, internalNm);

            stmt.execute();
            rs = stmt.getResultSet();

            // COUNT(*) without GROUP BY returns one row. If no row comes back anyway, count stays
            // 0 and the result is false.
            if(rs.next()) {
                count = rs.getInt(1);
            }

            if(count > 0) {
                return true;
            } else {
                return false;
            }
        } catch (SQLException e) {
            if(conn != null) {
                _dbListener.notifySQLError(conn, e);
                _connPool.removeConnection(conn);
                conn = null;
            }
            throw e;
        } catch(Throwable t) {
            if(conn != null) {
                // don't return to pool if exception
                _connPool.removeConnection(conn);
                conn = null;
            }
            throw new SQLException(t);
        } finally {
            if(rs != null) rs.close();
            if(stmt != null) stmt.close();
            if(conn != null) _connPool.releaseConnection(conn);
        }
    }

    /*
     * Get all keys for a given context.
     */
    public static String[] getKeys(String context) throws SQLException {
        if(_connPool == null) {
            String msg = JournalLogger.getString(
                    _bundle,
                    14,
                    47,
                    (Object[]) null);
            throw new IllegalStateException(msg);
        }
        if(context == null) {
            String msg = JournalLogger.getString(
                    _bundle,
                    14,
                    50,
                    new Object[] { context });
            throw new IllegalStateException(msg);
        }

        String internalNm = context;
        if(context.length() > MAX_CTX_LENGTH) {
            internalNm = shortenLongString(context, MAX_CTX_LENGTH);
            if(_debug) System.out.println("* mapped name: "+internalNm);
        }
        ArrayList<String> keys = new ArrayList<String>();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = _connPool.getConnection();

            // Keys come back as stored; the 225-character mapping applies only to the context.
            stmt = conn.prepareStatement("SELECT STORAGE_KEY FROM IS_DATASTORE WHERE STORAGE_CONTEXT=?");
            stmt.setString(1, internalNm);

            stmt.execute();
            rs = stmt.getResultSet();
            while(rs.next()) {
                keys.add(rs.getString(1));
            }
            // A context with no rows gives null rather than an empty array.
            if(keys.size() > 0) {
                return keys.toArray(new String[keys.size()]);
            } else {
                return null;
            }
        } catch (SQLException e) {
            if(conn != null) {
                _dbListener.notifySQLError(conn, e);
                _connPool.removeConnection(conn);
                conn = null;
            }
            throw e;
        } catch(Throwable t) {
            if(conn != null) {
                // don't return to pool if exception
                _connPool.removeConnection(conn);
                conn = null;
            }
            throw new SQLException(t);
        } finally {
            if(rs != null) rs.close();
            if(stmt != null) stmt.close();
            if(conn != null) _connPool.releaseConnection(conn);
        }
    }

    /*
     * Check if a key exists already in the database without loading it.
     * This will not create a key.
     */
    public static boolean keyExists(String context, String key) throws SQLException {
        if(_connPool == null) {
            String msg = JournalLogger.getString(
                    _bundle,
                    14,
                    47,
                    (Object[]) null);
            throw new IllegalStateException(msg);
        }
        if(context == null) {
            String msg = JournalLogger.getString(
                    _bundle,
                    14,
                    50,
                    new Object[] { context });
            throw new IllegalStateException(msg);
        }
        if(key == null) {
            String msg = JournalLogger.getString(
                    _bundle,
                    14,
                    50,
                    new Object[] { key });
            throw new IllegalStateException(msg);
        }
        if(_rowIds.contains(context+key)) {
            return true;
        }
        String internalNm = context;
        if(context.length() > MAX_CTX_LENGTH) {
            internalNm = shortenLongString(context, MAX_CTX_LENGTH);
            if(_debug) System.out.println("* mapped name: "+internalNm);
        }

        boolean rc = false;
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            conn = _connPool.getConnection();

            // Takes no lock, so another holder may insert or delete the row right after this
            // query.
            stmt = conn.prepareStatement("SELECT DATASTORE_ID FROM IS_DATASTORE WHERE STORAGE_CONTEXT=? AND STORAGE_KEY=?");
            stmt.setString(1, internalNm);
            stmt.setString(2, key);

            stmt.execute();
            rs = stmt.getResultSet();
            if(rs.next()) {
                // Caches the id under the raw context joined with the key, so later select, update
                // and delete on this pair can use the DATASTORE_ID form of their SQL.
                _rowIds.put(context+key, rs.getInt(1));
                rc = true;
            }
            return rc;
        } catch (SQLException e) {
            if(conn != null) {
                _dbListener.notifySQLError(conn, e);
                _connPool.removeConnection(conn);
                conn = null;
            }
            throw e;
        } catch(Throwable t) {
            if(conn != null) {
                // don't return to pool if exception
                _connPool.removeConnection(conn);
                conn = null;
            }
            throw new SQLException(t);
        } finally {
            if(rs != null) rs.close();
            if(stmt != null) stmt.close();
            if(conn != null) _connPool.releaseConnection(conn);
        }
    }

    /*
     * Get data for a context and key.  This returns an IData object
     * (key/value pairs) for the storage context and storage key.  The
     * row is locked with the supplied lock type before it is read.
     */
    public static IData select(String context, String key, LockType type, int wait) throws Exception {
        if(_connPool == null) {
            String msg = JournalLogger.getString(
                    _bundle,
                    14,
                    47,
                    (Object[]) null);
            throw new IllegalStateException(msg);
        }
        if(context == null) {
            String msg = JournalLogger.getString(
                    _bundle,
                    14,
                    50,
                    new Object[] { context });
            throw new IllegalStateException(msg);
        }
        if(key == null) {
            String msg = JournalLogger.getString(
                    _bundle,
                    14,
                    50,
                    new Object[] { key });
            throw new IllegalStateException(msg);
        }

        String internalNm = context;
        if(context.length() > MAX_CTX_LENGTH) {
            internalNm = shortenLongString(context, MAX_CTX_LENGTH);
            if(_debug) System.out.println("* mapped name: "+internalNm);
        }

        String sql = null;
        // A cached id selects by DATASTORE_ID. On a miss the context/key form runs, and the id it
        // returns is cached below.
        Integer id = _rowIds.get(context+key);
        if(id == null) {
            sql = "SELECT DATASTORE_ID,VALUE FROM IS_DATASTORE WHERE STORAGE_CONTEXT=? AND STORAGE_KEY=?";
            if(_debug) System.out.println("* select is using STORAGE_CONTEXT and STORAGE_KEY");
        } else {
            sql = "SELECT DATASTORE_ID,VALUE FROM IS_DATASTORE WHERE DATASTORE_ID=?";
            if(_debug) System.out.println("* select is using ISDATASTORE_ID of "+id);
        }
        // The lock is taken before a connection is opened. When a row is returned the caller keeps
        // this lock and must call unlock; the not-found and failure paths release it here.
        lock(type, context, key, wait);
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            conn = _connPool.getConnection();

            stmt = conn.prepareStatement(sql);
            if(id == null) {
                stmt.setString(1, internalNm);
                stmt.setString(2, key);
            } else {
                // vendor 4 binds the id as an int, all others as a string
                if(_connPool.getDBVendor() == 4) {
                    stmt.setInt(1, id);
                } else {
                    stmt.setString(1, id.toString());
                }
            }
            stmt.execute();
            rs = stmt.getResultSet();
            if(rs.next()) {
                int rowID = rs.getInt(1);
                // cache this record id
                if(id == null) {
                    // Only a cache miss adds an entry; on a hit the id is already cached.
                    _rowIds.put(context+key, rowID);
                }
                // get value from cursor
                byte [] bytes = rs.getBytes(2);
                // A null or empty VALUE, which update writes for a null IData, decodes to an empty
                // IData, so a null result from select means only that no row was found.
                if(bytes == null || bytes.length == 0) {
                    return IDataFactory.create();
                } else {
                    IDataBinCoder coder = new IDataBinCoder();
                    return coder.decodeFromBytes(bytes);
                }
            } else {
                // row not found, release locks
                unlock(context, key);
            }
        } catch(Throwable t) {
            // Any failure, SQL or not, drops the connection and releases the key and context locks
            // before rethrowing. notifySQLError receives a null conn if getConnection failed.
            if(t instanceof SQLException) {
                _dbListener.notifySQLError(conn, (SQLException) t);
            }
            if(conn != null) {
                // don't return to pool if exception
                _connPool.removeConnection(conn);
                conn = null;
            }
            unlock(context, key);
            throw t;
        } finally {
            if(rs != null) rs.close();
            if(stmt != null) stmt.close();
            if(conn != null) _connPool.releaseConnection(conn);
        }
        // Reached only when no row was found, after the locks have been released.
        return null;
    }

    /*
     * Insert a row into the database for the storage context and storage key
     * along with the data.
     */
    public static void insert(String context, String key, IData value) throws SQLException, IOException {
        if(_connPool == null) {
            String msg = JournalLogger.getString(
                    _bundle,
                    14,
                    47,
                    (Object[]) null);
            throw new IllegalStateException(msg);
        }
        if(context == null) {
            String msg = JournalLogger.getString(
                    _bundle,
                    14,
                    50,
                    new Object[] { context });
            throw new IllegalStateException(msg);
        }
        if(key == null) {
            String msg = JournalLogger.getString(
                    _bundle,
                    14,
                    50,
                    new Object[] { key });
            throw new IllegalStateException(msg);
        }
        IDataBinCoder coder = new IDataBinCoder();
        // Encoding happens before a connection is taken, so an encoding failure never touches the
        // pool.
        byte[] bytes = coder.encodeToBytes(value);
        String internalNm = context;
        if(context.length() > MAX_CTX_LENGTH) {
            internalNm = shortenLongString(context, MAX_CTX_LENGTH);
            if(_debug) System.out.println("* mapped name: "+internalNm);
        }

        // insert takes no lock and does not cache the new row's id; a later keyExists or select
        // fills the cache for this pair.
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement("INSERT INTO IS_DATASTORE (STORAGE_CONTEXT,STORAGE_KEY,VALUE,CTRL_INSERT_DT) VALUES(?,?,?,?)");
            stmt.setString(1, internalNm);
            stmt.setString(2, key);
            stmt.setBytes(3, bytes);
            // CTRL_INSERT_DT comes from the JVM clock; update stamps CTRL_UPDATE_DT the same way.
            stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            int rows = stmt.executeUpdate();
            if(_debug) System.out.println("* inserted "+rows+" rows ");
        } catch (SQLException e) {
            if(conn != null) {
                _dbListener.notifySQLError(conn, e);
                _connPool.removeConnection(conn);
                conn = null;
            }
            throw e;
        } catch(Throwable t) {
            if(conn != null) {
                // don't return to pool if exception
                _connPool.removeConnection(conn);
                conn = null;
            }
            throw new SQLException(t);
        } finally {
            if(stmt != null) stmt.close();
            if(conn != null) _connPool.releaseConnection(conn);
        }
    }

    /**
     * Replaces the VALUE of an existing row under an exclusive key lock. A null value stores SQL
     * NULL, which select later returns as an empty IData. If no row matches, zero rows change and
     * no error is raised; no row is created.
     */
    public static void update(String context, String key, IData value, int wait) throws Exception {
        if(_connPool == null) {
            String msg = JournalLogger.getString(
                    _bundle,
                    14,
                    47,
                    (Object[]) null);
            throw new IllegalStateException(msg);
        }
        if(context == null) {
            String msg = JournalLogger.getString(
                    _bundle,
                    14,
                    50,
                    new Object[] { context });
            throw new IllegalStateException(msg);
        }
        if(key == null) {
            String msg = JournalLogger.getString(
                    _bundle,
                    14,
                    50,
                    new Object[] { key });
            throw new IllegalStateException(msg);
        }
        String internalNm = context;
        if(context.length() > MAX_CTX_LENGTH) {
            internalNm = shortenLongString(context, MAX_CTX_LENGTH);
            if(_debug) System.out.println("* mapped name: "+internalNm);
        }

        byte[] bytes = null;
        if(value != null) {
            IDataBinCoder coder = new IDataBinCoder();
            bytes = coder.encodeToBytes(value);
        }
        Integer id = _rowIds.get(context+key);
        String sql = null;
        if(id == null) {
            sql = "UPDATE IS_DATASTORE SET VALUE=?,CTRL_UPDATE_DT=? WHERE STORAGE_CONTEXT=? AND STORAGE_KEY=?";
            if(_debug) System.out.println("* update is using STORAGE_CONTEXT and STORAGE_KEY");
        } else {
            sql = "UPDATE IS_DATASTORE SET VALUE=?,CTRL_UPDATE_DT=? WHERE DATASTORE_ID=?";
            if(_debug) System.out.println("* update is using DATASTORE_ID of "+id);
        }

        // If this holder still holds a shared key lock, for example from an earlier select, lock
        // promotes it instead of acquiring a second one.
        lock(LockType.EXCLUSIVE, context, key, wait);
        Connection conn = null;
        PreparedStatement stmt = null;

        try {
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement(sql.toString());
            if(bytes == null) {
                // setNull with Types.BINARY stores SQL NULL in the VALUE column when the value is
                // null.
                stmt.setNull(1, java.sql.Types.BINARY);
            } else {
                stmt.setBytes(1, bytes);
            }
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            if(id == null) {
                stmt.setString(3, internalNm);
                stmt.setString(4, key);
            } else {
                // Binds the id with setInt for every vendor, whereas select binds it as a string
                // for vendors other than 4.
                stmt.setInt(3, id);
            }

            int rows = stmt.executeUpdate();
            if(_debug) System.out.println("* updated "+rows+" row(s)");
        } catch(Throwable t) {
            if(t instanceof SQLException) {
                _dbListener.notifySQLError(conn, (SQLException) t);
            }
            if(conn != null) {
                // don't return to pool if exception
                _connPool.removeConnection(conn);
                conn = null;
            }
            throw t;
        } finally {
            if(stmt != null) stmt.close();
            if(conn != null) _connPool.releaseConnection(conn);
            // unlock releases every lock this holder has on the key target, including one left by
            // an earlier select, so select followed by update ends with the row unlocked whether
            // or not the update succeeded.
            unlock(context, key);
        }
    }

    /**
     * Removes one row under an exclusive key lock and releases the lock in finally. A missing row
     * deletes zero rows without error.
     */
    public static void delete(String context, String key, int wait) throws Exception {
        if(_connPool == null) {
            String msg = JournalLogger.getString(
                    _bundle,
                    14,
                    47,
                    (Object[]) null);
            throw new IllegalStateException(msg);
        }
        if(context == null) {
            String msg = JournalLogger.getString(
                    _bundle,
                    14,
                    50,
                    new Object[] { context });
            throw new IllegalStateException(msg);
        }
        if(key == null) {
            String msg = JournalLogger.getString(
                    _bundle,
                    14,
                    50,
                    new Object[] { key });
            throw new IllegalStateException(msg);
        }
        String internalNm = context;
        if(context.length() > MAX_CTX_LENGTH) {
            internalNm = shortenLongString(context, MAX_CTX_LENGTH);
            if(_debug) System.out.println("* mapped name: "+internalNm);
        }
        Integer id = _rowIds.get(context+key);
        String sql = null;
        if(id == null) {
            sql = "DELETE FROM  IS_DATASTORE WHERE STORAGE_CONTEXT=? AND STORAGE_KEY=?";
        } else {
            sql = "DELETE FROM  IS_DATASTORE WHERE DATASTORE_ID=?";
            // The cached id is evicted before the lock and the statement run, so even a failed
            // delete leaves no stale id; the next access uses the context/key query.
            _rowIds.remove(context+key);
        }

        lock(LockType.EXCLUSIVE, context, key, wait);
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement(sql);
            if(id == null) {
                stmt.setString(1, internalNm);
                stmt.setString(2, key);
            } else {
                stmt.setInt(1, id);
            }

            int rows = stmt.executeUpdate();
            if(_debug) System.out.println("* deleted "+rows+" rows ");
        } catch(Throwable t) {
            if(t instanceof SQLException) {
                _dbListener.notifySQLError(conn, (SQLException) t);
            }
            if(conn != null) {
                // don't return to pool if exception
                _connPool.removeConnection(conn);
                conn = null;
            }
            throw t;
        } finally {
            if(stmt != null) stmt.close();
            if(conn != null) _connPool.releaseConnection(conn);
            unlock(context, key);
        }
    }

    /*
     * Lock a row specified by a context and key using the supplied LockType,
     * holder (session or thread)  and a wait interval.
     */
    public static void lock(LockType type, String context, String key, int wait) throws Exception {
        if(_debug) System.out.println("* lock called: type="+type.getAbbrev()+", ctx="+context+", key="+key+", wait="+wait);

        // Without a lock manager the call does nothing, so the data methods proceed unlocked
        // before init.
        if(_lockMgr == null) return;

        boolean gotNewCtxLock = false;
        String holder = getLockHolder();
        // A null or empty key locks the whole context with the requested type. For EXCLUSIVE the
        // result is read back, because lockContext does not check the outcome of a promotion.
        if(key == null || key.length() == 0) {
            lockContext(type, context, holder, wait);
            if(type == LockType.EXCLUSIVE && !isContextLockExclusive(context, holder)) {
                String msg = JournalLogger.getString(
                        _bundle,
                        14,
                        55,
                        (Object[]) null
                );
                throw new IllegalStateException(msg);
            }
            return;
        }

        // for key locks, also place a SHARED context lock
        gotNewCtxLock = lockContext(LockType.SHARED, context, holder, wait);

        String target = getLockTarget(TARGETTYPE_KEY, context, key);
        try {
            if(_debug) System.out.println("* acquiring lock: type="+type.getAbbrev()+", target="+target+", holder="+holder+", wait="+wait);

            // The holder includes the session and the thread, so only the same thread of the same
            // session finds its earlier lock here.
            Lock lock = getExistingLock(holder, target);
            if(lock == null) {
                // no existing lock for holder, get a new lock
                lock = _lockMgr.acquireLock(type, target, holder, wait);
                // if lock request is denied, throw
                if(lock == null) {
                    if(_debug) System.out.println("* Can't aquire "+type+" lock on "+target+" for "+holder);
                    String msg = JournalLogger.getString(
                            _bundle,
                            14,
                            51,
                            (Object[]) null
                    );
                    throw new IllegalStateException(msg);
                }
                if(_debug && lock != null) System.out.println("* acquired "+lock.getType()+" lock "+lock.getTargetId()+" for "+holder);
            } else {
                // found existing lock; validate it
                if(_debug) System.out.println("* lock found:  id=" + lock.getLockId() + ", type=" + lock.getType() + ", target=" + lock.getTargetId());
                if(type == LockType.SHARED) {
                    // both exclusive and shared are ok.
                    if(_debug) System.out.println("* shared lock found for requested target & holder");
                    // The key lock already exists, so the context lock newly taken for this call
                    // is given back and the context lock count stays the same.
                    if(gotNewCtxLock) unlockContext(context, holder, IMPLICIT);
                    return;
                }
                // need an exclusive, but found shared
                if(!lock.getType().equals(LockType.EXCLUSIVE)) {
                    // promote shared to exclusive
                    if(_debug) System.out.println("* existing lock needs to be promoted");
                    // promoteLock returns null when the exclusive lock cannot be had within wait.
                    // The call then fails, and the catch below gives back any context lock this
                    // call took.
                    if(_lockMgr.promoteLock(lock, wait) == null) {
                        String msg = JournalLogger.getString(
                                _bundle,
                                14,
                                55,
                                (Object[]) null
                        );
                        throw new IllegalStateException(msg);
                    }
                    if(gotNewCtxLock) unlockContext(context, holder, IMPLICIT);
                    return;
                }
                if(_debug) System.out.println("* exclusive lock found for requested target & holder");
                // exclusive lock already exists
                if(gotNewCtxLock) unlockContext(context, holder, IMPLICIT);
            }
        } catch(Exception e) {
            // The key test always passes here, because null and empty keys returned earlier; only
            // a context lock that this call acquired is released.
            if(key != null && key.length() > 0 && gotNewCtxLock) {
                // unlock the context lock on exception
                unlockContext(context, holder, IMPLICIT);
            }
            throw e;
        } finally {
            // restart lock sweeper if necessary
            if(_lockSweeper == null || !_lockSweeper.isActive()) {
                // This runs on success and on failure, so any key lock attempt revives a missing
                // or inactive sweeper.
                startLockSweeper();
            }
        }
    }

    /*
     * Lock a context.
     */
    private static boolean lockContext(LockType type, String context, String holder, int wait) throws Exception {
        if(_debug) System.out.println("* lockContext called: type="+type.getAbbrev()+", ctx="+context+", wait="+wait);

        if(_lockMgr == null) return false;
        // The result is true when this call acquired a lock, either a first lock or an extra
        // shared lock next to an existing shared one. It is false when an existing exclusive lock
        // was reused or a shared one was promoted. Callers use it to decide whether to give the
        // context lock back.
        boolean gotNewLock = false;

        String target = getLockTarget(TARGETTYPE_CTX, context, null);
        Lock lock = getExistingLock(holder, target);
        if(lock == null) {
            lock = _lockMgr.acquireLock(type, target, holder, wait);
            gotNewLock = true;
            // if lock request is denied, throw
            if(lock == null) {
                if(_debug) System.out.println("* Can't aquire "+type+" context lock on "+target+" for "+holder);
                String msg = JournalLogger.getString(
                        _bundle,
                        14,
                        51,
                        (Object[]) null
                );
                throw new IllegalStateException(msg);
            }
            if(_debug && lock != null) System.out.println("* acquired "+lock.getType()+" context lock "+lock.getTargetId()+" for "+holder);
        } else {
            // found existing lock; validate that it can be used
            if(_debug) System.out.println("* context lock found:  id=" + lock.getLockId() + ", type=" + lock.getType() + ", target=" + lock.getTargetId());
            if(type == LockType.SHARED) {
                // both exclusive and shared are ok.
                if(lock.getType().equals(LockType.EXCLUSIVE)) {
                    if(_debug) System.out.println("* exclusive context lock found for requested target & holder.");
                } else {
                    if(_debug) System.out.println("* shared context lock found for requested target & holder. getting another.");
                    lock = _lockMgr.acquireLock(type, target, holder, wait);
                    gotNewLock = true;
                }
            } else {
                // need an exclusive, but check if it already exists
                if(lock.getType().equals(LockType.EXCLUSIVE)) {
                    if(_debug) System.out.println("* exclusive context lock found for requested target & holder");
                } else {
                    // promote shared to exclusive
                    if(_debug) System.out.println("* existing context lock needs to be promoted");
                    // The promoted lock replaces the local reference, but gotNewLock stays false,
                    // so callers treat it as not acquired by this call.
                    lock = _lockMgr.promoteLock(lock, wait);
                }
            }
        }
        return gotNewLock;
    }

    /**
     * Reads back this holder's first context lock. The result is false when there is no lock, when
     * it is shared, or when there is no lock manager.
     */
    private static boolean isContextLockExclusive(String context, String holder) throws Exception {
        if(_lockMgr == null) return false;

        String target = getLockTarget(TARGETTYPE_CTX, context, null);
        Lock lock = getExistingLock(holder, target);
        if(lock == null) {
            return false;
        } else {
            // found existing lock; validate that it can be used
            if(lock.getType().equals(LockType.EXCLUSIVE)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /*
     * Release all locks for a given context and key on this thread.
     */
    public static void unlock(String context, String key) throws Exception {
        if(_debug) System.out.println("* unlock called: ctx="+context+" key="+key);

        if(_lockMgr == null) return;
        String holder = getLockHolder();

        int count = 0;
        // A null or empty key counts as a context unlock and releases one context lock of any
        // type.
        if(key == null || key.length() == 0) {
            unlockContext(context, holder, EXPLICIT);
            return;
        }
        String target = getLockTarget(TARGETTYPE_KEY, context, key);
        // Releases every lock this holder has on the key target, however many lock calls produced
        // them, and then releases at most one context lock.
        count = _lockMgr.releaseLocksByHolder(holder, target);
        if(_debug) System.out.println("* unlock released "+count+" locks on "+target+" for holder "+holder);
        // for key locks, also release the context lock
        unlockContext(context, holder, IMPLICIT);
    }

    /*
     * Release the first lock held by the holder on the given context.
     */
    private static void unlockContext(String context, String holder, boolean implicit) throws Exception {
        if(_lockMgr == null) return;
        String target = getLockTarget(TARGETTYPE_CTX, context, null);
        Lock[] locks = _lockMgr.listLocksForTargetAndHolder(target, holder);
        // Only the first listed lock is considered: the loop returns on its first pass, either
        // keeping the lock (implicit and exclusive) or releasing it. With no locks the loop does
        // nothing.
        for(Lock lock : locks) {
            // if an exclusive lock already exists, all we need to do is keep it held
            if(implicit && lock.getType() == LockType.EXCLUSIVE) return;
            _lockMgr.releaseLock(lock);
            if(_debug) System.out.println("* unlockContext released lock on "+target+" for holder "+holder);
            return;
        }
    }

    /*
     * Get list of current datastore locks for a given holder. If no holder is
     * specified, returns all locks.
     */
    public static IData[] listLocksByHolder(String holder) throws ServiceException {
        // Returns null, not an empty array, when nothing is locked or there is no lock manager.
        if(_lockMgr == null) return null;
        Lock[] locks = null;
        if(holder == null || holder.length() == 0) {
            locks = _lockMgr.listLocks();
        } else {
            locks = _lockMgr.listLocksByHolder(holder);
        }
        // format output list of locks
        if(locks == null || locks.length == 0) {
            return null;
        } else {
            return formatLockList(locks);
        }
    }

    /**
     * DataStore targets are either the context alone (context locks) or context_key (key locks),
     * as built by getLockTarget.
     */
    public static IData[] listLocksForTarget(String target) throws ServiceException {
        if(_lockMgr == null) return null;
        Lock[] locks = null;
        if(target == null || target.length() == 0) {
            locks = _lockMgr.listLocks();
        } else {
            locks = _lockMgr.listLocksForTarget(target);
        }
        // format output list of locks
        if(locks == null || locks.length == 0) {
            return null;
        } else {
            return formatLockList(locks);
        }
    }

    private static IData[] formatLockList(Lock[] locks) {
        // build the array of locks for return
        ArrayList<IData> list = new ArrayList<IData>();

        for (int i=0; i<locks.length; i++) {
            IData idata = IDataFactory.create();
            IDataCursor cur = idata.getCursor();
            cur.insertAfter("id", locks[i].getLockId());
            cur.insertAfter("target", locks[i].getTargetId());
            cur.insertAfter("holder", locks[i].getLockHolder());
            // Any type other than SHARED is reported as "EXCLUSIVE".
            cur.insertAfter("type", locks[i].getType()==LockType.SHARED ? "SHARE" : "EXCLUSIVE");
            cur.insertAfter("count", locks[i].getShareCount());
            cur.insertAfter("time", locks[i].getLockTime());
            cur.destroy();
            list.add(idata);
        }
        int size = list.size();
        if(size > 0) {
            return list.toArray(new IData[size]);
        }
        // Reached only for an empty input, which both callers already turn into null.
        return null;
    }

    /*
     * Releases any locks matching the supplied holder
     */
    public static int releaseLocksByHolder(String holder) {
        // Null or empty holders release nothing and return 0. Unlike the two-argument call in
        // unlock, this releases the holder's locks on every target.
        if(_lockMgr == null || (holder == null || holder.length() <= 0)) return 0;
        return _lockMgr.releaseLocksByHolder(holder);
    }

    /*
     * Releases any locks matching the supplied lock id.  Returns true
     * if a lock exists and is released.
     */
    public static boolean releaseLockById(String id) {
        boolean released = false;
        if(_lockMgr == null || (id == null)) return released;

        // Looking the id up first lets the result tell an unknown id (false) apart from a released
        // lock (true).
        Lock lock = _lockMgr.lookupLock(id);
        if(lock != null) {
            _lockMgr.releaseLock(id);
            released = true;
        }
        return released;
    }

    /**
     * Strings shorter than maxLength come back unchanged, while a string of exactly maxLength
     * characters is also rewritten. With maxLength 255 the result keeps 239 characters, adds '_'
     * and a hashCode of up to 11 characters, at most 251 in total.
     */
    private static String shortenLongString(String longString, final int maxLength)
    {
        // if string is too long, shorten it and append the long string's hash
        if (longString.length() < maxLength) {
            return longString;
        }

        final int cutoff = maxLength - 16;
        final StringBuffer shortString = new StringBuffer();
        shortString.append(longString.substring(0, cutoff));
        shortString.append('_');

        // appending the hash keeps shortened names apart
        shortString.append(Integer.toString(longString.hashCode()));
        return shortString.toString();
    }

    /*
     * Gets the lock holder identifier based on the current Session, if available.
     * If there is no Session available, uses thread id.
     */
    private static final String getLockHolder() {
        // With a session the holder is sessionId:threadId, otherwise just the thread id. Two
        // threads of one session therefore hold separate locks, and a lock can be released through
        // unlock only from the thread that took it.
        String lockHolder = null;
        Session ssn = InvokeState.getCurrentSession();
        if (ssn != null) {
            StringBuffer sb = new StringBuffer();
            sb.append(ssn.getSessionID());
            sb.append(':');
            sb.append(Long.toString(Thread.currentThread().getId()));
            lockHolder = sb.toString();
        } else {
            lockHolder = Long.toString(Thread.currentThread().getId());
        }
        StringBuffer sb = new StringBuffer(LOCKHOLDER_PREFIX);
        sb.append(lockHolder);
        // Boolean.getBoolean reads the system property on each call. Truncation happens after the
        // thread id is appended, so a long session id can cut off part or all of the thread id.
        boolean limitHolderLength = Boolean.getBoolean("watt.server.storage.lock.restriction");
        if(limitHolderLength && sb.length() > 60) {
            // if restricted, limit holder length to 60.
            sb.setLength(60);
        }
        return sb.toString();
    }

    /*
     * Gets the lock target identifier based on the supplied context and key tokens.
     * The context token value is limited to a length that allows for the key to be
     * appended and still keep the entire target in a length less than or equal to
     * the max target length.
     */
    private static final String getLockTarget(int type, String context, String key) {
        // Null and empty contexts both raise IllegalArgumentException; this is how lock and
        // deleteContext fail on an empty context.
        if(context == null || context.length() == 0) {
            throw new IllegalArgumentException("context cannot be null");
        }
        if(type == TARGETTYPE_CTX) {
            return shortenLongString(context, MAX_TARGET_LENGTH);
        }
        final StringBuffer target = new StringBuffer();
        // Example: a 300-character context shrinks to at most 221 characters, plus '_' and a
        // 40-character key gives up to 262, and the outer call then cuts this to 239 characters,
        // an underscore and a hash.
        target.append(shortenLongString(context, MAX_CTX_LENGTH));
        target.append('_');
        target.append(key);
        return shortenLongString(target.toString(), MAX_TARGET_LENGTH);
    }

    /**
     * Returns only the first matching lock; callers read its type to choose between reuse,
     * promotion and a new acquire. It does not check _lockMgr, and every caller checks it first.
     */
    private static Lock getExistingLock(String holder, String target) {
        if(holder == null || target == null) {
            throw new IllegalArgumentException("Both holder and target must be supplied.");
        }
        Lock[] locks = _lockMgr.listLocksForTargetAndHolder(target, holder);
        if( locks.length > 0 ) {
            if(_debug) System.out.println("* found lock on "+target+" for "+holder);
            return locks[0];
        } else {
            if(_debug) System.out.println("* no lock found on "+target+" for "+holder);
        }
        return null;
    }

    /*
     * Creates the distributed locking tables managed by LockManager on the
     * internal connection. SQL errors are logged.
     */
    public static void createDistributedLockingTables() {
        // Works without init: it takes its own connection from JDBCConnectionManager instead of
        // _connPool, logs an SQLException instead of throwing it, and ignores failures while
        // releasing. A null connection skips table creation without any message.
        Connection conn = null;
        try {
            conn = JDBCConnectionManager.getConnection("ISInternal");
            if(conn != null) {
                // initDerbyTables builds the lock manager's tables over this connection.
                LockManager.initDerbyTables(conn);
            }
        } catch(SQLException sqle) {
            JournalLogger.logError(2, 14, new Object[] { sqle.getLocalizedMessage() });
        } finally {
            if(conn != null) {
                try { JDBCConnectionManager.releaseConnection(DATASTORE_FN_ALIAS, conn); } catch(Exception e) {}
            }
        }
    }

    /**
     * Returns null before init.
     */
    public static DataStoreDBListener getDBListener() {
        return _dbListener;
    }

    /**
     * Creates and starts the sweeper once; after that an inactive sweeper is reactivated rather
     * than replaced, so the field never holds a second LockSweeper.
     */
    private static void startLockSweeper() {
        if(_lockSweeper == null) {
            _lockSweeper = new LockSweeper();
            _lockSweeper.start();
        } else if(!_lockSweeper.isActive()) {
            _lockSweeper.activate();
        }
    }
}
