package com.wm.util;

import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;

/**
 * The proxy server aliases of config/proxy.cnf: a Values keyed by alias name whose entries
 * describe each proxy (proxyAlias, host, port, username, handle of the password, protocol,
 * status, socksVersion).
 */
public class ISProxyManager
{
    private static final String FILE = "proxy.cnf";

    private static File file()
    {
        return new File(com.wm.app.b2b.server.Server.getConfDir(), FILE);
    }

    private static synchronized Values load() throws IOException
    {
        File f = file();
        // A missing or empty file means no aliases, so the first save creates the file.
        if (!f.exists() || f.length() == 0)
            return new Values();
        Values v = new XMLCoder(true).readFromFile(f);
        return v == null ? new Values() : v;
    }

    /** The settings of the alias, or null when there is none (or proxy.cnf cannot be read). */
    public static synchronized Values getProxyDetails(String alias)
    {
        if (alias == null)
            return null;
        try {
            // proxy.cnf is read from disk on every call, and nothing is cached.
            Values all = load();
            Values v = all.getValues(alias);
            if (v != null)
                return v;
            // Entries stored under some other key are still found by their proxyAlias field.
            String[] keys = all.getValueKeys();
            for (int i = 0; i < keys.length; i++) {
                Values e = all.getValues(keys[i]);
                if (e != null && alias.equals(e.getString("proxyAlias")))
                    return e;
            }
            return null;
        } catch (IOException e) {
            // An unreadable file makes every alias look absent, so aliasExists returns false.
            JournalLogger.log(9999, 25, 2, "Cannot read " + file() + ": " + e.getMessage());
            return null;
        }
    }

    public static synchronized boolean aliasExists(String alias)
    {
        return getProxyDetails(alias) != null;
    }

    /** Adds or replaces the alias in proxy.cnf. */
    public static synchronized void saveProxyServer(String alias, Values settings) throws IOException
    {
        Values all = load();
        // The settings are stored with the alias as key. An entry under another key with the same
        // proxyAlias stays.
        all.put(alias, settings);
        new XMLCoder(true).writeToFile(file(), all);
    }

    /** Removes the alias from proxy.cnf. */
    public static synchronized void deleteProxyServer(String alias) throws IOException
    {
        Values all = load();
        // Only when no entry is keyed by the alias are the entries whose proxyAlias matches
        // removed, all of them.
        if (all.remove(alias) == null) {
            String[] keys = all.getValueKeys();
            for (int i = 0; i < keys.length; i++) {
                Values e = all.getValues(keys[i]);
                if (e != null && alias.equals(e.getString("proxyAlias")))
                    all.remove(keys[i]);
            }
        }
        // The file is rewritten even when nothing was removed.
        new XMLCoder(true).writeToFile(file(), all);
    }
}
