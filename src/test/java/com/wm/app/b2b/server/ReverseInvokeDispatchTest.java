package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

import com.wm.util.Values;

/**
 * The reverse-invoke gateway passes the client's connection details on to the internal server in
 * fields of its own, on the copy of the client's request header that it forwards.
 */
class ReverseInvokeDispatchTest {

	@Test
	void theForwardedHeaderCarriesTheGatewaysOwnClientFieldsOnly() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
				Socket accepted = server.accept()) {
			// a request that already carries such fields, as one passed on by another hop does
			OutputStream out = client.getOutputStream();
			out.write(("GET /invoke/a:b HTTP/1.1\r\nHost: localhost\r\n$$$WebmReverseInvokeClientHost: elsewhere.test\r\n"
					+ "$$$WebmCertCount: 1\r\n$$$WebmCert-0: AAAA\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			if (InvokeState.getCurrentState() == null) {
				new InvokeState();
			}
			HTTPRevInvokeDispatch d = new HTTPRevInvokeDispatch(accepted, null, new Values(), null);
			// a client that presented no certificate
			d.gState = new HTTPState(accepted) {
				@Override
				public X509Certificate[] getCertificateChain() {
					return null;
				}
			};
			d.gState.readHeader();
			d.createHeaders(d.gState.getReqHdr());
			d.processSpecialHeaders(d.internalRequestHeader);
			assertEquals(accepted.getInetAddress().getHostAddress(),
					d.internalRequestHeader.getFieldValue("$$$WebmReverseInvokeClientHost"));
			assertNull(d.internalRequestHeader.getFieldValue("$$$WebmCertCount"));
		}
	}
}
