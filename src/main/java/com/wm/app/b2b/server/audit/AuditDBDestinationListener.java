/*
 * Reacts to SQL failures reported by a database audit destination. It first probes the connection
 * with a small query; a connection that answers and is either not a pooled JDBCConnection or is
 * marked dirty is closed. In every other case the JDBC pool is reinitialised instead. The pool
 * alias is taken from the last path segment of the destination's configured URI. An
 * AuditErrorEvent is then sent if anyone subscribes, and any failure in this handling goes to the
 * journal log rather than back to the caller.
 */
package com.wm.app.b2b.server.audit;

import com.webmethods.sc.auditing.api.IWmAuditingAdministrator;
import com.webmethods.sc.auditing.api.WmAuditingComponent;
import com.webmethods.sc.auditing.api.config.IWmDestinationConfig;
import com.webmethods.sc.auditing.api.destination.IWmAuditDatabaseDestinationListener;
import com.webmethods.sc.auditing.api.destination.IWmAuditDestinationAdmin;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.event.AuditErrorEvent;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.jdbc.JDBCConnection;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class AuditDBDestinationListener implements IWmAuditDatabaseDestinationListener {

    /**
     * Fetched lazily on first use and reused afterwards.
     */
    private IWmAuditingAdministrator _admin;

    private IWmAuditingAdministrator getAuditAdmin() {
        if (_admin == null) {
            _admin = WmAuditingComponent.getAdministrator();
        }
        return _admin;
    }

    private String getJDBCPoolAlias(String destinationName) {
        IWmAuditDestinationAdmin destAdmin = getAuditAdmin().getAuditDestinationAdmin(destinationName);
        IWmDestinationConfig destCfg = destAdmin.getConfiguration();
        String uri = destCfg.getUri();
        // For a URI ending in "/AuditPool" this yields "AuditPool"; a URI with no slash is
        // returned whole, because lastIndexOf gives -1.
        int lastSlash = uri.lastIndexOf('/');
        return uri.substring(lastSlash + 1);
    }

    @Override
    public void logInvokeSQLError(String destinationName, Connection conn, SQLException exception) {
        try {
            boolean validConn = false;
            // A probe failure of any kind counts as an invalid connection, so it falls through to
            // the pool reinitialisation below.
            try {
                if (conn != null) {
                    validConn = isConnectionValid(conn);
                }
            } catch (Throwable t) {
            }
            // A valid JDBCConnection that is not dirty also takes the else branch, so the pool is
            // reinitialised rather than the single connection being closed.
            if (validConn && (conn != null) && ((!(conn instanceof JDBCConnection)) || ((JDBCConnection) conn).isDirty())) {
                conn.close();
            } else {
                String poolAlias = getJDBCPoolAlias(destinationName);
                JDBCConnectionManager.reinitPool(poolAlias);
            }

            // The event is built only when someone subscribes, which avoids the cost of rendering
            // the stack text.
            if (EventManager.hasSubscribers("com.wm.app.b2b.server.event.AuditErrorEvent")) {
                String exMsg = exception.getLocalizedMessage();
                String stack = Strings.getErrorText(exception, false);
                int errCode = exception.getErrorCode();
                AuditErrorEvent event = new AuditErrorEvent(destinationName, exMsg, stack, errCode);
                EventManager.sendEvent(event);
            }
        } catch (SQLException sqle) {
            String ex = Strings.getErrorText(sqle, false);
            JournalLogger.logError(9999, 95, ex);
        } catch (Throwable t) {
            String tx = Strings.getErrorText(t, false);
            JournalLogger.logError(9999, 95, tx);
        }

    }

    /**
     * Returns true only if the test query runs without an SQLException. Other exceptions
     * propagate, and the caller catches them.
     */
    private boolean isConnectionValid(Connection conn) {
        Statement stmt = null;
        try {
            if (conn != null) {
                stmt = conn.createStatement();
                stmt.executeQuery("SELECT CONTEXTID FROM WMSERVICE WHERE CONTEXTID='0'");
                return true;
            }
        } catch (SQLException e) {
            return false;
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                }
            }
        }
        return false;
    }

}
