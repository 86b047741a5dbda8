package com.wm.util;

import java.util.Properties;

/**
 * The server's system properties: a Properties that starts with a copy of the given ones (so the
 * JVM's settings stay) and is installed as the system properties, so that Config and
 * System.getProperty share one property set.
 */
public class ServerProperties extends Properties
{
    private static final long serialVersionUID = 1L;

    public ServerProperties(Properties initial)
    {
        super();
        if (initial != null)
            synchronized (initial) {
                for (String name : initial.stringPropertyNames())
                    setProperty(name, initial.getProperty(name));
            }
    }

    /** A null value removes the key instead of failing. */
    public synchronized Object put(Object key, Object value)
    {
        if (value == null)
            return remove(key);
        return super.put(key, value);
    }
}
