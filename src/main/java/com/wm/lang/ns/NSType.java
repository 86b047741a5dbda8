package com.wm.lang.ns;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The type of a namespace node, as written in node.ndf under <code>node_type</code>
 * (<code>service</code>, <code>record</code>, <code>interface</code>...). Types are interned,
 * so the same text always gives the same instance.
 */
public class NSType implements java.io.Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * One instance per text, shared across threads.
     */
    private static final ConcurrentHashMap<String, NSType> types = new ConcurrentHashMap<String, NSType>();

    private final String value;

    protected NSType(String value)
    {
        this.value = value;
    }

    public static NSType create(String value)
    {
        if (value == null)
            return null;
        NSType t = types.get(value);
        if (t == null) {
            t = new NSType(value);
            // When two threads create the same text at once, the loser takes the winner's
            // instance, so interning still holds.
            NSType old = types.putIfAbsent(value, t);
            if (old != null)
                t = old;
        }
        return t;
    }

    public String getValue()
    {
        return value;
    }

    public String toString()
    {
        return value;
    }

    public boolean equals(Object o)
    {
        // Text decides equality, so types built directly by subclasses equal an interned type of
        // the same text.
        return o == this || ((o instanceof NSType) && ((NSType) o).value.equals(value));
    }

    public int hashCode()
    {
        return value.hashCode();
    }

    private Object readResolve()
    {
        // A deserialized type is swapped for the interned one, so == keeps working after
        // serialization.
        return create(value);
    }
}
