package com.wm.util;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * URI helpers.
 */
public class URIParser
{
    /**
     * The URL with its host and port replaced; a null or empty host keeps the old host and a
     * null or empty port keeps the old port. A string that is not a URI is returned as is.
     */
    public static String replaceHostAndPort(String url, String host, String port)
    {
        if (url == null)
            return null;
        try {
            URI u = new URI(url);
            String h = (host == null || host.length() == 0) ? u.getHost() : host;
            int p = u.getPort();
            if (port != null && port.trim().length() > 0) {
                try {
                    p = Integer.parseInt(port.trim());
                } catch (NumberFormatException e) {
                    return url;
                }
            }
            URI r = new URI(u.getScheme(), u.getUserInfo(), h, p, u.getPath(), u.getQuery(), u.getFragment());
            return r.toString();
        } catch (URISyntaxException e) {
            return url;
        }
    }

    public static String replaceHostAndPort(String url, String host, int port)
    {
        return replaceHostAndPort(url, host, port > 0 ? String.valueOf(port) : null);
    }
}
