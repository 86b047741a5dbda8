package com.wm.app.b2b.server;

import com.wm.resources.B2BServMsgBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Makes the server's HTTP and HTTPS listeners from their listeners.cnf properties. The server
 * registers it in WmRoot once the packages are loaded (see init), which makes the HTTP
 * listeners that waited for it, the primary port among them.
 *
 * @see HTTPListener
 * @see HTTPSListener
 * @see ListenerAdmin
 */
public class HTTPListenerFactory implements ListenerFactory
{
    /** The factory key; HTTPS keys map to it in ListenerAdmin.getFactory. */
    public static final String KEY = "HTTP";

    /**
     * Makes a listener for an HTTP or HTTPS port, the reverse-invoke kinds among them (see
     * HTTPListener). Ports of other protocols are not this factory's and are refused.
     */
    public ServerListenerIf createListener(Values props) throws ServerListenerException
    {
        // A port without a protocol is taken as plain HTTP.
        String protocol = props.getNonEmptyString("protocol");
        if (protocol == null)
            protocol = KEY;
        int port = props.getInt("port", -1);
        boolean ssl = "HTTPS".equals(protocol);
        // Refuses any protocol but HTTP and HTTPS, and a port that is missing (read as -1) or
        // negative.
        if (!(KEY.equals(protocol) || ssl) || port < 0) {
            throw new ServerListenerException(B2BServMsgBundle.class, "70.2", "",
                    new Object[] { props.getString("pkg"), props.getString("key") });
        }
        // Writes back the settled protocol, factory and SSL flag, so the saved properties name
        // this factory and load back to it.
        props.put("protocol", protocol);
        props.put(ListenerManager.FACTORY_KEY, KEY);
        props.put("ssl", String.valueOf(ssl));
        // An existing key is kept; one is made from protocol, bind address and port only when none
        // is set.
        if (props.getNonEmptyString("key") == null)
            props.put("key", ListenerKeyGenerator.getHttpPortKey(protocol, props.getNonEmptyString("bindAddress"), port));
        return ssl ? new HTTPSListener(props) : new HTTPListener(props);
    }

    public String getKey()
    {
        return KEY;
    }

    public String getName()
    {
        return "HTTP Listener";
    }

    /** No configuration page ships with the server. */
    public String getConfigURL()
    {
        return null;
    }

    /**
     * Run by the server once the packages are loaded and the HTTP handlers are set up: registers
     * this factory in WmRoot (which makes WmRoot's HTTP listeners), moves the primary port to
     * watt.server.port (set with -port) when it differs, loads and starts the listeners of every
     * enabled package, and tells the server that its listeners are available.
     */
    static void init()
    {
        HTTPListenerFactory fac = new HTTPListenerFactory();
        try {
            ListenerAdmin.registerFactory(fac, PackageManager.ROOT_PKGNAME);
            JournalLogger.logInfo(16, 70, fac.getName());
            // Runs after registering, because WmRoot's HTTP listeners exist only once this factory
            // is registered.
            fac.usePrimaryPort();
        } catch (Exception e) {
            // A failure here is only logged: the package listeners below still load, and the
            // listeners are still marked available.
            Server.logError(e);
        }

        String[] order = PackageManager.getLoadOrder();
        for (int i = 0; i < order.length; i++) {
            Package pkg = PackageManager.getPackage(order[i]);
            if (pkg != null && pkg.getState().isEnabled()) {
                ListenerAdmin.processPackage(pkg);
                URLAliasAdmin.processPackage(pkg);
            }
        }
        Server.setListenersAvailable(true);
    }

    /**
     * The primary port listens on watt.server.port: a WmRoot primary listener of this factory on
     * another port is replaced by one on that port (re-keyed, saved in listeners.cnf and
     * server.cnf).
     */
    private void usePrimaryPort() throws Exception
    {
        int port;
        try {
            // A missing or non-numeric watt.server.port throws a RuntimeException, which leaves
            // the primary port where it is.
            port = Integer.parseInt(Config.getProperty("watt.server.port").trim());
        } catch (RuntimeException e) {
            return;
        }
        String root = PackageManager.ROOT_PKGNAME;
        ListenerManager mgr = ListenerAdmin.getListenerManager(root);

        ServerListenerIf primary = null;
        String s = ListenerAdmin.getPrimaryListenerPropertyValue();
        // The property reads "key@package"; only a WmRoot primary is looked up, split at the last
        // '@'.
        if (s != null && s.endsWith("@" + root))
            primary = mgr.getListener(s.substring(0, s.lastIndexOf('@')));
        if (primary == null) {
            ServerListenerIf[] list = mgr.listListeners();
            // Sorted by key so that, without a named primary, the same fit listener is picked on
            // every start.
            Arrays.sort(list, new Comparator<ServerListenerIf>() {
                public int compare(ServerListenerIf a, ServerListenerIf b)
                {
                    return a.getKey().compareTo(b.getKey());
                }
            });
            for (int i = 0; i < list.length && primary == null; i++) {
                try {
                    if (ListenerAdmin.validatePortForPrimary(list[i]))
                        primary = list[i];
                } catch (Exception e) {
                    // not fit to be the primary port
                }
            }
        }
        // Covers no primary found (null), a primary that is not an HTTP or HTTPS listener, and one
        // already on the port.
        if (!(primary instanceof HTTPListener) || primary.getPort() == port)
            return;

        // A copy, so the running primary keeps its own properties until it is replaced.
        Values props = primary.getProperties().copy();
        props.put("port", Integer.toString(port));
        // The key holds the port, and createListener keeps a key it is given, so the new key must
        // be set here.
        props.put("key", ListenerKeyGenerator.getHttpPortKey(primary.getProtocol(), props.getNonEmptyString("bindAddress"), port));
        ServerListenerIf moved = createListener(props);
        ListenerAdmin.reregisterListener(primary, root, moved, root);
        // Made primary only if the re-registration did not already carry that over.
        if (!ListenerAdmin.isPrimaryListener(moved))
            ListenerAdmin.setPrimaryListener(moved);
    }
}
