package com.wm.app.b2b.server.auth.saml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.net.HttpHeader;
import com.wm.util.Config;

/**
 * SAML artifact login (browser/artifact profile): a request carrying SAMLart in its query is
 * logged in as the subject of the assertion that the resolver (watt.server.auth.samlResolver)
 * returns for the artifact over the SAML 1.1 SOAP binding. The resolver here is a loopback
 * HTTP responder that knows one artifact.
 */
class SAMLArtifactLoginTest {

	@TempDir
	static Path tmp;

	static HttpServer resolver;
	static final Map<String, String> known = new ConcurrentHashMap<>();

	static String artifact(int seed) {
		byte[] b = new byte[42];
		b[1] = 1; // type code 0x0001: 20 bytes source id, 20 bytes assertion handle
		for (int i = 2; i < b.length; i++) {
			b[i] = (byte) ('a' + (i * seed) % 26);
		}
		return Base64.getEncoder().encodeToString(b);
	}

	/** An artifact whose base64 form has '+' and '/', which a browser sends URL-encoded. */
	static final String SIGNS;
	static {
		byte[] b = Base64.getDecoder().decode(artifact(3));
		b[3] = (byte) 0xFB;
		b[4] = (byte) 0xEF;
		b[5] = (byte) 0xBE;
		b[6] = b[7] = b[8] = (byte) 0xFF;
		SIGNS = Base64.getEncoder().encodeToString(b);
	}

	@BeforeAll
	static void start() throws Exception {
		resolver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		resolver.createContext("/saml", ex -> {
			String req = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String art = req.replaceAll("(?s).*<samlp:AssertionArtifact>(.*)</samlp:AssertionArtifact>.*", "$1");
			String user = known.get(art);
			String assertion = user == null ? "" : "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\""
					+ " AssertionID=\"_a1\" Issuer=\"idp\" IssueInstant=\"2026-01-01T00:00:00Z\" MajorVersion=\"1\" MinorVersion=\"1\">"
					+ "<saml:AuthenticationStatement AuthenticationMethod=\"urn:oasis:names:tc:SAML:1.0:am:password\""
					+ " AuthenticationInstant=\"2026-01-01T00:00:00Z\"><saml:Subject><saml:NameIdentifier>" + user
					+ "</saml:NameIdentifier></saml:Subject></saml:AuthenticationStatement></saml:Assertion>";
			byte[] body = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
					+ "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:1.0:protocol\" ResponseID=\"_r1\""
					+ " IssueInstant=\"2026-01-01T00:00:00Z\" MajorVersion=\"1\" MinorVersion=\"1\"><samlp:Status>"
					+ "<samlp:StatusCode Value=\"samlp:Success\"/></samlp:Status>" + assertion
					+ "</samlp:Response></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		resolver.start();

		File home = tmp.toFile();
		new File(home, "config").mkdirs();
		Files.copy(Path.of("home/config/is_jaas.cnf"), new File(home, "config/is_jaas.cnf").toPath());
		System.setProperty("watt.server.homeDir", home.getAbsolutePath());
		Server.setResources(new Resources(home.getAbsolutePath(), true));
		Server.loadConfiguration();
		OutboundPasswordAdministrator.init();
		UserManager.init();
		System.setProperty("java.security.auth.login.config", new File(home, "config/is_jaas.cnf").getAbsolutePath());
		Config.setProperty(SamlUtils.SAML_ENDPOINT_PROP, "http://127.0.0.1:" + resolver.getAddress().getPort() + "/saml");
		User u = UserManager.addUser("ivy");
		u.setEnabled(true);
		known.put(artifact(7), "ivy");
		known.put(SIGNS, "ivy");
	}

	@AfterAll
	static void stop() {
		resolver.stop(0);
	}

	/** As HTTPState hands on a request without an Authorization header. */
	static User login(String query) throws Exception {
		ISCredentials cred = ISCredentials.create(null, null, null, null, query, "/invoke/a:b", null);
		return AuthenticationManager.authenticate(cred, null, null);
	}

	@Test
	void anArtifactTheResolverKnowsLogsInItsSubject() throws Exception {
		String art = artifact(7);
		assertTrue(art.matches("[A-Za-z0-9]+"), art);
		assertEquals("ivy", login("SAMLart=" + art).getName());
		assertEquals("ivy", UserManager.authenticateUser(SamlUtils.SAMLART_STRING, art));
		assertTrue(SIGNS.contains("+") && SIGNS.contains("/"), SIGNS);
		assertEquals("ivy", login("SAMLart=" + URLEncoder.encode(SIGNS, StandardCharsets.UTF_8)).getName());
	}

	@Test
	void anArtifactRequestIsRedirectedToItsTargetOnThisServerOnly() throws Exception {
		String art = artifact(7);
		for (String target : new String[] { "http://is.example.test:5555/invoke/a:c", "http://elsewhere.test/a" }) {
			HttpHeader req = new HttpHeader(1), resp = new HttpHeader(2);
			req.addField("Host", "is.example.test:5555");
			String query = "SAMLart=" + art + "&TARGET=" + URLEncoder.encode(target, StandardCharsets.UTF_8);
			assertEquals("ivy", AuthenticationManager.authenticate(
					ISCredentials.create(null, null, req, resp, query, "/invoke/a:b", null), null, null).getName());
			assertEquals(target.contains("elsewhere") ? null : target, resp.getFieldValue("Location"));
		}
	}

	@Test
	void unknownOrMalformedArtifactsAreRefused() throws Exception {
		assertThrows(AccessException.class, () -> login("SAMLart=" + artifact(5)));
		assertThrows(AccessException.class, () -> login("SAMLart=not-an-artifact"));
		// a resolver that can't be reached
		String url = Config.getProperty(SamlUtils.SAML_ENDPOINT_PROP);
		try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Config.setProperty(SamlUtils.SAML_ENDPOINT_PROP, "http://127.0.0.1:" + s.getLocalPort() + "/saml");
		}
		try {
			assertThrows(AccessException.class, () -> login("SAMLart=" + artifact(7)));
		} finally {
			Config.setProperty(SamlUtils.SAML_ENDPOINT_PROP, url);
		}
	}
}
