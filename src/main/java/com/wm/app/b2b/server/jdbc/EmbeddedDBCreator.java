package com.wm.app.b2b.server.jdbc;

import com.webmethods.common.cdbc.install.Component;
import com.webmethods.common.cdbc.install.DCIParams;
import com.webmethods.common.cdbc.install.DatabaseComponentInstaller;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Utility class for creating the Embedded Derby database on demand.
 */
public class EmbeddedDBCreator {

    /**
     * The create=true attribute makes Derby build the "embedded" database on first connect, so the
     * same URL serves both first start and later starts.
     */
    public static final String DERBY_URL = "jdbc:derby:embedded;create=true";
    public static final String DERBY_POOL = "Embedded Database Pool";
    public static final String DERBY_DRV_NM = "Embedded Database Driver";
    public static final String DERBY_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

    private static final String CDC_ISINTERNAL_COMP_NAME = "isinternal";
    private static final String CDC_XREF_COMP_NAME = "crossreference";
    private static final String DERBY_DATABASE_TYPE = "Derby";
    public  static final String DERBY_USERNAME = "APP";
    public static final String DERBY_PASSWORD = "APP";
    /**
     * Create the embedded Derby database connection pool for the specified
     * functional alias. This does nothing if the specified functional alias
     * is already associated with a database connection pool. If a connection
     * pool already exists for the embedded Derby database, it is reused
     * instead of creating a new one.
     * @param fname the name of the functional alias
     * @throws SQLException
     * @throws IOException
     */
    public static final void createEmbeddedPool(String fname)
	    throws SQLException, IOException {
	
        IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();
        File rootDir = new File(Server.getHomeDir(), "config");
        rootDir = new File(rootDir, "jdbc");
        // check state of functional alias.
        IJDBCFunctionConfig funcCfg = admin.getFunctionConfig(fname);
        if (funcCfg == null)
        	throw new IllegalArgumentException("Invalid functional alias: "
        					   + fname);
        // check for a Derby connection pool config.
        boolean needNewDerbyPool = true;
        IJDBCConnPoolConfig[] poolCfgs = admin.getAllConnPoolConfig();
        IJDBCDriverConfig drvCfg = null;
        IJDBCConnPoolConfig poolCfg = null;
        // Only the first pool whose driver config names the Derby driver class is reused; pools
        // with a blank driver alias are skipped, but any other alias without a driver config
        // aborts the whole call.
        for (IJDBCConnPoolConfig poolconfig : poolCfgs) {
        	String drvAlias = poolconfig.getDriverAlias();
        	// check for non-null and non-empty driver alias! 
        	if ((drvAlias == null) || (drvAlias.trim().length() == 0)) {
        		continue;
        	}
		drvCfg = admin.getDriverConfig(drvAlias);
        	if (drvCfg == null) {
        	    throw new IllegalStateException("Driver " + drvAlias
        				+ " in pool " + poolconfig.getName()
        				+ " has no configuration.");
        	}
		if (DERBY_DRIVER.equals(drvCfg.getDriverClass())) {
                    // already have a Derby connection pool config.
                    needNewDerbyPool = false;
                    poolCfg = poolconfig;
                    break;
                }
        }
        if (needNewDerbyPool) {
            // create a new Derby db connection pool config.
            poolCfg = admin.createConnPoolConfig();
            poolCfg.setName(DERBY_POOL);
            poolCfg.setURL(DERBY_URL);
            poolCfg.setIdleTimeout(60000);
            poolCfg.setMinConn(0);
            poolCfg.setMaxConn(10);
            poolCfg.setUserid(DERBY_USERNAME);
            poolCfg.setPassword(DERBY_PASSWORD);
            drvCfg = admin.getDriverConfig(DERBY_DRV_NM);
            if (drvCfg == null) {
        	throw new IllegalStateException("Driver config is missing: "
        					    + DERBY_DRV_NM);
            }
            // The pool must be added before it is associated with the driver, and both are
            // committed before the pool file is written.
            admin.addConnPoolConfig(poolCfg);
            admin.associateConnPool(poolCfg, drvCfg);
            admin.commit();
            saveXML(new File(rootDir, "pool"), poolCfg.getName(),
        	    poolCfg.getAsData());
        }
        // make the functional alias use the Derby connection pool
        // and create the Derby connection pool.
        if ((funcCfg.getConnPoolAlias() == null) ||
            (funcCfg.getConnPoolAlias().length() == 0)) {
            admin.updateFunctionConfig(funcCfg);
            admin.associateFunction(funcCfg, poolCfg);
            saveXML(new File(rootDir, "function"), funcCfg.getName(),
        	    funcCfg.getAsData());
            admin.commit();
            // now create the Derby connection pool
            JDBCConnectionManager.createConnPool(drvCfg, poolCfg, funcCfg);
        }
    }

    private static void saveXML(File rootDir, String name, IData data)
		                throws IOException {
        IDataXMLCoder coder = new IDataXMLCoder();
        coder.writeToFile(new File(rootDir, name + ".xml"), data);
    }
    
    private static void setCDCHomeDirectory(){
	// An existing CDBS.home.path set by the caller is kept; only a missing one is filled from the
	// common database directory.
	String cdcScriptsPath = System.getProperty("CDBS.home.path");
	if(cdcScriptsPath == null){
	    File f = Server.getResources().getCommonDbDir();
	    System.setProperty("CDBS.home.path", f.getAbsolutePath());
	}
    }
    
    /**
     * Prepares the embedded database, migrating its components; failures
     * are logged rather than thrown.
     * 
     * @param serverDir
     * @throws Exception
     */
    public static final void initializeEmbeddedDatabase(String serverDir) throws Exception {
	// The CDBS home path must be set before migration, since the installer is driven by that
	// system property.
	EmbeddedDBCreator.setCDCHomeDirectory();
	try{
	    // False selects journal logging over stack traces for failures of the create scripts.
	    EmbeddedDBCreator.performMigration(false);
	} catch(Exception e){
	    // Failures are logged and swallowed, so server startup continues even if the embedded
	    // database cannot be prepared.
	    JournalLogger.logError(4, 96, e.getLocalizedMessage());
	}
    }
    
    /**
     * Create and return standard DCIParams object containing database parameters
     * to be used throughout this class.
     * @return the DCIParams for the embedded Derby database
     */
    private static DCIParams createDCIParams(){
	DCIParams dcip = new DCIParams();
	dcip.setUserName(DERBY_USERNAME);
	dcip.setPassword(DERBY_PASSWORD);
	dcip.setDbmsType(DERBY_DATABASE_TYPE);
	dcip.setJdbcURL(DERBY_URL);
	return dcip;
    }
    
    /**
     * Migrates the isinternal and crossreference CDC components to their
     * latest versions and runs their create scripts.
     * 
     * @throws Exception
     */
    public static void handleIntegrationWithCDC() throws Exception {
	setCDCHomeDirectory();
	performMigration(true);
    }
    
    /**
     * inOffline only chooses how create-script failures are reported: stack trace when true,
     * journal log when false.
     */
    private static void performMigration(boolean inOffline) throws Exception {
	DCIParams dcip = createDCIParams();
	dcip.setActionName("MIGRATE");
	Map<String, String> mapOfLatest = DatabaseComponentInstaller.getComponentsLatest();
	
	/* Loop through the components, migrating each one to its latest version. */
	DatabaseComponentInstaller installer = new DatabaseComponentInstaller();
	List<Component> components = new ArrayList<Component>();
	try{
	    // If the catalog cannot be read, the list stays empty, migration is skipped and only the
	    // create scripts run.
	    components = installer.executeCatalog(dcip);
	} catch (Exception e){
	    // ignored; no components are migrated
	}
	for (Component component : components) {
	    if (CDC_ISINTERNAL_COMP_NAME.equalsIgnoreCase(component.getComponentName())
		    || CDC_XREF_COMP_NAME.equalsIgnoreCase(component.getComponentName())) {
		String latestVerStr = mapOfLatest.get(component.getComponentName());
		// Versions are compared as doubles, so "1.0" and "1" count as equal and need no migration;
		// a missing latest entry or a non-numeric version throws NumberFormatException out of this
		// method.
		Double latestVersion = Double.valueOf(latestVerStr);
		String componentVerStr = component.getVersion();
		Double componentVersion = Double.valueOf(componentVerStr);
		if (!latestVersion.equals(componentVersion)) {
		    dcip.setComponentName(component.getComponentName());
		    dcip.setFromVersionCode(componentVerStr);
		    dcip.setComponentVersion(latestVerStr);
		    // A migration failure here is not caught locally, so it stops the loop and skips both
		    // create scripts.
		    DatabaseComponentInstaller.execute(dcip);
		}
	    }
	}
	
	/* Run the "CREATE" action for each component at its latest version
	 * to update the catalog.
	 */
	try {
	    // Each create script is tried separately so a failure in one still lets the other run.
	    executeCDCScript("CREATE", CDC_ISINTERNAL_COMP_NAME);
	} catch (Exception e){
	    if(inOffline){
		e.printStackTrace();
	    } else {
		JournalLogger.logError(4, 96, e.getLocalizedMessage());
	    }
	}
	
	try{
	    executeCDCScript("CREATE", CDC_XREF_COMP_NAME);
	} catch(Exception e){
	    if(inOffline){
		e.printStackTrace();
	    } else {
		JournalLogger.logError(4, 96, e.getLocalizedMessage());
	    }
	}
    }
    
    private static void executeCDCScript(String actionName, String componentName) throws Exception {
	DCIParams dcip = createDCIParams();
	dcip.setActionName(actionName);
	dcip.setComponentName(componentName);
	// "latest" asks the installer for the newest version rather than a fixed version code.
	dcip.setComponentVersion("latest");
	DatabaseComponentInstaller.execute(dcip);
    }
}
