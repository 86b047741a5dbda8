package com.wm.app.b2b.server.migrate.cmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the IntegrationServerCmdLineToolMigrationDriver main in a child JVM, silently with an
 * answers file or answering its questions on standard input, from an old single-instance
 * installation to the default instance of a new multi-instance one, and checks what arrives
 * there.
 */
class MigrationDriverTest {

	private static final String VALUES_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n";

	/** Configuration files that the server writes, besides the listeners. */
	private static final String[] SERVER_FILES = { "config/security/keystore/keystore.cnf", "config/security/saml/trusted_saml_issuers.cnf",
			"config/security/kerberos/kerberos_aliases.cnf", "config/security/csrf/csrfguard.cnf", "config/parsing.cnf",
			"config/urlalias.cnf", "config/endpoints/ws.cnf", "config/auditing/auditing.cnf" };

	@TempDir
	Path root;
	Path src, dest, instance;

	@BeforeEach
	void installations() throws Exception {
		src = root.resolve("old/IntegrationServer");
		write(src.resolve("config/server.cnf"), "watt.server.version=10.5\nwatt.server.compile=javac -nowarn\nwatt.server.port=7777\n"
				+ "watt.server.extendedSettingsList=watt.b;watt.c\nwatt.server.logRotateInterval=7200000\n");
		write(src.resolve("config/globalVariables.cnf"), "shop=open\n");
		write(src.resolve("config/jndi/jndi_local.properties"), "java.naming.provider.url=file:/tmp/jndi\n");
		write(src.resolve("packages/Orders/pub/index.html"), "<html>orders</html>");
		write(src.resolve("packages/Billing/pub/index.html"), "<html>billing</html>");
		write(src.resolve("packages/WmRoot/manifest.v3"), VALUES_HEAD + "</Values>\n");
		// configuration files that the server writes, beside the JDBC aliases that both installations have
		write(src.resolve("packages/WmRoot/config/listeners.cnf"), VALUES_HEAD + "<record name=\"listeners\" javaclass=\"com.wm.util.Values\">\n"
				+ "<record name=\"HTTPListener@7777\" javaclass=\"com.wm.util.Values\"><value name=\"protocol\">HTTP</value>"
				+ "<value name=\"port\">7777</value><value name=\"from\">old</value></record>\n</record>\n</Values>\n");
		for (String file : SERVER_FILES)
			write(src.resolve(file), VALUES_HEAD + "<value name=\"from\">old</value>\n</Values>\n");
		write(src.resolve("config/jdbc/function/ISInternal.xml"), VALUES_HEAD + "<value name=\"from\">old</value>\n</Values>\n");

		dest = root.resolve("new/IntegrationServer");
		instance = dest.resolve("instances/default");
		write(instance.resolve("config/server.cnf"), "watt.server.port=5555\nwatt.server.compile=javac\nwatt.server.extendedSettingsList=watt.a;watt.b\n");
		write(instance.resolve("config/jdbc/function/ISInternal.xml"), VALUES_HEAD + "</Values>\n");
		Files.createDirectories(instance.resolve("packages/WmRoot"));
		Files.createDirectories(root.resolve("new/profiles/IS_default"));
		// the new installation's listings, as they ship: configuration files to carry over, packages not to
		for (String listing : new String[] { "configs.cnf", "packagesExceptions.cnf", "layered-products.cnf" })
			write(dest.resolve("bin/migrate/" + listing), Files.readString(Paths.get("home/bin/migrate", listing)));
		write(root.resolve("answers.xml"), VALUES_HEAD + "</Values>\n");
	}

	private static void write(Path file, String text) throws Exception {
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	/** Runs the migration with the answers, one a line, on its standard input. */
	private int migrate(String answers, String... args) throws Exception {
		write(root.resolve("in.txt"), answers);
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		List<String> cmd = new ArrayList<>(Arrays.asList(java, "-cp", System.getProperty("java.class.path"),
				IntegrationServerCmdLineToolMigrationDriver.class.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(root.toFile()).redirectErrorStream(true)
				.redirectInput(root.resolve("in.txt").toFile())
				.redirectOutput(root.resolve("out.txt").toFile()).start();
		boolean ended = p.waitFor(25, TimeUnit.SECONDS);
		if (!ended)
			p.destroyForcibly();
		assertTrue(ended, "main did not end");
		return p.exitValue();
	}

	@Test
	void silentMigrationCarriesConfigurationAndPackages() throws Exception {
		// a keystore alias's store file kept beside keystore.cnf
		write(src.resolve("config/security/keystore/ks.jks"), "store");
		assertEquals(0, migrate("", "-srcDir", root.resolve("old").toString(), "-destDir", dest.toString(),
				"-importFile", root.resolve("answers.xml").toString(), "-instanceName", "default"),
				Files.readString(root.resolve("out.txt")));

		assertEquals("<html>orders</html>", Files.readString(instance.resolve("packages/Orders/pub/index.html")));
		assertTrue(Files.exists(instance.resolve("packages/Billing/pub/index.html")));
		assertFalse(Files.exists(instance.resolve("packages/WmRoot/manifest.v3")));
		assertEquals("shop=open\n", Files.readString(instance.resolve("config/globalVariables.cnf")));
		assertTrue(Files.exists(instance.resolve("config/jndi/jndi_local.properties")));
		Properties server = new Properties();
		try (FileInputStream in = new FileInputStream(instance.resolve("config/server.cnf").toFile())) {
			server.load(in);
		}
		// the old settings, but the new installation's compiler, and both lists of extended settings
		assertEquals("7777", server.getProperty("watt.server.port"));
		assertEquals("javac", server.getProperty("watt.server.compile"));
		assertEquals("watt.b;watt.c;watt.a;", server.getProperty("watt.server.extendedSettingsList"));
		// the old log rotation interval in milliseconds becomes the statistics log's in minutes
		assertEquals("120", server.getProperty("watt.server.statsLogRotateInterval"));
		assertNull(server.getProperty("watt.server.logRotateInterval"));
		File[] logs = dest.resolve("bin/migrate/logs").toFile().listFiles();
		assertEquals(1, logs.length);
		assertTrue(Files.readString(logs[0].toPath()).contains("Orders"));

		// the server's other configuration files arrive too
		assertTrue(Files.readString(instance.resolve("packages/WmRoot/config/listeners.cnf")).contains("old"), "packages/WmRoot/config/listeners.cnf");
		for (String file : SERVER_FILES)
			assertTrue(Files.readString(instance.resolve(file)).contains("old"), file);
		assertEquals("store", Files.readString(instance.resolve("config/security/keystore/ks.jks")));
		// the replaced alias is backed up where the server, which reads every name holding ".xml", doesn't look
		assertEquals(Arrays.asList("ISInternal.xml"), Arrays.asList(instance.resolve("config/jdbc/function").toFile().list()));
		assertTrue(Files.readString(instance.resolve("config/jdbc/function/ISInternal.xml")).contains("old"));
	}

	@Test
	void aHomeThisServerRanMigratesWithItsVersionGiven() throws Exception {
		// this server writes no version into server.cnf and has no server jar in the home
		write(src.resolve("config/server.cnf"), "watt.net.primaryListener=HTTPListener@5555\n");
		assertEquals(0, migrate("", "-srcDir", root.resolve("old").toString(), "-srcVersion", "10.5", "-destDir", dest.toString(),
				"-importFile", root.resolve("answers.xml").toString(), "-instanceName", "default"),
				Files.readString(root.resolve("out.txt")));
		assertEquals("<html>orders</html>", Files.readString(instance.resolve("packages/Orders/pub/index.html")));
	}

	@Test
	void silentMigrationWithoutAnInstanceNameFails() throws Exception {
		assertEquals(1, migrate("", "-srcDir", root.resolve("old").toString(), "-destDir", dest.toString(),
				"-importFile", root.resolve("answers.xml").toString()));
		assertFalse(Files.exists(instance.resolve("packages/Orders")));
	}

	@Test
	void interactiveAnswersAreSavedForASilentRerun() throws Exception {
		// all configuration files with the existing behaviour; of the packages only Orders; no JDBC
		// aliases, no outbound passwords; then start
		String answers = "a\ne\ni\nn\ny\nn\nn\nn\nn\ny\n";
		Path saved = root.resolve("saved.xml");
		assertEquals(0, migrate(answers, "-srcDir", root.resolve("old").toString(), "-destDir", dest.toString(),
				"-instanceName", "default", "-exportFile", saved.toString()), Files.readString(root.resolve("out.txt")));
		assertTrue(Files.exists(instance.resolve("packages/Orders/pub/index.html")));
		assertFalse(Files.exists(instance.resolve("packages/Billing")));

		deleteTree(instance.resolve("packages/Orders"));
		assertEquals(0, migrate("", "-srcDir", root.resolve("old").toString(), "-destDir", dest.toString(),
				"-instanceName", "default", "-importFile", saved.toString()), Files.readString(root.resolve("out.txt")));
		assertTrue(Files.exists(instance.resolve("packages/Orders/pub/index.html")));
		assertFalse(Files.exists(instance.resolve("packages/Billing")));
	}

	private static void deleteTree(Path dir) throws Exception {
		try (java.util.stream.Stream<Path> files = Files.walk(dir)) {
			for (Path f : files.sorted(java.util.Comparator.reverseOrder()).toList())
				Files.delete(f);
		}
	}
}
