package com.wm.app.b2b.server.deployer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the SolutionAssembler main in a child JVM, as the asset build tool does, on a server
 * source tree made of the home template's config and a packages folder (or on one package
 * folder of it), and reads the asset composites (ACDL and zip) it writes to build.output.dir.
 */
class SolutionAssemblerTest {

	@TempDir
	static Path root;
	static Path src;

	@BeforeAll
	static void sourceTree() throws Exception {
		src = root.resolve("src");
		Path template = Paths.get("home", "config");
		try (Stream<Path> files = Files.walk(template)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Path to = src.resolve("config").resolve(template.relativize(f).toString());
				if (Files.isDirectory(f))
					Files.createDirectories(to);
				else
					Files.copy(f, to);
			}
		}
		Path orders = Files.createDirectories(src.resolve("packages/Orders/pub"));
		Files.writeString(orders.resolve("index.html"), "<html>orders</html>");
		Files.writeString(orders.resolveSibling("manifest.v3"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Values version=\"2.0\">\n  <value name=\"enabled\">yes</value>\n  <value name=\"version\">2.1</value>\n</Values>\n");
		Files.copy(orders.resolveSibling("manifest.v3"), Files.createDirectories(src.resolve("packages/WmRoot")).resolve("manifest.v3"));
	}

	/** Exports the source tree, or with project.dir the one package folder, in a child JVM. */
	private static int export(String type, Path out, Path home, String layout) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				"-Dwatt.server.homeDir=" + home, "-Dwatt.server.from.source." + layout + "=true",
				"-Dwatt.server.deployer.exportType=" + type, "-Dwatt.server.deployer.versionTag=7.1",
				"-Dbuild.output.dir=" + out, SolutionAssembler.class.getName())
				.directory(home.toFile()).redirectErrorStream(true).redirectOutput(out.resolveSibling(type + ".txt").toFile()).start();
		boolean ended = p.waitFor(25, TimeUnit.SECONDS);
		if (!ended)
			p.destroyForcibly();
		assertTrue(ended, "main did not end");
		return p.exitValue();
	}

	private static List<String> entries(Path zip) throws Exception {
		List<String> names = new ArrayList<>();
		try (ZipFile z = new ZipFile(zip.toFile())) {
			for (ZipEntry e : java.util.Collections.list(z.entries()))
				names.add(e.getName());
		}
		names.sort(null);
		return names;
	}

	@Test
	void designExportWritesEachCustomPackage() throws Exception {
		Path out = root.resolve("design");
		assertEquals(0, export("design", out, src, "dir"), Files.readString(root.resolve("design.txt")));
		Path build = out.resolve("7.1");
		try (Stream<Path> built = Files.list(build)) {
			assertEquals(List.of("Orders.acdl", "Orders.zip"), built.map(f -> f.getFileName().toString()).sorted().toList());
		}
		assertEquals(List.of("manifest.rel", "manifest.v3", "pub/index.html"), entries(build.resolve("Orders.zip")));
		String acdl = Files.readString(build.resolve("Orders.acdl"));
		assertTrue(acdl.contains("name=\"Orders\""), acdl);
		assertTrue(acdl.contains("<implementation.generic type=\"ispackage\" />"), acdl);
		assertTrue(acdl.contains("<buildInfo name=\"BuildVersion\" value=\"7.1\" />"), acdl);
		// the release manifest is made for the zip only
		assertFalse(Files.exists(src.resolve("packages/Orders/manifest.rel")));
	}

	@Test
	void runtimeExportWritesTheConfigurationAssets() throws Exception {
		Path out = root.resolve("run");
		// as a server leaves them: an empty reliable messaging file, a JNDI and a JMS alias
		Files.writeString(src.resolve("config/reliableMessaging.cnf"), "");
		Files.writeString(Files.createDirectories(src.resolve("config/jndi")).resolve("jndi_OrdersJNDI.properties"), "java.naming.provider.url=nsp\\://localhost\n");
		Files.writeString(src.resolve("config/jms.cnf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
				+ "  <array name=\"JMSConfiguration\" type=\"record\" depth=\"1\">\n    <record javaclass=\"com.wm.data.BasicData\">\n"
				+ "      <value name=\"aliasName\">OrdersJMS</value>\n      <value name=\"associationType\">0</value>\n"
				+ "      <value name=\"jndi_jndiAliasName\">OrdersJNDI</value>\n    </record>\n  </array>\n</Values>\n");
		assertEquals(0, export("run", out, src, "dir"), Files.readString(root.resolve("run.txt")));
		assertFalse(Files.readString(root.resolve("run.txt")).contains("ERROR"), Files.readString(root.resolve("run.txt")));
		Path build = out.resolve("7.1");
		// the embedded database aliases of the home template
		assertTrue(entries(build.resolve("isconfiguration.zip")).containsAll(List.of("jdbcdrivers/JDBCDriverAlias.Embedded Database Driver.xml",
				"jdbcfunctions/JDBCFunctionalAlias.ISInternal.xml")));
		String acdl = Files.readString(build.resolve("isconfiguration.acdl"));
		assertTrue(acdl.contains("<asset name=\"JDBCFunctionalAlias.ISInternal\" displayName=\"ISInternal\">"), acdl);
		assertTrue(acdl.contains("<value>org.apache.derby.jdbc.EmbeddedDriver</value>"), acdl);
		assertTrue(acdl.contains("\"JNDIAlias.OrdersJNDI\"") && acdl.contains("\"JMSAlias.OrdersJMS\""), acdl);
	}

	@Test
	void anUnknownExportTypeIsReportedAsAnError() throws Exception {
		assertEquals(1, export("runtime", root.resolve("runtime"), src, "dir"));
		String report = Files.readString(root.resolve("runtime.txt"));
		assertTrue(report.endsWith("ERROR: The asset type runtime is not supported." + System.lineSeparator()), report);
	}

	@Test
	void projectDirExportWritesThatPackageOnly() throws Exception {
		Path out = root.resolve("all");
		assertEquals(0, export("all", out, src.resolve("packages/Orders"), "project.dir"), Files.readString(root.resolve("all.txt")));
		try (Stream<Path> built = Files.list(out.resolve("7.1"))) {
			assertEquals(List.of("Orders.acdl", "Orders.zip"), built.map(f -> f.getFileName().toString()).sorted().toList());
		}
		assertEquals(List.of("manifest.rel", "manifest.v3", "pub/index.html"), entries(out.resolve("7.1/Orders.zip")));
	}
}
