/*
 * Signals database connection failures: most constructors hand a message or resource-bundle lookup
 * arguments straight to ServerException, while one wraps another exception.
 */
package com.wm.app.b2b.server;

import com.wm.util.ServerException;

/**
* DBConnectionException, thrown on database connection failures.
*
*/
public class DBConnectionException extends ServerException {
	/**
	 * Wrapped cause, set only by the Exception constructor and null otherwise.
	 */
	Exception ex;
	public DBConnectionException(String err) {
		super(err);
	}
	public DBConnectionException(Class bundleClass, String bundleKey, String sourceId, String subject) {
		super(bundleClass, bundleKey, sourceId, subject);
	}	
	public DBConnectionException(Class bundleClass, String bundleKey, String sourceId) {
		super(bundleClass, bundleKey, sourceId);
	}	
	public DBConnectionException(Class bundleClass, String bundleKey, String sourceId, Object[] subject) {
		super(bundleClass, bundleKey, sourceId, subject);
	}	

	/**
	 * Uses the cause's toString() as this exception's message.
	 */
	public DBConnectionException(Exception ex) {
		super(ex.toString());
		this.ex = ex;
	}
}
