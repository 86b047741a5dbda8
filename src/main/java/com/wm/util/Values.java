package com.wm.util;

import com.wm.data.BasicData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.ValuesCodable;
import com.wm.util.sort.Sortable;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A keyed map of values kept in insertion order. It is an IData too: put replaces the first entry
 * with the key, so a Values made by the server has no repeated keys, while one seen through use()
 * on another IData shows that document's entries as they are. Private values (set with setPrivate)
 * travel with the object but are not entries and are not encoded.
 */
public class Values extends BasicData implements Sortable
{
    private static final long serialVersionUID = 1L;

    private transient Hashtable privates;

    public Values()
    {
        super();
    }

    public Values(int size)
    {
        super(size);
    }

    /** A Values holding the {key, value} rows in order. */
    public Values(Object[][] pairs)
    {
        super(pairs == null ? 8 : pairs.length + 1);
        if (pairs != null)
            for (int i = 0; i < pairs.length; i++)
                if (pairs[i] != null && pairs[i].length > 0)
                    put(String.valueOf(pairs[i][0]), pairs[i].length > 1 ? pairs[i][1] : null);
    }

    protected Values(Store store)
    {
        super(store);
    }

    /**
     * The IData as Values: a Values is returned as it is, another IData is shown through a Values
     * that reads and changes the same entries. Null gives null.
     */
    public static Values use(IData data)
    {
        if (data == null)
            return null;
        if (data instanceof Values)
            return (Values) data;
        return new Values(BasicData.storeOf(data));
    }

    protected IData newData()
    {
        return new Values();
    }

    // ----- keyed access -----

    /** Sets the value of the key, adding it at the end when absent; returns the old value. */
    public Object put(String key, Object value)
    {
        synchronized (store) {
            int i = indexOf(key, 0);
            if (i >= 0) {
                Object old = valueAt(i);
                setValueAt(i, value);
                return old;
            }
            insertAt(size(), key, value);
            return null;
        }
    }

    /** Adds an entry at the end even when the key is there already. */
    public void append(String key, Object value)
    {
        insertAt(size(), key, value);
    }

    /** Appends a value with no key. */
    public Object put(Object value)
    {
        insertAt(size(), null, value);
        return null;
    }

    /** The value at the position, or null. */
    public Object get(int index)
    {
        return valueAt(index);
    }

    /** Same as get. */
    public Object getValue(String key)
    {
        return get(key);
    }

    /** Same as put. */
    public Object setValue(String key, Object value)
    {
        return put(key, value);
    }

    /** Gives the first entry with the key the new key. */
    public void renameKey(String key, String newKey)
    {
        synchronized (store) {
            int i = indexOf(key, 0);
            if (i >= 0)
                setKeyAt(i, newKey);
        }
    }

    public Object get(String key)
    {
        synchronized (store) {
            int i = indexOf(key, 0);
            return i < 0 ? null : valueAt(i);
        }
    }

    public Object remove(String key)
    {
        synchronized (store) {
            int i = indexOf(key, 0);
            if (i < 0)
                return null;
            Object old = valueAt(i);
            removeAt(i);
            return old;
        }
    }

    public boolean containsKey(String key)
    {
        return indexOf(key, 0) >= 0;
    }

    public boolean isEmpty()
    {
        return size() == 0;
    }

    public void clear()
    {
        super.clear();
    }

    /** The keys in order. */
    public Enumeration keys()
    {
        return new Vector(java.util.Arrays.asList(getValueKeys())).elements();
    }

    /** The values in order. */
    public Enumeration elements()
    {
        synchronized (store) {
            Vector v = new Vector();
            int n = size();
            for (int i = 0; i < n; i++)
                v.addElement(valueAt(i));
            return v.elements();
        }
    }

    public String[] getValueKeys()
    {
        synchronized (store) {
            int n = size();
            String[] k = new String[n];
            for (int i = 0; i < n; i++)
                k[i] = keyAt(i);
            return k;
        }
    }

    /** Orders by the first value as text, nulls first: statistics rows lead with their name. */
    public int compareTo(Object other)
    {
        Object a = size() > 0 ? valueAt(0) : null;
        Object b = other instanceof Values && ((Values) other).size() > 0 ? ((Values) other).valueAt(0) : null;
        return a == null ? (b == null ? 0 : -1) : b == null ? 1 : a.toString().compareTo(b.toString());
    }

    /** The keys in alphabetical order. */
    public Enumeration sortedKeys()
    {
        String[] k = getValueKeys();
        java.util.Arrays.sort(k, new java.util.Comparator<String>() {
            public int compare(String a, String b)
            {
                if (a == null)
                    return b == null ? 0 : -1;
                return b == null ? 1 : a.compareTo(b);
            }
        });
        return new Vector(java.util.Arrays.asList(k)).elements();
    }

    // ----- typed reads -----

    public String getString(String key)
    {
        Object o = get(key);
        if (o == null || o instanceof String)
            return (String) o;
        if (o instanceof Number || o instanceof Boolean || o instanceof Character)
            return o.toString();
        return null;
    }

    /** The string, or null when it is missing or empty. */
    public String getNonEmptyString(String key)
    {
        String s = getString(key);
        return (s == null || s.length() == 0) ? null : s;
    }

    public String[] getStringArray(String key)
    {
        Object o = get(key);
        if (o instanceof String[])
            return (String[]) o;
        if (o instanceof Object[]) {
            Object[] a = (Object[]) o;
            String[] s = new String[a.length];
            for (int i = 0; i < a.length; i++)
                s[i] = a[i] == null ? null : a[i].toString();
            return s;
        }
        if (o instanceof Vector) {
            Vector v = (Vector) o;
            String[] s = new String[v.size()];
            for (int i = 0; i < s.length; i++)
                s[i] = v.elementAt(i) == null ? null : v.elementAt(i).toString();
            return s;
        }
        return null;
    }

    public int getInt(String key)
    {
        return getInt(key, 0);
    }

    public int getInt(String key, int def)
    {
        Object o = get(key);
        if (o instanceof Number)
            return ((Number) o).intValue();
        if (o instanceof String) {
            try {
                return Integer.parseInt(((String) o).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public long getLong(String key)
    {
        return getLong(key, 0L);
    }

    public long getLong(String key, long def)
    {
        Object o = get(key);
        if (o instanceof Number)
            return ((Number) o).longValue();
        if (o instanceof String) {
            try {
                return Long.parseLong(((String) o).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public boolean getBoolean(String key)
    {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean def)
    {
        Object o = get(key);
        if (o instanceof Boolean)
            return ((Boolean) o).booleanValue();
        if (o instanceof String) {
            String s = ((String) o).trim();
            if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes"))
                return true;
            if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no"))
                return false;
        }
        return def;
    }

    /** The nested document under the key as Values (a view when it is another kind of IData). */
    public Values getValues(String key)
    {
        Object o = get(key);
        if (o instanceof IData)
            return use((IData) o);
        if (o instanceof ValuesCodable)
            return ((ValuesCodable) o).getValues();
        if (o instanceof IDataCodable)
            return use(((IDataCodable) o).getIData());
        return null;
    }

    public Values[] getValuesArray(String key)
    {
        Object o = get(key);
        if (o instanceof Values[])
            return (Values[]) o;
        if (o instanceof Object[]) {
            Object[] a = (Object[]) o;
            Values[] v = new Values[a.length];
            for (int i = 0; i < a.length; i++) {
                if (a[i] instanceof IData)
                    v[i] = use((IData) a[i]);
                else if (a[i] instanceof ValuesCodable)
                    v[i] = ((ValuesCodable) a[i]).getValues();
                else if (a[i] != null)
                    return null;
            }
            return v;
        }
        return null;
    }

    public IData getIData(String key)
    {
        Object o = get(key);
        if (o instanceof IData)
            return (IData) o;
        if (o instanceof IDataCodable)
            return ((IDataCodable) o).getIData();
        if (o instanceof ValuesCodable)
            return ((ValuesCodable) o).getValues();
        return null;
    }

    public IData[] getIDataArray(String key)
    {
        Object o = get(key);
        if (o instanceof IData[])
            return (IData[]) o;
        if (o instanceof Object[]) {
            Object[] a = (Object[]) o;
            IData[] r = new IData[a.length];
            for (int i = 0; i < a.length; i++) {
                if (a[i] instanceof IData)
                    r[i] = (IData) a[i];
                else if (a[i] instanceof IDataCodable)
                    r[i] = ((IDataCodable) a[i]).getIData();
                else if (a[i] != null)
                    return null;
            }
            return r;
        }
        return null;
    }

    /** This Values as an IData. */
    public IData getIData()
    {
        return this;
    }

    // ----- copying -----

    /** Puts every entry of the other Values into this one; returns this. */
    public Values copyFrom(Values other)
    {
        return copyFrom((IData) other);
    }

    /** Puts every entry of the other document into this one; returns this. */
    public Values copyFrom(IData other)
    {
        if (other == null || other == this)
            return this;
        IDataCursor c = other.getCursor();
        while (c.next())
            put(c.getKey(), c.getValue());
        c.destroy();
        return this;
    }

    /** Puts every entry of the table into this one (keys as strings); returns this. */
    public Values copyFrom(Hashtable table)
    {
        if (table == null)
            return this;
        for (Enumeration e = table.keys(); e.hasMoreElements();) {
            Object k = e.nextElement();
            put(String.valueOf(k), table.get(k));
        }
        return this;
    }

    /** A shallow copy: a new Values with the same keys and values. */
    public Values copy()
    {
        Values v = new Values(size() + 1);
        synchronized (store) {
            int n = size();
            for (int i = 0; i < n; i++)
                v.insertAt(i, keyAt(i), valueAt(i));
        }
        return v;
    }

    /** Puts every entry of this one into the other document. */
    public void copyInto(IData other)
    {
        if (other == null || other == this)
            return;
        IDataCursor c = other.getCursor();
        synchronized (store) {
            int n = size();
            for (int i = 0; i < n; i++) {
                String k = keyAt(i);
                if (c.first(k))
                    c.setValue(valueAt(i));
                else {
                    c.last();
                    c.insertAfter(k, valueAt(i));
                }
            }
        }
        c.destroy();
    }

    public Object clone()
    {
        Values v = (Values) super.clone();
        if (privates != null)
            v.privates = (Hashtable) privates.clone();
        return v;
    }

    // ----- private values -----

    public synchronized Object getPrivate(String key)
    {
        return privates == null ? null : privates.get(key);
    }

    public synchronized void setPrivate(String key, Object value)
    {
        if (privates == null)
            privates = new Hashtable();
        if (value == null)
            privates.remove(key);
        else
            privates.put(key, value);
    }
}
