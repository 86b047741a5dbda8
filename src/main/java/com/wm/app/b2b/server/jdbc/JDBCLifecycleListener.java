/*
 * Wraps one DBConnection as a lifecycle listener so that lifecycle events of types 1, 2 and 3
 * release it: a connection with a JDBC pool is handed back through releaseConnection, any other is
 * closed. Failures are logged, not thrown. hashCode, equals and toString delegate to the wrapped
 * connection, so a listener matches its own connection.
 */
package com.wm.app.b2b.server.jdbc;

import com.wm.app.b2b.server.DBConnection;
import com.wm.app.b2b.server.DBException;
import com.wm.util.JournalLogger;
import com.wm.util.lifecycle.LifecycleEvent;
import com.wm.util.lifecycle.LifecycleListener;

/**
 * Listen to lifecycle events. 
 */

public class JDBCLifecycleListener
implements LifecycleListener
{
	private DBConnection dbConnection = null;

	public JDBCLifecycleListener (DBConnection dbConnection)
	{
		this.dbConnection = dbConnection;
	}

	/**
	 * This method is called on lifecycle events; event types 1, 2 and 3
	 * each release the connection.
	 */ 
	public void update (LifecycleEvent e)
	{
		// Each of the three event types logs its own code before the same release; other types are
		// ignored.
		if ( e.getEventType() == 1)
		{
			JournalLogger.logDebugPlus(5, 142);
			try {
				releaseConnection(e.getMessage());
			} catch(DBException ex) {
				JournalLogger.logDebugPlus(9998, 142, ex);
			}
		}
		else if ( e.getEventType() == 2)
		{
			JournalLogger.logDebugPlus(6, 142);
			try {
				releaseConnection(e.getMessage());
			} catch(DBException ex) {
				JournalLogger.logDebugPlus(9998, 142, ex);
			}
		}
		else if ( e.getEventType() == 3)
		{
			JournalLogger.logDebugPlus(17, 142);
			try {
				releaseConnection(e.getMessage());
			} catch(DBException ex) {
				JournalLogger.logDebugPlus(9998, 142, ex);
			}
		}
	}

	/**
	 * This method is called to release the connection
	 */
	protected void releaseConnection (String message)
	throws DBException
	{
		JournalLogger.logDebugPlus(7, 142);

		// An already closed connection is skipped, so a later event does nothing more.
		if (dbConnection.isClosed() == false)
		{
			if (dbConnection.hasJDBCPool() == true)
			{
				JournalLogger.logDebugPlus(8, 142);
				dbConnection.releaseConnection(true, false);
			}
			else
			{
				JournalLogger.logDebugPlus(9, 142);
				dbConnection.close();
			}
		}
	}

	public String toString()
	{	
		return dbConnection.toString();
	}

	public int hashCode()
	{
		return dbConnection.hashCode();
	}

	public boolean equals(Object obj)
	{
		// Matches either the wrapped connection itself or another listener wrapping an equal
		// connection.
		if(obj instanceof DBConnection)
			return dbConnection.equals((DBConnection) obj);
		else if(obj instanceof JDBCLifecycleListener)
		{
			JDBCLifecycleListener listener =
						(JDBCLifecycleListener) obj;
			return dbConnection.equals(listener.dbConnection);
		}
		return false;

	}

}
