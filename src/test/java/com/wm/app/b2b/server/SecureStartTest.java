package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.security.WmSecureString;
import com.zallador.util.IDataMap;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server started as its command line does (Main -home . -port N, as MainInvokeTest):
 * an HTTPS port of listeners.cnf over a keystore and a truststore alias (stores made by the JDK's
 * keytool) serves /invoke; a client certificate mapped to a user logs in as that user, an
 * unmapped one is refused. The services the server looks up through OSGi are found;
 * an assertion of the token service logs in over HTTP. -port moves the primary listener.
 */
class SecureStartTest {

	private static final String SOURCE = "package certtest;\n"
			+ "import com.wm.data.*;\n"
			+ "public final class who {\n"
			+ "  public static final void map(IData pipeline) throws Exception {\n"
			+ "    IDataCursor c = pipeline.getCursor();\n"
			+ "    byte[] der = java.util.Base64.getDecoder().decode(IDataUtil.getString(c, \"cert\"));\n"
			+ "    java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate) java.security.cert.CertificateFactory\n"
			+ "        .getInstance(\"X.509\").generateCertificate(new java.io.ByteArrayInputStream(der));\n"
			+ "    IDataUtil.put(c, \"added\", String.valueOf(com.wm.app.b2b.server.certificate.CertificateMapper.current().addMapping(\n"
			+ "        com.wm.app.b2b.server.UserManager.getUser(IDataUtil.getString(c, \"user\")), cert,\n"
			+ "        com.wm.app.b2b.server.certificate.CertificateMapEntry.CERT_USAGE_SSL)));\n"
			+ "    c.destroy();\n"
			+ "  }\n"
			+ "  public static final void token(IData pipeline) throws Exception {\n"
			+ "    IDataCursor c = pipeline.getCursor();\n"
			+ "    com.wm.app.b2b.server.auth.saml.SAMLOSGiManager m = com.wm.app.b2b.server.auth.saml.SAMLOSGiManager.instance();\n"
			+ "    IDataUtil.put(c, \"user\", m.validateAssertion(m.generateAssertion(IDataUtil.getString(c, \"user\"))));\n"
			+ "    IDataUtil.put(c, \"assertion\", m.generateAssertion(IDataUtil.getString(c, \"user\")));\n"
			+ "    try { m.validateAssertion(\"forged\"); } catch (Exception e) { IDataUtil.put(c, \"forged\", \"refused\"); }\n"
			+ "    IDataUtil.put(c, \"html\", com.wm.util.EncoderProxy.getInstance().getEncoder(\"esapi\").encodeForHTML(\"<b>\"));\n"
			+ "    c.destroy();\n"
			+ "  }\n"
			+ "  public static final void whoami(IData pipeline) {\n"
			+ "    IDataCursor c = pipeline.getCursor();\n"
			+ "    IDataUtil.put(c, \"user\", com.wm.app.b2b.server.InvokeState.getCurrentUser().getName());\n"
			+ "    c.destroy();\n"
			+ "  }\n"
			+ "}\n";

	/**
	 * Formatted with the port as %1$d. keyStore "serverKS" and trustStore "clients" must match the
	 * names written to keystore.cnf, and alias "ssl" must match the alias set by -changealias. The
	 * closing tail ends the listeners record and the file.
	 */
	private static final String HTTPS_LISTENER = "    <record name=\"HTTPSListener@%1$d\" javaclass=\"com.wm.util.Values\">\n"
			+ "      <value name=\"key\">HTTPSListener@%1$d</value>\n      <value name=\"pkg\">WmRoot</value>\n"
			+ "      <value name=\"factoryKey\">HTTPS</value>\n      <value name=\"protocol\">HTTPS</value>\n"
			+ "      <value name=\"port\">%1$d</value>\n      <value name=\"enabled\">true</value>\n"
			+ "      <value name=\"listenerType\">Regular</value>\n      <value name=\"clientAuth\">require</value>\n"
			+ "      <value name=\"keyStore\">serverKS</value>\n      <value name=\"alias\">ssl</value>\n"
			+ "      <value name=\"trustStore\">clients</value>\n    </record>\n  </record>\n</Values>\n";

	/** A port of the test package that takes Kerberos tickets for the service principal HTTP/localhost. */
	private static final String KERBEROS_LISTENER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n<Values version=\"2.0\">\n"
			+ "  <record name=\"listeners\" javaclass=\"com.wm.util.Values\">\n"
			+ "    <record name=\"HTTPListener@%1$d\" javaclass=\"com.wm.util.Values\">\n"
			+ "      <value name=\"key\">HTTPListener@%1$d</value>\n      <value name=\"pkg\">CertTest</value>\n"
			+ "      <value name=\"factoryKey\">HTTP</value>\n      <value name=\"protocol\">HTTP</value>\n"
			+ "      <value name=\"port\">%1$d</value>\n      <value name=\"enabled\">true</value>\n"
			+ "      <value name=\"listenerType\">Regular</value>\n      <value name=\"clientAuth\">requireKrb</value>\n"
			+ "      <record name=\"kerberosSettings\" javaclass=\"com.wm.util.Values\">\n"
			+ "        <value name=\"jaasContext\">IS_KERBEROS_INBOUND</value>\n"
			+ "        <value name=\"clientPrincipal\">HTTP/localhost</value>\n        <value name=\"clientPassword\">svcpw1</value>\n"
			+ "        <value name=\"servicePrincipal\">HTTP/localhost</value>\n"
			+ "        <value name=\"servicePrincipalForm\">username</value>\n      </record>\n    </record>\n  </record>\n</Values>\n";

	@TempDir
	static Path dir;

	static Path home;
	static int port, sslPort, krbPort, lowPort;
	static Process server, kdc;
	static final String KDC = "/usr/sbin/krb5kdc";

	static void keytool(String... args) throws Exception {
		// The keytool comes from the running JDK's java.home.
		String[] cmd = new String[args.length + 1];
		cmd[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// Wait at most 30 s, and on a nonzero exit show the tool's output.
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), out);
	}

	/** A key pair under alias "key" in a PKCS12 store with password "secret1". */
	static Path keyPair(String name, String dn) throws Exception {
		Path p = dir.resolve(name + ".p12");
		keytool("-genkeypair", "-alias", "key", "-keyalg", "RSA", "-keysize", "2048", "-dname", dn, "-validity", "2",
				"-ext", "san=dns:localhost", "-storetype", "PKCS12", "-keystore", p.toString(), "-storepass", "secret1");
		keytool("-exportcert", "-alias", "key", "-keystore", p.toString(), "-storepass", "secret1", "-file",
				dir.resolve(name + ".cer").toString());
		return p;
	}

	static void trust(Path store, String alias, String cert) throws Exception {
		keytool("-importcert", "-noprompt", "-alias", alias, "-file", dir.resolve(cert + ".cer").toString(),
				"-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "secret1");
	}

	static IDataMap store(String name, Path location) {
		IDataMap m = new IDataMap();
		m.put("name", name);
		m.put("location", location.toString());
		m.put("type", "PKCS12");
		// This handle must equal the one each store password is saved under below:
		// "wm.is.admin.store." + name.
		m.put("passwordHandle", "wm.is.admin.store." + name);
		return m;
	}

	@BeforeAll
	static void startServer() throws Exception {
		home = dir.resolve("home");
		SubsystemHome.copyTemplate(home);

		// the server's identity (alias "ssl" in keystore alias serverKS), two clients, the truststore
		// alias "clients" trusting both; only "mapped" is mapped to a user
		Path serverKs = keyPair("server", "CN=localhost");
		keyPair("mapped", "CN=mapped client");
		keyPair("unmapped", "CN=unmapped client");
		// keytool names every pair "key", and the HTTPS listener looks up alias "ssl".
		keytool("-changealias", "-alias", "key", "-destalias", "ssl", "-keystore", serverKs.toString(), "-storepass", "secret1");
		Path clients = dir.resolve("clients.p12");
		trust(clients, "mapped", "mapped");
		trust(clients, "unmapped", "unmapped");
		IDataMap cnf = new IDataMap();
		cnf.put("keyStores", new com.wm.data.IData[] { store("serverKS", serverKs).getIData() });
		cnf.put("trustStores", new com.wm.data.IData[] { store("clients", clients).getIData() });
		Path ksCnf = home.resolve("config/security/keystore/keystore.cnf");
		Files.createDirectories(ksCnf.getParent());
		new IDataXMLCoder().writeToFile(ksCnf.toFile(), cnf.getIData());
		// the store passwords, in the home's outbound password store
		System.setProperty("watt.server.homeDir", home.toString());
		Server.setResources(new Resources(home.toFile(), true));
		OutboundPasswordAdministrator.init();
		OutboundPasswordManager.storePassword("wm.is.admin.store.serverKS", new WmSecureString("secret1"));
		OutboundPasswordManager.storePassword("wm.is.admin.store.clients", new WmSecureString("secret1"));

		// The three sockets are open at once, so the ports differ. They are released at the end of
		// the block, before the server binds them.
		try (ServerSocket s = new ServerSocket(0); ServerSocket t = new ServerSocket(0); ServerSocket k = new ServerSocket(0)) {
			port = s.getLocalPort();
			sslPort = t.getLocalPort();
			krbPort = k.getLocalPort();
		}
		// a second WmRoot HTTP port whose key sorts before the template's HTTPListener@5555
		for (int i = 0; i < 50 && lowPort == 0; i++)
			try (ServerSocket s = new ServerSocket(0)) {
				if (Integer.toString(s.getLocalPort()).compareTo("5555") < 0)
					lowPort = s.getLocalPort();
			}
		// This comes before the server start, because it writes the krb5.conf passed to the server
		// at launch.
		startKdc();
		Path listeners = home.resolve("packages/WmRoot/config/listeners.cnf");
		String l = Files.readString(listeners);
		// Keeps listeners.cnf up to its last "  </record>", which closes the listeners record. The
		// HTTPS record is added without its closing tail. Then an HTTP copy closes listeners and
		// Values. The replace calls turn key, factoryKey and protocol into HTTP and set clientAuth
		// to "none".
		Files.writeString(listeners, l.substring(0, l.lastIndexOf("  </record>"))
				+ String.format(HTTPS_LISTENER.substring(0, HTTPS_LISTENER.indexOf("  </record>\n</Values>")), sslPort)
				+ String.format(HTTPS_LISTENER.replace("HTTPS", "HTTP").replace("require", "none"), lowPort));

		// The CertTest package holds the three services of SOURCE.
		Path pkg = SubsystemHome.writePackage(home, "CertTest", "certtest.who", SOURCE,
				"certtest/who/map", "certtest/who/token", "certtest/who/whoami");
		Files.createDirectories(pkg.resolve("config"));
		Files.writeString(pkg.resolve("config/listeners.cnf"), String.format(KERBEROS_LISTENER, krbPort));
		// The krb5.conf path is passed to the server JVM.
		server = SubsystemHome.startMain(home, port, "-Djava.security.krb5.conf=" + dir.resolve("krb5.conf"));
	}

	/**
	 * A KDC of MIT Kerberos (Debian's krb5-kdc and krb5-admin-server) on loopback, realm
	 * EXAMPLE.TEST, with the user Developer and the service principal HTTP/localhost; the
	 * Kerberos case is skipped where it is not installed.
	 */
	static void startKdc() throws Exception {
		int kdcPort;
		try (ServerSocket s = new ServerSocket(0)) {
			kdcPort = s.getLocalPort();
		}
		Path krb = dir.resolve("krb");
		Files.createDirectories(krb);
		// With udp_preference_limit = 1, the client sends its KDC requests over TCP. The realm's
		// KDC is on loopback at the chosen port.
		Files.writeString(dir.resolve("krb5.conf"), "[libdefaults]\n default_realm = EXAMPLE.TEST\n udp_preference_limit = 1\n"
				+ "[realms]\n EXAMPLE.TEST = {\n  kdc = 127.0.0.1:" + kdcPort + "\n }\n");
		Files.writeString(krb.resolve("kdc.conf"), "[kdcdefaults]\n kdc_ports = " + kdcPort + "\n kdc_tcp_ports = " + kdcPort
				+ "\n[realms]\n EXAMPLE.TEST = {\n  database_name = " + krb.resolve("principal") + "\n  key_stash_file = "
				+ krb.resolve("stash") + "\n  acl_file = " + krb.resolve("kadm5.acl") + "\n  kdc_listen = 127.0.0.1:" + kdcPort
				+ "\n  kdc_tcp_listen = 127.0.0.1:" + kdcPort + "\n }\n");
		// Set in this JVM too, so negotiate() finds the realm.
		System.setProperty("java.security.krb5.conf", dir.resolve("krb5.conf").toString());
		// The config files are written even without a KDC. Returning leaves kdc null, which skips
		// the Kerberos test.
		if (!Files.isExecutable(Paths.get(KDC)))
			return;
		// -s stashes the master key, so krb5kdc starts without a prompt.
		run("/usr/sbin/kdb5_util", "create", "-s", "-r", "EXAMPLE.TEST", "-P", "masterpw1");
		run("/usr/sbin/kadmin.local", "-r", "EXAMPLE.TEST", "-q", "addprinc -pw alicepw Developer");
		// This password must equal clientPassword in KERBEROS_LISTENER.
		run("/usr/sbin/kadmin.local", "-r", "EXAMPLE.TEST", "-q", "addprinc -pw svcpw1 HTTP/localhost");
		// -n keeps krb5kdc in the foreground, so destroy() on this process stops it.
		kdc = krbProcess(KDC, "-n").start();
	}

	static ProcessBuilder krbProcess(String... cmd) {
		// Every process truncates and rewrites out.txt, so run() reports only the failing
		// command's output.
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve("krb/out.txt").toFile());
		// Points the MIT tools at the test configs instead of the system ones.
		pb.environment().put("KRB5_CONFIG", dir.resolve("krb5.conf").toString());
		pb.environment().put("KRB5_KDC_PROFILE", dir.resolve("krb/kdc.conf").toString());
		return pb;
	}

	static void run(String... cmd) throws Exception {
		Process p = krbProcess(cmd).start();
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), Files.readString(dir.resolve("krb/out.txt")));
	}

	@AfterAll
	static void stopServer() throws Exception {
		if (kdc != null)
			kdc.destroy();
		SubsystemHome.stopMain(server);
	}

	/** A client that presents the key pair of the client store and trusts the server's certificate. */
	static HttpClient client(String name) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(dir.resolve(name + ".p12").toFile())) {
			ks.load(in, "secret1".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "secret1".toCharArray());
		KeyStore ts = KeyStore.getInstance("PKCS12");
		// An empty in-memory truststore that trusts only the server certificate.
		ts.load(null, null);
		ts.setCertificateEntry("server", java.security.cert.CertificateFactory.getInstance("X.509")
				.generateCertificate(Files.newInputStream(dir.resolve("server.cer"))));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ts);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).sslContext(ctx).build();
	}

	static HttpResponse<String> get(HttpClient c, String url) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(new URI(url)).header("Accept", "application/json");
		// Basic credentials go only on plain http. HTTPS requests authenticate by client
		// certificate alone.
		if (url.startsWith("http:"))
			b.header("Authorization", SubsystemHome.basic("Administrator:manage"));
		return c.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void aMappedClientCertificateLogsInAsItsUserAndAnUnmappedOneIsRefused() throws Exception {
		// Base64 of the DER certificate can contain "+", "/" and "=", so it is URL-encoded.
		String der = Base64.getEncoder().encodeToString(Files.readAllBytes(dir.resolve("mapped.cer")));
		HttpResponse<String> r = get(HttpClient.newHttpClient(), "http://localhost:" + port
				+ "/invoke/certtest.who:map?user=Developer&cert=" + URLEncoder.encode(der, StandardCharsets.UTF_8));
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("\"added\":\"true\""), r.body());

		r = get(client("mapped"), "https://localhost:" + sslPort + "/invoke/certtest.who:whoami");
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("\"user\":\"Developer\""), r.body());

		// The truststore accepts this certificate, so the handshake succeeds, but with no mapped
		// user the request gets 401.
		assertEquals(401, get(client("unmapped"), "https://localhost:" + sslPort + "/invoke/certtest.who:whoami").statusCode());
	}

	/** -port moves the template's primary listener, not the WmRoot listener whose key sorts first. */
	@Test
	void portMovesThePrimaryListenerAndLeavesTheOthers() throws Exception {
		assertTrue(lowPort != 0);
		// Served here means -port did not move this listener.
		HttpResponse<String> r = get(HttpClient.newHttpClient(), "http://localhost:" + lowPort + "/invoke/certtest.who:whoami");
		assertEquals(200, r.statusCode(), r.body());
		// The primary listener key carries the port given by -port.
		assertTrue(Files.readString(home.resolve("config/server.cnf")).contains("watt.net.primaryListener=HTTPListener@" + port + "@WmRoot"));
	}

	@Test
	void theServicesLookedUpThroughOSGiAreFound() throws Exception {
		HttpResponse<String> r = get(HttpClient.newHttpClient(), "http://localhost:" + port + "/invoke/certtest.who:token?user=Developer");
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("\"user\":\"Developer\"") && r.body().contains("\"forged\":\"refused\"")
				&& r.body().contains("\"html\":\"&lt;b&gt;\""), r.body());
		// out.txt is the server's output, and it must not report a missing context.
		assertFalse(Files.readString(home.resolve("out.txt")).contains("context is null"));
	}

	@Test
	void aSAMLAssertionOfTheTokenServiceLogsInAsItsSubjectOverHTTP() throws Exception {
		HttpResponse<String> r = get(HttpClient.newHttpClient(), "http://localhost:" + port + "/invoke/certtest.who:token?user=Developer");
		// (?s) lets ".*" cross line breaks. Without a match, the whole body is left as the
		// assertion.
		String assertion = r.body().replaceAll("(?s).*\"assertion\":\"([^\"]+)\".*", "$1");
		String url = "http://localhost:" + port + "/invoke/certtest.who:whoami";
		r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(new URI(url)).header("Accept", "application/json")
				.header("SAMLAssertion", assertion).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("\"user\":\"Developer\""), r.body());
		// A changed assertion must fail validation and be refused with 401.
		assertEquals(401, HttpClient.newHttpClient().send(HttpRequest.newBuilder(new URI(url)).header("SAMLAssertion", "forged" + assertion)
				.build(), HttpResponse.BodyHandlers.ofString()).statusCode());
	}

	/** The SPNEGO token of Developer's Kerberos ticket for the service principal HTTP/localhost. */
	static String negotiate() throws Exception {
		javax.security.auth.login.Configuration krb = new javax.security.auth.login.Configuration() {
			public javax.security.auth.login.AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new javax.security.auth.login.AppConfigurationEntry[] { new javax.security.auth.login.AppConfigurationEntry(
						"com.sun.security.auth.module.Krb5LoginModule",
						javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, java.util.Map.of()) };
			}
		};
		// Answers the name callback. Any other callback is cast to a password callback.
		javax.security.auth.login.LoginContext lc = new javax.security.auth.login.LoginContext("client", null, callbacks -> {
			for (javax.security.auth.callback.Callback c : callbacks)
				if (c instanceof javax.security.auth.callback.NameCallback)
					((javax.security.auth.callback.NameCallback) c).setName("Developer");
				else
					((javax.security.auth.callback.PasswordCallback) c).setPassword("alicepw".toCharArray());
		}, krb);
		lc.login();
		// GSS takes the Kerberos credentials from the logged-in subject. Empty input gives the
		// first token of the exchange.
		return javax.security.auth.Subject.doAs(lc.getSubject(), (java.security.PrivilegedExceptionAction<String>) () -> {
			org.ietf.jgss.GSSManager m = org.ietf.jgss.GSSManager.getInstance();
			org.ietf.jgss.GSSContext ctx = m.createContext(m.createName("HTTP/localhost@EXAMPLE.TEST",
					new org.ietf.jgss.Oid("1.2.840.113554.1.2.2.1")), new org.ietf.jgss.Oid("1.3.6.1.5.5.2"), null,
					org.ietf.jgss.GSSContext.DEFAULT_LIFETIME);
			return Base64.getEncoder().encodeToString(ctx.initSecContext(new byte[0], 0, 0));
		});
	}

	@Test
	void aKerberosTicketForThePortsServicePrincipalLogsInAsItsUser() throws Exception {
		org.junit.jupiter.api.Assumptions.assumeTrue(kdc != null, "MIT Kerberos KDC (krb5-kdc) not installed");
		String url = "http://localhost:" + krbPort + "/invoke/certtest.who:whoami";
		HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(new URI(url))
				.header("Accept", "application/json").header("Authorization", "Negotiate " + negotiate()).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("\"user\":\"Developer\""), r.body());
		// get() adds Basic credentials, yet without a Negotiate token this port still returns 401.
		assertEquals(401, get(HttpClient.newHttpClient(), url).statusCode());
	}
}
