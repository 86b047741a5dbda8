package com.wm.ext.jsse;

import com.wm.net.socket.ISocketFactory;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.Config;
import com.wm.util.ServerException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Makes SSL sockets with the JDK's SSL engine (JSSE). The server identity is the private key of
 * a key alias in a keystore of the server (ISKeyStoreManager); the certificates of a truststore
 * of the server decide which peers are trusted. Without a keystore the socket has no identity
 * of its own, without a truststore the JDK's trusted certificates are used.
 */
public class JSSESecureSocketFactory implements ISocketFactory {

	/**
	 * Volatile because setContext may swap it while other threads make sockets. Null means the JDK
	 * default context, fetched on each use.
	 */
	private volatile SSLContext context;

	/** A factory with no identity and the JDK's trusted certificates. */
	public JSSESecureSocketFactory() {
		this.context = null;
	}

	/**
	 * @param keyStoreAlias   the keystore holding the identity, or null
	 * @param keyAlias        the private key entry in it
	 * @param trustStoreAlias the truststore of the trusted peers, or null
	 */
	public JSSESecureSocketFactory(String keyStoreAlias, String keyAlias, String trustStoreAlias) throws ServerException {
		this.context = buildContext(keyStoreAlias, keyAlias, trustStoreAlias, null);
	}

	public JSSESecureSocketFactory(SSLContext context) {
		this.context = context;
	}

	protected static SSLContext buildContext(String keyStoreAlias, String keyAlias, String trustStoreAlias,
			SecureRandom random) throws ServerException {
		try {
			KeyManager[] kms = null;
			// Both aliases are needed; with only one, the context has no identity.
			if (keyStoreAlias != null && keyAlias != null) {
				KeyStore.PrivateKeyEntry e = ISKeyStoreManager.getInstance().getPrivateKeyEntry(keyStoreAlias, keyAlias);
				// Copying the single entry into an in-memory store makes the key manager offer
				// only this key, not every key in the server keystore.
				KeyStore one = KeyStore.getInstance("PKCS12");
				// load(null, null) initialises an empty store. setKeyEntry fails on a store that
				// was never loaded.
				one.load(null, null);
				// The same empty password must be used for the entry and for kmf.init, or the key
				// cannot be recovered.
				char[] pw = new char[0];
				one.setKeyEntry(keyAlias, e.getPrivateKey(), pw, e.getCertificateChain());
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(one, pw);
				kms = kmf.getKeyManagers();
			}
			TrustManager[] tms = null;
			// Null trust managers make init use the JDK's default trusted certificates.
			if (trustStoreAlias != null) {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(ISKeyStoreManager.getInstance().getTrustStore(trustStoreAlias));
				tms = tmf.getTrustManagers();
			}
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kms, tms, random);
			return ctx;
		} catch (GeneralSecurityException | IOException e) {
			throw new ServerException("Cannot set up SSL: " + e.getMessage(), e);
		}
	}

	protected SSLContext getContext() throws IOException {
		// Read once into a local so the null check and the returned value agree, even if
		// setContext runs concurrently.
		SSLContext ctx = context;
		if (ctx == null) {
			try {
				ctx = SSLContext.getDefault();
			} catch (GeneralSecurityException e) {
				throw new IOException("No SSL context: " + e.getMessage(), e);
			}
		}
		return ctx;
	}

	/** The factory of client sockets of this factory's SSL context. */
	public javax.net.ssl.SSLSocketFactory getSSLSocketFactory() throws IOException {
		return getContext().getSocketFactory();
	}

	protected void setContext(SSLContext ctx) {
		this.context = ctx;
	}

	public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddr) throws IOException {
		SSLServerSocket ss = (SSLServerSocket) getContext().getServerSocketFactory().createServerSocket(port, backlog,
				bindAddr);
		return ss;
	}

	public Socket createSocket(String host, int port) throws IOException {
		SSLSocket s = (SSLSocket) getContext().getSocketFactory().createSocket(host, port);
		identifyEndpoint(s);
		s.startHandshake();
		return s;
	}

	/** Has a client socket check the server's host name when watt.net.ssl.client.hostnameverification is true. */
	protected static void identifyEndpoint(SSLSocket s) {
		// Any value other than "true" (case ignored) leaves host name checking off. With "HTTPS",
		// the JDK checks the name given to createSocket against the certificate during the
		// handshake.
		if ("true".equalsIgnoreCase(Config.getProperty("false", "watt.net.ssl.client.hostnameverification"))) {
			SSLParameters params = s.getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			s.setSSLParameters(params);
		}
	}

	/**
	 * Runs the SSL handshake of an accepted connection.
	 *
	 * @param checkClientCert ask the client for its certificate (it may decline)
	 */
	public void handleHandshake(Socket conn, boolean checkClientCert) throws IOException {
		// Plain sockets are left without a handshake.
		if (!(conn instanceof SSLSocket)) {
			return;
		}
		SSLSocket s = (SSLSocket) conn;
		if (checkClientCert) {
			// "Want", not "need": a client without a certificate still connects, and
			// getCertificateChain then returns null.
			s.setWantClientAuth(true);
		}
		s.startHandshake();
	}

	/** The certificate chain the peer presented, or null when it presented none. */
	public X509Certificate[] getCertificateChain(Socket conn) throws IOException {
		if (!(conn instanceof SSLSocket)) {
			return null;
		}
		try {
			// getSession runs the handshake if it is not done yet. On failure, getPeerCertificates
			// throws SSLPeerUnverifiedException, which gives null below.
			Certificate[] certs = ((SSLSocket) conn).getSession().getPeerCertificates();
			if (certs == null) {
				return null;
			}
			X509Certificate[] chain = new X509Certificate[certs.length];
			for (int i = 0; i < certs.length; i++) {
				// A chain with any non-X.509 certificate gives null as a whole, never a partial
				// chain.
				if (!(certs[i] instanceof X509Certificate)) {
					return null;
				}
				chain[i] = (X509Certificate) certs[i];
			}
			return chain;
		} catch (SSLPeerUnverifiedException e) {
			return null;
		}
	}
}
