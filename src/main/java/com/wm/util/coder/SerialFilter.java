package com.wm.util.coder;

import java.io.ObjectInputFilter;

/**
 * The classes that a serialized object in received data may name: those of the JDK (with the
 * time zone class that calendars write) and of the server, which are the values the server's
 * coders write. Any other class is refused before an object of it is read.
 */
public class SerialFilter
{
    public static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter(
        "java.**;javax.**;sun.util.calendar.ZoneInfo;com.wm.**;com.zallador.**;!*");

    private SerialFilter()
    {
    }
}
