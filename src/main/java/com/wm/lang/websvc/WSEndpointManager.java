package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.lang.websvc.WSEndpoint.TransportInfo.TransportType;
import com.wm.lang.websvc.WSEndpoint.WSEndpointAliasType;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the web service endpoint aliases by alias type, transport and name. The persisted
 * manager keeps each alias in a file under <code>config/endpoints/TYPE/TRANSPORT/</code>;
 * the in-memory one keeps them only while the server runs.
 */
public class WSEndpointManager
{
    /**
     * Read without a lock in current(), but only ever written under the class lock by the two
     * factory methods.
     */
    private static volatile WSEndpointManager current;

    private final boolean persistent;
    /**
     * Concurrent so getEndpoint, listEndpoints and getTriggerDependencies can read without holding
     * the manager's lock. Keys come from key().
     */
    private final Map<String, WSEndpoint> endpoints = new ConcurrentHashMap<String, WSEndpoint>();
    private File dir;
    private boolean offline;

    protected WSEndpointManager(boolean persistent)
    {
        this.persistent = persistent;
    }

    /** The manager that keeps its aliases under the config directory; it becomes current. */
    public static synchronized WSEndpointManager createWSEndpointManager()
    {
        WSEndpointManager m = new WSEndpointManager(true);
        current = m;
        return m;
    }

    /** A manager that keeps its aliases in memory only; it becomes current if none is. */
    public static synchronized WSEndpointManager createInMemoryWSEndpointManager()
    {
        WSEndpointManager m = new WSEndpointManager(false);
        if (current == null)
            current = m;
        return m;
    }

    public static WSEndpointManager current()
    {
        // Two threads may both see null here. createInMemoryWSEndpointManager sets current only
        // while it is still null, so just one manager wins.
        if (current == null)
            createInMemoryWSEndpointManager();
        return current;
    }

    private static String key(String alias, WSEndpointAliasType type, TransportType transport)
    {
        // Type and transport go first and the alias last. An alias "a" gives
        // "<type>/<transport>/a", so the same name under another type or transport never collides.
        return type + "/" + transport + "/" + alias;
    }

    /**
     * Reads the stored aliases from <code>configDir/endpoints</code> (persisted manager only).
     */
    public synchronized void init(File configDir, boolean offline) throws IOException
    {
        // Kept even when nothing is read, so an in-memory manager still reports isOffline().
        this.offline = offline;
        if (!persistent || configDir == null)
            return;
        dir = new File(configDir, "endpoints");
        // Cleared before reading, so aliases with no file are dropped. When the endpoints
        // directory is missing, the manager ends up empty.
        endpoints.clear();
        if (!dir.isDirectory())
            return;
        IDataXMLCoder coder = new IDataXMLCoder();
        for (WSEndpointAliasType type : WSEndpointAliasType.values()) {
            for (TransportType transport : TransportType.values()) {
                File d = new File(new File(dir, type.name()), transport.name());
                File[] files = d.listFiles();
                // listFiles gives null for a missing type or transport folder; the loop then reads
                // nothing.
                for (int i = 0; files != null && i < files.length; i++) {
                    if (!files[i].getName().endsWith(".xml"))
                        continue;
                    try {
                        WSEndpoint e = new WSEndpoint(coder.readFromFile(files[i]));
                        // Filed by the directory's type and transport and by the alias name inside
                        // the file, not by the file name.
                        endpoints.put(key(e.getAliasName(), type, transport), e);
                    } catch (Exception ex) {
                        // One unreadable file stops init; aliases already read stay in the map.
                        throw new IOException("Cannot read endpoint alias " + files[i] + ": " + ex.getMessage(), ex);
                    }
                }
            }
        }
    }

    public boolean isOffline()
    {
        return offline;
    }

    private File fileOf(String alias, WSEndpointAliasType type, TransportType transport)
    {
        // Alias "a" maps to endpoints/<TYPE>/<TRANSPORT>/a.xml, using the enum names.
        return new File(new File(new File(dir, type.name()), transport.name()), alias + ".xml");
    }

    public WSEndpoint getEndpoint(String alias, WSEndpointAliasType type, TransportType transport)
    {
        if (alias == null || type == null || transport == null)
            return null;
        return endpoints.get(key(alias, type, transport));
    }

    public boolean endpointExists(String alias, WSEndpointAliasType type, TransportType transport)
    {
        return getEndpoint(alias, type, transport) != null;
    }

    /** The aliases of a type and transport; all transports when transport is null. */
    public WSEndpoint[] listEndpoints(WSEndpointAliasType type, TransportType transport)
    {
        List<WSEndpoint> l = new ArrayList<WSEndpoint>();
        for (WSEndpoint e : endpoints.values()) {
            if (type != null && e.getAliasType() != type)
                continue;
            // Aliases without transport info are skipped whenever a transport is given.
            if (transport != null && (e.getTransportInfo() == null || e.getTransportInfo().getTransportType() != transport))
                continue;
            l.add(e);
        }
        return l.toArray(new WSEndpoint[l.size()]);
    }

    /**
     * Adds or replaces an alias; when oldAlias names another alias of the same type and
     * transport, that one is removed (a rename). The persisted manager writes it to its file.
     */
    public synchronized WSEndpoint addEndpoint(WSEndpoint e, String oldAlias) throws IOException
    {
        // An alias without transport info is filed under HTTP.
        TransportType t = e.getTransportInfo() == null ? TransportType.HTTP : e.getTransportInfo().getTransportType();
        // A rename removes the old alias first; the same name is a plain replace.
        if (oldAlias != null && !oldAlias.equals(e.getAliasName()))
            deleteEndpoint(oldAlias, e.getAliasType(), t);
        // When offline, or with no directory, only the in-memory map changes.
        if (persistent && dir != null && !offline) {
            File f = fileOf(e.getAliasName(), e.getAliasType(), t);
            f.getParentFile().mkdirs();
            new IDataXMLCoder().writeToFile(f, e.getAsData());
        }
        // Put only after the write, so a failed write leaves this alias out of the map. On a
        // rename, the old alias is already gone by then.
        endpoints.put(key(e.getAliasName(), e.getAliasType(), t), e);
        return e;
    }

    public synchronized boolean deleteEndpoint(String alias, WSEndpointAliasType type, TransportType transport)
    {
        // Removed from memory first. If the file then cannot be deleted, the result is false
        // although the alias is already gone from the map.
        WSEndpoint e = endpoints.remove(key(alias, type, transport));
        if (e == null)
            return false;
        if (persistent && dir != null && !offline) {
            File f = fileOf(alias, type, transport);
            if (f.exists() && !f.delete())
                return false;
        }
        return true;
    }

    /** Replaces the trigger settings kept in a JMS provider alias. */
    public synchronized void updateJMSEndpointInfo(String alias, IData triggerData) throws IOException
    {
        WSEndpoint e = getEndpoint(alias, WSEndpoint.PROVIDER, TransportType.JMS);
        // Anything other than a JMS provider alias with JMS info is ignored without error.
        if (e == null || e.getJMSEndpointInfo() == null)
            return;
        e.getJMSEndpointInfo().setEndpointTriggerData(triggerData);
        // Re-added under its own name so the persisted file gets the new trigger data.
        addEndpoint(e, null);
    }

    /** The names of the JMS provider aliases whose listener is the given trigger. */
    public String[] getTriggerDependencies(String triggerName)
    {
        List<String> l = new ArrayList<String>();
        for (WSEndpoint e : endpoints.values()) {
            WSEndpoint.JMSEndpointInfo j = e.getJMSEndpointInfo();
            if (j != null && triggerName != null && triggerName.equals(j.getJmsTriggerName()))
                l.add(e.getAliasName());
        }
        // Null, not an empty array, when no alias uses the trigger.
        return l.isEmpty() ? null : l.toArray(new String[l.size()]);
    }
}
