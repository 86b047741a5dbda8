package com.wm.app.b2b.server;

import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The listeners (ports) and listener factories of one package. The listeners are kept in the
 * package's config/listeners.cnf: "listeners" holds each listener's properties by key (with
 * "key", "pkg", "factoryKey", "enabled"...), "portAccess" the service access of each port by key.
 * A listener is made by the factory its "factoryKey" names; until that factory is registered
 * (by this or another package) its properties wait, and it is made and started when the
 * factory comes.
 */
public class ListenerManager extends Manager
{
    public static final String LISTENERS = "listeners";
    public static final String PORT_ACCESS = "portAccess";
    public static final String FACTORY_KEY = "factoryKey";
    static final String HANDLE_PREFIX = "wm.server.listener.";

    private final String name;
    private File configLocation;
    private boolean started;

    /**
     * A listener key is live (listeners) or waiting (pending), not both: create, bootstrapListener
     * and registerListener drop the waiting entry, and retire moves a live one back.
     */
    private final Hashtable<String, ServerListenerIf> listeners = new Hashtable<String, ServerListenerIf>();
    private final Hashtable<String, ListenerFactory> factories = new Hashtable<String, ListenerFactory>();
    /** Listener properties whose factory is not registered yet, by listener key. */
    private final Hashtable<String, Values> pending = new Hashtable<String, Values>();
    private final Hashtable<String, Values> portAccess = new Hashtable<String, Values>();

    public ListenerManager(String pkgName)
    {
        this.name = pkgName;
    }

    public String getName()
    {
        return name;
    }

    public void setConfigLocation(File f)
    {
        configLocation = f;
    }

    public File getConfigLocation()
    {
        return configLocation;
    }

    public void initialize()
    {
        _initialized = true;
    }

    // ---------------------------------------------------------------- load and save

    /**
     * Reads listeners.cnf: makes the listeners whose factory is known, keeps the others waiting,
     * and caches the port access settings. A missing file leaves the manager empty.
     */
    public synchronized boolean load()
    {
        // Without a location nothing is read and the manager is left uninitialized.
        if (configLocation == null)
            return false;
        Values v;
        try {
            v = _load(configLocation);
        } catch (IOException e) {
            JournalLogger.logError(9, 70, configLocation.getPath(), e.getMessage());
            return false;
        }
        initialize();
        // No file: initialized and empty, which counts as loaded.
        if (v == null)
            return true;

        Values ls = v.getValues(LISTENERS);
        if (ls != null) {
            for (Enumeration e = ls.elements(); e.hasMoreElements();) {
                Object o = e.nextElement();
                if (!(o instanceof Values))
                    continue;
                Values props = (Values) o;
                String key = props.getString("key");
                // Entries without a key are skipped; a key already live, such as a bootstrapped
                // listener, keeps the running listener and ignores the file.
                if (key == null || listeners.containsKey(key))
                    continue;
                // The owning package is always this one, whatever the file says.
                props.put("pkg", name);
                // Looked up across all packages, so a factory another package registered already
                // counts.
                ListenerFactory fac = ListenerAdmin.getFactory(props.getString(FACTORY_KEY));
                if (fac == null) {
                    pending.put(key, props);
                } else {
                    create(fac, props);
                }
            }
        }

        Values pa = v.getValues(PORT_ACCESS);
        if (pa != null) {
            for (Enumeration e = pa.elements(); e.hasMoreElements();) {
                Object o = e.nextElement();
                if (o instanceof Values)
                    cacheSvcAccessForListener((Values) o);
            }
        }
        return true;
    }

    private ServerListenerIf create(ListenerFactory fac, Values props)
    {
        String key = props.getString("key");
        try {
            ServerListenerIf l = fac.createListener(props);
            // A factory that gives no listener leaves the properties waiting, as an unknown
            // factory would.
            if (l == null) {
                pending.put(key, props);
                return null;
            }
            pending.remove(key);
            // Kept under the listener's own key, which the factory may have made, while the
            // waiting entry goes by the properties' key.
            listeners.put(l.getKey(), l);
            // Starts at once only after startListeners has run; before that, startListeners starts
            // it.
            if (started && l.isEnabled())
                startListener(l);
            return l;
        } catch (ServerListenerException e) {
            JournalLogger.logError(10, 70, key, e.getMessage());
            // A failed listener stays waiting, so save still writes it and a later registration of
            // its factory tries it again.
            pending.put(key, props);
            return null;
        }
    }

    /** Writes every listener of the package, waiting ones included, and the port access. */
    public synchronized boolean save()
    {
        if (configLocation == null)
            return false;
        Values ls = new Values();
        // Waiting entries go in first, so a live listener with the same key overwrites them.
        for (Enumeration<Values> e = pending.elements(); e.hasMoreElements();) {
            Values p = e.nextElement();
            ls.put(p.getString("key"), p);
        }
        for (Enumeration<ServerListenerIf> e = listeners.elements(); e.hasMoreElements();) {
            ServerListenerIf l = e.nextElement();
            ls.put(l.getKey(), propertiesOf(l));
        }
        return write(ls);
    }

    /** Writes one listener's properties, leaving the others as the file has them. */
    public synchronized boolean save(ServerListenerIf listener)
    {
        if (configLocation == null || listener == null)
            return false;
        // Re-reads the file and replaces one entry; port access is written from memory for every
        // port, not as the file had it.
        Values ls = null;
        try {
            Values v = _load(configLocation);
            ls = v == null ? null : v.getValues(LISTENERS);
        } catch (IOException e) {
            JournalLogger.logError(9, 70, configLocation.getPath(), e.getMessage());
            return false;
        }
        // A missing file or listeners section leaves only this listener written.
        if (ls == null)
            ls = new Values();
        ls.put(listener.getKey(), propertiesOf(listener));
        return write(ls);
    }

    private Values propertiesOf(ServerListenerIf l)
    {
        Values p = l.getProperties();
        // A copy, so the added keys do not change the listener's own properties.
        p = p == null ? new Values() : p.copy();
        p.put("key", l.getKey());
        p.put("pkg", name);
        p.put("enabled", String.valueOf(l.isEnabled()));
        // Without a factoryKey, the first registered factory whose key starts the protocol,
        // ignoring case, is taken: "HTTPS" matches "HTTP".
        if (p.getString(FACTORY_KEY) == null) {
            ListenerFactory fac = factoryOf(l);
            if (fac != null)
                p.put(FACTORY_KEY, fac.getKey());
        }
        return p;
    }

    private ListenerFactory factoryOf(ServerListenerIf l)
    {
        String proto = l.getProtocol();
        if (proto == null)
            return null;
        ListenerFactory[] all = ListenerAdmin.listFactories();
        if (all == null)
            return null;
        for (int i = 0; i < all.length; i++) {
            if (all[i].getKey() != null && proto.toUpperCase().startsWith(all[i].getKey().toUpperCase()))
                return all[i];
        }
        return null;
    }

    private boolean write(Values ls)
    {
        Values pa = new Values();
        for (Enumeration<Values> e = portAccess.elements(); e.hasMoreElements();) {
            Values a = e.nextElement();
            pa.put(a.getString("key"), a);
        }
        Values all = new Values();
        all.put(LISTENERS, ls);
        all.put(PORT_ACCESS, pa);
        try {
            // Makes the parent folders if needed; a folder that cannot be made shows up as the
            // save's IOException.
            File dir = configLocation.getParentFile();
            if (dir != null)
                dir.mkdirs();
            _save(configLocation, all);
            return true;
        } catch (IOException e) {
            JournalLogger.logError(9, 70, configLocation.getPath(), e.getMessage());
            return false;
        }
    }

    // ---------------------------------------------------------------- listeners

    /** Starts every enabled listener; later registered ones start as they come. */
    public void startListeners()
    {
        // Set before the loop, so listeners made or registered from now on start as they come.
        started = true;
        ServerListenerIf[] list = listListeners();
        for (int i = 0; list != null && i < list.length; i++) {
            if (list[i].isEnabled() && !list[i].isListening())
                startListener(list[i]);
        }
    }

    public boolean startListener(ServerListenerIf l)
    {
        try {
            l.startListening();
            return true;
        } catch (ServerListenerException e) {
            JournalLogger.logError(11, 70, l.getKey(), e.getMessage());
            return false;
        }
    }

    public void stopListeners()
    {
        // Cleared first, so listeners made after this stay stopped.
        started = false;
        ServerListenerIf[] list = listListeners();
        for (int i = 0; list != null && i < list.length; i++) {
            try {
                if (list[i].isListening())
                    list[i].stopListening();
            } catch (ServerListenerException e) {
                JournalLogger.logError(12, 70, list[i].getKey(), e.getMessage());
            }
        }
    }

    public void preShutdown()
    {
        ServerListenerIf[] list = listListeners();
        for (int i = 0; list != null && i < list.length; i++)
            list[i].preShutdown();
    }

    /** Takes in the listener the server opened before the packages loaded, without starting it. */
    public synchronized void bootstrapListener(ServerListenerIf l)
    {
        if (l == null)
            return;
        // Not started here: the listener is already open.
        pending.remove(l.getKey());
        listeners.put(l.getKey(), l);
    }

    public synchronized void registerListener(ServerListenerIf l)
    {
        if (l == null)
            return;
        pending.remove(l.getKey());
        ServerListenerIf old = listeners.put(l.getKey(), l);
        // The replaced listener is only stopped, not finished; registering the same instance again
        // leaves it running.
        if (old != null && old != l && old.isListening()) {
            try {
                old.stopListening();
            } catch (ServerListenerException e) {
                JournalLogger.logError(12, 70, old.getKey(), e.getMessage());
            }
        }
        if (started && l.isEnabled() && !l.isListening())
            startListener(l);
    }

    /** Stops and removes the listener and its port access; waiting properties go too. */
    public synchronized void unregisterListener(String key)
    {
        if (key == null)
            return;
        pending.remove(key);
        ServerListenerIf l = listeners.remove(key);
        if (l != null) {
            try {
                if (l.isListening())
                    l.stopListening();
                l.finish();
            } catch (ServerListenerException e) {
                JournalLogger.logError(12, 70, key, e.getMessage());
            }
        }
        // The port's access goes from the PortManager as well as from this manager.
        portAccess.remove(key);
        PortManager.removeAccess(key);
    }

    public ServerListenerIf getListener(String key)
    {
        return key == null ? null : listeners.get(key);
    }

    public synchronized ServerListenerIf[] listListeners()
    {
        // A snapshot, so callers can loop over it while listeners are added or removed.
        return listeners.values().toArray(new ServerListenerIf[listeners.size()]);
    }

    // ---------------------------------------------------------------- factories

    /**
     * Registers a factory and makes the listeners that waited for it, in every package.
     */
    public void registerFactory(ListenerFactory fac)
    {
        if (fac == null)
            return;
        synchronized (this) {
            // A factory with the same key replaces the earlier one.
            factories.put(fac.getKey(), fac);
        }
        // Each manager is locked in turn by createPending, with this one's lock not held, so no
        // two managers' locks are held at once.
        if (ListenerAdmin.Managers == null)
            return;
        for (Enumeration<ListenerManager> e = ListenerAdmin.Managers.elements(); e.hasMoreElements();)
            e.nextElement().createPending(fac);
    }

    synchronized void createPending(ListenerFactory fac)
    {
        // Gathered first because create changes pending, which the enumeration runs over.
        Vector<Values> waiting = new Vector<Values>();
        for (Enumeration<Values> e = pending.elements(); e.hasMoreElements();) {
            Values p = e.nextElement();
            if (fac.getKey().equals(p.getString(FACTORY_KEY)))
                waiting.add(p);
        }
        for (Values p : waiting)
            create(fac, p);
    }

    /**
     * Removes the factory; the listeners it made stop and wait for it again.
     */
    public void unregisterFactory(String key)
    {
        ListenerFactory fac;
        synchronized (this) {
            fac = factories.remove(key);
        }
        if (fac == null || ListenerAdmin.Managers == null)
            return;
        for (Enumeration<ListenerManager> e = ListenerAdmin.Managers.elements(); e.hasMoreElements();) {
            ListenerManager m = e.nextElement();
            // The other packages first; this package's own listeners last.
            if (m != this)
                m.retire(key);
        }
        retire(key);
    }

    synchronized void retire(String facKey)
    {
        ServerListenerIf[] list = listListeners();
        for (int i = 0; i < list.length; i++) {
            // Properties are taken before unregisterListener finishes the listener.
            Values p = propertiesOf(list[i]);
            if (facKey.equals(p.getString(FACTORY_KEY))) {
                // unregisterListener drops the port's access; it is kept here and cached again so
                // the waiting port keeps its access.
                Values access = portAccess.get(list[i].getKey());
                unregisterListener(list[i].getKey());
                pending.put(list[i].getKey(), p);
                if (access != null)
                    cacheSvcAccessForListener(access);
            }
        }
    }

    public ListenerFactory getFactory(String key)
    {
        return key == null ? null : factories.get(key);
    }

    public synchronized ListenerFactory[] listFactories()
    {
        return factories.values().toArray(new ListenerFactory[factories.size()]);
    }

    // ---------------------------------------------------------------- port access

    /**
     * The service access of the port: key, type (include or exclude) and nodes; a port with
     * none set reaches every service.
     */
    public Values getPortAccess(String key)
    {
        Values v = portAccess.get(key);
        // An exclude list with no nodes excludes nothing, so every service is reachable; this
        // default is not stored.
        if (v == null) {
            v = new Values();
            v.put("key", key);
            v.put("type", PortManager.EXCLUDE);
            v.put("nodes", new String[0]);
        }
        return v;
    }

    /** Keeps the port's access setting and writes listeners.cnf. */
    public boolean saveSvcAccess(Values access)
    {
        if (access == null || access.getString("key") == null)
            return false;
        synchronized (this) {
            portAccess.put(access.getString("key"), access);
        }
        // Writes the whole file: every live and waiting listener, and the access of every port.
        return save();
    }

    public void cacheSvcAccessForListener(Values access)
    {
        if (access == null || access.getString("key") == null)
            return;
        portAccess.put(access.getString("key"), access);
        PortManager.setAccess(access);
    }

    // ---------------------------------------------------------------- passwords

    /** The outbound password handle under which a listener's password is kept. */
    public static String keyToHandle(String key)
    {
        // Key "k1" gives "wm.server.listener.k1".
        return HANDLE_PREFIX + key;
    }

    /**
     * Replaces the stored handle of the Kerberos client password in a listener's properties by
     * the password it stands for.
     */
    public static void decodeKerberosClientPassword(Values props)
    {
        if (props == null)
            return;
        Values k = props.getValues("kerberosSettings");
        if (k == null)
            return;
        String stored = k.getString("clientPassword");
        // No stored value: the properties are left unchanged.
        if (stored == null || stored.length() == 0)
            return;
        try {
            // The stored value is first tried as a handle; failing that, the listener's handle
            // plus ".kerberos", e.g. "wm.server.listener.k1.kerberos".
            WmSecureString pw = OutboundPasswordManager.retrievePassword(stored);
            if (pw == null)
                pw = OutboundPasswordManager.retrievePassword(keyToHandle(props.getString("key")) + ".kerberos");
            if (pw != null)
                k.put("clientPassword", pw.toString());
        } catch (Exception e) {
            // On failure the stored value stays in place and the error is logged.
            JournalLogger.logError(13, 70, props.getString("key"), e.getMessage());
        }
    }
}
