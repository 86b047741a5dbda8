/*
 * Classifies the server as a proxy, an internal server or neither, and lists registered connection
 * endpoints when it is a proxy. The constructor calls init once, and init stores the result in
 * gIsProxy. getType turns that value into a localized message, and getConnections uses it to
 * decide whether to enumerate the REMOTE connection manager. Each public method first checks
 * permission for its reverse-invoke query service and audits it.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.comm.util.ConnectionManager;
import com.wm.app.b2b.server.comm.util.ConnectionManagerFactory;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.driver.comm.b2b.socket.SocketConnection;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import com.wm.util.ValuesRegistry;

import java.io.File;
import java.util.Enumeration;

public class StructRIPInfo
{
    static final NSName svc_getRipInfo    = NSName.create("wm.server.security.revInvoke:getServerType");
    static final NSName svc_getRipConn    = NSName.create("wm.server.security.revInvoke:listRegisteredConnections");

    static StructRIPInfo gInstance;

    /**
     * The three values of gIsProxy. NOTCONF is kept when neither test matches.
     */
    private static final int PROXY      = 1;
    private static final int INTERNAL   = 2;
    private static final int NOTCONF    = 3;
    int gIsProxy;

    public synchronized static StructRIPInfo create()
        throws ISMException
    {
        if (!Util.permitInvoke(svc_getRipInfo))
            throw new ResourceAccessException(svc_getRipInfo.toString());
        Util.auditLog(svc_getRipInfo);

        return gInstance == null ? new StructRIPInfo() : gInstance;
    }

    StructRIPInfo()
    {
        init();
    }

    void init()
    {
        // gIsProxy is reset to NOTCONF first, so a server where nothing is detected is reported as
        // not configured.
        gIsProxy = NOTCONF;
        // Any exception during detection is swallowed, and gIsProxy keeps whatever it had reached:
        // NOTCONF, PROXY or INTERNAL.
        try
        {
            ServerListenerIf[] sli = ListenerAdmin.listListeners();
            if (sli == null) return;

            // The first listener whose listenerType is "proxy", ignoring case, marks the server as
            // PROXY and ends the scan.
            for (int i = 0; i < sli.length; i++)
            {
                Values props = sli[i].getProperties();
                String listenerType = props.getString("listenerType");
                if ("proxy".equalsIgnoreCase(listenerType))
                {
                    gIsProxy = PROXY;
                    break;
                }
            }

            // If the server is not a proxy, check to see if it has any connections
            if (gIsProxy == NOTCONF)
            {
                // Aliases come from remote.cnf in the server config directory.
                ValuesRegistry servers = new ValuesRegistry(new File(Server.getConfDir(), "remote.cnf"));
                Enumeration en = servers.elements();
                while (en.hasMoreElements())
                {
                    String alias = (String)en.nextElement();
                    // An active remote connection marks this server as internal
                    ConnectionManager cm = ConnectionManagerFactory.getConnectionManager("REMOTE");
                    // Once there is at least one alias and the REMOTE manager holds at least one
                    // connection, the server becomes INTERNAL. With no aliases the loop never
                    // runs, and the server stays NOTCONF even when connections exist.
                    if (cm != null && cm.getCurrentSize() > 0)
                    {
                        gIsProxy = INTERNAL;
                    }
                }
            }
        }
        catch (Exception e) { }
    }

    public LString getType()
        throws ISMException
    {
        if (!Util.permitInvoke(svc_getRipInfo))
            throw new ResourceAccessException(svc_getRipInfo.toString());
        Util.auditLog(svc_getRipInfo);

        LString isRip;
        if (gIsProxy == PROXY) isRip = new LString(Util.getStringFromBundle(ISMExceptionBundle.RIP_PROXY_SERVER));
        else if (gIsProxy == INTERNAL) isRip = new LString(Util.getStringFromBundle(ISMExceptionBundle.RIP_INTERNAL_SERVER));
        else isRip = new LString(Util.getStringFromBundle(ISMExceptionBundle.NOT_RIP));

        return isRip;
    }

    public String[] getConnections()
        throws ISMException
    {
        if (!Util.permitInvoke(svc_getRipConn))
            throw new ResourceAccessException(svc_getRipConn.toString());
        Util.auditLog(svc_getRipConn);

        // A server that is not a proxy gets null rather than an empty array.
        if (gIsProxy != PROXY) return null;
        
        ConnectionManager cm = ConnectionManagerFactory.getConnectionManager("REMOTE");
        // The array is sized from the current connection count before enumerating, and endpoints
        // are stored in enumeration order.
        String[] endPoints = new String[cm.getCurrentSize()];
        int i = 0;
        for( Enumeration en = cm.getConnectionList(); en.hasMoreElements(); )
        {
            SocketConnection sc = (SocketConnection)en.nextElement();
            endPoints[i++] = sc.getConnectionParms().getEndPoint();
        }
        return endPoints;
    }
}
