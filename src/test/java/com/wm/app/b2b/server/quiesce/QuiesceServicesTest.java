package com.wm.app.b2b.server.quiesce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.wm.app.b2b.server.SubsystemHome;

/**
 * Quiesce mode entered and left on the server started from Main, through WmRoot's
 * wm.server.quiesce services on the quiesce port (a second WmRoot port, access "include").
 */
class QuiesceServicesTest {

	@RegisterExtension
	static final SubsystemHome.Running server = new SubsystemHome.Running();

	@Test
	void quiesceModeIsEnteredAndLeftThroughTheQuiescePort() throws Exception {
		Path home = server.home;
		int port = server.port;
		// A second free port for the quiesce listener.
		int qport = SubsystemHome.freePort();
		String key = "HTTPListener@" + qport;
		Path listeners = home.resolve("packages/WmRoot/config/listeners.cnf");
		// This relies on the exact closing text of the listeners record. It adds the new listener,
		// aliased QuiescePort, and a portAccess entry that lets only wm.server.quiesce through
		// that port.
		Files.writeString(listeners, Files.readString(listeners).replace("    </record>\n  </record>\n",
				"    </record>\n    <record name=\"" + key + "\" javaclass=\"com.wm.util.Values\">\n"
				+ "      <value name=\"key\">" + key + "</value>\n      <value name=\"factoryKey\">HTTP</value>\n"
				+ "      <value name=\"protocol\">HTTP</value>\n      <value name=\"port\">" + qport + "</value>\n"
				+ "      <value name=\"portAlias\">QuiescePort</value>\n      <value name=\"enabled\">true</value>\n"
				+ "      <value name=\"listenerType\">Regular</value>\n    </record>\n  </record>\n"
				+ "  <record name=\"portAccess\" javaclass=\"com.wm.util.Values\">\n"
				+ "    <record name=\"" + key + "\" javaclass=\"com.wm.util.Values\">\n"
				+ "      <value name=\"key\">" + key + "</value>\n      <value name=\"type\">include</value>\n"
				+ "      <array name=\"nodes\" type=\"value\" depth=\"1\">\n        <value>wm.server.quiesce</value>\n      </array>\n"
				+ "    </record>\n  </record>\n"));
		// quiesce.cnf ties quiesce mode to the listener by its alias.
		Files.writeString(home.resolve("config/quiesce.cnf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
				+ "  <value name=\"portAlias\">QuiescePort</value>\n</Values>\n");
		// Both files are written before start so the server reads them when it starts.
		server.start();

		HttpResponse<String> r = invoke(qport, "setQuiesceMode");
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("\"type\":\"Port\",\"status\":\"SUCCESS\""), r.body());
		// In quiesce mode the primary port does not answer at all, so the call fails with
		// IOException rather than an HTTP error.
		assertThrows(IOException.class, () -> invoke(port, "setActiveMode"));
		assertTrue(Files.readString(home.resolve("logs/server.log")).contains("QUIESCE"));

		// Leaving quiesce mode has to go through the quiesce port, since the primary port is
		// closed.
		assertEquals(200, invoke(qport, "setActiveMode").statusCode());
		// the primary port serves again
		assertEquals(200, invoke(port, "setActiveMode").statusCode());
	}

	private static HttpResponse<String> invoke(int port, String svc) throws Exception {
		// The 5 second connect timeout lets a closed port fail quickly; the 30 second timeout
		// bounds the service call.
		return HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()
				.send(HttpRequest.newBuilder(new URI("http://localhost:" + port + "/invoke/wm.server.quiesce:" + svc))
				.timeout(Duration.ofSeconds(30)).header("Accept", "application/json")
				.header("Authorization", SubsystemHome.basic("Administrator:manage"))
				.build(), HttpResponse.BodyHandlers.ofString());
	}
}
