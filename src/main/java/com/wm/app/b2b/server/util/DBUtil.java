package com.wm.app.b2b.server.util;

import com.wm.jdbc.IJDBCConnPool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Closing JDBC objects quietly and giving pool connections back.
 */
public class DBUtil {

    private DBUtil() {
    }

    public static void close(Statement stmt) {
        if (stmt == null)
            return;
        try {
            stmt.close();
        } catch (SQLException e) {
            // closing is best effort
        }
    }

    public static void close(ResultSet rs) {
        if (rs == null)
            return;
        try {
            rs.close();
        } catch (SQLException e) {
            // closing is best effort
        }
    }

    /** Gives the connection back to the pool it came from. */
    public static void removeConnection(IJDBCConnPool pool, Connection con) {
        // Null pool or connection does nothing.
        if (pool == null || con == null)
            return;
        try {
            // SQLException is swallowed, so a call in a finally block never hides the first
            // exception.
            pool.releaseConnection(con);
        } catch (SQLException e) {
            // giving back is best effort
        }
    }
}
