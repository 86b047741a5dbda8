package com.wm.net;

import com.wm.util.Config;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Chooses the proxy for an outbound connection from the server settings: watt.net.proxyHost and
 * watt.net.proxyPort (and watt.net.proxyUser/Pass) for http, watt.net.secureProxyHost/Port/User/Pass
 * for https, watt.net.ftpProxyHost/Port/User/Pass for ftp. Hosts in watt.net.proxySkipList (comma
 * separated, '*' matches any characters) are reached directly, as is any host whose scheme has
 * no proxy set. Whether to fall back to a direct connection when the proxy fails is the
 * caller's choice (watt.net.proxy.fallbackToDirectConnection).
 */
public class ISProxySelector extends ProxySelector {

	private static final ISProxySelector DEFAULT = new ISProxySelector();

	/** The selector of the server settings. */
	public static ISProxySelector getDefault() {
		return DEFAULT;
	}

	/** True when the host is in watt.net.proxySkipList and must be reached without a proxy. */
	public static boolean bypassProxy(String host) {
		if (host == null) {
			return false;
		}
		String list = Config.getProperty("watt.net.proxySkipList");
		if (list == null || list.trim().length() == 0) {
			return false;
		}
		String h = host.trim().toLowerCase();
		for (String entry : list.split("[,;\\s]+")) {
			String e = entry.trim().toLowerCase();
			if (e.length() == 0) {
				continue;
			}
			String regex = Pattern.quote(e).replace("*", "\\E.*\\Q");
			if (h.matches(regex)) {
				return true;
			}
		}
		return false;
	}

	public List<Proxy> select(URI uri) {
		if (uri == null) {
			throw new IllegalArgumentException("URI is null");
		}
		String scheme = (uri.getScheme() == null) ? "" : uri.getScheme().toLowerCase();
		String host = uri.getHost();
		if (host == null || bypassProxy(host)) {
			return Collections.singletonList(Proxy.NO_PROXY);
		}
		String prefix;
		if ("http".equals(scheme)) {
			prefix = "watt.net.proxy";
		} else if ("https".equals(scheme)) {
			prefix = "watt.net.secureProxy";
		} else if ("ftp".equals(scheme)) {
			prefix = "watt.net.ftpProxy";
		} else {
			return Collections.singletonList(Proxy.NO_PROXY);
		}
		String proxyHost = Config.getProperty(prefix + "Host");
		if (proxyHost == null || proxyHost.trim().length() == 0) {
			return Collections.singletonList(Proxy.NO_PROXY);
		}
		int port;
		try {
			port = Integer.parseInt(Config.getProperty("80", prefix + "Port").trim());
		} catch (NumberFormatException e) {
			port = 80;
		}
		String user = Config.getProperty(prefix + "User");
		List<Proxy> list = new ArrayList<Proxy>(2);
		list.add(new ISProxy(Proxy.Type.HTTP, proxyHost.trim(), port, user, Config.getProperty(prefix + "Pass"), null));
		return list;
	}

	public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
		// the next proxy of the list is tried by the caller
	}
}
