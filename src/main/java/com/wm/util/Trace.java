package com.wm.util;

/**
 * Settings of the server's trace and log output.
 */
public class Trace
{
    /** The date stamp pattern used when watt.server.dateStampFmt is not set. */
    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss z";
}
