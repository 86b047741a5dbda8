package pub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.SubsystemHome;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * Remote invoke. Server B is started from Main, as MainInvokeTest starts a server, with a
 * Java service. Server A, on a home whose config/remote.cnf names B as an alias, runs in this JVM
 * and calls what pub.remote:invoke calls once remote invoke is licensed: B's service runs over
 * B's wm-message directive and its result, or its error, comes back. Without a key
 * pub.remote:invoke refuses, as B shows.
 */
class RemoteInvokeTest {

	private static final String SOURCE = "package remotetest;\n"
			+ "import com.wm.data.*;\n"
			+ "public final class math {\n"
			+ "  public static final void add(IData pipeline) {\n"
			+ "    IDataCursor c = pipeline.getCursor();\n"
			+ "    int a = Integer.parseInt(IDataUtil.getString(c, \"a\")), b = Integer.parseInt(IDataUtil.getString(c, \"b\"));\n"
			+ "    IDataUtil.put(c, \"sum\", String.valueOf(a + b));\n"
			+ "    c.destroy();\n"
			+ "  }\n"
			+ "  public static final void open(IData pipeline) throws Exception {\n"
			+ "    java.lang.reflect.Method m = com.wm.app.b2b.server.HTTPListener.class.getDeclaredMethod(\"startLicensed\");\n"
			+ "    m.setAccessible(true);\n"
			+ "    IDataCursor c = pipeline.getCursor();\n"
			+ "    for (String key : IDataUtil.getString(c, \"keys\").split(\",\")) m.invoke(com.wm.app.b2b.server.ListenerAdmin.getListener(key));\n"
			+ "    c.destroy();\n"
			+ "  }\n"
			+ "}\n";

	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n<Values version=\"2.0\">\n";

	@TempDir
	static Path dir;

	@RegisterExtension
	static final SubsystemHome.Running b = new SubsystemHome.Running();
	@RegisterExtension
	static final SubsystemHome.Running g = new SubsystemHome.Running();

	static int registration, external;

	/** Adds reverse-invoke ports to the WmRoot listeners of the home. */
	static void listeners(Path home, String... records) throws Exception {
		Path cnf = home.resolve("packages/WmRoot/config/listeners.cnf");
		StringBuilder r = new StringBuilder();
		for (String rec : records) {
			String[] v = rec.split(",");
			r.append("    <record name=\"").append(v[0]).append("\" javaclass=\"com.wm.util.Values\">\n      <value name=\"key\">").append(v[0])
					.append("</value>\n      <value name=\"pkg\">WmRoot</value>\n      <value name=\"factoryKey\">HTTP</value>\n"
							+ "      <value name=\"enabled\">true</value>\n");
			for (int i = 1; i < v.length; i += 2)
				r.append("      <value name=\"").append(v[i]).append("\">").append(v[i + 1]).append("</value>\n");
			r.append("    </record>\n");
		}
		Files.writeString(cnf, Files.readString(cnf).replace("  </record>\n</Values>", r + "  </record>\n</Values>"));
	}

	@BeforeAll
	static void startServers() throws Exception {
		SubsystemHome.writePackage(b.home, "RemoteTest", "remotetest.math", SOURCE, "remotetest/math/add", "remotetest/math/open");
		registration = SubsystemHome.freePort();
		external = SubsystemHome.freePort();
		listeners(b.home, "Int,listenerType,regularinternal,port," + registration + ",remoteHost,localhost,user,Administrator,password,manage");
		b.start();
		SubsystemHome.writePackage(g.home, "RemoteTest", "remotetest.math", SOURCE, "remotetest/math/open");
		listeners(g.home, "Reg,listenerType,registration,port," + registration + ",registrationTimeout,200",
				"Ext,listenerType,revinvoke,port," + external + ",internalPort," + registration);
		g.start();

		File homeA = SubsystemHome.install(dir.resolve("a").toFile());
		Files.writeString(homeA.toPath().resolve("config/remote.cnf"), HEAD
				+ "  <record name=\"serverB\" javaclass=\"com.wm.util.Values\">\n"
				+ "    <value name=\"host\">localhost</value>\n    <value name=\"port\">" + b.port + "</value>\n"
				+ "    <value name=\"user\">Administrator</value>\n    <value name=\"pass\">manage</value>\n"
				+ "  </record>\n</Values>\n");
		SubsystemHome.boot(homeA);
		UserManager.init();
		InvokeState.setCurrentState(new InvokeState());
		InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
	}

	/**
	 * Reverse invoke: the ports stay shut without an Enterprise Gateway key; opened as
	 * the server opens them once it is licensed, B registers at the gateway's registration port,
	 * and a request to the gateway's revinvoke port is answered by B's service.
	 */
	@Test
	void aRequestToTheGatewaysRevinvokePortIsAnsweredByTheRegisteredInternalServer() throws Exception {
		assertThrows(ConnectException.class, () -> new Socket("localhost", external).close());
		assertEquals(200, SubsystemHome.invoke(g.port, "Administrator:manage", "remotetest.math:open?keys=Reg,Ext", null, null).statusCode());
		assertEquals(200, SubsystemHome.invoke(b.port, "Administrator:manage", "remotetest.math:open?keys=Int", null, null).statusCode());
		HttpResponse<String> r = null;
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && (r == null || r.statusCode() != 200);) {
			Thread.sleep(300);
			r = SubsystemHome.invoke(external, "Administrator:manage", "remotetest.math:add?a=1&b=2", null, null);
		}
		assertTrue(r.body().contains("\"sum\":\"3\""), r.body());
	}

	@Test
	void aServiceOfTheRemoteServerRunsThroughItsAlias() throws Exception {
		IData pipe = IDataFactory.create(new Object[][] { { "$alias", "serverB" }, { "$service", "remotetest.math:add" },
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
		HttpResponse<String> r = SubsystemHome.invoke(b.port, "Administrator:manage",
				"pub.remote:invoke?$alias=serverB&$service=remotetest.math:add&a=1&b=2", null, null);
		assertEquals(500, r.statusCode(), r.body());
		assertTrue(r.body().contains("license restrictions"), r.body());
	}
}
