package com.wm.app.b2b.server.dispatcher.wmmessaging;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the Universal Messaging aliases from messaging.cnf without starting them, for users of
 * the aliases' settings that run before or apart from publish-subscribe (such as audit logging to
 * Universal Messaging). The aliases are read once and kept.
 */
public class UMConnectionAliasLoader {

    /**
     * Created on the first call to instance() and dropped by reset(); callers that kept the old
     * instance keep its aliases.
     */
    private static UMConnectionAliasLoader _instance;

    private final Map<String, UMConnectionAlias> _aliases = new HashMap<String, UMConnectionAlias>();

    private UMConnectionAliasLoader() {
        UMConnectionAlias[] loaded = new ConfigurationIO().loadUMMessagingConfiguration();
        // A null result from loadUMMessagingConfiguration leaves the map empty, so every lookup
        // falls through to the runtime configuration.
        for (int i = 0; loaded != null && i < loaded.length; i++) {
            // When two aliases share a name, the later one in the array replaces the earlier.
            _aliases.put(loaded[i].getName(), loaded[i]);
        }
    }

    public static synchronized UMConnectionAliasLoader instance() {
        if (_instance == null) {
            _instance = new UMConnectionAliasLoader();
        }
        return _instance;
    }

    /** Reads messaging.cnf again at the next {@link #instance()}. */
    public static synchronized void reset() {
        _instance = null;
    }

    /** The alias of the given name; the running alias when publish-subscribe has it. */
    public synchronized UMConnectionAlias getConnectionAlias(String name) {
        UMConnectionAlias alias = _aliases.get(name);
        if (alias == null) {
            try {
                // Only names missing from messaging.cnf are looked up here. Any Throwable from
                // this lookup gives null rather than reaching the caller.
                alias = com.wm.app.b2b.server.dispatcher.DispatchFacade.getRuntimeConfiguration().getUMConnectionAlias(name);
            } catch (Throwable t) {
                alias = null;
            }
        }
        return alias;
    }
}
