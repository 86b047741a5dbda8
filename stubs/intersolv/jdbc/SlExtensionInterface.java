package intersolv.jdbc;

import java.sql.SQLException;

/**
 * Stand-in for the interface that connections of older OEM-licensed database
 * drivers implement to be told their licensee. No driver here implements it.
 */
public interface SlExtensionInterface
{
    void setOemId(String oemId) throws SQLException;
}
