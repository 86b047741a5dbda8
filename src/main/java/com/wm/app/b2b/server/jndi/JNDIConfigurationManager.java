package com.wm.app.b2b.server.jndi;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jndi.resources.JNDIBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.JournalLogger;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;

/**
 * The <code>JNDIConfigurationManager</code> keeps the JNDI provider aliases of the server, one
 * properties file per alias in config/jndi (jndi_ALIAS.properties), holding the JNDI environment
 * of the alias and its description. A provider URL with several comma-separated URLs gives one
 * failover configuration per URL. The security credentials are kept in the outbound password
 * store, under the handle jndi_ALIAS_credsHandle.
 */
public class JNDIConfigurationManager {

    public static final String FILE_PREFIX = "jndi_";
    public static final String FILE_SUFFIX = ".properties";
    /** The key of the description in the properties file; it is not part of the JNDI environment. */
    public static final String DESCRIPTION_KEY = "jndi.alias.description";

    private static JNDIConfigurationManager _instance;
    /**
     * There is one manager per server home, keyed by absolute path, apart from the manager of this
     * server.
     */
    private static final Map<String, JNDIConfigurationManager> _byRoot = new HashMap<String, JNDIConfigurationManager>();

    private final File _dir;
    private final Map<String, Properties> _cache = new HashMap<String, Properties>();
    private final Map<String, Long> _updated = new HashMap<String, Long>();

    private JNDIConfigurationManager(File rootDir) {
        _dir = new File(new File(rootDir, "config"), "jndi");
        load();
    }

    /** The manager of this server's configuration. */
    public static synchronized JNDIConfigurationManager getInstance() {
        if (_instance == null) {
            _instance = new JNDIConfigurationManager(Server.getHomeDir());
        }
        return _instance;
    }

    /** A manager of the configuration under another server home (for deployment). */
    public static synchronized JNDIConfigurationManager getInstance(File rootDir) {
        String key = rootDir.getAbsolutePath();
        JNDIConfigurationManager m = _byRoot.get(key);
        if (m == null) {
            m = new JNDIConfigurationManager(rootDir);
            _byRoot.put(key, m);
        }
        return m;
    }

    private synchronized void load() {
        _cache.clear();
        File[] files = _dir.listFiles();
        // listFiles gives null when the directory is missing, which means no aliases.
        for (int i = 0; files != null && i < files.length; i++) {
            String n = files[i].getName();
            if (!n.startsWith(FILE_PREFIX) || !n.endsWith(FILE_SUFFIX)) {
                continue;
            }
            // The alias is the text between prefix and suffix, for example "jndi_UM.properties"
            // gives "UM".
            String alias = n.substring(FILE_PREFIX.length(), n.length() - FILE_SUFFIX.length());
            Properties p = new Properties();
            InputStream in = null;
            try {
                in = new FileInputStream(files[i]);
                p.load(in);
                _cache.put(alias, p);
                _updated.put(alias, Long.valueOf(files[i].lastModified()));
                JournalLogger.logDebug(JNDIBundle.LOADED_PROPERTIES_FILE, 135, files[i].getPath());
            } catch (IOException e) {
                JournalLogger.logError(JNDIBundle.UNABLE_TO_LOAD_PROPERTIES_FILE, 135, new String[] { files[i].getPath(), e.toString() });
            } finally {
                if (in != null) {
                    try { in.close(); } catch (IOException e) { }
                }
            }
        }
    }

    private File fileOf(String alias) {
        return new File(_dir, FILE_PREFIX + alias + FILE_SUFFIX);
    }

    /** The names of the JNDI aliases, sorted. */
    public synchronized String[] getJNDIAliasNames() {
        List<String> names = new ArrayList<String>(_cache.keySet());
        Collections.sort(names);
        return names.toArray(new String[names.size()]);
    }

    public synchronized boolean containsJNDIConfiguration(String alias) {
        return alias != null && _cache.containsKey(alias);
    }

    /** The JNDI environment of the alias (without its description), or null. */
    public synchronized Properties getJNDIConfiguration(String alias) {
        Properties p = alias == null ? null : _cache.get(alias);
        if (p == null) {
            return null;
        }
        // A copy is returned, so callers can change it without touching the cache. The credentials
        // come from the password store and are set only when non-empty.
        Properties env = new Properties();
        env.putAll(p);
        env.remove(DESCRIPTION_KEY);
        String credentials = credentials(alias);
        if (credentials.length() > 0) {
            env.setProperty(Context.SECURITY_CREDENTIALS, credentials);
        }
        return env;
    }

    /**
     * One environment per URL when the provider URL lists several (comma-separated); null when it
     * lists one.
     */
    public synchronized Properties[] getJNDIConfigurationForFailover(String alias) {
        Properties env = getJNDIConfiguration(alias);
        if (env == null) {
            return null;
        }
        String urls = env.getProperty(Context.PROVIDER_URL);
        // A single URL gives null, not a one-element array, so callers need getJNDIConfiguration
        // for that case.
        if (urls == null || urls.indexOf(',') < 0) {
            return null;
        }
        List<Properties> out = new ArrayList<Properties>();
        String[] parts = urls.split(",");
        for (int i = 0; i < parts.length; i++) {
            String url = parts[i].trim();
            if (url.length() > 0) {
                Properties p = new Properties();
                p.putAll(env);
                p.setProperty(Context.PROVIDER_URL, url);
                out.add(p);
            }
        }
        return out.toArray(new Properties[out.size()]);
    }

    /** The time (ms) the alias was last changed, 0 when unknown. */
    public synchronized long getLastUpdateTimestamp(String alias) {
        Long t = alias == null ? null : _updated.get(alias);
        return t == null ? 0 : t.longValue();
    }

    /** Stores (adds or replaces) the JNDI environment and description of an alias. */
    public synchronized void setJNDIConfiguration(String alias, Properties env, String description) throws IOException {
        if (alias == null || alias.length() == 0 || env == null) {
            throw new IllegalArgumentException("JNDI alias name and properties are required");
        }
        Properties p = new Properties();
        p.putAll(env);
        // The credentials go to the password store and never into the properties file. Without
        // credentials in env, the store is left unchanged.
        Object credentials = p.remove(Context.SECURITY_CREDENTIALS);
        if (credentials != null) {
            try {
                OutboundPasswordManager.storePassword(credentialsHandle(alias), new WmSecureString(credentials.toString()));
            } catch (PasswordManagerException e) {
                // When the store fails, nothing is written and the cache is unchanged.
                throw new IOException(e);
            }
        }
        // The stored properties are built only from env, so a null description leaves the alias
        // without one. The earlier description is not kept.
        if (description != null) {
            p.setProperty(DESCRIPTION_KEY, description);
        }
        if (!_dir.exists()) {
            _dir.mkdirs();
        }
        File f = fileOf(alias);
        OutputStream out = new FileOutputStream(f);
        try {
            p.store(out, "JNDI provider alias " + alias);
        } finally {
            out.close();
        }
        // The cache changes only after the file has been written; a write failure throws before
        // this point.
        boolean isNew = !_cache.containsKey(alias);
        _cache.put(alias, p);
        // After a change this is the time of the change; after load it is the file's last-modified
        // time.
        _updated.put(alias, Long.valueOf(System.currentTimeMillis()));
        if (isNew) {
            JournalLogger.logDebug(JNDIBundle.ADDED_NEW_PROPERTIES_FILE, 135, new String[] { f.getPath(), alias });
        }
    }

    /** Deletes an alias and its file. */
    public synchronized void deleteJNDIConfiguration(String alias) throws IOException {
        File f = fileOf(alias);
        // A missing file is not an error; the cache entries are removed anyway.
        if (f.exists() && !f.delete()) {
            throw new IOException("Unable to delete JNDI configuration file: " + f.getPath());
        }
        _cache.remove(alias);
        _updated.remove(alias);
        JournalLogger.logDebug(JNDIBundle.DELETED_PROPERTIES_FILE, 135, f.getPath());
    }

    private static String credentialsHandle(String alias) {
        // For example, alias "UM" gives "jndi_UM_credsHandle".
        return "jndi_" + alias + "_credsHandle";
    }

    /** The credentials of the alias in the password store; "" when none are stored. */
    private static String credentials(String alias) {
        try {
            WmSecureString s = OutboundPasswordManager.retrievePassword(credentialsHandle(alias));
            return s == null ? "" : s.toString();
        } catch (PasswordManagerException e) {
            return "";
        }
    }

    /**
     * The alias as data: aliasName, description, initialContextFactory, providerURL,
     * securityPrincipal, securityCredentials and otherProperties (the remaining key=value lines).
     */
    public synchronized IData getAsData(String alias) {
        Properties p = alias == null ? null : _cache.get(alias);
        if (p == null) {
            return null;
        }
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, "aliasName", alias);
        IDataUtil.put(c, "description", p.getProperty(DESCRIPTION_KEY, ""));
        IDataUtil.put(c, "initialContextFactory", p.getProperty(Context.INITIAL_CONTEXT_FACTORY, ""));
        IDataUtil.put(c, "providerURL", p.getProperty(Context.PROVIDER_URL, ""));
        IDataUtil.put(c, "securityPrincipal", p.getProperty(Context.SECURITY_PRINCIPAL, ""));
        // A credentials key present in the file wins; otherwise the password store's value is
        // used.
        IDataUtil.put(c, "securityCredentials", p.getProperty(Context.SECURITY_CREDENTIALS, credentials(alias)));
        StringBuilder other = new StringBuilder();
        // The other properties are sorted by key, one "key=value" line each, each ending in a
        // newline.
        List<String> keys = new ArrayList<String>(p.stringPropertyNames());
        Collections.sort(keys);
        for (String k : keys) {
            if (k.equals(DESCRIPTION_KEY) || k.equals(Context.INITIAL_CONTEXT_FACTORY) || k.equals(Context.PROVIDER_URL)
                    || k.equals(Context.SECURITY_PRINCIPAL) || k.equals(Context.SECURITY_CREDENTIALS)) {
                continue;
            }
            other.append(k).append('=').append(p.getProperty(k)).append('\n');
        }
        IDataUtil.put(c, "otherProperties", other.toString());
        c.destroy();
        return data;
    }
}
