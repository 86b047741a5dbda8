package com.zallador.is.apigateway;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.HTTPDispatch;
import java.io.IOException;
import org.junit.jupiter.api.Test;

/** The gateway's request processor hands the request to the ws handler and reports its failure. */
class GatewayRequestProcessorTest {

	@Test
	void aRequestTheWsHandlerFailsOnComesBackAsAFault() {
		HTTPDispatch.addHandler("ws", state -> {
			throw new IOException("connection reset");
		});
		assertTrue(new APIGRequestProcessorImpl().processRequest(new APIGState()).isFault());
	}
}
