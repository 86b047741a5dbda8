package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * REST and documents through the server started from Main (as MainInvokeTest starts it): /rest/ requests
 * reach a folder's _get, _post, _put, _delete and _default services with the URL's trailing parts,
 * and the default handler serves a package's pub folder.
 */
class RestAndDocTest {

	/**
	 * Each verb service writes its own name to svc, so the answer shows which service ran.
	 */
	private static final String SOURCE = "package resttest;\n"
			+ "import com.wm.data.*;\n"
			+ "public final class items {\n"
			+ "  static void mark(IData p, String svc) { IDataCursor c = p.getCursor(); IDataUtil.put(c, \"svc\", svc); c.destroy(); }\n"
			+ "  public static final void _get(IData p) { mark(p, \"_get\"); }\n"
			+ "  public static final void _post(IData p) { mark(p, \"_post\"); }\n"
			+ "  public static final void _put(IData p) { mark(p, \"_put\"); }\n"
			+ "  public static final void _delete(IData p) { mark(p, \"_delete\"); }\n"
			+ "  public static final void _default(IData p) { mark(p, \"_default\"); }\n"
			+ "}\n";

	// publishes a REST descriptor to the API portal at the host given
	private static final String PUBLISHER = "package portaltest;\n"
			+ "import com.wm.data.*;\n"
			+ "import com.zallador.is.metadata.apiportal.APIPortalConnection;\n"
			+ "import com.zallador.is.metadata.apiportal.publish.APIPortalPublishEvent;\n"
			+ "public final class tools {\n"
			+ "  public static final void publish(IData p) {\n"
			+ "    IDataCursor c = p.getCursor();\n"
			+ "    APIPortalPublishEvent e = new APIPortalPublishEvent(new APIPortalConnection(\"portal\", \"pw\", \"default\", IDataUtil.getString(c, \"host\")),\n"
			+ "        \"swagger\", new String[] {IDataUtil.getString(c, \"rsd\")});\n"
			+ "    e.execute();\n"
			+ "    IDataUtil.put(c, \"result\", e.getResults().get(0).getResult());\n"
			+ "    c.destroy();\n"
			+ "  }\n"
			+ "}\n";

	// a REST descriptor of the resttest.items resource
	private static final String DESCRIPTOR = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n<Values version=\"2.0\">\n"
			+ "  <value name=\"node_type\">restdescriptor</value>\n"
			+ "  <record name=\"generalInfo\" javaclass=\"com.wm.util.Values\">\n    <value name=\"basePath\">/rest/resttest</value>\n  </record>\n"
			+ "  <array name=\"resources\" type=\"record\" depth=\"1\">\n    <record javaclass=\"com.wm.util.Values\">\n"
			+ "      <value name=\"nsName\">resttest.items</value>\n      <value name=\"resourcePath\">/items</value>\n    </record>\n  </array>\n"
			+ "</Values>\n";

	@TempDir
	static Path dir;

	static Path home;
	static int port;
	static Process server;
	// a browser's cookies keep one anonymous session (the unlicensed server has two seats)
	static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
			.cookieHandler(new CookieManager()).build();

	@BeforeAll
	static void startServer() throws Exception {
		home = dir.resolve("home");
		SubsystemHome.copyTemplate(home);
		// readonly/_get is the only node of the readonly folder, for the 405 case.
		SubsystemHome.writePackage(home, "RestTest", "resttest.items", SOURCE, "resttest/items/_get", "resttest/items/_post",
				"resttest/items/_put", "resttest/items/_delete", "resttest/items/_default", "resttest/readonly/_get");

		Path portal = SubsystemHome.writePackage(home, "PortalTest", "portaltest.tools", PUBLISHER, "portaltest/tools/publish");
		// The REST descriptor portaltest:api lives as a node.ndf in the PortalTest package, and
		// apiportal.cnf is written beside it.
		Files.createDirectories(portal.resolve("ns/portaltest/api"));
		Files.writeString(portal.resolve("ns/portaltest/api/node.ndf"), DESCRIPTOR);

		// A package without Java services that holds only pub files.
		Path doc = SubsystemHome.writePackage(home, "DocTest", null, null);
		Files.createDirectories(doc.resolve("pub/sub"));
		Files.writeString(doc.resolve("pub/index.html"), "<html>doc home</html>");
		// The file name has a space, requested below as %20.
		Files.writeString(doc.resolve("pub/sub/site style.css"), "p { color: red }");

		port = SubsystemHome.freePort();
		server = SubsystemHome.startMain(home, port);
	}

	@AfterAll
	static void stopServer() throws Exception {
		SubsystemHome.stopMain(server);
	}

	static HttpResponse<String> rest(String method, String path, String json) throws Exception {
		// Every REST request authenticates and sends and accepts JSON, also when there is no body.
		HttpRequest.Builder b = HttpRequest.newBuilder(new URI("http://localhost:" + port + "/rest/" + path))
				.header("Authorization", SubsystemHome.basic("Administrator:manage")).header("Accept", "application/json")
				.header("Content-Type", "application/json")
				.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
		return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Documents are fetched without credentials, through the same client so the session cookie is
	 * kept.
	 */
	static HttpResponse<String> doc(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(new URI("http://localhost:" + port + "/" + path)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	static void assertHas(HttpResponse<String> r, String... parts) {
		assertEquals(200, r.statusCode(), r.body());
		for (String part : parts)
			assertTrue(r.body().contains(part), part + " in " + r.body());
	}

	@Test
	void eachMethodReachesItsServiceWithTheTrailingParts() throws Exception {
		// After the folder name, the first part (42) becomes $resourceID and the rest (a/b)
		// becomes $path.
		assertHas(rest("GET", "resttest/items/42/a/b", null), "\"svc\":\"_get\"", "\"$resourceID\":\"42\"", "\"$path\":\"a/b\"");
		// Without a trailing part, only the JSON body fields reach the service.
		assertHas(rest("POST", "resttest/items", "{\"name\":\"n1\"}"), "\"svc\":\"_post\"", "\"name\":\"n1\"");
		assertHas(rest("PUT", "resttest/items/7", "{\"name\":\"n2\"}"), "\"svc\":\"_put\"", "\"$resourceID\":\"7\"", "\"name\":\"n2\"");
		assertHas(rest("DELETE", "resttest/items/7", null), "\"svc\":\"_delete\"", "\"$resourceID\":\"7\"");
		// a method without a verb service goes to _default, which alone is told the method
		assertHas(rest("PATCH", "resttest/items/7", "{}"), "\"svc\":\"_default\"", "\"$httpMethod\":\"PATCH\"");
	}

	@Test
	void aFolderWithoutTheServiceOrDefaultRefuses() throws Exception {
		// readonly holds only a _get node
		assertEquals(405, rest("DELETE", "resttest/readonly/1", null).statusCode());
		// A known folder that lacks the method gives 405. A folder that does not exist gives 404.
		assertEquals(404, rest("GET", "nosuchfolder/1", null).statusCode());
	}

	@Test
	void servesPackageFilesWithTheirTypeAndTheFolderIndex() throws Exception {
		HttpResponse<String> r = doc("DocTest/sub/site%20style.css");
		assertEquals(200, r.statusCode(), r.body());
		assertEquals("p { color: red }", r.body());
		assertEquals("text/css", r.headers().firstValue("Content-Type").orElse(""));

		// the package's folder is served below its own URL, so its relative links resolve
		r = doc("DocTest");
		assertEquals(301, r.statusCode(), r.body());
		assertEquals("/DocTest/", r.headers().firstValue("Location").orElse(""));

		// The folder URL serves its index.html.
		r = doc("DocTest/");
		assertEquals(200, r.statusCode(), r.body());
		assertEquals("<html>doc home</html>", r.body());
		assertEquals("text/html", r.headers().firstValue("Content-Type").orElse(""));
	}

	@Test
	void missingFilesAndPathsOutOfThePubFolderGet404() throws Exception {
		assertEquals(404, doc("DocTest/missing.html").statusCode());
		// manifest.v3 is there, one level above pub
		assertEquals(404, doc("DocTest/../manifest.v3").statusCode());
		// Percent-encoded dots must not lead out of pub either.
		assertEquals(404, doc("DocTest/sub/%2e%2e/%2e%2e/manifest.v3").statusCode());
	}

	/**
	 * A REST descriptor published to the API portal, which answers with a top-level JSON
	 * array, is published, and the identifier the portal gave is kept in apiportal.cnf beside it.
	 * An identifier the portal no longer knows is replaced: the Swagger is published again as new.
	 */
	@Test
	void aDescriptorPublishedToThePortalKeepsTheIdentifierItAnswers() throws Exception {
		// Port 0 takes a free port for the fake portal.
		HttpServer portal = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		portal.createContext("/", x -> {
			String body = new String(x.getRequestBody().readAllBytes());
			// the portal knows no "stale-1" and refuses an API package without the Swagger
			String path = x.getRequestURI().getPath();
			// "stale-1" is refused as an unknown UUID, and an /apis request without "swagger:" in
			// its body is refused. Everything else succeeds with a link ending in abc-123.
			String refusal = path.endsWith("/stale-1") ? "Invalid UUID"
					: path.contains("/apis") && !body.contains("swagger:") ? "invalid swagger" : null;
			byte[] answer = (refusal != null ? "{\"message\":\"" + refusal + "\"}"
					: "[{\"status\":\"SUCCEEDED\",\"link\":\"http://portal/abs/apirepository/v1/apis/abc-123\"}]").getBytes();
			x.getResponseHeaders().set("Content-Type", "application/json");
			// A refusal is answered with 500.
			x.sendResponseHeaders(refusal != null ? 500 : 200, answer.length);
			x.getResponseBody().write(answer);
			x.close();
		});
		portal.start();
		try {
			String host = "http://localhost:" + portal.getAddress().getPort();
			HttpResponse<String> r = SubsystemHome.invoke(port, "Administrator:manage", "portaltest.tools/publish?rsd=portaltest:api&host=" + host,
					null, null);
			// The service reports the publish result as the string "true".
			assertHas(r, "\"result\":\"true\"");
			Path file = home.resolve("packages/PortalTest/ns/portaltest/api/apiportal.cnf");
			String cnf = Files.readString(file);
			// The identifier kept is the last part of the link the portal answered.
			assertTrue(cnf.contains(">abc-123<"), cnf);

			// an identifier the portal doesn't know
			Files.writeString(file, cnf.replace(">abc-123<", ">stale-1<"));
			// The update of stale-1 is refused, and the descriptor is published again as new. That
			// writes abc-123 back into the file.
			assertHas(SubsystemHome.invoke(port, "Administrator:manage", "portaltest.tools/publish?rsd=portaltest:api&host=" + host, null, null),
					"\"result\":\"true\"");
			assertTrue(Files.readString(file).contains(">abc-123<"), Files.readString(file));
		} finally {
			// stop(0) closes the fake portal without waiting for exchanges.
			portal.stop(0);
		}
	}
}
