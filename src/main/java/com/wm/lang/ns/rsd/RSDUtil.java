package com.wm.lang.ns.rsd;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reading and writing the lists of a REST descriptor's IData form.
 */
final class RSDUtil
{
    private RSDUtil()
    {
    }

    static List<String> strings(IDataCursor c, String key)
    {
        String[] a = IDataUtil.getStringArray(c, key);
        // Always a new list that callers may change, empty when the key is missing.
        return a == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(a));
    }

    static String[] array(List<String> l)
    {
        // Null gives an empty array.
        return l == null ? new String[0] : l.toArray(new String[l.size()]);
    }

    static IData[] datas(IDataCursor c, String key)
    {
        IData[] a = IDataUtil.getIDataArray(c, key);
        // A missing key gives an empty array, so callers can loop without a null check.
        return a == null ? new IData[0] : a;
    }
}
