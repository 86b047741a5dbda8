package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandlerReport;
import com.wm.app.b2b.server.quiesce.framework.profile.Asset;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * The <code>RuntimeConfiguration</code> holds the messaging connection aliases of the server
 * (config/messaging.cnf): it loads them, keeps the built-in local alias and the default alias,
 * starts and stops their connections and stores changes.
 */
public class RuntimeConfiguration {

    public static final String LOCAL_ALIAS_NAME = "IS_LOCAL_CONNECTION";
    public static final String BROKER_ALIAS_NAME = "IS_BROKER_CONNECTION";

    private final ConfigurationIO _io;
    /**
     * Keeps load order; every listing uses the sorted copy from getSortedConnectionAliases.
     */
    private final Map<String, ConnectionAlias> _aliases = new LinkedHashMap<String, ConnectionAlias>();
    private String _defaultAlias;

    public RuntimeConfiguration() {
        _io = new ConfigurationIO();
        if (_io.isConfigured()) {
            ConnectionAlias[] loaded = _io.loadMessagingConfiguration();
            for (int i = 0; loaded != null && i < loaded.length; i++) {
                _aliases.put(loaded[i].getName(), loaded[i]);
            }
            // Without a stored configuration the map starts empty and gets only the built-in
            // aliases below.
            _defaultAlias = _io.loadDefaultAlias();
        }
        boolean changed = false;
        if (!_aliases.containsKey(LOCAL_ALIAS_NAME)) {
            // Only a successful add marks the configuration as changed.
            changed |= addSystemAlias(ConnectionAlias.TYPE.LOCAL, LOCAL_ALIAS_NAME, "local messaging");
        }
        if (Configurator.isBrokerConfigured() && !_aliases.containsKey(BROKER_ALIAS_NAME)) {
            changed |= addSystemAlias(ConnectionAlias.TYPE.BROKER, BROKER_ALIAS_NAME, "Broker connection");
        }
        // A missing or dangling default falls back to the broker alias when there is one, else to
        // the local alias, and is then stored.
        if (_defaultAlias == null || !_aliases.containsKey(_defaultAlias)) {
            _defaultAlias = _aliases.containsKey(BROKER_ALIAS_NAME) ? BROKER_ALIAS_NAME : LOCAL_ALIAS_NAME;
            changed = true;
        }
        if (changed) {
            try {
                // A failed store is only logged, so construction completes with the configuration
                // held in memory.
                store();
            } catch (MessagingSubsystemException e) {
                JournalLogger.logError(998, 153, "Unable to store the messaging configuration: " + e);
            }
        }
    }

    private boolean addSystemAlias(ConnectionAlias.TYPE type, String name, String description) {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, "aliasName", name);
        IDataUtil.put(c, "description", description);
        IDataUtil.put(c, "type", type.name());
        IDataUtil.put(c, "systemGenerated", "true");
        IDataUtil.put(c, "enabled", "true");
        c.destroy();
        try {
            ConnectionAlias alias = ConnectionAlias.createConnectionAlias(type, data);
            _aliases.put(name, alias);
            return true;
        } catch (Exception e) {
            JournalLogger.logError(15, 153, new String[] { name, e.toString() });
            return false;
        }
    }

    private synchronized void store() throws MessagingSubsystemException {
        _io.storeMessagingConfiguration(getSortedConnectionAliases(), _defaultAlias);
    }

    private synchronized ConnectionAlias[] getSortedConnectionAliases() {
        ConnectionAlias[] a = _aliases.values().toArray(new ConnectionAlias[_aliases.size()]);
        // Sorts by the natural order of ConnectionAlias. Only the copy is sorted, so the map keeps
        // its load order.
        Arrays.sort(a);
        return a;
    }

    // ------------------------------------------------------------------ life cycle

    /** Starts the connections of the enabled aliases; a failure is logged and remembered. */
    public void startup() {
        // Works on a snapshot, so the lock is not held while connections start.
        ConnectionAlias[] aliases = getSortedConnectionAliases();
        for (int i = 0; i < aliases.length; i++) {
            if (aliases[i].isEnabled()) {
                startConnectionAlias(aliases[i]);
            }
        }
    }

    private boolean startConnectionAlias(ConnectionAlias alias) {
        try {
            alias.startConnection();
            // A success clears the error and the failed-attempt count left by earlier starts.
            alias.setLastError(null);
            alias.setFailedAttempts(0);
            return true;
        } catch (Throwable t) {
            alias.setLastError(t);
            // Throwable is caught so that one alias failing, even with an Error, does not stop the
            // others. The count is one more than getFailedAttempts(t) reports.
            alias.setFailedAttempts(alias.getFailedAttempts(t) + 1);
            JournalLogger.logError(16, 153, new String[] { alias.getName(), t.toString() });
            return false;
        }
    }

    /** Stops every alias when the server shuts down. */
    public void shutdown() {
        ConnectionAlias[] aliases = getSortedConnectionAliases();
        for (int i = 0; i < aliases.length; i++) {
            // Each alias is stopped in its own try, so one failure does not leave the rest
            // running.
            try {
                aliases[i].shutdown();
            } catch (Throwable t) {
                JournalLogger.logError(17, 153, aliases[i].getName(), t.toString());
            }
        }
    }

    // ------------------------------------------------------------------ lookups

    /** The alias of the given name; an error when there is none. */
    public synchronized ConnectionAlias getConnectionAlias(String name) throws MessagingSubsystemException {
        ConnectionAlias alias = name == null ? null : _aliases.get(name);
        if (alias == null) {
            throw new MessagingSubsystemException(MessagingBundle.NO_ALIAS_FOUND, String.valueOf(name));
        }
        return alias;
    }

    public synchronized ConnectionAlias getConnectionAliasOrNull(String name) {
        return name == null ? null : _aliases.get(name);
    }

    public synchronized boolean doesConnectionAliasExist(String name) {
        return name != null && _aliases.containsKey(name);
    }

    /** The names of all aliases, sorted. */
    public String[] getConnectionAliasList() {
        ConnectionAlias[] aliases = getSortedConnectionAliases();
        String[] names = new String[aliases.length];
        for (int i = 0; i < aliases.length; i++) {
            names[i] = aliases[i].getName();
        }
        return names;
    }

    /**
     * The default connection alias; null when none is set. A default naming an alias that no
     * longer exists is an error.
     */
    public synchronized ConnectionAlias getDefaultConnectionAlias() throws MessagingSubsystemException {
        if (_defaultAlias == null) {
            return null;
        }
        ConnectionAlias alias = _aliases.get(_defaultAlias);
        if (alias == null) {
            throw new MessagingSubsystemException(MessagingBundle.NO_ALIAS_FOUND, _defaultAlias);
        }
        return alias;
    }

    public synchronized String getDefaultConnectionAliasName() {
        return _defaultAlias;
    }

    /** Makes the named alias the default one and stores the configuration. */
    public void setDefaultConnectionAlias(String name) throws MessagingSubsystemException {
        // Throws for an unknown name before anything is changed or stored.
        getConnectionAlias(name);
        synchronized (this) {
            _defaultAlias = name;
        }
        // Stores outside this lock; store synchronizes itself.
        store();
    }

    public ConnectionAlias.TYPE getAliasType(String name) throws MessagingSubsystemException {
        return getConnectionAlias(name).getType();
    }

    /**
     * The messaging realm alias of the given name, or null when it is of another type; an
     * error when there is none.
     */
    public synchronized UMConnectionAlias getUMConnectionAlias(String name) throws MessagingSubsystemException {
        ConnectionAlias alias = getConnectionAlias(name);
        // An existing alias of another type yields null, while a missing name throws.
        return alias instanceof UMConnectionAlias ? (UMConnectionAlias) alias : null;
    }

    // ------------------------------------------------------------------ quiesce

    public QuiesceAssetHandlerReport quiesceConnectionAliases() {
        ResourceBundle bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
        QuiesceAssetHandlerReport report = new QuiesceAssetHandlerReport(AssetType.WM_MESSAGING_ALIAS, bundle.getString("145.800"));
        ConnectionAlias[] aliases = getSortedConnectionAliases();
        for (int i = 0; i < aliases.length; i++) {
            // The local alias keeps running while the server is quiesced.
            if (aliases[i].getType().equals(ConnectionAlias.TYPE.LOCAL)) {
                continue;
            }
            try {
                // Disabled in memory only; the stored configuration keeps the enabled flags that
                // resumeConnectionAliases reads.
                aliases[i].setEnabled(false);
                aliases[i].stopConnection();
            } catch (Throwable t) {
                // A failure is reported, and the loop goes on with the next alias.
                report.addFailedAsset(new Asset(aliases[i].getName(), AssetType.WM_MESSAGING_ALIAS));
            }
        }
        return report;
    }

    /** Starts again the aliases that the stored configuration has enabled. */
    public QuiesceAssetHandlerReport resumeConnectionAliases() {
        ResourceBundle bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
        QuiesceAssetHandlerReport report = new QuiesceAssetHandlerReport(AssetType.WM_MESSAGING_ALIAS, bundle.getString("145.801"));
        // Reads the stored configuration rather than the in-memory flags that quiescing cleared,
        // so aliases disabled in the stored file stay stopped.
        IData[] stored = new ConfigurationIO(Server.getHomeDir()).getAliasesData();
        List<String> enabled = new ArrayList<String>();
        for (int i = 0; stored != null && i < stored.length; i++) {
            IDataCursor c = stored[i].getCursor();
            // A missing enabled flag counts as disabled.
            if (IDataUtil.getBoolean(c, "enabled", false)) {
                enabled.add(IDataUtil.getString(c, "aliasName"));
            }
            c.destroy();
        }
        for (String name : enabled) {
            ConnectionAlias alias = getConnectionAliasOrNull(name);
            if (alias == null) {
                // A name enabled in the file but unknown in memory is reported as failed.
                report.addFailedAsset(new Asset(name, AssetType.WM_MESSAGING_ALIAS));
                continue;
            }
            // An alias that is already enabled and connected is left alone.
            if (!alias.isEnabled() || !alias.isConnected()) {
                alias.setEnabled(true);
                if (!startConnectionAlias(alias)) {
                    // A failed start leaves the alias disabled again.
                    alias.setEnabled(false);
                    report.addFailedAsset(new Asset(name, AssetType.WM_MESSAGING_ALIAS));
                }
            }
        }
        return report;
    }
}
