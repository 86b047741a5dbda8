/*
 * Cancels the JDBC statement it wraps when a lifecycle event of type 1, 2 or 3 arrives, first
 * logging a debug entry whose code differs by type. Other event types are ignored. A SQLException
 * from the cancel is logged instead of being passed back to whoever sent the event.
 */
package com.wm.app.b2b.server.jdbc;

import com.wm.util.JournalLogger;
import com.wm.util.lifecycle.LifecycleEvent;
import com.wm.util.lifecycle.LifecycleListener;

import java.sql.SQLException;
import java.sql.Statement;

public class JDBCStatementLifecycleListener implements LifecycleListener {
    private Statement dbStmt = null;

    public JDBCStatementLifecycleListener(Statement stmt) {
        this.dbStmt = stmt;
    }

    public void update(LifecycleEvent e) {
        if (e.getEventType() == 1) {
            JournalLogger.logDebugPlus(5, 142);
            try {
                cancelStatement(e.getMessage());
            } catch (SQLException ex) {
                JournalLogger.logDebugPlus(9998, 142, ex);
            }
        } else if (e.getEventType() == 2) {
            JournalLogger.logDebugPlus(6, 142);
            try {
                cancelStatement(e.getMessage());
            } catch (SQLException ex) {
                JournalLogger.logDebugPlus(9998, 142, ex);
            }
        } else if (e.getEventType() == 3) {
            JournalLogger.logDebugPlus(17, 142);
            try {
                cancelStatement(e.getMessage());
            } catch (SQLException ex) {
                JournalLogger.logDebugPlus(9998, 142, ex);
            }
        }
    }

    /**
     * Logs one more debug entry, then calls Statement.cancel; update catches and logs any
     * SQLException it throws.
     */
    protected void cancelStatement(String message) throws SQLException {
        JournalLogger.logDebugPlus(15, 142);
        this.dbStmt.cancel();
    }

    public String toString() {
        return this.dbStmt.toString();
    }

    /**
     * Hash code and string form come from the wrapped statement, so listeners differ as their
     * statements do.
     */
    public int hashCode() {
        return this.dbStmt.hashCode();
    }
}
