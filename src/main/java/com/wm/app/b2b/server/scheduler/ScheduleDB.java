/*
 * Stores scheduled tasks as rows of IS_USER_TASKS through a JDBC pool and drives their execution.
 * runNextTask claims one due row through an updatable select-for-update cursor, checks it, marks
 * it state 1 on this node and hands a ScheduledService to a thread; that thread invokes the
 * service and calls completeTask, which writes the outcome back and wakes the scheduler. A task
 * targeted at "$all" is stored as a parent row plus one child row per cluster host, with UUIDREF
 * pointing at the parent. init must succeed first, because it sets the pool, vendor type and SQL
 * strings that every other method relies on.
 */
package com.wm.app.b2b.server.scheduler;

import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.StateManager;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.cluster.CMException;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.diagnostic.DiagUtil;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.quiesce.handlers.SchedulerQuiesceHandler;
import com.wm.app.b2b.server.scheduler.resources.SchedBundle;
import com.wm.app.jdbc.JDBCConnection;
import com.wm.data.IData;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.lifecycle.LifecycleEvent;
import com.wm.util.lifecycle.LifecycleListener;
import com.wm.util.lifecycle.LifecycleManager;
import com.wm.util.text.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Persistence of scheduled tasks in the IS_USER_TASKS table.
 */
public class ScheduleDB {

	/**
	 * Wait passed to gPool.getConnection on every borrow; it is cast to int there, so it must stay
	 * within int range.
	 */
	private static long gTimeout = 30000;
    public static final boolean AUTOCOMMIT = true;
    public static final boolean NOAUTOCOMMIT = false;
    /**
     * Vendor code that selects the SQL dialect and several branches below: types 0 and 4 take a
     * table lock, type 0 binds blobs as binary streams and has a two-step next-task query, and
     * type 4 binds an extra LASTERROR parameter on update. init overwrites whatever setDBType
     * stored.
     */
    private static int gDBType = 0;
    // UUIDs of the tasks currently running on this node
    private static Set<String> runningTasks = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Escape character that escape() places before "_" and "%" when a node name is embedded in a
     * LIKE pattern.
     */
    public static final String LIKE_ESCAPE_CHARACTER = "$";
    
    /**
     * Incremented and decremented by ScheduledService.run around each invocation; runNextTask
     * compares it with the thread throttle before dispatching another task.
     */
    private static AtomicInteger schedulerThreadCount = new AtomicInteger();
    /**
     * Captured once when the class loads; every suspend, remove and quiesce-asset call below goes
     * through this reference.
     */
    private static SchedulerQuiesceHandler schedulerQuiesceHandler = ScheduleManager.getSchedulerQuiesceHandler();
    /**
     * Table name used in the LOCK TABLE statement; the local array named tasks in
     * updateAllTargetTask hides this field inside that method.
     */
    public static final String tasks = "IS_USER_TASKS";
    
    /**
     * Returns the message corresponding to the given message code and the replacement values
     *
     * @param code msg code
     * @param values values to substitute
     * @return localized message
     */
    public static String formatMessage(int code, Object[] values) {
        // Looks up the SchedBundle resource bundle on each call and fills the message for code
        // with values; the numeric codes used throughout this class go through here or the
        // overload below.
        return BundleUtil.getString(BundleUtil.getBundle(
                SchedBundle.class.getName()), SchedBundle.getBundleCodeAsString(code), values);
    }

    /**
     * Returns the message corresponding to the given message code
     *
     * @param code msg code
     * @return localized message
     */
    public static String formatMessage(int code) {
        return BundleUtil.getString(BundleUtil.getBundle(
                SchedBundle.class.getName()), SchedBundle.getBundleCodeAsString(code));
    }

    /**
     * Change the DB Type
     * @param type the type of DB
     */
    public static void setDBType(int type){
        // Only codes 0 to 4 are accepted; any other value throws before gDBType changes, so the
        // field never holds an out-of-range code.
        if (type != 0 && type != 1 &&
               type != 2 && type != 3 && type != 4){
            throw new IllegalArgumentException(ScheduleDB.formatMessage(21, new Object[] {new Integer(type)}));
        }
        gDBType = type;
    }

    // ------------------------------- Strings -------------------------------
    public static void initializeSQLStrings (){
        // Must run after gDBType holds the pool's vendor code, since every statement returned
        // below comes from the strings built here; init calls it in that order.
        SQLStatements.initializeSQLStrings(gDBType);
    }

    // SQL to insert a new task
    public final static String insertString() {
        return SQLStatements.insertString();
    }

    // SQL to update a task
    public final static String updateString() {
        return SQLStatements.updateString();
    }

    // SQL to delete a task
    public final static String deleteTaskString() {
        return SQLStatements.deleteTaskString();
    }
    
    //SQL to count the number of child tasks whose parent UUID is passed 
    public final static String CountNoOfChildTasksString() {
   	 return SQLStatements.CountNoOfChildTasksString();
    }
    
    // SQL to delete subtasks
    public final static String deletesubtasksString() {
    // Bound with a single parameter, the parent UUID, so it removes the child rows of that parent.
    return SQLStatements.deletesubtasksString();
    }

    // SQL to update the status of a task
    public final static String updatestatusString() {
   // Callers bind three parameters: the new state, then the same UUID twice.
   return SQLStatements.updatestatusString();
    }

    // SQL for dumping all records
    public final static String dumpString() {
   return SQLStatements.dumpString();
    }
    // SQL for deleting all records that are marked in the database as deleted
    public final static String deleteDeletedString() {
   return SQLStatements.deleteDeletedString();
    }

    // SQL for listing task IDs
    public final static String taskidsString(boolean running) {
   // running selects between two statement variants; getTaskIDs binds the internal-task flag to
   // both of its parameters.
   return SQLStatements.taskidsString(running);
    }

    // SQL for getting all the tasks in the system
    public final static String alltasksString() {
   return SQLStatements.alltasksString();
    }

    // SQL for getting all the tasks in the system for this IS (used in cluster environment)
    public final static String alltasksThisISString() {
   return SQLStatements.alltasksThisISString();
    }

    // SQL for selecting a task
    public final static String selecttaskString() {
    return SQLStatements.selecttaskString();
    }

    // SQL for getting minimum value of nextrun column
    // for each schedule
    public final static String selectminnextrunString() {
    	// Used only for vendor type 0 as the first of two steps in runNextTask; it takes the
    	// upper-case node name, the current time, the raw node name and a LIKE pattern built from
    	// the node name.
    	return SQLStatements.selectminnextrunString();
    }

    // SQL for selecting forupdate
    public final static String selectforupdateString() {
    	return SQLStatements.selectforupdateString();
    }

    // SQL for selecting uuid forupdate
    public final static String selectuuidforupdateString() {
   // Takes one parameter, the UUID, and is run with an updatable cursor by completeTask.
   return SQLStatements.selectuuidforupdateString();
    }

    // SQL for selecting the tasks still marked as running on this node, to reset them on shutdown
    public final static String updateRunningTasksOnShutdownString() {
        return SQLStatements.updateRunningTasksOnShutdownString();
    }
    
    /**
     * Bound with the parent UUID; updateTheTaskInTheDB reads the result as node name, state and
     * run time, in that column order.
     */
    public final static String selectChildState() {
	  return SQLStatements.selectChildState();
    }
    
    public final static String unPinString() {
	  return SQLStatements.unPinString();
    }
    
    /**
     * Bound with the pinned-nodes string first and the UUID second.
     */
    public final static String updatePinnableNodesString() {
	  return SQLStatements.updatePinnableNodesString();
    }
    
    /**
     * Chosen instead of the plain variant when QuiesceModeManager reports quiesce mode, and only
     * after the quiesce handler has at least one enabled task.
     */
    public final static String selectminnextrunQuiesceString() {
    	return SQLStatements.selectminnextrunQuiesceString();
        }

        // SQL for selecting forupdate
        public final static String selectforupdateQuiesceString() {
        	return SQLStatements.selectforupdateQuiesceString();
        }

    /**
     * Column names of the task table, in order
     */
    public final static String[] columns = {
            "UUID",
            "DESCRIPTION",
            "SERVICE",
            "TARGET",
            "RUNASUSER",
            "RUNFROMEND",
            "TASKTYPE",
            "STARTTIME",
            "ENDTIME",
            "TIMEINTERVAL",
            "MONTHMASK",
            "DAYOFWEEKMASK",
            "DAYOFMONTHMASK",
            "HOURMASK",
            "MINUTEMASK",
            "STATE",
            "RUNNINGON",
            "UUIDREF",
            "NEXTRUN",
            "LATENESS",
            "LATENESSACTION",
            "LASTERROR",
            "LASTSTACKTRACE",
            "INPUTS",
            "INCLUDECLUSTERNODES",
            "INTERNALTASK",
            "START_AT",
            "END_AT",
            "RUN_AT"
       };

    /**
     * Joins the 29 names of columns with ", " in array order, giving "UUID, DESCRIPTION, ...,
     * RUN_AT"; that order must match the 1-based COL_ constants and the positional reads in
     * getTaskFromResultSet.
     */
    public final static String enumerateColumns(){
   StringBuffer sb=new StringBuffer();
        sb.append(columns[0]);
        for (int i=1;i<columns.length;i++){
            sb.append(", ").append(columns[i]);
        }
        return sb.toString();
    }
    /**
     * Produces one "?" per entry of columns, 29 in all, separated by ", ", so the placeholder
     * count always matches enumerateColumns.
     */
    public final static String enumerateValues(){
   StringBuffer sb=new StringBuffer();
        sb.append('?');
        for (int i=1;i<columns.length;i++){
            sb.append(", ").append('?');
        }
        return sb.toString();
    }

    //1-based column indexes
    public final static int COL_STRING_UUID                = 1;
    /**
     * Each constant is the position in columns plus one. runNextTask also uses COL_INTEGER_RFE (6)
     * as a zero-based index into columns, which names TASKTYPE, not RUNFROMEND.
     */
    public final static int COL_STRING_DESC                = 2;
    public final static int COL_STRING_SVC                 = 3;
    public final static int COL_STRING_TARGET              = 4;
    public final static int COL_STRING_USER                = 5;
    public final static int COL_INTEGER_RFE                = 6;
    public final static int COL_INT_TYPE                   = 7;
    public final static int COL_TIMESTAMP_START            = 8;
    public final static int COL_TIMESTAMP_END              = 9;
    public final static int COL_LONG_INTERVAL              = 10;
    public final static int COL_INT_MONTHMASK              = 11;
    public final static int COL_INT_DOWMASK                = 12;
    public final static int COL_INT_DOMMASK                = 13;
    public final static int COL_INT_HOURMASK               = 14;
    public final static int COL_LONG_MINMASK               = 15;
    public final static int COL_INT_STATE                  = 16;
    public final static int COL_STRING_ON                  = 17;
    public final static int COL_STRING_UUIDREF             = 18;
    public final static int COL_TIMESTAMP_NEXTRUN          = 19;
    public final static int COL_LONG_LATENESS              = 20;
    public final static int COL_INT_ACTION                 = 21;
    public final static int COL_STRING_LASTERROR           = 22;
    public final static int COL_STRING_LASTSTACKTRACE      = 23;
    public final static int COL_BIN_INPUTS                 = 24;
    public final static int COL_INCLUDE_CLUSTER_NODES      = 25;
    public final static int COL_INTERNAL_TASK              = 26;
    public final static int COL_START_AT                   = 27;
    public final static int COL_END_AT                     = 28;
    public final static int COL_RUN_AT                     = 29;

    /**
     * Null until init succeeds; getConnection throws while it is null, so every database method
     * fails before init.
     */
    private static IJDBCConnPool gPool = null;
    /**
     * Refreshed from ScheduleManager.getNodeName on every runNextTask call; completeTask and
     * updateRunningTasksOnShutdown read whatever value the last call left here for their error
     * messages.
     */
    private static String logicalHostName = null;
    
    /**
     * Set only at the end of a fully successful init; a failed init leaves it false.
     */
    private static boolean schedulerInitialized = false;
    
    /**
     * Are scheduled tasks loaded from DB
     * @return true/false
     */
    public static boolean isSchedulerInitialized(){
  	  return schedulerInitialized;
    }

    /**
     * Initialize this object.
     * @throws SQLException
     * @throws IOException
     * @throws ServiceException
     */
    public static boolean init() throws SQLException, IOException, ServiceException{
        //set a default JDBC login timeout if none is set
        if (DriverManager.getLoginTimeout() == 0 ) {
            // Default of 10 is used when the property is missing, empty or not a number; this runs
            // only when no login timeout was already set for DriverManager.
            int timeout = 10;
            try {
                String sTimeout = Config.getProperty("watt.server.jdbc.loginTimeout");
                if (sTimeout != null && sTimeout.length() > 0) {
                    timeout = Integer.parseInt(sTimeout);
                }
            } catch (NumberFormatException nfe) {}
            DriverManager.setLoginTimeout(timeout);          
        }
        
        try {
            // A lookup failure is only logged here; the null check that follows turns it into an
            // IllegalStateException.
            gPool = JDBCConnectionManager.getConnPool("ISInternal");
        } catch (Exception e) {
            JournalLogger.logWarning(2, 137);
            com.wm.app.b2b.server.Server.logError(e);
        }

        if (gPool == null) {
            throw new java.lang.IllegalStateException(ScheduleDB.formatMessage(22));
        }
        // Statement the pool runs to test a connection.
        gPool.setTestConnStatement("SELECT COUNT(*) FROM IS_OAUTH_SCOPE");

        // The pool's vendor code replaces any value set through setDBType, and
        // initializeSQLStrings below depends on it.
        gDBType = gPool.getDBVendor();
        
        Connection conn = null;
        try {
            // Manual commit so every row rewritten by updateAllTargetTask, including the
            // parent-state writes done inside getTasks, lands in one transaction committed below.
            conn = getConnection(NOAUTOCOMMIT);
            ScheduleDB.initializeSQLStrings();
            // Only in a cluster-aware server are "$all" tasks rebuilt, with init true so each
            // host's child keeps its stored state.
            if(ClusterManager.isClusterAware()) 
          	  ScheduleDB.updateAllTargetTask(conn, true);
            conn.commit();
        }
        catch (Exception ex) {
            // removeConnection rolls back the partial transaction before dropping the connection,
            // so a failed rebuild leaves the table as it was.
            removeConnection(conn);
            conn = null;
            JournalLogger.logError(6, 137, ex.getMessage());
            com.wm.app.b2b.server.Server.logError(ex);
            return false;
        }
        finally {
            if ( conn != null ) {
                releaseConnection(conn);
            }
        }

        try {
      	  // Runs only after the SQL strings are ready; a migration failure makes init return false
      	  // with schedulerInitialized still false.
      	  TimeMigrator tm = new TimeMigrator(gDBType);
      	  boolean isTesting = false;
      	  tm.migrateTimes(isTesting);
          }
          catch (Exception ex) {
              Server.logError(ex);
              return false;
          }
           
        schedulerInitialized = true;
        return true;
    }

    /**
     * Get a connection to Derby
     */
    public static Connection getDerbyConnection(boolean autocommit)
    throws SQLException {
        Connection conn = null;
        try {
            // Opens a connection outside the pool, straight from DriverManager; a null result is
            // logged and then turned into an SQLException, so callers never receive null.
            conn = DriverManager.getConnection("jdbc:derby:embedded", new Properties());
            if ( null == conn ) {
                ScheduleManager.debug("ScheduleDB.getConnection() Couldn't get connection to Derby");
            }
            if (conn != null) {
                conn.setAutoCommit(autocommit);
            }

        } catch (SQLException se) {
            // if we can't get a connection, we can't do anything
            ScheduleManager.debug("ScheduleDB.getConnection() Exception: " + se.getMessage() );
            Server.logError(se);
            throw se;
        }
        if ( null == conn ) {
            throw new SQLException(ScheduleDB.formatMessage(23));
        }
        return conn;
    }

    /**
     * Get a connection to the DB
     */
    static Connection getConnection()
    throws SQLException {
        return getConnection(AUTOCOMMIT);
    }

    /**
     * Get a connection to the DB
     */
    static Connection getConnection(boolean autocommit) throws SQLException {
        // Guards against use before init; the same message code is used when init finds no pool.
        if (gPool == null)
            throw new SQLException(ScheduleDB.formatMessage(22));

        Connection conn = null;
        try {
            conn = gPool.getConnection((int)gTimeout);
            if (conn != null) {
            	// Autocommit is changed only when it differs from what was requested, which skips
            	// a driver call for connections that already match.
            	if (autocommit != conn.getAutoCommit()) {
            		conn.setAutoCommit(autocommit);
            	}
            }
        } catch (SQLException se) {
            // if we can't get a connection, we can't do anything
            ScheduleManager.debug("ScheduleDB.getConnection() Exception: " + se.getMessage() );
            Server.logError(se);
            // conn is still null when getConnection throws, and removeConnection returns at once
            // for null, so this call only matters if setAutoCommit fails.
            removeConnection(conn);
            throw se;
        }
        // A null from the pool becomes an SQLException naming the pool, so every caller either
        // gets a connection or an exception.
        if ( null == conn ) {
        	ScheduleManager.debug("ScheduleDB.getConnection() Couldn't get connection from Pool");
            throw new SQLException(ScheduleDB.formatMessage(23, new Object [] {gPool.getPoolName()}));
        }
        return conn;
    }

    private static void acquireExclusiveLock(Connection con) throws SQLException {
       PreparedStatement stmt = null;

       try {
    	  // Only types 0 and 4 lock, and only inside a manual-commit transaction; the lock lasts
    	  // until commit or rollback, serializing runNextTask and completeTask across every
    	  // connection that uses the table.
    	  if ((gDBType == 4) || (gDBType == 0)) {
    		  if (!con.getAutoCommit()) {
    			  stmt = con.prepareStatement("LOCK TABLE "+tasks+" IN EXCLUSIVE MODE");
    			  stmt.executeUpdate();
    		  }
    	  }
       } finally {
    	   if ( null != stmt) {
    		   stmt.close();
    	   }
       }

    }

    /**
     * Release a connection back to the pool.
     * @param conn
     */
    static void releaseConnection(Connection conn) {
        try {
            // Autocommit is reset to true before the connection goes back to the pool, so the next
            // borrower starts from that default; for type 0 the reset is skipped when the
            // JDBCConnection reports itself dirty.
            if (gDBType != 0) { 
                if (!conn.isClosed()) {
                    conn.setAutoCommit(true); 
                }
            } else {
                if (!conn.isClosed() && !((JDBCConnection)conn).isDirty()) {
                    conn.setAutoCommit(true); 
                }
            }
            gPool.releaseConnection(conn);
            ScheduleManager.debug("ScheduleDB.releaseConnection() done");
        }
        catch (SQLException e1) {
            ScheduleManager.debug("ScheduleDB.releaseConnection() Exception: " + e1.getMessage() );
            Server.logError(e1);
            // If resetting or releasing fails, the connection is discarded instead of returned.
            removeConnection(conn);
        }
    }

    static void removeConnection(Connection conn) {
        if (conn == null)
            return;
            
        // Uncommitted work is rolled back before the connection leaves the pool; errors from the
        // rollback and from the removal are logged, never thrown.
        try {
            // Rollback the transaction if we encountered a problem, if the pool
            // doesn't like it, it will throw an exception.
            if (!conn.isClosed() && !conn.getAutoCommit()) {
                conn.rollback();
            }
        } catch (SQLException rberror) {
            ScheduleManager.debug("ScheduleDB.removeConnection() Rollback Exception: " + rberror.getMessage() );
            Server.logError(rberror);
        }

        try {
            gPool.removeConnection(conn);
            ScheduleManager.debug("ScheduleDB.removeConnection() done: ");
        }
        catch (SQLException e1) {
            ScheduleManager.debug("ScheduleDB.removeConnection() Close Exception: " + e1.getMessage() );
            Server.logError(e1);
        }
    }

    // ------------------------------- Service APIs -------------------------------
    /**
     * updateAllTargetTask: Updates the tasks targeted to all nodes in the DB
     */
    private static void updateAllTargetTask(Connection conn, boolean init) throws SQLException, IOException, ServiceException{
  	  // External tasks are rebuilt first, then internal ones; each getTasks call also rewrites
  	  // parent states through reArrangeRows on the same connection.
  	  ScheduleManager.debug("ScheduleDB.updateAllTargetTasks(): updating external tasks ...");
      ScheduledTask[] tasks = getTasks(conn, false);
      updateAllTargetTask(conn, init, tasks);
      
      ScheduleManager.debug("ScheduleDB.updateAllTargetTasks(): updating internal tasks ...");
      tasks = getTasks(conn, true);
      updateAllTargetTask(conn, init, tasks);
    }
    
    /**
     * updateAllTargetTask: Updates the given tasks targeted to all nodes in the DB
     */
    private static void updateAllTargetTask(Connection conn, boolean init, ScheduledTask[] tasks) throws SQLException, IOException, ServiceException{
      ScheduleManager.debug("ScheduleDB.updateAllTargetTasks(): updating tasks ...");
      // The target is compared case-insensitively, and each match is rewritten with validation on
      // and with the init flag passed through.
      for (int i = 0; i < tasks.length; i++) {
    	  if(tasks[i].getTarget().equalsIgnoreCase("$all"))
    		  updateTheTaskInTheDB(tasks[i], conn, init, true);
      }
    }
    
    /**
     * Just print out the entire DB for debugging purposes
     */
    public static void dumpDatabase() {
   // Uses an autocommit connection and prints every column of every row by position, both to
   // standard output and to the debug log, labelled with names from columns.
   Connection conn = null;
   Statement s =  null;
        try {
            conn = getConnection();
            s = conn.createStatement();
            ResultSet rs = s.executeQuery( dumpString() );
            int r=0;
            while(rs.next()) {
                for(int i=1;i<=columns.length;i++) {
                    Object o = rs.getObject(i);
                    System.out.println("Row["+ r+"]['"+columns[i-1]+"']="+o);
                    ScheduleManager.debug("Row["+r+"]['"+columns[i-1]+"']="+o);
                }
                r++;
            }
            if (rs != null) rs.close();
        } catch (Exception ex) {
            ScheduleManager.debug("ScheduleDB.dumpDatabase: exception: " + ex.getMessage());
            com.wm.app.b2b.server.Server.logError(ex);
        } finally {
           if ( conn != null ) {
              releaseConnection(conn);
              try {s.close(); }catch (SQLException e) {
            ScheduleManager.debug("ScheduleDB.dumpDatabase: exception: " + e.getMessage());
            com.wm.app.b2b.server.Server.logError(e);
              }
           }
        }
    }

    /**
     * Deletes only child rows (UUIDREF set) whose target equals this node's name; each delete
     * commits on its own because the connection is in autocommit mode, and deleting the last child
     * of a parent also removes the parent.
     */
    static void deleteAllTaskFromDb() throws SQLException{
        Connection conn = null;
        try{
            conn = getConnection();
            ScheduledTask[] tasks = getTasks(conn, false);
            for (ScheduledTask task : tasks){
                    try {
                        // Node-name or cluster lookup failures are logged per task, so one bad row
                        // does not stop the others.
                        if(task.getUUIDRef() != null && ScheduleManager.getNodeName().equals(task.getTarget()))
                            deleteTaskFromDb(task, conn);
                      }
                       catch (CMException e) {
                   		com.wm.app.b2b.server.Server.logError(e);
                   	}
                       catch (UnknownHostException e) {
                   		com.wm.app.b2b.server.Server.logError(e);
                   	}
            }
        }
        catch (SQLException e1) {
            removeConnection(conn);
            conn = null;

            JournalLogger.logError(14, 137, e1.getMessage() );
            com.wm.app.b2b.server.Server.logError(e1);

            throw e1;
        }
        finally {
            if ( conn != null ) {
                releaseConnection(conn);
            }
        }
    }

    /**
     * Remove the records that are marked in the database as deleted
     */
    public static void deleteDeleted() {
   Connection conn = null;
   Statement s =  null;
        try {
            // Runs deleteDeletedString, which takes no parameters; every failure is logged at info
            // level and swallowed, so callers never see it.
            conn = getConnection();
            s = conn.createStatement();
            s.execute(deleteDeletedString());
            JournalLogger.logInfo(8, 137);
        }
        catch (Exception e) {
            JournalLogger.logInfo(9, 137, e.getMessage());
            com.wm.app.b2b.server.Server.logError(e);

            removeConnection(conn);
            conn = null;
        }
        finally {
           if ( conn != null ) {
              releaseConnection(conn);
              try {s.close(); }catch (SQLException e) {
            ScheduleManager.debug("ScheduleDB.dumpDatabase: exception: " + e.getMessage());
            com.wm.app.b2b.server.Server.logError(e);
              }
           }
        }
    }

    /**
     * Find the next task, run it, and return the time until the next one
     */

    public static long runNextTask() {
        // The return value is how long the scheduler should wait before calling again: 0 after any
        // row was changed or a task was dispatched, maxWait when nothing is due or an error
        // occurred, otherwise the time until the next run, capped at maxWait.
        Connection conn = null;
        PreparedStatement s = null;

        boolean svcAdded = false;
        ScheduledTask task = null;
        ResultSet rs = null;
        long maxWait = ScheduleManager.getMaxWait();

        try {
            // Manual commit keeps the row lock from select-for-update and every later updateRow in
            // one transaction; each return path below either commits or rolls back.
            conn = getConnection(NOAUTOCOMMIT);
            if ((gDBType == 4) || (gDBType == 0)) {
         	   acquireExclusiveLock(conn);
            }
            
            logicalHostName = ScheduleManager.getNodeName();
            ScheduleManager.debug("ScheduleDB.runNextTask():Node:" + logicalHostName);

            // Type 0 finds the earliest next run first and then locks the rows with exactly that
            // value; other vendors use one select-for-update whose node filter appears twice, so
            // parameters 5 to 8 repeat 1 to 4.
            if (gDBType == 0) {
          	String selectmin = "";
          	// In quiesce mode nothing can run unless the quiesce handler reports enabled tasks;
          	// the rollback releases the table lock taken above.
          	if(QuiesceModeManager.getInstance().isQuiesceMode()){
          		Set<String> output = ScheduleManager.getSchedulerQuiesceHandler().getAllEnabledTask();
          		if(output==null || output.size()==0){
          			ScheduleManager.debug("ScheduleDB.runNextTask(): no tasks scheduled");
          			conn.rollback();
          			return ScheduleManager.getMaxWait();
          		}
          		selectmin = selectminnextrunQuiesceString();
          	}else{
          		selectmin = selectminnextrunString();
          	}
              s = conn.prepareStatement(selectmin);
              // Bound as the upper-case node name, the current time, the raw node name and a LIKE
              // pattern; for node "is_1" the pattern becomes "%;is$_1;%", so the underscore
              // matches only itself.
              s.setString(1, logicalHostName.toUpperCase(Locale.getDefault()));
              s.setLong(2, System.currentTimeMillis());
              s.setString(3, logicalHostName);
              s.setString(4, "%;" + ScheduleDB.escape(logicalHostName, LIKE_ESCAPE_CHARACTER) + ";%");
              
              rs = s.executeQuery();
              Long nextrun = null;
              try {
                  // An empty result means nothing is eligible for this node, so the caller waits
                  // the full maxWait.
                  if(!rs.next()) {
                      ScheduleManager.debug("ScheduleDB.runNextTask(): no tasks scheduled");
                      conn.rollback();
                      return ScheduleManager.getMaxWait();
                  }
                  else {
                  	nextrun = rs.getLong(1);
                  }
              } finally {
            	  if (rs != null) {
            		  rs.close();
            	  }
            	  if (s != null) {
            		  s.close();
            	  }
              }

              // getLong returns 0 for SQL NULL, so a NULL minimum also ends here, as does any
              // non-positive value.
              if ( null == nextrun || nextrun <= 0) {
                  return ScheduleManager.getMaxWait();
              }

              //Select the next record using select for update so that no other node can touch the record.
             String su = selectforupdateString();

             // CONCUR_UPDATABLE lets the rs.update calls below write directly into the locked row.
             s = conn.prepareStatement(su, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
              s.setLong(1, nextrun);
              s.setString(2, logicalHostName.toUpperCase(Locale.getDefault()));
              s.setLong(3, System.currentTimeMillis());
              s.setString(4, logicalHostName);
              s.setString(5, "%;" + ScheduleDB.escape(logicalHostName, LIKE_ESCAPE_CHARACTER) + ";%");

          } else {
          	String su = null;
              if (QuiesceModeManager.getInstance().isQuiesceMode()) {
              	Set<String> output = ScheduleManager.getSchedulerQuiesceHandler().getAllEnabledTask();
              	if (output == null || output.size() == 0) {
              		ScheduleManager.debug("ScheduleDB.runNextTask(): no tasks scheduled");
              		conn.rollback();
              		return ScheduleManager.getMaxWait();
              	}
              	su = selectforupdateQuiesceString();
              } else {
              	su = selectforupdateString();
              }
              s = conn.prepareStatement(su, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
              s.setString(1, logicalHostName.toUpperCase(Locale.getDefault()));
              s.setLong(2, System.currentTimeMillis());
              s.setString(3, logicalHostName);
              s.setString(4, "%;" + ScheduleDB.escape(logicalHostName, LIKE_ESCAPE_CHARACTER) + ";%");

              s.setString(5, logicalHostName.toUpperCase(Locale.getDefault()));
              s.setLong(6, System.currentTimeMillis());
              s.setString(7, logicalHostName);
              s.setString(8, "%;" + ScheduleDB.escape(logicalHostName, LIKE_ESCAPE_CHARACTER) + ";%");
         }

            rs = s.executeQuery();

      // For type 0 a minimum was found but no row matched it on the second query, so 0 asks for an
      // immediate new pass; other vendors wait maxWait.
      if ( !rs.next() ) {
          ScheduleManager.debug("ScheduleDB.runNextTask():No tasks scheduled");
                conn.rollback();
                if (gDBType == 0) {
                    return 0;
                } else
                    return maxWait;
            }

            // Only the first row of the result is used; any other rows stay locked until this
            // transaction ends.
            task = getTaskFromResultSet(rs);
            ScheduleManager.debug("ScheduleDB.runNextTask():" + task);

            //check if the task is expired, if so, set it to suspended and remove it from the runtime
            if (task.isExpired()) {
            	// Expired tasks are set to state 2 in the row only, the in-memory task is not
            	// changed, and the quiesce handler drops the task.
            	ScheduleManager.debug("ScheduleDB.runNextTask():Expired Task " + task.getUUID() + " endTime: " + new java.util.Date(task.getEnd()));
                rs.updateInt(COL_INT_STATE, 2);
                rs.updateRow();

                conn.commit();
                
                schedulerQuiesceHandler.suspendTaskQuiesceMode(task.getUUID());
                return 0;
            }

            // A row already in state 2 is rewritten with its state and last error and committed,
            // so the table lock is released and the next pass starts at once.
            if (task.getState() == 2) {
                rs.updateInt(COL_INT_STATE, 2);
                rs.updateString(COL_STRING_LASTERROR, task.getLastError());
                rs.updateRow();
                conn.commit();
                schedulerQuiesceHandler.suspendTaskQuiesceMode(task.getUUID());
                return 0;
            }
            //check if task's referenced services exists
            boolean ignoreReferenceValidationErrors = Config.getBooleanProperty(false,
                    "watt.server.scheduler.ignoreReferenceValidationErrors");
            if (!ignoreReferenceValidationErrors) {
                String topLevelService = task.getService();                
                // A missing top-level service moves the task to state 2; the stored message is
                // prefixed with "(host:port)", for example "(node1:8080)" followed by the
                // formatted text.
                if ( !(Namespace.current().nodeExists(NSName.create(topLevelService))) ) {
                    task.setState(2);
                    String message = ScheduleDB.formatMessage(34,new Object[] {topLevelService });
                    String hostPort = logicalHostName + ":" + Config.getProperty("watt.server.port");
                    message = "("+ hostPort + ")" + message;

                    task.setError(message, "");

                    rs.updateInt(COL_INT_STATE, 2);
                    rs.updateString(COL_STRING_LASTERROR, message);
                    rs.updateRow();
                    conn.commit();
                    schedulerQuiesceHandler.suspendTaskQuiesceMode(task.getUUID());
                    return 0;
                
                }
                    
                try {
                    // checkDependency fills the list with unresolved references; they are joined
                    // with commas, for example ["a:b","c:d"] gives "a:b,c:d", and the message is
                    // cut to 256 characters before being stored.
                    List<String> unresolvedRefs = new ArrayList<String>();
                    NSUtil.checkDependency(topLevelService,unresolvedRefs);
                    if ( unresolvedRefs.size() > 0 ) {

                        StringBuffer tmp = new StringBuffer();
                        for ( int i = 0 ; i< unresolvedRefs.size(); i++ ) {
                            tmp.append(unresolvedRefs.get(i));
                            if ( i+1 != unresolvedRefs.size() ){
                                tmp.append(",");
                            }
                        }

                        task.setState(2);
                        String message = ScheduleDB.formatMessage(25,new Object[] {tmp.toString() });
                        message = ScheduleUtil.truncate(message, 256);
                        task.setError(message, "");
                        rs.updateInt(COL_INT_STATE, 2);
                        rs.updateString(COL_STRING_LASTERROR, message);
                        rs.updateRow();
                        conn.commit();
                        schedulerQuiesceHandler.suspendTaskQuiesceMode(task.getUUID());
                        return 0;
                    }
                }
                catch (Exception e) {
                    Server.logError(e);
                    conn.rollback();
                    return 0;
                }
            }

            //make sure the user exists and is enabled
            
            User user = UserManager.getUser(task.getUser());
            
            if(user != null){
           	if(!user.isEnabled()) {
              	task.setState(2); 
              	task.setError(ScheduleDB.formatMessage(26,new Object[] {task.getUser()}),"");
               rs.updateInt(COL_INT_STATE, 2);
               rs.updateString(COL_STRING_LASTERROR, ScheduleDB.formatMessage(26,new Object[] {task.getUser()}));
               rs.updateRow();
               conn.commit();
               schedulerQuiesceHandler.suspendTaskQuiesceMode(task.getUUID());
               return 0;
              }
            } else{
                task.setState(2); 
                task.setError(ScheduleDB.formatMessage(27,new Object[] {task.getUser()}),"");
                rs.updateInt(COL_INT_STATE, 2);
                rs.updateString(COL_STRING_LASTERROR, ScheduleDB.formatMessage(27,new Object[] {task.getUser()}));
                rs.updateRow();
                conn.commit();
                schedulerQuiesceHandler.suspendTaskQuiesceMode(task.getUUID());
                return 0;
               }

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());

            long nextRunTime = task.getNextRun();
	    // minSleepTime uses the exact current time, delta uses the current time with milliseconds
	    // dropped. With nextRun 10:00:01.000 and now 10:00:00.700, minSleepTime is 300 and delta
	    // 1000, so the method rolls back and returns 300; with nextRun 10:00:00.000, delta is 0
	    // and the task proceeds.
	    long minSleepTime = Math.min(maxWait, nextRunTime - cal.getTimeInMillis());	    
            //scheduler is not at minute accuracy, but at millisecond accuracy;
            //so, zero out the cal milliseconds for the moment
            cal.set(Calendar.MILLISECOND, 0);
            long delta = nextRunTime - cal.getTimeInMillis();
            if(delta > 0) {
                ScheduleManager.debug("ScheduleDB.runNextTask(): sleeping for " + minSleepTime);

                // Not due yet: the rollback drops the lock without touching the row.
                conn.rollback();
                return minSleepTime;
            }
            // A row still in state 1 for a run-from-end task means an earlier run holds it. If
            // this node is not tracking the UUID and RUNNINGON is empty or this node, that run
            // ended without completing, so the row is reset. If this node is still running it,
            // only RUN_AT moves forward. A row held by another node is left alone.
            if (task.getState() == 1) {
                 //check on the flag if it should run from the end
                if(task.getRunFromEnd()){
                	
                    String runningOn = task.getRunningOn();
                    try {

                        if (!runningTasks.contains(task.getUUID()) &&
                            (Strings.isEmpty(runningOn) || logicalHostName.equalsIgnoreCase(runningOn))) {

                            // The last run did not complete: reset the state and schedule the next run.
                            long nextrun = task.updateNextRun();

                            ScheduleManager.debug("runNextTask:Task could not complete last run. Updating NextRun to " + new Timestamp(nextrun));
                            task.setError(ScheduleDB.formatMessage(28, new Object[]{logicalHostName}),"");
                            task.setRunningOn(null); 
                            // Reads TASKTYPE by name. Type 0 goes to state 2; other types go to
                            // state 0 while END_AT is unset (0) or still in the future, and to
                            // state 2 once END_AT has passed. getLong never yields null, so only
                            // the value test matters.
                            int taskType = rs.getInt(ScheduleDB.columns[COL_INTEGER_RFE]);

                            if (taskType == 0) {
                                 task.setState(2);
                            } else {
                                Long endAt = rs.getLong("END_AT");
                                if (endAt != null && endAt.longValue() > 0) {
                                    long now = System.currentTimeMillis();
                                    if (endAt.longValue() > now) {
                                        task.setState(0);
                                    } else {
                                        task.setState(2);
                                    }
                                } else
                                    task.setState(0);
                            }
                            rs.updateInt(COL_INT_STATE, task.getState());
                            rs.updateString(COL_STRING_LASTERROR, ScheduleDB.formatMessage(28, new Object[]{logicalHostName}));
                            rs.updateLong(COL_RUN_AT, nextrun);
                            rs.updateString(COL_STRING_ON, null);
                            rs.updateRow();
                            conn.commit();

                       }
                        else {
                            //Still running on this node: move the next run forward.
                            if (runningTasks.contains(task.getUUID())) {
                                long nextrun = task.updateNextRun();
                                ScheduleManager.debug("runNextTask: Still running on current node. Updating nextrun to: " + new Timestamp(nextrun));
                                task.setNextRun(nextrun);
                                rs.updateLong(COL_RUN_AT, nextrun);
                                rs.updateRow();
                                conn.commit();
                            }
                        }
                    }
                    catch(ServiceException se) {
                        rs.updateInt(COL_INT_STATE, 2);
                        rs.updateString(COL_STRING_LASTERROR, se.getLocalizedMessage());
                        rs.updateRow();
                        conn.commit();
                    }
                    ScheduleManager.debug("ScheduleDB.runNextTask(): sleeping for " + minSleepTime);
                    return minSleepTime;
                }
            }
            // -delta is how late the task is in milliseconds, and the check applies only when
            // lateness is positive. With lateness 60000 and a task 90000 ms late, action 0 runs it
            // anyway, 1 skips to the next run (state 3 for type 0), and 2 sets state 2. Any other
            // action value falls through and runs.
            long lateness = task.getLateness();
            //handle tasks that are later than their allowed lateness
            try {
                long nextRun = 0; 
                if(-delta > lateness && lateness > 0) {
                    switch(task.getLatenessAction()) {
                      case 0:
                          ScheduleManager.debug("ScheduleDB.runNextTask() task is late, but we just don't care");
                          break;
                      case 1:
                          ScheduleManager.debug("ScheduleDB.runNextTask() task is late, rescheduling it for later");
                          nextRun = task.updateNextRun();
                          rs.updateLong(COL_RUN_AT, nextRun);
                          if (task.getType() == 0) {
                              rs.updateInt(COL_INT_STATE, 3);
                              task.setState(3);
                          }
                          rs.updateRow();
                          conn.commit();
                          schedulerQuiesceHandler.removeAsset(task.getUUID(), task.getUUIDRef());
                          return 0;
                      case 2:
                          ScheduleManager.debug("ScheduleDB.runNextTask() task is late, suspending it for admin intervention");
                          task.setState(2);
                          rs.updateInt(COL_INT_STATE, 2);
                          rs.updateRow();
                          conn.commit();
                          //Moving the task into suspend state, remove it from the runtime
                          schedulerQuiesceHandler.suspendTaskQuiesceMode(task.getUUID());
                          return 0;
                    }
                }
                // Claims the row for this node: state 1 and RUNNINGON set. A fixed-interval task
                // gets its next run now, so other nodes see the following slot; run-from-end tasks
                // get theirs in completeTask after the run ends.
                task.setState(1);
                task.setRunningOn(logicalHostName);
                rs.updateInt(COL_INT_STATE, 1);
                rs.updateString(COL_STRING_ON, logicalHostName);
                // If it is not the run-from-end mode update the next run
                if (!task.getRunFromEnd()) {
                    long newNextRun = task.updateNextRun();
                    rs.updateLong(COL_RUN_AT, newNextRun);
                }
            }   catch(ServiceException se) {
                    rs.updateInt(COL_INT_STATE, 2);
                    rs.updateString(COL_STRING_LASTERROR, se.getLocalizedMessage());
                    rs.updateRow();
                    conn.commit();
                  //Moving the task into suspend state, remove it from the runtime
                    schedulerQuiesceHandler.suspendTaskQuiesceMode(task.getUUID());
                    return 0;
            }

            // The claim is written to the row but stays uncommitted until after the dispatch
            // below.
            rs.updateRow();

            // The allocatable thread count is only logged; the throttle below uses the scheduler's
            // own counter.
            int allocable = ThreadManager.getThreadPool().allocatable();
            ScheduleManager.debug("ScheduleDB.runNextTask(): allocable threads=" + allocable);
            
            int svcCount = getRunningTaskThreadCount();
            // With a throttle of 10 and 10 scheduler threads running, 1 + 10 > 10, so the claim is
            // rolled back and the row stays eligible for a later pass.
            if (1 + svcCount > ScheduleManager.getThreadThrottle()) {
                ScheduleManager.debug("ScheduleDB.runNextTask(): Rolling back due to scheduler thread throttle reached:"+svcCount);
                JournalLogger.logError(10, 137, ScheduleDB.formatMessage(29, new Object[]{new Integer(svcCount)}));
                conn.rollback();
                return maxWait;
            }
            // The UUID is added before the thread starts so completeTask's removal always has an
            // entry; svcAdded tells the catch block to call completeTask when dispatch or commit
            // fails after this point.
            runningTasks.add(task.getUUID());
            svcAdded = true;
            ThreadManager.runTarget(new ScheduledService(task), minSleepTime);
            conn.commit();
            ScheduleManager.debug("ScheduleDB.runNextTask():Task end: " + task.getUUID()+" Next Run at: " + new Timestamp(task.getNextRun()));
            return 0;
        } catch(Exception e) {
            try {
                if (rs != null)
                    rs.close();
                if ( s != null )
                    s.close();
            } catch(SQLException removeExc) {
                ScheduleManager.debug("ScheduleDB.runNextTask():Exception in ResultSet/Statement close:" + removeExc.getMessage() );
                Server.logError(removeExc);

            }
            removeConnection(conn);
            conn = null;
            JournalLogger.logError(11, 137, e.getMessage());
            com.wm.app.b2b.server.Server.logError(e);
            if (svcAdded)
                completeTask(task, e);
            return maxWait;
        }
        finally {
            // Skipped when the catch block already discarded the connection, which it shows by
            // setting conn to null.
            if ( conn != null ) {
                try {
                    if (rs != null)
                        rs.close();
                    if ( s != null ) {
                        s.close();
                    }
                }
                catch (Exception e) {
                    ScheduleManager.debug("ScheduleDB.runNextTask():Exception in finally: " + e.getMessage() );
                    com.wm.app.b2b.server.Server.logError(e);
                }
                releaseConnection(conn);
            }
        }
    }

    /**
     * Upon task completion, put the record back in the DB and signal wakeUp() in case we need to reexecute
     * This one is static because we already have the task, and we prefer that to make a new one here
     */
    private static void completeTask(ScheduledTask task, Exception e) {
        // Called from ScheduledService after the invocation and from runNextTask when dispatch
        // fails; e is null on success. It re-reads the row by UUID under lock with its own
        // connection. Its finally block always removes the UUID from runningTasks and wakes the
        // scheduler, even after an early return or a failure.
        ScheduleManager.debug(Thread.currentThread().hashCode() + "-ScheduleDB.completeTask(): task: " + task);
        Connection conn = null;
        PreparedStatement s = null;
        ResultSet rs = null;

        try {
            long nextRun = 0;
            // For run-from-end tasks the next run is computed here, after the run, not at dispatch
            // in runNextTask.
            if(task.getRunFromEnd()){
                nextRun = task.updateNextRun();
            }
            // The property defaults to true; when it holds, an expired task is deleted on a
            // separate autocommit connection, and deleteTaskFromDb leaves rows in state 3 alone.
            boolean deleteCompletedTasks = Config.getBooleanProperty(true, "watt.server.scheduler.deleteCompletedTasks");
            if (task.isExpired() && deleteCompletedTasks) {
            	deleteTaskFromDb(task.getUUID());

            } 
            else {
                conn = getConnection(NOAUTOCOMMIT);
                // Same table lock as runNextTask, so completion and claiming cannot interleave on
                // types 0 and 4.
                if ( (gDBType == 4) || (gDBType == 0)) {
             	   acquireExclusiveLock(conn);
                 }

                s = conn.prepareStatement(selectuuidforupdateString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                s.setString(1,task.getUUID());
                rs = s.executeQuery();
                // No row means the task was deleted while it ran; the method rolls back and
                // returns, and the finally block still cleans up.
                if (!rs.next()) {
                    ScheduleManager.debug(Thread.currentThread().hashCode() + "-ScheduleDB.completeTask(): select uuid for update didn't return anything (that's bad)");
                    conn.rollback();
                    return;
                }
                else {
                    ScheduleManager.debug(Thread.currentThread().hashCode() + "-ScheduleDB.completeTask(): updating task");
                    switch(task.getType()) {
                        case 0:
                            // A one-time task is suspended after its run unless the row was set to
                            // state 3 meanwhile; RUNNINGON is cleared only in that case.
                            if( rs.getInt(COL_INT_STATE) != 3){
                                task.setState(2);
                                task.setRunningOn(null);
                                rs.updateInt(COL_INT_STATE, 2);
                                rs.updateNull(COL_STRING_ON);
                              //Moving the task into suspend state, remove it from the runtime
                                schedulerQuiesceHandler.suspendTaskQuiesceMode(task.getUUID());
                             }

                            break;

                        case 1:
                        case 2:
                            // Interval and mask tasks: expired and not state 3 goes to state 2,
                            // state 1 goes back to 0, and any other state set while the task ran
                            // is kept. Run-from-end tasks also get the RUN_AT computed at the top
                            // of this method.
                            if(task.getRunFromEnd()){
                                if(task.isExpired() && rs.getInt(COL_INT_STATE) != 3){
                                    ScheduleManager.debug(Thread.currentThread().hashCode() + "-ScheduleDB.completeTask(): suspending expired task: nextrun=" + new Date(nextRun) + ", end=" + new Date(task.getEnd()));
                                    task.setState(2);
                                    rs.updateInt(COL_INT_STATE, 2);
                                    //Moving the task into suspend state, remove it from the runtime
                                    schedulerQuiesceHandler.suspendTaskQuiesceMode(task.getUUID());
                                }else if(rs.getInt(COL_INT_STATE) == 1){
                                    task.setState(0);
                                    rs.updateInt(COL_INT_STATE, 0);
                                }
                                task.setRunningOn(null); 
                                rs.updateNull(COL_STRING_ON);
                                rs.updateLong(COL_RUN_AT, nextRun);
                            } else {
                                if(task.isExpired() && rs.getInt(COL_INT_STATE) != 3){
                                    ScheduleManager.debug(Thread.currentThread().hashCode() + "-ScheduleDB.completeTask(): suspending expired task: nextrun=" + new Date(nextRun) + ", end=" + new Date(task.getEnd()));
                                    task.setState(2);
                                    rs.updateInt(COL_INT_STATE, 2);
                                  //Moving the task into suspend state, remove it from the runtime
                                    schedulerQuiesceHandler.suspendTaskQuiesceMode(task.getUUID());
                                }else if(rs.getInt(COL_INT_STATE) == 1){
                                    task.setState(0);
                                    rs.updateInt(COL_INT_STATE, 0);
                                }
                                rs.updateNull(COL_STRING_ON);
                            }
                            break;

                        default:
                            ScheduleManager.debug(Thread.currentThread().hashCode() + "-ScheduleDB.completeTask(): task.getType() returned " +
                                    "nonsense: " + task.getType());

                            break;
                    }
                    // A failure is stored with its message cut to 256 characters and its stack
                    // trace to 4000; an UnknownServiceException message is prefixed with
                    // "(host:port)" built from the shared logicalHostName.
                    if (e != null) {
                        String errorMsg = e.getLocalizedMessage();
                        if (e instanceof UnknownServiceException) {
              		String hostPort = logicalHostName + ":" + Config.getProperty("watt.server.port");
              		errorMsg = "(" + hostPort + ")" + errorMsg;
              		}
                        errorMsg = ScheduleUtil.truncate(errorMsg, 256);
                        String lastStackTrace = DiagUtil.getStackTrace(e);
                        lastStackTrace = ScheduleUtil.truncate(lastStackTrace, 4000);

                        task.setError(errorMsg, lastStackTrace);
                        rs.updateString(COL_STRING_LASTERROR, errorMsg);
                        rs.updateString(COL_STRING_LASTSTACKTRACE, lastStackTrace);
                    }
                    else if(task.getLastError() != null){
                        rs.updateNull(COL_STRING_LASTERROR);
                        rs.updateNull(COL_STRING_LASTSTACKTRACE);
                        task.setError(null, null);
                    }
                    rs.updateRow();
                    conn.commit();
                    ScheduleManager.debug(Thread.currentThread().hashCode() + "-ScheduleDB.completeTask(): task before return: " + task);
                }
            }
        } catch (Exception sqle) {
            try {
                if (rs != null)
                    rs.close();
                if (s != null)
                    s.close();
            } catch (Exception closeEx) {
                ScheduleManager.debug(Thread.currentThread().hashCode() + "ScheduleDB.completeTask() Exception: " + closeEx.getMessage() );
                com.wm.app.b2b.server.Server.logError(closeEx);
            }
            removeConnection(conn);
            conn = null;
            ScheduleManager.debug("ScheduleDB.completeTask() Exception: " + sqle.getMessage() );
            com.wm.app.b2b.server.Server.logError(sqle);
            return;
        } finally {
        	//In any case we remove from the set
        	runningTasks.remove(task.getUUID());
            if (conn!=null) {
            	try {
	                if (rs != null)
	                    rs.close();
	                if (s != null)
	                    s.close();
	            }
            	catch (Exception closeEx) {
	                ScheduleManager.debug("ScheduleDB.completeTask() Exception: " + closeEx.getMessage() );
	                com.wm.app.b2b.server.Server.logError(closeEx);
	            }
                releaseConnection(conn);
            }
            ScheduleManager.wakeup();
        }
    }

    static void stickTheTaskInTheDB(ScheduledTask task) throws SQLException, IOException, ServiceException {
    	Connection conn = null;
    	try {
    		// Wraps the insert of a task and its children in one transaction; only an SQLException
    		// discards the connection, while IOException and ServiceException pass through and the
    		// connection is released.
    		conn = getConnection(NOAUTOCOMMIT);
    		stickTheTaskInTheDB(task, conn);
    		conn.commit();
    	}
    	catch (SQLException e1) {
    		removeConnection(conn);
    		conn = null;
    		JournalLogger.logError(12, 137, e1.getMessage());
    		com.wm.app.b2b.server.Server.logError(e1);
    		throw e1;
    	}
    	finally {
    		if ( conn != null ) {
    			releaseConnection(conn);
    		}
    	}
    }
    
    /**
     * Stick a task in the DB
     * @param task
     */
    static void stickTheTaskInTheDB(ScheduledTask task, Connection conn) throws SQLException, IOException, ServiceException {

   String uuid = task.getUUID();
   String desc = task.getDescription();
   String svc = task.getService();
   // The target is trimmed here, unlike in updateTheTaskInTheDB, so a name with surrounding spaces
   // is stored without them.
   String target = task.getTarget().trim();
   String user = task.getUser();
   boolean rfe = task.getRunFromEnd();
   int type = task.getType();
   Timestamp start = new Timestamp(task.getStart());

   long eee = task.getEnd();
   Timestamp end = null;
        // An end time of zero or less is stored as a NULL ENDTIME; END_AT still receives the raw
        // value.
        if(eee > 0) {
         end = new Timestamp(eee);
        }

   long interval = task.getInterval();
   int monthmask = task.getMonthMask();
   int dowmask = task.getWeekDayMask();
   int dommask = task.getDayMask();
   int hourmask = task.getHourMask();
   long minmask = task.getMinuteMask();
        int state = task.getState();
   String on = task.getRunningOn();
   String uuidref = task.getUUIDRef();
   Timestamp nextrun = new Timestamp(task.getNextRun());
   long lateness = task.getLateness();
   int action = task.getLatenessAction();
   IData inputs = task.getInputs();
   // INCLUDECLUSTERNODES is written only for pinnable tasks; getTaskFromResultSet treats any
   // non-null value as pinnable when reading back.
   String includeClusterNodes = task.isPinnable()? task.getPinnedNodesAsString() : null;
   boolean internalTask = task.isInternalTask();
   long startAt = task.getStart();
   long endAt = task.getEnd();
   long runAt = task.getNextRun();
   

        PreparedStatement s = conn.prepareStatement(insertString());

        // Temp map to hold the parent/child key/values
        Map<String, ArrayList<String>> tempParentChildList = null;
        try {
        	
            String[] nodes;
            // A "$all" target expands to one child per cluster host; any other target leaves the
            // array empty, so the loop below writes the task row only.
            if( "$all".equals(target)) {
                nodes = ClusterManager.getClusterHostNames();
            }
            else {
                nodes = new String[0];
            }
            //validate the node name before inserting into db
            try {
            	// Validation runs before any insert, and every failure, including lookup errors,
            	// reaches the caller as a ServiceException.
            	if(! ScheduleDB.validate(target) ){
            		throw new ServiceException(ScheduleDB.formatMessage(31, new Object[] { target}));
            	}
            }
            catch(Exception e) {
            	throw new ServiceException(e);
            }

            //Assign a UUID per node in the db.
            String t = target;
            String u = uuid;
            String r = uuidref;

            tempParentChildList = new HashMap<String, ArrayList<String>>();
            // Pass j = -1 writes the task itself with its own UUID, target and UUIDREF; each later
            // pass writes a child with a new UUID, the host as target and the parent UUID as
            // UUIDREF. Three hosts give four inserts.
            for ( int j = -1; j < nodes.length; j++ ) {
                if ( j != -1 ) {
                    t = nodes[j];
                    u = ScheduledTask.getNextUUID();
                    r = uuid;
                } else {
                	tempParentChildList.put(uuid, new ArrayList<String>());
                }

                // Parameters are bound in the order of columns, positions 1 to 29, so the insert
                // statement must list columns in that same order.
                int i = 1;
                s.clearParameters();
                s.setString(i++, u);
                s.setString(i++, desc);
                s.setString(i++, svc);
                s.setString(i++, t);
                s.setString(i++, user);
                s.setInt(i++, (rfe ? 1 : 0) );
                s.setInt(i++, type);

                Util.setUTCTimestamp(s,i++, start);

                if(end != null) {
                    Util.setUTCTimestamp(s, i++, end);
                } else {
                    s.setNull(i++, Types.TIMESTAMP);
                }
                s.setLong(i++, interval);
                s.setInt(i++, monthmask);
                s.setInt(i++, dowmask);
                s.setInt(i++, dommask);
                s.setInt(i++, hourmask);
                s.setLong(i++, minmask);
                s.setInt(i++, state);
                s.setString(i++, on);
                s.setString(i++, r);
                Util.setUTCTimestamp(s, i++, nextrun);

                s.setLong(i++, lateness);
                s.setInt(i++, action); //lateness action
                s.setNull(i++, Types.VARCHAR ); //LASTERROR
                s.setNull(i++, Types.VARCHAR); //LASTSTACK TRACE


                // Inputs are serialized again on every pass so each insert gets an unread stream;
                // a null stream, from null inputs or a failed encode, stores NULL.
                InputStream bais = blobify(inputs);
                if (bais == null) {
                    s.setNull(i++, Types.BLOB);
                } else if (gDBType ==  0) {
                    // available() on a ByteArrayInputStream is the full remaining byte count, so
                    // the declared length equals the encoded size.
                    s.setBinaryStream(i++, bais, bais.available());
                } else {
                    s.setObject(i++, bais, Types.BLOB);
                }
                
                if(includeClusterNodes != null ) {
                    s.setString(i++,includeClusterNodes);
                } else {
            	    s.setNull(i++, Types.VARCHAR ); //INCLUDECLUSTERNODES mapping
                }

                if(internalTask)        
                     s.setString(i++, "Y");                
                 else 
                     s.setString(i++, "N"); 


                s.setLong(i++,startAt);

                s.setLong(i++,endAt);

                s.setLong(i++,runAt);

                int count = s.executeUpdate();

                // An insert that changes no row is only logged; the loop goes on to the next node.
                if(count < 1) {
                    ScheduleManager.debug("ScheduleDB.stickTheTaskInTheDB() insert statement didn't do anything!");
                }

                 // record the generated child uuid under its parent
                if (  j != -1 ) {
                	  // The map holds a single key, the parent UUID created on pass -1, and
                	  // collects each child UUID for addChildTask.
                	  tempParentChildList.get(r).add(u);
                }
            }
        }
        finally {
            if ( s != null ) {
                s.close();
            }
        }

        if ( tempParentChildList != null ) {
        	// addChildTask acts only in quiesce mode; otherwise this call changes nothing.
        	addChildTask(tempParentChildList, task, true);
        }
    }

    //Checks that the target is $all/$any, this node, or a node of the cluster
    //(by name or by its resolved canonical host name)
    public static boolean validate(String target) throws UnknownHostException, CMException{
    	// Accepts "$all" and "$any", this node's name, any name that is already its own canonical
    	// host name, a cluster host name, or a name whose canonical form is a cluster host name.
    	// Each check after the first two may do a DNS lookup.
    	if( "$all".equals(target) || "$any".equals(target) )
    		return true;
    	String logicalHostName = ScheduleManager.getNodeName();
    	//check if it is same as logicalHostName
    	if(logicalHostName.equals(target))
    		return true;
    	//check if the target is already a canonical host name
    	try{
    		if( target.equals( InetAddress.getByName(target).getCanonicalHostName() ) )
    			return true;
    	}
    	catch(UnknownHostException e) {
    		//do nothing
    	}
    	//finally if it is in cluster return true
    	String[] logicalHostNames = ClusterManager.getClusterHostNames();
    	for(int i=0; i<logicalHostNames.length;i++)
    		if( target.equals(logicalHostNames[i] ) )
    			return true;
    	
    	//check if it resolves to some one in cluster and return true if it matches
    	 try{
    		 // A target that cannot be resolved at this point is rejected rather than thrown, so
    		 // only the cluster lookup can raise an exception out of validate.
    		 target = InetAddress.getByName(target).getCanonicalHostName();
    		 for(int i=0; i<logicalHostNames.length;i++)
    			 if( target.equals(logicalHostNames[i] ) )
    				 return true;
    		 return false;
      	}
      	catch(UnknownHostException e) {
      		return false;
      	}   
    }
    /**
     * Updates the task in the DB and recreates its per-node subtasks.
     * @param task
     */
    static void updateTheTaskInTheDB(ScheduledTask task) throws SQLException, IOException, ServiceException{
        // Validates the target and rewrites the task and its children in one transaction; a
        // ServiceException from validation is logged and rethrown.
        ScheduleManager.debug("ScheduleDB.updateTask(): updating task ...");

        Connection conn = null;
        try {
            conn = getConnection(NOAUTOCOMMIT);
            updateTheTaskInTheDB(task, conn);
            conn.commit();
        }
        catch (SQLException sqe) {
            removeConnection(conn);
            conn = null;
            Server.logError(sqe);
            throw sqe;
        }
        catch (ServiceException se) {
            Server.logError(se);
            throw se;
        }
        finally {
            if ( conn != null ) {
                releaseConnection(conn);
            }
        }
    }

    /**
     * Updates the task in the DB and recreates its per-node subtasks.
     * This version does not do any validations and should only be invoked by scenarios
     * where the task being updated has already been validated.
     * @param task
     */
    static void updateTheTaskInTheDBNoValidate(ScheduledTask task) throws SQLException, IOException, ServiceException{
        ScheduleManager.debug("ScheduleDB.updateTask(): updating task without validation ...");

        Connection conn = null;
        try {
            conn = getConnection(NOAUTOCOMMIT);
            // Skips target validation and uses init false, so re-created children take the task's
            // own state.
            updateTheTaskInTheDB(task, conn, false, false);
            conn.commit();
        }
        catch (SQLException sqe) {
            removeConnection(conn);
            conn = null;
            Server.logError(sqe);
            throw sqe;
        }
        catch (ServiceException se) {
            Server.logError(se);
            throw se;
        }
        finally {
            if ( conn != null ) {
                releaseConnection(conn);
            }
        }
    }

    static void updateTheTaskInTheDB(ScheduledTask task, Connection conn) throws SQLException, IOException, ServiceException {
       // Default form: validation on and child states not preserved.
       updateTheTaskInTheDB(task, conn, false, true);
    }

    static void updateTheTaskInTheDB(ScheduledTask task, Connection conn, boolean init, boolean validate) throws SQLException, IOException, ServiceException {

   String uuid = task.getUUID();
   String desc = task.getDescription();
   String svc = task.getService();
   String target = task.getTarget();
   String user = task.getUser();
   boolean rfe = task.getRunFromEnd();
   int type = task.getType();
   Timestamp start = new Timestamp(task.getStart());

   long eee = task.getEnd();
   Timestamp end = null;
        if(eee > 0) {
         end = new Timestamp(eee);
        }

   long interval = task.getInterval();
   int monthmask = task.getMonthMask();
   int dowmask = task.getWeekDayMask();
   int dommask = task.getDayMask();
   int hourmask = task.getHourMask();
   long minmask = task.getMinuteMask();
        int state = task.getState();
   String on = task.getRunningOn();
   String uuidref = task.getUUIDRef();
   Timestamp nextrun = new Timestamp(task.getNextRun());
   long lateness = task.getLateness();
   int action = task.getLatenessAction();
   String includeClusterNodes = task.isPinnable()? task.getPinnedNodesAsString() : null;
   long startAt = task.getStart();
   long endAt = task.getEnd();
   long runAt = task.getNextRun();

        // Validation runs before any statement, so an invalid target changes nothing in the table.
        if( validate){
            ScheduleManager.debug("ScheduleDB.updateTask(): validating");
        	try{
      		if(! ScheduleDB.validate(target) ){
        			throw new ServiceException(ScheduleDB.formatMessage(31, new Object[] { target}));
      		}
        	}
    	    catch(Exception e) {
    		ScheduleManager.debug("ScheduleDB.updateTask(): error validating");
    		ScheduleManager.debug(e);
    		throw new ServiceException(e);
    	    }
        }

        PreparedStatement s = null;
        // Temp map to hold the parent/child key/values
        Map<String, ArrayList<String>> tempParentChildList = null;
        try {
        	 Map<String,Integer> targetStateMap = new HashMap<String,Integer>();
        	 // Only with init set are the current child rows read, mapping host name to state.
        	 // RUN_AT from each row replaces runAt, so the last child read supplies the run time
        	 // for the parent update and for every new child.
        	 if(init){
        		 //Get the all child nodes with there statuses, we will need then during the update
                 s = conn.prepareStatement(selectChildState());
                 s.setString(1, uuid);
                 ResultSet rs = s.executeQuery();
                 while (rs.next()) {
                	 String childNode = rs.getString(1);
                	 Integer childState = new Integer(rs.getInt(2));
                	 runAt = rs.getLong(3);
                	 targetStateMap.put(childNode, childState);
                 }
                 s.close();
        	 }
        	 
        	// delete all sub tasks before updating (cluster environment)
             s = conn.prepareStatement(deletesubtasksString());
             s.setString(1, uuid);
             s.executeUpdate();
             s.close();

             // Update task
             s = conn.prepareStatement(updateString());
             // UUID is not among the SET parameters; it is bound last for the WHERE clause, after
             // an extra LASTERROR parameter that only type 4 binds.
             int i = 1;
             s.setString(i++, desc);
             s.setString(i++, svc);
             s.setString(i++, target);
             s.setString(i++, user);
             s.setInt(i++, (rfe ? 1 : 0) );
             s.setInt(i++, type);
             Util.setUTCTimestamp(s, i++,start);
             if(end != null) {
                Util.setUTCTimestamp(s, i++, end);
             } else {
                s.setNull(i++, Types.TIMESTAMP);
             }
             s.setLong(i++, interval);
             s.setInt(i++, monthmask);
             s.setInt(i++, dowmask);
             s.setInt(i++, dommask);
             s.setInt(i++, hourmask);
             s.setLong(i++, minmask);

             s.setInt(i++, state);

             s.setString(i++, on);
             s.setString(i++, uuidref);
             Util.setUTCTimestamp(s, i++, nextrun);

             s.setLong(i++, lateness);
             s.setInt(i++, action);

             InputStream bais = blobify(task.getInputs());
             if (bais == null) {
                 s.setNull(i++, Types.BLOB);
             } else if (gDBType ==  0) {
                 s.setBinaryStream(i++, bais, bais.available());
             } else {
                 s.setObject(i++, bais, Types.BLOB);
             }
             
             if (includeClusterNodes != null ) {             
               s.setString(i++, includeClusterNodes);
             } else {
               s.setNull(i++, Types.VARCHAR);
             }

             if(task.isInternalTask())        
                s.setString(i++, "Y");                
            else 
                s.setString(i++, "N");   

             s.setLong(i++,startAt);
             s.setLong(i++,endAt);
             s.setLong(i++,runAt);

             if (gDBType == 4) {
                 s.setString(i++, task.getLastError());
             }

             s.setString(i++, uuid);

             int count = s.executeUpdate();
             s.close();

             // No parent row updated: the caller's transaction, including the child delete above,
             // is rolled back and no children are re-created.
             if(count<1) {
                 ScheduleManager.debug("ScheduleDB.updateTheTaskInTheDB() no tasks updated");
                 conn.rollback();
                 return;
             }

             tempParentChildList = new HashMap<String, ArrayList<String>>();
             tempParentChildList.put(uuid, new ArrayList<String>());

             // Populate the tasks again for each node.
             if ("$all".equals(target)) {
            	 // Children are re-created only for an exact "$all" target. Each takes its host's
            	 // preserved state when known and the task's state otherwise, and gets NULL for
            	 // last error, stack trace, INCLUDECLUSTERNODES and INTERNALTASK.
            	 s = conn.prepareStatement(insertString());
            	 String[] hostNames = ClusterManager.getClusterHostNames();
            	 for (int j = 0; j < hostNames.length; j++) {

            		 String t = hostNames[j];
            		 String u = ScheduledTask.getNextUUID();

            		 i = 1;
            		 s.clearParameters();
            		 s.setString(i++, u);
            		 s.setString(i++, desc);
            		 s.setString(i++, svc);
            		 s.setString(i++, t);
            		 s.setString(i++, user);
            		 s.setInt(i++, (rfe ? 1 : 0) );
            		 s.setInt(i++, type);

            		 Util.setUTCTimestamp(s,i++,start);

            		 if(end != null) {
            			 Util.setUTCTimestamp(s,i++,end);
            		 } else {
            			 s.setNull(i++, Types.TIMESTAMP);
            		 }
            		 s.setLong(i++, interval);
            		 s.setInt(i++, monthmask);
            		 s.setInt(i++, dowmask);
            		 s.setInt(i++, dommask);
            		 s.setInt(i++, hourmask);
            		 s.setLong(i++, minmask);
            		 if(targetStateMap.containsKey(t))
            			 s.setInt(i++, targetStateMap.get(t).intValue());
            		 else
            			 s.setInt(i++, state);
            		 s.setString(i++, on);
            		 s.setString(i++, uuid);
            		 Util.setUTCTimestamp(s,i++,nextrun);
            		 s.setLong(i++, lateness);
            		 s.setInt(i++, action); //lateness action
            		 s.setNull(i++, Types.VARCHAR); //error message
            		 s.setNull(i++, Types.VARCHAR); //stack trace
            		 bais = blobify(task.getInputs());
            		 if (bais == null) {
            		     s.setNull(i++, Types.BLOB);
            		 } else if (gDBType ==  0) {
            		     s.setBinaryStream(i++, bais, bais.available());
            		 } else {
            		     s.setObject(i++, bais, Types.BLOB);
            		 }
            		 s.setNull(i++, Types.VARCHAR ); //INCLUDECLUSTERNODES mapping
            		 s.setNull(i++, Types.CHAR); // INTERNALTASK

            		 s.setLong(i++,startAt);
            		 s.setLong(i++,endAt);
            		 s.setLong(i++,runAt);

            		 count = s.executeUpdate();
            		 if(count < 1) {
            			 ScheduleManager.debug("ScheduleDB.stickTheTaskInTheDB() insert statement didn't do anything!");
            		 }
            		 tempParentChildList.get(uuid).add(u);
            	 }
            }
        }
        catch (SQLException e) {
            JournalLogger.logError(13, 137, e.getMessage());
            com.wm.app.b2b.server.Server.logError(e);
            // Clearing the map keeps addChildTask from registering children for a rewrite that
            // failed.
            tempParentChildList = null;
            throw e;
        }
        finally {
            if ( s != null ) {
                s.close();
            }
        }

        if ( tempParentChildList != null ) {
            addChildTask(tempParentChildList, task, false);
        }
    }

    /**
     * Set the state of a task in the DB
     * @param uuid
     * @param state
     */
    static boolean setTaskStatusInDB(String uuid, int state) throws SQLException {
        Connection conn = null;
        try {
            // Uses an autocommit connection, so the status change commits at once; it returns true
            // whenever no exception is thrown.
            conn = getConnection();
            setTaskStatusInDB(conn, uuid, state);
        }
        catch (SQLException e1) {
            removeConnection(conn);
            conn = null;
            JournalLogger.logError(14, 137, e1.getMessage());
            Server.logError(e1);
            throw e1;
        }
        finally {
            if ( conn != null ) {
                releaseConnection(conn);
            }
        }
        return true;
    }
    
    /**
     * Pin task to specific node 
     * @param uuid
     * @param nodes
     * @return true if a row was updated
     * @throws SQLException
     */
    static boolean pinTaskOnNodes(String uuid, String[] nodes) throws SQLException {
        Connection conn = null;
        int count = 0;
        PreparedStatement ps = null;
        try {
            conn = getConnection();
            String query = updatePinnableNodesString();
            ps = conn.prepareStatement(query);
            String nodesStr = ScheduledTask.createPinnedNodesString(nodes);
            // A null nodes string is stored as ";" so the column is non-null and the task still
            // reads back as pinnable, while the string names no node.
            if(nodesStr == null) {
               nodesStr = ";"; 
            }
            ps.setString(1, nodesStr);
            ps.setString(2, uuid);
            count = ps.executeUpdate();
        }
        catch (SQLException e1) {
            removeConnection(conn);
            conn = null;
            JournalLogger.logError(14, 137, e1.getMessage());
            Server.logError(e1);
            throw e1;
        }
        finally {
            if ( conn != null ) {
                releaseConnection(conn);
            }
            if (ps != null) {
                ps.close();
            }
        }
    
        return count > 0;
    } 
    
    /**
     * Unpin task from node 
     * @param uuid
     * @return true if a row was updated
     * @throws SQLException
     * @throws ServiceException 
     */
    public static boolean unpinTask(String uuid) throws SQLException, ServiceException {
        Connection conn = null;
        int count = 0;
        PreparedStatement s = null;
        try {
            conn = getConnection();
            // The task is read on a second connection; an unknown UUID makes getTaskFromDB throw,
            // so the caller gets an SQLException rather than false. Only pinnable tasks are
            // updated.
            ScheduledTask task = getTaskFromDB(uuid);
            if(task != null && task.isPinnable()) {
                String query = ScheduleDB.unPinString();
                s = conn.prepareStatement(query);
                s.setString(1, uuid);
                count = s.executeUpdate();
                s.close();
            }
     
        }
        catch (SQLException e1) {
            removeConnection(conn);
            conn = null;
            JournalLogger.logError(14, 137, e1.getMessage());
            Server.logError(e1);
            throw e1;
        }
        finally {
            if ( conn != null ) {
                releaseConnection(conn);
            }
            if(s != null) {
             s.close();
            }
        }
        return count > 0;
    } 
    
    
    /**
     * Delete the task from the db.
     * @param task
     */
    static boolean deleteTaskFromDb(ScheduledTask task, Connection conn) throws SQLException{
        // Deletes the row itself. For an exact "$all" target its children go too; for a child, the
        // parent is removed once no children remain, except during server shutdown. Returns true
        // only when exactly one row was deleted for the task itself.
        PreparedStatement s = null;
        String uuid = task.getUUID();
        
        // delete self
        s = conn.prepareStatement(deleteTaskString());
        s.setString(1,uuid);
        int count = s.executeUpdate();
        s.close();
        if (task.getTarget().equals("$all")) {
        // delete all sub tasks  if targeted to all nodes task is deleted 
            s = conn.prepareStatement(deletesubtasksString());
            s.setString(1,uuid);
            s.executeUpdate();
            s.close();
        } else if(task.getUUIDRef() != null && !Server.isShuttingDown()) {
        	// Delete the parent once it has no children left; skipped while the server shuts down.
			deleteParentTaskFromDb(task.getUUIDRef(), conn);
		}
        
        if (count==1)
            return true;
        return false;
    }

    /**
     * Counts the parent's remaining children, which runs after the caller deleted the current
     * child: with two children, the first delete leaves a count of 1 and keeps the parent, the
     * second leaves 0 and deletes it.
     */
    static boolean deleteParentTaskFromDb(String parentUUID, Connection conn) throws SQLException{
		PreparedStatement s = null;
		int no_of_childTasks = 0;
		// Count the remaining children of the parent
		s = conn.prepareStatement(CountNoOfChildTasksString());
		s.setString(1,parentUUID);

		ResultSet rs = s.executeQuery();

		if (rs.next()) {
			no_of_childTasks = rs.getInt(1);
			rs.close();
			s.close();
			if (no_of_childTasks == 0) {
				s = conn.prepareStatement(deleteTaskString());
				s.setString(1, parentUUID);
				int count = s.executeUpdate();
				s.close();
				if(count==1)
					return true;
			}
		}
		return false;
    }
    
    /**
     * Delete a task and all self-identified subtasks from the db
     * @param uuid
     */
    static boolean deleteTaskFromDb(String uuid) throws SQLException {
        // Uses an autocommit connection. A task in state 3 is kept and false is returned; an
        // unknown UUID raises an SQLException from getTaskFromDB that is logged and rethrown.
        Connection conn = null;
        boolean isDeleted;
        try {
            conn = getConnection();
            ScheduledTask task = getTaskFromDB(uuid,conn);
        if(task == null || task.getState() == 3)
            return false;
            isDeleted = deleteTaskFromDb(task, conn);     
        }
        catch (SQLException sqe) {
            removeConnection(conn);
            conn = null;
            JournalLogger.logError(14, 137, sqe.getMessage());
            Server.logError(sqe);
            throw sqe;
        }
        finally {
            if ( conn != null ) {
                releaseConnection(conn);
            }
        }
        return isDeleted;
    }

    /**
     * Set the state of a task in the DB using the given connection
     * @param c
     * @param uuid
     * @param state
     */
    private static void setTaskStatusInDB(Connection c, String uuid, int state) throws SQLException {
   PreparedStatement s = null;
        int count;
        try {
            // The UUID fills two parameters of the status statement; zero affected rows is treated
            // as an unknown task and thrown with the same message code as a failed lookup.
            s = c.prepareStatement(updatestatusString());
            int i = 1;
            s.setInt(i++, state);
            s.setString(i++, uuid);
            s.setString(i++, uuid);
            count = s.executeUpdate();
        } finally {
            s.close();
        }

        if(count<1) {
            ScheduleManager.debug("ScheduleDB.setTaskStatusInDB() strangely, no updates made");
            throw new SQLException(ScheduleDB.formatMessage(32, new Object[] { uuid }));
        }
    }

    /**
     * Using a Record, return the specified task
     * @param uuid
     * @param conn
     */
    static ScheduledTask getTaskFromDB(String uuid, Connection conn) throws SQLException {
        ScheduledTask task = null;
        PreparedStatement s = null;
        ResultSet rs = null;

            // An unknown UUID throws an SQLException carrying SCHED_DB_INVALID_TASK_ID as its
            // vendor code, which lets callers tell a missing task from other database errors.
            s = conn.prepareStatement(selecttaskString());
            s.setString(1,uuid);
            rs = s.executeQuery();
            if(!rs.next()) {
                String sqlState = null;
                String message = ScheduleDB.formatMessage(32, new Object[] {uuid});
                throw new java.sql.SQLException(message, sqlState, ScheduleManager.SCHED_DB_INVALID_TASK_ID);
            }
            task = getTaskFromResultSet(rs);
            rs.close();
            s.close();
        return task;
    }

    static ScheduledTask getTaskFromDB(String uuid) throws SQLException {
    // A null UUID returns null without taking a connection.
    if(uuid == null)
            return null;
        Connection conn = null;
        try {
            conn = getConnection();
       return getTaskFromDB(uuid, conn);
        }
        catch (SQLException sqle) { // throw exceptions
            removeConnection(conn);
            conn = null;
            throw sqle;
        } finally {
            if (conn != null) {
                releaseConnection(conn);
            }
        }
    }

    /**
     * Get all the task IDs in the DB
     */
    static String[] getTaskIDs(boolean running, boolean internalTasksOnly) throws SQLException {
        Connection conn = null;
        PreparedStatement s = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            s = conn.prepareStatement(taskidsString(running));
           // Both parameters receive the same flag, "Y" for internal tasks and "N" for the rest,
           // so one call never mixes the two kinds.
           if (internalTasksOnly) {
              s.setString(1,"Y");
              s.setString(2,"Y");
           }
           else {
              s.setString(1,"N");
              s.setString(2,"N");
           }
            rs = s.executeQuery();
            ArrayList<String> al = new ArrayList<String>();
            while(rs.next()) {
                al.add(rs.getString(1));
            }
            String[] ret = new String[al.size()];
            return al.toArray(ret);
        }
        catch (SQLException e1) {
            removeConnection(conn);
            conn = null;
            JournalLogger.logError(16, 137, e1.getMessage());
            Server.logError(e1);
            throw e1;
        }
        finally {
            if ( conn != null ) {
      	      rs.close();
      	      s.close();
      	      releaseConnection(conn);
            }
        }
    }

    /**
     * Get an array of all the tasks in the DB
     */
    static ScheduledTask[] getTasks(boolean internalTasksOnly, boolean thisISOnly) throws SQLException {
        Connection conn = null;
        try {
            // Uses an autocommit connection, so parent-state writes made by reArrangeRows commit
            // as each one runs.
            conn = getConnection();
            return getTasks(conn, internalTasksOnly, thisISOnly);
        }
        catch (SQLException e1) {
            removeConnection(conn);
            conn = null;
            JournalLogger.logError(17, 137, e1.getMessage());
            Server.logError(e1);
            throw e1;
        }
        finally {
            if ( conn != null ) {
                releaseConnection(conn);
            }
        }
    }

    public static ScheduledTask[] getTasks(Connection conn, boolean internalTasksOnly) throws SQLException {
	return getTasks(conn, internalTasksOnly, false);
    }

    static ScheduledTask[] getTasks(Connection conn, boolean internalTasksOnly, boolean thisISOnly) throws SQLException {
        PreparedStatement s = null;
        ResultSet rs = null;
        try {
       // A null connection yields an empty array instead of an exception.
       if (conn == null)
           return new ScheduledTask[0];
       if (thisISOnly)
               s = conn.prepareStatement(alltasksThisISString());
       else
                s = conn.prepareStatement(alltasksString());
           if (internalTasksOnly) {
              s.setString(1,"Y");
              s.setString(2,"Y");
           }
           else {
              s.setString(1,"N");
              s.setString(2,"N");
           }
            rs = s.executeQuery();
            ArrayList<ScheduledTask> al = new ArrayList<ScheduledTask>();
            while(rs.next()) {
                al.add(getTaskFromResultSet(rs));
            }
            ScheduledTask[] ret = new ScheduledTask[al.size()];
            
            // Every list returned goes through reArrangeRows, so callers get parents followed by
            // their children, and parent states may be rewritten in the database on the way.
            return reArrangeRows(al.toArray(ret), conn);
        }
        finally {
            if ( rs != null ) {
                rs.close();
            }
            if ( s != null ) {
                s.close();
            }
        }
    }

    private static ScheduledTask[] reArrangeRows(ScheduledTask[] ip, Connection conn) throws SQLException {
   // Builds the output as each parent (UUIDREF null) followed by its children; a child whose
   // parent is not in the input is left out. The scan is quadratic in the number of rows.
   List<ScheduledTask> opList = new ArrayList<ScheduledTask>();
   String query = "UPDATE IS_USER_TASKS SET STATE=? WHERE UUID=?";
   PreparedStatement pStmt = conn.prepareStatement(query);        
        for (int i = 0; i < ip.length; i++) {
            ScheduledTask task1 = ip[i];
            String uuid = task1.getUUID();
            if(task1.getUUIDRef() == null){
                opList.add(task1);
                boolean allSuspended =true;
                boolean allExpired =true;
                boolean hasChild =false;
                for (int j = 0; j < ip.length; j++) {
                    ScheduledTask task2 = ip[j];
                    String uuidref = task2.getUUIDRef();
                    if(uuidref != null && uuidref.equals(uuid)){
                        hasChild= true;
                        opList.add(task2);
                        // A child in state 0 or 1 clears both flags. An expired child clears
                        // allSuspended; a non-expired child in state 2 clears allExpired; a
                        // non-expired child in state 3 clears neither.
                        if(task2.getState() == 0 || task2.getState() == 1){
                            allSuspended= false;
                            allExpired = false;
                            continue;
                        }
                        if(task2.isExpired()){
                            allSuspended =false;
                        }else if (task2.getState() == 2) {
                            allExpired = false; 
                        }

                    }
                }
                // Parents without children are left as read. Children [2, 2], neither expired,
                // make the parent state 2; [2 expired, 2] clears both flags and gives state 0; all
                // expired keeps the state and sets next run to -1. The state is then written back
                // through pStmt.
                if(hasChild){
                    if(allSuspended) {
                        task1.setState(2);
                    } else if (allExpired) {
                        task1.setNextRun(-1l); // In order for this task to be picked up the first.
                    } else {
                        task1.setState(0);
                    }
                    pStmt.clearParameters();
                    pStmt.setInt(1, task1.getState());
                    pStmt.setString(2, task1.getUUID());
                    pStmt.executeUpdate();
                }
            }
        }
        if ( pStmt != null ) {
            pStmt.close();
        }
        ScheduledTask[] op = new ScheduledTask[opList.size()];
        return opList.toArray(op);
    }
 


    // ------------------------------- Private Methods -------------------------------

    /**
     * Given a Record from a results set, return the Task in Java
     */
    public static ScheduledTask getTaskFromResultSet(ResultSet rs) throws SQLException {
        // Reads by position, so the select that produced rs must list its columns in the order of
        // columns; reading past the 29th column, or a different order, misassigns every field
        // after it.
        int i = 1;
        String uuid = rs.getString(i++);

        String desc = rs.getString(i++);
        String svc = rs.getString(i++);
        String target = rs.getString(i++);
        String user = rs.getString(i++);
        boolean rfe = rs.getInt(i++) == 1;
        int type = rs.getInt(i++);

        // STARTTIME and ENDTIME are read but not used; START_AT and END_AT are used instead
        rs.getTimestamp(i++);
        rs.getTimestamp(i++);

        long interval = rs.getLong(i++);
        int monthmask = rs.getInt(i++);
        int dowmask = rs.getInt(i++);
        int dommask = rs.getInt(i++);
        int hourmask = rs.getInt(i++);
        long minmask = rs.getLong(i++);

        int state = rs.getInt(i++);
        String on = rs.getString(i++);
        String uuidref = rs.getString(i++);

        // NEXTRUN is read only to detect a state-2 row with a zero timestamp; the next run
        // otherwise comes from RUN_AT.
        Timestamp nextrun = rs.getTimestamp(i++);
        long lateness = rs.getInt(i++);
        int action = rs.getInt(i++);
        String er = rs.getString(i++);
        String st = rs.getString(i++);

        // Use a more generic method for retrieving the blob.
        byte[] inputBytes = rs.getBytes(i++);
        IData inputs = unblobify(inputBytes);
        
        String includeClusterNodes = rs.getString(i++);

        String internalTask = rs.getString(i++);  
        
        long startAt = rs.getLong(i++);
        long endAt = rs.getLong(i++);
        long runAt = rs.getLong(i++);       

        // Fields that affect scheduling are set after construction; INTERNALTASK counts as true
        // only for "Y" in any case.
        ScheduledTask task = new ScheduledTask(desc, svc, target, user, lateness, action);
        task.setUUID(uuid);
        
        if(includeClusterNodes != null ) {
           task.setPinnable(true);
           task.setPinnedNodes(includeClusterNodes);
        }
        
        if ("Y".equalsIgnoreCase(internalTask))        
           task.setInternalTask(true);        
        else 
           task.setInternalTask(false);        
        task.setRunningOn(on);
        task.setUUIDRef(uuidref);
        task.setInputs(inputs);

        try {
            // Type 0 builds a OneTime from START_AT and RUN_AT, type 1 a Simple, type 2 a Mask;
            // any other type leaves the schedule unset.
            switch(type) {
             case 0:
                 task.setTime(new OneTime(startAt, runAt));
                 break;
             case 1:
                 task.setTime(new Simple(interval, rfe, startAt, endAt));
                 break;
             case 2:
                 task.setTime(new Mask(minmask, hourmask, dommask, dowmask, monthmask, rfe, startAt, endAt));
                 break;
            }

            // A state-2 row whose NEXTRUN is epoch zero gets next run -1; every other row takes
            // RUN_AT.
            task.setNextRun(state == 2 && nextrun.getTime() == 0 ? -1 : runAt);
            task.setState(state);
            task.setError(er, st);
        }
        catch (ServiceException se) {
            JournalLogger.logError(17, 137, se.getMessage());
            com.wm.app.b2b.server.Server.logError(se);
            task.setState(2);
            task.setError(se.getMessage(), se.toString());
        }

        return task;
    }

    /**
     * Check to see if a table exists
     */
    public static boolean tableExists (String tableName, Connection conn) throws SQLException {
        // The name goes to getTables as a pattern with only plain tables requested; any matching
        // row returns true, and the first five metadata columns of each match are logged.
        DatabaseMetaData metadata = conn.getMetaData();
        String prod=metadata.getDatabaseProductName();
        ScheduleManager.debug("Scheduler database is "+prod);
        String tableTypes[] = {"TABLE"};
        ResultSet tables = null;
        boolean ret = false;
        try {
            tables = metadata.getTables(null,null,tableName,tableTypes);
            int r=0;
            while(tables.next()) {
                ret = true;
                for(int i=1;i<=5;i++) {
                    Object o = tables.getObject(i);
                    ScheduleManager.debug("IS_USER_TASKS["+ r+"]["+(i-1)+"]="+o);
                }
                r++;
            }
        }finally {
            tables.close();
        }
        return ret;
    }

    /**
     * Puts "$" before every "_" and "%", so "node_1" becomes "node$_1" and the name matches only
     * itself inside a LIKE pattern; null stays null.
     */
    public static String escape(String input, String escapeChar) {
       if(input == null) {
          return null;
       }
       
       //replace _ to $_ and % to $%
       input = input.replace("_","$_");
       input = input.replace("%","$%");
       return input;

     }

    /**
     * Runnable handed to ThreadManager by runNextTask: it invokes the task's service as the task's
     * user in a new session and then reports through completeTask. As a LifecycleListener it also
     * runs cleanupTask when it receives an event of type 2.
     */
    private static final class ScheduledService implements Runnable, LifecycleListener {
        ScheduledTask task = null;
        Session session = null;

        public ScheduledService(ScheduledTask task) {
            this.task = task;
        }

        /**
         * Drops the session created in run and records completion with the given error, which also
         * clears the running entry and wakes the scheduler.
         */
        private void cleanupTask(Exception lastError) {
            StateManager.deleteContext(session.getSessionID());
            ScheduleDB.completeTask(task, lastError);
        }

        @Override
        public void update(LifecycleEvent e) {
                 // Event types 1 and 3 are only logged; type 2 completes the task with an
                 // exception built from the event message.
                 if ( e.getEventType() == 1 ) {
                     JournalLogger.logDebugPlus(5, 142);
                     JournalLogger.logDebugPlus(0, 142);

                 }
                 else if ( e.getEventType() == 2 ) {
                     JournalLogger.logDebugPlus(6, 142);
                     JournalLogger.logDebugPlus(11, 142);
                     cleanupTask(new Exception(e.getMessage()));
                 }
                 else if ( e.getEventType() == 3 ) {
                     JournalLogger.logDebugPlus(17, 142);
                     JournalLogger.logDebugPlus(0, 142);
                 }
          }

        @Override
        public void run() {
             // Incremented first and decremented in the finally block on every path, so the count
             // runNextTask checks matches the threads inside this method.
             ScheduleDB.schedulerThreadCount.incrementAndGet();
             LifecycleManager.registerLifecycleListener(this);
             String currentThreadName = Thread.currentThread().getName();
             // The task description is appended to the thread name; the original name is restored
             // only on the normal completion path.
             Thread.currentThread().setName(currentThreadName + " - Scheduler - " + task.getDescription());
             Exception e = null;
             boolean runCompletedTask = true;

            User user = UserManager.getUser(task.getUser());
            session = StateManager.createContext(2147483647L, "system", user);
            Exception lastError = null;
            NSName svcName = NSName.create(task.getService());
            // The user and session are set on the invoke state before invocation, so the service
            // runs as the task's user.
            InvokeState.setCurrentUser(user);
            InvokeState.setCurrentSession(session);
            if (session != null) { 
                // see if the context has a user yet
                User sessionUser = session.getUser ();
                if (sessionUser == null) {
                    session.setUser (user);
                }
            }
            try {
                // When the scheduler is not running, nothing is invoked and the finally block
                // skips completeTask; rows left claimed by this node are the ones
                // updateRunningTasksOnShutdown resets.
                if (ScheduleManager.isRunning()) {
                   InvokeManager invokeManager = InvokeManager.getDefault();
                   ScheduleManager.debug(Thread.currentThread().hashCode() + "-ScheduledService(): Invoking " + svcName);
                   invokeManager.invoke(svcName, task.getInputs(), false);
                   ScheduleManager.debug(Thread.currentThread().hashCode() + "-ScheduledService(): Invoked "  + svcName);
                }
            } catch (Exception ex) {
                    // Every failure gets a journal entry and becomes the error completeTask
                    // stores; only UnknownServiceException also goes to the server error log.
                    e = ex;
                    JournalLogger.logError(18, 137, task.getService(), ex.getMessage());
                    if(ex instanceof UnknownServiceException)
                        com.wm.app.b2b.server.Server.logError(ex);
                    } finally {
                    lastError = e;
                    // Completion, listener removal and the thread-name restore happen only while
                    // the scheduler runs and the lifecycle handler does not report the thread as
                    // killed.
                    runCompletedTask = !LifecycleManager.getLifecycleHandler().isKilled();
                    if(ScheduleManager.isRunning() && runCompletedTask) {
                      StateManager.deleteContext(session.getSessionID());
                      ScheduleDB.completeTask(task, lastError);
                      LifecycleManager.unregisterLifecycleListener(this);
                      Thread.currentThread().setName(currentThreadName);
                    }
                    ScheduleDB.schedulerThreadCount.decrementAndGet();
                }
         }
    }

    /**
     * Serialize an IData into a stream for the INPUTS column
     */
    private static InputStream blobify(IData data) {
        // Encodes with IDataBinCoder into a buffer that starts at 4096 bytes and grows as needed.
        // Null data or a failed encode returns null, and callers then store SQL NULL in INPUTS.
        InputStream is = null;

        if (data != null) {
            try {
                IDataBinCoder theCoder = new IDataBinCoder();
                ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);

                theCoder.encode(baos, data);
                byte[] bytes = baos.toByteArray();
                is = new ByteArrayInputStream(bytes);

            } catch (Exception e) {
                ScheduleManager.debug("ScheduleDB.blobify() Exception: " + e.getMessage() );
                Server.logError(e);
            }

        }
        return is;
    }

    /**
     * Convert the bytes of the INPUTS column back to an IData.
     */
    private static IData unblobify(byte[] bytes) {
        // Reverses blobify; null bytes or a failed decode give null inputs, so a damaged INPUTS
        // value still lets the task load.
        IData data = null;
        if (bytes != null) {
            try {
                IDataBinCoder theCoder = new IDataBinCoder();
                data = theCoder.decode(new ByteArrayInputStream(bytes));
            } catch (Exception e) {
                ScheduleManager.debug("ScheduleDB.unblobify() Exception: " + e.getMessage() );
                Server.logError(e);
            }
        }
        return data;
    }

    public static int getRunningTaskThreadCount() {
        // Counts threads inside ScheduledService.run, not entries in runningTasks; the two differ
        // while a thread is starting or finishing.
        return ScheduleDB.schedulerThreadCount.get();
    }
    
    private static void addChildTask(Map<String, ArrayList<String>> tempParentChildList, ScheduledTask task, boolean isCreate) {
   // Acts only when a quiesce handler exists and quiesce mode is on. A create registers the parent
   // asset, an update first drops its registered children, then each child from the map is
   // registered with the parent's state and linked to the parent.
   if (schedulerQuiesceHandler != null && QuiesceModeManager.getInstance().isQuiesceMode()) {
             if(isCreate) {
                schedulerQuiesceHandler.createAssetQuiesceMode(task.getUUID(), task.getState()); 
            } else {
                schedulerQuiesceHandler.removeAllChildTask(task.getUUID());
            }
             
            ArrayList<String> listChild = tempParentChildList.get(task.getUUID());
            if (listChild != null) {
                Iterator<String> iterator = listChild.iterator();
                while (iterator.hasNext()) {
                    String childTask = iterator.next();
                    schedulerQuiesceHandler.createAssetQuiesceMode(childTask, task.getState());
                    schedulerQuiesceHandler.addParentChildScheduledTask(childTask, task.getUUID());
                }
            }
        }
    }
    
    public static void updateRunningTasksOnShutdown() throws Exception {
        Connection conn = null;
        PreparedStatement s = null;
        ResultSet rs = null;
        try {
            conn = getConnection(NOAUTOCOMMIT);

            // Selects rows claimed by this node, with the upper-case node name bound to both
            // parameters, through an updatable cursor so each row is reset in place.
            String localhost = ScheduleManager.getNodeName().toUpperCase();
            String query = updateRunningTasksOnShutdownString();
            s = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
            s.setString(1, localhost);
            s.setString(2, localhost);
            rs = s.executeQuery();
            
            while(rs.next()) {
                ScheduledTask task = getTaskFromResultSet(rs);

                // Each row gets a fresh next run, state 0, no RUNNINGON and message 28; the
                // message uses the logicalHostName that runNextTask last stored.
                long nextrun = task.updateNextRun();
                task.setState(0);
                task.setRunningOn(null);
                task.setError(ScheduleDB.formatMessage(28, new Object[]{logicalHostName}),"");
                rs.updateInt(COL_INT_STATE, task.getState());
                rs.updateString(COL_STRING_LASTERROR, ScheduleDB.formatMessage(28, new Object[]{logicalHostName}));
                rs.updateLong(COL_RUN_AT, nextrun);
                rs.updateString(COL_STRING_ON, null);
                rs.updateRow();

                ScheduleManager.debug("updateRunningTasksOnShutdown: Updated the Task: " + task );
            }
            // A single commit covers all rows, so any failure rolls back every reset and the
            // exception is rethrown to the caller.
            conn.commit();
        }
        catch (Exception e1) {
            ScheduleManager.debug("updateRunningTasksOnShutdown: Exception updating the Task: " + e1.getMessage() );
            removeConnection(conn);
            conn = null;
            JournalLogger.logError(14, 137, e1.getMessage());
            Server.logError(e1);
            throw e1;
        }
        finally {
            if (rs != null) {
                rs.close();
            }
            if (s!= null) {
                s.close();
            }
            if ( conn != null ) {
                releaseConnection(conn);
            }
        }
    }
}
