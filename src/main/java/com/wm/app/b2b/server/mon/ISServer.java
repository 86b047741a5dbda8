package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ServerListenerIf;

import java.net.InetAddress;

/**
 * The server as a monitored object: its location is host:port of the primary port, the name
 * monitored attributes of this server are stored under.
 */
public class ISServer
{
    private ISServer()
    {
    }

    /** host:port of the primary port (the host alone when there is none). */
    public static LString getServerLocation()
    {
        String host;
        try {
            // Falls back to "localhost" when the local host name cannot be resolved.
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            host = "localhost";
        }
        ServerListenerIf primary = ListenerAdmin.getPrimaryListener();
        if (primary == null)
            return new LString(host);
        return new LString(host + ":" + primary.getPort());
    }
}
