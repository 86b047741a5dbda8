/*
 * Holds the connection manager's exception texts keyed by message code and served through
 * ListResourceBundle.
 */
package com.wm.app.jdbc.resources;

/**
 * <code>JDBCMgrExcpMsgs</code> contains all the Jdbc manager exception messages<br>
 *
 * Each message is defined as:
 * {"userString", "messageText"}<br>
 */

public class JDBCMgrExcpMsgs extends java.util.ListResourceBundle
{
  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * Each row pairs a code with its text. Numbered placeholders start at {2}, so the caller
   * supplies values at those argument positions.
   */
  final static Object[][] contents =
  {
    { "BAJ.0001.0001", "JDBCConnMgr: No connection pool found for alias {2}" },
    { "BAJ.0001.0002", "JDBCConnMgr: SQL statement caching not enable for pool {2}" },
    { "BAJ.0001.0003", "JDBCConnMgr: Duplicate {2} alias {3}" },
    { "BAJ.0001.0004", "JDBCConnMgr: {2} alias {3} not found" },
    { "BAJ.0001.0005", "JDBCConnMgr: Association already defined for {2} alias {3} to {4} alias {5}" },
    { "BAJ.0001.0006", "JDBCConnMgr: Invalid functional alias argument, found {2}." },
  };
}
