package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.wm.app.b2b.server.packageLoader.SerialPackageLoader;
import com.wm.util.FileUtil;

/**
 * The core of the server, started from Main (as MainInvokeTest
 * starts it): a failing service mails the service-mail list and raises the Exception Event, the
 * statistics log gets rows, a cached service answers from the cache, an execute ACL set at run
 * time takes effect and is saved, a multipart body goes through the coder registered for the
 * service, a saved pipeline is restored, a package hot deployed lets its running calls finish and
 * serves the waiting ones in its new version, and a start and a stop log none of the
 * missing-part errors.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CoreServerTest {

	private static final String SOURCE = "package coretest;\n"
			+ "import com.wm.data.*;\n"
			+ "import com.wm.app.b2b.server.*;\n"
			+ "public final class svc {\n"
			+ "  static int n, events;\n"
			+ "  static void put(IData p, String k, Object v) { IDataCursor c = p.getCursor(); IDataUtil.put(c, k, String.valueOf(v)); c.destroy(); }\n"
			+ "  static String get(IData p, String k) { IDataCursor c = p.getCursor(); String v = IDataUtil.getString(c, k); c.destroy(); return v; }\n"
			+ "  public static final void add(IData p) { put(p, \"sum\", Integer.parseInt(get(p, \"a\")) + Integer.parseInt(get(p, \"b\"))); }\n"
			+ "  public static final void save(IData p) { add(p); }\n"
			+ "  public static final void restore(IData p) { add(p); }\n"
			+ "  public static final void mergeIn(IData p) { add(p); }\n"
			+ "  public static final void install(IData p) throws Exception { PackageReplicator.installPackage(\"HotPkg\", new java.io.File(get(p, \"zip\"))); }\n"
			+ "  public static final void register(IData p) { HandlerFactory_Multipart.putCoder(\"coretest.svc:add\", Lines.class); }\n"
			+ "  public static final class Lines extends com.wm.util.coder.Coder {\n"
			+ "    public String getContentType() { return \"text/plain\"; }\n"
			+ "    public com.wm.util.Values decode(java.io.InputStream in) throws java.io.IOException {\n"
			+ "      com.wm.util.Values v = new com.wm.util.Values();\n"
			+ "      for (String l : new String(in.readAllBytes()).split(\"\\n\")) if (l.contains(\"=\")) v.put(l.split(\"=\")[0], l.split(\"=\")[1]);\n"
			+ "      return v;\n"
			+ "    }\n"
			+ "    public void encode(java.io.OutputStream out, com.wm.util.Values v) throws java.io.IOException { out.write(v.toString().getBytes()); }\n"
			+ "  }\n"
			+ "  public static final void fail(IData p) throws ServiceException { throw new ServiceException(\"disk full\"); }\n"
			+ "  public static final void crash(IData p) { throw new IllegalStateException(\"disk gone\"); }\n"
			+ "  public static final void stamp(IData p) throws Exception {\n"
			+ "    put(p, \"n\", ++n);\n"
			+ "    put(p, \"ttl\", com.wm.app.b2b.server.ostore.ServerCache.getTTLInMillis(com.wm.lang.ns.NSName.create(\"coretest.svc:stamp\")));\n"
			+ "  }\n"
			+ "  public static final void setAcl(IData p) throws Exception { ACLManager.setAclGroup(get(p, \"node\"), get(p, \"acl\")); ACLManager.save(); }\n"
			+ "  public static final void watch(IData p) {\n"
			+ "    com.wm.app.b2b.server.event.EventManager.subscribe(\"com.wm.app.b2b.server.event.ExceptionEvent\",\n"
			+ "        new com.wm.app.b2b.server.event.BaseSubscriber(\"*\", \"coretest.svc:onError\", \"test\", true));\n"
			+ "  }\n"
			+ "  public static final void onError(IData p) { events++; }\n"
			+ "  public static final void events(IData p) { put(p, \"events\", events); }\n"
			+ "  public static final void hotPath(IData p) { put(p, \"hot\", com.wm.app.b2b.server.invoke.HotDeploymentManager.getInstance().containsPath(\"/ns/hot/svc/version\")); }\n"
			+ "}\n";

	private static final String HOT = "package hot;\nimport com.wm.data.*;\npublic final class svc {\n"
			+ "  public static final void version(IData p) throws Exception {\n"
			+ "    IDataCursor c = p.getCursor();\n"
			+ "    String slow = IDataUtil.getString(c, \"slow\");\n"
			+ "    if (slow != null) Thread.sleep(Long.parseLong(slow));\n"
			+ "    IDataUtil.put(c, \"version\", \"1\");\n"
			+ "    c.destroy();\n"
			+ "  }\n}\n";

	@TempDir
	static Path dir;

	static Path home;
	static int port;
	static Process server;
	static ServerSocket smtp;

	@BeforeAll
	static void startServer() throws Exception {
		home = dir.resolve("home");
		SubsystemHome.copyTemplate(home);
		Path pkg = SubsystemHome.writePackage(home, "CoreTest", "coretest.svc", SOURCE, "coretest/svc/add", "coretest/svc/save", "coretest/svc/restore", "coretest/svc/mergeIn", "coretest/svc/register", "coretest/svc/install", "coretest/svc/fail", "coretest/svc/crash",
				"coretest/svc/stamp", "coretest/svc/setAcl", "coretest/svc/watch", "coretest/svc/onError", "coretest/svc/events", "coretest/svc/hotPath");
		SubsystemHome.writePackage(home, "HotPkg", "hot.svc", HOT, "hot/svc/version");
		for (String[] p : new String[][] { { "save", "1" }, { "restore", "2" }, { "mergeIn", "3" } })
			Files.writeString(pkg.resolve("ns/coretest/svc/" + p[0] + "/node.ndf"), SubsystemHome.JAVA_SERVICE.replace("</Values>",
					"  <value name=\"pipeline_option\">" + p[1] + "</value>\n  <value name=\"pipeline_file\">calc.xml</value>\n</Values>"));
		Files.writeString(pkg.resolve("ns/coretest/svc/stamp/node.ndf"), SubsystemHome.JAVA_SERVICE.replace("</Values>",
				"  <value name=\"caching\">yes</value>\n  <value name=\"cache_ttl\">2</value>\n</Values>"));

		smtp = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		smtp.setSoTimeout(15000);
		Files.createDirectories(home.resolve("config"));
		Files.writeString(home.resolve("config/server.cnf"), "watt.server.smtpServer="
				+ InetAddress.getLoopbackAddress().getHostAddress() + "\nwatt.server.smtpServerPort=" + smtp.getLocalPort()
				+ "\nwatt.server.serviceMail=a@x.test,b@x.test\nwatt.server.email.from=is@x.test\n"
				+ "watt.server.stats.pollTime=1\nwatt.server.stats.logfile=logs/stats.log\nwatt.server.enableHotDeployment=true\n");

		port = SubsystemHome.freePort();
		server = SubsystemHome.startMain(home, port);
	}

	@AfterAll
	static void stopServer() throws Exception {
		SubsystemHome.stopMain(server);
		if (smtp != null)
			smtp.close();
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void waitFor(Check check, long millis, String message) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!check.ok()) {
			if (!server.isAlive() || System.currentTimeMillis() > end)
				fail(message + ":\n" + log());
			Thread.sleep(200);
		}
	}

	static String log() throws IOException {
		Path log = home.resolve("logs/server.log");
		return Files.exists(log) ? Files.readString(log) : "";
	}

	static HttpResponse<String> invoke(String user, String svc, String contentType, String body) throws Exception {
		return SubsystemHome.invoke(port, user, "coretest.svc:" + svc, contentType, body);
	}

	static String json(String user, String svc) throws Exception {
		return invoke(user, svc, null, null).body();
	}

	/** Answers one SMTP session and returns what the client sent. */
	static String receiveMail() throws Exception {
		StringBuilder got = new StringBuilder();
		try (Socket s = smtp.accept()) {
			s.setSoTimeout(15000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = s.getOutputStream();
			out.write("220 ready\r\n".getBytes());
			boolean data = false;
			for (String line; (line = in.readLine()) != null;) {
				got.append(line).append('\n');
				String u = line.toUpperCase();
				String reply = data ? (line.equals(".") ? "250 queued" : null)
						: u.startsWith("DATA") ? "354 go on" : u.startsWith("QUIT") ? "221 bye" : "250 OK";
				data = data ? !line.equals(".") : u.startsWith("DATA");
				if (reply != null) {
					out.write((reply + "\r\n").getBytes());
					out.flush();
				}
				if (u.startsWith("QUIT"))
					break;
			}
		}
		return got.toString();
	}

	@Test
	@Order(1)
	void aFailingServiceMailsTheServiceMailListAndRaisesTheExceptionEvent() throws Exception {
		json("Administrator:manage", "watch");
		assertTrue(invoke("Administrator:manage", "fail", null, null).body().contains("disk full"));
		String mail = receiveMail();
		assertTrue(mail.contains("RCPT TO:<a@x.test>") && mail.contains("RCPT TO:<b@x.test>"), mail);
		assertTrue(mail.contains("Subject: ServerError: (com.wm.app.b2b.server.ServiceException: disk full)"), mail);
		waitFor(() -> json("Administrator:manage", "events").contains("\"events\":\"1\""), 10000, "no Exception Event");
		// a runtime error reaches the caller wrapped, with its details kept as a document
		assertTrue(invoke("Administrator:manage", "crash", null, null).body().contains("disk gone"));
		assertTrue(receiveMail().contains("disk gone"));
	}

	@Test
	@Order(2)
	void theStatisticsLogGetsARowEachInterval() throws Exception {
		Pattern row = Pattern.compile("\\n.* [0-9a-f]{16} [0-9a-f]{16}( [0-9a-f]{4,8}){10}\\s");
		Path stats = home.resolve("logs/stats.log");
		waitFor(() -> Files.exists(stats) && row.matcher(Files.readString(stats)).find(), 10000, "no statistics row");
	}

	@Test
	@Order(3)
	void aCachedServiceAnswersFromTheCacheForItsTtl() throws Exception {
		String first = json("Administrator:manage", "stamp");
		assertTrue(first.contains("\"n\":\"1\"") && first.contains("\"ttl\":\"120000\""), first);
		assertEquals(first, json("Administrator:manage", "stamp"));
	}

	@Test
	@Order(4)
	void anExecuteAclSetAtRunTimeTakesEffectAndIsSaved() throws Exception {
		assertEquals(200, invoke("Developer:isdev", "add?a=1&b=2", null, null).statusCode());
		assertEquals(200, invoke("Administrator:manage", "setAcl?node=coretest.svc:add&acl=Administrators", null, null).statusCode());
		assertEquals(401, invoke("Developer:isdev", "add?a=1&b=2", null, null).statusCode());
		assertEquals(200, invoke("Administrator:manage", "add?a=1&b=2", null, null).statusCode());
		assertTrue(Files.readString(home.resolve("config/aclmap_sm.cnf"))
				.contains("<value name=\"coretest.svc:add\">Administrators</value>"));
	}

	@Test
	@Order(5)
	void aServiceWhoseCoderIsRegisteredGetsItsMultipartBodyThroughThatCoder() throws Exception {
		json("Administrator:manage", "register");
		HttpResponse<String> r = invoke("Administrator:manage", "add", "multipart/mixed; boundary=XyZ", "a=5\nb=6\n");
		assertTrue(r.body().contains("\"sum\":\"11\""), r.body());
	}

	@Test
	@Order(6)
	void aSavedPipelineIsRestoredReplacingOrMergedIntoTheInput() throws Exception {
		assertTrue(json("Administrator:manage", "save?a=1&b=2").contains("\"sum\":\"3\""));
		assertTrue(Files.exists(home.resolve("pipeline/calc.xml")));
		String replaced = json("Administrator:manage", "restore?a=7&c=9");
		assertTrue(replaced.contains("\"sum\":\"3\"") && !replaced.contains("\"c\""), replaced);
		String merged = json("Administrator:manage", "mergeIn?a=7&c=9");
		assertTrue(merged.contains("\"sum\":\"3\"") && merged.contains("\"c\":\"9\""), merged);
	}

	@Test
	@Order(7)
	void aHotDeployedPackageLetsRunningCallsFinishAndTheCallsThatWaitedRunItsNewVersion() throws Exception {
		assertTrue(json("Administrator:manage", "hotPath").contains("\"hot\":\"false\""), "a path is in no hot deployment while none runs");
		Path v2 = SubsystemHome.writePackage(dir.resolve("v2"), "HotPkg", "hot.svc", HOT.replace("\"1\"", "\"2\""), "hot/svc/version");
		Path zip = dir.resolve("HotPkg.zip");
		new FileUtil().createZip(v2.toFile(), null, null, zip.toFile());
		ExecutorService pool = Executors.newFixedThreadPool(3);
		Future<String> running = pool.submit(() -> SubsystemHome.invoke(port, "Administrator:manage", "hot.svc:version?slow=3000", null, null).body());
		Thread.sleep(1000);
		Future<String> install = pool.submit(() -> json("Administrator:manage", "install?zip=" + zip));
		Thread.sleep(1000);
		Future<String> waiting = pool.submit(() -> SubsystemHome.invoke(port, "Administrator:manage", "hot.svc:version", null, null).body());
		assertFalse(waiting.isDone() || install.isDone());
		assertTrue(running.get().contains("\"version\":\"1\""), running.get());
		assertTrue(waiting.get().contains("\"version\":\"2\""), waiting.get());
		assertFalse(install.get().contains("error"), install.get());
		pool.shutdown();
	}

	@Test
	@Order(8)
	void startAndStopLogNoneOfTheMissingPartErrors() throws Exception {
		HttpResponse<String> wsdl = SubsystemHome.HTTP.send(HttpRequest.newBuilder(new URI("http://localhost:" + port
				+ "/ws/DefaultSTS?wsdl")).build(), HttpResponse.BodyHandlers.ofString());
		assertTrue(wsdl.body().contains("RequestSecurityToken"), wsdl.body());
		server.destroy();
		assertTrue(server.waitFor(30, TimeUnit.SECONDS));
		String log = log();
		assertTrue(log.contains("JMS subsystem shutdown completed"), log);
		// the server log and the error log (WMERROR_*.log) that Server.logError writes to
		try (Stream<Path> s = Files.list(home.resolve("logs"))) {
			for (Path p : (Iterable<Path>) s::iterator)
				log += Files.readString(p, StandardCharsets.ISO_8859_1);
		}
		assertFalse(log.contains("No scripts for component"), log);
		assertFalse(log.contains("DefaultSTS"), log);
		assertFalse(log.contains("suspendJMSTriggers") || log.contains("[ISS.0025.0066W]"), log);
		// the crossreference tables that util.xref.XrefJDBCImpl reads and writes
		System.setProperty("derby.stream.error.file", home.resolve("derby.log").toString());
		String db = "jdbc:derby:" + home.resolve("db/embedded");
		try (Connection c = DriverManager.getConnection(db, "APP", "APP")) {
			c.createStatement().executeQuery("select app_id, obj_name, native_id, canonical_id, latch_closed from ATC_XREF").close();
		} finally {
			try {
				DriverManager.getConnection(db + ";shutdown=true");
			} catch (SQLException expected) {
				// Derby reports a shutdown as an exception
			}
		}
	}

	@Test
	void aRequirementWithoutAVersionIsMetByAnEnabledPackage() {
		Manifest required = new Manifest();
		required.setEnabled(true);
		assertTrue(new SerialPackageLoader().properRequiredManifest(required.new Requires("CoreTest", ""), required));
	}
}
