package com.wm.app.b2b.server.indoubtresolver.jdbc;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.indoubtresolver.exceptions.InDoubtException;
import com.wm.util.JournalLogger;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes the message history that exactly-once processing of triggers uses to
 * recognise documents it has seen: one row per trigger, document UUID and processing state
 * ("P" processing, "C" complete) with an expiration time. The rows are kept in the database of
 * the "DocumentHistory" functional alias; the table is created at first use when missing.
 */
public class MessageHistoryJDBCHandler {

    public static final String DEFAULT_ALIAS = "DocumentHistory";
    public static final String TABLE = "WM_TRIGGER_MSG_HISTORY";

    /**
     * PROCESSINGSTATE is part of the key, so a trigger can hold one "P" row and one "C" row for
     * the same UUID. A second insert of the same three values violates the key.
     */
    private static final String CREATE = "CREATE TABLE " + TABLE
            + " (TRIGGERID VARCHAR(512) NOT NULL, DOCUUID VARCHAR(128) NOT NULL, PROCESSINGSTATE CHAR(1) NOT NULL,"
            + " EXPIRETIME BIGINT NOT NULL, PRIMARY KEY (TRIGGERID, DOCUUID, PROCESSINGSTATE))";
    private static final String INSERT = "INSERT INTO " + TABLE
            + " (TRIGGERID, DOCUUID, PROCESSINGSTATE, EXPIRETIME) VALUES (?, ?, ?, ?)";
    private static final String SELECT = "SELECT TRIGGERID, DOCUUID, PROCESSINGSTATE, EXPIRETIME FROM " + TABLE
            + " WHERE TRIGGERID = ? AND DOCUUID = ?";
    private static final String DELETE_ONE = "DELETE FROM " + TABLE + " WHERE TRIGGERID = ? AND DOCUUID = ?";
    private static final String DELETE_TRIGGER = "DELETE FROM " + TABLE + " WHERE TRIGGERID = ?";
    private static final String DELETE_EXPIRED = "DELETE FROM " + TABLE + " WHERE EXPIRETIME <= ?";

    /**
     * One handler per alias, and getInstance's lock guards this plain HashMap.
     */
    private static final Map<String, MessageHistoryJDBCHandler> _handlers = new HashMap<String, MessageHistoryJDBCHandler>();

    private final String _alias;
    /**
     * volatile so that connect's unlocked check sees true once ensureTable has set it. ensureTable
     * checks again under its lock, so the table is created at most once per handler.
     */
    private volatile boolean _tableChecked = false;

    private MessageHistoryJDBCHandler(String alias) {
        _alias = alias;
    }

    /** The handler of the given functional alias; null means "DocumentHistory". */
    public static synchronized MessageHistoryJDBCHandler getInstance(String functionalAlias) {
        String alias = functionalAlias == null ? DEFAULT_ALIAS : functionalAlias;
        MessageHistoryJDBCHandler h = _handlers.get(alias);
        if (h == null) {
            h = new MessageHistoryJDBCHandler(alias);
            _handlers.put(alias, h);
        }
        return h;
    }

    public String getFunctionalAlias() {
        return _alias;
    }

    private Connection connect() throws InDoubtException {
        Connection conn;
        try {
            conn = JDBCConnectionManager.getConnection(_alias);
        } catch (Exception e) {
            throw new InDoubtException(e);
        }
        if (conn == null) {
            throw new InDoubtException("No database connection for functional alias " + _alias);
        }
        // When the check fails, the flag stays false and the check is retried at the next connect.
        // The connection is returned anyway.
        if (!_tableChecked) {
            ensureTable(conn);
        }
        return conn;
    }

    private synchronized void ensureTable(Connection conn) {
        if (_tableChecked) {
            return;
        }
        ResultSet rs = null;
        try {
            // the table's name as the database keeps unquoted names (PostgreSQL in lower case)
            DatabaseMetaData md = conn.getMetaData();
            // Databases that do not store lower-case names are searched with the name as written,
            // in upper case.
            rs = md.getTables(null, null, md.storesLowerCaseIdentifiers() ? TABLE.toLowerCase() : TABLE, null);
            if (!rs.next()) {
                Statement st = conn.createStatement();
                try {
                    st.executeUpdate(CREATE);
                } finally {
                    st.close();
                }
            }
            // Commits the metadata read and any CREATE, so the connection carries no open
            // transaction into the statement that follows.
            commit(conn);
            _tableChecked = true;
        } catch (SQLException e) {
            JournalLogger.logError(998, 128, "Message history table check failed: " + e);
            // the failed statement must not leave the connection's transaction aborted
            rollback(conn);
        } finally {
            if (rs != null) {
                try { rs.close(); } catch (SQLException e) { }
            }
        }
    }

    /**
     * A good connection goes back to the pool. After a failure it is rolled back and removed, so a
     * connection in an unknown state is not handed out again.
     */
    private void release(Connection conn, boolean ok) {
        if (!ok) {
            // a failed statement (a duplicate row) leaves its transaction and locks open
            rollback(conn);
        }
        try {
            if (ok) {
                JDBCConnectionManager.releaseConnection(_alias, conn);
            } else {
                JDBCConnectionManager.removeConnection(_alias, conn);
            }
        } catch (Exception e) {
            // the connection is given up either way
        }
    }

    /**
     * Records a document as being in the given state; an SQLException when the trigger already
     * has a row of that state for the UUID.
     */
    public void insertUUID(String triggerName, String uuid, String processingState, String expirationTime)
            throws SQLException, InDoubtException {
        Connection conn = connect();
        boolean ok = false;
        try {
            PreparedStatement ps = conn.prepareStatement(INSERT);
            try {
                ps.setString(1, triggerName);
                ps.setString(2, uuid);
                ps.setString(3, processingState);
                // expirationTime is milliseconds as a decimal string. A value such as "abc" throws
                // NumberFormatException before executeUpdate runs.
                ps.setLong(4, Long.parseLong(expirationTime));
                // A row that already exists makes this throw an SQLException, which goes to the
                // caller after the connection is rolled back and removed.
                ps.executeUpdate();
            } finally {
                ps.close();
            }
            commit(conn);
            ok = true;
        } catch (NumberFormatException e) {
            // Nothing was executed, so the connection is still usable and goes back to the pool.
            ok = true;
            throw new InDoubtException(e);
        } finally {
            release(conn, ok);
        }
    }

    /**
     * The rows of the trigger and UUID, each a list of trigger name, UUID, state and expiration
     * time (ms, as a string).
     */
    public ArrayList getUUID(String triggerName, String uuid) throws SQLException, InDoubtException {
        Connection conn = connect();
        boolean ok = false;
        ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
        try {
            PreparedStatement ps = conn.prepareStatement(SELECT);
            try {
                ps.setString(1, triggerName);
                ps.setString(2, uuid);
                ResultSet rs = ps.executeQuery();
                try {
                    while (rs.next()) {
                        ArrayList<String> row = new ArrayList<String>(4);
                        row.add(rs.getString(1));
                        row.add(rs.getString(2));
                        // Trimmed so that a driver returning a padded CHAR value still compares
                        // equal to "P" or "C".
                        row.add(rs.getString(3).trim());
                        // The expiry comes back as a decimal string, e.g. 60000 gives "60000".
                        row.add(String.valueOf(rs.getLong(4)));
                        rows.add(row);
                    }
                } finally {
                    rs.close();
                }
            } finally {
                ps.close();
            }
            // Committing even after a read ends the transaction before the connection goes back to
            // the pool.
            commit(conn);
            ok = true;
        } finally {
            release(conn, ok);
        }
        return rows;
    }

    /** Deletes the rows of a UUID for the trigger, or all rows of the trigger when uuid is null. */
    public void deleteUUID(String triggerName, String uuid) throws SQLException, InDoubtException {
        Connection conn = connect();
        boolean ok = false;
        try {
            // A null uuid widens the delete to every row of the trigger.
            PreparedStatement ps = conn.prepareStatement(uuid == null ? DELETE_TRIGGER : DELETE_ONE);
            try {
                ps.setString(1, triggerName);
                if (uuid != null) {
                    ps.setString(2, uuid);
                }
                ps.executeUpdate();
            } finally {
                ps.close();
            }
            commit(conn);
            ok = true;
        } finally {
            release(conn, ok);
        }
    }

    /** Deletes the rows that expired at or before the given time (ms). */
    public void deleteExpiredUUID(long currentTime) throws SQLException, InDoubtException {
        Connection conn = connect();
        boolean ok = false;
        try {
            PreparedStatement ps = conn.prepareStatement(DELETE_EXPIRED);
            try {
                // A row expiring exactly at currentTime is deleted too, because of the "<=".
                ps.setLong(1, currentTime);
                ps.executeUpdate();
            } finally {
                ps.close();
            }
            commit(conn);
            ok = true;
        } finally {
            release(conn, ok);
        }
    }

    private static void commit(Connection conn) throws SQLException {
        // JDBC does not allow commit in auto-commit mode, where each statement is already
        // committed.
        if (!conn.getAutoCommit()) {
            conn.commit();
        }
    }

    /** Rolls back the connection's open transaction; a failure shows at the connection's next use. */
    private static void rollback(Connection conn) {
        try {
            if (!conn.getAutoCommit()) {
                conn.rollback();
            }
        } catch (SQLException e) {
            // the connection's next use (or its removal) reports it
        }
    }
}
