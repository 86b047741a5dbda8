package pub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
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

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Main;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.SubsystemHome;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * Remote invoke (job 13). Server B is started from Main, as MainInvokeTest starts a server, with a
 * Java service. Server A, on a home whose config/remote.cnf names B as an alias, runs in this JVM
 * and calls what pub.remote:invoke calls once remote invoke is licensed: B's service runs over
 * B's wm-message directive and its result, or its error, comes back. Without a key
 * pub.remote:invoke refuses, as B shows.
 */
class RemoteInvokeTest {

	private static final String SOURCE = "package h13;\n"
			+ "import com.wm.data.*;\n"
			+ "public final class math {\n"
			+ "  public static final void add(IData pipeline) {\n"
			+ "    IDataCursor c = pipeline.getCursor();\n"
			+ "    int a = Integer.parseInt(IDataUtil.getString(c, \"a\")), b = Integer.parseInt(IDataUtil.getString(c, \"b\"));\n"
			+ "    IDataUtil.put(c, \"sum\", String.valueOf(a + b));\n"
			+ "    c.destroy();\n"
			+ "  }\n"
			+ "}\n";

	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n<Values version=\"2.0\">\n";

	@TempDir
	static Path dir;

	static int portB;
	static Process b;

	@BeforeAll
	static void startServers() throws Exception {
		Path homeB = dir.resolve("b");
		copyTree(Paths.get(System.getProperty("basedir", "."), "home"), homeB);
		Path pkg = homeB.resolve("packages/H13");
		Files.createDirectories(pkg.resolve("ns/h13/math/add"));
		Files.writeString(pkg.resolve("manifest.v3"), HEAD + "  <value name=\"enabled\">yes</value>\n</Values>\n");
		Files.writeString(pkg.resolve("ns/h13/math/add/node.ndf"), HEAD + "  <value name=\"node_type\">service</value>\n"
				+ "  <value name=\"svc_type\">java</value>\n  <value name=\"svc_subtype\">default</value>\n</Values>\n");
		Path src = dir.resolve("src/h13/math.java");
		Files.createDirectories(src.getParent());
		Files.writeString(src, SOURCE);
		String cp = System.getProperty("java.class.path");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
				"-cp", cp, "-d", pkg.resolve("code/classes").toString(), src.toString()));
		try (ServerSocket s = new ServerSocket(0)) {
			portB = s.getLocalPort();
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String scripts = Paths.get(RemoteInvokeTest.class.getResource("/cdbs").toURI()).toString();
		b = new ProcessBuilder(java, "-DCDBS.home.path=" + scripts, "-cp", cp, Main.class.getName(),
				"-home", ".", "-port", Integer.toString(portB))
				.directory(homeB.toFile()).redirectErrorStream(true)
				.redirectOutput(homeB.resolve("out.txt").toFile()).start();

		File homeA = SubsystemHome.install(dir.resolve("a").toFile());
		Files.writeString(homeA.toPath().resolve("config/remote.cnf"), HEAD
				+ "  <record name=\"serverB\" javaclass=\"com.wm.util.Values\">\n"
				+ "    <value name=\"host\">localhost</value>\n    <value name=\"port\">" + portB + "</value>\n"
				+ "    <value name=\"user\">Administrator</value>\n    <value name=\"pass\">manage</value>\n"
				+ "  </record>\n</Values>\n");
		SubsystemHome.boot(homeA);
		UserManager.init();
		InvokeState.setCurrentState(new InvokeState());
		InvokeState.setCurrentUser(UserManager.getUser("Administrator"));

		Path log = homeB.resolve("logs/server.log");
		long end = System.currentTimeMillis() + 60000;
		while (!(Files.exists(log) && Files.readString(log).contains("Initialization completed"))) {
			if (!b.isAlive() || System.currentTimeMillis() > end)
				fail("server did not start:\n" + (Files.exists(log) ? Files.readString(log) : ""));
			Thread.sleep(200);
		}
	}

	@AfterAll
	static void stopServers() throws Exception {
		if (b != null) {
			b.destroy();
			if (!b.waitFor(20, TimeUnit.SECONDS))
				b.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
	}

	@Test
	void aServiceOfTheRemoteServerRunsThroughItsAlias() throws Exception {
		IData pipe = IDataFactory.create(new Object[][] { { "$alias", "serverB" }, { "$service", "h13.math:add" },
				{ "a", "20" }, { "b", "22" } });
		remote.invokeLicensed(pipe);
		IDataCursor c = pipe.getCursor();
		assertEquals("42", IDataUtil.getString(c, "sum"));

		IDataUtil.put(c, "a", "x");
		ServiceException e = assertThrows(ServiceException.class, () -> remote.invokeLicensed(pipe));
		assertTrue(e.getMessage().contains("For input string"), e.getMessage());
		c.destroy();
	}

	@Test
	void withoutAKeyPubRemoteInvokeRefuses() throws Exception {
		String auth = Base64.getEncoder().encodeToString("Administrator:manage".getBytes(StandardCharsets.UTF_8));
		HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(new URI("http://localhost:" + portB
				+ "/invoke/pub.remote:invoke?$alias=serverB&$service=h13.math:add&a=1&b=2"))
				.header("Authorization", "Basic " + auth).header("Accept", "application/json").build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(500, r.statusCode(), r.body());
		assertTrue(r.body().contains("license restrictions"), r.body());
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
}
