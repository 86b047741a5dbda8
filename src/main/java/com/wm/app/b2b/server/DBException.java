package com.wm.app.b2b.server;

import com.wm.util.ServerException;

import java.sql.SQLException;

/**
 * ServerException carrying the SQL state and vendor error code of a
 * failed statement
 *
 * @see com.wm.app.b2b.server.DBFlowHelper 
 */
public class DBException extends ServerException
{
    String sqlState;
    int vendorCode;

    public DBException (String msg)
    {
        super(msg);
    }

    /**
     * Keeps the SQL state and vendor code of the SQLException; the message-only constructor leaves
     * them null and 0.
     */
    public DBException (SQLException e)
    {
        super(e.getMessage());
        sqlState = e.getSQLState();
        vendorCode = e.getErrorCode();
    }

    public String getSQLState ()
    {
        return sqlState;
    }

    public int getErrorCode ()
    {
        return vendorCode;
    }
}
