package com.wm.app.b2b.server.deployer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.app.b2b.server.SubsystemHome;

/**
 * A deployer import: assets of one home (one of each type the server's admin services keep, and
 * a package) exported with the SolutionAssembler main are deployed into another home's running
 * server through wm.server.deployer.spi:deploy, as the deployer hands them over, and are there
 * after that server restarts; one deleted through wm.server.deployer.spi:deleteAssets is gone.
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
		Path pkg = Files.createDirectories(a.resolve("packages/Orders/pub"));
		Files.writeString(pkg.resolve("index.html"), "<html>orders</html>");
		Files.writeString(pkg.resolveSibling("manifest.v3"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
				+ "  <value name=\"enabled\">yes</value>\n  <value name=\"version\">2.1</value>\n</Values>\n");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(null, null);
		try (OutputStream o = Files.newOutputStream(a.resolve("config/orders.p12"))) {
			keys.store(o, "changeit".toCharArray());
		}
		// one asset of each type, made on the first home's running server
		start(a);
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
			invoke("Administrator:manage", "/invoke/wm.server." + asset[0], "{" + asset[1] + "}");
		stopServer();
		Path out = root.resolve("out");
		export(a, out, "run");
		export(a, out, "design");
		Path build = out.resolve("1");
		assertTrue(Files.exists(build.resolve("isconfiguration.zip")) && Files.exists(build.resolve("Orders.zip")), Files.readString(root.resolve("run.txt")));

		Path b = root.resolve("b");
		SubsystemHome.copyTemplate(b);
		start(b);
		String report = deploy(build.resolve("isconfiguration.acdl"), build.resolve("isconfiguration.zip"), ",\"assets\":[\"JDBCPoolAlias.Orders Pool\","
				+ "\"JDBCFunctionalAlias.ISCoreAudit\",\"GlobalVariable.orders.region\",\"User.orders\",\"Group.OrderTakers\",\"Acl.OrdersAcl\","
				+ "\"JNDIAlias.OrdersJNDI\",\"JMSAlias.OrdersJMS\",\"LDAPDirectoryName.ldap.//localhost/dc=orders\",\"ProxyServerAlias.OrdersProxy\",\"RemoteServerAlias.OrdersRemote\","
				+ "\"URLAlias.orders\",\"ProxyServerBypass.isproxyserverbypass\",\"Parsing.Configuration\",\"ISMetadata.ismetadata\",\"Quiesce.QuiescePortAlias\","
				+ "\"KeystoreAlias.OrdersKeys\",\"TruststoreAlias.OrdersTrust\",\"WebserviceEndpointAlias.Consumer.HTTP.OrdersEndpoint\"]");
		for (String type : new String[] { "isjdbcpoolalias", "isjdbcfunctionalalias", "isglobalvariable", "isuser", "isgroup", "isacl", "isjndialias", "isjmsalias",
				"isldapdirectory", "isproxyserveralias", "isremoteserveralias", "isurlalias", "isproxyserverbypass", "isparsing", "ismetadata",
				"isquiescesettings", "iskeystorealias", "istruststorealias", "iswebserviceendpointalias" })
			assertTrue(report.contains("Successfully deployed 1 " + type + "."), type + ": " + report);
		assertTrue(!report.contains("ERROR"), report);
		report = deploy(build.resolve("Orders.acdl"), build.resolve("Orders.zip"), "");
		assertTrue(report.contains("\"SUCCESS\""), report);
		report = invoke("Administrator:manage", "/invoke/wm.server.deployer.spi:deleteAssets",
				"{\"assets\":[{\"type\":\"isremoteserveralias\",\"id\":\"RemoteServerAlias.OrdersRemote\"},"
				+ "{\"type\":\"isldapdirectory\",\"id\":\"LDAPDirectoryName.ldap.//localhost/dc=orders\"}]}");
		assertTrue(report.contains("Deleted asset: RemoteServerAlias.OrdersRemote"), report);
		stopServer();

		start(b);
		assertTrue(invoke("Administrator:manage", "/invoke/wm.server.globalvariables:listGlobalVariables", null)
				.contains("{\"key\":\"orders.region\",\"value\":\"north\""));
		assertEquals("<html>orders</html>", invoke("orders:0rders!", "/orders", null));
		assertTrue(invoke("Administrator:manage", "/invoke/wm.server.jndi:getJNDIAliasData", null).contains("\"securityCredentials\":\"s3cret\""));
		String[][] kept = { { "jdbc/pool/Orders Pool.xml", "jdbc:derby:memory:orders;create=true" }, { "jdbc/function/ISCoreAudit.xml", "Orders Pool" },
				{ "users.cnf", "OrderTakers" }, { "acls.cnf", "OrdersAcl" }, { "jndi/jndi_OrdersJNDI.properties", "nsp\\://orders" },
				{ "jms.cnf", "OrdersJMS" }, { "proxy.cnf", "proxy.orders" }, { "server.cnf", "watt.net.proxySkipList=skip.orders" },
				{ "parsing.cnf", "123456" }, { "../packages/WmAssetPublisher/config/assetpublisher.cnf", "http://library.orders" },
				{ "quiesce.cnf", "OrdersQuiesce" }, { "security/keystore/keystore.cnf", "OrdersTrust" }, { "orders.p12", "" },
				{ "endpoints/CONSUMER/HTTP/OrdersEndpoint.xml", "wsuser" } };
		for (String[] file : kept)
			assertTrue(Files.readString(b.resolve("config").resolve(file[0]), StandardCharsets.ISO_8859_1).contains(file[1]), file[0]);
		assertTrue(Files.readString(b.resolve("config/security/keystore/keystore.cnf")).contains("OrdersKeys"));
		assertFalse(Files.readString(b.resolve("config/remote.cnf")).contains("OrdersRemote"));
		assertFalse(Files.readString(b.resolve("config/ldap.cnf")).contains("dc=orders"));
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
