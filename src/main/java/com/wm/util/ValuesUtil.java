package com.wm.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Conversions between Values and java.util maps.
 */
public class ValuesUtil
{
    /** A Values holding the map's entries (keys as strings), sorted by key. */
    public static Values getValues(Map map)
    {
        Values v = new Values();
        if (map == null)
            return v;
        // Keys go through String.valueOf first, so keys that print the same collapse into one
        // entry. The TreeMap then puts them in key order.
        java.util.TreeMap sorted = new java.util.TreeMap();
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            sorted.put(String.valueOf(e.getKey()), e.getValue());
        }
        for (Iterator it = sorted.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            v.put((String) e.getKey(), e.getValue());
        }
        return v;
    }

    /** A HashMap holding the entries of the Values; an empty map for null. */
    public static HashMap getHashMap(Values v)
    {
        HashMap m = new HashMap();
        if (v == null)
            return m;
        String[] keys = v.getValueKeys();
        // A null key is left out of the map.
        for (int i = 0; i < keys.length; i++)
            if (keys[i] != null)
                m.put(keys[i], v.get(keys[i]));
        return m;
    }
}
