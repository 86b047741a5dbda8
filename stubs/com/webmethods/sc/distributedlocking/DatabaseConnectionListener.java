package com.webmethods.sc.distributedlocking;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stand-in for the listener that the locking component tells of SQL errors on the
 * connections it uses.
 */
public interface DatabaseConnectionListener
{
    void notifySQLError(Connection conn, SQLException ex);
}
