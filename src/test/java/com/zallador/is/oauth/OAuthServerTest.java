package com.zallador.is.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.SubsystemHome;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The OAuth authorization server's endpoints (pub.oauth) on the running server, started
 * from Main as MainInvokeTest does, with a package that registers a client and a scope in the
 * store and a service the tokens open.
 */
class OAuthServerTest {

	/**
	 * Compiled into the OAuthTest package. register stores the scope "echo" for the service
	 * oauthtest.svc and the confidential client app1 with one redirect URI. echo returns the
	 * invoking user's name, which shows whose token was used.
	 */
	private static final String SOURCE = "package oauthtest;\n"
			+ "import com.wm.data.*;\n"
			+ "import com.zallador.is.oauth.ConfigStore;\n"
			+ "import com.zallador.is.oauth.config.*;\n"
			+ "import java.util.HashMap;\n"
			+ "public final class svc {\n"
			+ "  public static final void register(IData pipeline) throws Exception {\n"
			+ "    HashMap<String, Object> s = new HashMap<>();\n"
			+ "    s.put(\"name\", \"echo\");\n"
			+ "    s.put(\"values\", new String[] { \"oauthtest.svc\" });\n"
			+ "    ConfigStore.getInstance().storeScopeMapping(new Scope(s));\n"
			+ "    HashMap<String, Object> c = new HashMap<>();\n"
			+ "    c.put(\"client_id\", \"app1\"); c.put(\"name\", \"App\"); c.put(\"version\", \"1\");\n"
			+ "    c.put(\"type\", \"confidential\"); c.put(\"client_secret\", \"s3cret\"); c.put(\"enabled\", \"true\");\n"
			+ "    c.put(\"token_lifetime\", \"600\"); c.put(\"token_refresh_limit\", \"1\");\n"
			+ "    c.put(\"scopes\", new String[] { \"echo\" });\n"
			+ "    c.put(\"redirect_uris\", new String[] { \"http://localhost/cb\" });\n"
			+ "    ConfigStore.getInstance().storeClientRegistration(new ClientRegistration(c));\n"
			+ "  }\n"
			+ "  public static final void echo(IData pipeline) {\n"
			+ "    IDataCursor c = pipeline.getCursor();\n"
			+ "    IDataUtil.put(c, \"user\", com.wm.app.b2b.server.InvokeState.getCurrentUser().getName());\n"
			+ "    c.destroy();\n"
			+ "  }\n"
			+ "}\n";

	/**
	 * One server is shared by all tests. The restart test stops and starts it, so its state is
	 * shared too.
	 */
	@RegisterExtension
	static final SubsystemHome.Running server = new SubsystemHome.Running();

	@BeforeAll
	static void startServer() throws Exception {
		// The package is written before start so that the server loads it.
		SubsystemHome.writePackage(server.home, "OAuthTest", "oauthtest.svc", SOURCE, "oauthtest/svc/register", "oauthtest/svc/echo");
		server.start();
		assertEquals(200, send("oauthtest.svc:register", basic("Administrator", "manage"), null).statusCode());
		// a resource owner outside Administrators and Developers
		assertEquals(200, send("wm.server.access:addUsers", basic("Administrator", "manage"), form("users", "owner;Owner-pw1")).statusCode());
	}

	static String basic(String user, String password) {
		return SubsystemHome.basic(user + ":" + password);
	}

	/**
	 * Takes name/value pairs, and only the values are URL-encoded; an odd count throws. For
	 * example, form("a", "x y", "b", "1") gives "a=x+y&b=1".
	 */
	static String form(String... pairs) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2)
			b.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
		return b.toString();
	}

	/** GET with the query, or POST of the form when it is not null. */
	static HttpResponse<String> send(String svc, String authorization, String form, String... query) throws Exception {
		// With no query pairs, no "?" is appended.
		HttpRequest.Builder b = HttpRequest.newBuilder(new URI("http://localhost:" + server.port + "/invoke/" + svc
				+ (query.length > 0 ? "?" + form(query) : ""))).header("Authorization", authorization);
		if (form == null)
			b.GET();
		else
			b.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
		return SubsystemHome.HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	static String field(String name, String text) {
		// Reads a JSON string field by regex. It needs a non-empty value without quotes, and
		// number values do not match.
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]+)\"").matcher(text);
		assertTrue(m.find(), name + " missing: " + text);
		return m.group(1);
	}

	/** The token opens the service its scope names, as the resource owner. */
	static void opensEcho(String token, String owner) throws Exception {
		HttpResponse<String> r = send("oauthtest.svc:echo", "Bearer " + token, null);
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains(owner), r.body());
	}

	@Test
	void aCodeApprovedByTheOwnerIsExchangedForATokenThatOpensInvoke() throws Exception {
		String owner = basic("owner", "Owner-pw1");
		HttpResponse<String> page = send("pub.oauth:authorize", owner, null, "response_type", "code",
				"client_id", "app1", "redirect_uri", "http://localhost/cb", "scope", "echo", "state", "s1");
		assertEquals(200, page.statusCode(), page.body());
		// The approval page posts to pub.oauth/approve and shows the client's name.
		assertTrue(page.body().contains("pub.oauth/approve") && page.body().contains("App"), page.body());

		HttpResponse<String> approved = send("pub.oauth:approve", owner, form("client_id", "app1", "response_type", "code",
				"redirect_uri", "http://localhost/cb", "scope", "echo", "state", "s1", "approved", "true"));
		assertEquals(302, approved.statusCode(), approved.body());
		// A missing Location becomes "", so the assertion below fails with a message instead of
		// throwing.
		String location = approved.headers().firstValue("Location").orElse("");
		Matcher code = Pattern.compile("[?&]code=([^&]+)").matcher(location);
		Matcher redirect = Pattern.compile("[?&]redirect_uri=([^&]+)").matcher(location);
		assertTrue(location.startsWith("http://localhost/cb?") && location.contains("state=s1") && code.find()
				&& redirect.find(), location);

		String exchange = form("grant_type", "authorization_code", "client_id", "app1", "code", code.group(1),
				"redirect_uri", URLDecoder.decode(redirect.group(1), StandardCharsets.UTF_8));
		HttpResponse<String> token = send("pub.oauth:getAccessToken", basic("app1", "s3cret"), exchange);
		assertEquals(200, token.statusCode(), token.body());
		// The token acts as the owner who approved the code.
		opensEcho(field("access_token", token.body()), "owner");
		// a code is used once
		assertEquals(400, send("pub.oauth:getAccessToken", basic("app1", "s3cret"), exchange).statusCode());
	}

	@Test
	void clientCredentialsAndPasswordGrantsGiveTokensAndWrongSecretsOrTokensAreRefused() throws Exception {
		String app = basic("app1", "s3cret");
		HttpResponse<String> r = send("pub.oauth:getAccessToken", app, form("grant_type", "client_credentials", "scope", "echo"));
		assertEquals(200, r.statusCode(), r.body());
		// A client_credentials token runs as the client itself.
		opensEcho(field("access_token", r.body()), "app1");

		r = send("pub.oauth:getAccessToken", app, form("grant_type", "password", "username", "Administrator", "password", "manage"));
		assertEquals(200, r.statusCode(), r.body());
		opensEcho(field("access_token", r.body()), "Administrator");
		// The client's token_refresh_limit of 1 allows this one refresh.
		r = send("pub.oauth:refreshAccessToken", app, form("grant_type", "refresh_token", "refresh_token", field("refresh_token", r.body())));
		assertEquals(200, r.statusCode(), r.body());
		opensEcho(field("access_token", r.body()), "Administrator");

		// A wrong client secret fails client authentication with 401. A wrong user password is a
		// bad grant, answered 400.
		assertEquals(401, send("pub.oauth:getAccessToken", basic("app1", "wrong"), form("grant_type", "client_credentials")).statusCode());
		r = send("pub.oauth:getAccessToken", app, form("grant_type", "password", "username", "Administrator", "password", "wrong"));
		assertEquals(400, r.statusCode(), r.body());
		assertEquals("invalid_grant", field("error", r.body()));
		assertEquals(401, send("oauthtest.svc:echo", "Bearer no-such-token", null).statusCode());
	}

	/** Bad requests are answered 400 with what is wrong, and an unregistered redirect_uri gets no approval page. */
	@Test
	void badRequestsAreAnswered400() throws Exception {
		String app = basic("app1", "s3cret");
		HttpResponse<String> r = send("pub.oauth:authorize", basic("owner", "Owner-pw1"), null, "response_type", "code",
				"client_id", "app1", "redirect_uri", "http://elsewhere/cb", "scope", "echo");
		assertEquals(400, r.statusCode(), r.body());
		// The unregistered redirect_uri gets a 400 with message ISS.0010.8004 and no approval
		// form.
		assertTrue(!r.body().contains("pub.oauth/approve") && r.body().contains("ISS.0010.8004"), r.body());
		r = send("pub.oauth:getAccessToken", app, form("grant_type", "bogus"));
		assertEquals(400, r.statusCode(), r.body());
		assertEquals("unsupported_grant_type", field("error", r.body()));
		// With no response_type, the error is unsupported_response_type even though the client is
		// unknown.
		r = send("pub.oauth:authorize", basic("owner", "Owner-pw1"), null, "client_id", "nobody");
		assertEquals(400, r.statusCode(), r.body());
		assertEquals("unsupported_response_type", field("error", r.body()));
		// The unknown scope "nosuch" is answered invalid_request.
		r = send("pub.oauth:getAccessToken", app, form("grant_type", "client_credentials", "scope", "nosuch"));
		assertEquals(400, r.statusCode(), r.body());
		assertEquals("invalid_request", field("error", r.body()));
	}

	/** An unsupported response_type is redirected with its error to a registered redirect_uri only. */
	@Test
	void anUnsupportedResponseTypeIsRedirectedOnlyToARegisteredUri() throws Exception {
		String owner = basic("owner", "Owner-pw1");
		HttpResponse<String> r = send("pub.oauth:authorize", owner, null, "response_type", "bogus", "client_id", "app1", "redirect_uri", "http://localhost/cb");
		// For the registered URI, the error goes back to the client in the redirect query.
		assertTrue(r.statusCode() == 302 && r.headers().firstValue("Location").orElse("").startsWith("http://localhost/cb?error="), r.headers().toString());
		r = send("pub.oauth:authorize", owner, null, "response_type", "bogus", "client_id", "app1", "redirect_uri", "http://elsewhere/cb");
		assertEquals(400, r.statusCode(), r.headers().toString());
	}

	/** Registered again, after a restart that loaded them from the database, the client and scope are updated. */
	@Test
	void theRegisteredClientAndScopeHoldAfterARestart() throws Exception {
		// After the restart, the client and scope must come from the database, and registering
		// them again must still succeed.
		server.stop();
		server.start();
		HttpResponse<String> r = send("pub.oauth:getAccessToken", basic("app1", "s3cret"), form("grant_type", "client_credentials"));
		assertEquals(200, r.statusCode(), r.body());
		opensEcho(field("access_token", r.body()), "app1");
		assertEquals(200, send("oauthtest.svc:register", basic("Administrator", "manage"), null).statusCode());
	}
}
