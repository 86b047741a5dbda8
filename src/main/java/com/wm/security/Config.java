package com.wm.security;

import javax.net.ssl.SSLContext;

/**
 * Security settings of the server: tells whether SSL support is present in this runtime.
 */
public class Config {

	/** True when the runtime gives a default SSL context, so SSL sockets and trust deciders can be set up. */
	public static boolean isSSLPresent() {
		try {
			// getDefault throws when no default context can be made; any exception here counts as
			// no SSL.
			return SSLContext.getDefault() != null;
		} catch (Exception e) {
			return false;
		}
	}
}
