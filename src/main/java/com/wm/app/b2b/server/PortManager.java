package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;
import com.wm.util.Values;

import java.util.Hashtable;

/**
 * Which services each port (listener key) lets clients reach. A port with mode "include" reaches
 * only the services and folders listed for it; a port with mode "exclude" (the default, with an
 * empty list) reaches everything but them. A listed folder covers everything below it. The
 * listener managers fill this from the "portAccess" entries of each package's listeners.cnf.
 */
public class PortManager
{
    public static final String INCLUDE = "include";
    public static final String EXCLUDE = "exclude";

    /**
     * Hashtable is synchronized, so ports can be set and checked from different threads.
     */
    private static final Hashtable<String, Values> gAccess = new Hashtable<String, Values>();

    private PortManager()
    {
    }

    /**
     * Caches the access setting of one port: key, type and nodes (a String[] of names).
     */
    public static void setAccess(Values portAccess)
    {
        // A setting without a key could never be looked up, so it is dropped. A second setting for
        // the same key replaces the first.
        if (portAccess == null || portAccess.getString("key") == null)
            return;
        gAccess.put(portAccess.getString("key"), portAccess);
    }

    public static Values getAccess(String key)
    {
        return key == null ? null : gAccess.get(key);
    }

    public static void removeAccess(String key)
    {
        if (key != null)
            gAccess.remove(key);
    }

    /** "include" or "exclude" for the port; "exclude" when nothing is set. */
    public static String getType(String key)
    {
        Values v = getAccess(key);
        String type = v == null ? null : v.getString("type");
        // Case is ignored, so "Include" counts as include. In hasAccess, any type other than
        // include acts as exclude.
        return type == null ? EXCLUDE : type.toLowerCase();
    }

    public static boolean hasAccess(String key, NSName svc)
    {
        return hasAccess(key, svc == null ? null : svc.getFullName());
    }

    /**
     * True when the port lets clients reach the named service.
     */
    public static boolean hasAccess(String key, String svcName)
    {
        Values v = getAccess(key);
        // A port with no setting, or a call with no service name, lets everything through.
        if (v == null || svcName == null)
            return true;
        boolean listed = isListed(nodes(v), svcName);
        return INCLUDE.equals(getType(key)) ? listed : !listed;
    }

    static String[] nodes(Values v)
    {
        // The list may be a String[], a Values record, or one name as a String. Anything else
        // counts as an empty list.
        Object o = v.get("nodes");
        if (o instanceof String[])
            return (String[]) o;
        if (o instanceof Values) {
            return ((Values) o).getValueKeys();
        }
        if (o instanceof String)
            return new String[] { (String) o };
        return new String[0];
    }

    private static boolean isListed(String[] nodes, String svcName)
    {
        for (int i = 0; i < nodes.length; i++) {
            String n = nodes[i];
            // Blank entries are skipped so they never match.
            if (n == null || n.length() == 0)
                continue;
            // A listed name covers itself and everything below it. For example, "a.b" covers
            // "a.b", "a.b.c" and "a.b:svc", but not "a.bc".
            if (svcName.equals(n) || svcName.startsWith(n + ".") || svcName.startsWith(n + ":"))
                return true;
        }
        return false;
    }
}
