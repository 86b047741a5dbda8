package com.wm.app.b2b.server;

import com.webmethods.sc.distributedlocking.DatabaseConnectionListener;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/** 
 * The listener for DB connection errors.
 * DB connections used by the DataStore component need to use this listener
 */
public class DataStoreDBListener implements DatabaseConnectionListener
{
    private static final String POOL_ALIAS = "ISInternal";

    /**
     * Implementation of DatabaseConnectionListener.notifySQLError()
     * see com.webmethods.sc.distributedlocking.DatabaseConnectionListener.
     * The distributed locking component uses this listener to notify 
     * SQLError exceptions.
     */
    public void notifySQLError(Connection conn, SQLException ex)
    {
        // check if the connection obtained from the notification is valid
        // if the conn is not valid (because of the SQLException)
        // then we have to check if the entire pool should be re-initialized
        if (!isConnectionValid(conn)) {
                            
            // reinitialize the pool to create the new connections
            // if the connection is null or a JDBCConnection that is not dirty
            if (conn == null || (conn instanceof com.wm.app.jdbc.JDBCConnection && !((com.wm.app.jdbc.JDBCConnection)conn).isDirty())) {
                // we do not check if the pool is valid or not
                // we simply re-initialize it
                try {
                    // reinitialize the pool for the current database
                    JournalLogger.logError(10, 96, POOL_ALIAS);  
                    // Reinit failures are logged, not thrown back to the locking component.
                    JDBCConnectionManager.reinitPool(POOL_ALIAS);
                } catch (java.sql.SQLException sqle) {
                    String lMsg = Strings.getErrorText(sqle, false);
                    JournalLogger.logError(9999, 96, lMsg);
                }
            }
        } else {
            // the connection coming from the pool is valid
            // close the connection so that it gets cleaned
            // and not reused when the pool is not re-initialized in this
            // scenario.
            JournalLogger.logDebugPlus(2, 11, 96, POOL_ALIAS);
            try {
                // A connection that still works is closed so this one is not reused, as the pool
                // is not reinitialized in this case.
                conn.close();
            } catch(SQLException ignore) {}
        } 
    }
    
    /**
     * checks if the connection is valid
     * @param conn the connection that needs to be checked
     * @return true if the connection is not null and can be used to create a statement
     * and run a SELECT statement
     */
    private boolean isConnectionValid(Connection conn) {
        Statement stmt = null;
        boolean valid = false;
        
        try {
            if (conn != null) {
                stmt = conn.createStatement();
                // Set before the query runs, so a query that fails sets it back to false in the
                // catch.
                valid = true;
                // run a select statement of an existing table
                // the statement will fail if conn is not valid
                stmt.executeQuery("SELECT SHAR_LOCK_ID FROM WM_SHAR_DIST_LOCK WHERE SHAR_LOCK_ID='0'");
            } else {
                valid = false;
            }
        } catch (SQLException ignore) {
            valid = false;
        } finally {
            if (stmt != null)
                try { stmt.close(); } catch(SQLException ignore) {} 
        }
        
        // we have a valid connection that we can use.
        return valid;
        
    }
}
