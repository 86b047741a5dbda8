package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the server as its command line does (Main -home . -port N, in a JVM of its own whose
 * working directory is a copy of the home template) with a package holding a Java service, and
 * invokes that service over the primary port.
 */
class MainInvokeTest {

	private static final String SVC = "invoketest.math:add";

	private static final String SOURCE = "package invoketest;\n"
			+ "import com.wm.data.*;\n"
			+ "public final class math {\n"
			+ "  public static final void add(IData pipeline) {\n"
			+ "    IDataCursor c = pipeline.getCursor();\n"
			+ "    String a = IDataUtil.getString(c, \"a\"), b = IDataUtil.getString(c, \"b\");\n"
			+ "    Object node = IDataUtil.get(c, \"node\");\n"
			+ "    if (node instanceof org.w3c.dom.Document) {\n"
			+ "      org.w3c.dom.Element e = ((org.w3c.dom.Document) node).getDocumentElement();\n"
			+ "      a = text(e, \"a\"); b = text(e, \"b\");\n"
			+ "      IDataUtil.remove(c, \"node\");\n"
			+ "    }\n"
			+ "    IDataUtil.put(c, \"sum\", String.valueOf(Integer.parseInt(a.trim()) + Integer.parseInt(b.trim())));\n"
			+ "    c.destroy();\n"
			+ "  }\n"
			+ "  static String text(org.w3c.dom.Element e, String name) {\n"
			+ "    for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling())\n"
			+ "      if (name.equals(n.getNodeName())) {\n"
			+ "        StringBuilder s = new StringBuilder();\n"
			+ "        for (org.w3c.dom.Node t = n.getFirstChild(); t != null; t = t.getNextSibling())\n"
			+ "          s.append(t.getNodeValue());\n"
			+ "        return s.toString();\n"
			+ "      }\n"
			+ "    return null;\n"
			+ "  }\n"
			+ "}\n";

	private static final String MANIFEST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n<Values version=\"2.0\">\n"
			+ "  <value name=\"enabled\">yes</value>\n  <value name=\"version\">1.0</value>\n</Values>\n";

	private static final String NODE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n<Values version=\"2.0\">\n"
			+ "  <value name=\"node_type\">service</value>\n  <value name=\"svc_type\">java</value>\n"
			+ "  <value name=\"svc_subtype\">default</value>\n</Values>\n";

	@TempDir
	static Path dir;

	static Path home;
	static int port;
	static Process server;
	static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	@BeforeAll
	static void startServer() throws Exception {
		home = dir.resolve("home");
		copyTree(Paths.get(System.getProperty("basedir", "."), "home"), home);
		Path pkg = home.resolve("packages/InvokeTest");
		Files.createDirectories(pkg.resolve("code/classes"));
		Files.createDirectories(pkg.resolve("ns/invoketest/math/add"));
		Files.writeString(pkg.resolve("manifest.v3"), MANIFEST);
		Files.writeString(pkg.resolve("ns/invoketest/math/add/node.ndf"), NODE);
		Path src = dir.resolve("src/invoketest/math.java");
		Files.createDirectories(src.getParent());
		Files.writeString(src, SOURCE);
		String cp = System.getProperty("java.class.path");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
				"-cp", cp, "-d", pkg.resolve("code/classes").toString(), src.toString()));

		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String scripts = Paths.get(MainInvokeTest.class.getResource("/cdbs").toURI()).toString();
		server = new ProcessBuilder(java, "-DCDBS.home.path=" + scripts, "-cp", cp, Main.class.getName(),
				"-home", ".", "-port", Integer.toString(port))
				.directory(home.toFile()).redirectErrorStream(true)
				.redirectOutput(home.resolve("out.txt").toFile()).start();

		Path log = home.resolve("logs/server.log");
		long end = System.currentTimeMillis() + 60000;
		while (!(Files.exists(log) && Files.readString(log).contains("Initialization completed"))) {
			if (!server.isAlive() || System.currentTimeMillis() > end)
				fail("server did not start:\n" + (Files.exists(log) ? Files.readString(log) : ""));
			Thread.sleep(200);
		}
	}

	@AfterAll
	static void stopServer() throws Exception {
		if (server != null) {
			server.destroy();
			if (!server.waitFor(20, TimeUnit.SECONDS))
				server.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
	}

	private static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> s = Files.walk(from)) {
			for (Path p : (Iterable<Path>) s::iterator) {
				Path t = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(t);
				else
					Files.copy(p, t);
			}
		}
	}

	private static HttpResponse<String> invoke(String password, String query, String contentType, String body)
			throws IOException, InterruptedException, URISyntaxException {
		String auth = Base64.getEncoder().encodeToString(("Administrator:" + password).getBytes(StandardCharsets.UTF_8));
		HttpRequest.Builder b = HttpRequest.newBuilder(new URI("http://localhost:" + port + "/invoke/" + SVC + query))
				.header("Authorization", "Basic " + auth).header("Accept", "application/json");
		if (body == null)
			b.GET();
		else
			b.header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body));
		return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void invokesAJavaServiceWithFormXmlAndJsonInput() throws Exception {
		HttpResponse<String> r = invoke("manage", "?a=2&b=3", null, null);
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("\"sum\":\"5\""), r.body());

		r = invoke("manage", "", "application/x-www-form-urlencoded", "a=10&b=20");
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("\"sum\":\"30\""), r.body());

		r = invoke("manage", "", "application/json", "{\"a\":\"4\",\"b\":\"5\"}");
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("\"sum\":\"9\""), r.body());

		r = invoke("manage", "", "text/xml", "<add><a>20</a><b>22</b></add>");
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("\"sum\":\"42\""), r.body());
	}

	@Test
	void aWrongPasswordGets401() throws Exception {
		assertEquals(401, invoke("wrong", "?a=1&b=1", null, null).statusCode());
	}
}
