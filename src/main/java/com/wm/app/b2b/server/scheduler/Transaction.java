package com.wm.app.b2b.server.scheduler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Base class for transactions on the schedule table.
 */
public class Transaction {

	/**
	 * Close a (non-null) transaction by closing and releasing its resources.
	 */
	public static void
	close(Transaction t) {
		if (t != null) {
			t.closeAndRelease();
		}
	}
	
	/**
	 * Clean up a (non-null) transaction after an exception has occurred
	 * by closing and releasing its resources.
	 */
	public static void
	remove(Transaction t) {
		if (t != null) {
			t.closeAndRelease();
		}
	}
	
	/**
	 * Close a transaction by closing and releasing its resources.
	 */
	public static void
	closeAndRelease(Transaction t) {
		if (t != null) {
			t.closeAndRelease();
		}
	}
	
	/**
	 * Remove resources from a transaction after an exception has occurred.
	 */
	public static void
	closeAndRemove(Transaction t) {
		if (t != null) {
			t.closeAndRemove();
		}
	}
	
	protected Connection conn = null;
	protected PreparedStatement statement = null;
	
	public
	Transaction(String sql) {
		try {
			conn = ScheduleDB.getConnection(false);
			statement = conn.prepareStatement(sql);
		} catch (SQLException sqlex) {
			// Closes whatever was opened before the failure; conn may still be null if getting the
			// connection failed.
			closeAndRemove();
			throw new RuntimeException(sqlex);
		}
	}
	
	public PreparedStatement
	getStatement() {
		return statement;
	}
	
	public void
	close() {
		// A normal close returns the connection to the pool through release rather than removal.
		closeAndRelease();
	}
	
	public void
	closeAndRelease() {
		// The statement is closed before its connection is handed back.
		closeResources();
		try {
			if (conn != null) {
				ScheduleDB.releaseConnection(conn);
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	public void
	closeAndRemove() {
		// Used after errors: the connection is removed from the pool, not reused.
		closeResources();
		try {
			if (conn != null) {
				ScheduleDB.removeConnection(conn);
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	protected void
	closeResources() {
		try {
			if (statement != null) {
				statement.close();
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}



}
