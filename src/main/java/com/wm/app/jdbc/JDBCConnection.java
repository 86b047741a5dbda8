package com.wm.app.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * A connection of a JDBC connection pool: the database connection it was opened with (by the
 * pool's driver, URL and user), whether it is lent out or available, when it was last used (for
 * the idle timeout), whether it is dirty (to be discarded when it comes back) and the statements
 * cached on it by handle. close() closes the database connection itself; a user of the pool
 * gives the connection back through the pool instead.
 */
public class JDBCConnection implements Connection {

    private final JDBCConnectionPool pool;
    private final Connection physical;
    /**
     * These three are volatile so the pool's unlocked checks (isAvail, isDirty, isExpired) see
     * changes made by the thread that lends or returns the connection.
     */
    private volatile boolean avail = true;
    private volatile boolean dirty;
    /**
     * Starts at creation, so a connection that is never lent out still expires once the idle
     * timeout has passed since it was opened.
     */
    private volatile long lastUsed = System.currentTimeMillis();
    /**
     * A HashMap is not thread safe: every access to it holds the lock on this connection.
     */
    private final Map<String, Statement> statements = new HashMap<String, Statement>();

    public JDBCConnection(JDBCConnectionPool pool) throws SQLException {
        this.pool = pool;
        // A failure to connect throws out of the constructor, so no wrapper exists without a
        // database connection.
        this.physical = DriverManager.getConnection(pool.getUrl(), pool.getUserid(), pool.getPassword());
        // Each new connection starts in the pool's auto-commit mode; the isolation level is set
        // only when the pool has one, otherwise the driver default stays.
        physical.setAutoCommit(pool.isAutoCommit());
        if (pool.isIsolationLevelSet())
            physical.setTransactionIsolation(pool.getIsolationLevel());
    }

    public JDBCConnectionPool getPool() {
        return pool;
    }

    /** The database connection underneath. */
    public Connection getPhysicalConnection() {
        return physical;
    }

    public boolean isAvail() {
        return avail;
    }

    /** Marks the connection available again (given back to the pool). */
    public void setAvail() {
        avail = true;
        // Idle time is counted from the moment the connection comes back, not from when it was
        // lent.
        lastUsed = System.currentTimeMillis();
    }

    /** Marks the connection lent out. */
    public void setInUse() {
        avail = false;
        lastUsed = System.currentTimeMillis();
    }

    public boolean isDirty() {
        return dirty;
    }

    /** The connection is discarded instead of reused when it comes back. */
    public void setDirtyConnection() {
        dirty = true;
    }

    /** True when the connection has been available and unused longer than the idle timeout (ms). */
    public boolean isExpired(int idleTimeout) {
        // A lent connection never expires, and a timeout of 0 or less turns expiry off. Example:
        // with a timeout of 60000 and a return at t, the connection expires only after t + 60000
        // (strictly greater).
        return avail && idleTimeout > 0 && System.currentTimeMillis() - lastUsed > idleTimeout;
    }

    public synchronized void addCacheStatement(String handle, Statement stmt) {
        // A second statement under the same handle replaces the first in the map; the map holds
        // one statement per handle.
        statements.put(handle, stmt);
    }

    public synchronized void removeCacheStatement(String handle) throws SQLException {
        // An unknown handle does nothing; a cached statement is closed as well as removed.
        Statement s = statements.remove(handle);
        if (s != null)
            s.close();
    }

    public synchronized Statement getCacheStatement(String handle) {
        // Null when nothing is cached under the handle.
        return statements.get(handle);
    }

    /** Closes the cached statements and the database connection. */
    public void close() throws SQLException {
        // Only the cache work holds the lock; the database connection is closed after the lock is
        // released.
        synchronized (this) {
            for (Statement s : statements.values()) {
                try {
                    s.close();
                } catch (SQLException e) {
                    // the connection goes anyway
                }
            }
            statements.clear();
        }
        physical.close();
    }

    public boolean isClosed() throws SQLException {
        return physical.isClosed();
    }

    /**
     * Never throws: a failure marks the connection dirty, so the pool discards it on return, and
     * the pool's configured mode is reported instead.
     */
    public boolean getAutoCommit() {
        try {
            return physical.getAutoCommit();
        } catch (SQLException e) {
            dirty = true;
            return pool.isAutoCommit();
        }
    }

    /**
     * From here on, every call passes straight to the database connection. Statements made through
     * these methods are not cached; only addCacheStatement puts a statement in the cache.
     */
    public <T> T unwrap(java.lang.Class<T> a0) throws java.sql.SQLException {
        return physical.unwrap(a0);
    }

    public boolean isReadOnly() throws java.sql.SQLException {
        return physical.isReadOnly();
    }

    public boolean isValid(int a0) throws java.sql.SQLException {
        return physical.isValid(a0);
    }

    public boolean isWrapperFor(java.lang.Class<?> a0) throws java.sql.SQLException {
        return physical.isWrapperFor(a0);
    }

    public int getHoldability() throws java.sql.SQLException {
        return physical.getHoldability();
    }

    public int getNetworkTimeout() throws java.sql.SQLException {
        return physical.getNetworkTimeout();
    }

    public int getTransactionIsolation() throws java.sql.SQLException {
        return physical.getTransactionIsolation();
    }

    public java.lang.String getCatalog() throws java.sql.SQLException {
        return physical.getCatalog();
    }

    public java.lang.String getClientInfo(java.lang.String a0) throws java.sql.SQLException {
        return physical.getClientInfo(a0);
    }

    public java.lang.String getSchema() throws java.sql.SQLException {
        return physical.getSchema();
    }

    public java.lang.String nativeSQL(java.lang.String a0) throws java.sql.SQLException {
        return physical.nativeSQL(a0);
    }

    public java.sql.Array createArrayOf(java.lang.String a0, java.lang.Object[] a1) throws java.sql.SQLException {
        return physical.createArrayOf(a0, a1);
    }

    public java.sql.Blob createBlob() throws java.sql.SQLException {
        return physical.createBlob();
    }

    public java.sql.CallableStatement prepareCall(java.lang.String a0) throws java.sql.SQLException {
        return physical.prepareCall(a0);
    }

    public java.sql.CallableStatement prepareCall(java.lang.String a0, int a1, int a2) throws java.sql.SQLException {
        return physical.prepareCall(a0, a1, a2);
    }

    public java.sql.CallableStatement prepareCall(java.lang.String a0, int a1, int a2, int a3) throws java.sql.SQLException {
        return physical.prepareCall(a0, a1, a2, a3);
    }

    public java.sql.Clob createClob() throws java.sql.SQLException {
        return physical.createClob();
    }

    public java.sql.DatabaseMetaData getMetaData() throws java.sql.SQLException {
        return physical.getMetaData();
    }

    public java.sql.NClob createNClob() throws java.sql.SQLException {
        return physical.createNClob();
    }

    public java.sql.PreparedStatement prepareStatement(java.lang.String a0) throws java.sql.SQLException {
        return physical.prepareStatement(a0);
    }

    public java.sql.PreparedStatement prepareStatement(java.lang.String a0, int a1) throws java.sql.SQLException {
        return physical.prepareStatement(a0, a1);
    }

    public java.sql.PreparedStatement prepareStatement(java.lang.String a0, int a1, int a2) throws java.sql.SQLException {
        return physical.prepareStatement(a0, a1, a2);
    }

    public java.sql.PreparedStatement prepareStatement(java.lang.String a0, int a1, int a2, int a3) throws java.sql.SQLException {
        return physical.prepareStatement(a0, a1, a2, a3);
    }

    public java.sql.PreparedStatement prepareStatement(java.lang.String a0, int[] a1) throws java.sql.SQLException {
        return physical.prepareStatement(a0, a1);
    }

    public java.sql.PreparedStatement prepareStatement(java.lang.String a0, java.lang.String[] a1) throws java.sql.SQLException {
        return physical.prepareStatement(a0, a1);
    }

    public java.sql.SQLWarning getWarnings() throws java.sql.SQLException {
        return physical.getWarnings();
    }

    public java.sql.SQLXML createSQLXML() throws java.sql.SQLException {
        return physical.createSQLXML();
    }

    public java.sql.Savepoint setSavepoint() throws java.sql.SQLException {
        return physical.setSavepoint();
    }

    public java.sql.Savepoint setSavepoint(java.lang.String a0) throws java.sql.SQLException {
        return physical.setSavepoint(a0);
    }

    public java.sql.Statement createStatement() throws java.sql.SQLException {
        return physical.createStatement();
    }

    public java.sql.Statement createStatement(int a0, int a1) throws java.sql.SQLException {
        return physical.createStatement(a0, a1);
    }

    public java.sql.Statement createStatement(int a0, int a1, int a2) throws java.sql.SQLException {
        return physical.createStatement(a0, a1, a2);
    }

    public java.sql.Struct createStruct(java.lang.String a0, java.lang.Object[] a1) throws java.sql.SQLException {
        return physical.createStruct(a0, a1);
    }

    public java.util.Map<java.lang.String, java.lang.Class<?>> getTypeMap() throws java.sql.SQLException {
        return physical.getTypeMap();
    }

    public java.util.Properties getClientInfo() throws java.sql.SQLException {
        return physical.getClientInfo();
    }

    public void abort(java.util.concurrent.Executor a0) throws java.sql.SQLException {
        physical.abort(a0);
    }

    public void clearWarnings() throws java.sql.SQLException {
        physical.clearWarnings();
    }

    public void commit() throws java.sql.SQLException {
        physical.commit();
    }

    public void releaseSavepoint(java.sql.Savepoint a0) throws java.sql.SQLException {
        physical.releaseSavepoint(a0);
    }

    public void rollback() throws java.sql.SQLException {
        physical.rollback();
    }

    public void rollback(java.sql.Savepoint a0) throws java.sql.SQLException {
        physical.rollback(a0);
    }

    /**
     * Changes the database connection only. Nothing in this class restores the pool's mode when
     * the connection is given back; the same holds for the isolation level, catalog and read-only
     * setters.
     */
    public void setAutoCommit(boolean a0) throws java.sql.SQLException {
        physical.setAutoCommit(a0);
    }

    public void setCatalog(java.lang.String a0) throws java.sql.SQLException {
        physical.setCatalog(a0);
    }

    public void setClientInfo(java.lang.String a0, java.lang.String a1) throws java.sql.SQLClientInfoException {
        physical.setClientInfo(a0, a1);
    }

    public void setClientInfo(java.util.Properties a0) throws java.sql.SQLClientInfoException {
        physical.setClientInfo(a0);
    }

    public void setHoldability(int a0) throws java.sql.SQLException {
        physical.setHoldability(a0);
    }

    public void setNetworkTimeout(java.util.concurrent.Executor a0, int a1) throws java.sql.SQLException {
        physical.setNetworkTimeout(a0, a1);
    }

    public void setReadOnly(boolean a0) throws java.sql.SQLException {
        physical.setReadOnly(a0);
    }

    public void setSchema(java.lang.String a0) throws java.sql.SQLException {
        physical.setSchema(a0);
    }

    public void setTransactionIsolation(int a0) throws java.sql.SQLException {
        physical.setTransactionIsolation(a0);
    }

    public void setTypeMap(java.util.Map<java.lang.String, java.lang.Class<?>> a0) throws java.sql.SQLException {
        physical.setTypeMap(a0);
    }

}
