package com.wm.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Holds the connection pools by functional alias and hands out their connections.
 */
public interface IJDBCConnPoolMgr {

	void start();

	void createConnPool(IJDBCDriverConfig driverCfg, IJDBCConnPoolConfig poolCfg, IJDBCFunctionConfig funcCfg,
			boolean test) throws SQLException;

	void removeConnPool(String alias) throws SQLException;

	/**
	 * alias is a functional alias, since the pools are held by them.
	 */
	IJDBCConnPool getConnPool(String alias) throws Exception;

	Connection getConnection(String alias) throws SQLException;

	/**
	 * time bounds the wait for a free connection, as in IJDBCConnPool.getConnection(int).
	 */
	Connection getConnection(String alias, int time) throws SQLException;

	void releaseConnection(String alias, Connection conn) throws SQLException;

	void removeConnection(String alias, Connection conn) throws SQLException;

	void addCacheStatement(String alias, String handle, Connection conn, Statement stmt) throws SQLException;

	Statement getCacheStatement(String alias, String handle, Connection conn) throws SQLException;

	void removeCacheStatement(String alias, String handle, Connection conn) throws SQLException;

	void close() throws SQLException;

	/**
	 * Rebuilds every pool from its configuration.
	 */
	void reinitAllPools() throws SQLException;

	/**
	 * Rebuilds only the pool of this alias.
	 */
	void reinitPool(String alias) throws SQLException;
}
