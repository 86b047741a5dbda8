package com.wm.jdbc;

import com.wm.data.IData;

/**
 * A functional alias (audit, scheduler, ...) and the connection pool alias it uses, with the
 * transaction settings of its connections.
 */
public interface IJDBCFunctionConfig {

	void setFromData(IData data);

	IData getAsData();

	String getName();

	/**
	 * The pool alias whose connections this function uses.
	 */
	String getConnPoolAlias();

	void setConnPoolAlias(String alias);

	boolean isAutoCommit();

	boolean isStmtCacheEnabled();

	int getIsolationLevel();

	String getDescription();

	/**
	 * Whether the pool may switch to fail-fast mode for this alias; see
	 * IJDBCConnPoolChangeListener.
	 */
	boolean isFailFastModeEnabled();
}
