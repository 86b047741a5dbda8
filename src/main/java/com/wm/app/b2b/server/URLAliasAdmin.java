package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * URL aliases: short request paths that stand for longer ones (for example
 * <code>orders</code> for <code>invoke/shop.orders:list</code>). Server aliases come from
 * config/urlalias.cnf, package aliases from each enabled package's config/urlalias.cnf. Each
 * entry maps the alias to its path, or to a record with "urlPath" and a "portMap" giving other
 * paths for particular ports.
 */
public class URLAliasAdmin
{
    public static final String FILE_NAME = "urlalias.cnf";

    /** An alias and where it leads. */
    static class Alias
    {
        String name;
        String urlPath;
        Map<String, String> portMap = new HashMap<String, String>();
        String pkg;
    }

    private static final Map<String, Alias> gAliases = new HashMap<String, Alias>();
    private static boolean gServerLoaded;

    private URLAliasAdmin()
    {
    }

    /** Reads the aliases of the package's urlalias.cnf; an alias already defined is kept. */
    public static synchronized void processPackage(Package pkg)
    {
        if (pkg == null)
            return;
        File f = new File(Server.getResources().getPackageConfigDir(pkg.getName()), FILE_NAME);
        load(f, pkg.getName());
    }

    /** Drops the aliases the package defined. */
    public static synchronized void removePackage(Package pkg)
    {
        if (pkg == null)
            return;
        gAliases.values().removeIf(a -> pkg.getName().equals(a.pkg));
    }

    public static synchronized boolean isAlias(String name)
    {
        loadServerAliases();
        return name != null && gAliases.containsKey(strip(name));
    }

    /** Each alias as alias, urlPath and package (null for a server alias). */
    public static synchronized IData[] listAliases()
    {
        loadServerAliases();
        List<IData> list = new ArrayList<IData>();
        for (Alias a : gAliases.values())
            list.add(IDataFactory.create(new Object[][] { { "alias", a.name }, { "urlPath", a.urlPath }, { "package", a.pkg } }));
        return list.toArray(new IData[list.size()]);
    }

    /**
     * Adds or replaces the alias of the package (of the server when pkgName is null) and saves
     * the urlalias.cnf it belongs in.
     */
    public static synchronized void saveAlias(String name, String urlPath, Map<String, String> portMap, String pkgName) throws IOException
    {
        loadServerAliases();
        Alias a = new Alias();
        a.name = strip(name);
        a.urlPath = urlPath;
        a.portMap.putAll(portMap);
        a.pkg = pkgName;
        gAliases.put(a.name, a);
        write(pkgName);
    }

    /** Deletes the alias and saves the urlalias.cnf it was in; false when there is none. */
    public static synchronized boolean deleteAlias(String name) throws IOException
    {
        loadServerAliases();
        Alias a = name == null ? null : gAliases.remove(strip(name));
        if (a != null)
            write(a.pkg);
        return a != null;
    }

    private static void write(String pkgName) throws IOException
    {
        File f = pkgName == null ? Server.getResources().getConfigFile(FILE_NAME)
                : new File(Server.getResources().getPackageConfigDir(pkgName), FILE_NAME);
        Values v = new Values();
        Values old = null;
        if (f.isFile() && f.length() > 0) {
            try {
                old = new XMLCoder(true).readFromFile(f);
            } catch (Exception e) {
                JournalLogger.logError(1, 28, f.getPath(), e.getMessage());
            }
        }
        if (old != null) {
            for (Enumeration e = old.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                Alias other = gAliases.get(strip(key));
                if (other != null && !Objects.equals(other.pkg, pkgName))
                    v.put(key, old.get(key));
            }
        }
        for (Alias a : gAliases.values()) {
            if (!Objects.equals(a.pkg, pkgName))
                continue;
            if (a.portMap.isEmpty()) {
                v.put(a.name, a.urlPath);
            } else {
                Values ports = new Values();
                a.portMap.forEach(ports::put);
                v.put(a.name, new Values(new Object[][] { { "urlPath", a.urlPath }, { "portMap", ports } }));
            }
        }
        f.getParentFile().mkdirs();
        new XMLCoder(true).writeToFile(f, v);
    }

    /**
     * The request path the URL stands for: an alias (alone or followed by more path) is replaced
     * by its path for the given port; any other URL comes back unchanged.
     */
    public static synchronized String resolveUrlAlias(String url, int port)
    {
        loadServerAliases();
        if (url == null || gAliases.isEmpty())
            return url;
        String u = strip(url);
        String rest = "";
        int slash = u.indexOf('/');
        Alias a = gAliases.get(u);
        if (a == null && slash > 0) {
            a = gAliases.get(u.substring(0, slash));
            rest = u.substring(slash);
        }
        if (a == null)
            return url;
        String path = a.portMap.get(String.valueOf(port));
        if (path == null)
            path = a.urlPath;
        if (path == null)
            return url;
        return strip(path) + rest;
    }

    /** The name as aliases are kept: trimmed, without leading slashes. */
    public static String strip(String s)
    {
        s = s.trim();
        while (s.startsWith("/"))
            s = s.substring(1);
        return s;
    }

    private static void loadServerAliases()
    {
        if (gServerLoaded)
            return;
        gServerLoaded = true;
        if (Server.getResources() != null)
            load(Server.getResources().getConfigFile(FILE_NAME), null);
    }

    private static void load(File f, String pkgName)
    {
        if (f == null || !f.isFile() || f.length() == 0)
            return;
        Values v;
        try {
            v = new XMLCoder(true).readFromFile(f);
        } catch (Exception e) {
            JournalLogger.logError(1, 28, f.getPath(), e.getMessage());
            return;
        }
        if (v == null)
            return;
        for (Enumeration e = v.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            Object o = v.get(key);
            Alias a = new Alias();
            a.name = strip(key);
            a.pkg = pkgName;
            if (o instanceof String) {
                a.urlPath = (String) o;
            } else if (o instanceof IData) {
                IDataCursor c = ((IData) o).getCursor();
                if (c.first("urlPath"))
                    a.urlPath = String.valueOf(c.getValue());
                if (c.first("portMap"))
                    readPortMap(c.getValue(), a);
                c.destroy();
            }
            if (a.urlPath == null && a.portMap.isEmpty())
                continue;
            if (gAliases.containsKey(a.name)) {
                JournalLogger.logWarning(2, 28, a.name, pkgName == null ? "server" : pkgName);
                continue;
            }
            gAliases.put(a.name, a);
        }
    }

    private static void readPortMap(Object o, Alias a)
    {
        if (o instanceof IData[]) {
            IData[] list = (IData[]) o;
            for (int i = 0; i < list.length; i++) {
                if (list[i] == null)
                    continue;
                IDataCursor c = list[i].getCursor();
                String port = c.first("port") ? String.valueOf(c.getValue()) : null;
                String path = c.first("urlPath") ? String.valueOf(c.getValue()) : null;
                c.destroy();
                if (port != null && path != null)
                    a.portMap.put(port.trim(), path);
            }
        } else if (o instanceof IData) {
            IDataCursor c = ((IData) o).getCursor();
            while (c.next()) {
                if (c.getValue() != null)
                    a.portMap.put(c.getKey().trim(), String.valueOf(c.getValue()));
            }
            c.destroy();
        }
    }
}
