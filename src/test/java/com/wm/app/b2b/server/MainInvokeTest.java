package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the server as its command line does (Main -home . -port N, in a JVM of its own whose
 * working directory is a copy of the home template) with a package holding a Java service, and
 * invokes that service over the primary port.
 */
class MainInvokeTest {

	private static final String SVC = "invoketest.math:add";

	/**
	 * Adds a and b from the pipeline, or, for an XML body, from the a and b children of the
	 * document under "node". node is removed so it is left out of the answer. A missing a or b
	 * makes the service throw.
	 */
	private static final String SOURCE = "package invoketest;\n"
			+ "import com.wm.data.*;\n"
			+ "public final class math {\n"
			+ "  public static final void add(IData pipeline) {\n"
			+ "    IDataCursor c = pipeline.getCursor();\n"
			+ "    String a = IDataUtil.getString(c, \"a\"), b = IDataUtil.getString(c, \"b\");\n"
			+ "    Object node = IDataUtil.get(c, \"node\");\n"
			+ "    if (node instanceof org.w3c.dom.Document) {\n"
			+ "      org.w3c.dom.Element e = ((org.w3c.dom.Document) node).getDocumentElement();\n"
			+ "      a = text(e, \"a\"); b = text(e, \"b\");\n"
			+ "      IDataUtil.remove(c, \"node\");\n"
			+ "    }\n"
			+ "    IDataUtil.put(c, \"sum\", String.valueOf(Integer.parseInt(a.trim()) + Integer.parseInt(b.trim())));\n"
			+ "    c.destroy();\n"
			+ "  }\n"
			+ "  static String text(org.w3c.dom.Element e, String name) {\n"
			+ "    for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling())\n"
			+ "      if (name.equals(n.getNodeName())) {\n"
			+ "        StringBuilder s = new StringBuilder();\n"
			+ "        for (org.w3c.dom.Node t = n.getFirstChild(); t != null; t = t.getNextSibling())\n"
			+ "          s.append(t.getNodeValue());\n"
			+ "        return s.toString();\n"
			+ "      }\n"
			+ "    return null;\n"
			+ "  }\n"
			+ "}\n";

	@TempDir
	static Path dir;

	static Path home;
	static int port;
	static Process server;

	@BeforeAll
	static void startServer() throws Exception {
		home = dir.resolve("home");
		// The home is a copy of the template in its own subfolder, and it is the server's working
		// directory.
		SubsystemHome.copyTemplate(home);
		SubsystemHome.writePackage(home, "InvokeTest", "invoketest.math", SOURCE, "invoketest/math/add");
		// The port is picked before the start and handed to Main as -port.
		port = SubsystemHome.freePort();
		server = SubsystemHome.startMain(home, port);
	}

	@AfterAll
	static void stopServer() throws Exception {
		SubsystemHome.stopMain(server);
	}

	private static HttpResponse<String> invoke(String password, String query, String contentType, String body) throws Exception {
		// Always the Administrator user. Only the password varies.
		return SubsystemHome.invoke(port, "Administrator:" + password, SVC + query, contentType, body);
	}

	@Test
	void invokesAJavaServiceWithFormXmlAndJsonInput() throws Exception {
		// The query string fills the pipeline. The answer is JSON with sum 2 + 3 = 5.
		HttpResponse<String> r = invoke("manage", "?a=2&b=3", null, null);
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("\"sum\":\"5\""), r.body());

		r = invoke("manage", "", "application/x-www-form-urlencoded", "a=10&b=20");
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("\"sum\":\"30\""), r.body());

		r = invoke("manage", "", "application/json", "{\"a\":\"4\",\"b\":\"5\"}");
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("\"sum\":\"9\""), r.body());

		// An XML body reaches the service as a document under "node": 20 + 22 = 42.
		r = invoke("manage", "", "text/xml", "<add><a>20</a><b>22</b></add>");
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("\"sum\":\"42\""), r.body());
	}

	@Test
	void aFormIsReadInTheCharsetItsContentTypeNames() throws Exception {
		// %E9 is é in ISO-8859-1. In UTF-8 that byte alone is not a character, so the answer shows
		// which charset was used.
		HttpResponse<String> r = invoke("manage", "", "application/x-www-form-urlencoded; charset=ISO-8859-1", "a=1&b=2&name=caf%E9");
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("\"name\":\"caf\u00e9\""), r.body());

		// a quoted parameter before the charset
		r = invoke("manage", "", "application/x-www-form-urlencoded; note=\"a;b\"; charset=ISO-8859-1", "a=1&b=2&name=caf%E9");
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("\"name\":\"caf\u00e9\""), r.body());
	}

	@Test
	void aWrongPasswordGets401() throws Exception {
		assertEquals(401, invoke("wrong", "?a=1&b=1", null, null).statusCode());
	}
}
