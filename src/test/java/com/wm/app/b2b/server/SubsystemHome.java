package com.wm.app.b2b.server;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import com.wm.util.Config;
import com.wm.util.FileUtil;
import com.wm.util.JournalLogger;
import com.wm.util.ServerProperties;
import com.wm.util.coder.IDataXMLCoder;
import com.zallador.is.util.ESAPIEncoder;

/**
 * Test support: runs the first steps of Server.run (home directory, server.cnf, Derby home,
 * system task scheduler, journal, outbound passwords, repository, JDBC pools) on a temporary
 * home, so a test can go on with the subsystem inits in the order Server.run calls them.
 */
public final class SubsystemHome {

	private SubsystemHome() {
	}

	/** Adds a pool on the driver alias at the URL and a functional alias that uses it. */
	public static void installJdbcPool(File home, String driver, String pool, String url, String function) throws Exception {
		File jdbc = new File(home, "config/jdbc");
		new File(jdbc, "pool").mkdirs();
		com.wm.app.jdbc.JDBCConnPoolConfig pc = new com.wm.app.jdbc.JDBCConnPoolConfig();
		pc.setName(pool);
		pc.setURL(url);
		pc.setDriverAlias(driver);
		pc.setMinConn(0);
		pc.setMaxConn(5);
		pc.setIdleTimeout(60000);
		new IDataXMLCoder().writeToFile(new File(jdbc, "pool/" + pool + ".xml"), pc.getAsData());
		com.wm.app.jdbc.JDBCFunctionConfig fn = new com.wm.app.jdbc.JDBCFunctionConfig();
		fn.setName(function);
		fn.setConnPoolAlias(pool);
		new IDataXMLCoder().writeToFile(new File(jdbc, "function/" + function + ".xml"), fn.getAsData());
	}

	/**
	 * Lays out an installation under the root as the program ships it: the home template (home/,
	 * with config/jdbc for ISInternal on the embedded database) as IntegrationServer, and the
	 * database scripts (src/main/resources/cdbs, under common/db). Returns the home directory.
	 */
	public static File install(File root) throws java.io.IOException {
		File home = new File(root, "IntegrationServer");
		// The relative "home" resolves against the JVM's working directory, so tests must run from
		// the project root.
		copy(new File("home"), home);
		copy(new File("src/main/resources/cdbs"), new File(root, "common/db"));
		return home;
	}

	/** Copies the home template to home, as the README's start does. */
	public static void copyTemplate(Path home) throws java.io.IOException {
		copy(new File("home"), home.toFile());
	}

	/** The manifest.v3 of an enabled package. */
	public static final String MANIFEST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n<Values version=\"2.0\">\n"
			+ "  <value name=\"enabled\">yes</value>\n  <value name=\"version\">1.0</value>\n</Values>\n";

	/** The node.ndf of a Java service. */
	public static final String JAVA_SERVICE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n<Values version=\"2.0\">\n"
			+ "  <value name=\"node_type\">service</value>\n  <value name=\"svc_type\">java</value>\n"
			+ "  <value name=\"svc_subtype\">default</value>\n</Values>\n";

	/**
	 * Writes the package name into home: its manifest, a Java service node for each service path
	 * under ns (as "folder/sub/svc") and, where source is given, the class compiled with javax.tools
	 * into code/classes (the source file goes beside home, under src). Returns the package directory.
	 */
	public static Path writePackage(Path home, String name, String className, String source, String... services)
			throws java.io.IOException {
		Path pkg = home.resolve("packages/" + name);
		Files.createDirectories(pkg.resolve("code/classes"));
		Files.writeString(pkg.resolve("manifest.v3"), MANIFEST);
		for (String svc : services) {
			Path node = pkg.resolve("ns/" + svc + "/node.ndf");
			Files.createDirectories(node.getParent());
			Files.writeString(node, JAVA_SERVICE);
		}
		if (source != null) {
			// resolveSibling puts the source beside home, not inside it. For home /t/home and
			// class txtest.tx the file is /t/src/txtest/tx.java, so it never becomes part of the
			// package.
			Path src = home.resolveSibling("src/" + className.replace('.', '/') + ".java");
			Files.createDirectories(src.getParent());
			Files.writeString(src, source);
			// getSystemJavaCompiler needs a JDK. The test class path is passed so the source can
			// import server classes. run returns 0 only on success.
			if (javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
					"-d", pkg.resolve("code/classes").toString(), src.toString()) != 0)
				throw new IllegalStateException("could not compile " + className);
		}
		return pkg;
	}

	/** A port free on this machine now. */
	public static int freePort() throws java.io.IOException {
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** The Authorization header of Basic authentication for "user:password". */
	public static String basic(String userAndPassword) {
		// For example, "Administrator:manage" becomes "Basic " followed by the Base64 of those
		// UTF-8 bytes.
		return "Basic " + java.util.Base64.getEncoder().encodeToString(userAndPassword.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	/**
	 * Starts the server from its command line (Main -home . -port N) in a JVM of its own, with home
	 * as its working directory and the JVM options given, and waits until it is up; the server log
	 * is started afresh.
	 */
	public static Process startMain(Path home, int port, String... jvmOptions) throws Exception {
		Path log = home.resolve("logs/server.log");
		// The old log is deleted first. Otherwise a restart would see the previous run's
		// "Initialization completed" and return before the new server is up.
		Files.deleteIfExists(log);
		String jvm = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The scripts are found as a class path resource, so Paths.get works only while /cdbs is a
		// directory and not inside a jar.
		String scripts = java.nio.file.Paths.get(SubsystemHome.class.getResource("/cdbs").toURI()).toString();
		java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of(jvm, "-DCDBS.home.path=" + scripts));
		command.addAll(java.util.List.of(jvmOptions));
		command.addAll(java.util.List.of("-cp", System.getProperty("java.class.path"),
				Main.class.getName(), "-home", ".", "-port", Integer.toString(port)));
		Process server = new ProcessBuilder(command)
				.directory(home.toFile()).redirectErrorStream(true).redirectOutput(home.resolve("out.txt").toFile()).start();
		// The server gets at most 60 seconds. The loop rereads the whole log every 200 ms.
		long end = System.currentTimeMillis() + 60000;
		while (!(Files.exists(log) && new String(Files.readAllBytes(log)).contains("Initialization completed"))) {
			// A process that has already exited fails at once instead of waiting out the limit.
			if (!server.isAlive() || System.currentTimeMillis() > end) {
				stopMain(server);
				throw new IllegalStateException("server did not start:\n" + (Files.exists(log) ? new String(Files.readAllBytes(log)) : ""));
			}
			Thread.sleep(200);
		}
		return server;
	}

	/** An HTTP/1.1 client for calls to a server that startMain started. */
	public static final HttpClient HTTP = HttpClient.newBuilder()
			.version(HttpClient.Version.HTTP_1_1).build();

	/**
	 * Invokes svc ("folder:name", a query may follow) on the server at port as user
	 * ("name:password"), asking for JSON: a GET where body is null, else a POST of body as
	 * contentType.
	 */
	public static HttpResponse<String> invoke(int port, String user, String svc, String contentType, String body)
			throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(new URI("http://localhost:" + port + "/invoke/" + svc))
				.header("Authorization", basic(user)).header("Accept", "application/json");
		if (body == null)
			b.GET();
		else
			b.header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body));
		return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Stops a server that startMain started. */
	public static void stopMain(Process server) throws InterruptedException {
		if (server != null) {
			server.destroy();
			// destroy asks the process to exit. After 20 seconds it is killed forcibly, and the
			// wait after that is capped at 10 seconds.
			if (!server.waitFor(20, java.util.concurrent.TimeUnit.SECONDS))
				server.destroyForcibly().waitFor(10, java.util.concurrent.TimeUnit.SECONDS);
		}
	}

	private static void copy(File fromDir, File toDir) throws java.io.IOException {
		Path from = fromDir.getAbsoluteFile().toPath();
		Path to = toDir.toPath();
		// Only the parent is created here. The walk's first entry is fromDir itself, which
		// relativizes to "" and so creates toDir.
		Files.createDirectories(to.getParent());
		try (java.util.stream.Stream<Path> s = Files.walk(from)) {
			// Files.walk yields a directory before its contents, so each directory exists before
			// files are copied into it. Files.copy fails on an existing target, so the destination
			// must not exist yet. toString lets the two paths come from different file systems.
			for (Path p : (Iterable<Path>) s::iterator) {
				Files.copy(p, to.resolve(from.relativize(p).toString()));
			}
		}
	}

	/**
	 * The server of a test class, registered as a static extension: a copy of the home template
	 * (for the tests to change before start) and a free port; the server started from it stops, and
	 * the copy goes, after the class's tests.
	 */
	public static final class Running implements AfterAllCallback {
		public final Path home;
		public final int port;
		private Process process;

		public Running() {
			try {
				// Home is a child of a fresh temporary directory. That way writePackage's src
				// sibling lands in it too, and afterAll removes both by deleting the parent.
				home = Files.createTempDirectory("running").resolve("home");
				copyTemplate(home);
				// This constructor runs in a static field initialiser, so IOException is rethrown
				// unchecked.
				port = freePort();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		/** Starts the server from its command line (see startMain). */
		public void start(String... jvmOptions) throws Exception {
			process = startMain(home, port, jvmOptions);
		}

		/** Stops the server (see stopMain); start starts it again. */
		public void stop() throws InterruptedException {
			stopMain(process);
		}

		@Override
		public void afterAll(ExtensionContext context) throws Exception {
			// stopMain ignores null, so this also works for a class that never called start.
			stop();
			FileUtil.rmDir(home.getParent().toFile());
		}
	}

	/** Lays out the installation under root (see install) and boots its home; returns the home. */
	public static File start(Path root) throws Exception {
		File home = install(root.toFile());
		boot(home);
		return home;
	}

	public static void boot(File home) throws Exception {
		// This must be set before Resources and loadConfiguration read the home.
		System.setProperty("watt.server.homeDir", home.getAbsolutePath());
		System.setProperties(new ServerProperties(System.getProperties()));
		Config.setProperty("watt.server", "true");
		Resources res = new Resources(home.getAbsolutePath(), true);
		Server.setResources(res);
		// The work directory is created before FileUtil is pointed at it.
		res.getWorkDir().mkdirs();
		FileUtil.setWorkDir(res.getWorkDir());
		// This must be set before ESAPIEncoder.init, which is the step that reads the ESAPI
		// resources.
		Config.setProperty("org.owasp.esapi.resources", res.getESAPIResourceDir().getAbsolutePath());
		ESAPIEncoder.init();
		Server.loadConfiguration();
		// Derby reads derby.system.home when the embedded driver boots, so this must precede
		// loading it. A URL such as jdbc:derby:auditdb then lives in home/db/auditdb.
		System.setProperty("derby.system.home", new File(home, "db").getAbsolutePath());
		// Instantiating the driver registers it with DriverManager before the pools open
		// connections.
		Class.forName("org.apache.derby.jdbc.EmbeddedDriver").getDeclaredConstructor().newInstance();
		Scheduler.init();
		Server.checkProperties();
		Config.setupSystemProperties();
		JournalLog.init(new String[0]);
		// This needs JournalLog.init first, since it takes its producer and handler.
		JournalLogger.init(JournalLog.newProducer(), JournalLog.getHandler(), Server.getConfDir());
		OutboundPasswordAdministrator.init();
		new RepositoryManagerImpl();
		// Pools come last. They are read from config/jdbc, so installJdbcPool must have run before
		// boot.
		JDBCConnectionManager.init();
	}

	/** Marks startup complete, as the end of Server.run does, so threads waiting for it go on. */
	public static void markStarted() {
		Server.gRunning = true;
	}

	/** The server log written so far. */
	public static String serverLog() throws java.io.IOException {
		File log = new File(Server.getLogDir(), "server.log");
		// A log not written yet reads as "".
		return log.exists() ? new String(java.nio.file.Files.readAllBytes(log.toPath())) : "";
	}
}
