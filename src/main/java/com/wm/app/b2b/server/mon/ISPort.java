package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ServerListenerException;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

import java.net.InetAddress;
import java.util.Hashtable;

/**
 * Base of the monitoring proxies for the server's ports (HTTP, HTTPS, FTP, e-mail, socket): the
 * port is the listener with the proxy's system name (its key) in its package; status and
 * location come from the listener, and start/stop act on it.
 */
public abstract class ISPort extends OMISystemResource
{
    /**
     * Access to ports follows the permissions of this listener-listing service.
     */
    static final NSName svc_listListeners = NSName.create("wm.server.net.listeners:listListeners");

    protected String gPackageName;

    ISPort(String systemName, MessageKey displayName, MessageKey objectDescription, MessageKey contactInfo,
           MessageKey implementationVendor, MessageKey implementationVersion, MessageKey objectStatus,
           long lastStatusChange, String packageName)
    {
        super(displayName, objectDescription, contactInfo, implementationVendor, implementationVersion,
              objectStatus, lastStatusChange, systemName);
        gPackageName = packageName;
    }

    public String getPackageName()
    {
        return gPackageName;
    }

    /**
     * The monitoring proxy of the port with the listener key: an HTTP, HTTPS, FTP, e-mail or
     * socket port after the listener's protocol.
     */
    public static ISPort getPort(String key) throws ISMException
    {
        ServerListenerIf l = ListenerAdmin.getListener(key);
        if (l == null)
            throw new InexistentPortException(key);
        String version = com.wm.app.b2b.server.Build.getVersion();
        // A null protocol becomes "" and, like any unknown protocol, yields a SocketPort. The
        // protocol is uppercased, so case does not matter.
        String protocol = l.getProtocol() == null ? "" : l.getProtocol().toUpperCase();
        Values props = l.getProperties();
        // The FTP, e-mail and socket factories never get null properties.
        IData p = props == null ? IDataFactory.create() : props;
        if (protocol.equals("HTTP"))
            return HTTPPort.create(l, version);
        if (protocol.equals("HTTPS"))
            return HTTPSPort.create(l, version);
        // startsWith, so any protocol beginning with FTP, such as FTPS, is an FTP port.
        if (protocol.startsWith("FTP"))
            return FTPPort.create(key, l.getPackage(), p, version);
        if (protocol.equals("EMAIL") || protocol.equals("POP3") || protocol.equals("IMAP"))
            return EMailPort.create(key, l.getPackage(), p, version);
        return SocketPort.create(key, l.getPackage(), p, version);
    }

    /** The listener of this port; InexistentPortException when it is gone. */
    ServerListenerIf getPort() throws ISMException
    {
        // Access is checked before the listener is looked up.
        if (!permitGet())
            throw new ResourceAccessException(getResourceName());
        // Without a package name the listener is found by key alone.
        ServerListenerIf l = gPackageName == null ? ListenerAdmin.getListener(gSystemName)
                : ListenerAdmin.getListener(gSystemName, gPackageName);
        if (l == null)
            throw new InexistentPortException(gSystemName);
        return l;
    }

    boolean permitGet()
    {
        // Only a permitted read is audited. permitSet checks the same permission without an audit
        // entry.
        if (!Util.permitInvoke(svc_listListeners))
            return false;
        Util.auditLog(svc_listListeners);
        return true;
    }

    boolean permitSet()
    {
        return Util.permitInvoke(svc_listListeners);
    }

    String getResourceName()
    {
        return gSystemName;
    }

    /** The port number the listener listens on. */
    public int getListenerPort() throws ISMException
    {
        return getPort().getPort();
    }

    /** The listener's protocol (HTTP, HTTPS, FTP...). */
    public String getProtocol() throws ISMException
    {
        return getPort().getProtocol();
    }

    // ---------------------------------------------------------------- control

    public boolean start() throws ISMException
    {
        ServerListenerIf l = getPort();
        try {
            // The listener is enabled before it starts listening. stop() reverses the order.
            l.setEnabled(true);
            if (!l.isListening())
                l.startListening();
        } catch (ServerListenerException e) {
            // On failure, the recorded status and change time stay unchanged.
            return false;
        }
        gObjectStatus = getPortStatus(l);
        gLastStatusChange = System.currentTimeMillis();
        return l.isListening();
    }

    public boolean stop() throws ISMException
    {
        ServerListenerIf l = getPort();
        try {
            if (l.isListening())
                l.stopListening();
            l.setEnabled(false);
        } catch (ServerListenerException e) {
            return false;
        }
        gObjectStatus = getPortStatus(l);
        gLastStatusChange = System.currentTimeMillis();
        return !l.isListening();
    }

    public boolean restart() throws ISMException
    {
        // start runs only when stop succeeded.
        return stop() && start();
    }

    // ---------------------------------------------------------------- helpers

    /** OPERATIONAL when the listener listens, INACTIVE when it is stopped or disabled. */
    static MessageKey getPortStatus(ServerListenerIf l)
    {
        // The status follows listening, not the enabled flag: enabled but not listening is
        // INACTIVE.
        if (l == null)
            return status(ISMExceptionBundle.OBJECT_STATUS_UNKNOWN);
        return status(l.isListening() ? ISMExceptionBundle.OBJECT_STATUS_OPERATIONAL
                : ISMExceptionBundle.OBJECT_STATUS_INACTIVE);
    }

    /** The status from a listener's properties: its "enabled" flag. */
    static MessageKey getPortStatus(IData props)
    {
        if (props == null)
            return status(ISMExceptionBundle.OBJECT_STATUS_UNKNOWN);
        IDataCursor c = props.getCursor();
        Object en = c.first("enabled") ? c.getValue() : null;
        c.destroy();
        if (en == null)
            return status(ISMExceptionBundle.OBJECT_STATUS_UNKNOWN);
        // Accepts a Boolean or text. Only "true", in any case and with any surrounding spaces,
        // counts as on.
        boolean on = en instanceof Boolean ? ((Boolean) en).booleanValue() : "true".equalsIgnoreCase(en.toString().trim());
        return status(on ? ISMExceptionBundle.OBJECT_STATUS_OPERATIONAL : ISMExceptionBundle.OBJECT_STATUS_INACTIVE);
    }

    private static MessageKey status(String key)
    {
        return new MessageKey(Util.getStringFromBundle(key), key);
    }

    /** host:port of the listener. */
    static MessageKey getPortLocation(ServerListenerIf l)
    {
        if (l == null)
            return new MessageKey("");
        Values p = l.getProperties();
        // Without a bindAddress, the location uses the local host name.
        return location(p == null ? null : p.getString("bindAddress"), String.valueOf(l.getPort()));
    }

    static MessageKey getPortLocation(IData props)
    {
        if (props == null)
            return new MessageKey("");
        IDataCursor c = props.getCursor();
        String bind = c.first("bindAddress") && c.getValue() != null ? c.getValue().toString() : null;
        // A missing port gives an empty port, e.g. "host:".
        String port = c.first("port") ? getPortNumber(c.getValue()) : "";
        c.destroy();
        return location(bind, port);
    }

    private static MessageKey location(String bind, String port)
    {
        String host = bind;
        if (host == null || host.trim().length() == 0) {
            try {
                host = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                // Falls back to "localhost" when the local host name cannot be resolved.
                host = "localhost";
            }
        }
        return new MessageKey(host + ":" + port);
    }

    /** The port number a listener property holds, as text. */
    static String getPortNumber(Object value)
    {
        if (value == null)
            return "";
        if (value instanceof Number)
            return String.valueOf(((Number) value).intValue());
        return value.toString().trim();
    }

    /** The keys of the listeners of the protocol (all for null), each with its package. */
    static Hashtable getListenerList(String protocol)
    {
        Hashtable<String, String> table = new Hashtable<String, String>();
        ServerListenerIf[] all = ListenerAdmin.listListeners();
        // A null listener array gives an empty table.
        for (int i = 0; all != null && i < all.length; i++) {
            // The match ignores case. A listener with a null protocol matches only a null filter.
            if (protocol == null || protocol.equalsIgnoreCase(all[i].getProtocol()))
                table.put(all[i].getKey(), all[i].getPackage());
        }
        return table;
    }

    /** The properties of a listener, empty when there is no such listener. */
    static IData getListenerProps(String key, String pkg)
    {
        ServerListenerIf l = ListenerAdmin.getListener(key, pkg);
        Values p = l == null ? null : l.getProperties();
        // Callers get an empty IData, never null, for an unknown listener.
        return p == null ? IDataFactory.create() : p;
    }
}
