package com.merant.datadirect.jdbc.extensions;

import java.sql.SQLException;

/**
 * Stand-in for the interface that connections of OEM-licensed database drivers
 * implement so their licensee can unlock them. No driver here implements it, so the
 * server's check for it finds nothing to unlock.
 */
public interface ExtEmbeddedConnection
{
    /** @return true when the connection is unlocked for the licensee */
    boolean unlock(String licensee) throws SQLException;
}
