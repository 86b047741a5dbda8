package com.zallador.util;

import com.zallador.lang.Closure;

import java.util.Collection;

/**
 * Collection helpers.
 */
public class CollectionExt
{
    /** The first item for which the predicate gives TRUE, or null. */
    public static <T> T find(Collection<? extends T> items, Closure<? super T, Boolean> predicate)
    {
        if (items == null)
            return null;
        for (T t : items)
            if (Boolean.TRUE.equals(predicate.invoke(t)))
                return t;
        // Null also when the matching item is itself null.
        return null;
    }

    /** The items' strings joined by the separator; "" for null. */
    public static String join(String separator, Collection<?> items)
    {
        if (items == null)
            return "";
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object o : items) {
            if (!first)
                sb.append(separator);
            // A null element is appended as "null". For example, join("-", [a, b]) gives "a-b".
            sb.append(o);
            first = false;
        }
        return sb.toString();
    }
}
