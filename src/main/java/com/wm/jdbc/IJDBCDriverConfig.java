package com.wm.jdbc;

import com.wm.data.IData;

/**
 * A JDBC driver alias: the name and the driver class.
 */
public interface IJDBCDriverConfig {

	void setFromData(IData data);

	String getName();

	/**
	 * The class name of the JDBC driver.
	 */
	String getDriverClass();

	String getDescription();
}
