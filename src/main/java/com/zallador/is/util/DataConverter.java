package com.zallador.is.util;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.coder.IDataCodable;

import java.util.Collection;

/**
 * Converts a pipeline value to the type a caller asks for. Each method returns the given default
 * when the value is null or cannot be converted.
 */
public class DataConverter
{
    private DataConverter()
    {
    }

    /** A Boolean as is; "true" or "false" in any case, ignoring blanks around it. */
    public static Boolean getAsBoolean(Object o, Boolean def)
    {
        if (o instanceof Boolean)
            return (Boolean) o;
        if (o != null) {
            // Any other value goes by its trimmed text: " TRUE " gives TRUE, while "yes" or "1"
            // give def.
            String s = o.toString().trim();
            if (s.equalsIgnoreCase("true"))
                return Boolean.TRUE;
            if (s.equalsIgnoreCase("false"))
                return Boolean.FALSE;
        }
        return def;
    }

    public static IData getAsIData(Object o, IData def)
    {
        if (o instanceof IData)
            return (IData) o;
        // A codable value is converted through its getIData.
        if (o instanceof IDataCodable)
            return ((IDataCodable) o).getIData();
        return def;
    }

    /** An IData array as is; a single document as a one-element array; an Object array of documents copied. */
    public static IData[] getAsIDataArray(Object o, IData[] def)
    {
        if (o instanceof IData[])
            return (IData[]) o;
        // A single document becomes a one-element array.
        if (o instanceof IData || o instanceof IDataCodable)
            return new IData[] { getAsIData(o, null) };
        if (o instanceof Object[]) {
            Object[] a = (Object[]) o;
            IData[] r = new IData[a.length];
            // Elements that are not documents become null, and the result keeps the array's
            // length.
            for (int i = 0; i < a.length; i++)
                r[i] = getAsIData(a[i], null);
            return r;
        }
        return def;
    }

    public static Integer getAsInteger(Object o, Integer def)
    {
        if (o instanceof Integer)
            return (Integer) o;
        // Other numbers are narrowed: 3.9 gives 3, and a long beyond int range wraps around.
        if (o instanceof Number)
            return Integer.valueOf(((Number) o).intValue());
        if (o != null) {
            try {
                // The text is trimmed: " 42 " gives 42, while "4.2" or "" give def.
                return Integer.valueOf(o.toString().trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public static Long getAsLong(Object o, Long def)
    {
        if (o instanceof Long)
            return (Long) o;
        // Other numbers are narrowed to long: 3.9 gives 3.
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

    public static String getAsString(Object o, String def)
    {
        // An empty string is returned as is, not replaced by def.
        return o == null ? def : o.toString();
    }

    /** The value's text when it is not empty, else def. */
    public static String getAsNonEmptyString(Object o, String def)
    {
        String s = getAsString(o, null);
        // Text of only blanks is not empty here and is returned.
        return (s == null || s.length() == 0) ? def : s;
    }

    /** A String array as is; the texts of an Object array or a collection; a single value as a one-element array. */
    public static String[] getAsStringArray(Object o, String[] def)
    {
        if (o == null)
            return def;
        if (o instanceof String[])
            return (String[]) o;
        if (o instanceof Object[]) {
            Object[] a = (Object[]) o;
            String[] s = new String[a.length];
            for (int i = 0; i < a.length; i++)
                s[i] = a[i] == null ? null : a[i].toString();
            return s;
        }
        if (o instanceof Collection) {
            Collection<?> col = (Collection<?>) o;
            String[] s = new String[col.size()];
            int i = 0;
            for (Object e : col)
                s[i++] = e == null ? null : e.toString();
            return s;
        }
        // Any other value, even a primitive array, becomes a one-element array holding its
        // toString.
        return new String[] { o.toString() };
    }

    public static IDataMap getAsIDataMap(Object o, IDataMap def)
    {
        if (o instanceof IDataMap)
            return (IDataMap) o;
        // Anything else goes through getAsIData, so documents and codables are wrapped.
        IData d = getAsIData(o, null);
        return d == null ? def : new IDataMap(d);
    }
}
