/*
 * Wraps one JDBC connection behind DBConnection and reports results and errors as Values maps
 * instead of throwing, apart from the throwing constructors and transaction methods. The static
 * init reads server properties such as login timeout, statement caching, default driver, driver
 * list, extra results and the JDBC log file, then fills a shared list of driver class names that
 * loadDriver checks before registering a driver. Each instance connects through _doConnect, which
 * runs init first if it has not finished yet, then opens the connection and, when caching is on,
 * creates two timed caches that close stops. execSQL and call run statements and turn result sets
 * into Values through toValues, the metadata methods key one Values per table, column or procedure
 * by name, and SQL failures go through handleSQLException.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.jdbc.JDBCStatementLifecycleListener;
import com.wm.app.b2b.server.resources.ServiceExceptionBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Table;
import com.wm.util.TimedHash;
import com.wm.util.Values;
import com.wm.util.lifecycle.LifecycleListener;
import com.wm.util.lifecycle.LifecycleManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class implements the low-level JDBC database connection.
 */
public class JDBCConnection extends DBConnection {
  /**
   * Driver class names treated as already registered, shared by all instances; loadDriver skips
   * any name found here, and both loadDriver and getAvailableDrivers need init to have created it
   * first.
   */
  protected static Vector gDrivers = null;
  /**
   * Driver used by the three-argument constructor and reported by getDriverName for a connection
   * made without a driver name; init replaces it with watt.server.jdbc.defaultDriver when that
   * property is set.
   */
  protected static String DEFAULT_DRIVER = "sun.jdbc.odbc.JdbcOdbcDriver";
  /**
   * Timeout handed to each TimedHash that a connection creates for statements and call SQL.
   */
  protected static long CACHE_TIMEOUT = 30000;
  /**
   * Becomes true only when watt.server.jdbc.statementCache equals "true" in any case; it decides
   * whether connections build caches and whether execSQL leaves prepared statements open for
   * reuse.
   */
  protected static boolean stmtCache = false;

  /**
   * Set only when jdbcLogging is present, is not "off", and the log file opens; the guarded trace
   * output in this class depends on it.
   */
  static PrintStream gDebugStream = null;
  /**
   * Set once init has loaded drivers; _doConnect calls init(true) while it is still false, so the
   * first connection made before any init performs the configuration itself.
   */
  static boolean gAllDriversLoaded = false;
  /**
   * Read only by call: when true, call walks every further result of the procedure and returns
   * them under "more_results".
   */
  static boolean gEnableMoreResults = false;
  /**
   * Seconds passed to DriverManager.setLoginTimeout; stays at 600 unless the property holds a
   * parsable integer.
   */
  static int gLoginTimeout = 600;
  /**
   * Reads the JDBC settings from the server configuration and loads the configured drivers.
   */
  public static void init() {
    // Passing false means the default driver is loaded here only when the config file names one.
    init(false);
  }

  /**
   * When true (the default), call rejects a procedure call whose input parameter names are absent
   * from the data before preparing anything.
   */
  static boolean mandateSPParams = true;
  /**
   * With force true the default driver is loaded even when no property names it, so a connection
   * made before init still gets the built-in default registered.
   */
  static void init(boolean force) {
    mandateSPParams = Config.getBooleanProperty(true, "watt.server.jdbc.sp.mandateParams");
    // An unparsable timeout is ignored and the previous value, 600 on first use, is kept.
    try
    {
    	String sTimeout = Config.getProperty("watt.server.jdbc.loginTimeout");
    	if((sTimeout != null) && (sTimeout.length() > 0))
    		gLoginTimeout = Integer.parseInt(sTimeout);
    }
    catch(NumberFormatException e) {}

    DriverManager.setLoginTimeout(gLoginTimeout);
    String tmp = Config.getProperty("watt.server.jdbc.statementCache");
    if (tmp != null && tmp.equalsIgnoreCase("true")) {
        stmtCache = true;
      }
    // Rebuilt on every init; drivers that DriverManager still reports are added back by the loop
    // below.
    gDrivers = new Vector();
    // The first entry is a fixed label rather than a class name; it shows up in
    // getAvailableDrivers, and loadDriver returns true for it without loading any class.
    gDrivers.addElement(new String("webMethods Repository Version 2"));
    // figure out which drivers we've got loaded
    Enumeration drivers = DriverManager.getDrivers();
    while (drivers.hasMoreElements()) {
      Driver d = (Driver)drivers.nextElement();
      // Recording already registered drivers by class name makes a later loadDriver of the same
      // name return true without a second instance.
      gDrivers.addElement(d.getClass().getName());
    }
    // attempt to load the driver specified in the config file.
    String defDriver = Config.getProperty("watt.server.jdbc.defaultDriver");
    // A configured default replaces the built-in one even on a forced init; it is loaded here only
    // on the unforced path, because the forced path loads it just below.
    if (defDriver != null) {
        DEFAULT_DRIVER = defDriver;
        if ( !force ) {
            loadDriver( DEFAULT_DRIVER );
        }
    }
    // if the call to init() was forced, load the driver
    if ( force ) {
        loadDriver( DEFAULT_DRIVER );
    }

    // see if there are any other drivers we can pre-load
    String driverList = Config.getProperty("watt.server.jdbc.driverList");
    if (driverList != null) {
      // Names are split on commas and trimmed, so "a.Driver, b.Driver" loads both; a blank entry
      // trims to "" and loadDriver rejects it.
      StringTokenizer tokens = new StringTokenizer(driverList,",");
      while (tokens.hasMoreTokens()) {
        String driver = tokens.nextToken().trim();
        loadDriver(driver);
      }
    }

    String moreResultsProp = Config.getProperty("watt.server.jdbc.moreResults");
    // Compared case-sensitively, unlike statementCache, so "TRUE" leaves extra results off.
    if (moreResultsProp != null && moreResultsProp.equals("true") ) {
      gEnableMoreResults = true;
    }

    // Set before log setup, so a log file that fails to open still counts as a completed init.
    gAllDriversLoaded = true;

    // finally, check to see if the admin wants log messages
    // from the various jdbc connections
    String debugFlag = Config.getProperty("watt.server.jdbcLogging");
    String altFile = Config.getProperty("watt.server.jdbcLogFile");
    // finalFile only names the file in journal messages; the File itself is built separately
    // below.
    String finalFile = (altFile == null) ? "jdbc.log" : altFile;
    if (debugFlag != null) {
      if (!debugFlag.equalsIgnoreCase("off")) {
        try {
          File debugFile = null;
          if (altFile != null) {
            debugFile = new File(altFile);
          }
          else {
            debugFile = new File(Server.getLogDir(),"jdbc.log");
          }
          // FileOutputStream is opened without append, so each logged init truncates the previous
          // JDBC log.
          gDebugStream = new PrintStream(new FileOutputStream(debugFile));
          DriverManager.setLogStream(gDebugStream);
          DriverManager.println("-----------------------------------");
          DriverManager.println("JDBC access log");
          DriverManager.println("Beginning " + new Date());
          DriverManager.println("-----------------------------------");
          JournalLogger.logError(3, 4, finalFile);
        }
        catch (Exception e) {
           JournalLogger.logError(4, 4, finalFile);
        }
      } // note that logging is ON
    }  // config parm specified; see if logging is ON
  }

  /**
   * Returns true at once for null-free names already listed, otherwise loads the class through the
   * server class loader, instantiates and registers it with DriverManager and records the name;
   * any failure is logged and gives false, as do null and empty names.
   */
  public static boolean loadDriver(String driver) {
    // try to load the driver if it hasn't been loaded already
    boolean ok = false;
    if (driver == null || driver.length() == 0)
        return false;

    if (gDrivers.contains(driver)) {
        return true;
    }
    try {
      Driver d = (Driver)ServerClassLoader.getCurrent().forName(driver).newInstance();
      DriverManager.registerDriver(d);
      gDrivers.addElement(driver);
      JournalLogger.logDebugPlus(1,1,4, driver);
      ok = true;
    }
    catch (Exception e) {
      Server.logError(e);
      JournalLogger.logError(2, 4, driver);
      ok = false;
    }
    return ok;
  }

  /**
   * Returns a copy of the list, or null rather than an empty array when the list is missing or
   * empty.
   */
  public static final String[] getAvailableDrivers() {
    String[] driverNames = null;
    if (gDrivers != null && gDrivers.size() > 0) {
      driverNames = new String[gDrivers.size()];
      gDrivers.copyInto(driverNames);
    }
    return driverNames;
  }

  /**
   * Filled from database metadata at connect time; startTransaction refuses to begin when it is
   * false.
   */
  protected boolean gTransactionsSupported = false;
  /**
   * True from a successful startTransaction until commit, rollback or clearTransaction.
   */
  protected boolean gTransactionCurrent = false;
  /**
   * Maps SQL text to an open PreparedStatement that execSQL reuses; exists only if caching was on
   * when connect ran.
   */
  protected TimedHash gStatementCache = null;
  /**
   * Maps a procedure name to the call SQL built for it, so call skips rebuilding that text; exists
   * only under caching.
   */
  protected TimedHash gProcSqlCache = null;
  protected Connection conn = null;
  protected boolean connected = false;
  public boolean isConnected() {
    return connected;
  }
  protected String driver = null;
  public String getDriverName() {
    // Example: connected with driver "" gives DEFAULT_DRIVER; not connected with driver null gives
    // null.
    return (driver==null || driver.length()==0) && isConnected() ? DEFAULT_DRIVER : driver;
  }

  /**
   * Makes no connection; the caller must use connect afterwards.
   */
  public JDBCConnection()
  {
    super(null, null, null);
  }

  /**
   * Never throws: an empty Values means success, otherwise the Values carries the error.
   */
  public Values connect(String dbUrl, String dbUser, String dbPass, String dbDriver)
  {
    return _doConnect(dbUrl, dbUser, dbPass, dbDriver);
  }

  public JDBCConnection(String url, String user, String pass) throws DBConnectionException {
    this(url, user, pass, DEFAULT_DRIVER);
  }
  /**
   * Turns the "$error" entry of the connect result into a DBConnectionException, so a constructed
   * instance is always connected.
   */
  public JDBCConnection(String url, String user, String pass, String driver) throws DBConnectionException {
    super(url, user, pass);
    Values out = _doConnect(url,user,pass,driver);
    String err = out.getString("$error");
    if (err != null) {
      throw new DBConnectionException(err);
    }
  }

  public JDBCConnection(String url, Properties props, String driver) throws DBConnectionException
  {
    super(url, props);
    Values out = _doConnect(url, props, driver);
    String err = out.getString("$error");
    if (err != null) {
      throw new DBConnectionException(err);
    }
  }

  /**
   * Shared connect path: closes any existing connection, stores the settings, makes sure init has
   * run and the driver is registered, opens the connection and reads transaction support.
   */
  private Values _doConnect(String dbUrl, String dbUser, String dbPass, String dbDriver) {
    Values out = null;
	// close nulls url, user and pwd, so it has to run before the new values are stored here or it
	// would wipe them.
	if (conn != null) close();
    url = dbUrl;
    user = dbUser;
    pwd = dbPass;
    driver = dbDriver;
    if (!gAllDriversLoaded) {
      if (gDebugStream != null) {
        DriverManager.println(">>>>> (JDBCConnection) initializing class");
      }
      init(true);
    }

    if (gDebugStream != null) {
      DriverManager.println(">>>>> (JDBCConnection) loading driver " + driver );
    }
    // try to load the driver if necessary
    if (!loadDriver(dbDriver)) {
      out = Service.throwError("Couldn't load driver " + dbDriver);
      out.put("location","JDBC Connection");
    }

    // try to connect to the database
    try {
      // DriverManager picks whichever registered driver accepts the URL, which need not be the
      // class named in dbDriver.
      conn = DriverManager.getConnection(url,user,pwd);
      connected = true;
      if ( stmtCache ) {
         // Fresh caches per connection; the previous connection's caches were stopped in close.
         gStatementCache = new TimedHash(Scheduler.getCron(),CACHE_TIMEOUT);
         gProcSqlCache = new TimedHash(Scheduler.getCron(),CACHE_TIMEOUT);
      }

      if (gDebugStream != null) {
        DriverManager.println(">>>>> (JDBCConnection) got conn = " + conn);
      }
      // initialize our connection state
      DatabaseMetaData dbmd = conn.getMetaData();
      gTransactionsSupported = dbmd.supportsTransactions();
      gTransactionCurrent = false;
    }
    catch (SQLException e) {
      out = Service.throwError(e);
      out.put("location","JDBC Connection");
    }
    // A successful connect returns an empty Values.
    return (out == null) ? new Values() : out;
  }

  /**
   * Same sequence as the user/password overload, but credentials travel inside props and user and
   * pwd are left unchanged.
   */
  private Values _doConnect(String dbUrl, Properties props, String dbDriver) {
    Values out = null;
	if (conn != null) close();
    url = dbUrl;
    this.props = props;
    driver = dbDriver;
    if (!gAllDriversLoaded) {
      if (gDebugStream != null) {
        DriverManager.println(">>>>> (JDBCConnection) initializing class");
      }
      init(true);
    }

    if (gDebugStream != null) {
      DriverManager.println(">>>>> (JDBCConnection) loading driver " + driver );
    }
    // try to load the driver if necessary
    if (!loadDriver(dbDriver)) {
      out = Service.throwError("Couldn't load driver " + dbDriver);
      out.put("location","JDBC Connection");
    }

    // try to connect to the database
    try {
      conn = DriverManager.getConnection(url,props);
      connected = true;
      if ( stmtCache ) {
         gStatementCache = new TimedHash(Scheduler.getCron(),CACHE_TIMEOUT);
         gProcSqlCache = new TimedHash(Scheduler.getCron(),CACHE_TIMEOUT);
      }

      if (gDebugStream != null) {
        DriverManager.println(">>>>> (JDBCConnection) got conn = " + conn);
      }
      // initialize our connection state
      DatabaseMetaData dbmd = conn.getMetaData();
      gTransactionsSupported = dbmd.supportsTransactions();
      gTransactionCurrent = false;
    }
    catch (SQLException e) {
      out = Service.throwError(e);
      out.put("location","JDBC Connection");
    }
    return (out == null) ? new Values() : out;
  }
  /**
   * Errors from closing the JDBC connection are swallowed; fields are reset so isConnected and
   * isClosed report a closed state, and both caches get stopHash while their references stay set.
   */
  public void close() {
    if (conn != null) {
      try {conn.close();} catch ( Exception e ) {}
    }
    conn = null;
    url = null;
    user = null;
    pwd = null;
    connected = false;
    if ( gStatementCache != null )
       gStatementCache.stopHash();
    if ( gProcSqlCache != null )
       gProcSqlCache.stopHash();
  }
  /**
   * Turns off auto-commit to begin a transaction; the flag is set only after setAutoCommit
   * succeeds, so a failed start leaves no transaction marked open.
   */
  public void startTransaction() throws DBException {
    // check to see if a transaction is in progress
    if (gTransactionCurrent) {
      throw new DBException("Transaction already in progress.");
    }
    // start a new transaction
    if (gTransactionsSupported) {
      try {
        conn.setAutoCommit(false);
        gTransactionCurrent = true;
      }
      catch (SQLException e) {
        throw new DBException(e);
      }
    }
    else {
      throw new DBException("Transactions not supported.");
    }
  }
  /**
   * Commits and returns the connection to auto-commit; with no open transaction it does nothing
   * when transactions are supported, and throws only when they are not.
   */
  public void commit() throws DBException {
    if (gTransactionCurrent) {
      try {
        conn.commit();
        conn.setAutoCommit(true);
        gTransactionCurrent = false;
      }
      catch (SQLException e) {
        throw new DBException(e);
      }
    }
    else {
      if (!gTransactionsSupported) {
        throw new DBException("Transactions not supported.");
      }
    }
  }
  /**
   * Mirrors commit: rolls back and restores auto-commit, doing nothing without an open transaction
   * on a database that supports them.
   */
  public void rollback() throws DBException {
    if (gTransactionCurrent) {
      try {
        conn.rollback();
        conn.setAutoCommit(true);
        gTransactionCurrent = false;
      }
      catch (SQLException e) {
        throw new DBException(e);
      }
    }
    else {
      if (!gTransactionsSupported) {
        throw new DBException("Transactions not supported.");
      }
    }
  }
  /**
   * Clears only the flag; the connection's auto-commit setting is left as it is.
   */
  public void clearTransaction()
  {
    gTransactionCurrent = false;
  }
  /**
   * Calls a stored procedure, binding input parameters from data either
   * by name or by position.
   */
  public Values call(String proc, Values[] sig, Values data, boolean paramsByOrder) {
    Values out = new Values();
    DriverManager.println(">>>>> (JDBCConnection.call) proc = " + proc);
    CallableStatement stmt = null;

    LifecycleListener listener = null;

    try {
      // Arguments come from the caller's signature when sig is given, otherwise from database
      // metadata; a null result skips execution and returns an empty Values.
      JDBCHelpers.Arg[] args = getProcedureArgs(proc,sig);
      if (args != null) {

          // ensure all input params of the procedure are supplied in data
          if ( args.length > 0 ) {
              // Collects the argument names as keys, so each distinct name is checked once.
              Values names = new Values();
              for(int i = 0; i < args.length; i++)
                  names.put(args[i].name, args[i].name);

              int count = 0;
              // With mandateSPParams false the loop ends before its first pass and no name is
              // required; a missing name throws a ServiceException, which the generic catch turns
              // into an error Values.
              for (Enumeration e = names.keys(); mandateSPParams && e.hasMoreElements();) {
                  String k = (String) e.nextElement();
                  if ( args[count].isIn ) {
                      if ( ! (data.containsKey(k)) ) {
                          throw new ServiceException(ServiceExceptionBundle.class, ServiceExceptionBundle.NO_PARAMETER, "", k);
                      }
                  }
                  count++;
              }
          }

        int argCount = args.length;

        String sql = null;
        // Under caching the call SQL is looked up by procedure name; only the text is cached, so
        // prepareCall still runs on every call.
        if (stmtCache) {
           sql = (String)gProcSqlCache.get(proc);
        }
        if (sql == null) {
            sql = JDBCHelpers.getCallSql(proc,args);
            if (stmtCache) {
                gProcSqlCache.put(proc, sql);
            }
        }
        DriverManager.println(">>>>> (JDBCConnection.call) sql = " + sql);
        stmt = conn.prepareCall(sql);

        // The listener is registered before parameters are bound and removed in the finally block
        // whether or not the call succeeds.
        listener = new JDBCStatementLifecycleListener(stmt);
        LifecycleManager.registerLifecycleListener(listener);

        // JDBC parameter indexes start at 1, so argument i binds to parameter i+1; an argument
        // marked both in and out is set and also registered.
        for (int i = 0; i < args.length; i++) {
          if (args[i].isIn) {
            // make sure we've got a name for the parameter
            if (args[i].name == null) {
                Object[] idxArgs = new Object[] {(i)};
              throw new ServiceException(ServiceExceptionBundle.class, ServiceExceptionBundle.PARAMETER_NO_NAME, "", idxArgs);
            }
            Object val;
            // By order, the value is taken at the argument's own index, counting output-only
            // arguments: for arguments [OUT a, IN b], b receives data.get(1).
            if (paramsByOrder) {
              val = data.get(i);
            }
            else {
              val = data.get(args[i].name);
            }
            JDBCHelpers.setParameter(stmt, i+1, val, args[i].sqlType);
          }
          if (args[i].isOut) {
            // make sure we've got a name for the parameter
            if (args[i].name == null) {
                Object[] idxArgs = new Object[] {(i)};
                throw new ServiceException(ServiceExceptionBundle.class, ServiceExceptionBundle.PARAMETER_NO_NAME, "", idxArgs);
            }
            stmt.registerOutParameter(i+1, args[i].sqlType);
          }
        } // for each argument
        boolean rs = stmt.execute();
        // execute returns true when the first result is a result set; otherwise the update count
        // is stored under both "$updateCount" and "updateCount".
        if (rs) {
            toValues(stmt.getResultSet(),out);
        } else {
          int updateCount = stmt.getUpdateCount();
          out.put("$updateCount", updateCount);
          out.put("updateCount", updateCount);
        }
        if ( gEnableMoreResults ) {
            Vector addtlResults = new Vector();
            // Each getMoreResults advances to the next result; the loop ends when the update count
            // is -1 and there is no result set, which is how JDBC signals no more results.
            stmt.getMoreResults();
            while (true) {
               int rowCount = stmt.getUpdateCount();
               if (rowCount >= 0) {
                 Values v = new Values();
                 v.put("$updateCount",rowCount);
                 v.put("updateCount",rowCount);
                 addtlResults.addElement(v);
                 stmt.getMoreResults();
                 continue;
               }
               ResultSet moreRs = stmt.getResultSet();
               if (moreRs != null) {
                 Values v = new Values();
                 toValues(moreRs,v);
                 addtlResults.addElement(v);
                 stmt.getMoreResults();
                 continue;
               }
               break;
            }
            if (addtlResults.size() > 0) {
              Values ary[] = new Values[addtlResults.size()];
              addtlResults.copyInto(ary);
              out.put("more_results",ary);
            }
        }
        // pluck out the values for those parameters specifed as output params
        for (int i=0;i<args.length;i++) {
          if (args[i].isOut) {
            String val = stmt.getString(i+1);
            out.put(args[i].name, val);
          }
        }
        // The finally block closes the statement again; closing an already closed JDBC statement
        // has no effect.
        stmt.close();
      }
    }
    catch (SQLException e) {
    	  e.printStackTrace();
    	 // SQL failures become an error Values tagged with location "call: " plus the procedure
    	 // name.
    	 out = handleSQLException(e,"call: " + proc);
    }
    catch (Exception e) {
      out = Service.throwError(e);
    }
    finally {
       // Cleanup failures are swallowed so the result already built is still returned.
       try {
       if(listener != null) LifecycleManager.unregisterLifecycleListener(listener);
         if (stmt != null) { stmt.close(); }
       } catch (java.lang.Throwable t) {}
    }
    return out;
  } // call

  /**
   * Runs one SQL string: parameters or explicit types select a PreparedStatement, otherwise values
   * are substituted into the text and run as a plain Statement; the result set or update count
   * goes into the returned Values.
   */
  public Values execSQL(String sql, Object[] paramValues, int[] paramTypes, boolean processEscapes) {
    Values out = new Values();
    // used for 'simple sql'
    Statement Stmt = null;
    // used for prepared statements
    PreparedStatement stmt = null;
    // used for lifecycle tracking
    LifecycleListener listener = null;
	boolean encounteredError = false;

    if (gDebugStream != null) {
      try {
        String nativeSql = conn.nativeSQL(sql);
        DriverManager.println(">>>>> (JDBCConnection.execSQL) native SQL = " + nativeSql);
      }
      catch (SQLException e) {
        DriverManager.println(">>>>> (JDBCConnection.execSQL) sql = " + sql);
        DriverManager.println(">>>>> (JDBCConnection) connection wouldn't generate native SQL = " + e.getMessage());
      }
      StringBuffer b = new StringBuffer(">>>>> (JDBCConnection.execSQL) paramValues = ");
      if(paramValues != null) {
          b.append( "[");
          for (int i=0; i<paramValues.length; i++) {
            b.append(" " + paramValues[i]);
          }
          b.append(" ]");
      } else {
          b.append( "(null)");
      }

      DriverManager.println(b.toString());
      b.setLength(0);
      b.append( ">>>>> (JDBCConnection.execSQL) paramTypes = ");
      if(paramTypes != null) {
          b.append( "[");
          for (int i=0; i<paramTypes.length; i++) {
            b.append(" " + paramTypes[i]);
          }
          b.append(" ]");
      } else {
          b.append("(null)");
      }
      DriverManager.println(b.toString());
    }
    // Example: "select * from t where a=? and b=?" counts 2; one value gives an error and no
    // execution, while one type only adds a warning and drops all types so values are bound
    // untyped.
    int paramCount = 0;
    boolean error = false;
    if (sql == null || sql.length() == 0) {
      out = Service.throwError("No SQL string specified for service");
      error = true;
    }
    else
    {
      paramCount = JDBCHelpers.countParameters(sql);
      if (paramCount > 0) {
        if(paramValues==null || paramValues.length<paramCount){
          out = Service.throwError("Not enough arguments supplied to fill in " + paramCount + " paramters.");
          error = true;
        } else if(paramTypes!=null && paramTypes.length<paramCount){
          out.put("$dbWarning",
                  "Not enough SQL types supplied to identify parameters, proceeding anyway.");
          paramTypes = null;
        }
      }
    }

    if (!error) {
      try {
        // a prepared statement is used when there are parameters, types are given or the count is negative
        if (paramCount != 0 || paramTypes != null) {
          // A cached statement is shared by everyone running the same SQL text on this connection;
          // a miss prepares and caches a new one.
          if ( stmtCache ) {
            stmt = (PreparedStatement)gStatementCache.get(sql);
          }
          if (stmt == null) {
            // setup a prepared statement
            if (gDebugStream != null) {
              DriverManager.println(">>>>> (JDBCConnection) creating new PreparedStatement");
            }
            stmt = conn.prepareStatement(sql);
            if ( stmtCache ) {
              gStatementCache.put(sql, stmt);
            }
          } else {
            if (gDebugStream != null) {
               DriverManager.println(">>>>> (JDBCConnection) using cached PreparedStatement");
            }
          }

		   listener = new JDBCStatementLifecycleListener(stmt);
          LifecycleManager.registerLifecycleListener(listener);
          // turn escape processing on or off as specified
          stmt.setEscapeProcessing(processEscapes);
          if (paramCount > 0) {
            // clear old parameters (just in case)
            stmt.clearParameters();
            // loop through the arguments, pulling out their values
            // and types on the way
            for (int i=0; i<paramCount;i++) {
              if (gDebugStream != null) {
                DriverManager.println(">>>>> (JDBCConnection) param[" + i + "] = " + paramValues[i]);
              }
              Object arg = paramValues[i];
              if (paramTypes != null) {
                int type = paramTypes[i];
                JDBCHelpers.setParameter(stmt,i+1,arg,type);
              }
              else if (arg == null) {
                // An untyped null is bound as a VARCHAR null, because setObject cannot infer a
                // type from null.
                stmt.setNull(i+1, Types.VARCHAR);
              }
              else {
                stmt.setObject(i+1, arg);
              }
            }
          } // if parameter count positive
          if (gDebugStream != null) {
            DriverManager.println(">>>>> (JDBCConnection) executing prepared stmt");
          }
          // find out what we got back
          if (stmt.execute()) {
            toValues(stmt.getResultSet(),out);
          }
          else {
            // no result set was returned
            int updateCount = stmt.getUpdateCount();
            out.put("$updateCount",updateCount);
            out.put("updateCount",updateCount);
          }
        }
        else {
          if (gDebugStream != null) {
            DriverManager.println(">>>>> (JDBCConnection) generating simple SQL");
          }
          int paramIdx = 0;
          StringBuffer newSql = new StringBuffer(sql);
          // paramCount is zero on this path, so the helper rewrites the text from paramValues
          // before it runs as plain SQL.
          JDBCHelpers.replaceParameters(newSql,paramValues);
          if (gDebugStream != null) {
            DriverManager.println(">>>>> (JDBCConnection) new SQL = " + newSql.toString());
          }
          Stmt = conn.createStatement();
		  listener = new JDBCStatementLifecycleListener(Stmt);
          LifecycleManager.registerLifecycleListener(listener);
          Stmt.setEscapeProcessing(processEscapes);
          // find out what we got back
          if (Stmt.execute(newSql.toString())) {
            toValues(Stmt.getResultSet(),out);
          }
          else {
            // no result set was returned
            int updateCount = Stmt.getUpdateCount();
            out.put("$updateCount",updateCount);
            out.put("updateCount",updateCount);
          }
        }
      }
      catch (SQLException e) {
		// report any errors back
        out = handleSQLException(e,"execSQL: " + sql);
		// Marks the error so a second failure while closing statements cannot replace the original
		// report.
		encounteredError = true;
      }
      finally {
          try {
          if( listener != null ) LifecycleManager.unregisterLifecycleListener(listener);
            // Under caching the prepared statement stays open for reuse from gStatementCache; the
            // plain Statement is always closed.
            if ( !stmtCache ) {
              if (stmt != null) { stmt.close(); stmt = null; }
            }
            if ( Stmt != null ) { Stmt.close(); Stmt = null; }
          } catch (SQLException e) {
			  if (!encounteredError) {
				// we hit an exception while releasing the statement
				out = handleSQLException(e,"execSQL: " + sql);
			  }
          }
      }
    } // if no parameter error
    return out;
  }

  /**
   * Lists tables matching the patterns as one Values per table, keyed by table name and holding
   * every metadata column as a string.
   */
  public Values getTables(String catalog, String schemaPattern, String tableNamePattern, String[] tableTypes) {
    // make sure we're actually connected to the database
    if (!isConnected()) {
      return Service.throwError("Not connected to database");
    }
    // An empty catalog or schema becomes null, which JDBC treats as not narrowing the search, and
    // a null table pattern becomes "%" to match all tables.
    if ("".equals(catalog))
        catalog = null;
    if ("".equals(schemaPattern))
        schemaPattern = null;
    if ( tableNamePattern == null )
        tableNamePattern = "%";
    if (gDebugStream != null) {
      DriverManager.println(">>>>> (JDBCConnection.getTables) GETTING TABLES");
      DriverManager.println("\tcatalog = " + catalog);
      DriverManager.println("\tschemaPattern = " + schemaPattern);
      DriverManager.println("\ttableNamePattern = " + tableNamePattern);
      DriverManager.println("\ttableTypes = " + tableTypes);
    }
    try {
      Values out = new Values();
      DatabaseMetaData meta = conn.getMetaData();
      ResultSet tables = meta.getTables(catalog,schemaPattern,tableNamePattern, tableTypes);
      while (tables.next()) {
        ResultSetMetaData tableMetaData = tables.getMetaData();
        int colCount = tableMetaData.getColumnCount();
        if (gDebugStream != null) {
          DriverManager.println(">>>>> (JDBCConnection.getTables) NEXT TABLE");
        }
        Values tableInfo = new Values();
        String tableName = null;
        int nameIndex = 0;
        for (int i=1; i<colCount+1; i++) {
          String colName = tableMetaData.getColumnName(i);
          String colVal = tables.getString(i);
          if (gDebugStream != null)
            DriverManager.println(">>>>> (JDBCConnection.getTables) " + colName + " = " + colVal);
          // Column 3 of JDBC getTables is TABLE_NAME; tables with the same name in different
          // schemas share a key, and the later row replaces the earlier.
          if ((i==3))
              tableName = colVal;
          tableInfo.put(colName,colVal);
        } // for each column
        out.put(tableName,tableInfo);
      }
      tables.close();
      return out;
    } // try
    catch (SQLException e){
      return handleSQLException(e,"getTables");
    } // catch
    catch (Exception e) {
      return ServiceManager.handleError(e);
    }
  }

  /**
   * Describes the columns of matching tables as one Values per column, keyed by column name; a
   * table pattern is required, while a null column pattern matches all columns.
   */
  public Values getTableInfo(String catalog, String schemaPattern, String tableNamePattern, String colNamePattern) {
    // make sure we're actually connected to the database
    if (!isConnected()) {
      return Service.throwError("Not connected to database");
    }
    if ( tableNamePattern == null || tableNamePattern.length() == 0 )
      return Service.throwError("No table name pattern provided");
    if ("".equals(catalog))
        catalog = null;
    if ("".equals(schemaPattern))
        schemaPattern = null;
    if (colNamePattern == null )
        colNamePattern = "%";
    try {
      if (gDebugStream != null) {
        DriverManager.println(">>>>> (JDBCConnection) getting table info");
        DriverManager.println("catalog = " + catalog);
        DriverManager.println("schemaPattern = " + schemaPattern);
        DriverManager.println("tableNamePattern = " + tableNamePattern);
      }
      DatabaseMetaData meta = conn.getMetaData();
      ResultSet columns = meta.getColumns(catalog,schemaPattern,tableNamePattern, colNamePattern);
      Values out = new Values();
      Values colInfo;
      while (columns.next()) {
        ResultSetMetaData colMetaData = columns.getMetaData();
        int colCount = colMetaData.getColumnCount();
        colInfo = new Values();
        // write out the column's info
        String colName = null;
        for (int i=1; i<colCount+1; i++) {
          String fieldName = colMetaData.getColumnName(i);
          String fieldValue = columns.getString(i);
          if (gDebugStream != null) {
            DriverManager.println(">>>>> (JDBCConnection) " + fieldName + " = " + fieldValue);
          }
          // try to turn the types into strings
          if (i == 5) {
            try {
              int type = Integer.parseInt(fieldValue);
              fieldValue = DBTypes.nameForCode(type);
            }
            catch (NumberFormatException e) { }; // eat it
          }
          else if (i == 4) {
            colName = fieldValue;
          }
          colInfo.put(fieldName,fieldValue);
        }
        out.put(colName,colInfo);
      }
      columns.close();
      return out;
    }
    catch (SQLException e) {
      return handleSQLException(e,"getTableInfo : " + tableNamePattern);
    }
    catch (Exception e) {
      return ServiceManager.handleError(e);
    }
 }

  /**
   * Lists procedures matching the pattern as one Values per procedure, keyed by column 3
   * (PROCEDURE_NAME); these trace lines go to DriverManager's log whether or not debug logging is
   * on.
   */
  public Values getProcs(String catalog, String schemaPattern, String procNamePattern)
  {
    if ("".equals(catalog))
        catalog = null;
    if ("".equals(schemaPattern))
        schemaPattern = null;
    if (procNamePattern == null )
        procNamePattern = "%";
    DriverManager.println(">>>>> (JDBCConnection) getting procs");
    DriverManager.println("catalog = " + catalog);
    DriverManager.println("schemaPattern = " + schemaPattern);
    DriverManager.println("procNamePattern = " + procNamePattern);
    String colName = null;
    Values out = null;
    int i;
    try {
      DatabaseMetaData md = conn.getMetaData();
      ResultSet rs = md.getProcedures(catalog,schemaPattern,procNamePattern);
      ResultSetMetaData rsmd = rs.getMetaData();
      int colCount = rsmd.getColumnCount();
      Values item = null;
      String lbl = null;
      String val = null;
      out =  new Values();
      while (rs.next()){
        item = new Values();
        colName = null;
        for (i = 1; i <= colCount; i++) {
          lbl = rsmd.getColumnName(i);
          val = rs.getString(i);
          if (i == 3)
              colName = val;
          item.put(lbl,val);
        }
        out.put(colName, item);
      }
      rs.close();
    }
    catch (SQLException e) {
      out = handleSQLException(e,"getProcs: " + procNamePattern);
    }
    return out;
  }

  /**
   * Describes each parameter or result column of a procedure as one Values, keyed by column name
   * and numbered by CALL_ORDER; an empty answer is reported as an error.
   */
  public Values getProcInfo(String catalog, String schemaPattern, String proc)
  {

    if ("".equals(catalog))
        catalog = null;
    if ("".equals(schemaPattern))
        schemaPattern = null;
    DriverManager.println(">>>>> (JDBCConnection) getting proc info");
    DriverManager.println("catalog = " + catalog);
    DriverManager.println("schemaPattern = " + schemaPattern);
    DriverManager.println("proc = " + proc);
    int colCount;
    int i;
    String colName = null;
    Values out = null;
    try {
      DatabaseMetaData md = conn.getMetaData();
      ResultSet rs = md.getProcedureColumns(catalog,schemaPattern,proc,"%");
      ResultSetMetaData rsmd = rs.getMetaData();
      colCount = rsmd.getColumnCount();
      Values item = null;
      String lbl = null;
      String val = null;
      out = new Values();
      int order = 1;
      while (rs.next()) {
        item = new Values();
        colName = null;
        // Indexes here start at 0, so i == 3 is the fourth column, COLUMN_NAME in JDBC
        // getProcedureColumns.
        for (i = 0; i < colCount; i++) {
          lbl = rsmd.getColumnLabel(i + 1);
          val = rs.getString(i + 1);
          if (i == 3)
              colName = val;
          item.put(lbl, val);
        }
        // CALL_ORDER counts rows from 1 in the order the driver returns them, recording each
        // parameter's position.
        item.put("CALL_ORDER", order++);
        // Rows without a name share the key "(null)", so the later one replaces the earlier.
        if (colName == null )
            colName = "(null)";
        out.put(colName, item);
      }
      rs.close();
      if (out.size() == 0)
          out = Service.throwError("No information available for procedure " + proc);
    }
    catch (SQLException e){
        out = handleSQLException(e,"getProcInfo: " + proc);
    }
    return out;
  }

  /**
   * Adds "$rowCount", "rowCount" and "results" only when the helper returns a table, and closes
   * the result set once it is read.
   */
  public static void toValues(ResultSet set, Values results) throws SQLException
  {
    Table table = JDBCHelpers.resultSetToTable(set);
    if(table != null)
    {
        int rc = table.getRowCount();
        results.put("$rowCount", rc);
        results.put("rowCount", rc);
        results.put("results", table);
    }
    set.close();
  }

  /**
   * Builds the argument list either from the caller's signature or from getProcedureColumns using
   * the connection's default catalog and schema pattern, then traces the result.
   */
  private JDBCHelpers.Arg[] getProcedureArgs(String proc, Values[] sig) throws Exception {
    // check to see if we've got custom signature values
    JDBCHelpers.Arg[] args = null;
    DriverManager.println( "(JDBCConnection.getProcedureArgs) proc = " + proc );
    if ( sig != null ) {
      args = JDBCHelpers.getProcedureSig(proc, sig);
    }
    // there's no override, simply look up the procedure and get its signature
    else {
      new Vector();
      // use standard JDBC to figure out what we need for this procedure
      DatabaseMetaData md = conn.getMetaData();
      ResultSet set = md.getProcedureColumns(catalogDefault, schemaPatternDefault, proc, "%");
      args = JDBCHelpers.getProcedureSig(proc,set);
      set.close();
    }
    JDBCHelpers.printProcedureSig(proc, args);
    return args;
  }

  public Object getNativeConnection() {
    return conn;
  }

  /**
   * A null connection, or one whose isClosed throws, counts as closed.
   */
  public boolean isClosed() {
      if ( conn == null ) return true;
      try {
          return conn.isClosed();
        }
      catch ( Exception e ) {;}
      return true;
  }

  /**
   * Builds the error Values with its location; when debug logging is on it also writes SQLState,
   * message and vendor code for each exception chained through getNextException.
   */
  public static Values handleSQLException(SQLException e, String loc) {
    Values out = new Values();
    out = Service.throwError(e);
    out.put("location", loc);
    if (gDebugStream != null) {
      e.printStackTrace(gDebugStream);
      DriverManager.println(loc);
      while (e != null) {
        DriverManager.println("SQLState: " + e.getSQLState());
        DriverManager.println("Message:  " + e.getMessage());
        DriverManager.println("Vendor:   " + e.getErrorCode());
        e = e.getNextException();
        DriverManager.println("");
      }
    }
    return out;
  }
}
