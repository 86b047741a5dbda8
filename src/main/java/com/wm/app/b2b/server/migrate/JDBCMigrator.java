/*
 * Copies a source server's JDBC configuration to the target and writes one properties file per
 * connection pool. migrate first initializes outbound password handling and the offline JDBC
 * connection manager against the destination. It then gathers the function, driver and pool
 * configuration files whose input flags are Y and copies each to the same relative path under the
 * destination. Finally it turns the entries of the poolConfigs input into properties files, adding
 * a core pool built from system properties when cloned-database properties are set. The public
 * static helpers share the cached cloned decision, which removes the core pool and core function
 * aliases from what they report.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.jdbc.JDBCOfflineConfig;
import com.wm.app.b2b.server.jdbc.JDBCOfflineConnectionMgr;
import com.wm.app.b2b.server.migrate.cmd.CmdJDBCMigratorClient;
import com.wm.app.b2b.server.migrate.cmd.CmdJDBCMigratorClient.DBProperty;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Migrator that executes the following tasks:
 * <ul>
 * <li>Copies the selected source IS JDBC function, driver and pool configuration files
 * <li>Writes a properties file for each configured connection pool
 * </ul>
 * 
 * 
 */
public class JDBCMigrator
    extends MigrationBase
{

    /**
     * Input keys whose value must be exactly the string Y for the matching group of files to be
     * copied.
     */
    public static final String FUNCTIONAL_ALIAS_PARAM = "migrateJDBCFunctions";

    public static final String DRIVER_ALIAS_PARAM = "migrateJDBCDrivers";

    public static final String POOL_ALIAS_PARAM = "migrateJDBCPools";

    /**
     * Keys read from each pool's nested IData under poolConfigs; the pool alias is the entry's own
     * key.
     */
    public static final String POOL_URL_PARAM = "dbURL";

    public static final String POOL_USER_PARAM = "userid";

    public static final String POOL_PASSWORD_PARAM = "password";

    public static final String POOL_CONFIG_PARAM = "poolConfigs";

    public static final String BLANK = "";
    
    public static final String NEW_LINE_BREAK = "\n";

    private static final String TRUE = "true";

    private static final String XML_EXT = ".xml";

    private static final String PROPERTIES_EXT = ".properties";
    
    private static final String IS_INTERNAL_FILE_NAME = "ISInternal.xml";    
    
    private static final String EMBEDDED_DRIVER_ALIAS = "Embedded Database Pool";    
    
    /**
     * Null until hasClonedArguments first runs. After that it caches the answer for the life of
     * the JVM, so system properties set later are not seen.
     */
    private static Boolean hasCloned;
    
    /**
     * Function alias names left out of the function-to-pool map when cloned arguments are present.
     */
    private static Set<String> coreAliases;
    
    static {
        coreAliases  = new HashSet<String>();
        coreAliases.add("ISInternal");
        coreAliases.add("XRef");
        coreAliases.add("ISCoreAudit");        
    }

    @Override
    public void migrate( IData inputData ) throws MigrationException
    {
    	InstallationData targetData = MigrationApp.getUserFeedbackProvider().getInstallationData();
    	// Initialization happens before any file is copied; if it fails, the error is recorded and
    	// rethrown and nothing is copied.
    	initializeJDBC(targetData);    	
    	
        File srcISInstallRoot = new File( targetData.getSrcDir() );
        File destISInstallRoot = new File( targetData.getDestDir() );

        // get list of the selected JDBC function, driver and pool config files in the source
        List<File> configFileList = getListOfConfigFiles( srcISInstallRoot, inputData );
        
        // move filtered files from source to target
        moveFiles( srcISInstallRoot, destISInstallRoot, configFileList );
        // When poolConfigs yields null, getDBProperties returns only the cloned core pool, if any,
        // so only that file is written.
        createPropertyFiles(IDataUtil.getIData(inputData.getCursor(),POOL_CONFIG_PARAM), srcISInstallRoot, destISInstallRoot);
    }

    
	private static void initializeJDBC( InstallationData targetData) throws MigrationException {
		try {
			File destConfigDir = DirectoryProvider.getConfigDir( new File( targetData.getDestDir() ) );
			OutboundPasswordAdministrator.initWithAbsolutePathnames(destConfigDir);
			JDBCOfflineConnectionMgr.init(targetData.getDestDir(), false, MigrationUtil.getBufferedReader());
		} catch (Exception ex) {
			MigrationUtil.recordError("cleanupMigratorInitJDBCMsg", new Object[] { ex.getLocalizedMessage() }, ex);
			throw new MigrationException(ex);
		}
	}
	
    /**
     * Maps each pool alias to a comma-joined list of the function aliases that use it: functions A
     * and B on pool P give P mapped to A,B. Returns null when the function directory is missing or
     * is a plain file. Functions without a pool alias are left out, as are the core function names
     * when cloned arguments are set.
     */
    public static Map<String,StringBuilder> getConnPoolForFunctions(String srcDir) throws IOException {        
        File file = DirectoryProvider.getJDBCFunctionDir( new File( srcDir ) );
        
        if (file.exists() && !file.isFile()) {
        	Map<String,StringBuilder> map =  new HashMap<String, StringBuilder>();                
            String connPoolAlias = null;
            String funcAlias = null;
            IJDBCFunctionConfig config = null;
            for (File f: file.listFiles()) {
                config = JDBCOfflineConfig.loadFnConfig(f);
                connPoolAlias = config.getConnPoolAlias();
	            if (connPoolAlias != null) {
	            	// The core-name check follows the null pool check, so a core function without
	            	// a pool alias is skipped either way.
	            	if (hasClonedArguments() && coreAliases.contains(config.getName())) {
	            		continue;
	            	}
	                funcAlias = config.getName();
	                // The first function for a pool starts its builder and each later one appends
	                // a comma and its name, so the order follows listFiles.
	                if(map.get(connPoolAlias) != null) {                
	                	map.get(connPoolAlias).append(","+funcAlias);
	                } else {
	                	map.put(connPoolAlias,  new StringBuilder(funcAlias));
	                }
	            }
            }
            return map;
        }
        return null;
    }
    
    /**
     * Pool aliases are pool file names cut at the last .xml. The embedded pool is always skipped,
     * and when cloned arguments are set so is the pool named in ISInternal.xml.
     */
    public static List<String> getPoolAliases(String isDir) throws IOException {
        List<File> files = getPoolFiles(new File(isDir));
        List<String> fileNames = new ArrayList<String>();
        String temp = null;
        String core = null;
        if(hasClonedArguments()) {
        	core = getCorePoolAlias(new File(isDir));
        }
        for(File file: files) {
            temp = file.getName();
            temp = temp.substring(0, temp.lastIndexOf(XML_EXT));
            if(EMBEDDED_DRIVER_ALIAS.equals(temp)) {
            	continue;
            }
            // When core is null, as without cloned arguments or without ISInternal.xml, equals is
            // false and no alias is skipped here.
            if(temp.equals(core)) {
            	continue;
            }            
            fileNames.add(temp);
        }
        
        return fileNames;
        
    }    

    private static boolean hasClonedArguments() {
    	if(hasCloned == null) {
			// Cloned mode is on when any one of the three properties is set; it is off only when
			// all three are unset.
			if(System.getProperty("watt.migrate.cloned.dburl") == null && System.getProperty("watt.migrate.cloned.dbuser") == null && System.getProperty("watt.migrate.cloned.dbpswd") == null) {
				hasCloned = false;
			} else {
				hasCloned = true;
			}
    	}
		return hasCloned;
    	
    }
    
    private static boolean isSilent() {
    	// Any value, even an empty one, turns silent mode on; in silent mode every pool entry from
    	// the input is validated.
    	if(System.getProperty("watt.migrate.silent") != null) {
    		return true;
    	}
    	return false;    	
    }
    /**
     * The flags are compared with Y exactly, so y or Yes select nothing. Groups are added in
     * function, driver, pool order, and the cursor is destroyed before returning.
     */
    private static List<File> getListOfConfigFiles( File srcIsDir, IData data )
    {
        List<File> filesList = new ArrayList<File>();
        IDataCursor cursor = data.getCursor();
        if(IDataUtil.get(cursor, FUNCTIONAL_ALIAS_PARAM) != null && "Y".equals(IDataUtil.get(cursor, FUNCTIONAL_ALIAS_PARAM))) {
            MigrationUtil.recordMessage( "jdbcCfgMigrationFunctions" );
            filesList.addAll(getFuncAliasFiles(srcIsDir));
        }
        
        if( IDataUtil.get(cursor, DRIVER_ALIAS_PARAM) != null && "Y".equals(IDataUtil.get(cursor, DRIVER_ALIAS_PARAM))) {
            MigrationUtil.recordMessage( "jdbcCfgMigrationDrivers" );
            filesList.addAll(getDriverFiles(srcIsDir));
        }
        
        if(IDataUtil.get(cursor, POOL_ALIAS_PARAM) != null && "Y".equals(IDataUtil.get(cursor, POOL_ALIAS_PARAM))) {
            MigrationUtil.recordMessage( "jdbcCfgMigrationPools" );
            filesList.addAll(getPoolFiles(srcIsDir));
        }
        cursor.destroy();
        return filesList;
    }
    
    /**
     * Each file is copied through MigrationUtil.backup to the same path relative to the IS
     * directory in the destination. On failure an event and an error are recorded, and
     * continueOnError decides whether to go on or return, which leaves the remaining files
     * uncopied.
     */
    private void moveFiles( File srcISDir, File destISDir, List<File> configFileList) 
    {
        for ( File srcFile : configFileList )
        {
            String relativeFileName = MigrationUtil.getRelativeFileName( srcISDir, srcFile );
            MigrationUtil.recordMessage( NEW_LINE_BREAK);
            MigrationUtil.recordMessage( "jdbcCfgMigrationStart", relativeFileName );
            File destFile = new File( destISDir, relativeFileName );
            
            try
            {       
                MigrationUtil.backup( srcFile, destFile );
                MigrationUtil.recordMessage( "jdbcCfgMigrationSuccess", relativeFileName );
                addMigrationEvent( relativeFileName, MigrationUtil.formatMessage( "cfgMigrationSuccessful",
                    relativeFileName ) );
            }
            catch ( Throwable ex )
            {
                addMigrationEvent( relativeFileName, MigrationUtil.formatMessage("jdbcCfgMigrationErr", 
                    new Object[] { relativeFileName, ex.getLocalizedMessage() } ),ex );             
                MigrationUtil.recordError( "jdbcCfgMigrationErr", new Object[] { relativeFileName, ex.getLocalizedMessage() }, ex);                
                if( !MigrationUtil.continueOnError( (ex.getLocalizedMessage()) ) ) { 
                    return;
                }                
            }
        }
        return;
    }
    
    /**
     * File.mkdir creates only the last directory, so the parent of the properties directory must
     * already exist.
     */
    private void createPropertyFiles(IData data, File srcISDir, File destISDir) throws MigrationException {        
        try{
            Set<CmdJDBCMigratorClient.DBProperty> properties = getDBProperties(data, srcISDir);            
            File propertiesDir = DirectoryProvider.getJDBCPropertiesDir(destISDir);
            if(!propertiesDir.exists()) {
                propertiesDir.mkdir();
            }
            Properties prop = null;
            for(DBProperty property: properties) {
                prop = new Properties();
                prop.put("db.alias", property.getAlias());
                prop.put("db.url", property.getUrl());
                prop.put("db.username", property.getUserName());        
                // The password is stored Base64-encoded as UTF-8, and db.encoded set to true marks
                // it as encoded.
                prop.put("db.password", Base64.encodeUTF8(property.getPassword()));
                prop.put("db.encoded", TRUE);
                prop.put("db.funcAlias", property.getFunctionalAliases());
                // Each pool writes <alias>.properties, so a pool whose alias matches an existing
                // file overwrites it.
                prop.store(new FileOutputStream(new File(propertiesDir, property.getAlias()+".properties" )), BLANK);
            }
        } catch(IOException encoEx) {
            throw new MigrationException(encoEx);
        }
    }    
    
    /**
     * Builds the set of pools to write: the cloned core pool first, when cloned arguments are set,
     * then one entry per key under poolConfigs. Duplicates, as judged by DBProperty equality, are
     * kept once.
     */
    private Set<DBProperty> getDBProperties(IData data, File srcISDir) throws IOException, MigrationException {
        Set<DBProperty> dbProperties = new HashSet<DBProperty>();
        
        Map<String,StringBuilder> map = getConnPoolForFunctions(srcISDir.getAbsolutePath());
        if(hasClonedArguments()) {
        	// The cloned pool takes its alias from ISInternal.xml and its URL and credentials from
        	// the system properties, and it is always validated, unlike input pools, which are
        	// validated only in silent mode.
        	DBProperty property = new DBProperty(getCorePoolAlias(srcISDir));    			        	
        	property.setUrl(System.getProperty("watt.migrate.cloned.dburl"));
        	property.setUserName(System.getProperty("watt.migrate.cloned.dbuser"));
        	property.setPassword(System.getProperty("watt.migrate.cloned.dbpswd"));
        	property.validate();
        	dbProperties.add(property);    		
        }        
        if (data == null) {
            return dbProperties;
        }
        IDataCursor cursor = data.getCursor();                     
        DBProperty property = null; 
        String alias = null;
        IData temp = null;
        IDataCursor tempCursor = null;
        while(cursor.next()) {
            alias = cursor.getKey();
            // Each value under poolConfigs is cast to IData holding dbURL, userid and password.
            temp = (IData)cursor.getValue();
            tempCursor =  temp.getCursor();
            
            property = new DBProperty(alias);
            property.setUrl(IDataUtil.getString(tempCursor, POOL_URL_PARAM));
            property.setUserName(IDataUtil.getString(tempCursor, POOL_USER_PARAM));        
            property.setPassword(IDataUtil.getString(tempCursor, POOL_PASSWORD_PARAM));
            // map is null when the source has no JDBC function directory
            property.setFunctionalAliases(map == null || map.get(property.getAlias()) == null ? BLANK : map.get(property.getAlias()).toString());
            
            if(isSilent()) {
            	property.validate();
            }
            
            if(!dbProperties.contains(property)) {
                dbProperties.add(property);
            }
        }
        return dbProperties;
    }
    
    /**
     * Returns null when ISInternal.xml is absent from the function directory; otherwise returns
     * the pool alias that file names.
     */
    private static String getCorePoolAlias(File file) throws IOException {
    	String poolAlias = null;
    	File isInternal = DirectoryProvider.getJDBCFunctionDir( file );
    	isInternal = new File(isInternal, "ISInternal.xml");
    	if(!isInternal.exists()) {
    		return poolAlias;
    	}
        IJDBCFunctionConfig config = JDBCOfflineConfig.loadFnConfig(isInternal);
        poolAlias = config.getConnPoolAlias();
        return poolAlias;
    }    
    
    /**
     * Returns an empty list when the directory is missing, so getListOfConfigFiles and
     * getPoolAliases can use the result without checking.
     */
    private static List<File> getFilesList(File file) {
        if(file.exists()) {                    
            // The list is fixed-size and its order is whatever listFiles returns, which is also
            // the order files are copied in.
            return Arrays.asList(file.listFiles());
        }
        return new ArrayList<File>();
    }
    
    /**
     * This and the next two helpers differ only in which DirectoryProvider folder they list; each
     * returns an empty list when that folder is missing.
     */
    private static List<File> getFuncAliasFiles(File isDir) {
        File file = DirectoryProvider.getJDBCFunctionDir(isDir);
        return getFilesList(file);
    }
    
    private static List<File> getDriverFiles(File isDir) {
        File file = DirectoryProvider.getJDBCDriverDir(isDir);
        return getFilesList(file);
    }
    
    private static List<File> getPoolFiles(File isDir) {
        File file = DirectoryProvider.getJDBCPoolDir(isDir);
        return getFilesList(file);
    }
}
