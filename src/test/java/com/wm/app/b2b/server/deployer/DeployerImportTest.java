package com.wm.app.b2b.server.deployer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.wm.app.b2b.server.SubsystemHome;

/**
 * A deployer import: assets of one home (one of each type the server's admin services keep, and
 * a package) exported with the SolutionAssembler main are deployed into another home's running
 * server through wm.server.deployer.spi:deploy, as the deployer hands them over, and are there
 * after that server restarts; one deleted through wm.server.deployer.spi:deleteAssets is gone.
 */
class DeployerImportTest {

	/**
	 * a is the exporting home, b the importing one; each runs its own server.
	 */
	@RegisterExtension
	static final SubsystemHome.Running a = new SubsystemHome.Running();
	@RegisterExtension
	static final SubsystemHome.Running b = new SubsystemHome.Running();
	@TempDir
	static Path root;
	/** The export of the first home. */
	static Path build;
	/** The ids of the scheduled tasks of the first home. */
	static String[] tasks;

	/** The Orders package's services: one makes the first home's tasks and SFTP aliases, the tasks run another, one reads a server's SFTP user alias password. */
	static final String ORDERS = "package orders;\n"
			+ "import com.wm.app.b2b.server.OutboundPasswordManager;\n"
			+ "import com.wm.app.b2b.server.ServiceException;\n"
			+ "import com.wm.app.b2b.server.scheduler.ScheduleManager;\n"
			+ "import com.wm.app.b2b.server.sftp.client.SFTPClientManager;\n"
			+ "import com.wm.data.IData;\n"
			+ "import com.wm.data.IDataCursor;\n"
			+ "import com.wm.data.IDataFactory;\n"
			+ "import com.wm.data.IDataUtil;\n"
			+ "public final class admin {\n"
			+ "  public static final void setup(IData pipeline) throws ServiceException {\n"
			+ "    IDataCursor c = pipeline.getCursor();\n"
			+ "    long later = System.currentTimeMillis() + 86400000L;\n"
			+ "    try {\n"
			+ "      IDataUtil.put(c, \"tasks\", new String[] {\n"
			+ "          ScheduleManager.addOneTimeTask(\"orders once\", \"orders.admin:ping\", \"$any\", \"Administrator\", 0, 0, later, null, false, null, false),\n"
			+ "          ScheduleManager.addRepeatingTask(\"orders hourly\", \"orders.admin:ping\", \"$any\", \"Administrator\", 0, 0, 3600000L, false, later, 0, null, false, null, false) });\n"
			+ "      SFTPClientManager.getInstance().addServerAlias(IDataFactory.create(new Object[][] { { \"alias\", \"OrdersSftp\" },\n"
			+ "          { \"hostName\", \"sftp.orders\" }, { \"port\", \"22\" }, { \"hostKeyLocation\", IDataUtil.getString(c, \"hostKeyLocation\") } }));\n"
			+ "      SFTPClientManager.getInstance().createUserAlias(IDataFactory.create(new Object[][] { { \"alias\", \"OrdersUser\" },\n"
			+ "          { \"userName\", \"orders\" }, { \"authenticationType\", \"password\" }, { \"password\", \"pw\" }, { \"sftpServerAlias\", \"OrdersSftp\" } }));\n"
			+ "    } catch (Exception e) {\n"
			+ "      throw new ServiceException(e);\n"
			+ "    } finally {\n"
			+ "      c.destroy();\n"
			+ "    }\n"
			+ "  }\n"
			+ "  public static final void sftpPassword(IData pipeline) throws Exception {\n"
			+ "    IDataCursor c = pipeline.getCursor();\n"
			+ "    IDataUtil.put(c, \"password\", OutboundPasswordManager.retrievePassword(\"wm.is.admin.sftpclient.password.OrdersUser\").toString());\n"
			+ "    c.destroy();\n"
			+ "  }\n"
			+ "  public static final void ping(IData pipeline) {\n"
			+ "    IDataCursor c = pipeline.getCursor();\n"
			+ "    IDataUtil.put(c, \"pong\", \"orders\");\n"
			+ "    c.destroy();\n"
			+ "  }\n"
			+ "}\n";

	/** One asset of each type, made on the first home's running server, then exported as the deployer does. */
	@BeforeAll
	static void exportTheFirstHome() throws Exception {
		// Package files are written before a starts, so the package loads with the server.
		Path pkg = SubsystemHome.writePackage(a.home, "Orders", "orders.admin", ORDERS, "orders/admin/setup", "orders/admin/ping", "orders/admin/sftpPassword");
		Files.createDirectories(pkg.resolve("pub"));
		Files.writeString(pkg.resolve("pub/index.html"), "<html>orders</html>");
		// An empty PKCS12 store, used as the file behind both the keystore and the truststore
		// alias.
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(null, null);
		try (OutputStream o = Files.newOutputStream(a.home.resolve("config/orders.p12"))) {
			keys.store(o, "changeit".toCharArray());
		}
		// The public host key file becomes the SFTP server alias's hostKeyLocation, under the name
		// sftp.orders.
		KeyPair hostKey = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
		hostKey.writePublicKey(root.resolve("sftp_host.pub").toString(), "sftp.orders");
		a.start();
		// Each pair is an admin service under wm.server. and the JSON fields of its input.
		String[][] assets = { { "jdbcpool:addPoolAlias", "\"alias\":\"Orders Pool\",\"maxConns\":\"4\",\"dbURL\":\"jdbc:derby:memory:orders;create=true\",\"userid\":\"APP\",\"driverAlias\":\"Embedded Database Driver\"" },
				{ "jdbcpool:setFunctionalAlias", "\"alias\":\"ISCoreAudit\",\"connPoolAlias\":\"Orders Pool\"" },
				{ "globalvariables:addGlobalVariable", "\"key\":\"orders.region\",\"value\":\"north\",\"isSecure\":\"false\"" },
				{ "access:userUpdate", "\"username\":\"orders\",\"password\":\"0rders!\"" },
				{ "access:groupUpdate", "\"groupname\":\"OrderTakers\",\"userList\":[\"orders\"]" },
				{ "access:aclUpdate", "\"aclname\":\"OrdersAcl\",\"allowList\":[\"OrderTakers\"]" },
				{ "jndi:setJNDIAliasData", "\"jndiAliasName\":\"OrdersJNDI\",\"providerURL\":\"nsp://orders\",\"securityCredentials\":\"s3cret\"" },
				{ "jms:createConnectionAlias", "\"aliasName\":\"OrdersJMS\",\"associationType\":\"0\",\"jndi_jndiAliasName\":\"OrdersJNDI\",\"jndi_connectionFactoryLookupName\":\"cf\",\"clientID\":\"orders\",\"enabled\":\"false\"" },
				{ "ldap:addServer", "\"url\":\"ldap://localhost/dc=orders\",\"prin\":\"cn=admin\"" },
				{ "proxy:createProxyServerAlias", "\"proxyAlias\":\"OrdersProxy\",\"host\":\"proxy.orders\",\"protocol\":\"HTTP\",\"password\":\"pp\"" },
				{ "remote:addServer", "\"alias\":\"OrdersRemote\",\"host\":\"remote.orders\",\"user\":\"orders\"" },
				{ "httpUrlAlias:addAlias", "\"alias\":\"orders\",\"urlPath\":\"Orders/index.html\",\"association\":\"0\"" },
				{ "admin:setSettings", "\"watt.net.proxySkipList\":\"skip.orders\"" },
				{ "parsing:saveSettings", "\"maximumDocBytes\":\"123456\"" },
				{ "metadata.Admin:setConfiguration", "\"MDL_URL\":\"http://library.orders\",\"MDL_USERNAME\":\"mu\",\"MDL_PASSWORD\":\"mp\"" },
				{ "quiesce:setQuiescePort", "\"quiesceport\":\"OrdersQuiesce\"" },
				{ "security.keystore:setKeyStoreAlias", "\"name\":\"OrdersKeys\",\"location\":\"config/orders.p12\",\"type\":\"PKCS12\"" },
				{ "security.keystore:setTrustStoreAlias", "\"name\":\"OrdersTrust\",\"location\":\"config/orders.p12\",\"type\":\"PKCS12\"" },
				{ "ws:addEndpoint", "\"alias\":\"OrdersEndpoint\",\"aliasType\":\"CONSUMER\",\"transportInfo\":{\"transportType\":\"HTTP\",\"user\":\"wsuser\"}" } };
		for (String[] asset : assets)
			invoke(a, "Administrator:manage", "wm.server." + asset[0], "{" + asset[1] + "}");
		String setup = invoke(a, "Administrator:manage", "orders.admin:setup", "{\"hostKeyLocation\":\"" + root.resolve("sftp_host.pub") + "\"}");
		// Takes the two ids from "tasks":["id1","id2"]. On any other shape the whole body is
		// split, and the length check in the test catches it.
		tasks = setup.replaceAll("(?s).*\"tasks\":\\[\"([^\"]+)\",\"([^\"]+)\"\\].*", "$1,$2").split(",");
		// The export runs in a separate JVM against the stopped home.
		a.stop();
		// The WS policy is placed in config directly, with no admin service.
		Files.writeString(Files.createDirectories(a.home.resolve("config/wss/policies")).resolve("SalesPolicy.policy"),
				"<wsp:Policy xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\" xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/"
				+ "oasis-200401-wss-wssecurity-utility-1.0.xsd\" wsu:Id=\"SalesPolicy\"><wsp:ExactlyOne><wsp:All/></wsp:ExactlyOne></wsp:Policy>\n");
		Path out = root.resolve("out");
		// Both runs write to out; versionTag=1 puts the build in out/1.
		export(a.home, out, "run");
		export(a.home, out, "design");
		build = out.resolve("1");
		// On failure, the message shows the run export's log.
		assertTrue(Files.exists(build.resolve("isconfiguration.zip")) && Files.exists(build.resolve("Orders.zip")), Files.readString(root.resolve("run.txt")));
	}

	/** The scheduled tasks (from the home's database) and the SFTP aliases are exported from a home that has run. */
	@Test
	void tasksAndSftpAliasesOfAHomeThatHasRunAreExported() throws Exception {
		String acdl = Files.readString(build.resolve("isconfiguration.acdl"));
		assertEquals(2, tasks.length, String.join(",", tasks));
		// Asset names as they appear in the acdl, with the closing quote, so a prefix of a longer
		// name does not match.
		for (String asset : new String[] { "Task." + tasks[0] + "\" displayName=\"orders once\"", "Task." + tasks[1] + "\" displayName=\"orders hourly\"",
				"SFTPServerAlias.OrdersSftp\"", "SFTPUserAlias.OrdersUser\"" })
			assertTrue(acdl.contains("<asset name=\"" + asset), asset + ": " + acdl);
	}

	@Test
	void exportedAssetsAreImportedAndStayAfterARestart() throws Exception {
		b.start();
		// Ids as the acdl names them. The LDAP id has '.' where the URL has ':'.
		String selection = ",\"assets\":[\"JDBCPoolAlias.Orders Pool\","
				+ "\"JDBCFunctionalAlias.ISCoreAudit\",\"GlobalVariable.orders.region\",\"User.orders\",\"Group.OrderTakers\",\"Acl.OrdersAcl\","
				+ "\"JNDIAlias.OrdersJNDI\",\"JMSAlias.OrdersJMS\",\"LDAPDirectoryName.ldap.//localhost/dc=orders\",\"ProxyServerAlias.OrdersProxy\",\"RemoteServerAlias.OrdersRemote\","
				+ "\"URLAlias.orders\",\"ProxyServerBypass.isproxyserverbypass\",\"Parsing.Configuration\",\"ISMetadata.ismetadata\",\"Quiesce.QuiescePortAlias\","
				+ "\"KeystoreAlias.OrdersKeys\",\"TruststoreAlias.OrdersTrust\",\"WebserviceEndpointAlias.Consumer.HTTP.OrdersEndpoint\","
				+ "\"Task." + tasks[0] + "\",\"Task." + tasks[1] + "\",\"WSPolicy.SalesPolicy.policy\",\"SFTPServerAlias.OrdersSftp\",\"SFTPUserAlias.OrdersUser\"]";
		// a simulated deploy reports what it would do, and no failure
		String report = deploy(build.resolve("isconfiguration.acdl"), build.resolve("isconfiguration.zip"), ",\"simulate\":\"true\"" + selection);
		assertTrue(report.contains("Deployer will add or update asset") && !report.contains("ERROR"), report);
		report = deploy(build.resolve("isconfiguration.acdl"), build.resolve("isconfiguration.zip"), selection);
		// Per-type counts in the report; the two tasks deploy as "2 istask".
		for (String type : new String[] { "1 isjdbcpoolalias", "1 isjdbcfunctionalalias", "1 isglobalvariable", "1 isuser", "1 isgroup", "1 isacl", "1 isjndialias",
				"1 isjmsalias", "1 isldapdirectory", "1 isproxyserveralias", "1 isremoteserveralias", "1 isurlalias", "1 isproxyserverbypass", "1 isparsing",
				"1 ismetadata", "1 isquiescesettings", "1 iskeystorealias", "1 istruststorealias", "1 iswebserviceendpointalias", "2 istask", "1 iswspolicy",
				"1 issftpserveralias", "1 issftpuseralias" })
			assertTrue(report.contains("Successfully deployed " + type + "."), type + ": " + report);
		assertTrue(!report.contains("ERROR"), report);
		// the URL alias, which exists now, again
		report = deploy(build.resolve("isconfiguration.acdl"), build.resolve("isconfiguration.zip"), ",\"assets\":[\"URLAlias.orders\"]");
		assertTrue(report.contains("Successfully deployed 1 isurlalias.") && !report.contains("ERROR"), report);
		// a package new to the server runs at once
		report = deploy(build.resolve("Orders.acdl"), build.resolve("Orders.zip"), "");
		assertTrue(report.contains("\"SUCCESS\""), report);
		assertTrue(invoke(b, "Administrator:manage", "orders.admin:ping", null).contains("\"pong\":\"orders\""));
		// The same remote alias is listed twice. The first is deleted, and the second must be
		// reported as not existing rather than failing the call.
		report = invoke(b, "Administrator:manage", "wm.server.deployer.spi:deleteAssets",
				"{\"assets\":[{\"type\":\"isremoteserveralias\",\"id\":\"RemoteServerAlias.OrdersRemote\"},"
				+ "{\"type\":\"isremoteserveralias\",\"id\":\"RemoteServerAlias.OrdersRemote\"},"
				+ "{\"type\":\"istask\",\"id\":\"Task." + tasks[0] + "\"},"
				+ "{\"type\":\"isldapdirectory\",\"id\":\"LDAPDirectoryName.ldap.//localhost/dc=orders\"}]}");
		assertTrue(report.contains("Deleted asset: RemoteServerAlias.OrdersRemote.")
				&& report.contains("does not exist, cannot delete asset: RemoteServerAlias.OrdersRemote."), report);
		assertTrue(report.contains("Deleted asset: Task." + tasks[0] + "."), report);
		b.stop();

		// Restarted so that only what was persisted to b's home is seen.
		b.start();
		assertTrue(invoke(b, "Administrator:manage", "wm.server.globalvariables:listGlobalVariables", null)
				.contains("{\"key\":\"orders.region\",\"value\":\"north\""));
		// Basic auth as the imported user proves the user came with its password. /orders shows
		// the URL alias resolves.
		HttpResponse<String> page = SubsystemHome.HTTP.send(HttpRequest.newBuilder(new URI("http://localhost:" + b.port + "/orders"))
				.header("Authorization", SubsystemHome.basic("orders:0rders!")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals("<html>orders</html>", page.body());
		// The JNDI credential is readable again after import.
		assertTrue(invoke(b, "Administrator:manage", "wm.server.jndi:getJNDIAliasData", null).contains("\"securityCredentials\":\"s3cret\""));
		// the SFTP aliases with the first home's host key and password
		assertTrue(invoke(b, "Administrator:manage", "orders.admin:sftpPassword", null).contains("\"password\":\"pw\""));
		// a's stored host key, which b's server alias file must hold too.
		String hostKey = Files.readString(a.home.resolve("config/sftp/sftpServerAliases.cnf")).replaceAll("(?s).*name=\"hostKey\">([^<]+)<.*", "$1");
		// A path under b's config and text it must contain. "" only requires that the file exists,
		// since readString throws if it is missing.
		String[][] kept = { { "jdbc/pool/Orders Pool.xml", "jdbc:derby:memory:orders;create=true" }, { "jdbc/function/ISCoreAudit.xml", "Orders Pool" },
				{ "users.cnf", "OrderTakers" }, { "acls.cnf", "OrdersAcl" }, { "jndi/jndi_OrdersJNDI.properties", "nsp\\://orders" },
				{ "jms.cnf", "OrdersJMS" }, { "proxy.cnf", "proxy.orders" }, { "server.cnf", "watt.net.proxySkipList=skip.orders" },
				{ "parsing.cnf", "123456" }, { "../packages/WmAssetPublisher/config/assetpublisher.cnf", "http://library.orders" },
				{ "quiesce.cnf", "OrdersQuiesce" }, { "security/keystore/keystore.cnf", "OrdersTrust" }, { "orders.p12", "" },
				{ "endpoints/CONSUMER/HTTP/OrdersEndpoint.xml", "wsuser" }, { "wss/policies/SalesPolicy.policy", "SalesPolicy" },
				{ "sftp/sftpServerAliases.cnf", hostKey }, { "sftp/sftpUserAliases.cnf", "OrdersUser" } };
		// ISO-8859-1 maps every byte, so the binary orders.p12 reads without a decoding error.
		for (String[] file : kept)
			assertTrue(Files.readString(b.home.resolve("config").resolve(file[0]), StandardCharsets.ISO_8859_1).contains(file[1]), file[0]);
		// Both aliases share keystore.cnf; OrdersTrust is checked above, OrdersKeys here.
		assertTrue(Files.readString(b.home.resolve("config/security/keystore/keystore.cnf")).contains("OrdersKeys"));
		// The deleted remote alias and LDAP server stay gone after the restart.
		assertFalse(Files.readString(b.home.resolve("config/remote.cnf")).contains("OrdersRemote"));
		assertFalse(Files.readString(b.home.resolve("config/ldap.cnf")).contains("dc=orders"));
	}

	private static void export(Path home, Path out, String type) throws Exception {
		// The same Java and classpath as the test JVM, so SolutionAssembler runs against the same
		// classes.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Path log = root.resolve(type + ".txt");
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Dwatt.server.homeDir=" + home,
				"-Dwatt.server.from.source.dir=true", "-Dwatt.server.deployer.exportType=" + type, "-Dwatt.server.deployer.versionTag=1",
				"-Dbuild.output.dir=" + out, SolutionAssembler.class.getName())
				.directory(home.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		// Bounded at 30 s. On timeout the process is killed and the log is shown. The exit code is
		// not checked.
		if (!p.waitFor(30, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			fail("export did not end:\n" + Files.readString(log));
		}
	}

	/**
	 * The acdl and binary travel as base64 JSON strings. more is appended raw, so it must be empty
	 * or start with a comma.
	 */
	private static String deploy(Path acdl, Path binary, String more) throws Exception {
		Base64.Encoder e = Base64.getEncoder();
		return invoke(b, "Administrator:manage", "wm.server.deployer.spi:deploy", "{\"acdl\":\"" + e.encodeToString(Files.readAllBytes(acdl))
				+ "\",\"binary\":\"" + e.encodeToString(Files.readAllBytes(binary)) + "\"" + more + "}");
	}

	/** The JSON answer of the service invoked on the server, which must succeed. */
	private static String invoke(SubsystemHome.Running server, String user, String svc, String json) throws Exception {
		HttpResponse<String> res = SubsystemHome.invoke(server.port, user, svc, "application/json", json);
		// Any status other than 200 fails the test, with the body as the message.
		assertEquals(200, res.statusCode(), res.body());
		return res.body();
	}
}
