package com.wm.util;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An interned name: create returns the one instance for each string, so names compare with ==.
 */
public final class Name implements Serializable, Comparable
{
    private static final long serialVersionUID = 1L;
    private static final ConcurrentHashMap<String, Name> names = new ConcurrentHashMap<String, Name>();

    private final String text;

    private Name(String text)
    {
        this.text = text;
    }

    /** The Name of the string; null gives null. */
    public static Name create(String s)
    {
        if (s == null)
            return null;
        Name n = names.get(s);
        if (n == null) {
            // Threads racing here may each build a Name, but only the first one stored is returned
            // to all of them.
            Name m = names.putIfAbsent(s, n = new Name(s));
            if (m != null)
                n = m;
        }
        return n;
    }

    public String toString()
    {
        return text;
    }

    public int length()
    {
        return text.length();
    }

    public int hashCode()
    {
        return text.hashCode();
    }

    public boolean equals(Object o)
    {
        return o == this || (o instanceof Name && ((Name) o).text.equals(text));
    }

    public int compareTo(Object o)
    {
        // Compares with the text of any object, so a Name can be compared with a String; null
        // compares as "null".
        return text.compareTo(String.valueOf(o));
    }

    private Object readResolve() throws ObjectStreamException
    {
        // Replaces a deserialized copy with the interned instance, so == still holds.
        return create(text);
    }
}
