package com.wm.app.b2b.server;

import com.wm.app.b2b.server.jdbc.JDBCConnectionPool;
import com.wm.util.Config;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
* Abstract class which defines the interface for a JDBC or ODBC
* database handle
*
*/
public abstract class DBConnection {

	/** Return value keys **/
	protected static final String ROW_COUNT     = "$rowCount";
	protected static final String OLDROW_COUNT  = "rowCount";
	protected static final String ROWS          = "rows";
	protected static final String RESULTS       = "results";
	protected static final String MORE_RESULTS  = "more_results";
	protected static final String UPDATE_COUNT  = "$updateCount";
	protected static final String OLDUPDATE_COUNT  = "updateCount";
	protected static final String FAIL_COUNT    = "$failCount";
	protected static final String INSERT_COUNT  = "insertCount";
	protected static final String ERROR         = "$error";
	protected static final String ERRORS        = "$errors";

	protected String url;
	protected String user;
	protected String pwd;
	/**
	 * Set only by the Properties constructor; stays null when built from url, user and pwd.
	 */
	protected Properties props;

	protected int scope;                 // the scope (global, session, etc.) identifier
	protected boolean used;              // Need to do cache management

	static String gTestSQL = Config.getProperty("watt.server.db.testSQL");
        static boolean gDoTestSQL = false;

        static {
          // Read once when the class loads, so later changes to the property are not seen; test
          // SQL runs only when the property is set and non-empty.
          if (gTestSQL != null && gTestSQL.length() > 0) {
            gDoTestSQL = true;
          } else {
            gDoTestSQL = false;
          }
        }

	/**
	 * Gets the URL for the connection (likely to be a JDBC URL)
	 * 
	 * @return The connection URL
	 */
	public final String getUrl() { return url; }
	
	/** 
	 * Gets the database user for this connection
	 * 
	 * @return The database user for this connection
	 */
	public final String getUser() { return user; }
	
	/** 
	 * Gets the password for this connection
	 * 
	 * @return The password for this connection
	 */
	public final String getPassword() { return pwd; }

	/**
	 * Gets the scope of this connection
	 * 
	 * @return The scope of this connection
	 */
	protected final int getScope() { return scope; }
	
	/**
	 * Marks the scope for this connection
	 * 
	 * @param scope The scope of this connection
	 */
	protected final void setScope(int scope) { this.scope = scope; }

	/**
	 * Checks if this connection is being used
	 * 
	 * @return true if this connection is being used
	 */
	protected final boolean isBusy() { return used; }
	
	/**
	 * Marks the connection as "used"
	 * 
	 * @param flag Marks the connection as "used"
	 */
	protected final void setBusy(boolean flag) { used = flag; }



	/**
	 * DBConnection - creates a db connection instance
	 *
	 * @param url - the jdbc url
	 * @param user - jdbc user name
	 * @param pwd - jdbc password
	 */
	protected DBConnection(String url, String user, String pwd) {
		this.url = url;
		this.user = user;
		this.pwd = pwd;
		used = false;
	}

	/**
	 * props must be non-null, and its "user" and "password" entries must be Strings or the cast
	 * throws ClassCastException.
	 */
	protected DBConnection(String url, Properties props) {
		this.url = url;
		this.user = (String)props.get("user");
		this.pwd = (String)props.get("password");
		this.props = props;
		used = false;
	}



	/**
	 * Closes this connection
	 */
	public void close() {}


	/**
	 * Insert a single row into a table
	 * @param table the table name
	 * @param data the Values object containing column/value data
	 * @param serialInsert whether to run the insert in a transaction and roll back on failure
	 * @return Values result containing $updateCount, $failCount and $errors, or
	 *  $error
	 */
	public Values insert(String table, Values data, boolean serialInsert) {
		// A single row goes through the array form, so it gets the same $updateCount, $failCount
		// and $errors shape.
		return insert(table, new Values[] { data }, serialInsert);
	}

	/**
	 * Insert a set of rows into a table
	 * @param table the table name
	 * @param data the Values objects containing column/value data
	 * @param serialInsert whether to run the inserts in a transaction and roll back on the first failure
	 * @return Values result containing $updateCount, $failCount, or
	 *	$errors, where errors is the set of $errors for failed rows.
	 */
	public Values insert(String table, Values[] data, boolean serialInsert) {
		if (table == null || table.length() == 0)
			return Service.throwError("No table name specified.");
		if (data == null || data.length == 0)
			return Service.throwError("No data specified for insertion.");
		// The column list comes from the first row only; every later row is read by these same
		// names and any extra keys it has are ignored.
		String[] columnNames = getNonSpecialKeys(data[0]);
		// getNonSpecialKeys gives null, not an empty array, when every key starts with '_' or the
		// row is null.
		if (columnNames == null)
			return Service.throwError("No data specified for insertion.");
		StringBuffer sql = new StringBuffer("INSERT INTO ");
		sql.append(table);
		sql.append(" (");
		StringBuffer values = new StringBuffer(" VALUES (");
		// For columns a and b this builds "INSERT INTO t (a,b) VALUES (?,?)".
		for (int i = 0; i < columnNames.length; i++) {
			sql.append(columnNames[i]);
			values.append("?");
			if (i < columnNames.length - 1) {
				sql.append(",");
				values.append(",");
			}
		}
		values.append(")");
		sql.append(")");
		sql.append(values.toString());
		Values out = new Values();
		try {
			String sqlString = sql.toString();
			// May be null when table info is unavailable or reports $error; it throws DBException
			// when a column has no info.
			int[] paramTypes = typesForColumnNames(table, columnNames);
			Vector errors = new Vector();
			// The base transaction methods always throw, so serial inserts only work in subclasses
			// that override them.
			if (serialInsert) {
				try { 
					startTransaction();
				} catch (DBException e) {
					return Service.throwError(e);
				}
			}
			// Each row runs as its own statement; without serialInsert a failed row does not stop
			// the rows after it.
			for (int i = 0; i < data.length; i++) {
				Object[] paramValues = getSpecifiedValues(columnNames, data[i]);
				Values result = execSQL(sqlString, paramValues, paramTypes);
				if (result.containsKey("$error")) {
					errors.addElement(result.get("$error"));
					if (serialInsert) {
						try {
							rollback();
						} catch (DBException e) {
							return Service.throwError(e);
						}
						// In serial mode the first failure ends the call with that row's own
						// result, not the counts.
						return result;
					}
				}
			}
			Values errorVal = new Values();
			for (int i = 0; i < errors.size(); i++)
				errorVal.put(Integer.toString(i), errors.elementAt(i));
			if (serialInsert) {
				try {
					commit();
				} catch (DBException e) {
					// A failed commit leaves the error in out, and the counts below are still
					// added alongside it.
					out.copyFrom(Service.throwError(e));
				}
			}
			// Counts are of rows submitted, not rows changed: 5 rows with 2 failures give
			// $updateCount "3" and $failCount "2".
			out.put(UPDATE_COUNT, Integer.toString(data.length - errors.size()));
			out.put(FAIL_COUNT, Integer.toString(errors.size()));
			out.put(ERRORS, errorVal);
		} catch (Exception e) {
			out.copyFrom(Service.throwError(e));
		}
		return out;
	}

	/**
	 * Generates and executes a DELETE statement using the information in match.
	 * @param table the table name
	 * @param match the Values object containing column/value data
	 * @return Values result containing $updateCount, or $error
	 */
	public Values delete(String table, Values match) {
		if (table == null || table.length() == 0)
			return Service.throwError("No table name specified.");
		StringBuffer sql = new StringBuffer("DELETE FROM ");
		sql.append(table);
		String[] columnNames = getNonSpecialKeys(match);
		// With no non-underscore keys in match, the statement has no WHERE clause and applies to
		// every row in the table.
		if (columnNames == null)
			return execSQL(sql.toString());
		sql.append(" WHERE ");
		for (int i = 0; i < columnNames.length; i++) {
			sql.append(columnNames[i]);
			sql.append("=?");
			if (i < columnNames.length - 1)
				sql.append(" AND ");
		}
		Values out = null;
		try {
			Object[] paramValues = getSpecifiedValues(columnNames, match);
			int[] paramTypes = typesForColumnNames(table, columnNames);
			out = execSQL(sql.toString(), paramValues, paramTypes);
		} catch (Exception e) {
			out = Service.throwError(e);
		}
		return out;
	}

	/**
	 * Generates and executes an UPDATE statement using the information in match.
	 * @param table the table name
	 * @param match the Values object containing column/value data
	 * @param values the values to set, using the column/value data in values.
	 * @return Values result containing $updateCount, or $error
	 */
	public Values update(String table, Values match, Values values) {
		if (table == null || table.length() == 0)
			return Service.throwError("No table name specified.");

		// determine the WHERE clause
		String[] criCols = getNonSpecialKeys(match);
		// Both match and values must supply at least one non-underscore key, so an update always
		// has a WHERE clause.
		if (criCols == null)
			return Service.throwError("No data provided to specify row(s) to change.");

		// determine the SET clause
		String[] setCols = getNonSpecialKeys(values);
		if (setCols == null)
			return Service.throwError("No data provided to update row(s).");

		// build up the SQL statement
		StringBuffer sql = new StringBuffer("UPDATE ");
		sql.append(table); sql.append(" SET ");
		for (int i = 0; i < setCols.length; i++) {
			sql.append(setCols[i]);
			sql.append("=?");
			if (i < setCols.length - 1)
				sql.append(", ");
		}
		sql.append(" WHERE ");
		for (int i = 0; i < criCols.length; i++) {
			sql.append(criCols[i]);
			sql.append("=?");
			if (i < criCols.length - 1) 
				sql.append(" AND ");
		}

		// build up the parameter lists
		Object[] setValues = getSpecifiedValues(setCols, values);
		Object[] criValues = getSpecifiedValues(criCols, match);
		// SET values come first, then WHERE values, matching the placeholder order; for set {x}
		// and match {id} the SQL is "UPDATE t SET x=? WHERE id=?" with params [x, id].
		Object[] paramValues = new Object[setValues.length+criValues.length];
		for (int i = 0; i < setValues.length; i++)
			paramValues[i] = setValues[i];
		for (int i = 0; i < criValues.length; i++)
			paramValues[i+setValues.length] = criValues[i];
		// Column names are merged in the same order so each type code lines up with its parameter.
		String[] paramCols = new String[setCols.length+criCols.length];
		for (int i = 0; i < setCols.length; i++)
			paramCols[i] = setCols[i];
		for (int i = 0; i < criCols.length; i++)
			paramCols[i+setCols.length] = criCols[i];

		// execute the statement
		Values out = null;
		try {
			int[] paramTypes = typesForColumnNames(table, paramCols);
			out = execSQL(sql.toString(), paramValues, paramTypes);
		} catch (Exception e) {
			out = Service.throwError(e);
		}
		return out;
	}

	/**
	 * Retrieves the set of rows in a table matching the given column/value criteria.
	 * @param table the table name
	 * @param match the Values object containing column/value data
	 * @return Values result containing $rowCount, rows, etc., or $error
	 */
	public Values query(String table, Values match) {
		if (table == null || table.length() == 0)
			return Service.throwError("No table name specified.");
		StringBuffer sql = new StringBuffer("SELECT * FROM ");
		sql.append(table);
		String[] columnNames = getNonSpecialKeys(match);
		// With no criteria every row of the table is selected.
		if (columnNames == null)
			return execSQL(sql.toString());
		sql.append(" WHERE ");
		for (int i = 0; i < columnNames.length; i++) {
			sql.append(columnNames[i]);
			sql.append("=?");
			if (i < columnNames.length - 1)
				sql.append(" AND ");
		}
		Values out = null;
		try {
			Object[] paramValues = getSpecifiedValues(columnNames, match);
			int[] paramTypes = typesForColumnNames(table, columnNames);
			out = execSQL(sql.toString(), paramValues, paramTypes);
		} catch (Exception e) {
			out = Service.throwError(e);
		}
		return out;
	}

	/**
	 * Calls a stored procedure.
	 * @param proc proc name
	 * @param data Values object with $signature entry, and then parameters as specified by signature.
	 *  Should be in same order as in signature.
	 * @return Values with $rowCount, $results, $error, etc driven by procedure output
	 */
	public Values call(String proc, Values data) {
		return call(proc, null, data, false);
	}


	/**
	 * Calls a stored procedure.
	 * @param proc proc name
	 * @param data Values object with $signature entry, and then parameters as specified by signature.
	 * 		Depending on paramsByOrder, should have parameters ordered or not.
	 * @param paramsByOrder whether the input data is ordered according to the procedure or not.
	 * @return Values with $rowCount, $results, $error, etc driven by procedure output
	 */
	public Values call(String proc, Values data, boolean paramsByOrder) {
		return call(proc, null, data, paramsByOrder);
	} 

	/**
	 * Calls a stored procedure
	 * @param proc proc name
	 * @param sig procedure signature, data param list in same form as signature results
	 * @param data Values object with $signature entry, and then parameters as specified by signature.
	 *  Depending on paramsByOrder, should have parameters ordered or not.
	 * @param paramsByOrder whether the input data is ordered according to the procedure or not.
	 * @return Values with $rowCount, $results, $error, etc driven by procedure output
	 */
	public Values call(String proc, Values[] sig, Values data, boolean paramsByOrder) {
		// Reports the lack of support as an error result rather than throwing; subclasses
		// override.
		return Service.throwError(new DBException("Generic stored procedure call not supported"));
	}

	/**
	 * Executes the given SQL statement and returns the results.
	 * @param sql the SQL statement
	 * @return Values result containing $rowCount, rows, etc.
	 */
	public Values execSQL(String sql) {
		// The shorter execSQL forms always ask for error details.
		return execSQL(sql, null, null, true);
	}

	/**
	 * Executes the given prepared SQL statement and returns the results.
	 * @param sql the SQL statement with '?' in place of parameters
	 * @param paramValues the parameter values used to fill '?' in the SQL statement
	 * @param paramTypes type codes for each parameter
	 * @return Values result containing $rowCount, rows, etc.
	 */
	public Values execSQL(String sql, Object[] paramValues, int[] paramTypes) {
		return execSQL(sql, paramValues, paramTypes, true);
	}

	/**
	 * Executes the given prepared SQL statement and returns the results.
	 * @param sql the SQL statement with '?' in place of parameters
	 * @param paramValues the parameter values used to fill '?' in the SQL statement
	 * @param paramTypes type codes for each parameter
	 * @param includeErrorDump whether error details are included in the result
	 * @return Values result containing $rowCount, rows, etc.
	 */
	public abstract Values execSQL(String sql, Object[] paramValues, int[] paramTypes, boolean includeErrorDump); 

	/**
	 * Returns information about the tables on this database.
	 * @return Values$error or Values table info
	 */
	public Values getTables() {
		// Uses the current catalog/schema defaults; "%" matches every table name and null means
		// all table types.
		return getTables(catalogDefault, schemaPatternDefault, "%", null);
	}


      /**
	 * Returns information about the tables on this database.
	 * @param catalog table catalog to use
	 * @param schemaPattern table schema (QUALIFIER or OWNER) pattern to use (% as wildcard)
	 * @param tableNamePattern table name pattern (%/_ wildcards)
	 * @param tableTypes table types of interest (array)
	 * @return Values$error or Values table info
	 */
	public Values getTables(String catalog, String schemaPattern, String tableNamePattern, String[] tableTypes) {
		// The base class has no metadata and returns null; typesForColumnNames then yields null
		// types.
		return null;
	}

	/**
	 * Returns information about the given table.
	 * Form of output is a module with columns and their properties as a file.
	 * @param tableName name of the table in question
	 * @return Values$error or Values table info
	 */
	public Values getTableInfo(String tableName) {
		return getTableInfo(catalogDefault, schemaPatternDefault, tableName, "%");
	}


	/**
	 * Returns information about the given table.
	 * Form of output is a module with columns and their properties as a file.
	 * @param catalog table catalog to use
	 * @param schemaPattern table schema (QUALIFIER or OWNER) pattern to use (% as wildcard)
	 * @param tableName name of the table in question
	 * @param colNamePattern column name pattern (%/_ wildcards)
	 * @return Values$error or Values table info
	 */
	public Values getTableInfo(String catalog, String schemaPattern, 
						String tableName, String colNamePattern) {
		return null;
	}


      /**
	 * Returns information about the procedures on this database.
	 * @return Values$error or Values table info
	 */
	public Values getProcs() {
		return getProcs(catalogDefault, schemaPatternDefault, "%");
	}


      /**
	 * Returns information about the procedures on this database.
	 * @param catalog table catalog to use
	 * @param schemaPattern table schema (QUALIFIER or OWNER) pattern to use (% as wildcard)
	 * @param procNamePattern pattern in quotes (%/_ wildcards)
	 * @return Values$error or Values table info
	 */
	public Values getProcs(String catalog, String schemaPattern, String procNamePattern) {
		return null;
	}

	/**
	 * Returns information about the procedure signature for the given procedure name.
	 * Form of output is a module with parameter declarations being files.
	 * @param procName name of the procedure in question
	 * @return Values$error or Values table info
	 */
	public Values getProcInfo(String procName) {
		return getProcInfo(catalogDefault, schemaPatternDefault, procName);
	}

	/**
	 * Returns information about the procedure signature for the given procedure name.
	 * Form of output is a module with parameter declarations being files.
	 * @param catalog table catalog to use
	 * @param schemaPattern table schema (QUALIFIER or OWNER) pattern to use (% as wildcard)
	 * @param procName name of the procedure in question
	 * @return Values$error or Values table info
	 */
	public Values getProcInfo(String catalog, String schemaPattern, String procName) {
		return null;
	}


   /**
    * Returns an int ary of type codes corresponding to the column types of the table.
    * @param table table name
    * @param columnNames column names
    * @return int ary whose elements correspond to columnNames
    */
   protected int[] typesForColumnNames(String table, String[] columnNames)
			throws DBException {

	// Returns null when no table info is available or it carries a non-empty $error; table info is
	// keyed by column name and each entry's DATA_TYPE is turned into a type code.
	int[] types = null;
	Values tableInfo = getTableInfo(table);
	if (tableInfo != null) {
		String error = tableInfo.getString("$error");
		if (error == null || error.length() == 0) {
			types = new int[columnNames.length];
			for (int i = 0; i < columnNames.length; i++) {
				Values colInfo = (Values)tableInfo.get(columnNames[i]);
				if (colInfo == null)
					throw new DBException("No info available for column '" 
			       		 + columnNames[i] + "' in table '" + table + "'");
				String coltype = colInfo.getString("DATA_TYPE");
				types[i] = DBTypes.codeForName(coltype);
			}
		}
   }
   return types;
}

	/**
	 * Returns a String[] containing the set of top-level keys in a node
	 * not beginning with _.
	 *
	 * @param node the node to examine
	 */
	protected String[] getNonSpecialKeys(Values node) {
		String[] keys = null;
		Vector keyV = new Vector();
		if (node != null) {
			for (Enumeration e = node.keys(); e.hasMoreElements(); ) {
				String key = (String)e.nextElement();
				// Keys must be non-empty, since charAt(0) throws on an empty key; keys starting
				// with '_' are skipped.
				if (key.charAt(0) != '_')
					keyV.addElement(key);
			}
		}
		// Callers test for null, so no keys gives null rather than a zero-length array.
		if (keyV.size() > 0) {
			keys = new String[keyV.size()];
			keyV.copyInto(keys);
		}
		return keys;
	}
	
	/**
	 * Returns values in the order of keys; null keys give null, and v must be non-null whenever
	 * keys is not.
	 */
	protected Object[] getSpecifiedValues(String[] keys, Values v) {
		Object[] values = null;
		if (keys != null) {
			values = new Object[keys.length];
			for (int i = 0; i < keys.length; i++)
				values[i] = v.get(keys[i]);
		}
		return values;
	}

	//defaults for filtering... just need them here to hand off
	protected String catalogDefault = null;
	protected String schemaPatternDefault = null;

	public void setCatSchemDefaults(String catalog, String schemaPattern) {
		catalogDefault = catalog;
		schemaPatternDefault = schemaPattern;	
	}


	public void clearCatSchemDefaults() {
		// Resets both filters to null so the no-argument lookups stop filtering on them.
		catalogDefault = null;
		schemaPatternDefault = null;
	}


	/**
	 * The base class has no transactions; insert with serialInsert depends on overrides of these
	 * methods.
	 */
	public void startTransaction() throws DBException {
		throw new DBException("Transactions not supported");
	}
	
	public void commit() throws DBException {
		throw new DBException("Transactions not supported");
	}

	public void rollback() throws DBException {
		throw new DBException("Transactions not supported");
	}

	/**
	* Resets any transaction state left from previous services.
	* Not supported by default.
	*/
	public void clearTransaction() throws DBException {
		throw new DBException("Transactions not supported");
	}
	
	public String getDriverName() { return null; }

	//************** JDBC pool stuff
	private JDBCConnectionPool jdbcPool;
	private JDBCConnectionPool.ConnectionEntry pooledEntry;

	/**
	* Sets the database connection pool wrapper for this connection.
	*/
	public void setPooledEntry(JDBCConnectionPool.ConnectionEntry ce) {
		pooledEntry = ce;
	}

	/**
	* Retrieves the pooled entry for this connection.  Potentially null
	* if this connection is not pooled.
	*/
	public JDBCConnectionPool.ConnectionEntry getPooledEntry() {
		return(pooledEntry);
	}

	/**
	* Gets whether this connection has an associated JDBC
	* connection pool.
	*/
	public boolean hasJDBCPool() {
		return(jdbcPool != null);
	}

	/**
	* Sets the JDBC connection pool for which this connection is managed.
	* @param pool the pool
	*/
	public void setJDBCPool(JDBCConnectionPool pool) {
		jdbcPool = pool;
	}

	/**
	* Releases the physical connection back to the pool.
	* If permanent is true, the underlying connection is closed.
	*/
	public void releaseConnection(boolean permanent) {
		releaseConnection(permanent, true);
	}

	/**
	* Releases the physical connection back to the pool, if there is one.
	* If permanent is true, the underlying connection is closed.
	*/
	public void releaseConnection(boolean permanent, boolean usePool) {
		// Does nothing when no pool is set; the pooled entry is not consulted here.
		if (jdbcPool != null) {
			jdbcPool.releaseConnection(this, permanent, usePool);
		}
	}


	/**
	* If this connection belongs to a pool, releases it to the pool
	* and closes it.  Otherwise, closes the connection.
	*/
	protected void finalize() {
		// A pooled connection is handed back to the pool with the permanent flag set; otherwise
		// close() runs, which does nothing in the base class.
		if (jdbcPool != null) {
			jdbcPool.releaseConnection(this, true);
		} else {
			close();
		}
	}

	/**
	 * The base class always reports open; subclasses with a real connection override this.
	 */
	public boolean isClosed() {
		return false;
	}

	/**
	* Runs the configured test SQL, if any; the connection is stale
	* when it fails or reports an error.
	*/
	public boolean isStale() {
		try {
                   // With no test SQL configured, a connection is never considered stale.
                   if (gDoTestSQL == false) {
                      return(false);
                   } else {
	             Values out = execSQL(gTestSQL);
	             // An $errorDump entry counts as a failure as well as $error.
	             if (out.containsKey("$error") || out.containsKey("$errorDump"))
		      return(true);
                   }
		} catch (Exception e) {
			// Any exception from running the test SQL also marks the connection stale.
			return(true);
		}
		return(false);
	}

	//******* end JDBC Pool 

}
