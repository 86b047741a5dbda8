/*
 * Holds the repository store's settings in fields with built-in defaults, reads them from or
 * writes them to an XML-coded file in the server's config directory, and converts them to and from
 * IData and flat Properties. The constructor either writes a default file from the current field
 * values or loads the existing file through setFromData. getAsData defines the key layout that
 * save, createDefaultRepoV4ConfigFile and getProperties all use, so a new setting must be added to
 * both getAsData and setFromData to survive a save and reload. The JDBC password field holds a
 * handle that the password manager given to the constructor maps to the stored password. Cluster
 * members and this server's own entry are loaded only when the mode is not "standalone".
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

//--------------------------------------------------------------------------
/**
 * The <code>RepositoryConfigFile</code> class represents configuration
 * parameters that are kept in the repository4.cnf configuration file.
 */
public class RepositoryConfigFile  implements IDataPortable {

    /**
     * Name of the file under Server.getConfDir() that the constructor reads, save() writes and
     * delete() removes; it is an instance field, so reading it needs an object.
     */
    public final String CONFIG_FILE                     = "repository4.cnf"; // file name
    /**
     * Placed between the password manager's admin handle prefix and the database name when
     * createHandle builds the JDBC password handle.
     */
    private final String LOCAL_HANDLE_INFIX              = ".fsdatajdbc";
    /**
     * Transient, so Java serialization skips it; when it is null, password reads return null and
     * password writes only print a message.
     */
    private transient PasswordManager _pwMgr            = null;

    // Properties for the filesystem data store
    private String storageTypeParm                      = "RAF";
    /**
     * The int settings are written as decimal strings by getAsData and read back with
     * Integer.parseInt in setFromData, so a non-numeric value in the file makes setFromData throw
     * NumberFormatException.
     */
    private int maxDataExtentsParm                      = 8192;
    private int maxIndexExtentsParm                     = 8192;
    private int dataThresholdParm                       = 85;
    private int indexThresholdParm                      = 85;
    private String dbNameParm                           = "RepoV4";
    private String dbGroupParm                          = "WmRepository4";
    private String logGroupParm                         = "WmRepository4";
    private int logSizeParm                             = 1;
    private int dbSizeParm                              = 50;
    private int avgBlkSizeParm                          = 400;

    // Properties for JDBC
    private String jdbcDriverParm                       = "";
    private String jdbcUrlParm                          = "";
    private String jdbcUserParm                         = "";
    /**
     * Holds a password manager handle, not the password itself; the empty string means no password
     * has been stored.
     */
    private String jdbcPasswordParm                     = "";
    private int jdbcSweeperIntervalParm                 = 90000;
    private int jdbcSweeperAgeParm                      = 15000;
    private int jdbcSegmentSizeParm                     = 4096; // 4k
    private int jdbcMaxCacheParm                        = 1024;
    private String jdbcErrorLogParm                     = "RepoV4JDBCError.log";
    private int jdbcMaxConnRetryParm                    = 12;
    private int jdbcConnRetryIntervalParm               = 10000;
    /**
     * Nested IData of extra driver settings; getProperties flattens it by putting the key straight
     * after "fsdata.jdbc.dbProp" with no separator.
     */
    private IData jdbcVendorPropsParm                   = IDataFactory.create();

    // Consistency check parm
    private String consistencyCheckParmParm             = "conditional";
    /**
     * Written as "true" or "false"; Boolean.parseBoolean on load turns any other text into false.
     */
    private boolean attemptRepairParmParm               = false;

    // webMethods session parm
    private int sessionTimeoutParm                      = 180000;

    // Properties to be inserted in the repository4.cnf file if those
    // parm's are not present.
    private String repoLogFileParm           = Server.getLogDir().getAbsolutePath()+File.separatorChar+"RepoV4Error.log";
    private String persistStoreParm         = "webmethods";
    /**
     * setFromData keeps only "standalone" or "shareoutproc" and replaces any other value with
     * "standalone"; setModeParm does not check the value.
     */
    private String modeParm                 = "standalone";

    // cluster parms
    private RepositoryServerConfig   thisServer                 = null;
    /**
     * Stays null unless loaded from a "clusterservers" IData[] in a non-standalone mode or
     * assigned by a setter.
     */
    private RepositoryServerConfig[] repoClusterServers         = null;

    /**
     * The password manager is assigned first because saving or reading the JDBC password goes
     * through it. Exceptions from reading or parsing the file reach the caller.
     */
    public RepositoryConfigFile(PasswordManager inPwMgr) throws Exception
    {
        // Set the password manager
        _pwMgr = inPwMgr;

        File fc = new File(Server.getConfDir(),CONFIG_FILE);
        if(!fc.exists()) {
           // The fields still hold their built-in defaults here, so the new file is written from
           // those defaults.
           createDefaultRepoV4ConfigFile();
        } else {
           XMLCoder coder = new XMLCoder();
           // OIDs are enabled so that reading matches the coder settings save() uses for writing.
           coder.setUseOIDs(true);
           setFromData(coder.readFromFile(fc).getIData());
        }
    }

    /**
     * Builds a new IData each call, appending keys in the fixed order below, so the file always
     * lists them in this order. Ints and the boolean become strings, and the vendor properties go
     * in as a nested IData. Cluster servers go under one "clusterservers" IData[] key. This
     * server's keys are not nested; they are appended at the top level, which is why setFromData
     * can pass the whole top-level data to RepositoryServerConfig.
     */
    @Override
    public IData getAsData() {

        IData data = IDataFactory.create();
        IDataCursor cursor = data.getCursor();
        cursor.insertAfter("fsdata.blockDevice", storageTypeParm);
        cursor.insertAfter("fsdata.dataMaxExtents", Integer.toString(maxDataExtentsParm));
        cursor.insertAfter("fsdata.indexMaxExtents", Integer.toString(maxIndexExtentsParm));
        cursor.insertAfter("fsdata.dataThreshold", Integer.toString(dataThresholdParm));
        cursor.insertAfter("fsdata.indexThreshold", Integer.toString(indexThresholdParm));
        cursor.insertAfter("fsdata.dbName", dbNameParm);
        cursor.insertAfter("fsdata.dbGroup", dbGroupParm);
        cursor.insertAfter("fsdata.logGroup", logGroupParm);
        cursor.insertAfter("fsdata.logSize", Integer.toString(logSizeParm));
        cursor.insertAfter("fsdata.dbSize", Integer.toString(dbSizeParm));
        cursor.insertAfter("fsdata.avgBlockSize", Integer.toString(avgBlkSizeParm));

        cursor.insertAfter("fsdata.jdbc.jdbcdriver", jdbcDriverParm);
        cursor.insertAfter("fsdata.jdbc.dburl", jdbcUrlParm);
        cursor.insertAfter("fsdata.jdbc.user", jdbcUserParm);
		cursor.insertAfter("fsdata.jdbc.password", jdbcPasswordParm);
        cursor.insertAfter("fsdata.jdbc.sweeperInterval", Integer.toString(jdbcSweeperIntervalParm));
        cursor.insertAfter("fsdata.jdbc.sweeperAge", Integer.toString(jdbcSweeperAgeParm));
        cursor.insertAfter("fsdata.jdbc.segmentSize", Integer.toString(jdbcSegmentSizeParm));
        cursor.insertAfter("fsdata.jdbc.maxCache", Integer.toString(jdbcMaxCacheParm));
        cursor.insertAfter("fsdata.jdbc.errorLog", jdbcErrorLogParm);
        cursor.insertAfter("fsdata.jdbc.maxConnRetry", Integer.toString(jdbcMaxConnRetryParm));
        cursor.insertAfter("fsdata.jdbc.connRetryInterval", Integer.toString(jdbcConnRetryIntervalParm));
        cursor.insertAfter("fsdata.jdbc.dbProp", jdbcVendorPropsParm);


        cursor.insertAfter("fsdata.fullConsistencyCheck", consistencyCheckParmParm);
        cursor.insertAfter("fsdata.attemptRepair", Boolean.toString(attemptRepairParmParm));
        cursor.insertAfter("sessiontimeout", Integer.toString(sessionTimeoutParm));

        cursor.insertAfter("logfile", repoLogFileParm);
        cursor.insertAfter("persiststore", persistStoreParm);
        cursor.insertAfter("mode", modeParm);

        // The "clusterservers" key is written only when the array is set; a null array leaves the
        // key out altogether.
        if (repoClusterServers != null) {
            // build an array of the server configurations
            IData[] clustersvrs = new IData[repoClusterServers.length];
            for (int i=0; i<repoClusterServers.length; i++)
            {
                clustersvrs[i] = repoClusterServers[i].getAsData();
            }
            cursor.insertAfter("clusterservers", clustersvrs);

        }

        // Copies each of this server's keys and values straight into the top level instead of
        // under a key of their own.
        if (thisServer != null) {
            IData primarysvr = thisServer.getAsData();
            IDataCursor c = primarysvr.getCursor();
            while(c.next()) {
                cursor.insertAfter(c.getKey(),c.getValue());
            }
        }


        cursor.destroy();
        return data;
    }


    /**
     * Reads every top-level key once and sets the matching field. Unknown keys are ignored, and
     * fields whose keys are absent keep their current values, whether defaults or earlier loads.
     * Every value except "fsdata.jdbc.dbProp" and "clusterservers" is cast to String, and numeric
     * values are parsed. Cluster and this-server data are handled after the loop because they
     * depend on the final mode, and the mode key may come after them in the data.
     */
    public void setFromData(IData data) {
        IDataCursor cursor = data.getCursor();
        String key;
        while(cursor.next()) {
            key = cursor.getKey();
            if (key.equals("fsdata.blockDevice")) {
                storageTypeParm = (String)cursor.getValue();
                // The check is case-sensitive, so a value such as "jdbc" or "" becomes "RAF"; only
                // the exact "RAF" or "JDBC" is kept.
                if ((storageTypeParm.length() == 0) || !(storageTypeParm.equals("RAF") || storageTypeParm.equals("JDBC"))) {
                    storageTypeParm = "RAF";
                }
            } else if (key.equals("fsdata.dataMaxExtents")) {
                maxDataExtentsParm = Integer.parseInt((String)cursor.getValue());
            } else if (key.equals("fsdata.indexMaxExtents")) {
                maxIndexExtentsParm = Integer.parseInt((String)cursor.getValue());
            } else if (key.equals("fsdata.dataThreshold")) {
                dataThresholdParm = Integer.parseInt((String)cursor.getValue());
            } else if (key.equals("fsdata.indexThreshold")) {
                indexThresholdParm = Integer.parseInt((String)cursor.getValue());
            } else if (key.equals("fsdata.dbName")) {
                dbNameParm = (String)cursor.getValue();
            } else if (key.equals("fsdata.dbGroup")) {
                dbGroupParm = (String)cursor.getValue();
            } else if (key.equals("fsdata.logGroup")) {
                logGroupParm = (String)cursor.getValue();
            } else if (key.equals("fsdata.logSize")) {
                logSizeParm = Integer.parseInt((String)cursor.getValue());
            } else if (key.equals("fsdata.dbSize")) {
                dbSizeParm = Integer.parseInt((String)cursor.getValue());
            } else if (key.equals("fsdata.avgBlockSize")) {
                avgBlkSizeParm = Integer.parseInt((String)cursor.getValue());

            } else if (key.equals("fsdata.jdbc.jdbcdriver")) {
                jdbcDriverParm = (String)cursor.getValue();
            } else if (key.equals("fsdata.jdbc.dburl")) {
                jdbcUrlParm = (String)cursor.getValue();
            } else if (key.equals("fsdata.jdbc.user")) {
                jdbcUserParm = (String)cursor.getValue();
            } else if (key.equals("fsdata.jdbc.password")) {  
                    jdbcPasswordParm = (String)cursor.getValue();
            } else if (key.equals("fsdata.jdbc.sweeperInterval")) {
                jdbcSweeperIntervalParm = Integer.parseInt((String)cursor.getValue());
            } else if (key.equals("fsdata.jdbc.sweeperAge")) {
                jdbcSweeperAgeParm = Integer.parseInt((String)cursor.getValue());
            } else if (key.equals("fsdata.jdbc.segmentSize")) {
                jdbcSegmentSizeParm = Integer.parseInt((String)cursor.getValue());
            } else if (key.equals("fsdata.jdbc.maxCache")) {
                jdbcMaxCacheParm = Integer.parseInt((String)cursor.getValue());
            } else if (key.equals("fsdata.jdbc.errorLog")) {
                jdbcErrorLogParm = (String)cursor.getValue();
            } else if (key.equals("fsdata.jdbc.maxConnRetry")) {
                jdbcMaxConnRetryParm = Integer.parseInt((String)cursor.getValue());
            } else if (key.equals("fsdata.jdbc.connRetryInterval")) {
                jdbcConnRetryIntervalParm = Integer.parseInt((String)cursor.getValue());
            } else if (key.equals("fsdata.jdbc.dbProp")) {
                // Keeps the IData object from the input rather than copying its entries.
                jdbcVendorPropsParm = (IData) cursor.getValue();


            } else if (key.equals("fsdata.fullConsistencyCheck")) {
                consistencyCheckParmParm = (String)cursor.getValue();
            } else if (key.equals("fsdata.attemptRepair")) {
                attemptRepairParmParm =
                    (Boolean.parseBoolean((String)cursor.getValue()));

            } else if (key.equals("sessiontimeout")) {
                sessionTimeoutParm = Integer.parseInt((String)cursor.getValue());

            } else if (key.equals("logfile")) {
                repoLogFileParm = (String)cursor.getValue();
            } else if (key.equals("persiststore")) {
                persistStoreParm = (String)cursor.getValue();
            } else if (key.equals("mode")) {
                modeParm = (String)cursor.getValue();
                // For example "cluster" or a null value becomes "standalone", which means the
                // cluster and this-server blocks after the loop are skipped.
                if ((modeParm == null) ||(!modeParm.equals("standalone") && !modeParm.equals("shareoutproc"))) {
                    modeParm = "standalone";
                }
            }
        } // while cursor.next()
        // In standalone mode neither repoClusterServers nor thisServer is reset, so values set
        // before this call stay in place.
        if(!modeParm.equals("standalone")) {
            // Moves the cursor back to the first "clusterservers" key after the loop has left it
            // at the end.
            if(cursor.first("clusterservers")) {
                // get cluster servers for configuration
                // could have multiple servers, so it is possible the object is
                // an array
                Object o = cursor.getValue();
                // Only an array is accepted; a single IData under this key is ignored and leaves
                // repoClusterServers as it was.
                if(o instanceof IData[]) {
                    IData[] svrs = (IData[])o;
                    repoClusterServers = new RepositoryServerConfig[svrs.length];
                    for(int i=0;i<svrs.length;i++) {
                        repoClusterServers[i] = new RepositoryServerConfig(svrs[i]);
                    }
                }
            }
        }

        if(!modeParm.equals("standalone")) {
            // this server can be part of the data, so pass the
            // data object to the constructor.
            thisServer = new RepositoryServerConfig(data);
        }

        cursor.destroy();
    }


    /**
     * Fills the caller's Properties object from getAsData and returns that same object. Ordinary
     * keys are copied under their own names, so each of this server's keys appears both under its
     * plain name and again with the "server0." prefix. Every value other than the two nested keys
     * must be a String, because each one is cast before it is stored.
     */
    public Properties getProperties(Properties props) {

        IData data = getAsData();
        IDataCursor cursor = data.getCursor();
        String key;
        int serverCount = 0;
        while(cursor.next()) {
            key = cursor.getKey();
            // Each cluster server's keys get the prefix "server<i+1>.", for example "server1.host".
            // servercount is the array length.
            if(key.equals("clusterservers")) {
                // get the array of servers and put out each server with the
                // serverX. prefix
                IData[] servers = (IData[])cursor.getValue();
                for(int i=0;i<servers.length;i++) {
                    IDataCursor c = servers[i].getCursor();
                    serverCount++;
                    while(c.next()) {
                        props.setProperty("server"+(i+1)+"."+c.getKey(),
                                              (String)c.getValue());
                    }
                    c.destroy();
                }
                // An empty cluster array gives "servercount" of "0" here, which the block for this
                // server may then raise.
                props.setProperty("servercount",Integer.toString(serverCount));
            } else if (key.equals("fsdata.jdbc.dbProp")) {
                IData p = (IData) cursor.getValue();
                IDataCursor c = p.getCursor();
                while(c.next()) {
                    // For example a vendor key "ssl" becomes the property "fsdata.jdbc.dbPropssl".
                    props.setProperty("fsdata.jdbc.dbProp"+c.getKey(), (String)c.getValue());
                }
                c.destroy();

            } else {
                // Also copies the flat keys that getAsData took from this server.
                props.setProperty(key, (String)cursor.getValue());
            }
        }

        // This server is written as "server0." and counted. For example, two cluster servers plus
        // this one give servercount 3. Cluster servers start at "server1.", so nothing above is
        // replaced.
        if (thisServer != null) {
            IData primaryServer = thisServer.getAsData();
            IDataCursor c = primaryServer.getCursor();
            while(c.next()) {
                props.setProperty("server0."+c.getKey(), (String)c.getValue());
            }
            serverCount++;
            c.destroy();
            props.setProperty("servercount",Integer.toString(serverCount));
        }
        cursor.destroy();
        return props;
    }


    /**
     * Validation hook for configuration values; currently accepts any input.
     *
     * @param in The IData to be validated.
     */
    public void validateParms(IData in) throws Exception {}

    /**
     * Removes the config file if it exists; any exception is caught here, so the caller gets no
     * signal either way. The stored JDBC password in the password manager is not touched.
     */
    public void delete()
    {
        try
        {
            File fc = new File(Server.getConfDir(),CONFIG_FILE);
            if(fc.exists()) {
                fc.delete();
            }
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Overwrites the config file with the current field values, using the same coder settings the
     * constructor reads with.
     */
    public void save() throws Exception
    {
        File fc = new File(Server.getConfDir(),CONFIG_FILE);
        XMLCoder coder = new XMLCoder();
        coder.setUseOIDs(true);
        coder.writeToFile(fc, Values.use(getAsData()));
    }

    /**
     * The constructor calls this only after finding no file; the second exists() check covers a
     * file created in between. In that case the data read is discarded, so the fields keep their
     * defaults.
     */
    private void createDefaultRepoV4ConfigFile() throws IOException, Exception{

            XMLCoder coder = null;
            coder = new XMLCoder();
            coder.setUseOIDs(true);
            File fc = new File(Server.getConfDir(), CONFIG_FILE);
            if(fc.exists()) {
               coder.readFromFile(fc).getIData();
            } else {
                coder.writeToFile(fc, Values.use(getAsData()));
            }
    } // end of method createDefaultRepoV4ConfigFile()

    public boolean isAttemptRepairParmParm()
    {
        return attemptRepairParmParm;
    }

    public void setAttemptRepairParmParm(boolean attemptRepairParmParm)
    {
        this.attemptRepairParmParm = attemptRepairParmParm;
    }

    public int getAvgBlkSizeParm()
    {
        return avgBlkSizeParm;
    }

    public void setAvgBlkSizeParm(int avgBlkSizeParm)
    {
        this.avgBlkSizeParm = avgBlkSizeParm;
    }

    public String getConsistencyCheckParmParm()
    {
        return consistencyCheckParmParm;
    }

    public void setConsistencyCheckParmParm(String consistencyCheckParmParm)
    {
        this.consistencyCheckParmParm = consistencyCheckParmParm;
    }

    public int getDataThresholdParm()
    {
        return dataThresholdParm;
    }

    public void setDataThresholdParm(int dataThresholdParm)
    {
        this.dataThresholdParm = dataThresholdParm;
    }


    /**
     * setJdbcPasswordParm uses this value to build the password handle.
     */
    public String getdbNameParm()
    {
        return dbNameParm;
    }

    public void setdbNameParm(String dbNameParm)
    {
        this.dbNameParm = dbNameParm;
    }

    public String getDbGroupParm()
    {
        return dbGroupParm;
    }

    public void setDbGroupParm(String dbGroupParm)
    {
        this.dbGroupParm = dbGroupParm;
    }

    public int getDbSizeParm()
    {
        return dbSizeParm;
    }

    public void setDbSizeParm(int dbSizeParm)
    {
        this.dbSizeParm = dbSizeParm;
    }

    public int getIndexThresholdParm()
    {
        return indexThresholdParm;
    }

    public void setIndexThresholdParm(int indexThresholdParm)
    {
        this.indexThresholdParm = indexThresholdParm;
    }

    public int getJdbcConnRetryIntervalParm()
    {
        return jdbcConnRetryIntervalParm;
    }

    public void setJdbcConnRetryIntervalParm(int jdbcConnRetryIntervalParm)
    {
        this.jdbcConnRetryIntervalParm = jdbcConnRetryIntervalParm;
    }

    public String getJdbcDriverParm()
    {
        return jdbcDriverParm;
    }

    public void setJdbcDriverParm(String jdbcDriverParm)
    {
        this.jdbcDriverParm = jdbcDriverParm;
    }

    public String getJdbcErrorLogParm()
    {
        return jdbcErrorLogParm;
    }

    public void setJdbcErrorLogParm(String jdbcErrorLogParm)
    {
        this.jdbcErrorLogParm = jdbcErrorLogParm;
    }

    public int getJdbcMaxCacheParm()
    {
        return jdbcMaxCacheParm;
    }

    public void setJdbcMaxCacheParm(int jdbcMaxCacheParm)
    {
        this.jdbcMaxCacheParm = jdbcMaxCacheParm;
    }

    public int getJdbcMaxConnRetryParm()
    {
        return jdbcMaxConnRetryParm;
    }

    public void setJdbcMaxConnRetryParm(int jdbcMaxConnRetryParm)
    {
        this.jdbcMaxConnRetryParm = jdbcMaxConnRetryParm;
    }

    /**
     * Returns null when no handle is stored; otherwise it returns the resolved password, the
     * handle itself when the manager stores nothing under it, or null when the manager is missing
     * or fails.
     */
    public String getJdbcPasswordParm()
    {
        String pswd = null;

        if (jdbcPasswordParm != null && jdbcPasswordParm.length() > 0)
        {
            pswd = resolvePasswordHandle(jdbcPasswordParm);
        }
        return pswd;
    }

    /**
     * Runs the given handle through the password manager. Returns the
     * stored clear text password, the handle itself if nothing is stored
     * under it, or null if there is no password manager or it fails.
     *
     */
    private String resolvePasswordHandle(String inHandle)
    {
        String returnPass = null;
        if (_pwMgr == null)
        {
            returnPass = null;
        }
        else
        {
            try
            {
                WmSecureString secPw = _pwMgr.retrievePassword(inHandle);
                returnPass = (secPw == null ? inHandle : secPw.toString());
            }
            catch (PasswordManagerException pme)
            {
                returnPass = null;
            }
        }

        return returnPass;
    }


    /**
     * Drops the old stored password when a handle exists or when the new value is null or empty,
     * then stores a non-empty value under a new handle. For example, with no handle and a new
     * non-empty value the removal is skipped and the handle becomes the admin prefix plus
     * ".fsdatajdbc" plus "RepoV4". Clearing with "" removes the old entry and leaves the field
     * empty. The handle is fixed at this call, so a later setdbNameParm does not change it.
     */
    public void setJdbcPasswordParm(String pswd)
    {
        if ((jdbcPasswordParm != null && jdbcPasswordParm.length() > 0) || pswd == null || pswd.length() == 0)
        {
            removePassword(jdbcPasswordParm);
            jdbcPasswordParm = "";
        }

        if (pswd != null && pswd.length() != 0)
        {
            jdbcPasswordParm = createHandle(getdbNameParm());
            savePassword(jdbcPasswordParm, pswd);
        }
    }

    /**
     * Wrapper for _pwMgr.removePassword() to do appropriate null checks.
     *
     */
    private void removePassword(String inHandle)
    {

        if (_pwMgr == null)
        {
            System.err.println("removePassword(" + inHandle + ") - found a NULL pw mgr");
        }
        else
        {
            try
            {
                // A PasswordManagerException is caught and dropped, so a handle the manager does
                // not know leaves the state unchanged without an error.
                _pwMgr.removePassword(inHandle);
            }
            catch (PasswordManagerException e)
            {
            }
        }
    }

    /**
     * Creates a handle in the correct namespace.
     *
     */
    private String createHandle(String inAlias)
    {

        String localPrefix = null;
        if (_pwMgr != null)
        {
            // create prefix for local use
            localPrefix = _pwMgr.adminHandlePrefix() + LOCAL_HANDLE_INFIX;
        }

        // With no password manager the prefix stays null, and string concatenation gives, for
        // example, "nullRepoV4".
        return (localPrefix + inAlias);
    }

    /**
     * Saves the password under the given handle by calling
     * _pwMgr.storePassword().
     *
     */
    private void savePassword(String inHandle, String inPw)
    {
        if (_pwMgr == null)
        {
            // Only the handle is printed, not the password.
            System.err.println("savePassword(" + inHandle + ") - found a NULL pw mgr");
        }
        else
        {
            WmSecureString secPw = new WmSecureString(inPw);
            try
            {
                // A PasswordManagerException is caught and dropped, so the field may name a handle
                // under which nothing was stored.
                _pwMgr.storePassword(inHandle, secPw);
            }
            catch (PasswordManagerException pme)
            {
            }
        }
    }

    public int getJdbcSegmentSizeParm()
    {
        return jdbcSegmentSizeParm;
    }

    public void setJdbcSegmentSizeParm(int jdbcSegmentSizeParm)
    {
        this.jdbcSegmentSizeParm = jdbcSegmentSizeParm;
    }

    public int getJdbcSweeperAgeParm()
    {
        return jdbcSweeperAgeParm;
    }

    public void setJdbcSweeperAgeParm(int jdbcSweeperAgeParm)
    {
        this.jdbcSweeperAgeParm = jdbcSweeperAgeParm;
    }

    public int getJdbcSweeperIntervalParm()
    {
        return jdbcSweeperIntervalParm;
    }

    public void setJdbcSweeperIntervalParm(int jdbcSweeperIntervalParm)
    {
        this.jdbcSweeperIntervalParm = jdbcSweeperIntervalParm;
    }

    public String getJdbcUrlParm()
    {
        return jdbcUrlParm;
    }

    public void setJdbcUrlParm(String jdbcUrlParm)
    {
        this.jdbcUrlParm = jdbcUrlParm;
    }

    public String getJdbcUserParm()
    {
        return jdbcUserParm;
    }

    public void setJdbcUserParm(String jdbcUserParm)
    {
        this.jdbcUserParm = jdbcUserParm;
    }

    /**
     * Returns the stored IData itself, so changes the caller makes show up in this configuration
     * and in the next save.
     */
    public IData getJdbcVendorPropsParm()
    {
        return jdbcVendorPropsParm;
    }

    public void setJdbcVendorPropsParm(IData jdbcVendorPropsParm)
    {
        this.jdbcVendorPropsParm = jdbcVendorPropsParm;
    }

    public String getLogGroupParm()
    {
        return logGroupParm;
    }

    public void setLogGroupParm(String logGroupParm)
    {
        this.logGroupParm = logGroupParm;
    }

    public int getLogSizeParm()
    {
        return logSizeParm;
    }

    public void setLogSizeParm(int logSizeParm)
    {
        this.logSizeParm = logSizeParm;
    }


    public int getMaxDataExtentsParm()
    {
        return maxDataExtentsParm;
    }

    public void setMaxDataExtentsParm(int maxDataExtentsParm)
    {
        this.maxDataExtentsParm = maxDataExtentsParm;
    }

    public int getMaxIndexExtentsParm()
    {
        return maxIndexExtentsParm;
    }

    public void setMaxIndexExtentsParm(int maxIndexExtentsParm)
    {
        this.maxIndexExtentsParm = maxIndexExtentsParm;
    }




    public String getModeParm()
    {
        return modeParm;
    }

    public void setModeParm(String modeParm)
    {
        this.modeParm = modeParm;
    }

    public String getPersistStoreParm()
    {
        return persistStoreParm;
    }

    public void setPersistStoreParm(String persistStoreParm)
    {
        this.persistStoreParm = persistStoreParm;
    }


    public String getRepoLogFileParm()
    {
        return repoLogFileParm;
    }

    public void setRepoLogFileParm(String repoLogFileParm)
    {
        this.repoLogFileParm = repoLogFileParm;
    }


    public int getSessionTimeoutParm()
    {
        return sessionTimeoutParm;
    }

    public void setSessionTimeoutParm(int sessionTimeoutParm)
    {
        this.sessionTimeoutParm = sessionTimeoutParm;
    }

    public String getStorageTypeParm()
    {
        return storageTypeParm;
    }

    public void setStorageTypeParm(String storageTypeParm)
    {
        // No check is made here, unlike setFromData, which falls back to "RAF" for unknown values.
        this.storageTypeParm = storageTypeParm;
    }

    public RepositoryServerConfig getThisServer()
    {
        return thisServer;
    }

    public Values getThisServerValues() {
        // Needs thisServer to be set; it stays null in standalone mode unless setThisServer was
        // called, and then this call throws NullPointerException.
        return Values.use(thisServer.getAsData());
    }

    public Properties getThisServerProperties() {
        // Has the same precondition as getThisServerValues; a new empty Properties is filled by
        // the server config.
        return thisServer.getProperties(new Properties());
    }
    public void setThisServer(RepositoryServerConfig thisServer)
    {
        this.thisServer = thisServer;
    }


    public void setThisServer(IData thisServer) {
        // Builds the server entry from the given IData in the same way setFromData does from the
        // top-level data.
        this.thisServer = new RepositoryServerConfig(thisServer);

    }

    public RepositoryServerConfig[] getRepoClusterServers()
    {
        return repoClusterServers;
    }

    public com.wm.util.Values[] getRepoClusterServersValues() {
        // Needs repoClusterServers to be set; with a null array the length read throws
        // NullPointerException.
        com.wm.util.Values[] v = new com.wm.util.Values[repoClusterServers.length];
        for(int i=0;i<repoClusterServers.length;i++) {
            v[i] = com.wm.util.Values.use(repoClusterServers[i].getAsData());
        }
        return v;
    }
    public void setRepoClusterServers(RepositoryServerConfig[] repoClusterServers)
    {
        this.repoClusterServers = repoClusterServers;
    }


    public void setRepoClusterServers(com.wm.util.Values[] v) {
        // Replaces the whole array and builds one RepositoryServerConfig from each element's
        // IData, keeping the input order.
        this.repoClusterServers = new RepositoryServerConfig[v.length];
        for(int i=0;i<v.length;i++) {
            this.repoClusterServers[i] = new RepositoryServerConfig(v[i].getIData());
        }
    }
}
