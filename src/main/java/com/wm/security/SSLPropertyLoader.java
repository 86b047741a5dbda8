package com.wm.security;

import com.wm.util.Config;

/**
 * Hands the server's SSL settings on to the JDK's SSL engine (JSSE) through the system
 * properties it reads:
 * <ul>
 * <li>watt.net.jsse.client.enabledProtocols to jdk.tls.client.protocols;</li>
 * <li>watt.net.jsse.client.enabledCipherSuiteList to jdk.tls.client.cipherSuites;</li>
 * <li>watt.net.jsse.server.enabledCipherSuiteList to jdk.tls.server.cipherSuites;</li>
 * <li>watt.net.jsse.server.enabledProtocols to jdk.tls.server.protocols.</li>
 * </ul>
 * A setting that is empty leaves the JDK default.
 */
public class SSLPropertyLoader {

	/**
	 * Each row is {server setting, JDK system property}. The rows are applied in this order.
	 */
	private static final String[][] MAP = {
		{ "watt.net.jsse.client.enabledProtocols", "jdk.tls.client.protocols" },
		{ "watt.net.jsse.client.enabledCipherSuiteList", "jdk.tls.client.cipherSuites" },
		{ "watt.net.jsse.server.enabledCipherSuiteList", "jdk.tls.server.cipherSuites" },
		{ "watt.net.jsse.server.enabledProtocols", "jdk.tls.server.protocols" },
	};

	private SSLPropertyLoader() {
	}

	public static void setSSLProperties() {
		for (String[] m : MAP) {
			String v = Config.getProperty(m[0]);
			// An absent or blank setting leaves any value already set for the property unchanged.
			if (v != null && v.trim().length() > 0) {
				// Spaces around commas are dropped, so "TLSv1.2 , TLSv1.3" becomes
				// "TLSv1.2,TLSv1.3".
				System.setProperty(m[1], v.trim().replaceAll("\\s*,\\s*", ","));
			}
		}
	}
}
