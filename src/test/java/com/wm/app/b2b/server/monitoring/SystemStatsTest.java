package com.wm.app.b2b.server.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.app.b2b.server.SubsystemHome;

/**
 * The systemstats.* monitoring attributes read on the running server, from a package's Java
 * service, through the server's own query services.
 */
class SystemStatsTest {

	private static final String SOURCE = "package stats;\n"
			+ "import com.wm.data.*;\n"
			+ "import com.wm.app.b2b.server.monitoring.MetaModelAttributeBuilder;\n"
			+ "public final class read {\n"
			+ "  public static final void attributes(IData pipeline) throws Exception {\n"
			+ "    IData[] a = MetaModelAttributeBuilder.createMetaModelAttributeBuilder(\"integrationserver90\", \"com.zallador.integrationserver\")\n"
			+ "        .getMetaModelAttributesAsData(\"systemstats.*\");\n"
			+ "    IDataCursor c = pipeline.getCursor();\n"
			+ "    for (IData d : a)\n"
			+ "      IDataUtil.put(c, IDataUtil.getString(d.getCursor(), \"AttributeName\"), IDataUtil.getString(d.getCursor(), \"AttributeValue\"));\n"
			+ "    c.destroy();\n"
			+ "  }\n"
			+ "}\n";

	@TempDir
	static Path dir;
	static Process server;

	@AfterAll
	static void stop() throws Exception {
		SubsystemHome.stopMain(server);
	}

	@Test
	void systemStatsAreReadOnTheRunningServer() throws Exception {
		Path home = dir.resolve("home");
		SubsystemHome.copyTemplate(home);
		Path pkg = home.resolve("packages/Stats");
		Files.createDirectories(pkg.resolve("code/classes"));
		Files.createDirectories(pkg.resolve("ns/stats/read/attributes"));
		Files.writeString(pkg.resolve("manifest.v3"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
				+ "  <value name=\"enabled\">yes</value>\n</Values>\n");
		Files.copy(home.resolve("packages/WmRoot/ns/wm/server/query/getStats/node.ndf"), pkg.resolve("ns/stats/read/attributes/node.ndf"));
		Path src = dir.resolve("src/stats/read.java");
		Files.createDirectories(src.getParent());
		Files.writeString(src, SOURCE);
		String cp = System.getProperty("java.class.path");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, "-d", pkg.resolve("code/classes").toString(), src.toString()));

		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = SubsystemHome.startMain(home, port);

		HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(new URI("http://localhost:" + port + "/invoke/stats.read:attributes"))
				.header("Accept", "application/json")
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("Administrator:manage".getBytes(StandardCharsets.UTF_8)))
				.build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, r.statusCode(), r.body());
		// this request's own service thread is running
		assertTrue(r.body().matches(".*\"averageResponseTime\":\"\\d+\".*"), r.body());
		assertTrue(r.body().matches(".*\"runningServices\":\"[1-9]\\d*\".*"), r.body());
		assertTrue(r.body().contains("\"serviceErrors\":\"0\""), r.body());
	}
}
