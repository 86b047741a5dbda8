package com.wm.app.b2b.server.deployer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.app.b2b.server.SubsystemHome;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;

/**
 * A deployer import: assets of one home (a JDBC pool alias, a global variable, a user and a
 * package) exported with the SolutionAssembler main are deployed into another home's running
 * server through wm.server.deployer.spi:deploy, as the deployer hands them over, and are there
 * after that server restarts.
 */
class DeployerImportTest {

	@TempDir
	Path root;
	Process server;
	int port;
	final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	@AfterEach
	void stop() throws Exception {
		stopServer();
	}

	@Test
	void exportedAssetsAreImportedAndStayAfterARestart() throws Exception {
		Path a = root.resolve("a");
		SubsystemHome.copyTemplate(a);
		Files.writeString(Files.createDirectories(a.resolve("config/jdbc/pool")).resolve("Orders Pool.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
				+ "  <value name=\"alias\">Orders Pool</value>\n  <number name=\"minConns\" type=\"java.lang.Integer\">0</number>\n"
				+ "  <number name=\"maxConns\" type=\"java.lang.Integer\">4</number>\n  <value name=\"dbURL\">jdbc:derby:memory:orders;create=true</value>\n"
				+ "  <value name=\"userid\">APP</value>\n  <value name=\"driverAlias\">Embedded Database Driver</value>\n</Values>\n");
		Files.writeString(a.resolve("config/globalVariables.cnf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
				+ "  <array name=\"globalVariables\" type=\"record\" depth=\"1\">\n    <record javaclass=\"com.wm.data.BasicData\">\n"
				+ "      <value name=\"key\">orders.region</value>\n      <value name=\"value\">north</value>\n"
				+ "      <value name=\"isSecure\">false</value>\n    </record>\n  </array>\n</Values>\n");
		// the built-in users and groups, and the user to export
		UserManager.initOffline(a.resolve("config/users.cnf").toFile());
		User orders = UserManager.addUser("orders");
		orders.setPassword("0rders!");
		orders.setEnabled(true);
		assertTrue(UserManager.save());
		Path pkg = Files.createDirectories(a.resolve("packages/Orders/pub"));
		Files.writeString(pkg.resolve("index.html"), "<html>orders</html>");
		Files.writeString(pkg.resolveSibling("manifest.v3"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
				+ "  <value name=\"enabled\">yes</value>\n  <value name=\"version\">2.1</value>\n</Values>\n");
		Path out = root.resolve("out");
		export(a, out, "run");
		export(a, out, "design");
		Path build = out.resolve("1");
		assertTrue(Files.exists(build.resolve("isconfiguration.zip")) && Files.exists(build.resolve("Orders.zip")), Files.readString(root.resolve("run.txt")));

		Path b = root.resolve("b");
		SubsystemHome.copyTemplate(b);
		start(b);
		String report = deploy(build.resolve("isconfiguration.acdl"), build.resolve("isconfiguration.zip"),
				",\"assets\":[\"JDBCPoolAlias.Orders Pool\",\"GlobalVariable.orders.region\",\"User.orders\"]");
		for (String type : new String[] { "isjdbcpoolalias", "isglobalvariable", "isuser" })
			assertTrue(report.contains("Successfully deployed 1 " + type + "."), report);
		assertTrue(!report.contains("ERROR"), report);
		report = deploy(build.resolve("Orders.acdl"), build.resolve("Orders.zip"), "");
		assertTrue(report.contains("\"SUCCESS\""), report);
		stopServer();

		start(b);
		assertTrue(invoke("Administrator:manage", "/invoke/wm.server.globalvariables:listGlobalVariables", null)
				.contains("{\"key\":\"orders.region\",\"value\":\"north\""));
		assertEquals("<html>orders</html>", invoke("orders:0rders!", "/Orders/index.html", null));
		String pool = Files.readString(b.resolve("config/jdbc/pool/Orders Pool.xml"));
		assertTrue(pool.contains("jdbc:derby:memory:orders;create=true") && pool.contains("Embedded Database Driver"), pool);
	}

	private void export(Path home, Path out, String type) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Path log = root.resolve(type + ".txt");
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Dwatt.server.homeDir=" + home,
				"-Dwatt.server.from.source.dir=true", "-Dwatt.server.deployer.exportType=" + type, "-Dwatt.server.deployer.versionTag=1",
				"-Dbuild.output.dir=" + out, SolutionAssembler.class.getName())
				.directory(home.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		if (!p.waitFor(30, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			fail("export did not end:\n" + Files.readString(log));
		}
	}

	private String deploy(Path acdl, Path binary, String more) throws Exception {
		Base64.Encoder e = Base64.getEncoder();
		return invoke("Administrator:manage", "/invoke/wm.server.deployer.spi:deploy", "{\"acdl\":\"" + e.encodeToString(Files.readAllBytes(acdl))
				+ "\",\"binary\":\"" + e.encodeToString(Files.readAllBytes(binary)) + "\"" + more + "}");
	}

	private String invoke(String user, String path, String json) throws Exception {
		HttpRequest.Builder r = HttpRequest.newBuilder(new URI("http://localhost:" + port + path)).header("Accept", "application/json")
				.header("Authorization", SubsystemHome.basic(user));
		r = json == null ? r.GET() : r.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json));
		HttpResponse<String> res = client.send(r.build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, res.statusCode(), res.body());
		return res.body();
	}

	private void start(Path home) throws Exception {
		port = SubsystemHome.freePort();
		server = SubsystemHome.startMain(home, port);
	}

	private void stopServer() throws Exception {
		SubsystemHome.stopMain(server);
		server = null;
	}
}
