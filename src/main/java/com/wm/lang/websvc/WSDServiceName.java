package com.wm.lang.websvc;

import com.wm.lang.ns.NSName;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * The web service descriptor a request address names. Addresses have the form
 * <code>[scheme://host:port]/ws/WSD_NAME[/PORT][?wsdl]</code>, where WSD_NAME is the
 * descriptor's namespace name (<code>folder.sub:wsd</code>); a query of <code>wsdl</code>
 * asks for the WSDL.
 */
public class WSDServiceName
{
    public static final String DEFAULT_CONTEXT_PATH = "/ws";

    private String serviceName;
    private String portName;
    private boolean wsdlOnDemand;

    public WSDServiceName(String url)
    {
        this(url, DEFAULT_CONTEXT_PATH);
    }

    private WSDServiceName(String url, String contextPath)
    {
        // A null address leaves every field unset: no service, no port and no WSDL request.
        if (url == null)
            return;
        String path = url;
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            path = slash >= 0 ? path.substring(slash) : "/";
        }
        int q = path.indexOf('?');
        if (q >= 0) {
            String query = path.substring(q + 1);
            // The query asks for the WSDL when it is exactly wsdl or starts with a wsdl parameter,
            // e.g. "?WSDL", "?wsdl&x=1" or "?wsdl=1".
            wsdlOnDemand = query.equalsIgnoreCase("wsdl") || query.toLowerCase().startsWith("wsdl&")
                || query.toLowerCase().startsWith("wsdl=");
            path = path.substring(0, q);
        }
        // The context path gets one leading slash and loses a trailing one, e.g. "svc/" gives
        // "/svc".
        String ctx = contextPath == null || contextPath.length() == 0 ? DEFAULT_CONTEXT_PATH : contextPath;
        if (!ctx.startsWith("/"))
            ctx = "/" + ctx;
        if (ctx.endsWith("/"))
            ctx = ctx.substring(0, ctx.length() - 1);
        if (!path.startsWith("/"))
            path = "/" + path;
        String rest;
        // The default /ws prefix is accepted even when another context path is configured. Any
        // other path names no descriptor.
        if (path.startsWith(ctx + "/"))
            rest = path.substring(ctx.length() + 1);
        else if (path.startsWith("/ws/"))
            rest = path.substring(4);
        else
            return;
        // Only the first segment names the descriptor. The rest is the port, unsplit, e.g.
        // "a:b/p1/x" gives port "p1/x". A bare trailing slash gives no port.
        int slash = rest.indexOf('/');
        String name = slash >= 0 ? rest.substring(0, slash) : rest;
        if (slash >= 0 && slash + 1 < rest.length())
            portName = decode(rest.substring(slash + 1));
        // Decoded after splitting, so an encoded %2F stays inside the name.
        serviceName = decode(name);
        // A .wsdl suffix asks for the WSDL and is not part of the name, e.g. "a:b.wsdl" gives
        // "a:b".
        if (serviceName.toLowerCase().endsWith(".wsdl")) {
            serviceName = serviceName.substring(0, serviceName.length() - 5);
            wsdlOnDemand = true;
        }
    }

    /** The descriptor named by an address, with the stack's service context path. */
    public static WSDServiceName createWSDServiceName(String address, String serviceContextPath)
    {
        return new WSDServiceName(address, serviceContextPath);
    }

    private static String decode(String s)
    {
        // A bad escape such as a lone % keeps the raw text instead of failing. As in any URL
        // decoding, '+' becomes a space.
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** The descriptor's name as the address gives it; null when the address names none. */
    public String getServiceName()
    {
        return serviceName;
    }

    /** The descriptor's name; null when the address names none. */
    public String getWSDName()
    {
        // An empty name counts as none.
        return (serviceName == null || serviceName.length() == 0) ? null : serviceName;
    }

    public NSName getWsdNSName()
    {
        return getWSDName() == null ? null : NSName.create(serviceName);
    }

    /** The name the web service stack registers the descriptor's service under. */
    public String getNCName()
    {
        return toNCName(serviceName);
    }

    /** A descriptor name as a service name: the colon, not allowed there, becomes an underscore. */
    public static String toNCName(String wsdName)
    {
        // E.g. "folder.sub:wsd" gives "folder.sub_wsd".
        return wsdName == null ? null : wsdName.replace(':', '_');
    }

    public String getPortName()
    {
        return portName;
    }

    public boolean isWsdlOnDemand()
    {
        return wsdlOnDemand;
    }

    public String toString()
    {
        // Prints "null" when no descriptor is named.
        return serviceName + (portName == null ? "" : "/" + portName);
    }
}
