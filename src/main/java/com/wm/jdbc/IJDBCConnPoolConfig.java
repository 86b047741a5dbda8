package com.wm.jdbc;

import com.wm.data.IData;
import com.wm.passman.PasswordManager;

/**
 * The settings of a JDBC connection pool alias: the database URL, user and password (kept in the
 * password manager), the driver alias and the pool sizes.
 */
public interface IJDBCConnPoolConfig {

	void setFromData(IData data);

	IData getAsData();

	String getName();

	void setName(String name);

	String getURL();

	void setURL(String url);

	String getUserid();

	void setUserid(String name);

	String getPassword();

	/**
	 * The password is kept in the password manager set below.
	 */
	void setPassword(String pswd);

	void setPasswordManager(PasswordManager pwMgr);

	/**
	 * Smallest number of connections the pool keeps.
	 */
	int getMinConn();

	void setMinConn(int min);

	/**
	 * Largest number of connections the pool keeps.
	 */
	int getMaxConn();

	void setMaxConn(int max);

	int getIdleTimeout();

	/**
	 * Milliseconds, going by the parameter name.
	 */
	void setIdleTimeout(int ms);

	String getDriverAlias();

	void setDriverAlias(String alias);

	String getDescription();

	int getPoolThreshold();

	int getWaitingThread();
}
