package com.wm.app.b2b.server;

import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.quiesce.handlers.PortQuiesceHandler;
import com.wm.app.b2b.server.resources.ServerExceptionBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedException;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * ListenerAdmin is the static class that encapsulates the process of
 * administering Listener objects.
 * <p>
 * ListenerAdmin acts as a 'super' ListenerManager by managing all Listeners
 * and ListenerFactories on a per-package basis using ListenerManager
 * objects.
 *
 * @see com.wm.app.b2b.server.ListenerManager
 * @see com.wm.app.b2b.server.ServerListenerIf
 * @see com.wm.app.b2b.server.ListenerFactory
 */
public class ListenerAdmin {
    static final boolean DEBUG = false;

    //
    // audit log category for port changes
    //
    private static final String PORTS = "PORTS";

    //
    // SUCCESS string for audit logging
    private static final String SUCCESS = "SUCCESS";

    /**
     * File name in each package directory which contains listener configuration
     * data. <code>listeners.cnf</code>.
     */
    public static final String LISTENERS_CNF = "listeners.cnf";
    // flag for initialization
    static boolean Initialized = false;

    /**
     * Wm property representing the name of the primary listener. Its value is
     * of the form <code>listenerKey@pkgName</code>
     */
    static public final String PRIMARY_LISTENER_PROPERTY = "watt.net.primaryListener";

    /**
     * Wm property representing the primary HTTP port number
     */
    static public final String PRIMARY_HTTP_LISTENER_PROPERTY = "watt.server.port";

    /**
     * Wm property representing the address on the primary HTTP port is bound.
     */
    static public final String PRIMARY_HTTP_LISTENER_BINDING_ADDRESS_PROPERTY = "watt.server.bindingAddress";

    /**
     * Wm property representing the primary HTTPS port number
     */
    static public final String PRIMARY_HTTPS_LISTENER_PROPERTY = "watt.server.securePort";

    // specifies the primary listener for all of webMethods
    static ServerListenerIf PrimaryListener = null;

    // port handler that supports quiesce mode properly
    static PortQuiesceHandler portHandler = null;

    // quiesce manager instance
    static QuiesceModeManager quiesceManager = null;

    // hash of ListenerManager objects hashed by package
    static Hashtable<String, ListenerManager> Managers = null;

    /**
     * Bootstrap the listener management system
     */
    public static void init() {
        // get a quiesce handler and the quiesce manager for initialization
        portHandler = new PortQuiesceHandler();
        // The handler is registered on every call, before the Initialized check, so repeated calls
        // register it again.
        quiesceManager = QuiesceModeManager.getInstance();

        // register our port handler as soon as possible
        quiesceManager.registerHandler(portHandler);

        // only do these resources once if necessary
        if (Initialized)
            return;

        // ListenerManager objects keyed by package name
        Managers = new Hashtable<String, ListenerManager>();
    }

    /**
     * Processes all listeners for an enabled package name.
     *
     * @param pkgName
     *            a String object package name
     * @see com.wm.app.b2b.server.ListenerManager#startListeners()
     */
    public static void processPackage(String pkgName) {
        // check inputs
        if (pkgName == null || pkgName.length() == 0) {
            return;
        }

        // get the package by name
        Package pkg = PackageManager.getPackage(pkgName);
        processPackage(pkg);
    }

    /**
     * Processes all listeners for an enabled package.
     *
     * @param pkg
     *            the Package object
     * @see com.wm.app.b2b.server.ListenerManager#startListeners()
     */
    static void processPackage(Package pkg) {
        // check inputs
        if (pkg == null) {
            return;
        }

        // Resolving the config file also creates the package config directory if it is missing,
        // even for a disabled package.
        File config = getListenerConfigFile(pkg.getName());
        // check on listeners.cnf for a bad config

        if (config.exists() && config.length() > 0 && !pkg.getState().isEnabled()) {
            // A non-empty listeners.cnf in a disabled package is logged, since those listeners
            // will not be started.
            JournalLogger.logDebugPlus(2, 14, 70, pkg.getName());
        }

        // verify listeners.cnf
        if (!config.exists()) {
            return;
        }

        // if the package is disabled, do not process the listeners
        if (!pkg.getState().isEnabled()) {
            // Disabled packages are skipped after the existence check, so they never get a manager
            // here.
            return;
        }

        // get any previously registered manager
        ListenerManager mgr = Managers.get(pkg.getName());
        // An existing manager is reused so reprocessing a package reloads its listeners instead of
        // creating a second manager.
        if (mgr == null) {
            mgr = new ListenerManager(pkg.getName());
        }

        // put the manager (maybe again)
        Managers.put(mgr.getName(), mgr);

        // set the config file location
        mgr.setConfigLocation(config);

        // load the listeners and factories
        mgr.load();

        // initiate startup
        mgr.startListeners();
    }

    /**
     * Removes the package and stops all of its Listeners.
     *
     * @param pkg
     *            the Package object
     * @see com.wm.app.b2b.server.ListenerManager#stopListeners()
     */
    static void removePackage(Package pkg) {
        if (pkg == null) {
            return;
        }
        removePackage(pkg.getName());
    } // end removePackage

    /**
     * Removes the package and stops all of its Listeners.
     *
     * @param pkgName
     *            a String object package name
     * @see com.wm.app.b2b.server.ListenerManager#stopListeners()
     */
    static void removePackage(String pkgName) {
        if (pkgName == null || pkgName.length() == 0)
            return;
        // if there is a manager, remove it and disconnect listeners
        if (Managers.containsKey(pkgName)) {
            // Removing before stopping means lookups no longer find this package's listeners while
            // they shut down.
            ListenerManager mgr = Managers.remove(pkgName);
            mgr.stopListeners();
        }
    } // end removePackage

    /**
     * Returns the ListenerManager for the specified package name.
     *
     * @param pkgName
     *            a String object package name
     * @return the ListenerManager object
     */
    public static ListenerManager getListenerManager(String pkgName) {
        // Lookup has a side effect: an unknown package gets a new manager that is stored and
        // loaded from its listeners.cnf, even when that file does not exist.
        ListenerManager mgr = Managers.get(pkgName);
        if (mgr == null) {
            mgr = new ListenerManager(pkgName);
            // set config location
            mgr.setConfigLocation(getListenerConfigFile(pkgName));
            // put this in our hashtable
            Managers.put(mgr.getName(), mgr);
            // attempt to load
            mgr.load();
        } // end if
        return mgr;
    }

    /**
     * This only called by the bootstrap sequence in Server. It only bootstraps
     * the initial server listener created by the bootstrap environment so that
     * it can register itself and be properly saved later when requested.
     */
    public static void bootstrapListener(ServerListenerIf listener) {
        // drop this listener into the manager for 'WmRoot'
        ListenerManager mgr = Managers.get("WmRoot");
        // The bootstrap listener always belongs to WmRoot; its manager is created and loaded on
        // first use so the listener can be saved with that package.
        if (mgr == null) {
            mgr = new ListenerManager("WmRoot");
            mgr.setConfigLocation(getListenerConfigFile("WmRoot"));
            Managers.put(mgr.getName(), mgr);
            mgr.load();
        }
        mgr.bootstrapListener(listener);
    }

    /**
     * Registers the specified ServerListener against the specified package.
     *
     * @param listener
     *            the ServerListenerIf object to register
     * @param pkgName
     *            a String object name of the package
     */
    public static void registerListener(ServerListenerIf listener, String pkgName) throws Exception {
        if (pkgName == null) {
            throw new LocalizedException(ServerExceptionBundle.class, ServerExceptionBundle.NO_PKGNAME_SPECIFIED, "");
        }

        // get the package by name
        Package pkg = PackageManager.getPackage(pkgName);
        registerListener(listener, pkg);
    }

    /**
     * Registers the specified ServerListener against the specified package.
     *
     * @param listener
     *            the ServerListenerIf object to register
     * @param pkg
     *            the Package object to register under
     */
    public static void registerListener(ServerListenerIf listener, Package pkg) throws Exception {
        if (listener == null) {
            throw new LocalizedException(ServerExceptionBundle.class, ServerExceptionBundle.NO_LISTENER_SPECIFIED, "");
        }
        if (pkg == null) {
            throw new LocalizedException(ServerExceptionBundle.class, ServerExceptionBundle.NO_PKG_SPECIFIED, "");
        }
        JournalLogger.logDebugPlus(3, 15, 70, listener.getKey());

        // verify alias
        boolean uniqueAlias = ListenerAdmin.isUniqueAlias(listener.getPortAlias(), listener);
        // A listener whose alias is already used by another listener is not registered; only a
        // warning is logged and no exception is thrown.
        if (uniqueAlias) {

            ListenerManager mgr = Managers.get(pkg.getName());
            // The manager is loaded before the listener is registered, so the new listener is
            // added to the configuration already on disk.
            if (mgr == null) {
                mgr = new ListenerManager(pkg.getName());
                mgr.setConfigLocation(getListenerConfigFile(pkg.getName()));
                Managers.put(mgr.getName(), mgr);
                mgr.load();
            }

            // register the listener
            mgr.registerListener(listener);

            // finally,if there is no primary listener for the server and this
            // is a HTTP protocol listener, make it primary
            if (PrimaryListener == null && listener.getProtocol().toLowerCase().indexOf("http") != -1)
                setPrimaryListener(listener);
        } else {
            // note that there is an invalid alias
            JournalLogger.logWarning(30, 70,
                    new Object[] { listener.getProtocol(), listener.getPort(), listener.getPortAlias() });
        }
    }

    /**
     * Retrieves the ServerListener object by key.
     *
     * @param key
     *            the String key of the listener to retrieve from cache
     * @return the ServerListenerIf object, null if not found
     */
    public static ServerListenerIf getListener(String key) {
        if (key == null) {
            return null;
        }

        // return the server listener
        ListenerManager mgr = getManagerByEnabledListener(key);
        ServerListenerIf listener = null;
        if (mgr != null) {
            listener = mgr.getListener(key);
        }
        return listener;
    }

    /**
     * Retrieves the ServerListener object by key and package name.
     *
     * @param key
     *            the String key of the listener to retrieve from cache
     * @param pkgName
     *            a String object package name
     * @return the ServerListenerIf object, null if not found
     */
    public static ServerListenerIf getListener(String key, String pkgName) {
        if (key == null) {
            return null;
        }
        ListenerManager mgr = Managers.get(pkgName);
        if (mgr == null) {
            return null;
        }
        return mgr.getListener(key);
    }

    /**
     * Retrieves the ServerListener object by alias.
     *
     * @param portAliasName
     *            a String object name of port alias
     * @return the ServerListenerIf object, null if not found
     */
    public static ServerListenerIf getListenerByAlias(String portAliasName) {
        ServerListenerIf aliasListener = null;
        if (portAliasName == null) {
            return null;
        }

        ServerListenerIf[] listeners = listListeners();
        if (listeners == null) {
            return null;
        }
        for (ServerListenerIf listener : listeners) {
            if (portAliasName.equals(listener.getPortAlias())) {
                aliasListener = listener;
                break;
            }
        } // end-for
        return aliasListener;
    } // end getListenerByAlias

    /**
     * Saves the listener configuration under the specified package. In quiesce
     * mode only the given listener is saved.
     * 
     * @param listener
     *            the ServerListenerIf object
     */
    public static void updateListener(ServerListenerIf listener, String pkgName) {
        if (listener == null) {
            return;
        }
        if (pkgName == null) {
            JournalLogger.logDebugPlus(2, 19, 70, listener.getKey(),
                    "No package name specified");
        }
        Package pkg = PackageManager.getPackage(pkgName);
        updateListener(listener, pkg);
    }

    /**
     * Saves the listener configuration under the specified package. In quiesce
     * mode only the given listener is saved.
     * 
     * @param listener
     *            the ServerListenerIf object
     */
    public static void updateListener(ServerListenerIf listener, Package pkg) {
        if (listener == null) {
            return;
        }
        if (pkg == null) {
            JournalLogger.logDebugPlus(2, 19, 70, listener.getKey(),
                    "No package name specified");
            return;
        }
        ListenerManager mgr = Managers.get(pkg.getName());

        // if we are in quiesce mode, save only this particular listener,
        // otherwise save the whole configuration of the package
        boolean success = false;
        if (quiesceManager.isQuiesceMode()) {
            // In quiesce mode only this listener is written; otherwise the whole package
            // configuration is saved. mgr is null if the package has no manager, which throws
            // here.
            if (mgr.save(listener)) {
                success = true;
            }
        } // end-if (special case)
        else if (mgr.save()) {
            success = true;
        }

        // if there is a failure, log it now
        if (!success) {
            JournalLogger.logDebugPlus(2, 9, 70, listener.getKey());
        }
    }

    /**
     * Re-register a listener by first unregistering the old listener and then
     * registering a new one under the new package. The portAccess from the old
     * listener is transfered to the new listener.
     *
     * @param oldListener
     *            ServerListenerIf old listener
     * @param oldPkg
     *            String old package name
     * @param newListener
     *            ServerListenerIf new listener
     * @param newPkg
     *            String new package name
     */
    public static void reregisterListener(ServerListenerIf oldListener, String oldPkg, ServerListenerIf newListener,
            String newPkg) throws Exception {
        // get old/new keys for convenience
        String oldKey = oldListener.getKey();
        String newKey = newListener.getKey();

        // transfer portAccess
        ListenerManager mgr = Managers.get(oldPkg);
        // Port access is read before unregistering, because unregistering may drop it from the old
        // manager.
        Values portAccess = mgr.getPortAccess(oldKey);

        // unregister the old one and register the new one.
        ListenerAdmin.unregisterListener(oldKey, oldPkg);
        ListenerAdmin.registerListener(newListener, newPkg);

        // set to the new key
        if (!oldKey.equals(newKey))
            portAccess.put("key", newKey);

        // Port access is saved to and cached in the manager of the new package, which may differ
        // from the old one.
        mgr = Managers.get(newPkg);
        mgr.saveSvcAccess(portAccess);
        mgr.cacheSvcAccessForListener(portAccess);
    }

    /**
     * Unregisters a ServerListener specified by its string key under the
     * specified package name.
     *
     * @param key
     *            the String key of the listener
     * @param pkgName
     *            a String object package name
     */
    public static void unregisterListener(String key, String pkgName) throws Exception {
        if (key == null) {
            throw new LocalizedException(ServerExceptionBundle.class, ServerExceptionBundle.NO_LISTENER_SPECIFIED, "");
        }
        if (pkgName == null) {
            throw new LocalizedException(ServerExceptionBundle.class, ServerExceptionBundle.NO_PKG_SPECIFIED, "");
        }
        ListenerManager mgr = Managers.get(pkgName);
        if (mgr != null) {
            mgr.unregisterListener(key);
        }
    }

    /**
     * Unregisters a ServerListener specified by its instance object under the
     * specified package name.
     *
     * @param listener
     *            the ServerListenerIf instance object
     * @param pkgName
     *            a String object package name
     */
    public static void unregisterListener(ServerListenerIf listener, String pkgName) throws Exception {
        if (listener == null) {
            return;
        }
        unregisterListener(listener.getKey(), pkgName);
    }

    /**
     * Unregisters a ServerListener specified by its instance object under the
     * specified package name.
     *
     * @param listener
     *            the ServerListenerIf instance object
     * @param pkg
     *            the Package object
     */
    public static void unregisterListener(ServerListenerIf listener, Package pkg) throws Exception {
        if (listener == null) {
            throw new LocalizedException(ServerExceptionBundle.class, ServerExceptionBundle.NO_LISTENER_SPECIFIED, "");
        }
        if (pkg == null) {
            throw new LocalizedException(ServerExceptionBundle.class, ServerExceptionBundle.NO_PKG_SPECIFIED, "");
        }
        unregisterListener(listener.getKey(), pkg.getName());
    }

    /**
     * Retrieves a list of ServerListener objects registered with the server.
     *
     * @return an array of ServerListenerIf objects
     */
    public static ServerListenerIf[] listListeners() {
        return ListenerAdmin.listListeners(null);
    }

    /**
     * Retrieves a list of ServerListener objects registered with the server.
     *
     * @param listenerType
     *            a String object listener type, null for all listeners
     * @return an array of ServerListenerIf objects
     */
    public static ServerListenerIf[] listListeners(String listenerType) {
        // Returns null rather than an empty array when nothing is registered; callers check for
        // null.
        if (Managers.size() == 0) {
            return null;
        }
        Vector<ServerListenerIf> v = new Vector<ServerListenerIf>();
        for (Enumeration<ListenerManager> e = Managers.elements(); e.hasMoreElements();) {
            ListenerManager mgr = e.nextElement();
            ServerListenerIf[] list = mgr.listListeners();
            if (list != null && list.length > 0) {
                for (int i = 0; i < list.length; i++) {
                    if (listenerType != null) {
                        // check on the filter
                        if (ListenerAdmin.isListenerType(list[i], listenerType)) {
                            // it is the filtered type
                            v.addElement(list[i]);
                        } // end if
                    } else {
                        v.addElement(list[i]);
                    } // end if
                }
            }
        } // end-for
        if (v.size() == 0) {
            return null;
        }
        ServerListenerIf[] list = new ServerListenerIf[v.size()];
        v.copyInto(list);
        return list;
    }

    public static boolean isUniqueAlias(String alias, ServerListenerIf itself) {
        ServerListenerIf[] listeners = ListenerAdmin.listListeners();
        // A null, blank or whitespace-only alias, or no listeners at all, always counts as unique.
        if (alias == null || alias.trim().length() == 0 || listeners == null || listeners.length == 0)
            return true;
        for (int i = 0; i < listeners.length; i++) {
            // A listener is skipped as itself when it is the same object, or matches in key,
            // package and protocol; with itself null every listener is compared. The alias is
            // trimmed for comparison but stored aliases are not.
            if ((itself == null)
                    || (itself != listeners[i] && !(itself.getKey().equals(listeners[i].getKey())
                            && itself.getPackage().equals(listeners[i].getPackage())
                            && itself.getProtocol().equals(listeners[i].getProtocol())))) {
                // another listener already uses this alias
                if (alias.trim().equals(listeners[i].getPortAlias()))
                    return false;
            }
        }
        return true;
    } // end-isUniqueAlias

    /**
     * Registers the specified listener factory under a package.
     *
     * @param fac
     *            the ListenerFactory instance object
     * @param pkgName
     *            a String object package name
     */
    public static void registerFactory(ListenerFactory fac, String pkgName) throws Exception {
        if (pkgName == null) {
            throw new LocalizedException(ServerExceptionBundle.class, ServerExceptionBundle.NO_PKGNAME_SPECIFIED, "");
        }

        // get the package by name
        Package pkg = PackageManager.getPackage(pkgName);
        registerFactory(fac, pkg);
    }

    /**
     * Registers the specified listener factory under a package.
     *
     * @param fac
     *            the ListenerFactory instance object
     * @param pkg
     *            the Package object
     */
    public static void registerFactory(ListenerFactory fac, Package pkg) throws Exception {
        if (fac == null) {
            throw new LocalizedException(ServerExceptionBundle.class, ServerExceptionBundle.NO_LISTENER_FACT_SPECIFIED,
                    "");
        }
        if (pkg == null) {
            throw new LocalizedException(ServerExceptionBundle.class, ServerExceptionBundle.NO_PKG_SPECIFIED, "");
        }

        // make sure it has not been registered already. An individual factory
        // can only be registed from on location
        ListenerManager mgr = getManagerByFactory(fac.getKey());
        // A factory key may be registered in only one package; a second registration throws with
        // the owning package name.
        if (mgr != null) {
            Object[] args = { fac.getKey(), mgr.getName() };
            throw new LocalizedException(ServerExceptionBundle.class, ServerExceptionBundle.LISTENER_FACT_REGED, "",
                    args);
        }

        JournalLogger.logDebugPlus(3, 16, 70, fac.getName());

        // put the factory into the required location
        mgr = Managers.get(pkg.getName());
        if (mgr == null) {
            mgr = new ListenerManager(pkg.getName());
            File config = getListenerConfigFile(pkg.getName());
            mgr.setConfigLocation(config);
            Managers.put(mgr.getName(), mgr);
            // For a new manager the factory is registered before load, so the listeners in
            // listeners.cnf that need this factory can be created.
            mgr.registerFactory(fac);
            mgr.load();
        } else {
            mgr.registerFactory(fac);
        }
    }

    /**
     * Unregisters the listener factory by key.
     *
     * @param key
     *            the String key to unregister.
     */
    public static void unregisterFactory(String key) {
        if (key == null)
            return;
        // The manager that holds the factory is found by the factory key.
        ListenerManager mgr = getManagerByFactory(key);
        if (mgr != null) {
            mgr.unregisterFactory(key);
        } // end if
    }

    /**
     * Unregisters the listener factory by instance object.
     *
     * @param fac
     *            the ListenerFactory object to unregister
     */
    public static void unregisterFactory(ListenerFactory fac) {
        if (fac == null) {
            return;
        }
        // The factory key is passed on, as used at registration.
        unregisterFactory(fac.getKey());
    }

    /**
     * Returns the ListenerFactory registered under the specified key in the
     * server.
     *
     * @param key
     *            the String name to search for
     * @return the factory object, null if not registered
     */
    public static ListenerFactory getFactory(String key) {
        if (key == null) {
            return null;
        }
        // map an HTTPS key to the matching HTTP factory key
        if (key.endsWith("HTTPS")) {
            // Dropping the final character maps a key ending in HTTPS to the matching HTTP key,
            // e.g. "xHTTPS" becomes "xHTTP".
            key = key.substring(0, key.length() - 1);
        }
        ListenerManager mgr = getManagerByFactory(key);
        if (mgr == null) {
            return null;
        }
        return mgr.getFactory(key);
    }

    /**
     * Returns a list of registered ListenerFactory objects.
     *
     * @return the factory object array
     */
    public static ListenerFactory[] listFactories() {
        if (Managers.size() == 0) {
            return null;
        }
        Vector<ListenerFactory> v = new Vector<ListenerFactory>();
        for (Enumeration<ListenerManager> e = Managers.elements(); e.hasMoreElements();) {
            ListenerManager mgr = e.nextElement();
            ListenerFactory[] list = mgr.listFactories();
            if (list != null && list.length > 0) {
                for (int i = 0; i < list.length; i++)
                    v.addElement(list[i]);
            }
        } // end-for
        if (v.size() == 0) {
            return null;
        }
        // need to sort these
        Collections.sort(v, new ListenerFactoryComparator());
        ListenerFactory[] list = new ListenerFactory[v.size()];
        v.copyInto(list);
        return list;
    }

    /**
     * Called from the Server framework when it is ready to accept requests from
     * the primary port. If no primary listener is configured, the first HTTP
     * listener found becomes the primary listener.
     */
    public static boolean isReady() {
        // in quiesce mode, a listening quiesce port is enough
        if (quiesceManager.isQuiesceMode()) {
            // In quiesce mode the server is ready once the quiesce port listener is enabled and
            // listening; otherwise the normal primary checks follow.
            ServerListenerIf listener = getListener(quiesceManager.getQuiescePort());
            if (listener != null && listener.isEnabled() && listener.isListening()) {
                return true;
            }
        }

        // check on primary listener
        String s = Config.getProperty(PRIMARY_LISTENER_PROPERTY);
        if (s != null) {
            // The property has the form key@package; lastIndexOf keeps any @ inside the key, e.g.
            // "HTTPListener@5555@WmRoot" gives key "HTTPListener@5555" and package "WmRoot". A
            // value without @ gives an empty key, which resolves to no listener.
            String pkgName = s.substring(s.lastIndexOf("@") + 1);
            String key = s.substring(0, Math.max(s.lastIndexOf("@"), 0));
            PrimaryListener = ListenerAdmin.getListener(key, pkgName);
            if (PrimaryListener != null) {
                return PrimaryListener != null && PrimaryListener.isListening();
            }
            // A primary listener that no longer resolves is dropped from the configuration, and
            // the server falls back to searching for a new one below.
            Config.getProperties().remove(PRIMARY_LISTENER_PROPERTY);
            try {
                // Failure to persist is ignored; the property is still removed in memory.
                Server.saveConfiguration();
            } catch (IOException ioe) {
            }
        } // end-if (has primary listener)

        // attempt to find a primary, if there is one
        ServerListenerIf[] listeners = listListeners();
        if (listeners == null || listeners.length == 0) {
            return false;
        } else {
            for (int i = 0; i < listeners.length; i++) {
                try {
                    // Any protocol containing "http" qualifies, so HTTPS listeners are candidates
                    // too.
                    if (listeners[i].getProtocol().toLowerCase().indexOf("http") == -1) {
                        continue;
                    }
                    // If setPrimaryListener rejects the listener, the exception is swallowed and
                    // the next HTTP listener is tried.
                    setPrimaryListener(listeners[i]);
                    return true;
                } catch (Exception e) {
                    // NOP
                }
            } // end-for
        } // end-if
        return false;
    }

    /**
     * Return primary status of the specified listener using key to object
     * comparison.
     *
     * @param listener
     *            the ServerListenerIf object
     * @return true if the listener is the primary listener
     */
    public static boolean isPrimaryListener(ServerListenerIf listener) {
        if (listener == null || (PrimaryListener == null)) {
            return false;
        }
        // Primary status compares key and package, not object identity, so a reloaded instance of
        // the same listener is still primary.
        return listener.getKey().equals(PrimaryListener.getKey())
                && listener.getPackage().equals(PrimaryListener.getPackage());
    }

    /**
     * Retrieve the primary listener.
     *
     * @return the ServerListenerIf object
     */
    public static ServerListenerIf getPrimaryListener() {
        return PrimaryListener;
    }

    /**
     * Retrieve the primary listener key.
     *
     * @return the String primary listener key
     */
    public static String getPrimaryListenerKey() {
        if (PrimaryListener != null)
            return PrimaryListener.getKey();
        // Without a resolved primary, the raw key@package property value is returned rather than a
        // bare key.
        return Config.getProperty(PRIMARY_LISTENER_PROPERTY);
    }

    /**
     * Set the primary listener.
     *
     * @param listener
     *            the ServerListenerIf object
     */
    public static void setPrimaryListener(ServerListenerIf listener) throws Exception {
        //first, check on the port number
        validatePortForPrimary(listener);
        // save-off the port
        PrimaryListener = listener;
        // set it into the Config properties
        if (AuditLogManager.isSecurityLogEnabled()) {
            // The change is audit logged only when the value differs, ignoring case.
            String oldValue = Config.getProperty(PRIMARY_LISTENER_PROPERTY);
            String newValue = buildListenerPropertyValue(PrimaryListener);
            if (!newValue.equalsIgnoreCase(oldValue)) {
                AuditLogManager.securityLog(PORTS, "68", SUCCESS, new Object[] { newValue, oldValue });
            }
        }
        Config.setProperty(PRIMARY_LISTENER_PROPERTY, buildListenerPropertyValue(PrimaryListener));

        // and register it as the primary port if this is true
        String protocol = listener.getProtocol().toLowerCase();
        String port = Integer.toString(listener.getPort());
        if (protocol.equals("http")) {
            Config.setProperty(PRIMARY_HTTP_LISTENER_PROPERTY, port);
            // An HTTP primary clears the secure port property; an HTTPS primary sets both the HTTP
            // and secure port properties to its port.
            Config.setProperty(PRIMARY_HTTPS_LISTENER_PROPERTY, null);
        } else if (protocol.equals("https")) {
            Config.setProperty(PRIMARY_HTTP_LISTENER_PROPERTY, port);
            Config.setProperty(PRIMARY_HTTPS_LISTENER_PROPERTY, port);
        } // end-if
          // an empty or whitespace-only bind address clears the property
        Values listenerProps = listener.getProperties();
        String bindAddress = listenerProps.getString("bindAddress");
        if (bindAddress == null || bindAddress.trim().length() == 0)
            Config.setProperty(PRIMARY_HTTP_LISTENER_BINDING_ADDRESS_PROPERTY, null);
        else
            Config.setProperty(PRIMARY_HTTP_LISTENER_BINDING_ADDRESS_PROPERTY, bindAddress);

        // need to update the server.cnf
        try {
            // Failure to write server.cnf is ignored; the new primary still applies in memory for
            // this run.
            Server.saveConfiguration();
        } catch (IOException ioe) {
            // squelch exception
        }
    }

    /**
     * Validates if the specified listener can be set to primary. This method
     * performs a series of enablement checks against the given listener. These
     * checks are based on the following requirements: <br>
     * 1. Package where the listener originates from must be WmRoot <br>
     * 2. Listener must be enabled <br>
     * 3. Protocol must be HTTP or HTTPS <br>
     * 4. Listener Binding Type/Listener Type must be Regular
     * 
     * @param listener
     *            the ServerListenerIf object to check
     * @return true if listener can be set to primary, otherwise an Exception
     *         will be thrown.
     * @throws Exception
     *             if a requirement is not met
     */
    public static boolean validatePortForPrimary(ServerListenerIf listener) throws Exception {
        String pkgName = listener.getPackage();
        boolean isEnabled = listener.isEnabled();
        String protocol = listener.getProtocol();
        Values listenerProps = listener.getProperties();
        String listenerType = listenerProps.getString("listenerType");
        // Checks run in order: package WmRoot, enabled, protocol starting with uppercase "HTTP",
        // then listener type "Regular". A missing listenerType throws NullPointerException.
        if (pkgName != null && pkgName.equals("WmRoot")) {
            if (!isEnabled) {
                throw new LocalizedException(ServerExceptionBundle.class,
                        ServerExceptionBundle.PRIMARY_LISTENER_ENABLED, "");
            } else if (!protocol.startsWith("HTTP")) {
                throw new LocalizedException(ServerExceptionBundle.class,
                        ServerExceptionBundle.PRIMARY_LISTENER_PROTOCOL, "");
            } else if (!listenerType.equals("Regular")) {
                throw new LocalizedException(ServerExceptionBundle.class,
                        ServerExceptionBundle.PRIMARY_LISTENER_TYPE, "");
            } else {
                return true;
            }
        } else {
            throw new LocalizedException(ServerExceptionBundle.class,
                    ServerExceptionBundle.PRIMARY_LISTENER_PKG_WMROOT, "");
        }
    }

    /**
     * Retrieve the primary listener property value.
     *
     * @return the String representing the listener port value
     */
    public static String getPrimaryListenerPropertyValue() {
        return Config.getProperty(PRIMARY_LISTENER_PROPERTY);
    }

    /**
     * Build the listener property value.
     *
     * @param listener
     *            the ServerListenerIf instance object
     */
    static String buildListenerPropertyValue(ServerListenerIf listener) {
        if (listener == null) {
            return "";
        }
        // Produces key@package, the form parsed back in isReady.
        return listener.getKey() + "@" + listener.getPackage();
    }

    /**
     * Called immediately before the server shutdown takes place. This gives
     * initial capabilities to stop taking certain requests early on in the
     * process.
     */
    public static void preShutdown() {
        JournalLogger.logDebug(29, 70);
        for (Enumeration<ListenerManager> e = Managers.elements(); e.hasMoreElements();) {
            ListenerManager mgr = e.nextElement();
            mgr.preShutdown();
        }
    }

    /**
     * Called during server shutdown.
     */
    public static void shutdown() {
        for (Enumeration<ListenerManager> e = Managers.elements(); e.hasMoreElements();) {
            ListenerManager mgr = e.nextElement();
            mgr.stopListeners();
        }
        // nullify any port as primary
        PrimaryListener = null;
        // set the flag false
        Initialized = false;
    }

    /**
     * Retrieves the ListenerManager specified to manage a particular factory
     * key.
     *
     * @param facKey
     *            the String name of the listener factory
     * @return the ListenerManager object
     */
    static ListenerManager getManagerByFactory(String facKey) {
        if (facKey == null) {
            return null;
        }
        ListenerManager mgr;
        Enumeration<ListenerManager> e = Managers.elements();
        while (e.hasMoreElements()) {
            mgr = e.nextElement();
            if (mgr.getFactory(facKey) != null) {
                return mgr;
            }
        } // end-while
        return null;
    } // end getManagerByFactory

    /**
     * Retrieves the ListenerManager specified to manage a particular listener
     * key.
     *
     * @param listenerKey
     *            the String name of the listener object
     * @return the ListenerManager object
     */
    public static ListenerManager getManagerByListener(String listenerKey) {
        return _getManagerByListener(listenerKey, false);
    }

    /**
     * Retrieves the ListenerManager specified to manage a particular listener
     * key if and only if the listener is enabled.
     *
     * @param listenerKey
     *            the String name of the listener object
     * @return the ListenerManager object
     */
    public static ListenerManager getManagerByEnabledListener(String listenerKey) {
        return _getManagerByListener(listenerKey, true);
    }

    private static ListenerManager _getManagerByListener(String listenerKey, boolean enabledOnly) {
        if (listenerKey == null) {
            return null;
        }
        ListenerManager mgr;
        ServerListenerIf listener;
        Enumeration<ListenerManager> e = Managers.elements();
        while (e.hasMoreElements()) {
            mgr = e.nextElement();
            listener = mgr.getListener(listenerKey);
            if (listener != null) {
                // With enabledOnly, a disabled match is skipped and later managers are still
                // searched for an enabled listener with the same key.
                if (!enabledOnly || (enabledOnly && listener.isEnabled())) {
                    return mgr;
                }
            }
        }
        return null;
    }

    /**
     * Utility method that checks the listener type, ignoring case.
     *
     * @param listener
     *            the ServerListenerIf object
     * @param type
     *            the String listener type to compare with
     * @return true if the listener is of the given type
     */
    public static boolean isListenerType(ServerListenerIf listener, String type) {
        if (listener != null && type != null) {
            Values props = listener.getProperties();
            // get the type
            String listenerType = (String) props.get("listenerType");
            // get the types for comparison
            if (type.equalsIgnoreCase(listenerType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Retrieves the listener configuration file located in the specified
     * package config directory, creating the directory if needed.
     */
    private static File getListenerConfigFile(String pkg) {
        File configDir = Server.getResources().getPackageConfigDir(pkg);
        // Only the last directory level is created; mkdir fails quietly if a parent is missing.
        if (!configDir.exists())
            configDir.mkdir();
        return new File(configDir, ListenerAdmin.LISTENERS_CNF);
    }

    /**
     * Standard debugging method.
     */
    private static void debug(String msg) {
        System.err.println("<ListenerAdmin>: " + msg);
    }

    /**
     * Get an array of all listeners in string format
     * 
     * @return returns the array of listener strings
     */
    private String[] getListnersAsStringArray() {
        // get the listeners
        ServerListenerIf[] listeners = ListenerAdmin.listListeners();
        if (listeners == null)
            return null;

        // fill out string array
        String[] assetList = new String[listeners.length];
        for (int i = 0; i < listeners.length; i++) {
            assetList[i] = getListnerID(listeners[i]);
        }

        //return the list
        return assetList;
    }

    /**
     * get the package name from a listener ID string
     * 
     * @param listener - format is packageName@listenerKey
     * @return returns the package name
     */
    private String getListnerPackage(String listener) {
        // This ID is package@key, the reverse of the key@package form used for the primary
        // listener property.
        return listener.substring(0, listener.indexOf('@'));
    }

    /**
     * get the key from a listener ID string
     * 
     * @param listener - format is packageName@listenerKey
     * @return returns the listener key
     */
    private String getListnerKey(String listener) {
        return listener.substring(listener.indexOf('@') + 1, listener.length());
    }

    /**
     * get the ID for a listener
     * 
     * @param listner the <code>ServerListenerIf</code> object
     * @return returns ID string (format packageName\@listenerKey)
     */
    private String getListnerID(ServerListenerIf listner) {
        if (null != listner) {
            // A null listener gives an empty string instead of an ID.
            return listner.getPackage() + "@" + listner.getKey();
        } else {
            return "";
        }
    }
} // end ListenerAdmin
