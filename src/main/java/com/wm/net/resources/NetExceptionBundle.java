package com.wm.net.resources;

import java.util.ListResourceBundle;

/**
 * Messages of the network exceptions (NetException). Keys are plain numbers; {0} is the detail
 * text passed with the exception.
 */
public class NetExceptionBundle extends ListResourceBundle {

    /**
     * Each constant must equal a key in contents; renumbering one changes which message it names.
     */
    public static final String CONNECTION_CLOSED     = "1";
    public static final String PROXY_INVALID         = "2";
    public static final String PROXY_DISABLED        = "3";
    public static final String CONNECT_FAILED        = "4";
    public static final String INVALID_URL           = "5";

    static final Object [][] contents = {
        { CONNECTION_CLOSED, "Connection closed by the remote server {0}" },
        { PROXY_INVALID, "Proxy alias is not valid: {0}" },
        { PROXY_DISABLED, "Proxy alias is disabled: {0}" },
        { CONNECT_FAILED, "Cannot connect to {0}" },
        { INVALID_URL, "Invalid URL: {0}" },
    };

    /**
     * ListResourceBundle builds its lookup from this array; a null key or text makes that fail.
     */
    public Object[][] getContents() {
        return contents;
    }
}
