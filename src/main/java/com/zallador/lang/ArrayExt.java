package com.zallador.lang;

/**
 * Array helpers.
 */
public class ArrayExt
{
    /** True for null or an array of length 0. */
    public static boolean isEmpty(Object[] a)
    {
        // An array holding only nulls is not empty.
        return a == null || a.length == 0;
    }

    /** The items' strings joined by the separator; "" for null. */
    public static String join(String separator, Object[] items)
    {
        if (items == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0)
                sb.append(separator);
            // A null element is appended as "null". For example, join(", ", {1, 2}) gives "1, 2".
            sb.append(items[i]);
        }
        return sb.toString();
    }
}
