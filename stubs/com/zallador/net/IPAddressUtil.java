package com.zallador.net;

/**
 * Stand-in for the platform's network address helper: joins and splits
 * "host:port" strings, putting IPv6 literals in brackets as URLs need.
 */
public class IPAddressUtil
{
    private IPAddressUtil()
    {
    }

    /**
     * Joins host and port as "host:port"; an IPv6 literal is bracketed.
     * A null or empty port gives the host alone.
     */
    public static String concatHostAndPortString(String host, String port)
    {
        String h = host == null ? "" : host;
        if (h.indexOf(':') >= 0 && !h.startsWith("[")) {
            h = "[" + h + "]";
        }
        if (port == null || port.length() == 0) {
            return h;
        }
        return h + ":" + port;
    }

    public static String concatHostAndPortString(String host, int port)
    {
        return concatHostAndPortString(host, String.valueOf(port));
    }

    /**
     * Splits "host:port", "[v6]:port", "[v6]", a bare IPv6 literal or a bare host
     * into { host, port }; the port is null when none is given, and IPv6 brackets are removed.
     */
    public static String[] splitHostAndPortString(String hostAndPort)
    {
        if (hostAndPort == null) {
            return new String[] { null, null };
        }
        String s = hostAndPort.trim();
        if (s.startsWith("[")) {
            int close = s.indexOf(']');
            if (close > 0) {
                String host = s.substring(1, close);
                String rest = s.substring(close + 1);
                String port = rest.startsWith(":") && rest.length() > 1 ? rest.substring(1) : null;
                return new String[] { host, port };
            }
            return new String[] { s.substring(1), null };
        }
        int first = s.indexOf(':');
        if (first < 0) {
            return new String[] { s, null };
        }
        if (s.indexOf(':', first + 1) >= 0) {
            // more than one colon and no brackets: an IPv6 literal without port
            return new String[] { s, null };
        }
        String port = first + 1 < s.length() ? s.substring(first + 1) : null;
        return new String[] { s.substring(0, first), port };
    }
}
