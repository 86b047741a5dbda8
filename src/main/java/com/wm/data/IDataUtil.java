package com.wm.data;

import com.wm.util.coder.IDataCodable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Helpers that read and write the entries of an IData through a cursor: the key-less forms work
 * on the entry the cursor is on, the keyed forms on the first entry with that key.
 */
public class IDataUtil
{
    // ----- writing -----

    /** Sets the first entry with the key to the value, or appends a new entry when there is none. */
    public static void put(IDataCursor cursor, String key, Object value)
    {
        // A null cursor makes the write a no-op.
        if (cursor == null)
            return;
        // Only the first entry with the key changes; later entries with the same key keep their
        // values.
        if (cursor.first(key)) {
            cursor.setValue(value);
        } else {
            // Moving to the last entry makes insertAfter append at the end.
            cursor.last();
            cursor.insertAfter(key, value);
        }
    }

    /** Deletes the first entry with the key. */
    public static void remove(IDataCursor cursor, String key)
    {
        // Later entries with the same key remain.
        if (cursor != null && cursor.first(key))
            cursor.delete();
    }

    // ----- reading -----

    public static Object get(IDataCursor cursor, String key)
    {
        // A missing key and a null value both give null.
        if (cursor == null || !cursor.first(key))
            return null;
        return cursor.getValue();
    }

    public static Object get(IDataCursor cursor)
    {
        // The key-less forms read wherever the cursor is; the caller must have positioned it.
        return cursor == null ? null : cursor.getValue();
    }

    public static String getString(IDataCursor cursor, String key)
    {
        // Values other than strings, numbers, booleans, characters and string buffers give null
        // rather than their toString.
        return toString(get(cursor, key));
    }

    public static String getString(IDataCursor cursor)
    {
        return toString(get(cursor));
    }

    /** The string, or null when the entry is missing or an empty string. */
    public static String getNonEmptyString(IDataCursor cursor, String key)
    {
        String s = getString(cursor, key);
        // A string of only spaces is not empty here and is returned as is.
        return (s == null || s.length() == 0) ? null : s;
    }

    public static IData getIData(IDataCursor cursor, String key)
    {
        return toIData(get(cursor, key));
    }

    public static IData getIData(IDataCursor cursor)
    {
        return toIData(get(cursor));
    }

    public static IData[] getIDataArray(IDataCursor cursor, String key)
    {
        return toIDataArray(get(cursor, key));
    }

    public static IData[] getIDataArray(IDataCursor cursor)
    {
        return toIDataArray(get(cursor));
    }

    public static Object[] getObjectArray(IDataCursor cursor, String key)
    {
        Object o = get(cursor, key);
        // Any array of a reference type passes, String[] included; primitive arrays give null.
        return (o instanceof Object[]) ? (Object[]) o : null;
    }

    public static String[] getStringArray(IDataCursor cursor, String key)
    {
        Object o = get(cursor, key);
        // The stored array itself is returned, not a copy.
        if (o instanceof String[])
            return (String[]) o;
        // Other reference arrays are converted with toString per element: {1, null, true} gives
        // {"1", null, "true"}.
        if (o instanceof Object[]) {
            Object[] a = (Object[]) o;
            String[] s = new String[a.length];
            for (int i = 0; i < a.length; i++)
                s[i] = a[i] == null ? null : a[i].toString();
            return s;
        }
        return null;
    }

    public static boolean getBoolean(IDataCursor cursor)
    {
        // Missing or unreadable values give false.
        return toBoolean(get(cursor), false);
    }

    public static boolean getBoolean(IDataCursor cursor, String key)
    {
        return toBoolean(get(cursor, key), false);
    }

    public static boolean getBoolean(IDataCursor cursor, String key, boolean def)
    {
        return toBoolean(get(cursor, key), def);
    }

    public static int getInt(IDataCursor cursor)
    {
        // Missing or unreadable values give 0.
        return toInt(get(cursor), 0);
    }

    public static int getInt(IDataCursor cursor, int def)
    {
        return toInt(get(cursor), def);
    }

    public static int getInt(IDataCursor cursor, String key, int def)
    {
        return toInt(get(cursor, key), def);
    }

    // ----- whole documents -----

    /** Copies every entry of src into dst, replacing entries of dst with the same key. */
    public static void merge(IData src, IData dst)
    {
        if (src == null || dst == null)
            return;
        IDataCursor sc = src.getCursor();
        IDataCursor dc = dst.getCursor();
        // Each entry goes through put, so repeated keys in src collapse: a=1, a=2 merged into an
        // empty dst gives a single a=2.
        while (sc.next())
            put(dc, sc.getKey(), sc.getValue());
        sc.destroy();
        dc.destroy();
    }

    /** Same as merge: the entries of src are put into dst. */
    public static void copy(IData src, IData dst)
    {
        // Replaces same-key entries like merge; use append to keep them.
        merge(src, dst);
    }

    /** Appends every entry of src at the end of dst, keeping entries dst already has. */
    public static void append(IData src, IData dst)
    {
        if (src == null || dst == null)
            return;
        IDataCursor sc = src.getCursor();
        IDataCursor dc = dst.getCursor();
        // Each insert leaves dc on the new entry, so src order and repeated keys are kept.
        dc.last();
        while (sc.next())
            dc.insertAfter(sc.getKey(), sc.getValue());
        sc.destroy();
        dc.destroy();
    }

    /** A shallow copy: a new document holding the same keys and values. */
    public static IData clone(IData src)
    {
        if (src == null)
            return null;
        // Same class when it can be made with a no-argument constructor, else a BasicData.
        IData dst = newLike(src);
        // Values are shared between the two documents, not copied.
        append(src, dst);
        return dst;
    }

    /**
     * A deep copy: nested documents, arrays, vectors and tables are copied, other serializable
     * values are copied by serialization; immutable and unserializable values are shared.
     */
    public static IData deepClone(IData src) throws IOException
    {
        if (src == null)
            return null;
        // An identity map, so a value reached twice is copied once and cycles end; an equals-based
        // map would fold distinct equal objects together.
        return (IData) deepCopy(src, new java.util.IdentityHashMap<Object, Object>());
    }

    /** Compares two documents entry by entry, comparing nested documents and arrays by content. */
    public static boolean equals(IData a, IData b)
    {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        IDataCursor ca = a.getCursor();
        IDataCursor cb = b.getCursor();
        try {
            while (true) {
                // Both cursors advance together; documents of different lengths are unequal.
                boolean na = ca.next();
                boolean nb = cb.next();
                if (na != nb)
                    return false;
                if (!na)
                    return true;
                String ka = ca.getKey(), kb = cb.getKey();
                // Keys are compared null-safely and in order; the same entries in another order
                // are unequal.
                if (ka == null ? kb != null : !ka.equals(kb))
                    return false;
                if (!valueEquals(ca.getValue(), cb.getValue()))
                    return false;
            }
        } finally {
            // Runs on every early return too.
            ca.destroy();
            cb.destroy();
        }
    }

    // ----- helpers -----

    static String toString(Object o)
    {
        if (o == null || o instanceof String)
            return (String) o;
        if (o instanceof Number || o instanceof Boolean || o instanceof Character
                || o instanceof StringBuffer || o instanceof StringBuilder)
            return o.toString();
        return null;
    }

    static IData toIData(Object o)
    {
        if (o instanceof IData)
            return (IData) o;
        // Checked in this order, so an object that is both an IData and codable is returned as is.
        if (o instanceof IDataCodable)
            return ((IDataCodable) o).getIData();
        if (o instanceof IDataPortable)
            return ((IDataPortable) o).getAsData();
        return null;
    }

    static IData[] toIDataArray(Object o)
    {
        if (o instanceof IData[])
            return (IData[]) o;
        if (o instanceof Object[]) {
            Object[] a = (Object[]) o;
            IData[] r = new IData[a.length];
            for (int i = 0; i < a.length; i++) {
                r[i] = toIData(a[i]);
                // One non-null element that is not a document makes the whole result null; null
                // elements stay null.
                if (r[i] == null && a[i] != null)
                    return null;
            }
            return r;
        }
        return null;
    }

    static boolean toBoolean(Object o, boolean def)
    {
        if (o instanceof Boolean)
            return ((Boolean) o).booleanValue();
        if (o instanceof String) {
            // Trimmed and case-insensitive, with yes and no also accepted; "1" or "on" gives def.
            String s = ((String) o).trim();
            if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes"))
                return true;
            if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no"))
                return false;
        }
        return def;
    }

    static int toInt(Object o, int def)
    {
        if (o instanceof Number)
            return ((Number) o).intValue();
        if (o instanceof String) {
            try {
                // Text such as "12.0" or "3000000000" does not parse and gives def.
                return Integer.parseInt(((String) o).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    static IData newLike(IData src)
    {
        try {
            // Any failure, including a class without a no-argument constructor, falls back to a
            // BasicData, so the copy may change class.
            return (IData) src.getClass().getDeclaredConstructor().newInstance();
        } catch (Throwable t) {
            return IDataFactory.create();
        }
    }

    private static boolean isImmutable(Object o)
    {
        // These are shared rather than copied.
        return o == null || o instanceof String || o instanceof Number || o instanceof Boolean
            || o instanceof Character || o instanceof Class || o instanceof Enum;
    }

    private static Object deepCopy(Object o, Map<Object, Object> seen) throws IOException
    {
        if (isImmutable(o))
            return o;
        Object done = seen.get(o);
        if (done != null)
            return done;
        if (o instanceof IData) {
            IData src = (IData) o;
            IData dst = newLike(src);
            // Recorded before recursing so a document that holds itself maps to the copy being
            // built.
            seen.put(o, dst);
            IDataCursor sc = src.getCursor();
            IDataCursor dc = dst.getCursor();
            while (sc.next())
                dc.insertAfter(sc.getKey(), deepCopy(sc.getValue(), seen));
            sc.destroy();
            dc.destroy();
            return dst;
        }
        if (o.getClass().isArray()) {
            int n = Array.getLength(o);
            Object a = Array.newInstance(o.getClass().getComponentType(), n);
            seen.put(o, a);
            // The element type is kept, so a copy of a String[] is still a String[]; primitive
            // elements are copied flat.
            if (o.getClass().getComponentType().isPrimitive())
                System.arraycopy(o, 0, a, 0, n);
            else
                for (int i = 0; i < n; i++)
                    Array.set(a, i, deepCopy(Array.get(o, i), seen));
            return a;
        }
        if (o instanceof Vector) {
            // A subclass of Vector or Hashtable comes back as the plain class.
            Vector<Object> v = new Vector<Object>();
            seen.put(o, v);
            for (Object e : (Vector<?>) o)
                v.add(deepCopy(e, seen));
            return v;
        }
        if (o instanceof Hashtable) {
            Hashtable<Object, Object> h = new Hashtable<Object, Object>();
            seen.put(o, h);
            for (Map.Entry<?, ?> e : ((Hashtable<?, ?>) o).entrySet())
                h.put(deepCopy(e.getKey(), seen), deepCopy(e.getValue(), seen));
            return h;
        }
        // Checked after the containers so they are copied element by element instead of serialized
        // whole.
        if (o instanceof Serializable) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                oos.writeObject(o);
                oos.close();
                // Tries the context class loader first so classes visible only there still
                // resolve, then the default lookup.
                ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray())) {
                    protected Class<?> resolveClass(java.io.ObjectStreamClass desc)
                            throws IOException, ClassNotFoundException {
                        try {
                            ClassLoader cl = Thread.currentThread().getContextClassLoader();
                            if (cl != null)
                                return Class.forName(desc.getName(), false, cl);
                        } catch (ClassNotFoundException e) {
                            // fall back to the default lookup
                        }
                        return super.resolveClass(desc);
                    }
                };
                Object c = ois.readObject();
                // Recorded only after the copy is made; cycles inside the value are handled by
                // serialization itself.
                seen.put(o, c);
                return c;
            } catch (java.io.NotSerializableException e) {
                return o;
            } catch (ClassNotFoundException e) {
                return o;
            }
        }
        // Values that are neither containers nor serializable are shared.
        return o;
    }

    private static boolean valueEquals(Object a, Object b)
    {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        if (a instanceof IData && b instanceof IData)
            return equals((IData) a, (IData) b);
        // Arrays compare element by element across types: int[]{1} equals Integer[]{1}, but a Long
        // 1 does not equal an Integer 1.
        if (a.getClass().isArray() && b.getClass().isArray()) {
            int n = Array.getLength(a);
            if (n != Array.getLength(b))
                return false;
            for (int i = 0; i < n; i++)
                if (!valueEquals(Array.get(a, i), Array.get(b, i)))
                    return false;
            return true;
        }
        // Everything else is compared with equals.
        return a.equals(b);
    }
}
