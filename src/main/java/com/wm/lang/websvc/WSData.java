package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reading and writing the web service classes' IData forms.
 */
final class WSData
{
    private WSData()
    {
    }

    /**
     * The value under the first entry with that key. It is null for a null map, an absent key or a
     * null value. The cursor is destroyed on every path.
     */
    static Object get(IData d, String key)
    {
        if (d == null)
            return null;
        IDataCursor c = d.getCursor();
        try {
            return c.first(key) ? c.getValue() : null;
        } finally {
            c.destroy();
        }
    }

    static String str(IData d, String key)
    {
        Object o = get(d, key);
        // Any value type is turned into text with toString.
        return o == null ? null : o.toString();
    }

    static boolean bool(IData d, String key, boolean def)
    {
        String s = str(d, key);
        if (s == null || s.length() == 0)
            return def;
        // Only true or yes in any case, or 1, mean true. Any other non-empty text gives false, not
        // the default.
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1");
    }

    /**
     * Trims before parsing. Unlike bool, unparsable text also gives def.
     */
    static long lng(IData d, String key, long def)
    {
        String s = str(d, key);
        if (s == null || s.length() == 0)
            return def;
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static IData data(IData d, String key)
    {
        Object o = get(d, key);
        return o instanceof IData ? (IData) o : null;
    }

    /**
     * A single IData counts as a one-element array. Anything else, an absent key included, gives
     * an empty array, never null.
     */
    static IData[] datas(IData d, String key)
    {
        Object o = get(d, key);
        if (o instanceof IData[])
            return (IData[]) o;
        if (o instanceof IData)
            return new IData[] { (IData) o };
        return new IData[0];
    }

    static List<String> strings(IData d, String key)
    {
        Object o = get(d, key);
        // Always a new list, so callers may change it without touching d.
        if (o instanceof String[])
            return new ArrayList<String>(Arrays.asList((String[]) o));
        List<String> l = new ArrayList<String>();
        if (o instanceof String)
            l.add((String) o);
        return l;
    }

    /**
     * Keys in cursor order, values as text with null kept. Returns null when the key holds no
     * IData.
     */
    static Map<String, String> map(IData d, String key)
    {
        IData m = data(d, key);
        if (m == null)
            return null;
        Map<String, String> r = new LinkedHashMap<String, String>();
        IDataCursor c = m.getCursor();
        while (c.next())
            r.put(c.getKey(), c.getValue() == null ? null : c.getValue().toString());
        c.destroy();
        return r;
    }

    static IData fromMap(Map<String, String> m)
    {
        if (m == null)
            return null;
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        for (Map.Entry<String, String> e : m.entrySet())
            c.insertAfter(e.getKey(), e.getValue());
        c.destroy();
        return d;
    }

    /**
     * A null value is never stored, so an existing entry keeps its old value rather than being
     * cleared. Otherwise the first entry with the key is replaced in place, or a new entry is
     * appended at the end.
     */
    static void put(IData d, String key, Object value)
    {
        if (value == null)
            return;
        IDataCursor c = d.getCursor();
        if (c.first(key))
            c.setValue(value);
        else {
            c.last();
            c.insertAfter(key, value);
        }
        c.destroy();
    }

    /**
     * A shallow copy: the entries are new but their values are the same objects. A null source
     * gives an empty map, never null.
     */
    static IData copy(IData src)
    {
        IData d = IDataFactory.create();
        if (src == null)
            return d;
        IDataCursor s = src.getCursor();
        IDataCursor c = d.getCursor();
        while (s.next())
            c.insertAfter(s.getKey(), s.getValue());
        s.destroy();
        c.destroy();
        return d;
    }
}
