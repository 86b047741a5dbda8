package com.wm.security.keystore;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.auth.saml.SAMLIssuerUtil;
import com.wm.app.b2b.server.util.security.KeystoreProxyImpl;
import com.wm.data.IData;
import com.wm.util.ServerException;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.security.WmSecureString;
import com.zallador.util.IDataMap;
import java.io.File;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Keystore and truststore aliases of config/security/keystore/keystore.cnf, with their passwords in
 * the outbound password store, loaded as the server loads them. The stores are made by the JDK's keytool.
 */
class KeystoreTest {
	@TempDir
	static Path home;
	static File ks, ts;

	static void keytool(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		assertTrue(p.waitFor(20, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), String.join(" ", cmd));
	}

	static IData store(String name, File f, String handle) {
		IDataMap m = new IDataMap();
		m.put("name", name);
		m.put("location", f.getPath());
		m.put("type", "PKCS12");
		m.put("passwordHandle", handle);
		return m.getIData();
	}

	@BeforeAll
	static void start() throws Exception {
		File dir = home.resolve("stores").toFile();
		dir.mkdirs();
		ks = new File(dir, "server.p12");
		ts = new File(dir, "trust.p12");
		File cer = new File(dir, "server.cer");
		keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "kspass1", "-keypass", "kspass1");
		keytool("-exportcert", "-alias", "server", "-keystore", ks.getPath(), "-storepass", "kspass1", "-file", cer.getPath());
		keytool("-importcert", "-noprompt", "-alias", "partner", "-file", cer.getPath(), "-storetype", "PKCS12",
				"-keystore", ts.getPath(), "-storepass", "tspass1");

		System.setProperty("watt.server.homeDir", home.toString());
		Server.setResources(new Resources(home.toFile(), true));
		File cnf = new File(Server.getConfDir(), "security/keystore/keystore.cnf");
		cnf.getParentFile().mkdirs();
		IDataMap all = new IDataMap();
		all.put("keyStores", new IData[] { store("serverKS", ks, "wm.is.admin.keystore.serverKS"),
				store("wrongPass", ks, "wm.is.admin.keystore.wrong") });
		all.put("trustStores", new IData[] { store("partners", ts, "wm.is.admin.truststore.partners") });
		new IDataXMLCoder().writeToFile(cnf, all.getIData());

		// as Server.run: the password store first, the keystore proxy later
		OutboundPasswordAdministrator.init();
		OutboundPasswordManager.storePassword("wm.is.admin.keystore.serverKS", new WmSecureString("kspass1"));
		OutboundPasswordManager.storePassword("wm.is.admin.keystore.wrong", new WmSecureString("nope"));
		OutboundPasswordManager.storePassword("wm.is.admin.truststore.partners", new WmSecureString("tspass1"));
		KeystoreProxyImpl.init();
	}

	@Test
	void keysAndTrustedCertificatesAreServedByAlias() throws Exception {
		ISKeyStoreManager m = ISKeyStoreManager.getInstance();
		KeyStore.PrivateKeyEntry key = m.getPrivateKeyEntry("serverKS", "server");
		X509Certificate own = (X509Certificate) key.getCertificate();
		assertEquals("CN=localhost", own.getSubjectX500Principal().getName());
		assertEquals(own, m.getCertifcate("partners", "partner"));
		IData[] stores = SAMLIssuerUtil.getISTrustStoresAndAliases();
		assertEquals(1, stores.length);
		IDataMap partners = new IDataMap(stores[0]);
		assertEquals("partners", partners.getAsString("trustStoreName"));
		assertArrayEquals(new String[] { "partner" }, partners.getAsStringArray("certAliases"));
	}

	@Test
	void unknownAliasesAndWrongPasswordsFail() throws Exception {
		ISKeyStoreManager m = ISKeyStoreManager.getInstance();
		assertThrows(ServerException.class, () -> m.getKeyStore("noSuchStore"));
		assertThrows(ServerException.class, () -> m.getPrivateKeyEntry("serverKS", "noSuchKey"));
		assertThrows(ServerException.class, () -> m.getCertifcate("partners", "stranger"));
		assertThrows(ServerException.class, () -> m.getKeyStore("wrongPass"));
	}

	/** A socket provider built on the server's key and trust store aliases keeps them when set up with a random generator. */
	@Test
	void socketProviderKeepsItsStoresWhenSetUp() throws Exception {
		com.wm.ext.iaik.IaikSecureSocket p = new com.wm.ext.iaik.IaikSecureSocket("serverKS", "server", "partners");
		p.setRandomGenerator(p.newRandomGenerator());
		try (java.net.ServerSocket ss = p.createServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			java.util.concurrent.CompletableFuture<Void> served = java.util.concurrent.CompletableFuture.runAsync(() -> {
				try (java.net.Socket s = ss.accept()) {
					p.handleHandshake(s, false);
				} catch (java.io.IOException e) {
					throw new java.io.UncheckedIOException(e);
				}
			});
			p.createSocket(ss.getInetAddress(), ss.getLocalPort(), null).close();
			served.get(20, TimeUnit.SECONDS);
		}
	}
}
