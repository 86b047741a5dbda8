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
        StringBuilder sb = new StringBuilder(new URI(u.getScheme(), u.getUserInfo(), h, p, null, null, null).toString());
        if (u.getRawPath() != null)
            sb.append(u.getRawPath());
        if (u.getRawQuery() != null)
            sb.append('?').append(u.getRawQuery());
        if (u.getRawFragment() != null)
            sb.append('#').append(u.getRawFragment());
        return sb.toString();
    }
}
