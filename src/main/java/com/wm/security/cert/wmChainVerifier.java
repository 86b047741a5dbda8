package com.wm.security.cert;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checks X.509 certificate chains, ordered from the end entity to the root: verifyChain checks
 * that each certificate is signed by the next one and is within its validity period (unless
 * expired chains are allowed); isTrustedChain checks that the chain holds, or is issued by, one
 * of the trusted certificates added.
 */
public class wmChainVerifier {

	private final List<X509Certificate> trusted = new ArrayList<X509Certificate>();
	private boolean allowExpired;

	public wmChainVerifier() {
	}

	public synchronized void addTrustedCertificate(X509Certificate cert) {
		// A certificate equal to one already added is kept only once.
		if (cert != null && !trusted.contains(cert)) {
			trusted.add(cert);
		}
	}

	public synchronized X509Certificate[] getTrustedCertificates() {
		// A copy, so callers cannot change the trusted list.
		return trusted.toArray(new X509Certificate[trusted.size()]);
	}

	/** Whether certificates past (or before) their validity period are accepted. */
	public void allowExpiredChains(boolean allow) {
		this.allowExpired = allow;
	}

	/**
	 * True when every certificate is in its validity period (unless allowed otherwise) and is
	 * signed by the next one in the chain; a last certificate that is self-issued must verify
	 * with its own key. An empty chain is not valid.
	 *
	 * @throws CertificateException when a certificate cannot be read
	 */
	public boolean verifyChain(X509Certificate[] chain) throws CertificateException {
		if (chain == null || chain.length == 0) {
			return false;
		}
		for (int i = 0; i < chain.length; i++) {
			X509Certificate c = chain[i];
			if (c == null) {
				return false;
			}
			if (!allowExpired) {
				try {
					c.checkValidity();
				} catch (CertificateException e) {
					return false;
				}
			}
			// The last certificate is checked only when it is self-issued. Otherwise, whether its
			// issuer is trusted is left to isTrustedChain.
			X509Certificate issuer = (i + 1 < chain.length) ? chain[i + 1]
					: (c.getIssuerX500Principal().equals(c.getSubjectX500Principal()) ? c : null);
			if (issuer == null) {
				continue;
			}
			// Both the issuer name and the signature must match the next certificate.
			if (!c.getIssuerX500Principal().equals(issuer.getSubjectX500Principal()) || !signedBy(c, issuer)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when a certificate of the chain is one of the trusted ones, or the last one is
	 * issued and signed by a trusted certificate.
	 */
	public synchronized boolean isTrustedChain(X509Certificate[] chain) {
		if (chain == null || chain.length == 0) {
			return false;
		}
		for (X509Certificate c : chain) {
			for (X509Certificate t : trusted) {
				// A match by equals or by identical encoding is enough.
				if (t.equals(c) || Arrays.equals(encoded(t), encoded(c))) {
					return true;
				}
			}
		}
		X509Certificate last = chain[chain.length - 1];
		// The first trusted certificate that names and signs the last one decides. Its own
		// validity counts unless expired chains are allowed.
		for (X509Certificate t : trusted) {
			if (last.getIssuerX500Principal().equals(t.getSubjectX500Principal()) && signedBy(last, t)) {
				return allowExpired || valid(t);
			}
		}
		return false;
	}

	/**
	 * Any failure of verify (wrong key, bad signature, unsupported algorithm) counts as not
	 * signed.
	 */
	private static boolean signedBy(X509Certificate c, X509Certificate issuer) {
		try {
			c.verify(issuer.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean valid(X509Certificate c) {
		try {
			c.checkValidity();
			return true;
		} catch (CertificateException e) {
			return false;
		}
	}

	private static byte[] encoded(X509Certificate c) {
		try {
			return c.getEncoded();
		} catch (CertificateException e) {
			return null;
		}
	}
}
