package com.webmethods.common.cdbc.install;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the database component installer. It runs the SQL scripts of a named
 * component against a JDBC database and keeps what is installed in the table
 * CDBS_CATALOG (COMPONENT, VERSION) of that database. The scripts are read from the
 * directory named by the system property CDBS.home.path:
 * <pre>
 *   COMPONENT/VERSION/DBMS/create.sql              CREATE at VERSION
 *   COMPONENT/VERSION/DBMS/drop.sql                DROP
 *   COMPONENT/VERSION/DBMS/migrate_from_OLD.sql    MIGRATE from OLD to VERSION
 * </pre>
 * with DBMS the lower-case DBMS type (e.g. "derby"), VERSION a number. Statements
 * in a script end with ";" at the end of a line; lines starting with "--" are comments.
 */
public class DatabaseComponentInstaller
{
    public static final String HOME_PROPERTY = "CDBS.home.path";
    private static final String CATALOG = "CDBS_CATALOG";

    private static File home()
    {
        String h = System.getProperty(HOME_PROPERTY);
        if (h == null) {
            throw new IllegalStateException("The script directory is not set (" + HOME_PROPERTY + ")");
        }
        return new File(h);
    }

    private static double version(String v)
    {
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static String latest(File componentDir)
    {
        String best = null;
        String[] names = componentDir.list();
        if (names != null) {
            for (String n : names) {
                if (!Double.isNaN(version(n)) && new File(componentDir, n).isDirectory()
                        && (best == null || version(n) > version(best))) {
                    best = n;
                }
            }
        }
        return best;
    }

    /** The newest script version of each component, by component name. */
    public static Map<String, String> getComponentsLatest()
    {
        Map<String, String> m = new HashMap<String, String>();
        File[] comps = home().listFiles(File::isDirectory);
        if (comps != null) {
            for (File c : comps) {
                String v = latest(c);
                if (v != null) {
                    m.put(c.getName(), v);
                }
            }
        }
        return m;
    }

    private static Connection connect(DCIParams p) throws SQLException
    {
        Properties props = new Properties();
        if (p.getUserName() != null) {
            props.setProperty("user", p.getUserName());
        }
        if (p.getPassword() != null) {
            props.setProperty("password", p.getPassword());
        }
        return DriverManager.getConnection(p.getJdbcURL(), props);
    }

    private static void ensureCatalog(Connection c) throws SQLException
    {
        for (String n : new String[] { CATALOG, CATALOG.toLowerCase() }) {
            try (ResultSet rs = c.getMetaData().getTables(null, null, n, null)) {
                if (rs.next()) {
                    return;
                }
            }
        }
        try (Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE " + CATALOG
                    + " (COMPONENT VARCHAR(64) NOT NULL PRIMARY KEY, VERSION VARCHAR(32) NOT NULL)");
        }
    }

    private static List<Component> readCatalog(Connection c) throws SQLException
    {
        ensureCatalog(c);
        List<Component> l = new ArrayList<Component>();
        try (Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT COMPONENT, VERSION FROM " + CATALOG + " ORDER BY COMPONENT")) {
            while (rs.next()) {
                l.add(new Component(rs.getString(1), rs.getString(2)));
            }
        }
        return l;
    }

    /** The components installed in the database of the parameters, with their versions. */
    public List<Component> executeCatalog(DCIParams params) throws SQLException
    {
        try (Connection c = connect(params)) {
            List<Component> l = readCatalog(c);
            if (!c.getAutoCommit()) {
                c.commit();
            }
            return l;
        }
    }

    /** Runs the action of the parameters. */
    public static void execute(DCIParams params) throws Exception
    {
        String action = params.getActionName() == null ? "" : params.getActionName().toUpperCase(Locale.ROOT);
        String comp = params.getComponentName();
        if (comp == null) {
            throw new IllegalArgumentException("No component named");
        }
        File compDir = new File(home(), comp);
        String ver = params.getComponentVersion();
        if (ver == null || "latest".equalsIgnoreCase(ver)) {
            ver = latest(compDir);
            if (ver == null) {
                throw new IOException("No scripts for component " + comp + " in " + compDir);
            }
        }
        String dbms = params.getDbmsType() == null ? "" : params.getDbmsType().toLowerCase(Locale.ROOT);
        File dir = new File(new File(compDir, ver), dbms);
        try (Connection c = connect(params)) {
            boolean auto = c.getAutoCommit();
            c.setAutoCommit(false);
            try {
                String installed = null;
                for (Component k : readCatalog(c)) {
                    if (k.getComponentName().equalsIgnoreCase(comp)) {
                        installed = k.getVersion();
                    }
                }
                if ("CREATE".equals(action)) {
                    if (installed == null) {
                        runScript(c, new File(dir, "create.sql"));
                        setCatalog(c, comp, ver, false);
                    } else if (version(installed) < version(ver)) {
                        runScript(c, new File(dir, "migrate_from_" + installed + ".sql"));
                        setCatalog(c, comp, ver, true);
                    }
                } else if ("MIGRATE".equals(action)) {
                    String from = params.getFromVersionCode() != null ? params.getFromVersionCode() : installed;
                    if (from == null) {
                        throw new IllegalStateException("Component " + comp + " is not installed; nothing to migrate");
                    }
                    if (version(from) != version(ver)) {
                        runScript(c, new File(dir, "migrate_from_" + from + ".sql"));
                    }
                    setCatalog(c, comp, ver, installed != null);
                } else if ("DROP".equals(action)) {
                    if (installed != null) {
                        runScript(c, new File(new File(new File(compDir, installed), dbms), "drop.sql"));
                        try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + CATALOG + " WHERE COMPONENT = ?")) {
                            ps.setString(1, comp);
                            ps.executeUpdate();
                        }
                    }
                } else {
                    throw new IllegalArgumentException("Unknown action " + params.getActionName());
                }
                c.commit();
            } catch (Exception e) {
                c.rollback();
                throw e;
            } finally {
                c.setAutoCommit(auto);
            }
        }
    }

    private static void setCatalog(Connection c, String comp, String ver, boolean update) throws SQLException
    {
        String sql = update ? "UPDATE " + CATALOG + " SET VERSION = ? WHERE COMPONENT = ?"
                : "INSERT INTO " + CATALOG + " (VERSION, COMPONENT) VALUES (?, ?)";
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, ver);
            ps.setString(2, comp);
            ps.executeUpdate();
        }
    }

    private static void runScript(Connection c, File script) throws IOException, SQLException
    {
        if (!script.isFile()) {
            throw new IOException("Script " + script + " does not exist");
        }
        List<String> lines = Files.readAllLines(script.toPath(), StandardCharsets.UTF_8);
        StringBuilder stmt = new StringBuilder();
        try (Statement st = c.createStatement()) {
            for (String line : lines) {
                String t = line.trim();
                if (t.startsWith("--") || (t.length() == 0 && stmt.length() == 0)) {
                    continue;
                }
                if (t.endsWith(";")) {
                    stmt.append(t, 0, t.length() - 1);
                    String sql = stmt.toString().trim();
                    if (sql.length() > 0) {
                        try {
                            st.execute(sql);
                        } catch (SQLException e) {
                            throw new SQLException(script.getName() + ": " + e.getMessage() + " in: " + sql,
                                    e.getSQLState(), e.getErrorCode(), e);
                        }
                    }
                    stmt.setLength(0);
                } else {
                    stmt.append(line).append('\n');
                }
            }
        }
        if (stmt.toString().trim().length() > 0) {
            throw new SQLException(script.getName() + ": statement without ';' at the end: " + stmt);
        }
    }
}
