package com.wm.security.keystore;

import com.wm.util.ServerException;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Static access to the keys and certificates of the stores that ISKeyStoreManager holds, and the
 * conversion of certificate chains to the form the SSL and WS-Security code takes.
 */
public class ISKeyStoreAccessorUtil {

	private ISKeyStoreAccessorUtil() {
	}

	/**
	 * Each call goes to the shared ISKeyStoreManager, which loads the store when it is first asked
	 * for.
	 */
	public static KeyStore.PrivateKeyEntry getPrivateKeyEntry(String keyStoreAlias, String keyAlias) throws ServerException {
		return ISKeyStoreManager.getInstance().getPrivateKeyEntry(keyStoreAlias, keyAlias);
	}

	/** The password of the private key of the alias in the keystore. */
	public static char[] getAliasPassword(String keyStoreAlias, String keyAlias) throws ServerException {
		return ISKeyStoreManager.getInstance().getAliasPassword(keyStoreAlias, keyAlias);
	}

	/** The X.509 certificate of the alias in the truststore. */
	public static X509Certificate getCertifcate(String trustStoreAlias, String certAlias) throws ServerException {
		Certificate c = ISKeyStoreManager.getInstance().getCertifcate(trustStoreAlias, certAlias);
		// Fails with a ServerException naming the alias rather than with a ClassCastException.
		if (!(c instanceof X509Certificate)) {
			throw new ServerException("Certificate \"" + certAlias + "\" of \"" + trustStoreAlias + "\" is not X.509");
		}
		return (X509Certificate) c;
	}

	/** All certificates of the truststore. */
	public static Certificate[] getTrustedCertifcates(String trustStoreAlias) throws ServerException {
		return ISKeyStoreManager.getInstance().getTrustedCertificates(trustStoreAlias);
	}

	public static boolean isHsm(String keyStoreAlias) throws ServerException {
		return ISKeyStoreManager.getInstance().isHsm(keyStoreAlias);
	}

	/** The chain as iaik certificates, from their encoded form. */
	public static iaik.x509.X509Certificate[] getIaikCertificates(Certificate[] chain) throws ServerException {
		// A null chain gives null.
		if (chain == null) {
			return null;
		}
		iaik.x509.X509Certificate[] out = new iaik.x509.X509Certificate[chain.length];
		try {
			for (int i = 0; i < chain.length; i++) {
				// iaik certificates pass through unchanged, and the others are re-parsed from
				// their encoding. Any failure fails the whole chain.
				out[i] = (chain[i] instanceof iaik.x509.X509Certificate) ? (iaik.x509.X509Certificate) chain[i]
						: new iaik.x509.X509Certificate(chain[i].getEncoded());
			}
		} catch (Exception e) {
			throw new ServerException("Cannot convert certificate chain: " + e.getMessage(), e);
		}
		return out;
	}

	public static iaik.x509.X509Certificate[] getIaikCertificates(X509Certificate[] chain) throws ServerException {
		// The cast selects the Certificate[] overload. Without it, this method would call itself.
		return getIaikCertificates((Certificate[]) chain);
	}
}
