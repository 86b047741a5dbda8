package com.webmethods.sc.auditing.api.destination;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stand-in for the listener that a database audit destination tells of each SQL
 * error, with the connection it was using.
 */
public interface IWmAuditDatabaseDestinationListener
{
    void logInvokeSQLError(String destinationName, Connection conn, SQLException exception);
}
