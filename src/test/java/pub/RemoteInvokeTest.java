package pub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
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
		SubsystemHome.copyTemplate(homeB);
		SubsystemHome.writePackage(homeB, "H13", "h13.math", SOURCE, "h13/math/add");
		portB = SubsystemHome.freePort();
		b = SubsystemHome.startMain(homeB, portB);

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
	}

	@AfterAll
	static void stopServers() throws Exception {
		SubsystemHome.stopMain(b);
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
		HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(new URI("http://localhost:" + portB
				+ "/invoke/pub.remote:invoke?$alias=serverB&$service=h13.math:add&a=1&b=2"))
				.header("Authorization", SubsystemHome.basic("Administrator:manage")).header("Accept", "application/json").build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(500, r.statusCode(), r.body());
		assertTrue(r.body().contains("license restrictions"), r.body());
	}
}
