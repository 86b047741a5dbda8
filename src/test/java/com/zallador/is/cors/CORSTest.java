package com.zallador.is.cors;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.MethodNotAllowedException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** CORS checks as Dispatch runs them: the request header is read from a socket, then CORSHandler decides. */
class CORSTest {
	static ServerSocket server;
	static final List<Socket> open = new ArrayList<>();

	@BeforeAll
	static void setUp() throws Exception {
		// The properties are set before initialize() so that the handler it sets up sees this
		// configuration.
		System.setProperty("watt.server.cors.enabled", "true");
		System.setProperty("watt.server.cors.allowedOrigins", "http://app.example, r:https://[a-z]+\\.trusted\\.test");
		System.setProperty("watt.server.cors.supportedMethods", "GET,POST");
		System.setProperty("watt.server.cors.supportedHeaders", "X-Token");
		System.setProperty("watt.server.cors.maxAge", "600");
		CORSHandler.initialize();
		// Port 0 lets the system pick a free port. Binding to loopback keeps the socket local.
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
	}

	@AfterAll
	static void tearDown() throws Exception {
		for (Socket s : open) s.close();
		server.close();
	}

	/** Sends the request head over a loopback socket and lets the server's HTTPState read it. */
	static HTTPState request(String head) throws Exception {
		Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
		open.add(client);
		OutputStream out = client.getOutputStream();
		out.write((head + "Host: localhost:5555\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		Socket accepted = server.accept();
		open.add(accepted);
		// Only one InvokeState is made per thread, and only when the thread has none.
		if (InvokeState.getCurrentState() == null) {
			new InvokeState(); // a request thread's state, as the server thread has one
		}
		HTTPState s = new HTTPState(accepted);
		s.readHeader();
		return s;
	}

	@Test
	void preflightFromAllowedOriginGetsAllowHeaders() throws Exception {
		assertTrue(CORSConfig.getInstance().isCorsEnabled());
		HTTPState s = request("OPTIONS /invoke/a:b HTTP/1.1\r\nOrigin: http://app.example\r\n"
				+ "Access-Control-Request-Method: POST\r\nAccess-Control-Request-Headers: X-Token\r\n");
		assertEquals(CORSType.PREFLIGHT, CORSType.retrieve(s));
		CORSHandler.getInstance().processRequest(s);
		assertEquals("http://app.example", s.getResponseHeader().getFieldValue("Access-Control-Allow-Origin"));
		assertEquals("600", s.getResponseHeader().getFieldValue("Access-Control-Max-Age"));
		assertEquals("X-Token", s.getResponseHeader().getFieldValue("Access-Control-Allow-Headers"));
		String methods = s.getResponseHeader().getFieldValue("Access-Control-Allow-Methods");
		// The methods are checked with contains, so their order in the header does not matter. PUT
		// is not configured, so it must not appear.
		assertTrue(methods.contains("POST") && methods.contains("GET") && !methods.contains("PUT"), methods);
	}

	@Test
	void originsMethodsAndHeadersOutsideTheRulesAreRefused() throws Exception {
		CORSHandler h = CORSHandler.getInstance();
		// an origin matching the r: pattern is allowed on an actual request
		HTTPState ok = request("GET /invoke/a:b HTTP/1.1\r\nOrigin: https://shop.trusted.test\r\n");
		assertEquals(CORSType.ACTUAL, CORSType.retrieve(ok));
		h.processRequest(ok);
		assertEquals("https://shop.trusted.test", ok.getResponseHeader().getFieldValue("Access-Control-Allow-Origin"));
		// the same origin as the host is no CORS request
		HTTPState same = request("GET /invoke/a:b HTTP/1.1\r\nOrigin: http://localhost:5555\r\n");
		assertEquals(CORSType.OTHER, CORSType.retrieve(same));
		// A request of type OTHER gets no CORS response headers at all.
		assertTrue(h.getCORSResponseHeaders(same).isEmpty());

		assertThrows(CORSException.class, () -> h.processRequest(
				request("GET /invoke/a:b HTTP/1.1\r\nOrigin: https://evil.trusted.test.other\r\n")));
		// PUT is not in supportedMethods, so the preflight fails with MethodNotAllowedException
		// rather than CORSException.
		assertThrows(MethodNotAllowedException.class, () -> h.processRequest(
				request("OPTIONS /x HTTP/1.1\r\nOrigin: http://app.example\r\nAccess-Control-Request-Method: PUT\r\n")));
		// X-Other is not supported, so the whole preflight is refused even though X-Token is
		// allowed.
		assertThrows(CORSException.class, () -> h.processRequest(
				request("OPTIONS /x HTTP/1.1\r\nOrigin: http://app.example\r\nAccess-Control-Request-Method: GET\r\n"
						+ "Access-Control-Request-Headers: X-Token, X-Other\r\n")));
	}
}
