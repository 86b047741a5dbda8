package com.wm.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A pool of JDBC connections to one database, made by the connection pool manager for a pool
 * alias. Connections taken with getConnection go back with releaseConnection, or are dropped
 * with removeConnection when they failed.
 */
public interface IJDBCConnPool {

	String getPoolName();

	/**
	 * Lower bound of the pool size reported by size().
	 */
	int getMinConnections();

	/**
	 * Upper bound of the pool size reported by size().
	 */
	int getMaxConnections();

	/** The number of connections the pool holds. */
	int size();

	/** The number of connections free for use. */
	int avail();

	/** The database vendor code of the pool's driver. */
	int getDBVendor();

	/** Sets the SQL run to test that a connection still works. */
	void setTestConnStatement(String statement);

	/**
	 * Give each connection back with releaseConnection, or use removeConnection when it failed.
	 */
	Connection getConnection() throws SQLException;

	/** Waits at most the given milliseconds for a free connection. */
	Connection getConnection(int time) throws SQLException;

	void releaseConnection(Connection conn) throws SQLException;

	void removeConnection(Connection conn) throws SQLException;

	/**
	 * Cached statements are keyed by both handle and connection, so one handle can hold a
	 * statement per connection.
	 */
	void addCacheStatement(String handle, Connection conn, Statement stmt) throws SQLException;

	Statement getCacheStatement(String handle, Connection conn) throws SQLException;

	void removeCacheStatement(String handle, Connection conn) throws SQLException;

	void close() throws SQLException;
}
