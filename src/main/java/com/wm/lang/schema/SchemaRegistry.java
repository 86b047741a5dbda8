package com.wm.lang.schema;

import com.wm.lang.ns.NSName;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the schema nodes registered for a schema name (its target namespace or location)
 * within a schema domain.
 */
public class SchemaRegistry
{
    private static final ConcurrentHashMap<String, List<NSName>> registry = new ConcurrentHashMap<String, List<NSName>>();

    private static String key(String name, String domain)
    {
        // A null domain keys the same as an empty one.
        return (domain == null ? "" : domain) + "|" + name;
    }

    /**
     * Synchronized because the lists in the map are plain ArrayLists that the map does not guard.
     * A schema is held at most once per name and domain.
     */
    public static synchronized void register(String name, String domain, NSName schema)
    {
        List<NSName> l = registry.get(key(name, domain));
        if (l == null)
            registry.put(key(name, domain), l = new ArrayList<NSName>());
        if (!l.contains(schema))
            l.add(schema);
    }

    public static synchronized void unregister(NSName schema)
    {
        // Emptied lists stay in the map, and resolve treats them as having no schemas.
        for (List<NSName> l : registry.values())
            l.remove(schema);
    }

    /** The schema nodes for this name and domain; null when there are none. */
    public static synchronized NSName[] resolve(String name, String domain)
    {
        List<NSName> l = registry.get(key(name, domain));
        if (l == null || l.isEmpty())
            return null;
        // A new array, so changing it leaves the registered list unchanged.
        return l.toArray(new NSName[l.size()]);
    }
}
