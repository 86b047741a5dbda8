package com.wm.net;

import com.wm.util.Config;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * The Authenticator that java.net URL connections of the server use: it answers a server's
 * request for credentials with watt.net.httpUser and watt.net.httpPass, and a proxy's request
 * with the proxy user and password of the server settings (watt.net.proxyUser and proxyPass, or
 * watt.net.secureProxyUser and secureProxyPass).
 * NetURLConnection.init installs it; cleanup removes it at shutdown.
 */
public class HttpAuthManager extends Authenticator {

	private static HttpAuthManager installed;

	/** Makes this the default Authenticator of the JVM. */
	static synchronized void install() {
		installed = new HttpAuthManager();
		// This is JVM-wide: it serves every java.net URL connection of the process and replaces
		// any earlier default.
		Authenticator.setDefault(installed);
	}

	/** Removes the Authenticator installed by install(). */
	public static synchronized void cleanup() {
		if (installed != null) {
			// Nothing happens when install() was never called.
			Authenticator.setDefault(null);
			installed = null;
		}
	}

	protected PasswordAuthentication getPasswordAuthentication() {
		String user;
		String pass = null;
		if (getRequestorType() == RequestorType.PROXY) {
			// A proxy asking on behalf of an https request is answered with the secure proxy
			// credentials.
			boolean secure = "https".equalsIgnoreCase(getRequestingProtocol());
			user = Config.getProperty(secure ? "watt.net.secureProxyUser" : "watt.net.proxyUser");
			pass = Config.getProperty(secure ? "watt.net.secureProxyPass" : "watt.net.proxyPass");
		} else {
			user = Config.getProperty("watt.net.httpUser");
			pass = Config.getProperty("watt.net.httpPass");
		}
		// With no user set, null is returned: no credentials are offered, and the connection gets
		// the 401 or 407 response.
		if (user == null || user.length() == 0) {
			return null;
		}
		// A missing password is sent as an empty one.
		return new PasswordAuthentication(user, pass == null ? new char[0] : pass.toCharArray());
	}
}
