/*
 * Reports the outbound proxy host, user and port for one protocol code, read from server
 * configuration properties. The code passed to the constructor picks which property set each
 * getter reads. Each public method, create included, first checks that the caller may invoke the
 * getSettings query service and writes an audit entry. A denied caller gets
 * ResourceAccessException.
 */
package com.wm.app.b2b.server.mon;

import com.wm.lang.ns.NSName;
import com.wm.util.Config;

public class StructOutboundProxy
{
    /**
     * Protocol codes accepted by create. Any other value matches no switch case, so the string
     * getters return null and getPort returns 0.
     */
    static final int HTTP_PROXY    = 1;
    static final int FTP_PROXY     = 2;
    static final int HTTPS_PROXY   = 3;

    static StructOutboundProxy gInstance = null;
    /**
     * Protocol code that selects the property family; set once by the constructor.
     */
    int gProtocol;

    static final NSName svc_getSettings = NSName.create("wm.server.query:getSettings");

    public synchronized static StructOutboundProxy create(int protocol)
        throws ISMException
    {
        // The permission check and audit run before any instance is returned, so a denied caller
        // never receives an object.
        if (!Util.permitInvoke(svc_getSettings))
            throw new ResourceAccessException(svc_getSettings.toString());
        Util.auditLog(svc_getSettings);

        if (gInstance == null) return new StructOutboundProxy(protocol);
        else return gInstance;
    }

    StructOutboundProxy(int protocol)
    {
        gProtocol = protocol;
    }

    public String getHost()
        throws ISMException
    {
        if (!Util.permitInvoke(svc_getSettings))
            throw new ResourceAccessException(svc_getSettings.toString());
        Util.auditLog(svc_getSettings);

        String host = null;
        switch (gProtocol)
        {
            case HTTP_PROXY:
                host = Config.getProperty("watt.net.proxyHost");
                break;

            case FTP_PROXY:
                host = Config.getProperty("watt.net.ftpProxyHost");
                break;

            case HTTPS_PROXY:
                host = Config.getProperty("watt.net.secureProxyHost");
                break;
        }
        return host;
    }

    public String getUser()
        throws ISMException
    {
        if (!Util.permitInvoke(svc_getSettings))
            throw new ResourceAccessException(svc_getSettings.toString());
        Util.auditLog(svc_getSettings);

        String user = null;
        switch (gProtocol)
        {
            case HTTP_PROXY:
                user = Config.getProperty("watt.net.proxyUser");
                break;

            case FTP_PROXY:
                user = Config.getProperty("watt.net.ftpProxyUser");
                break;

            case HTTPS_PROXY:
                user = Config.getProperty("watt.net.secureProxyUser");
                break;
        }
        return user;
    }

    public int getPort()
        throws ISMException
    {
        if (!Util.permitInvoke(svc_getSettings))
            throw new ResourceAccessException(svc_getSettings.toString());
        Util.auditLog(svc_getSettings);

        // The port is 0 for an unknown protocol code or for a property that is not a decimal
        // integer. For example, "8080" gives 8080, while "80x" raises NumberFormatException and
        // falls back to 0.
        int port = 0;
        switch (gProtocol)
        {
            case HTTP_PROXY:
                try
                {
                    port = Integer.parseInt(Config.getProperty("0", "watt.net.proxyPort"));
                }
                catch (NumberFormatException nfe) {port = 0;}
                break;

            case FTP_PROXY:
                try
                {
                    port = Integer.parseInt(Config.getProperty("0", "watt.net.ftpProxyPort"));
                }
                catch (NumberFormatException nfe) {port = 0;}
                break;

            case HTTPS_PROXY:
                try
                {
                    port = Integer.parseInt(Config.getProperty("0", "watt.net.secureProxyPort"));
                }
                catch (NumberFormatException nfe) {port = 0;}
                break;
        }
        return port;
    }
}
