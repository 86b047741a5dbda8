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
     * port below 0 keeps the old port.
     */
    public static String replaceHostAndPort(String url, String host, int port) throws URISyntaxException
    {
        if (url == null)
            return null;
        URI u = new URI(url);
        String h = (host == null || host.length() == 0) ? u.getHost() : host;
        int p = port >= 0 ? port : u.getPort();
        return new URI(u.getScheme(), u.getUserInfo(), h, p, u.getPath(), u.getQuery(), u.getFragment()).toString();
    }
}
