package com.wm.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The server's configuration properties (watt.*). They live in the JVM's system properties, so a
 * value set here is seen by System.getProperty too; the server fills them from server.cnf, its
 * defaults and the command line.
 */
public class Config
{
    /**
     * Empty until setupReAuthAgentList runs; it is then replaced whole, never changed in place
     * here.
     */
    private static ArrayList reAuthAgents = new ArrayList();

    /** The live property set. */
    public static Properties getProperties()
    {
        // This is the JVM's own object, so a change made through it changes the configuration.
        return System.getProperties();
    }

    public static String getProperty(String key)
    {
        // A null key gives null instead of the exception System.getProperty throws for it.
        if (key == null)
            return null;
        return System.getProperty(key);
    }

    /** The value of key, or def when it is not set. */
    public static String getProperty(String def, String key)
    {
        // The default comes first and the key second, as in all the typed getters here.
        String v = getProperty(key);
        return v == null ? def : v;
    }

    /** Sets key to the value's string; a null value removes the key. */
    public static void setProperty(String key, Object value)
    {
        if (key == null)
            return;
        // The key is removed rather than stored as "null", so later lookups fall back to their
        // defaults.
        if (value == null)
            System.getProperties().remove(key);
        else
            System.setProperty(key, value.toString());
    }

    public static boolean getBooleanProperty(boolean def, String key)
    {
        // Accepts true/yes and false/no in any case, ignoring surrounding blanks; any other word,
        // such as "on" or "1", gives def.
        String v = getProperty(key);
        if (v == null)
            return def;
        v = v.trim();
        if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes"))
            return true;
        if (v.equalsIgnoreCase("false") || v.equalsIgnoreCase("no"))
            return false;
        return def;
    }

    public static int getIntProperty(int def, String key)
    {
        // The value is trimmed and read as decimal; text, or a number beyond int range such as
        // "3000000000", gives def instead of an exception.
        String v = getProperty(key);
        if (v == null)
            return def;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long getLongProperty(long def, String key)
    {
        String v = getProperty(key);
        if (v == null)
            return def;
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The value as an int when it is greater than zero, else def. */
    public static int getPositiveIntProperty(int def, String key)
    {
        // A value of 0 or below falls back to def, so def should itself be positive.
        int v = getIntProperty(def, key);
        return v > 0 ? v : def;
    }

    /**
     * The address of this host: watt.server.inetaddress when set (failing when that name cannot
     * be resolved), else the local host, else the loopback address.
     */
    public static InetAddress getLocalHost() throws UnknownHostException
    {
        String local = getProperty("watt.server.inetaddress");
        // A blank value counts as unset. Once a name is configured, a failure to resolve it
        // propagates with no fallback.
        if (local != null && local.trim().length() > 0)
            return InetAddress.getByName(local.trim());
        try {
            return InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress();
        }
    }

    /** The network timeout in seconds (watt.net.timeout). */
    public static int timeout()
    {
        // Unset or non-numeric gives 300.
        return getIntProperty(300, "watt.net.timeout");
    }

    public static String getHttpSecurityRealm()
    {
        return getProperty("Integration Server", "watt.server.http.securityRealm");
    }

    public static String getHttpAuthEncoding()
    {
        return getProperty("UTF-8", "watt.server.http.authorizationEncoding");
    }

    /**
     * Applies the command line: "-port N" sets watt.server.port, "-home DIR" watt.server.homeDir,
     * "-diagnosticport N" watt.server.diagnostic.port, and "-Dname=value" or "name=value" any
     * property. Run after server.cnf is read, so the command line wins.
     */
    public static void processCmdLine(String[] args)
    {
        if (args == null)
            return;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a == null)
                continue;
            // Each flag takes the following argument through ++i; a flag given last, with no
            // value, matches nothing and is ignored.
            if (a.equals("-port") && i + 1 < args.length) {
                String p = args[++i].trim();
                try {
                    // A port that is not a positive number is dropped, and its argument is still
                    // consumed.
                    if (Integer.parseInt(p) > 0)
                        setProperty("watt.server.port", p);
                } catch (NumberFormatException e) {
                    // not a port
                }
            } else if (a.equals("-home") && i + 1 < args.length) {
                setProperty("watt.server.homeDir", args[++i]);
            } else if (a.equalsIgnoreCase("-diagnosticport") && i + 1 < args.length) {
                // Unlike -port and -home, this flag matches in any case, and its value is stored
                // unchecked.
                setProperty("watt.server.diagnostic.port", args[++i]);
            } else if (a.startsWith("-D") && a.indexOf('=') > 2) {
                // The '=' must follow a name, so "-D=x" is skipped; the first '=' splits, so
                // "-Da=b=c" sets a to "b=c".
                int eq = a.indexOf('=');
                setProperty(a.substring(2, eq), a.substring(eq + 1));
            } else if (a.startsWith("watt.") && a.indexOf('=') > 0) {
                // Only bare arguments starting with "watt." are taken; "watt.x=" stores an empty
                // string, which is not the same as unset.
                int eq = a.indexOf('=');
                setProperty(a.substring(0, eq), a.substring(eq + 1));
            }
        }
    }

    /**
     * Records in the configuration the JVM facts the server reports with it (Java version and
     * vendor, operating system, file encoding), where not set already.
     */
    public static void setupSystemProperties()
    {
        setDefault("watt.server.fileEncoding", System.getProperty("file.encoding"));
        setDefault("watt.server.java.version", System.getProperty("java.version"));
        setDefault("watt.server.java.vendor", System.getProperty("java.vendor"));
        setDefault("watt.server.os.name", System.getProperty("os.name"));
        setDefault("watt.server.os.version", System.getProperty("os.version"));
    }

    private static void setDefault(String key, String value)
    {
        // Never overwrites, so a value from server.cnf or the command line stays.
        if (getProperty(key) == null && value != null)
            setProperty(key, value);
    }

    /** Reads watt.server.http.reauth.user-agent.list (";" or "," separated), lower-cased. */
    public static void setupReAuthAgentList()
    {
        ArrayList list = new ArrayList();
        // With the default this gives ["firefox", "msie"]; empty tokens, as from ";;", are
        // dropped.
        String v = getProperty("Firefox;MSIE", "watt.server.http.reauth.user-agent.list");
        StringTokenizer st = new StringTokenizer(v, ";,");
        while (st.hasMoreTokens()) {
            String t = st.nextToken().trim().toLowerCase();
            if (t.length() > 0)
                list.add(t);
        }
        // The new list is built aside and swapped in by one assignment, so a reader never sees it
        // half filled.
        reAuthAgents = list;
    }

    /** The user agents (lower case) that are asked to log in again. */
    public static ArrayList getReAuthAgentList()
    {
        // The live list is handed out, not a copy.
        return reAuthAgents;
    }

    /**
     * Applies the configuration once it is read: settings that are cached here (the
     * re-authentication agent list) are read again.
     */
    public static void processProperties()
    {
        setupReAuthAgentList();
    }
}
