package com.zallador.net;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

/**
 * Stand-in for the platform's network helper: picks one network interface of this
 * machine the same way on every call, and names the host by it.
 */
public class NetUtil
{
    private NetUtil()
    {
    }

    /**
     * Returns the first interface, by index, that is up, is not loopback and has an address;
     * failing that, the loopback interface; null when none can be read.
     */
    public static NetworkInterface getUniqueNetworkInterface()
    {
        List<NetworkInterface> all = new ArrayList<NetworkInterface>();
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            if (en == null) {
                return null;
            }
            all.addAll(Collections.list(en));
        } catch (SocketException e) {
            return null;
        }
        all.sort(Comparator.comparingInt(NetworkInterface::getIndex));
        NetworkInterface loopback = null;
        for (NetworkInterface ni : all) {
            try {
                if (!ni.isUp() || !ni.getInetAddresses().hasMoreElements()) {
                    continue;
                }
                if (ni.isLoopback()) {
                    if (loopback == null) {
                        loopback = ni;
                    }
                    continue;
                }
                return ni;
            } catch (SocketException e) {
                // skip an interface that cannot be read
            }
        }
        return loopback;
    }

    /**
     * Returns the host name of this machine; where it cannot be resolved, the address of
     * the unique interface (IPv4 first), else "localhost".
     */
    public static String getUniqueIPAddressName()
    {
        try {
            String name = InetAddress.getLocalHost().getCanonicalHostName();
            if (name != null && name.length() > 0) {
                return name;
            }
        } catch (UnknownHostException e) {
            // fall back to the interface's address
        }
        NetworkInterface ni = getUniqueNetworkInterface();
        if (ni != null) {
            String v6 = null;
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                if (a instanceof java.net.Inet4Address) {
                    return a.getHostAddress();
                }
                if (v6 == null && !a.isLinkLocalAddress()) {
                    v6 = a.getHostAddress();
                }
            }
            if (v6 != null) {
                return v6;
            }
        }
        return "localhost";
    }
}
