package com.wm.lang.ns;

import com.wm.util.QName;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps the universal names (qualified names, as SOAP messages name them) of services to the
 * services' namespace names.
 */
public class UIDRegistry
{
    /**
     * Shared by all threads; one service per universal name, and a later registration replaces an
     * earlier one.
     */
    private static final Map<QName, NSName> names = new ConcurrentHashMap<QName, NSName>();

    public static void register(QName universalName, NSName name)
    {
        // A null on either side is ignored, since a ConcurrentHashMap takes no null keys or
        // values.
        if (universalName != null && name != null)
            names.put(universalName, name);
    }

    public static void unregister(QName universalName)
    {
        if (universalName != null)
            names.remove(universalName);
    }

    /** The service of a universal name; null when none is registered under it. */
    public static NSName resolve(QName universalName)
    {
        // The null check is needed because ConcurrentHashMap.get(null) throws.
        return universalName == null ? null : names.get(universalName);
    }
}
