package com.zallador.is.apigateway;

import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.HTTPDispatch;
import com.wm.app.b2b.server.HTTPHandler;

import java.io.IOException;

/**
 * Request processor that registers itself with the APIGHandler on creation
 * and hands requests to the "ws" HTTP handler.
 */
public class APIGRequestProcessorImpl implements APIGRequestProcessor {
	public APIGRequestProcessorImpl() {
		// Constructing an instance registers it, replacing any processor registered earlier.
		com.zallador.is.apigateway.APIGHandler apiGHandler = com.zallador.is.apigateway.APIGHandler.getInstance();
		apiGHandler.registerReqProcessor(this);
	}

	@Override
	public com.zallador.is.apigateway.APIGState processRequest(
			com.zallador.is.apigateway.APIGState apiGatewayState) {
		HTTPHandler handler = HTTPDispatch.getHandler("ws");
		try {
			// Only the protocol state is passed on; the other fields of the state are not read
			// here.
			handler.process(apiGatewayState.getProtocolState());
		} catch (AccessException e) {
			e.printStackTrace();
			apiGatewayState.setFault(true);
		} catch (IOException e) {
			e.printStackTrace();
			apiGatewayState.setFault(true);
		}
		// The same state object is returned whether the handler succeeded or threw; a throw sets
		// its fault flag.
		return apiGatewayState;
	}

	@Override
	public boolean isMediatorRequest(String reqURL) {
		// Every URL is claimed as a mediator request.
		return true;
	}

	public static void main(String[] args) {

	}

}
