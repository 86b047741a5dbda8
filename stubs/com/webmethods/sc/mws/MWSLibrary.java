package com.webmethods.sc.mws;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import com.webmethods.sc.directory.DirectoryException;

/**
 * Stand-in for the portal library that the central directory runs in. init() opens
 * the directory's database named by the system properties
 * com.webmethods.sc.mws.db.driver, .url, .user and .password, and creates its tables
 * where they are missing: DIRSERVICE (directories, "system" first), DIRPRINCIPAL
 * (users 0, groups 1, roles 2, with a PBKDF2 password hash for users), DIRMEMBER
 * (principal in group or role) and DIRCERT (certificates, base64 DER, per principal
 * and usage).
 */
public final class MWSLibrary
{
    /** Gives connections to the directory's database. */
    public interface ConnectionSource
    {
        Connection getConnection() throws SQLException;
    }

    private static final String[] DDL = {
        "CREATE TABLE DIRSERVICE (ID VARCHAR(64) NOT NULL PRIMARY KEY, NAME VARCHAR(255) NOT NULL)",
        "CREATE TABLE DIRPRINCIPAL (ID VARCHAR(64) NOT NULL PRIMARY KEY, DIRID VARCHAR(64), PTYPE INTEGER NOT NULL, "
                + "NAME VARCHAR(255) NOT NULL, DN VARCHAR(1024), PWHASH VARCHAR(255))",
        "CREATE TABLE DIRMEMBER (PRINCIPALID VARCHAR(64) NOT NULL, CONTAINERID VARCHAR(64) NOT NULL)",
        "CREATE TABLE DIRCERT (ID VARCHAR(64) NOT NULL PRIMARY KEY, PRINCIPALID VARCHAR(64), CERTUSAGE VARCHAR(32), "
                + "ISSUER VARCHAR(1024), SERIALNO VARCHAR(128), SKI VARCHAR(128), THUMBPRINT VARCHAR(128), "
                + "CERTDATA VARCHAR(16000))"
    };

    private static ConnectionSource source;

    private MWSLibrary()
    {
    }

    public static synchronized void init()
    {
        String driver = System.getProperty("com.webmethods.sc.mws.db.driver");
        final String url = System.getProperty("com.webmethods.sc.mws.db.url");
        if (url == null || url.length() == 0) {
            throw new DirectoryException("No database URL for the central directory (com.webmethods.sc.mws.db.url)");
        }
        if (driver != null && driver.length() > 0) {
            try {
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                Class.forName(driver, true, cl != null ? cl : MWSLibrary.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new DirectoryException("Database driver " + driver + " not found", e);
            }
        }
        final Properties props = new Properties();
        String user = System.getProperty("com.webmethods.sc.mws.db.user");
        String password = System.getProperty("com.webmethods.sc.mws.db.password");
        if (user != null) {
            props.setProperty("user", user);
        }
        if (password != null) {
            props.setProperty("password", password);
        }
        ConnectionSource cs = () -> DriverManager.getConnection(url, props);
        try (Connection c = cs.getConnection()) {
            for (String ddl : DDL) {
                String table = ddl.substring("CREATE TABLE ".length(), ddl.indexOf(' ', "CREATE TABLE ".length()));
                if (!tableExists(c, table)) {
                    try (Statement st = c.createStatement()) {
                        st.executeUpdate(ddl);
                    }
                }
            }
            try (Statement st = c.createStatement();
                    java.sql.ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM DIRSERVICE")) {
                if (rs.next() && rs.getInt(1) == 0) {
                    try (java.sql.PreparedStatement ps = c.prepareStatement("INSERT INTO DIRSERVICE (ID, NAME) VALUES (?, ?)")) {
                        ps.setString(1, "system");
                        ps.setString(2, "system");
                        ps.executeUpdate();
                    }
                }
            }
            if (!c.getAutoCommit()) {
                c.commit();
            }
        } catch (SQLException e) {
            throw new DirectoryException("Cannot open the central directory database: " + e.getMessage(), e);
        }
        source = cs;
    }

    private static boolean tableExists(Connection c, String table) throws SQLException
    {
        for (String name : new String[] { table, table.toLowerCase() }) {
            try (java.sql.ResultSet rs = c.getMetaData().getTables(null, null, name, null)) {
                if (rs.next()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static synchronized void shutdown()
    {
        source = null;
    }

    /** @throws DirectoryException when init() has not run */
    public static synchronized ConnectionSource getConnectionSource()
    {
        if (source == null) {
            throw new DirectoryException("The central directory library is not initialised");
        }
        return source;
    }
}
