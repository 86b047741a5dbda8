package com.wm.security.ssl;

/**
 * The chain verifier of the SSL layer: checks the certificate chains that SSL peers and signed
 * messages present against the trusted certificates added to it.
 */
public class wmChainVerifier extends com.wm.security.cert.wmChainVerifier {

	/**
	 * Adds nothing. The superclass is named in full because both classes share a simple name.
	 */
	public wmChainVerifier() {
	}
}
