/*
 * Supplies JDBC connections per named function alias. init records the server directory, can start
 * an embedded Derby driver and save its pool, turns leftover pool property files into saved
 * configuration, then loads every JDBC function and builds one manager per function name in a
 * shared static table. getConnectionMgr reads that table. Each manager either hands out the single
 * shared embedded connection or opens a new connection through the driver found for its configured
 * URL. init must run before the other static calls, since it creates the table and the embedded
 * driver.
 */
package com.wm.app.b2b.server.jdbc;

import com.merant.datadirect.jdbc.extensions.ExtEmbeddedConnection;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.resources.JDBCOfflineConfigBundle;
import com.wm.util.i18n.MessageFormatter;

import intersolv.jdbc.SlExtensionInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;

public class JDBCOfflineConnectionMgr {
    /**
     * Not final: getEmbeddedConnection replaces it when the test directory property is set, and
     * every later reader, including toString, sees the new URL.
     */
    public static String EMBEDDED_URL = "jdbc:derby:embedded;create=true";
    public static final String DERBY_HOME_PROP = "derby.system.home";
    public static final String DERBY_DIR = "db";
    public static final String DERBY_TEST_HOME_PROP = "watt.server.test.dbDir";
    static final String OEM_KEY = "webMethods";
    /**
     * Managers keyed by function alias; init replaces it with a fresh table, and getConnectionMgr
     * adds to it.
     */
    private static Hashtable<String, JDBCOfflineConnectionMgr> _connMgrs = null;
    private static BufferedReader _input;
    private static String _serverDir;
    private static boolean _embedded = false;
    private static boolean _useSybase = false;
    /**
     * Shared by every manager and never cleared, so a later init call does not load or register
     * the Derby driver a second time.
     */
    private static Driver _embeddedDriver = null;
    /**
     * One connection, opened on first request and returned to every later caller of
     * getEmbeddedConnection.
     */
    private static Connection _embeddedConnection = null;
    private static ResourceBundle _bundle = ResourceBundle.getBundle(JDBCOfflineConfigBundle.class.getName());
    private JDBCOfflineConfigData _cfg = null;
    /**
     * Stays null when the driver class cannot be loaded or no driver accepts the URL;
     * getConnection then throws IllegalStateException.
     */
    private Driver _driver = null;

    public static void init(String serverDir, boolean embedded, BufferedReader input) throws Exception {
        JDBCOfflineConfigData cfgData;
        _serverDir = serverDir;
        _embedded = embedded;
        _input = input;
        _useSybase = Boolean.getBoolean("watt.server.jdbc.useSybase");
        if (_embedded) {
            if (_embeddedDriver == null) {
                // Derby keeps its databases under <serverDir>/db; the property is set before the
                // driver class is loaded so that Derby finds it when it boots.
                String dbDirectory = _serverDir + File.separatorChar + DERBY_DIR;
                System.setProperty(DERBY_HOME_PROP, dbDirectory);
                Class c = Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
                _embeddedDriver = (Driver)c.newInstance();
                DriverManager.registerDriver(_embeddedDriver);
            }
            // The embedded pool is saved like any other alias, so the load below finds it along
            // with pools imported from property files.
            cfgData = new JDBCOfflineConfigData(new File(_serverDir));
            cfgData.setAlias("Embedded Database Pool");
            cfgData.setDbURL(EMBEDDED_URL);
            cfgData.setDriverAlias("Embedded Database Driver");
            cfgData.setFuncAliases("ISInternal");
            JDBCOfflineConfig.saveConfiguration(serverDir, cfgData);
        }
        // Runs before the configuration is loaded, so pools it saves from property files are
        // already on disk when loading starts.
        JDBCOfflineConnectionMgr.createJDBCPoolAliasForISInstance(serverDir);
        JDBCOfflineConfig.init(new File(serverDir), false);
        JDBCOfflineConfig.loadAllJDBCFunctions();
        // Rebuilt from scratch, so managers that getConnectionMgr added earlier for other aliases
        // are dropped.
        _connMgrs = new Hashtable();
        Enumeration en = JDBCOfflineConfig.getJDBCFunctions();
        while (en.hasMoreElements()) {
            cfgData = (JDBCOfflineConfigData)en.nextElement();
            String alias = cfgData.getJDBCFunctionConfig().getName();
            // A later function with the same name replaces the earlier entry.
            _connMgrs.put(alias, new JDBCOfflineConnectionMgr(alias, cfgData));
        }
    }

    /**
     * Imports each pool property file under config/jdbc/properties into saved configuration and
     * deletes the file once it is saved, so a second run does not import it again. An invalid
     * server directory throws IllegalArgumentException. A missing properties directory, or no
     * matching files, returns without doing anything.
     */
    public static void createJDBCPoolAliasForISInstance(String serverDir) throws IOException {
        boolean offline = PackageManager.isOffline();
        File sDir = new File(serverDir);
        if (!sDir.exists() || !sDir.isDirectory()) {
            String msg = MessageFormatter.format(_bundle.getString(JDBCOfflineConfigBundle.INVALID_INSTALL_DIR),
                                                 new Object[] { serverDir });
            throw new IllegalArgumentException(msg);
        }
        File cfgDir = new File(sDir, "config/jdbc/properties");
        if (!cfgDir.exists())
            return;
        File cfgArchiveDir = new File(sDir, "config/jdbc/archive");
        // The archive directory is created only when the package manager does not report offline
        // mode.
        if (!offline && !cfgArchiveDir.exists())
            cfgArchiveDir.mkdirs();
        File[] propFiles = getPropertyFiles(cfgDir);
        if (propFiles.length == 0)
            return;
        for (File instanceDBProperties : propFiles) {
            FileInputStream fis = null;
            try {
                if (!instanceDBProperties.exists())
                    continue;
                Properties prop = new Properties();
                fis = new FileInputStream(instanceDBProperties);
                prop.load(fis);
                JDBCOfflineConfigData newPoolAlias = new JDBCOfflineConfigData(sDir, prop);
                // If loading or saving throws, the exception leaves this method, the file is kept,
                // and later files in the listing are not processed.
                JDBCOfflineConfig.saveConfiguration(serverDir, newPoolAlias);
                // The stream is closed before the delete because an open handle can block deletion
                // on some platforms; setting it to null keeps the finally block from closing it
                // twice.
                if (null != fis) {
                    fis.close();
                    fis = null;
                    instanceDBProperties.delete();
                }
            } finally {
                if (null != fis)
                    fis.close();
            }
        }
    }

    private static File[] getPropertyFiles(File cfg) {
        FilenameFilter filter = new FilenameFilter() {
            // Matches any name ending in properties regardless of case, e.g. pool.PROPERTIES, and
            // also names with no dot, such as dbproperties.
            public boolean accept(File cfg, String fname) {
                fname = fname.toLowerCase();
                return fname.endsWith("properties");
            }
        };
        return cfg.listFiles(filter);
    }

    /**
     * An unknown alias builds a manager with no configuration, which succeeds only in embedded
     * mode; otherwise the constructor throws and nothing is stored.
     */
    public static JDBCOfflineConnectionMgr getConnectionMgr(String alias) throws Exception {
        JDBCOfflineConnectionMgr connMgr = _connMgrs.get(alias);
        if (connMgr == null)
            connMgr = new JDBCOfflineConnectionMgr(alias, null);
        _connMgrs.put(alias, connMgr);
        return connMgr;
    }

    /**
     * In embedded mode every alias shares the Derby driver and keeps no configuration.
     */
    private JDBCOfflineConnectionMgr(String alias, JDBCOfflineConfigData cfg) throws Exception {
        if (_embedded) {
            _driver = _embeddedDriver;
            return;
        }
        _cfg = cfg;
        if (_cfg == null) {
            String msg = MessageFormatter.format(_bundle.getString(JDBCOfflineConfigBundle.INITIALIZATION_FAILED),
                                                 new Object[] { alias });
            throw new Exception(msg);
        }
        _cfg.setFuncAliases(alias);
        try {
            // Loading the driver class lets it register with DriverManager, which then returns the
            // registered driver that accepts this URL.
            Class.forName(cfg.getDriverClassName());
            _driver = DriverManager.getDriver(cfg.getDbURL());
        } catch (Exception e) {
            _driver = null;
            e.printStackTrace();
        }
    }

    public Connection getConnection() throws SQLException {
        if (_driver == null) {
            String msg = MessageFormatter.format(_bundle.getString(JDBCOfflineConfigBundle.NOT_INITALIZED));
            throw new IllegalStateException(msg);
        }
        // Checks the static embedded driver, not this manager's mode, so once init has run in
        // embedded mode every manager returns the shared embedded connection.
        if (_embeddedDriver != null)
            return getEmbeddedConnection();
        // Each call opens a new connection, which the caller owns and must close.
        Connection conn = DriverManager.getConnection(_cfg.getDbURL(), _cfg.getUsername(), _cfg.getPwd());
        // OEM-licensed drivers must be unlocked before use; the driver classes may be absent
        boolean unlocked = false;
        try {
            if (conn instanceof ExtEmbeddedConnection) {
                ((ExtEmbeddedConnection)conn).unlock("webMethods");
                unlocked = true;
            }
        } catch (NoClassDefFoundError noClassDefFoundError) {}
        // The second unlock is tried only when the first did not apply. Each unlock is guarded on
        // its own because either extension class may be missing at runtime.
        try {
            if (!unlocked &&
              conn instanceof SlExtensionInterface)
                ((SlExtensionInterface)conn).setOemId("webMethods");
        } catch (NoClassDefFoundError noClassDefFoundError) {}
        return conn;
    }

    public Connection getEmbeddedConnection() throws SQLException {
        if (_driver == null) {
            String msg = MessageFormatter.format(_bundle.getString(JDBCOfflineConfigBundle.NOT_INITALIZED));
            throw new IllegalStateException(msg);
        }
        // Returns null instead of throwing when no embedded driver has been registered.
        if (_embeddedDriver == null)
            return null;
        if (_embeddedConnection == null) {
            // E.g. a value of /tmp/testdb gives jdbc:derby:/tmp/testdb;create=true; an empty or
            // unset value keeps the current URL.
            String testDBDir = System.getProperty("watt.server.test.dbDir");
            if (testDBDir != null && testDBDir.length() > 0)
                EMBEDDED_URL = "jdbc:derby:" + testDBDir + ";create=true";
            // create=true makes Derby create the database on the first connect if it does not
            // exist yet.
            _embeddedConnection = DriverManager.getConnection(EMBEDDED_URL, new Properties());
        }
        return _embeddedConnection;
    }

    /**
     * Maps each of five known driver class names to a code from 0 to 4, e.g.
     * org.apache.derby.jdbc.EmbeddedDriver gives 0. Any other class gives -1, and a null class
     * name throws IllegalStateException.
     */
    public int getDBVendor() {
        int dbVendor = -1;
        if (_cfg.getDriverClassName() == null)
            throw new IllegalStateException();
        if (_cfg.getDriverClassName().equals("com.wm.dd.jdbc.oracle.OracleDriver")) {
            dbVendor = 1;
        } else if (_cfg.getDriverClassName().equals("com.wm.dd.jdbc.sqlserver.SQLServerDriver")) {
            dbVendor = 2;
        } else if (_cfg.getDriverClassName().equals("com.wm.dd.jdbc.sybase.SybaseDriver")) {
            dbVendor = 4;
        } else if (_cfg.getDriverClassName().equals("com.wm.dd.jdbc.db2.DB2Driver")) {
            dbVendor = 3;
        } else if (_cfg.getDriverClassName().equals("org.apache.derby.jdbc.EmbeddedDriver")) {
            dbVendor = 0;
        }
        return dbVendor;
    }

    public String toString() {
        // With no configuration only this prefix is returned; the password is never printed, only
        // a fixed mask.
        StringBuffer sb = new StringBuffer("JDBCOfflineConnectionManager: ");
        if (_cfg != null)
            if (_embedded) {
                sb.append("Embedded Database, ");
                sb.append("Alias=").append(_cfg.getAlias());
                sb.append(", URL=").append(EMBEDDED_URL);
                sb.append(", Driver=").append("org.apache.derby.jdbc.EmbeddedDriver");
                sb.append(", ").append("derby.system.home").append("=").append(_serverDir);
            } else {
                sb.append("Alias=").append(_cfg.getAlias());
                sb.append(", URL=").append(_cfg.getDbURL());
                sb.append(", User=").append(_cfg.getUsername());
                sb.append(", Password=").append("********");
                sb.append(", Driver=").append(_cfg.getDriverClassName());
            }
        return sb.toString();
    }
}
