package com.wm.app.b2b.server.scheduler;

import java.sql.SQLException;

/**
 * Base class for schedule table update transactions (INSERT, UPDATE, DELETE).
 */
public class UpdateTransaction extends Transaction {

	public
	UpdateTransaction(String sql) {
		super(sql);
	}
	
	public int
	execute() {
		// Stays MIN_VALUE only if executeUpdate threw, and in that case the exception propagates
		// instead of a return.
		int result = Integer.MIN_VALUE;
		try {
			result = statement.executeUpdate();
		} catch (SQLException sqlex) {
			// The statement and connection are discarded before rethrowing, so callers must not
			// close them again.
			closeAndRemove();
			throw new RuntimeException(sqlex);
		}
		return result;
	}




}
