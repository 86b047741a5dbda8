package com.wm.app.b2b.server;

import com.wm.net.socket.ISocketFactory;
import com.wm.resources.B2BServMsgBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.StringMatcher;
import com.wm.util.Values;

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
 *
 * @see HTTPListenerFactory
 */
public class HTTPListener implements ServerListenerIf, HTTPServerListenerIf, Runnable
{
    private final Values props;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private volatile boolean listening;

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
        props.put("enabled", String.valueOf(isEnabled));
    }

    // ---------------------------------------------------------------- running

    public synchronized void startListening() throws ServerListenerException
    {
        if (listening)
            return;
        JournalLogger.logInfo(23, 70, getDescription());
        try {
            int backlog = Integer.parseInt(Config.getProperty("65534", "watt.server.portQueue").trim());
            serverSocket = createServerSocket(backlog, props.getNonEmptyString("bindAddress"));
        } catch (IOException | NumberFormatException e) {
            throw new ServerListenerException(B2BServMsgBundle.class, "70.3", "",
                    new Object[] { getProtocol(), Integer.toString(getPort()), e.getMessage() });
        }
        listening = true;
        acceptThread = new Thread(this, getKey());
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
                if (listening) {
                    JournalLogger.logError(27, 70, getDescription());
                    listening = false;
                    close(ss);
                }
                break;
            }
            InetAddress addr = s.getInetAddress();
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
            String type = props.getNonEmptyString("listenerType");
            Dispatch d = DispatcherFactory.create(s, getKey(), type == null ? "regular" : type.toLowerCase(), props, null);
            if (d == null) {
                close(s);
                continue;
            }
            try {
                ThreadManager.runTarget(d);
            } catch (RuntimeException e) {
                close(s);
                Server.logError(e);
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
        synchronized (this) {
            if (!listening)
                return;
            JournalLogger.logInfo(24, 70, getDescription());
            listening = false;
            close(serverSocket);
            t = acceptThread;
            acceptThread = null;
        }
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        JournalLogger.logInfo(18, 70, getDescription());
    }

    public void finish() throws ServerListenerException
    {
        stopListening();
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
        if (mode == IPACCESS_MODE_UNDEFINED)
            return Server.connectAllowed(addr);
        String[] list = getAccessList(false);
        boolean listed = false;
        if (list != null && list.length > 0) {
            String host = addr.getHostName().toLowerCase();
            String ip = addr.getHostAddress();
            for (int i = 0; i < list.length && !listed; i++) {
                StringMatcher sm = new StringMatcher(list[i]);
                listed = sm.match(host) || sm.match(ip);
            }
        }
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
        return getIPAccessMode() == IPACCESS_MODE_DENY ? "hostAllow" : "hostDeny";
    }

    public String[] getAccessList(boolean createDuplicate)
    {
        String[] list = props.getStringArray(listKey());
        if (list == null)
            return new String[0];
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
        props.put(listKey(), v.toArray(new String[v.size()]));
    }

    public synchronized void deleteFromAccessList(String entry, boolean deleteAll)
    {
        String[] old = getAccessList(false);
        Vector<String> v = new Vector<String>();
        boolean deleted = false;
        for (int i = 0; i < old.length; i++) {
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
        return false;
    }

    public boolean isRegularInternalListener()
    {
        return false;
    }

    public boolean isReverseInvokeInternalListener()
    {
        return false;
    }

    /** Nothing is kept per connection on a regular port. */
    public void handleConnectionClose(Socket socket)
    {
    }

    public String getClientAuth()
    {
        String a = props.getNonEmptyString("clientAuth");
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
