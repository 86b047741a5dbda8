package com.wm.net;

import com.wm.util.Config;

import java.net.ProxySelector;

/**
 * Sets up java.net URL connections made inside the server: they authenticate through
 * HttpAuthManager and, when watt.net.overrideSystemProxyselector is true, choose their proxy
 * with ISProxySelector (the server's proxy settings) instead of the JVM's.
 */
public class NetURLConnection {

	private NetURLConnection() {
	}

	public static synchronized void init() {
		if (Config.getBooleanProperty(false, "watt.net.overrideSystemProxyselector")) {
			ProxySelector.setDefault(ISProxySelector.getDefault());
		}
		HttpAuthManager.install();
	}
}
