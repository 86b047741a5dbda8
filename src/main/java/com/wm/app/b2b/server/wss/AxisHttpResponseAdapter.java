/*
 * Presents an Integration Server HTTP response to Axis2 as an AxisHttpResponse and an
 * OutTransportInfo, sending body bytes to the wrapped response's stream and status codes into its
 * header.
 */
package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.HTTPResponse;
import com.wm.app.b2b.server.HTTPServerUtil;

import java.io.OutputStream;

import org.apache.axis2.transport.OutTransportInfo;
import org.apache.axis2.transport.http.server.AxisHttpResponse;

/**
 * Adapts the IS {@link HTTPResponse} class to conform the the operations of the
 * Axis {@link AxisHttpResponse} interface.
 */
public class AxisHttpResponseAdapter extends HttpMessageAdapter implements
        AxisHttpResponse, OutTransportInfo {

	HTTPResponse response;
	public AxisHttpResponseAdapter(HTTPResponse response) {
		super(response.getHeader());
		this.response = response;
	}

	public OutputStream getOutputStream() {
		return response.getOutputStream();
	}

	/**
	 * Sets only the status code and reason in the header, and nothing is written to the output
	 * stream here.
	 */
	public void sendError(int sc, String msg) {
		header.setResponse(sc, msg);
	}
	
	public void sendError (int sc) {
		// With no reason given, the recommended reason phrase is looked up from the code's decimal
		// text, as setStatus(int) also does.
		header.setResponse(sc,  HTTPServerUtil.getRecomendedReason(String.valueOf(sc)));
	}
	
	public void setContentType(String contentType) {
		response.setContentType(contentType);
	}

	public void setStatus(int sc) {
		header.setResponse(sc,  HTTPServerUtil.getRecomendedReason(String.valueOf(sc)));
	}
	
	public void setStatus (int sc, String responseMessage) {
		header.setResponse(sc, responseMessage);
	}
}
