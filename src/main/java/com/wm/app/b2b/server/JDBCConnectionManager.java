/*
 * Holds a process-wide JDBC pool manager and pool admin in static fields, and passes connection,
 * statement-cache and pool-lifecycle calls straight to the manager. init builds a per-server
 * repository directory, creates the admin and manager once, and loads driver, pool and functional
 * alias definitions from XML files under the server home. It then creates a pool for each
 * functional alias whose pool and driver resolve, starts the manager, and binds a data source into
 * JNDI for each alias that has a pool. The static delegators need init to have run first. Other
 * helpers read single definitions from files, convert between alias names and JNDI names, and
 * write pool status into an IData.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.jdbc.EmbeddedDBCreator;
import com.wm.app.b2b.server.jdbc.JDBCConnDataSource;
import com.wm.app.b2b.server.jdbc.JDBCOfflineConnectionMgr;
import com.wm.app.jdbc.JDBCConnPoolAdmin;
import com.wm.app.jdbc.JDBCConnPoolConfig;
import com.wm.app.jdbc.JDBCConnPoolMgr;
import com.wm.app.jdbc.JDBCDriverConfig;
import com.wm.app.jdbc.JDBCFunctionConfig;
import com.wm.app.repov4.IRepoDirectory;
import com.wm.app.repov4.IRepository;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCConnPoolMgr;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.passman.PasswordManager;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.RepositoryManager;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * This is a helper class that deals with the management of JDBC resources.
 * It maintains internal repository of Driver, Connection Pool and Function
 * aliases.
 **/
public class JDBCConnectionManager {

    /**
     * init nests these as System/JDBCConnectionServices/<audit server id> in the default
     * repository.
     */
    private static final String SYSTEM_DIR = "System";	
    private static final String CONN_POOL_DIR = "JDBCConnectionServices";

    // variable for caching JDBC connection pool objects
    private static IJDBCConnPoolMgr _jdbcPoolMgr = null;

    // connection pool administration interface
    private static IJDBCConnPoolAdmin _jdbcPoolAdmin = null;
    
    /**
     * composeDataSourceName appends "/" and the alias to this prefix, and getFunctionalAliasName
     * strips it again.
     */
    public static final String JDBC_JNDI_CONTEXT = "java:webmethods/jdbc";

    /**
     * Returns the pool manager interface.
     * @return JDBCConnectionPoolManager
     */
    public static IJDBCConnPoolMgr getConnPoolMgr() {
        return _jdbcPoolMgr;
    }

    /**
     * Returns the Connection Pool Administration interface.
     * @return JDBCConnectionPoolManagerAdmin
     */
    public static IJDBCConnPoolAdmin getConnPoolAdmin() {
        return _jdbcPoolAdmin;
    }

    /**
     * init and getPoolInfo treat a null result as a functional alias that has no pool.
     */
    public static IJDBCConnPool getConnPool(String name) throws Exception {
        return _jdbcPoolMgr.getConnPool(name);
    }

    public static Connection getConnection(String name) throws SQLException {
        return _jdbcPoolMgr.getConnection(name);
    }

    public static Connection getConnection(String name, int waitTime) throws SQLException {
        return _jdbcPoolMgr.getConnection(name, waitTime);
    }

    public static void releaseConnection(String name, Connection con) throws SQLException {
        _jdbcPoolMgr.releaseConnection(name, con);
    }
    
    public static void removeConnection(String name, Connection con) throws SQLException {
        _jdbcPoolMgr.removeConnection(name, con);
    }

    /**
     * getCacheStatement and removeCacheStatement use the same three keys: pool name, wmName and
     * connection.
     */
    public static void addCacheStatement(String name, String wmName, Connection con, Statement stmt) throws SQLException {
        _jdbcPoolMgr.addCacheStatement(name, wmName, con, stmt);
    }

    public static Statement getCacheStatement(String name, String wmName, Connection con) throws SQLException {
        return _jdbcPoolMgr.getCacheStatement(name, wmName, con);
    }

    public static void removeCacheStatement(String name, String wmName, Connection con) throws SQLException {
        _jdbcPoolMgr.removeCacheStatement(name, wmName, con);
    }

    /**
     * Because the field is nulled, a later init call reruns the one-time setup and builds a new
     * repository directory, admin and manager.
     */
    public static void close() throws SQLException {
        _jdbcPoolMgr.close();
        _jdbcPoolMgr = null;
    }

    public static void removeConnPool(String name) throws SQLException {
        _jdbcPoolMgr.removeConnPool(name);
    }

    public static void reinitAllPools() throws SQLException {
        _jdbcPoolMgr.reinitAllPools();
    }

    public static void reinitPool(String alias) throws SQLException {
        _jdbcPoolMgr.reinitPool(alias);
    }

    /**
     * testConnPool passes the same arguments and differs only in the final flag, true instead of
     * false.
     */
    public static void createConnPool(IJDBCDriverConfig dnf, IJDBCConnPoolConfig connSpec, IJDBCFunctionConfig jnf) throws SQLException {
        _jdbcPoolMgr.createConnPool(dnf, connSpec, jnf, false);
    }

    public static void testConnPool(IJDBCDriverConfig dnf, IJDBCConnPoolConfig connSpec, IJDBCFunctionConfig jnf) throws SQLException {
        _jdbcPoolMgr.createConnPool(dnf, connSpec, jnf, true);
    }

    /**
     * Initializes the JDBC resources.
     * @throws Exception
     */
    public static void init() throws Exception {
        // The two flags keep each embedded database step to one run per init call, one for each
        // branch of the alias loop below.
        IRepository repos = null;
        boolean flagCreateEmbeddedPool = false;
        boolean flagInitEmbeddedDb = false;
        
        try {

            // Check if the DB alias should be created/updated.
            JDBCOfflineConnectionMgr.createJDBCPoolAliasForISInstance(Server.getHomeDir().getAbsolutePath());

            // One-time setup: on later calls with a live manager, only the file loading, pool
            // creation and JNDI binding below run again.
            if (_jdbcPoolMgr == null) {

                // Gets or creates System, then JDBCConnectionServices inside it, calling destroy
                // on each directory handle once it is no longer needed.
                repos = RepositoryManager.getCurrent().getDefaultRepoLogon();
                IRepoDirectory temp = repos.getRootDirectory(), innerTemp;
                if (!temp.containsKey(SYSTEM_DIR)) {
                    innerTemp = temp.createDirectory(SYSTEM_DIR);
                } else {
                    innerTemp = temp.getDirectory(SYSTEM_DIR);
                }
                temp.destroy();
                if (innerTemp.containsKey(CONN_POOL_DIR)) {
                    temp = innerTemp.getDirectory(CONN_POOL_DIR);
                } else {
                    temp = innerTemp.createDirectory(CONN_POOL_DIR);
                }
                // The directory for this server id is deleted and recreated, so the admin always
                // starts from an empty directory for this server.
                String id = AuditLogManager.getAuditServerId();
                if (temp.containsKey(id)) {
                    temp.delete(id);
                }
                IRepoDirectory serverDir = temp.createDirectory(id);
                temp.destroy();
                innerTemp.destroy();
                // The directory changes are committed before the admin is built on serverDir.
                repos.commit();
                // The JNDI helper is set up here, before any data source is bound near the end of
                // init.
                JNDIContextHelper.init();
                _jdbcPoolAdmin = new JDBCConnPoolAdmin(repos, serverDir);
                _jdbcPoolAdmin.setPasswordManager(OutboundPasswordManager.getPasswordManager());
                _jdbcPoolMgr = new JDBCConnPoolMgr();
                // Default of 30 seconds; the config property overrides it, e.g. "45" gives 45,
                // while an empty, missing or non-numeric value such as "abc" keeps 30.
                int jdbcLoginTimeout = 30;
                {
                    try
                    {
                        String loginTimeout = Config.getProperty("watt.server.jdbc.loginTimeout");
                        if (loginTimeout != null && loginTimeout.length() > 0)
                        {
                            jdbcLoginTimeout = Integer.parseInt(loginTimeout);
                        }
                    }
                    catch (NumberFormatException ex)
                    {
                        // ignore
                    }
                }
                // This is the JVM-wide DriverManager setting, not a per-pool one.
                DriverManager.setLoginTimeout(jdbcLoginTimeout);
            }

            // first read JDBC definitions from file

            IJDBCFunctionConfig[] jnf = initJDBCConnConfig(_jdbcPoolAdmin);
            
            // In safe boot every alias is treated as pool-less, the embedded database branch is
            // skipped, and each alias still counts as initialized, so no critical log is written.
            boolean safeBoot = Server.isSafeBoot();
            for (int i = 0; i < jnf.length; i++) {
                boolean isPoolInitialized = false;
                IJDBCDriverConfig dnf;               
                IJDBCConnPoolConfig connSpec;                
                // Resolution runs alias, then pool config, then driver config; a failure at any
                // step leaves isPoolInitialized false, and that alias is logged as critical at the
                // end of the loop body.
                String connPoolName = jnf[i].getConnPoolAlias();

                if (safeBoot) {
                	// in safe mode we just bring up all functional aliases without associated connection pools
                	connPoolName = null;
                }

                if ((connPoolName != null) && (connPoolName.length() > 0)) {
                    connSpec = null;
                    try {
                        connSpec =  _jdbcPoolAdmin.getConnPoolConfig(connPoolName);
                    } catch (Exception e) {
                        // The failed pool reference is cleared on the alias config itself.
                        jnf[i].setConnPoolAlias(null);
                        connSpec = null;
                    }
                    if (connSpec != null) {
                        String driverName = connSpec.getDriverAlias();
                        if ((driverName != null) && (driverName.length() > 0)) {
                            dnf = null;
                            try {
                                dnf = _jdbcPoolAdmin.getDriverConfig(driverName);
                            } catch (Exception e) {
                                // The failed driver reference is cleared on the pool config.
                                connSpec.setDriverAlias(null);
                                dnf = null;
                            }
                            if (dnf != null) {
							
                                // The embedded Derby database is initialized only for aliases
                                // named ISInternal or Xref whose driver class is the Derby
                                // embedded driver, and at most once per init call.
                                if (!safeBoot) {                            
    								// if the alias references the embedded Derby driver,
    								// initialize the embedded db stores
                                    if (("ISInternal".equals(jnf[i].getName()) || "Xref".equals(jnf[i].getName())) && 
                                            "org.apache.derby.jdbc.EmbeddedDriver".equals(dnf.getDriverClass())) { 
                                         if (!flagInitEmbeddedDb) {
                                             // initialize embedded db
                                             EmbeddedDBCreator.initializeEmbeddedDatabase(null); 
                                             // only needed once
                                             flagInitEmbeddedDb = true; 
                                         }
                                    }
                                }
                                
                                try {
                                    // A failure here is swallowed; isPoolInitialized stays false
                                    // and the alias is reported below.
                                    _jdbcPoolMgr.createConnPool(dnf, connSpec, jnf[i], false);
                                    isPoolInitialized = true;
                                } catch (Exception e) {
                                    // resume with next alias; the failure is logged below
                                }
                            } else {
                                // the driver alias referred to by the pool
                                // is not configured; resume with next alias
                            }
                        } else {
                            // the pool alias of this functional alias is not
                            // associated with a valid driver; resume with
                            // next alias
                        }
                    } else {
                        // the pool alias of this functional alias is not
                        // configured; resume with next alias
                    }
                } else {
                	// functional alias without a pool: internal aliases fall back to the embedded db

                	if (!safeBoot && ("ISInternal".equals(jnf[i].getName()) || "Xref".equals(jnf[i].getName()))) { 
                		// This flag also makes the locking tables get created after the pools are
                		// started.
                		if (!flagCreateEmbeddedPool) {
                			// initialize embedded db
                			EmbeddedDBCreator.initializeEmbeddedDatabase(null); 
                			flagCreateEmbeddedPool = true;
                		}
	                	// A warning is logged, then an embedded pool named after the alias is
	                	// created.
	                	JournalLogger.logWarning(2, 96, jnf[i].getName());
	                	EmbeddedDBCreator.createEmbeddedPool(jnf[i].getName());
                	}
                    // Every pool-less alias counts as initialized, including those that are not
                    // ISInternal or Xref, so none of them is logged as critical.
                    isPoolInitialized = true;
                }
                if (!isPoolInitialized) {
                    JournalLogger.logCritical(1, 96, jnf[i].getName());
                }
            }
            // commit the configuration
            _jdbcPoolAdmin.commit();
            // The manager is started only after all pools are created and the admin is committed.
            _jdbcPoolMgr.start();
            // The pool is looked up by the functional alias name; only aliases that have a pool
            // get a JNDI data source.
            for (int i = 0; i < jnf.length; i++) {
                String functionName = jnf[i].getName();
                IJDBCConnPool pool = getConnPool(functionName);            
                if (pool != null) {
                    JDBCConnDataSource ds = new JDBCConnDataSource(functionName);
                    bindToJNDIContext(functionName, ds);
                    JournalLogger.logDebugPlus(6, 9999, 96, jnf[i].getName());
                }
            }
            
            // if the embedded database was initialized for a pool-less alias, create the locking tables
            if (flagCreateEmbeddedPool) {
                // Runs only if a pool-less ISInternal or Xref alias triggered the embedded
                // database in this call.
                DataStore.createDistributedLockingTables();
            }
        } catch (Exception e) {
            // Recovery path: the admin is rolled back (rollback errors are ignored), an existing
            // manager is still started, each functional alias without a pool is logged, and the
            // admin is committed; if there is no manager, "All" is logged.
            JournalLogger.logCritical(5, 96, e.getLocalizedMessage());
            try {
                if (_jdbcPoolAdmin != null) {
                    _jdbcPoolAdmin.rollback();
                }
            } catch (Exception e1) {
                // ignore
            }
            if (_jdbcPoolMgr != null) {
                _jdbcPoolMgr.start();
                if (_jdbcPoolAdmin != null) {
                    String[] aliasList = _jdbcPoolAdmin.getAllFunctionAliases();
                    for (int i = 0; i < aliasList.length; i++) {
                        IJDBCConnPool cp = _jdbcPoolMgr.getConnPool(aliasList[i]);
                        if (cp == null) {
                            JournalLogger.logCritical(1, 96, aliasList[i]);
                        }
                    }
                    _jdbcPoolAdmin.commit();
                }
            } else {                
                JournalLogger.logCritical(1, 96, "All");
            }
            // Returning here skips the success log at the end of the method.
            return;
        }

        // Reached only when init finished without an exception.
        JournalLogger.logInfo(24, 25);
    }

    public static Hashtable<String, String> getJNDIEnvironment() {
    	return JNDIContextHelper.getJNDIEnvironment();
    }

    /**
     * Example: "ISInternal" gives "java:webmethods/jdbc/ISInternal".
     */
    public static String composeDataSourceName(String functionName) {
    	StringBuffer sb = new StringBuffer(JDBC_JNDI_CONTEXT);
    	sb.append('/').append(functionName);
    	return sb.toString();
    }

    /**
     * The prefix is 20 characters long, so for "java:webmethods/jdbc/ISInternal" the substring
     * starts at 21 and gives "ISInternal"; null and names without the prefix are returned
     * unchanged.
     */
    public static String getFunctionalAliasName(String dataSourceName) {
    	if (dataSourceName != null && dataSourceName.startsWith(JDBC_JNDI_CONTEXT)) {
    		int newStart = JDBC_JNDI_CONTEXT.length() + 1;
    		return dataSourceName.substring(newStart);
    	}
    	return dataSourceName;
    }

    /**
     * Three passes run in order: drivers, then pools, then functional aliases. Each pass is
     * committed before the next, because pools look up drivers and aliases look up pools. Each
     * directory lives under the server home and is created if it is missing.
     */
    private static IJDBCFunctionConfig[] initJDBCConnConfig(IJDBCConnPoolAdmin cpAdmin) throws SQLException, IOException {
        String filePath = "./config/jdbc/driver";
        // The forward slashes are swapped for the platform separator, so on Windows the path
        // becomes ".\config\jdbc\driver".
        filePath = filePath.replace('/', File.separatorChar);
        File jdbcDriverDir = new File(Server.getHomeDir(), filePath);
        if (!jdbcDriverDir.exists())
            jdbcDriverDir.mkdirs();
        File[] drivers = jdbcDriverDir.listFiles();
        IDataXMLCoder jdbcwriter = null;
        if (drivers != null) {
            for (int i = 0; i < drivers.length; i++) {
                // A file is taken if its name contains ".xml" anywhere, so "a.xml.bak" also
                // matches.
                if (drivers[i].getName().indexOf(".xml") >= 0) {
                    jdbcwriter = new IDataXMLCoder();
                    IData val1 = jdbcwriter.readFromFile(drivers[i]);
                    IJDBCDriverConfig dnf = new JDBCDriverConfig();
                    dnf.setFromData(val1);
                    try {
                        // A driver that fails to register is logged, and loading goes on with the
                        // next file.
                        cpAdmin.addDriverConfig(dnf);
                    } catch (Exception e) {
                        JournalLogger.logCritical(5, 96, e.getLocalizedMessage());
                    }
                }
            }
        }
        cpAdmin.commit();
        filePath = "./config/jdbc/pool";
        filePath = filePath.replace('/', File.separatorChar);
        jdbcDriverDir = new File(Server.getHomeDir(), filePath);
        if (!jdbcDriverDir.exists())
            jdbcDriverDir.mkdirs();
        drivers = jdbcDriverDir.listFiles();
        jdbcwriter = null;
        // The admin's password manager is attached to each pool config before its data is loaded.
        PasswordManager passMgr = cpAdmin.getPasswordManager();
        if (drivers != null) {
            for (int i = 0; i < drivers.length; i++) {
                if (drivers[i].getName().indexOf(".xml") >= 0) {
                    jdbcwriter = new IDataXMLCoder();
                    IData val1 = jdbcwriter.readFromFile(drivers[i]);
                    IJDBCConnPoolConfig connSpec = new JDBCConnPoolConfig();
                    IJDBCDriverConfig dnf = null;
                    connSpec.setPasswordManager(passMgr);			
                    connSpec.setFromData(val1);
                    String driverAlias = connSpec.getDriverAlias();
                    // If the driver is unknown, the reference is cleared and the pool is stored
                    // without a driver association.
                    if ((driverAlias != null) && (driverAlias.length() > 0)) {
                        try {
                            dnf = cpAdmin.getDriverConfig(driverAlias);
                        } catch (Exception e) {
                            // driver alias not configured; drop the reference
                            connSpec.setDriverAlias(null);
                            dnf = null;
                        }
                    }
                    try {
                        cpAdmin.addConnPoolConfig(connSpec);
                        if (dnf != null)
                            cpAdmin.associateConnPool(connSpec, dnf);
                    } catch (Exception e) {
                        JournalLogger.logCritical(5, 96, e.getLocalizedMessage());
                    }
                }
            }
        }
        cpAdmin.commit();
        filePath = "./config/jdbc/function";
        filePath = filePath.replace('/', File.separatorChar);
        jdbcDriverDir = new File(Server.getHomeDir(), filePath);
        if (!jdbcDriverDir.exists())
            jdbcDriverDir.mkdirs();
        drivers = jdbcDriverDir.listFiles();
        jdbcwriter = null;
        if (drivers != null) {
            for (int i = 0; i < drivers.length; i++) {
                if (drivers[i].getName().indexOf(".xml") >= 0) {
                    jdbcwriter = new IDataXMLCoder();
                    IData val1 = jdbcwriter.readFromFile(drivers[i]);
                    IJDBCFunctionConfig jnf = new JDBCFunctionConfig();
                    IJDBCConnPoolConfig connSpec = null;
                    jnf.setFromData(val1);
                    String connPoolAlias = jnf.getConnPoolAlias();
                    // Both the pool and its driver must resolve; the driver lookup result is
                    // discarded and serves only as a check. On failure the alias keeps no pool
                    // reference and is stored unassociated.
                    if ((connPoolAlias != null) && (connPoolAlias.length() > 0)) {
                        String driverAlias = null;
                        try {
                            connSpec = cpAdmin.getConnPoolConfig(connPoolAlias);
                            driverAlias = connSpec.getDriverAlias();
                            cpAdmin.getDriverConfig(driverAlias);
                        } catch (Exception e) {
                            // pool or its driver is misconfigured; drop the reference
                            jnf.setConnPoolAlias(null);
                            connSpec = null;
                        }
                    }
                    try {
                        cpAdmin.addFunctionConfig(jnf);
                        if (connSpec != null)
                            cpAdmin.associateFunction(jnf, connSpec);
                    } catch (Exception e) {
                        JournalLogger.logCritical(5, 96, e.getLocalizedMessage());
                    }
                }
            }
        }
        // Returns every function config the admin holds, not only those read in this call.
        IJDBCFunctionConfig[] jnf = cpAdmin.getAllFunctionConfig();
        cpAdmin.commit();
        return jnf;
    }

    /**
     * The path is relative to the working directory, unlike initJDBCConnConfig, which resolves
     * under the server home. The result holds one entry per matched file, or is empty when the
     * listing returns null. Nothing is registered with the admin.
     */
    public static IJDBCFunctionConfig[] getAllJDBCFunctionConfigFromFile() throws SQLException, IOException {
        String filePath = "./config/jdbc/function";
        filePath = filePath.replace('/', File.separatorChar);
        File jdbcFunctionDir = new File(filePath);
        if (!jdbcFunctionDir.exists())
            jdbcFunctionDir.mkdirs();
        File[] functions = jdbcFunctionDir.listFiles(new OnlyExt("xml"));
        IJDBCFunctionConfig[] jnf = new IJDBCFunctionConfig[functions != null ? functions.length : 0];
        IDataXMLCoder jdbcwriter = null;
        if (functions != null) {
            for (int i = 0; i < functions.length; i++) {
                jdbcwriter = new IDataXMLCoder();
                IData val1 = jdbcwriter.readFromFile(functions[i]);
                jnf[i] = new JDBCFunctionConfig();
                IJDBCConnPoolConfig connSpec = null;
                jnf[i].setFromData(val1);
                String connPoolAlias = jnf[i].getConnPoolAlias();
            }
        }
        return jnf;
    }

    public static IJDBCFunctionConfig getJDBCFunctionConfigFromFile(String alias) throws SQLException, IOException {
        String filePath = "./config/jdbc/function";
        filePath = filePath.replace('/', File.separatorChar);
        // For alias "Xref" this reads config/jdbc/function/Xref.xml relative to the working
        // directory.
        File function = new File(filePath, alias + ".xml");
        IJDBCFunctionConfig jnf = null;
        if (function != null) {
            IDataXMLCoder jdbcwriter = new IDataXMLCoder();
            IData val1 = jdbcwriter.readFromFile(function);
            jnf = new JDBCFunctionConfig();
            jnf.setFromData(val1);
        }
        return jnf;
    }

    public static IJDBCConnPoolConfig getJDBCConnPoolConfigFromFile(String alias) throws SQLException, IOException {

        // This needs init to have created the admin, since its password manager is attached before
        // the pool data is loaded.
        PasswordManager passMgr = _jdbcPoolAdmin.getPasswordManager();
        String filePath = "./config/jdbc/pool";
        filePath = filePath.replace('/', File.separatorChar);
        File function = new File(filePath, alias + ".xml");
        IJDBCConnPoolConfig connpool = null;
        if (function != null) {
            IDataXMLCoder jdbcwriter = new IDataXMLCoder();
            IData val1 = jdbcwriter.readFromFile(function);
            connpool = new JDBCConnPoolConfig();
			connpool.setPasswordManager(passMgr);
            connpool.setFromData(val1);
        }
        return connpool;
    }

    public static IJDBCDriverConfig getJDBCDriverConfigFromFile(String alias) throws SQLException, IOException {
        String filePath = "./config/jdbc/driver";
        filePath = filePath.replace('/', File.separatorChar);
        // The file is the alias name plus ".xml" under config/jdbc/driver, relative to the working
        // directory, and is read without consulting the admin.
        File function = new File(filePath, alias + ".xml");
        IJDBCDriverConfig driver = null;
        if (function != null) {
            IDataXMLCoder jdbcwriter = new IDataXMLCoder();
            IData val1 = jdbcwriter.readFromFile(function);
            driver = new JDBCDriverConfig();
            driver.setFromData(val1);
        }
        return driver;
    }

    public static void bindToJNDIContext(String name, JDBCConnDataSource ds) throws NamingException {
    	// This reads the JVM system property through Integer.getInteger, defaulting to 60 for a
    	// missing or non-numeric value, whereas init reads the same name from Config with a
    	// default of 30.
    	int secs = Integer.getInteger("watt.server.jdbc.loginTimeout", 60);
		try {
			ds.setLoginTimeout(secs);
		} catch (SQLException e) {
			// The SQLException is wrapped, with its stack trace copied, so callers only have to
			// handle NamingException.
			NamingException ne = new NamingException("java.lang.SQLException: " + e.getLocalizedMessage());
			ne.setStackTrace(e.getStackTrace());
			throw ne;
		}
		// The data source is bound under the "jdbc" context using the plain alias name.
		JNDIContextHelper.bindToJNDIContext(name, ds, "jdbc");
    }

    /*
     * Reports the status and connection counts of the pool behind a functional alias.
     */
    public static void getPoolInfo(String fnAlias, int waitTime, IData input) 
    throws Exception { 

        // The result is written into input: status and message for an unknown alias or a missing
        // pool; otherwise status plus the minimum, maximum, total and available connection counts.
        Connection con = null;
        IJDBCConnPoolAdmin cpAdmin = getConnPoolAdmin();
        String[] aliasList = cpAdmin.getAllFunctionAliases();
        boolean aliasFound = false;

        ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.B2BServMsgBundle");

        // check if the incoming fnAlias is part of the list returned 
        // from the cpAdmin.getAllFunctionAliases.
        // if fnAlias is found then proceed for connection
        String messageToappendToOutPut = null;
        for (String alias : aliasList) {
            // The match ignores case, so "isinternal" finds "ISInternal", and the registered
            // spelling is used from here on.
            if (fnAlias.equalsIgnoreCase(alias)) {
                fnAlias = alias;   // use the alias with its registered case
                aliasFound = true;
                break;
            }
        }

        IDataCursor cursor = input.getCursor();
        // Unknown alias: status Inactive with message 96.6, and no counts.
        if (!aliasFound) {
            cursor.insertAfter("status", "Inactive"); //Status - Inactive
            messageToappendToOutPut = BundleUtil.getString(bundle, "96.6");
            cursor.insertAfter("message", messageToappendToOutPut);

            cursor.destroy();
            return;

        }

        IJDBCConnPool connPool = getConnPool(fnAlias);

        // Known alias without a pool: status Inactive with message 96.7.
        if (connPool == null) {
            cursor.insertAfter("status", "Inactive"); //Status - Inactive
            messageToappendToOutPut = BundleUtil.getString(bundle, "96.7");
            cursor.insertAfter("message", messageToappendToOutPut);
            cursor.destroy();
            return;

        }

        // On failure the counts are still recorded before the exception is rethrown. On success
        // the finally block returns the borrowed connection first, so the counts written
        // afterwards already include it as returned.
        try {
            // if no connection can be obtained within waitTime the pool
            // is reported as 'inactive'
            con = connPool.getConnection(waitTime);
            cursor.insertAfter("status", "Active");
        } catch (Exception e) {
            cursor.insertAfter("status", "Inactive"); //Status - Inactive

            cursor.insertAfter("minConnections", String.valueOf(connPool.getMinConnections()));
            cursor.insertAfter("maxConnections", String.valueOf(connPool.getMaxConnections()));
            cursor.insertAfter("totalConnections", String.valueOf(connPool.size()));
            cursor.insertAfter("availableConnections", String.valueOf(connPool.avail()));
            cursor.destroy();
            throw e;
        } finally {
            if (con != null)
                connPool.releaseConnection(con);
        }

        cursor.insertAfter("minConnections", String.valueOf(connPool.getMinConnections()));
        cursor.insertAfter("maxConnections", String.valueOf(connPool.getMaxConnections()));
        cursor.insertAfter("totalConnections", String.valueOf(connPool.size()));
        cursor.insertAfter("availableConnections", String.valueOf(connPool.avail()));    
        cursor.destroy();

    }

	/**
	 * Returns the JNDI context.
	 */
	public static Context getJNDIContext() {
		// Passes straight through to the same helper that init sets up and that bindToJNDIContext
		// binds into.
		return JNDIContextHelper.getJNDIContext();
	}
}
