package com.wm.data;


/**
 * Keyed reads and writes on any IData in the manner of Values.
 */
public class ValuesEmulator
{
    public static void put(IData data, String key, Object value)
    {
        // A null document ignores writes; get below returns null for it.
        if (data == null)
            return;
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, key, value);
        c.destroy();
    }

    public static Object get(IData data, String key)
    {
        if (data == null)
            return null;
        IDataCursor c = data.getCursor();
        Object o = IDataUtil.get(c, key);
        c.destroy();
        return o;
    }

    public static String getString(IData data, String key)
    {
        // Same conversion as IDataUtil.getString: numbers and similar as text, other types null.
        return IDataUtil.toString(get(data, key));
    }

    public static String getNonEmptyString(IData data, String key)
    {
        String s = getString(data, key);
        return (s == null || s.length() == 0) ? null : s;
    }
}
