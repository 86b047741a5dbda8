package com.wm.util;

/**
 * Helpers for "host:port" endpoints, as in proxy settings and CONNECT requests.
 */
public class ProxySettings
{
    /** The host of "host[:port]" (an IPv6 address may be given in brackets). */
    public static String extractHost(String endpoint)
    {
        if (endpoint == null)
            return null;
        String e = strip(endpoint);
        if (e.startsWith("[")) {
            int close = e.indexOf(']');
            // With no closing bracket, everything after "[" is taken as the host.
            return close > 0 ? e.substring(1, close) : e.substring(1);
        }
        int colon = e.lastIndexOf(':');
        // Exactly one colon means host:port. A bare IPv6 address with several colons, such as
        // "::1", is returned whole.
        if (colon >= 0 && e.indexOf(':') == colon)
            return e.substring(0, colon);
        return e;
    }

    /** The port of "host[:port]", or def when none is given. */
    public static String extractPort(String endpoint, String def)
    {
        if (endpoint == null)
            return def;
        String e = strip(endpoint);
        int close = e.startsWith("[") ? e.indexOf(']') : -1;
        int colon = e.lastIndexOf(':');
        // A colon inside the brackets is not a port: "[::1]:8080" gives "8080", while "[::1]"
        // gives def.
        if (colon <= close)
            return def;
        if (close < 0 && e.indexOf(':') != colon)
            return def;
        String p = e.substring(colon + 1).trim();
        return p.length() == 0 ? def : p;
    }

    private static String strip(String e)
    {
        e = e.trim();
        int scheme = e.indexOf("://");
        if (scheme >= 0)
            e = e.substring(scheme + 3);
        int slash = e.indexOf('/');
        if (slash >= 0)
            e = e.substring(0, slash);
        return e;
    }
}
