/*
 * Extends the base field type with a source key that travels alongside the column name, plus
 * static helpers that read a column's character octet length from JDBC metadata. Lookups run only
 * when the system property watt.server.audit.schemaName is set and not empty. getColumnLength and
 * databaseDoesNotSetCharOctetLength each borrow a connection for a functional alias, call
 * getLengthFromDBMetaData, and release the connection in a finally block. Failures are logged and
 * turned into a default result rather than thrown.
 */
package com.wm.app.audit.impl;

import com.webmethods.sc.auditing.api.WmAuditFieldType;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.util.JournalLogger;
import com.wm.util.text.Strings;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Audit field type with its source key and database column metadata lookups.
 */
public class AuditFieldType extends WmAuditFieldType {

	private static String schemaName = null;
	private String sourceKey;
	
	public AuditFieldType(String sourceKey, String colName, int type, boolean nullOk, int len) {
		super(colName, type, nullOk, len);
		this.sourceKey = sourceKey;
	}
	
	public AuditFieldType(String sourceKey, int type, boolean nullOk, int len) {
		// The column name is the key in upper case, so "duration" gives column "DURATION"; a null
		// key throws NullPointerException here.
		super(sourceKey.toUpperCase(), type, nullOk, len);
		this.sourceKey = sourceKey;
	}
	
	public String getSourceKey() {
		return this.sourceKey;
	}
	
	/**
	 * Returns defaultLength when the property is unset or empty, no connection is returned, the
	 * metadata length is 0, or anything is thrown.
	 */
	protected static int getColumnLength(String funcAlias, String tblName, String colName, int defaultLength) {
		int len = defaultLength;   
		
		Connection conn = null;
		try {
            String schemaName = System.getProperty("watt.server.audit.schemaName");
			if (schemaName != null && schemaName.length() > 0) {
                conn = JDBCConnectionManager.getConnection(funcAlias);
    			if (conn != null) {
        			len = getLengthFromDBMetaData(schemaName, tblName, colName, conn);
    				// A length of 0 means the database reported none (getInt gives 0 for SQL
    				// NULL), so the caller's default is kept.
    				if (len == 0) {
    					len = defaultLength;
    				}
     			}
			}
		} catch (Throwable t) {
			// Catching Throwable keeps every lookup failure inside this method; the caller always
			// receives a length.
			JournalLogger.logError(9998, 95, t.getLocalizedMessage(), Strings.getErrorText(t, false));
		} finally {
			if (conn != null) {
				try {
					// Runs on success and failure alike, so the borrowed connection goes back to
					// the alias pool.
					JDBCConnectionManager.releaseConnection(funcAlias, conn);
				} catch (SQLException e) {
					JournalLogger.logError(9998, 95, e.getLocalizedMessage(), Strings.getErrorText(e, false));
				}
            }
		}
		return len;
	}

	/**
	 * Identifies whether or not the database for the Audit functional alias has metadata that can 
	 * be read.
	 * 
	 * @return true if the database is not able to return character octet length, else false.
	 */
	public static boolean databaseDoesNotSetCharOctetLength() {
        String schemaName = System.getProperty("watt.server.audit.schemaName");
		// No schema configured yields false without touching the database.
		if (schemaName == null || schemaName.length() == 0) {
			return false;
		}
		String funcAlias = "ISCoreAudit";
		Connection conn = null;
		try {
			conn = JDBCConnectionManager.getConnection(funcAlias);
			if (conn == null) {
				return false;
			}
			
			int len = getLengthFromDBMetaData(schemaName, "WMSERVICEACTIVITYLOG", "FULLMESSAGE", conn);
			// Only a length of 0 or a metadata failure gives true; a missing schema or connection
			// gives false.
			if (0 == len) {
				return true;
			} 
			
		} catch (SQLException e) {
			JournalLogger.logError(9998, 95, e.getLocalizedMessage(), Strings.getErrorText(e, false));
			return true;
		} finally {
			if (conn != null) {
				try {
					JDBCConnectionManager.releaseConnection(funcAlias, conn);
				} catch (SQLException e) {
					JournalLogger.logError(9998, 95, e.getLocalizedMessage(), Strings.getErrorText(e, false));
				}
            }
		}
		return false;
	}

	private static int getLengthFromDBMetaData(String schemaName, String tblName, String colName, Connection conn) throws SQLException {
		int len = 0;
		DatabaseMetaData dbmd = conn.getMetaData();
		ResultSet rs = null;
		try {
			// getColumns treats schema, table and column as LIKE patterns where "_" matches any
			// character, so the first row is checked below to be the column actually asked for.
			rs = dbmd.getColumns(null, schemaName, tblName, colName);
			if (rs.next()) {
				// Result columns 2, 3 and 4 are the schema, table and column names; case is
				// ignored because the database may store identifiers in another case.
				String retrievedSchemaName = rs.getString(2);
				if (!retrievedSchemaName.equalsIgnoreCase(schemaName)) {
					throw new SQLException("Requested metadata for schema " + schemaName + ". Recevied metadata for " + retrievedSchemaName);
				}
				String retrievedTableName = rs.getString(3);
				if (!retrievedTableName.equalsIgnoreCase(tblName)) { 
					throw new SQLException("Requested metadata for table " + tblName + ". Recevied metadata for " + retrievedTableName);
				}
				String retrievedColumnName = rs.getString(4);
				if (!retrievedColumnName.equalsIgnoreCase(colName)) {
					throw new SQLException("Requested metadata for column " + colName + ". Recevied metadata for " + retrievedColumnName);
				}
				// column 16 is CHAR_OCTET_LENGTH
				len = rs.getInt(16);
			} else {
				// No matching row throws, so getColumnLength falls back to its default and
				// databaseDoesNotSetCharOctetLength returns true.
				throw new SQLException("Requested metadata for schema " + schemaName + '.' + tblName + '.' + colName + " but none was returned.");
			} 
		} finally {
			if (rs != null) {
				// Only the result set is closed here; the connection belongs to the caller, which
				// releases it.
				rs.close();
			}
		}
		return len;
	}

	@SuppressWarnings("unused")
	private static IJDBCConnPoolConfig getPoolConfig() throws SQLException {
	    IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();
	    IJDBCFunctionConfig funcCfg = admin.getFunctionConfig("ISCoreAudit");
	    IJDBCConnPoolConfig poolCfg = null;
	    if (null != funcCfg) {
	        String poolAlias = funcCfg.getConnPoolAlias();
	        if (null != poolAlias) {
	            poolCfg = admin.getConnPoolConfig(poolAlias);
	        }
	    }
	    return poolCfg;
	}
}
