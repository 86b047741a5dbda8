package com.wm.security;

/**
 * Holds the TrustDeciderManager in use, the one that makes trust deciders for the SSL
 * connections the server opens.
 */
public class TrustManager {

	/**
	 * volatile, so a manager set by one thread is seen by every other thread.
	 */
	private static volatile TrustDeciderManager manager;

	private TrustManager() {
	}

	public static void setManager(TrustDeciderManager mgr) {
		manager = mgr;
	}

	/** The manager in use, or null when none was set. */
	public static TrustDeciderManager getManager() {
		return manager;
	}
}
