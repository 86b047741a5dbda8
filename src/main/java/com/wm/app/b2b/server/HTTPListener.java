package com.wm.app.b2b.server;

import com.wm.app.b2b.server.comm.DefaultSocketRequestHandler;
import com.wm.app.b2b.server.comm.ServerSocketConnection;
import com.wm.app.b2b.server.comm.ServerSocketLink;
import com.wm.app.b2b.server.comm.WmMessageChecker;
import com.wm.app.b2b.server.comm.revinvoke.RegistrationSocketHandler;
import com.wm.app.b2b.server.comm.util.ConnectionManager;
import com.wm.app.b2b.server.comm.util.ConnectionManagerFactory;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.driver.comm.b2b.socket.SocketConnection;
import com.wm.net.socket.ISocketFactory;
import com.wm.net.socket.pool.SocketPoolManager;
import com.wm.resources.B2BServMsgBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.StringMatcher;
import com.wm.util.Values;
import com.wm.util.comm.LinkParameters;
import com.wm.util.text.UUID;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * A plain HTTP listener (port). It binds its port (on its bindAddress, or as the server binds
 * by default), accepts connections, turns away the hosts that the port's or the server's IP
 * access rules deny, and hands each connection to a dispatcher from DispatcherFactory, run on
 * the server's thread pool.
 * <p>
 * Its properties are those kept in listeners.cnf: key, pkg, factoryKey, protocol, port,
 * bindAddress, portAlias, enabled, listenerType, clientAuth, hostAccessMode ("include": all
 * but hostDeny, or "exclude": only hostAllow).
 * <p>
 * The reverse-invoke ports, which listen only where the Enterprise Gateway is licensed, are
 * three kinds (listenerType): on the gateway, a "registration" port, where internal servers
 * register connections as an administrator (user, password) that then wait in the gateway's
 * socket pool under this port, after registrationTimeout milliseconds (default 30000); and a
 * "revinvoke" port, whose requests go over those connections to the internal servers of the
 * registration port numbered internalPort; on an internal server, a "regularinternal" port,
 * which keeps a connection registered at the registration port (remoteHost and port) and serves
 * the requests that come over it.
 *
 * @see HTTPListenerFactory
 */
public class HTTPListener implements ServerListenerIf, HTTPServerListenerIf, Runnable
{
    private final Values props;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    /**
     * The accept or gateway thread reads this while stopListening clears it from another thread.
     */
    private volatile boolean listening;
    /**
     * stopListening closes this from another thread, which breaks serveGateway out of its wait.
     */
    private volatile Socket gatewaySocket;

    public HTTPListener(Values props)
    {
        this.props = props;
    }

    // ---------------------------------------------------------------- identity

    public String getKey()
    {
        return props.getString("key");
    }

    public String getPackage()
    {
        return props.getString("pkg");
    }

    public String getUniqueID()
    {
        // Package and key together make the ID, so the same key in two packages stays distinct.
        return getPackage() + "@" + getKey();
    }

    public String getPortAlias()
    {
        return props.getString("portAlias");
    }

    public String getDescription()
    {
        String d = props.getNonEmptyString("description");
        return d != null ? d : getProtocol() + " Listener on port " + getPort();
    }

    public int getPort()
    {
        return props.getInt("port", 0);
    }

    public String getProtocol()
    {
        String p = props.getNonEmptyString("protocol");
        return p != null ? p : "HTTP";
    }

    public Values getProperties()
    {
        return props;
    }

    public boolean isPrimary()
    {
        return ListenerAdmin.isPrimaryListener(this);
    }

    public boolean isEnabled()
    {
        return props.getBoolean("enabled", false);
    }

    public void setEnabled(boolean isEnabled)
    {
        // The flag is stored as the text "true" or "false". It does not start or stop the port.
        props.put("enabled", String.valueOf(isEnabled));
    }

    // ---------------------------------------------------------------- running

    public synchronized void startListening() throws ServerListenerException
    {
        // A second start is a no-op.
        if (listening)
            return;
        JournalLogger.logInfo(23, 70, getDescription());
        // All three reverse-invoke kinds need the Enterprise Gateway licence; regular ports skip
        // the check.
        boolean gateway = isReverseInvokeListener() || isReverseInvokeInternalListener() || isRegularInternalListener();
        if (gateway && !KeyInfo.getISComponentInfo().isEnterpriseGatewayLicensed()) {
            throw new ServerListenerException(B2BServMsgBundle.class, "70.3", "",
                    new Object[] { getProtocol(), Integer.toString(getPort()), "the Enterprise Gateway is not licensed" });
        }
        startLicensed();
    }

    /** Starts listening, past the licence check of the reverse-invoke ports. */
    synchronized void startLicensed() throws ServerListenerException
    {
        // an internal port binds nothing: its connections go out to the gateway
        boolean internal = isRegularInternalListener();
        if (!internal) {
            try {
                // A portQueue value that is not a number fails the start with the same exception
                // as a failed bind.
                int backlog = Integer.parseInt(Config.getProperty("65534", "watt.server.portQueue").trim());
                serverSocket = createServerSocket(backlog, props.getNonEmptyString("bindAddress"));
            } catch (IOException | NumberFormatException e) {
                throw new ServerListenerException(B2BServMsgBundle.class, "70.3", "",
                        new Object[] { getProtocol(), Integer.toString(getPort()), e.getMessage() });
            }
        }
        // This is set only after the bind succeeded, so a failed start leaves the port stopped and
        // it can be started again.
        listening = true;
        // The thread is named after the key. It is a daemon, so it does not keep the JVM alive.
        acceptThread = new Thread(internal ? this::serveGateway : this, getKey());
        acceptThread.setDaemon(true);
        acceptThread.start();
        JournalLogger.logInfo(17, 70, getDescription());
    }

    /** The bound server socket: on bindAddress, or as the server binds by default. */
    protected ServerSocket createServerSocket(int backlog, String bind) throws IOException
    {
        if (bind == null)
            return Server.getServerSocket(getPort(), backlog);
        return new ServerSocket(getPort(), backlog, InetAddress.getByName(bind));
    }

    /** Accepts connections until the listener stops. */
    public void run()
    {
        ServerSocket ss = serverSocket;
        while (listening) {
            Socket s;
            try {
                s = ss.accept();
            } catch (IOException e) {
                // A failure after stopListening is the expected way out, since closing the socket
                // ends accept. Only a failure while still listening is logged and stops the port.
                if (listening) {
                    JournalLogger.logError(27, 70, getDescription());
                    listening = false;
                    close(ss);
                }
                break;
            }
            InetAddress addr = s.getInetAddress();
            // A denied host is closed before any byte is read from it.
            if (!isAccessAllowed(addr)) {
                JournalLogger.logWarning(25, 70, getDescription(), addr.getHostAddress());
                close(s);
                continue;
            }
            try {
                // an idle connection gives its thread back after the network timeout (watt.net.timeout)
                s.setSoTimeout(Config.timeout() * 1000);
            } catch (IOException e) {
                close(s);
                continue;
            }
            if (isReverseInvokeInternalListener()) {
                // The registration handshake runs on a pool thread, so a slow internal server does
                // not hold up the accept loop.
                ThreadManager.runTarget(() -> register(s));
                continue;
            }
            String type = props.getNonEmptyString("listenerType");
            // listenerType is compared in lower case and defaults to "regular". Only the revinvoke
            // port gets the gateway's socket pool.
            Dispatch d = DispatcherFactory.create(s, getKey(), type == null ? "regular" : type.toLowerCase(), props,
                    isReverseInvokeListener() ? SocketPoolManager.getCurrent() : null);
            if (d == null) {
                close(s);
                continue;
            }
            // If the pool refuses the task, the socket is closed so it does not leak, and
            // accepting goes on.
            try {
                ThreadManager.runTarget(d);
            } catch (RuntimeException e) {
                close(s);
                Server.logError(e);
            }
        }
    }

    /**
     * A registration from an internal server: RegistrationSocketHandler reads it and lets an
     * administrator through, whose connection then joins the pool of this port.
     */
    private void register(Socket s)
    {
        try {
            ServerSocketLink link = new ServerSocketLink(s, new LinkParameters(s.getInetAddress().getHostAddress(), s.getPort()));
            ConnectionManager pool = new ConnectionManager(null, 1, 10, 10, 100, ConnectionManagerFactory.MODE_REVERSE) {
                public void addConnection(SocketConnection conn)
                {
                    SocketPoolManager.getCurrent().put(s.getInetAddress().getHostAddress(), getPort(), s);
                }
            };
            // The registration timeout defaults to 30000 milliseconds.
            new RegistrationSocketHandler(pool, new SocketConnection(link, null), new DefaultSocketRequestHandler(), null, false,
                    props.getInt("registrationTimeout", 30000)).handleMessage(link, link.receive(false));
        } catch (Exception e) {
            // Any failure closes the socket, and nothing is logged.
            close(s);
        }
    }

    /**
     * An internal port: registers a connection at the gateway's registration port and serves the
     * requests that come over it, one after the other; when it closes, registers a new one.
     */
    private void serveGateway()
    {
        while (listening) {
            try {
                // This connects out to remoteHost at this port's own number, which is the
                // gateway's registration port.
                ServerSocketLink link = new ServerSocketLink(new LinkParameters(props.getString("remoteHost"), getPort()),
                        Config.timeout() * 1000);
                // The socket is kept in gatewaySocket so stopListening can close it from another
                // thread.
                Socket s = gatewaySocket = link.getSocket();
                s.setSoTimeout(Config.timeout() * 1000);
                IData hdr = IDataFactory.create(new Object[][] { { WmMessageChecker.USER, props.getString("user") },
                        { WmMessageChecker.PASSWORD, props.getString("password") } });
                link.send(WmMessage.createMessage(UUID.generate(), "register", hdr, IDataFactory.create(), WmMessage.TYPE_REQUEST, null));
                IDataCursor c = ((WmMessage) link.receive(false)).getData().getCursor();
                String reply = IDataUtil.getString(c, "reply");
                String error = IDataUtil.getString(c, "$error");
                c.destroy();
                // Any reply other than "ok" is a failure. The gateway's $error text becomes the
                // message when present.
                if (!"ok".equals(reply))
                    throw new IOException(error != null ? error : "registration refused");
                // The timeout is lifted after registration, so the connection waits for requests
                // as long as it stays open.
                s.setSoTimeout(0);
                Dispatch d = DispatcherFactory.create(s, getKey(), DispatcherFactory.REGULAR_INTERNAL_LISTENER, props, null);
                d.isRGConnection = true;
                new ServerSocketConnection(link).runTarget(d);
                // This polls every 200 ms until the socket closes or the port stops. The outer
                // loop then registers a new connection.
                while (listening && !s.isClosed())
                    Thread.sleep(200);
            } catch (Exception e) {
                if (gatewaySocket != null)
                    close(gatewaySocket);
                // While still listening, it waits one second before retrying. An interrupt during
                // that wait ends the thread.
                if (listening) {
                    JournalLogger.logWarning(27, 70, getDescription() + ": " + e.getMessage());
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        return;
                    }
                }
            }
        }
    }

    public boolean isListening()
    {
        return listening;
    }

    /** Stops accepting: a shutdown is under way. */
    public void preShutdown()
    {
        try {
            stopListening();
        } catch (ServerListenerException e) {
            JournalLogger.logError(26, 70, getDescription());
        }
    }

    public void stopListening() throws ServerListenerException
    {
        Thread t;
        // The state changes under the lock. The join happens outside it, so other synchronized
        // methods are not blocked for up to 5 seconds.
        synchronized (this) {
            if (!listening)
                return;
            JournalLogger.logInfo(24, 70, getDescription());
            listening = false;
            // Closing the server socket makes a blocked accept throw, which ends run.
            close(serverSocket);
            if (gatewaySocket != null)
                close(gatewaySocket);
            t = acceptThread;
            acceptThread = null;
        }
        // The join is skipped when stopListening is called from the listener's own thread, since
        // that thread cannot wait for itself. Otherwise it waits at most 5 seconds.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(5000);
            } catch (InterruptedException e) {
                // The caller's interrupt status is restored, not swallowed.
                Thread.currentThread().interrupt();
            }
        }
        JournalLogger.logInfo(18, 70, getDescription());
    }

    public void finish() throws ServerListenerException
    {
        stopListening();
        // This runs even when the port was already stopped, because stopListening then just
        // returns.
        serverSocket = null;
    }

    public String getStatus()
    {
        return listening ? "Listening" : "Stopped";
    }

    private static void close(ServerSocket ss)
    {
        try {
            if (ss != null)
                ss.close();
        } catch (IOException e) {
        }
    }

    private static void close(Socket s)
    {
        try {
            s.close();
        } catch (IOException e) {
        }
    }

    // ---------------------------------------------------------------- IP access

    /**
     * With the port's own mode ALLOW (hostAccessMode "include", as the server's rules read it)
     * every host but those in hostDeny may connect; with DENY ("exclude") only those in
     * hostAllow; without a mode of its own, the server's IP access rules apply.
     */
    public boolean isAccessAllowed(InetAddress addr)
    {
        int mode = getIPAccessMode();
        // Without a mode of its own, the port follows the server-wide rules.
        if (mode == IPACCESS_MODE_UNDEFINED)
            return Server.connectAllowed(addr);
        String[] list = getAccessList(false);
        boolean listed = false;
        if (list != null && list.length > 0) {
            // Each entry is matched against both the lower-cased host name and the textual IP.
            // InetAddress.getHostName may perform a reverse lookup.
            String host = addr.getHostName().toLowerCase();
            String ip = addr.getHostAddress();
            for (int i = 0; i < list.length && !listed; i++) {
                StringMatcher sm = new StringMatcher(list[i]);
                listed = sm.match(host) || sm.match(ip);
            }
        }
        // An empty list lets every host in ALLOW mode and no host in DENY mode.
        return mode == IPACCESS_MODE_ALLOW ? !listed : listed;
    }

    public int getIPAccessMode()
    {
        String m = props.getNonEmptyString("hostAccessMode");
        if ("include".equalsIgnoreCase(m))
            return IPACCESS_MODE_ALLOW;
        if ("exclude".equalsIgnoreCase(m))
            return IPACCESS_MODE_DENY;
        return IPACCESS_MODE_UNDEFINED;
    }

    public void setIPAccessMode(int iPAccessMode)
    {
        if (iPAccessMode == IPACCESS_MODE_ALLOW)
            props.put("hostAccessMode", "include");
        else if (iPAccessMode == IPACCESS_MODE_DENY)
            props.put("hostAccessMode", "exclude");
        else
            props.remove("hostAccessMode");
    }

    /** The list that the mode consults: the denied hosts in ALLOW mode, the allowed in DENY mode. */
    private String listKey()
    {
        // Every mode but DENY, including UNDEFINED, reads and writes hostDeny.
        return getIPAccessMode() == IPACCESS_MODE_DENY ? "hostAllow" : "hostDeny";
    }

    public String[] getAccessList(boolean createDuplicate)
    {
        String[] list = props.getStringArray(listKey());
        if (list == null)
            return new String[0];
        // With createDuplicate, the caller gets a clone of the array that props returned.
        return createDuplicate ? list.clone() : list;
    }

    public boolean hasAccessList()
    {
        String[] list = props.getStringArray(listKey());
        return list != null && list.length > 0;
    }

    public synchronized void setAccessList(String[] newList, boolean appendVal)
    {
        Vector<String> v = new Vector<String>();
        // Appending keeps the old entries in their order. New entries are added only if not
        // already present, and nulls are skipped.
        if (appendVal) {
            String[] old = getAccessList(false);
            for (int i = 0; i < old.length; i++)
                v.add(old[i]);
        }
        if (newList != null) {
            for (int i = 0; i < newList.length; i++)
                if (newList[i] != null && !v.contains(newList[i]))
                    v.add(newList[i]);
        }
        // This writes the list of the current mode. Changing the mode later switches which list is
        // used.
        props.put(listKey(), v.toArray(new String[v.size()]));
    }

    public synchronized void deleteFromAccessList(String entry, boolean deleteAll)
    {
        String[] old = getAccessList(false);
        Vector<String> v = new Vector<String>();
        boolean deleted = false;
        for (int i = 0; i < old.length; i++) {
            // deleteAll removes every equal entry; otherwise only the first one is removed.
            if (old[i].equals(entry) && (deleteAll || !deleted)) {
                deleted = true;
                continue;
            }
            v.add(old[i]);
        }
        props.put(listKey(), v.toArray(new String[v.size()]));
    }

    // ---------------------------------------------------------------- HTTP

    public boolean isSSL()
    {
        return false;
    }

    public ISocketFactory getSocketFactory()
    {
        return null;
    }

    public boolean isReverseInvokeListener()
    {
        return "revinvoke".equalsIgnoreCase(props.getString("listenerType"));
    }

    public boolean isRegularInternalListener()
    {
        return DispatcherFactory.REGULAR_INTERNAL_LISTENER.equalsIgnoreCase(props.getString("listenerType"));
    }

    public boolean isReverseInvokeInternalListener()
    {
        return "registration".equalsIgnoreCase(props.getString("listenerType"));
    }

    /** Nothing is kept per connection on a regular port. */
    public void handleConnectionClose(Socket socket)
    {
    }

    public String getClientAuth()
    {
        String a = props.getNonEmptyString("clientAuth");
        // Without a clientAuth setting the port uses AUTH_BASIC.
        return a != null ? a : AUTH_BASIC;
    }

    public String getIdProvider()
    {
        return props.getNonEmptyString("idProvider");
    }

    public Values getKerberosSettings()
    {
        return props.getValues("kerberosSettings");
    }
}
