package com.wm.jdbc;

import com.wm.passman.PasswordManager;

import java.sql.SQLException;

/**
 * Keeps the JDBC driver, connection pool and functional aliases in the repository: adds,
 * reads and associates them, in a transaction ended by commit or rollback.
 */
public interface IJDBCConnPoolAdmin {

	/**
	 * The password manager that holds the passwords of the pool configs this admin reads and
	 * writes.
	 */
	void setPasswordManager(PasswordManager pwMgr);

	PasswordManager getPasswordManager();

	String[] getAllFunctionAliases() throws SQLException;

	/**
	 * Gives an empty config; it is stored only through addConnPoolConfig and commit.
	 */
	IJDBCConnPoolConfig createConnPoolConfig();

	void addFunctionConfig(IJDBCFunctionConfig config) throws SQLException;

	void updateFunctionConfig(IJDBCFunctionConfig config) throws SQLException;

	/**
	 * Like the other add, update and associate calls, this becomes lasting on commit and is undone
	 * by rollback.
	 */
	void addConnPoolConfig(IJDBCConnPoolConfig config) throws SQLException;

	void updateConnPoolConfig(IJDBCConnPoolConfig config) throws SQLException;

	void addDriverConfig(IJDBCDriverConfig config) throws SQLException;

	/**
	 * Points the functional alias at the pool alias.
	 */
	void associateFunction(IJDBCFunctionConfig fcfg, IJDBCConnPoolConfig config) throws SQLException;

	/**
	 * Points the pool alias at the driver alias.
	 */
	void associateConnPool(IJDBCConnPoolConfig pcfg, IJDBCDriverConfig config) throws SQLException;

	void commit() throws SQLException;

	void rollback() throws SQLException;

	IJDBCFunctionConfig getFunctionConfig(String alias) throws SQLException;

	IJDBCFunctionConfig[] getAllFunctionConfig() throws SQLException;

	IJDBCConnPoolConfig getConnPoolConfig(String alias) throws SQLException;

	IJDBCConnPoolConfig[] getAllConnPoolConfig() throws SQLException;

	IJDBCDriverConfig getDriverConfig(String alias) throws SQLException;
}
