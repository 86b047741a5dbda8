package com.wm.app.b2b.server.jdbc;

import com.wm.app.b2b.server.resources.JDBCOfflineConfigBundle;
import com.wm.app.jdbc.JDBCFunctionConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.util.Base64;

import java.io.File;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * One database pool alias as the offline tools see it, before the server runs: the pool (URL,
 * user, password), its driver (alias and class) and the functional aliases (ISInternal,
 * ISCoreAudit...) that use it. It is read from the config/jdbc files of a server, or from a
 * properties file: db.alias, db.url, db.username, db.password (Base64 when db.encoded is true),
 * db.funcAlias (comma-separated), db.type or db.driverAlias/db.driverClass.
 */
public class JDBCOfflineConfigData {

    /** Driver alias and class by database type. */
    static final String[][] DRIVERS = {
        { "derby", "Embedded Database Driver", "org.apache.derby.jdbc.EmbeddedDriver" },
        { "derbyclient", "Derby Network Client Driver", "org.apache.derby.jdbc.ClientDriver" },
        { "postgresql", "PostgreSQL Driver", "org.postgresql.Driver" },
        { "mariadb", "MariaDB Driver", "org.mariadb.jdbc.Driver" },
        { "mysql", "MySQL Driver", "com.mysql.cj.jdbc.Driver" },
        { "oracle", "Oracle Driver", "oracle.jdbc.OracleDriver" },
        { "sqlserver", "SQL Server Driver", "com.microsoft.sqlserver.jdbc.SQLServerDriver" },
        { "db2", "DB2 Driver", "com.ibm.db2.jcc.DB2Driver" },
    };

    private final File serverDir;
    private String alias;
    private String dbURL;
    private String username;
    private String pwd;
    private String driverAlias;
    private String driverClassName;
    private String funcAliases;
    private String description;
    private int minConns = 1;
    private int maxConns = 10;
    private IJDBCFunctionConfig functionConfig;

    public JDBCOfflineConfigData(File serverDir) {
        this.serverDir = serverDir;
    }

    /**
     * Reads a pool from properties; IllegalArgumentException names a missing or unsupported
     * setting.
     */
    public JDBCOfflineConfigData(File serverDir, Properties p) {
        this(serverDir);
        alias = required(p, "db.alias");
        dbURL = required(p, "db.url");
        username = p.getProperty("db.username");
        String pass = p.getProperty("db.password");
        if (pass != null && "true".equalsIgnoreCase(p.getProperty("db.encoded", "false").trim()))
            pass = Base64.decodeUTF8(pass);
        pwd = pass;
        funcAliases = p.getProperty("db.funcAlias");
        description = p.getProperty("db.description");
        String type = p.getProperty("db.type");
        driverAlias = p.getProperty("db.driverAlias");
        driverClassName = p.getProperty("db.driverClass");
        if (driverAlias == null || driverClassName == null) {
            if (type == null)
                type = typeOf(dbURL);
            String[] d = driverFor(type, dbURL);
            if (d == null)
                throw new IllegalArgumentException(message(JDBCOfflineConfigBundle.INVALID_DBTYPE, type));
            if (driverAlias == null)
                driverAlias = d[1];
            if (driverClassName == null)
                driverClassName = d[2];
        }
    }

    private static String required(Properties p, String key) {
        String v = p.getProperty(key);
        if (v == null || v.trim().length() == 0)
            throw new IllegalArgumentException(message(JDBCOfflineConfigBundle.MISSING_POOL_CFG_PARM, key));
        return v.trim();
    }

    static String message(String key, Object arg) {
        ResourceBundle b = ResourceBundle.getBundle(JDBCOfflineConfigBundle.class.getName());
        return MessageFormat.format(b.getString(key), new Object[] { arg });
    }

    /** The database type a JDBC URL names: jdbc:postgresql:... is postgresql. */
    static String typeOf(String url) {
        if (url == null || !url.startsWith("jdbc:"))
            return null;
        String rest = url.substring(5);
        int colon = rest.indexOf(':');
        String t = colon < 0 ? rest : rest.substring(0, colon);
        if (t.equals("derby") && rest.startsWith("derby://"))
            return "derbyclient";
        return t.toLowerCase(Locale.ENGLISH);
    }

    /** The driver of a database type, or null for an unknown type. */
    static String[] driverFor(String type, String url) {
        if (type == null)
            return null;
        String t = type.trim().toLowerCase(Locale.ENGLISH);
        if (t.equals("derby") && url != null && url.startsWith("jdbc:derby://"))
            t = "derbyclient";
        for (int i = 0; i < DRIVERS.length; i++)
            if (DRIVERS[i][0].equals(t))
                return DRIVERS[i];
        return null;
    }

    public File getServerDir() { return serverDir; }

    public String getAlias() { return alias; }
    public void setAlias(String a) { alias = a; }

    public String getDbURL() { return dbURL; }
    public void setDbURL(String url) {
        dbURL = url;
        if (driverClassName == null) {
            String[] d = driverFor(typeOf(url), url);
            if (d != null)
                driverClassName = d[2];
        }
    }

    public String getUsername() { return username; }
    public void setUsername(String u) { username = u; }

    public String getPwd() { return pwd; }
    public void setPwd(String p) { pwd = p; }

    public String getDriverAlias() { return driverAlias; }
    public void setDriverAlias(String a) { driverAlias = a; }

    public String getDriverClassName() { return driverClassName; }
    public void setDriverClassName(String c) { driverClassName = c; }

    /** The functional aliases of the pool, comma-separated. */
    public String getFuncAliases() { return funcAliases; }
    public void setFuncAliases(String f) { funcAliases = f; }

    public String[] getFuncAliasList() {
        if (funcAliases == null || funcAliases.trim().length() == 0)
            return new String[0];
        String[] s = funcAliases.split(",");
        for (int i = 0; i < s.length; i++)
            s[i] = s[i].trim();
        return s;
    }

    public String getDescription() { return description; }
    public void setDescription(String d) { description = d; }

    public int getMinConns() { return minConns; }
    public void setMinConns(int n) { minConns = n; }
    public int getMaxConns() { return maxConns; }
    public void setMaxConns(int n) { maxConns = n; }

    /** The functional alias this data was loaded for; made from the first one named when unset. */
    public IJDBCFunctionConfig getJDBCFunctionConfig() {
        if (functionConfig == null) {
            String[] f = getFuncAliasList();
            JDBCFunctionConfig fc = new JDBCFunctionConfig();
            fc.setName(f.length > 0 ? f[0] : alias);
            fc.setConnPoolAlias(alias);
            functionConfig = fc;
        }
        return functionConfig;
    }

    public void setJDBCFunctionConfig(IJDBCFunctionConfig fc) {
        functionConfig = fc;
    }
}
