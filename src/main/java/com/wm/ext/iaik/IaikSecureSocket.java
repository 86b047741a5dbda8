package com.wm.ext.iaik;

import com.wm.ext.jsse.JSSESecureSocketFactory;
import com.wm.util.ServerException;
import com.wm.util.Values;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * The secure socket provider of the server for client connections (LDAP, outbound HTTPS) and
 * listeners, built on the JDK's SSL engine. Client sockets are made by setup's SSL context with
 * the random generator set; the options of createSocket may name "enabledProtocols" (comma
 * separated).
 */
public class IaikSecureSocket extends JSSESecureSocketFactory {

	private static volatile boolean runningInFipsMode;
	private static volatile boolean unlimitedPolicyFound;

	private SecureRandom random;
	private String keyStoreAlias, keyAlias, trustStoreAlias;

	public IaikSecureSocket() {
		super();
	}

	/** A provider with the identity and trusted peers of the server's stores. */
	public IaikSecureSocket(String keyStoreAlias, String keyAlias, String trustStoreAlias) throws ServerException {
		super(keyStoreAlias, keyAlias, trustStoreAlias);
		this.keyStoreAlias = keyStoreAlias;
		this.keyAlias = keyAlias;
		this.trustStoreAlias = trustStoreAlias;
	}

	/** In FIPS mode only TLS 1.2 and later are used. */
	public static void setRunningInFipsMode(boolean fips) {
		runningInFipsMode = fips;
	}

	public static boolean isRunningInFipsMode() {
		return runningInFipsMode;
	}

	/** Records whether the JRE allows unlimited strength cryptography. */
	public static void setUnlimitedPolicyFound(boolean found) {
		unlimitedPolicyFound = found;
	}

	public static boolean isUnlimitedPolicyFound() {
		return unlimitedPolicyFound;
	}

	/**
	 * Puts an installed provider named Entrust (the FIPS certified one) first in the provider
	 * list; without it the list stays as it is.
	 */
	public static synchronized void moveEntrustProvider() {
		for (Provider p : Security.getProviders()) {
			if (p.getName().toLowerCase(Locale.ROOT).startsWith("entrust")) {
				Security.removeProvider(p.getName());
				Security.insertProviderAt(p, 1);
				return;
			}
		}
	}

	/** Makes the SSL context of the client sockets, with the provider's key and trust stores. */
	public void setup() {
		try {
			setContext(buildContext(keyStoreAlias, keyAlias, trustStoreAlias, random));
		} catch (ServerException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public SecureRandom newRandomGenerator() {
		return new SecureRandom();
	}

	/** Sets the random generator of the SSL context and sets the context up again with it. */
	public void setRandomGenerator(SecureRandom random) {
		this.random = random;
		setup();
	}

	public Socket newSocket(String host, int port) throws IOException {
		return prepare((SSLSocket) getContext().getSocketFactory().createSocket(host, port), host, null);
	}

	public Socket createSocket(InetAddress host, int port, Values options) throws IOException {
		return prepare((SSLSocket) getContext().getSocketFactory().createSocket(host, port), host.getHostName(),
				options);
	}

	public Socket createSocket(InetAddress host, int port, InetAddress localAddr, int localPort, Values options)
			throws IOException {
		return prepare((SSLSocket) getContext().getSocketFactory().createSocket(host, port, localAddr, localPort),
				host.getHostName(), options);
	}

	public Socket createSocket(String host, int port, InetAddress localAddr, int localPort, Values options)
			throws IOException {
		return prepare((SSLSocket) getContext().getSocketFactory().createSocket(host, port, localAddr, localPort),
				host, options);
	}

	public Socket createSocket(String host, int port) throws IOException {
		return newSocket(host, port);
	}

	/** The certificate chain the peer presented, or null when it presented none or cannot be read. */
	public X509Certificate[] getCertificateChain(Socket conn) {
		try {
			return super.getCertificateChain(conn);
		} catch (IOException e) {
			return null;
		}
	}

	private Socket prepare(SSLSocket s, String host, Values options) throws IOException {
		String protocols = (options == null) ? null : options.getString("enabledProtocols");
		if (protocols != null && protocols.trim().length() > 0) {
			s.setEnabledProtocols(protocols.trim().split("\\s*,\\s*"));
		} else if (runningInFipsMode) {
			List<String> fips = new java.util.ArrayList<String>();
			for (String p : s.getSupportedProtocols()) {
				if (p.equals("TLSv1.2") || p.equals("TLSv1.3")) {
					fips.add(p);
				}
			}
			s.setEnabledProtocols(fips.toArray(new String[fips.size()]));
		}
		identifyEndpoint(s);
		try {
			s.startHandshake();
		} catch (IOException e) {
			try {
				s.close();
			} catch (IOException ignore) {
			}
			throw e;
		}
		return s;
	}

	/**
	 * The verifier that checks the host name against the server certificate: its DNS and IP
	 * subject alternative names, or when it has none its common name; a leading "*." matches one
	 * label.
	 */
	public static HostnameVerifier getIaikHostnameVerifier() {
		return new HostnameVerifier() {
			public boolean verify(String hostname, SSLSession session) {
				try {
					Certificate[] certs = session.getPeerCertificates();
					if (certs == null || certs.length == 0 || !(certs[0] instanceof X509Certificate)) {
						return false;
					}
					return matches(hostname, (X509Certificate) certs[0]);
				} catch (Exception e) {
					return false;
				}
			}
		};
	}

	static boolean matches(String host, X509Certificate cert) throws CertificateParsingException {
		if (host == null) {
			return false;
		}
		String h = host.toLowerCase(Locale.ROOT);
		if (h.startsWith("[") && h.endsWith("]")) {
			h = h.substring(1, h.length() - 1);
		}
		Collection<List<?>> sans = cert.getSubjectAlternativeNames();
		boolean hadDns = false;
		if (sans != null) {
			for (List<?> san : sans) {
				int type = ((Integer) san.get(0)).intValue();
				String v = String.valueOf(san.get(1)).toLowerCase(Locale.ROOT);
				if (type == 2) {
					hadDns = true;
					if (nameMatches(h, v)) {
						return true;
					}
				} else if (type == 7 && h.equals(v)) {
					return true;
				}
			}
		}
		if (hadDns) {
			return false;
		}
		try {
			LdapName dn = new LdapName(cert.getSubjectX500Principal().getName());
			for (Rdn rdn : dn.getRdns()) {
				if ("CN".equalsIgnoreCase(rdn.getType())
						&& nameMatches(h, String.valueOf(rdn.getValue()).toLowerCase(Locale.ROOT))) {
					return true;
				}
			}
		} catch (javax.naming.InvalidNameException e) {
			return false;
		}
		return false;
	}

	private static boolean nameMatches(String host, String pattern) {
		if (pattern.startsWith("*.")) {
			int dot = host.indexOf('.');
			return dot > 0 && host.substring(dot).equals(pattern.substring(1));
		}
		return host.equals(pattern);
	}
}
