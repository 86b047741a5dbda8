package com.wm.security;

/**
 * Makes the trust deciders of the SSL connections the server opens (the objects that choose the
 * client certificate to present and judge the server's chain) and holds, per thread, the key and
 * certificate chain that the next connection should present.
 */
public abstract class TrustDeciderManager {

	/**
	 * Kept per thread, so concurrent connections each present their own key and chain.
	 */
	private final ThreadLocal<Object> keyAndCert = new ThreadLocal<Object>();

	/** A new trust decider for one SSL connection. */
	public abstract Object createTrustDecider();

	/** Sets the key and certificate chain of the current thread; null clears it. */
	public void setKeyAndCert(Object kac) {
		if (kac == null) {
			// remove drops the thread's entry rather than keeping a null one, which matters on
			// pooled threads.
			keyAndCert.remove();
		} else {
			keyAndCert.set(kac);
		}
	}

	/** The key and certificate chain set for the current thread, or null. */
	public Object getKeyAndCert() {
		return keyAndCert.get();
	}
}
