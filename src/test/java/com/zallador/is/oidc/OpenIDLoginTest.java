package com.zallador.is.oidc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wm.app.b2b.server.SubsystemHome;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * OpenID Connect login: the server started from Main, with a listener whose client
 * authentication is "idProvider", logs a browser in through a loopback OpenID provider (authorize,
 * token and jwks endpoints, RS256 ID tokens); the redirects are followed by hand.
 */
class OpenIDLoginTest {

	private static final String SOURCE = "package oidctest;\n"
			+ "import com.wm.app.b2b.server.*;\n"
			+ "import com.wm.data.*;\n"
			+ "public final class svc {\n"
			+ "  public static final void setup(IData pipeline) throws Exception {\n"
			+ "    IDProviderUser u = (IDProviderUser) UserManager.addProviderUser(\"alice\");\n"
			+ "    u.setIdentityProvider(\"loopback\");\n"
			+ "    u.addIdToken(\"sub\", \"alice-sub\");\n"
			+ "  }\n"
			+ "  public static final void whoami(IData pipeline) {\n"
			+ "    IDataCursor c = pipeline.getCursor();\n"
			+ "    IDataUtil.put(c, \"user\", InvokeState.getCurrentUser().getName());\n"
			+ "    c.destroy();\n"
			+ "  }\n"
			+ "}\n";

	@RegisterExtension
	static final SubsystemHome.Running server = new SubsystemHome.Running();

	static int idpPort;
	static HttpServer provider;
	static String issuer;
	static RSAKey key;
	static RSAKey otherKey;
	/** What the next ID token is: "good" or "badSignature" (signed with another key). */
	static volatile String tokenKind = "good";
	static final Map<String, String> codes = new ConcurrentHashMap<>();

	@BeforeAll
	static void start() throws Exception {
		key = new RSAKeyGenerator(2048).keyID("k1").generate();
		otherKey = new RSAKeyGenerator(2048).keyID("k1").generate();
		startProvider();

		Path home = server.home;
		idpPort = SubsystemHome.freePort();
		// a second listener whose client authentication is the OpenID provider "loopback"
		Path listeners = home.resolve("packages/WmRoot/config/listeners.cnf");
		String cnf = Files.readString(listeners);
		int end = cnf.lastIndexOf("</record>");
		Files.writeString(listeners, cnf.substring(0, end)
				+ "  <record name=\"HTTPListener@" + idpPort + "\" javaclass=\"com.wm.util.Values\">\n"
				+ "      <value name=\"key\">HTTPListener@" + idpPort + "</value>\n"
				+ "      <value name=\"pkg\">WmRoot</value>\n      <value name=\"factoryKey\">HTTP</value>\n"
				+ "      <value name=\"protocol\">HTTP</value>\n      <value name=\"port\">" + idpPort + "</value>\n"
				+ "      <value name=\"enabled\">true</value>\n      <value name=\"listenerType\">Regular</value>\n"
				+ "      <value name=\"clientAuth\">idProvider</value>\n      <value name=\"idProvider\">loopback</value>\n"
				+ "    </record>\n  " + cnf.substring(end));
		// the template's listener stays the primary one that -port moves
		Files.createDirectories(home.resolve("config"));
		Files.writeString(home.resolve("config/server.cnf"), "watt.net.primaryListener=HTTPListener@5555@WmRoot\n");
		// the provider's configuration, with its client secret in clear (the server moves it to
		// the password store at start)
		Path openid = home.resolve("config/security/openid");
		Files.createDirectories(openid);
		Files.writeString(openid.resolve("loopback.json"), "{\n"
				+ "  \"name\": \"loopback\",\n  \"issuer\": \"" + issuer + "\",\n"
				+ "  \"authorization_endpoint\": \"" + issuer + "/authorize\",\n"
				+ "  \"token_endpoint\": \"" + issuer + "/token\",\n  \"jwks_uri\": \"" + issuer + "/jwks\",\n"
				+ "  \"client_id\": \"srv\",\n  \"client_secret\": \"s3cret\",\n"
				+ "  \"token_endpoint_auth_method\": \"client_secret_basic\",\n  \"id_token_signing_alg\": \"RS256\",\n"
				+ "  \"redirection_endpoint_host\": \"localhost\",\n  \"redirection_endpoint_port\": \"" + idpPort + "\"\n}\n");

		SubsystemHome.writePackage(home, "OidcTest", "oidctest.svc", SOURCE, "oidctest/svc/setup", "oidctest/svc/whoami");
		server.start();
		HttpResponse<String> r = SubsystemHome.invoke(server.port, "Administrator:manage", "oidctest.svc:setup", null, null);
		assertEquals(200, r.statusCode(), r.body());
	}

	@AfterAll
	static void stop() throws Exception {
		if (provider != null)
			provider.stop(0);
	}

	/** The loopback OpenID provider: authorize (every user is "alice-sub"), token and jwks. */
	static void startProvider() throws IOException {
		provider = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		issuer = "http://127.0.0.1:" + provider.getAddress().getPort();
		provider.createContext("/authorize", x -> {
			Map<String, String> q = form(x.getRequestURI().getRawQuery());
			if (!"code".equals(q.get("response_type")) || !"srv".equals(q.get("client_id")) || q.get("redirect_uri") == null) {
				answer(x, 400, "text/plain", "bad request");
				return;
			}
			String code = java.util.UUID.randomUUID().toString();
			codes.put(code, q.get("redirect_uri"));
			x.getResponseHeaders().add("Location", q.get("redirect_uri") + "?code=" + code + "&state=" + q.get("state"));
			answer(x, 302, "text/plain", "");
		});
		provider.createContext("/token", x -> {
			Map<String, String> f = form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String basic = SubsystemHome.basic("srv:s3cret");
			String redirect = codes.remove(String.valueOf(f.get("code")));
			if (!basic.equals(x.getRequestHeaders().getFirst("Authorization"))
					|| !"authorization_code".equals(f.get("grant_type")) || redirect == null || !redirect.equals(f.get("redirect_uri"))) {
				answer(x, 400, "application/json", "{\"error\":\"invalid_grant\"}");
				return;
			}
			try {
				long now = System.currentTimeMillis();
				JWTClaimsSet claims = new JWTClaimsSet.Builder().issuer(issuer).subject("alice-sub")
						.audience("srv")
						.issueTime(new Date(now)).expirationTime(new Date(now + 300000)).build();
				SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID("k1").build(), claims);
				jwt.sign(new RSASSASigner("badSignature".equals(tokenKind) ? otherKey : key));
				answer(x, 200, "application/json", "{\"access_token\":\"at-" + now + "\",\"token_type\":\"Bearer\","
						+ "\"id_token\":\"" + jwt.serialize() + "\"}");
			} catch (Exception e) {
				answer(x, 500, "text/plain", e.toString());
			}
		});
		provider.createContext("/jwks", x -> answer(x, 200, "application/json",
				"{\"keys\":[" + key.toPublicJWK().toJSONString() + "]}"));
		provider.start();
	}

	static void answer(HttpExchange x, int status, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().add("Content-Type", type);
		x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		if (b.length > 0)
			x.getResponseBody().write(b);
		x.close();
	}

	static Map<String, String> form(String text) {
		Map<String, String> m = new HashMap<>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				m.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	static HttpResponse<String> get(String url, String cookie) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(new URI(url));
		if (cookie != null)
			b.header("Cookie", cookie);
		return SubsystemHome.HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	static String location(HttpResponse<String> r) {
		assertTrue(r.statusCode() == 302, r.statusCode() + " " + r.headers() + " " + r.body());
		return r.headers().firstValue("Location").orElse("");
	}

	/**
	 * The browser asks for the protected page, is sent to the provider, and comes back to the
	 * callback with a code; returns the callback's answer and the session cookie.
	 */
	static Object[] loginUpToCallback() throws Exception {
		String page = "http://localhost:" + idpPort + "/invoke/oidctest.svc:whoami";
		HttpResponse<String> r = get(page, null);
		String toProvider = location(r);
		assertTrue(toProvider.startsWith(issuer + "/authorize?"), toProvider);
		assertTrue(toProvider.contains("redirect_uri=" + URLEncoder.encode("https://localhost:" + idpPort
				+ "/invoke/wm.server.security.openid/codeCallback", StandardCharsets.UTF_8)), toProvider);
		String cookie = r.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith("ssnid="))
				.map(c -> c.substring(0, c.indexOf(';') < 0 ? c.length() : c.indexOf(';'))).findFirst().orElse(null);
		assertTrue(cookie != null, r.headers().toString());

		String back = location(get(toProvider, null));
		assertTrue(back.startsWith("https://localhost:" + idpPort + "/invoke/wm.server.security.openid/codeCallback?code="), back);
		// the redirection endpoint is written https://; this listener is plain HTTP
		return new Object[] { get("http" + back.substring(5), cookie), cookie, page };
	}

	@Test
	void theProviderLogsTheBrowserInAndTheSessionOpensTheProtectedPage() throws Exception {
		tokenKind = "good";
		Object[] cb = loginUpToCallback();
		@SuppressWarnings("unchecked")
		HttpResponse<String> callback = (HttpResponse<String>) cb[0];
		assertEquals(cb[2], location(callback));
		HttpResponse<String> page = get((String) cb[2], (String) cb[1]);
		assertEquals(200, page.statusCode(), page.body());
		assertTrue(page.body().contains("alice"), page.body());
	}

	/** Without a licence key the server admits few sessions, so the refusal takes one login. */
	@Test
	void anIdTokenSignedWithAnotherKeyIsRefusedAndTheSessionStaysLoggedOut() throws Exception {
		tokenKind = "badSignature";
		Object[] cb = loginUpToCallback();
		@SuppressWarnings("unchecked")
		HttpResponse<String> callback = (HttpResponse<String>) cb[0];
		assertEquals(401, callback.statusCode(), callback.body());
		assertTrue(callback.body().contains("ID Token signature validation failed"), callback.body());
		HttpResponse<String> page = get((String) cb[2], (String) cb[1]);
		assertFalse(page.statusCode() == 200 && page.body().contains("alice"), page.body());
	}
}
