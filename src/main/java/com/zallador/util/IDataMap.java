package com.zallador.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataHashCursor;
import com.wm.data.IDataIndexCursor;
import com.wm.data.IDataSharedCursor;
import com.wm.data.IDataTreeCursor;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A java.util.Map view of an IData: reads and writes go to the IData itself (the first entry of
 * each key), and the typed getAs* reads convert the stored value where they can.
 */
public class IDataMap extends AbstractMap<String, Object> implements IData
{
    /**
     * The wrapped IData, never null: every constructor ends here with a non-null value.
     */
    private final IData idata;

    public IDataMap()
    {
        this(IDataFactory.create());
    }

    public IDataMap(IData idata)
    {
        // A null gives a fresh empty IData. An IDataMap is unwrapped to its IData, so a map over a
        // map is one view deep, not two.
        this.idata = idata == null ? IDataFactory.create() : (idata instanceof IDataMap ? ((IDataMap) idata).idata : idata);
    }

    public IDataMap(IDataMap other)
    {
        this(other == null ? null : other.idata);
    }

    /** A map over a new IData holding the entries of the given map, in its iteration order. */
    public IDataMap(Map<String, ?> map)
    {
        this(IDataFactory.create());
        // A null map gives an empty IDataMap. Putting keys one by one keeps the source's iteration
        // order.
        if (map != null)
            for (Map.Entry<String, ?> e : map.entrySet())
                put(e.getKey(), e.getValue());
    }

    /** The IData this map shows. */
    public IData getIData()
    {
        return idata;
    }

    // ----- IData -----

    public IDataCursor getCursor()
    {
        return idata.getCursor();
    }

    public IDataSharedCursor getSharedCursor()
    {
        return idata.getSharedCursor();
    }

    public IDataIndexCursor getIndexCursor()
    {
        return idata.getIndexCursor();
    }

    public IDataHashCursor getHashCursor()
    {
        return idata.getHashCursor();
    }

    public IDataTreeCursor getTreeCursor()
    {
        return idata.getTreeCursor();
    }

    // ----- Map -----

    public Object get(Object key)
    {
        // Keys of an IData are strings, so any other key type is absent. A null key goes on to the
        // cursor as it is.
        if (!(key instanceof String) && key != null)
            return null;
        IDataCursor c = idata.getCursor();
        try {
            // Only the first entry with this key is seen, even when the IData holds the key more
            // than once.
            return c.first((String) key) ? c.getValue() : null;
        } finally {
            // Destroyed in finally so the cursor is released even if the lookup throws.
            c.destroy();
        }
    }

    public boolean containsKey(Object key)
    {
        if (!(key instanceof String) && key != null)
            return false;
        IDataCursor c = idata.getCursor();
        try {
            return c.first((String) key);
        } finally {
            c.destroy();
        }
    }

    public Object put(String key, Object value)
    {
        IDataCursor c = idata.getCursor();
        try {
            // An existing key has its first entry replaced in place. Later duplicates keep their
            // values.
            if (c.first(key)) {
                Object old = c.getValue();
                c.setValue(value);
                return old;
            }
            // A new key goes after the last entry, so entries stay in insertion order.
            c.last();
            c.insertAfter(key, value);
            return null;
        } finally {
            c.destroy();
        }
    }

    public Object remove(Object key)
    {
        if (!(key instanceof String) && key != null)
            return null;
        IDataCursor c = idata.getCursor();
        try {
            if (c.first((String) key)) {
                Object old = c.getValue();
                c.delete();
                return old;
            }
            return null;
        } finally {
            c.destroy();
        }
    }

    /**
     * Counts every entry, duplicate keys included, so this can exceed keySet().size().
     */
    public int size()
    {
        IDataCursor c = idata.getCursor();
        int n = 0;
        while (c.next())
            n++;
        c.destroy();
        return n;
    }

    public void clear()
    {
        IDataCursor c = idata.getCursor();
        // Deletes the head entry until none is left.
        while (c.first())
            c.delete();
        c.destroy();
    }

    /** The keys in order, each once. */
    public Set<String> keySet()
    {
        // A snapshot: later changes to the IData are not reflected, and removing from this set
        // leaves the IData as it is. Duplicate keys collapse to one.
        LinkedHashSet<String> keys = new LinkedHashSet<String>();
        IDataCursor c = idata.getCursor();
        while (c.next())
            keys.add(c.getKey());
        c.destroy();
        return keys;
    }

    public Set<Map.Entry<String, Object>> entrySet()
    {
        return new AbstractSet<Map.Entry<String, Object>>() {
            public int size()
            {
                return IDataMap.this.size();
            }

            public Iterator<Map.Entry<String, Object>> iterator()
            {
                // Keys are copied up front so removals through the iterator don't disturb a live
                // cursor. A duplicated key comes back once per entry, each time with the first
                // entry's value.
                final ArrayList<String> keys = new ArrayList<String>();
                IDataCursor c = idata.getCursor();
                while (c.next())
                    keys.add(c.getKey());
                c.destroy();
                return new Iterator<Map.Entry<String, Object>>() {
                    int i = 0;
                    String last;
                    boolean removable;

                    public boolean hasNext()
                    {
                        return i < keys.size();
                    }

                    public Map.Entry<String, Object> next()
                    {
                        if (i >= keys.size())
                            throw new NoSuchElementException();
                        last = keys.get(i++);
                        removable = true;
                        final String k = last;
                        // The value is read when next() is called. setValue writes through with
                        // put and returns the value put replaced.
                        return new AbstractMap.SimpleEntry<String, Object>(k, IDataMap.this.get(k)) {
                            private static final long serialVersionUID = 1L;

                            public Object setValue(Object v)
                            {
                                super.setValue(v);
                                return IDataMap.this.put(k, v);
                            }
                        };
                    }

                    public void remove()
                    {
                        // Only one remove per next(), as Iterator requires.
                        if (!removable)
                            throw new IllegalStateException();
                        // Removes the first entry with this key, which for a duplicated key is not
                        // always the entry just returned.
                        IDataMap.this.remove(last);
                        removable = false;
                    }
                };
            }
        };
    }

    // ----- typed reads -----

    /** The value's string, or def when there is no value. */
    public String getAsString(String key)
    {
        return getAsString(key, null);
    }

    public String getAsString(String key, String def)
    {
        Object o = get(key);
        // Any non-null value becomes its toString, e.g. Integer 5 gives "5".
        return o == null ? def : o.toString();
    }

    /** The string when it is not empty, else def. */
    public String getAsNonEmptyString(String key)
    {
        return getAsNonEmptyString(key, null);
    }

    public String getAsNonEmptyString(String key, String def)
    {
        String s = getAsString(key, null);
        return (s == null || s.length() == 0) ? def : s;
    }

    public String[] getAsStringArray(String key)
    {
        Object o = get(key);
        if (o == null)
            return null;
        // The stored array itself is returned, so writing to it changes the map's value.
        if (o instanceof String[])
            return (String[]) o;
        if (o instanceof Object[]) {
            Object[] a = (Object[]) o;
            String[] s = new String[a.length];
            for (int i = 0; i < a.length; i++)
                s[i] = a[i] == null ? null : a[i].toString();
            return s;
        }
        if (o instanceof java.util.Collection) {
            java.util.Collection<?> col = (java.util.Collection<?>) o;
            String[] s = new String[col.size()];
            int i = 0;
            for (Object e : col)
                s[i++] = e == null ? null : e.toString();
            return s;
        }
        // Any other single value becomes a one-element array.
        return new String[] { o.toString() };
    }

    public Boolean getAsBoolean(String key)
    {
        return getAsBoolean(key, null);
    }

    public Boolean getAsBoolean(String key, Boolean def)
    {
        Object o = get(key);
        if (o instanceof Boolean)
            return (Boolean) o;
        if (o != null) {
            // Only "true" or "false", in any case and with surrounding space, are read. "yes" or
            // "1" give def.
            String s = o.toString().trim();
            if (s.equalsIgnoreCase("true"))
                return Boolean.TRUE;
            if (s.equalsIgnoreCase("false"))
                return Boolean.FALSE;
        }
        return def;
    }

    public Integer getAsInteger(String key)
    {
        return getAsInteger(key, null);
    }

    public Integer getAsInteger(String key, Integer def)
    {
        Object o = get(key);
        if (o instanceof Integer)
            return (Integer) o;
        // Other numbers are truncated by intValue: 3.9 gives 3, and a Long outside int range
        // wraps.
        if (o instanceof Number)
            return Integer.valueOf(((Number) o).intValue());
        if (o != null) {
            try {
                // Text is trimmed, then parsed: " 12 " gives 12, while "1.5" or "abc" give def.
                return Integer.valueOf(o.toString().trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public Long getAsLong(String key)
    {
        return getAsLong(key, null);
    }

    public Long getAsLong(String key, Long def)
    {
        Object o = get(key);
        if (o instanceof Long)
            return (Long) o;
        // Other numbers are truncated by longValue: 3.9 gives 3.
        if (o instanceof Number)
            return Long.valueOf(((Number) o).longValue());
        if (o != null) {
            try {
                return Long.valueOf(o.toString().trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public IData getAsIData(String key)
    {
        Object o = get(key);
        if (o instanceof IData)
            return (IData) o;
        // A codable object is read as the IData it encodes.
        if (o instanceof IDataCodable)
            return ((IDataCodable) o).getIData();
        return null;
    }

    public IDataMap getAsIDataMap(String key)
    {
        IData d = getAsIData(key);
        return d == null ? null : new IDataMap(d);
    }

    public IData[] getAsIDataArray(String key)
    {
        Object o = get(key);
        // An IData[] is returned as stored, and a single IData becomes a one-element array.
        if (o instanceof IData[])
            return (IData[]) o;
        if (o instanceof IData)
            return new IData[] { (IData) o };
        if (o instanceof Object[]) {
            Object[] a = (Object[]) o;
            IData[] r = new IData[a.length];
            // Length is kept; elements that are neither IData nor codable become null.
            for (int i = 0; i < a.length; i++)
                r[i] = a[i] instanceof IData ? (IData) a[i]
                     : a[i] instanceof IDataCodable ? ((IDataCodable) a[i]).getIData() : null;
            return r;
        }
        return null;
    }

    /** The value at a path of keys through nested documents; null when a step is missing. */
    public Object getNested(Object... path)
    {
        // A null or empty path gives null, not this map's own IData.
        if (path == null || path.length == 0)
            return null;
        Object cur = idata;
        for (int i = 0; i < path.length; i++) {
            IData d = cur instanceof IData ? (IData) cur
                    : cur instanceof IDataCodable ? ((IDataCodable) cur).getIData() : null;
            // A step landing on a value that is not a document ends the walk with null.
            if (d == null)
                return null;
            IDataCursor c = d.getCursor();
            // Each step's key is String.valueOf of the path element, so Integer 0 looks up "0".
            cur = IDataUtil.get(c, String.valueOf(path[i]));
            c.destroy();
        }
        return cur;
    }

    public String toString()
    {
        return String.valueOf(idata);
    }
}
