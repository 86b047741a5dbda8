package com.wm.app.b2b.server.ldap;

import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.JNDIManagerIf;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.naming.directory.DirContext;

/**
 * The LDAP user manager: users and groups come from the LDAP directories configured in
 * config/ldap.cnf (one entry per directory, tried in order). A user is found by its uid and
 * authenticated by binding as the user's DN; group memberships are read from the directory and
 * cached for the cache expiration time (watt.server.ldap.cacheExpire, ms). Groups that ACLs allow
 * are kept by name.
 */
public class LDAPUserManagerV2 implements JNDIManagerIf {

    public static final String CONFIG_FILE = "ldap.cnf";

    private static LDAPUserManagerV2 _instance;

    private final List<ConfiguredServer> _servers = new ArrayList<ConfiguredServer>();
    private final Map<String, LUser> _users = Collections.synchronizedMap(new LinkedHashMap<String, LUser>());
    private final Map<String, LGroup> _groups = Collections.synchronizedMap(new LinkedHashMap<String, LGroup>());
    private long _cacheExpire;

    public LDAPUserManagerV2() {
        synchronized (LDAPUserManagerV2.class) {
            _instance = this;
        }
    }

    public static synchronized LDAPUserManagerV2 getInstance() {
        return _instance;
    }

    // ------------------------------------------------------------------ debug

    public static boolean debugEnabled() {
        return Config.getBooleanProperty(false, "watt.server.ldap.debug");
    }

    public static void debug(String msg) {
        if (debugEnabled()) {
            JournalLogger.logDebug(0, 2, msg);
        }
    }

    public static void debug(Throwable t) {
        if (debugEnabled() && t != null) {
            JournalLogger.logDebug(0, 2, t.toString());
        }
    }

    // ------------------------------------------------------------------ life cycle

    private static File configFile() {
        return new File(Server.getConfDir(), CONFIG_FILE);
    }

    public synchronized boolean initialize() {
        // Registered groups are not cleared here, so they survive a new initialize.
        _servers.clear();
        _users.clear();
        // The property is in seconds, so the default 60 gives 60000 ms. A cacheExpire value in
        // ldap.cnf overrides it and is taken as milliseconds as it stands. An unparsable value
        // leaves the property's value in place.
        _cacheExpire = Config.getPositiveIntProperty(60, "watt.server.ldap.cacheExpire") * 1000L;
        IData cfg = null;
        File f = configFile();
        if (f.exists()) {
            InputStream in = null;
            try {
                in = new FileInputStream(f);
                cfg = new IDataXMLCoder().decode(in);
            } catch (IOException e) {
                JournalLogger.logError(2, 2, e.toString());
                // A read failure returns false with the directories and users already cleared.
                return false;
            } finally {
                if (in != null) {
                    try { in.close(); } catch (IOException e) { }
                }
            }
        }
        IData[] servers = null;
        if (cfg != null) {
            IDataCursor c = cfg.getCursor();
            servers = IDataUtil.getIDataArray(c, "servers");
            String expire = IDataUtil.getString(c, "cacheExpire");
            c.destroy();
            if (expire != null) {
                try {
                    _cacheExpire = Long.parseLong(expire.trim());
                } catch (NumberFormatException e) {
                    debug(e);
                }
            }
        }
        for (int i = 0; servers != null && i < servers.length; i++) {
            ConfiguredServer cs = new ConfiguredServer();
            cs.setFromData(servers[i]);
            _servers.add(cs);
        }
        // A missing ldap.cnf gives no directories and still returns true, with a warning.
        if (_servers.isEmpty()) {
            JournalLogger.logWarning(5, 2);
        } else {
            JournalLogger.logInfo(1, 2);
        }
        return true;
    }

    /** Writes the configured directories to ldap.cnf. */
    public synchronized void save() throws IOException {
        IData cfg = IDataFactory.create();
        IDataCursor c = cfg.getCursor();
        IData[] servers = new IData[_servers.size()];
        for (int i = 0; i < servers.length; i++) {
            servers[i] = _servers.get(i).getAsData();
        }
        IDataUtil.put(c, "servers", servers);
        // This writes milliseconds, which initialize reads back as milliseconds, so a save and
        // load keep the value.
        IDataUtil.put(c, "cacheExpire", String.valueOf(_cacheExpire));
        c.destroy();
        OutputStream out = new FileOutputStream(configFile());
        try {
            new IDataXMLCoder().encode(out, cfg);
        } finally {
            out.close();
        }
    }

    public synchronized void shutdown() {
        for (ConfiguredServer cs : _servers) {
            cs.cleanup();
        }
        _servers.clear();
        _users.clear();
        JournalLogger.logInfo(4, 2);
    }

    /**
     * A copy lets callers query the directories without holding the manager's lock.
     */
    private synchronized List<ConfiguredServer> servers() {
        return new ArrayList<ConfiguredServer>(_servers);
    }

    // ------------------------------------------------------------------ users

    /** The user of the given uid from the first directory that has it, or null. */
    public User getUser(String userName) {
        if (userName == null || userName.length() == 0) {
            return null;
        }
        // A cached user is returned without asking the directories. Entries stay until initialize
        // or shutdown.
        LUser u = _users.get(userName);
        if (u != null) {
            return u;
        }
        // Directories are tried in configured order, and the first that knows the uid owns the
        // user.
        for (ConfiguredServer cs : servers()) {
            String dn = cs.getDNFromUid(userName);
            if (dn != null) {
                u = new LUser(userName, dn, cs);
                _users.put(userName, u);
                return u;
            }
        }
        return null;
    }

    /** The user when the password is right, otherwise null. */
    public LUser authenticateUser(String userName, String password) {
        User u = getUser(userName);
        // A user that is not an LDAP user, or a null password, gives null without any bind.
        if (!(u instanceof LUser) || password == null) {
            return null;
        }
        return u.checkPassword(password) ? (LUser) u : null;
    }

    /** Binds to the directory as the DN with the password; true when the directory accepts it. */
    public boolean bind(ConfiguredServer cs, String dn, String password) {
        return cs != null && cs.bind(dn, password);
    }

    public Enumeration listUsers() {
        Vector<User> users = new Vector<User>();
        for (ConfiguredServer cs : servers()) {
            List names = cs.listUsers();
            for (Object n : names) {
                // Each listed uid is resolved through getUser, so it maps to the user of the first
                // directory that has it.
                User u = getUser(String.valueOf(n));
                if (u != null) {
                    users.add(u);
                }
            }
        }
        return users.elements();
    }

    /** The names of the groups the user belongs to in its directory. */
    public List<String> getUserGroups(LUser user) {
        List<String> groups = user.gConfiguredServer == null ? null : user.gConfiguredServer.retrieveAllGroupsForUser(user);
        // The result is never null; a user without a directory gets an empty list.
        return groups == null ? new ArrayList<String>() : groups;
    }

    public long getCacheExpire() {
        return _cacheExpire;
    }

    // ------------------------------------------------------------------ groups

    /** Registers a directory group (for example one an ACL allows). */
    public void addGroup(LGroup group) {
        if (group != null) {
            // A group of the same name is replaced.
            _groups.put(group.getName(), group);
        }
    }

    /**
     * The group of the given name; one not registered yet (as after a restart, when the ACLs name
     * it) is looked up in the directories and registered.
     */
    public Group getGroup(String groupName) {
        return getGroup(groupName, true);
    }

    /**
     * The group of the given name; with mapGroup a group not registered yet is looked up in the
     * directories and registered.
     */
    public Group getGroup(String groupName, boolean mapGroup) {
        Group g = groupName == null ? null : _groups.get(groupName);
        // With mapGroup false, or a null name, only a registered group is returned.
        if (g != null || !mapGroup || groupName == null) {
            return g;
        }
        for (ConfiguredServer cs : servers()) {
            Vector<IData> found = cs.searchGroups(groupName);
            for (IData d : found) {
                // entries are named "GROUP[DN]" with the commas of the DN written as "|"
                IDataCursor c = d.getCursor();
                String entry = IDataUtil.getString(c, "name");
                c.destroy();
                int open = entry == null ? -1 : entry.indexOf('[');
                if (open < 0 || !entry.endsWith("]")) {
                    continue;
                }
                // "Admins[cn=Admins|ou=groups|dc=example]" gives name "Admins" and DN
                // "cn=Admins,ou=groups,dc=example". Only an exact, case-sensitive match is
                // registered, and the first directory with a match wins.
                String name = entry.substring(0, open);
                String dn = entry.substring(open + 1, entry.length() - 1).replace('|', ',');
                if (name.equals(groupName)) {
                    LGroup lg = new LGroup(groupName, dn);
                    addGroup(lg);
                    return lg;
                }
            }
        }
        return null;
    }

    public Enumeration listGroups() {
        // Iterating a synchronizedMap view needs the map's own lock, which is held while the
        // values are copied.
        synchronized (_groups) {
            return new Vector<Group>(_groups.values()).elements();
        }
    }

    public Vector<IData> searchGroups(String nameFilter) {
        Vector<IData> all = new Vector<IData>();
        for (ConfiguredServer cs : servers()) {
            all.addAll(cs.searchGroups(nameFilter));
        }
        return all;
    }

    // ------------------------------------------------------------------ directory

    /** A context of the first directory bound with its configured principal, or null. */
    public DirContext getDirContext() {
        for (ConfiguredServer cs : servers()) {
            // A directory that cannot be reached gives null and the next one is tried.
            DirContext ctx = new PooledContext(cs).getContext();
            if (ctx != null) {
                return ctx;
            }
        }
        return null;
    }

    public Values getConfiguration() {
        Values v = new Values();
        IData[] servers;
        // The directory data is copied under the lock; cacheExpire is read without it.
        synchronized (this) {
            servers = new IData[_servers.size()];
            for (int i = 0; i < servers.length; i++) {
                servers[i] = _servers.get(i).getAsData();
            }
        }
        v.put("servers", servers);
        v.put("cacheExpire", String.valueOf(_cacheExpire));
        return v;
    }

    public List<ConfiguredServer> getConfiguredServers() {
        return servers();
    }
}
