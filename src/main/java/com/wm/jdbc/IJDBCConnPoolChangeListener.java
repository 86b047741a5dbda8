package com.wm.jdbc;

/**
 * Told when a connection pool enters or leaves fail-fast mode (the database is found down and
 * requests fail at once instead of waiting for a connection).
 */
public interface IJDBCConnPoolChangeListener {

	/**
	 * state is true when the pool behind the functional alias enters fail-fast mode, false when it
	 * leaves.
	 */
	void setFailFast(String functionAlias, boolean state);
}
