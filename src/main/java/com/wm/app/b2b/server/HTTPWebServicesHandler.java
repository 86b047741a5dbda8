/*
 * Handles each request by passing the protocol state to a new WebServicesProcessImpl and returning
 * its result.
 */
package com.wm.app.b2b.server;

import java.io.IOException;

public class HTTPWebServicesHandler implements HTTPHandler {

	@Override
	public boolean process(ProtocolState state) throws IOException, AccessException {

		WebServicesProcessImpl handler = new WebServicesProcessImpl();
		
		return handler.process(state);
		
		
		
	}

}
