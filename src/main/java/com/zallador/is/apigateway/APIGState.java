package com.zallador.is.apigateway;

import com.wm.app.b2b.server.APIGRequestDispatch;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.net.HttpHeader;

import java.io.InputStream;
import java.net.URL;

/**
 * Mutable carrier passed to and returned from APIGRequestProcessor.processRequest. Every field
 * starts null, and the fault flag starts false, until a setter fills it.
 */
public class APIGState {

	private InputStream request;
	private InputStream response;
	private HttpHeader reqHeader;
	private HttpHeader respHeader;
	private URL reqURI;
	/**
	 * Unlike the other fields, these two are package-private, so classes in this package can reach
	 * them without the accessors.
	 */
	ProtocolState pState = null;
	APIGRequestDispatch _instance = null;
	private boolean _isFault = false;

	public InputStream getRequest() {
		return request;
	}

	public void setRequest(InputStream reqIn) {
		request = reqIn;
	}

	public InputStream getResponse() {
		return response;
	}

	public void setResponse(InputStream respOut) {
		this.response = respOut;
	}

	public HttpHeader getReqHeader() {
		return reqHeader;
	}

	public void setReqHeader(HttpHeader reqHeader) {
		this.reqHeader = reqHeader;
	}

	public HttpHeader getRespHeader() {
		return respHeader;
	}

	public void setRespHeader(HttpHeader respHeader) {
		this.respHeader = respHeader;
	}

	public URL getReqURI() {
		return reqURI;
	}

	public void setReqURI(URL reqURI) {
		this.reqURI = reqURI;
	}

	public ProtocolState getProtocolState() {
		return pState;
	}

	public void setProtocolState(ProtocolState pState) {
		this.pState = pState;
	}

	public boolean isFault() {
		return _isFault;
	}

	public void setFault(boolean _isFault) {
		this._isFault = _isFault;
	}

	public APIGRequestDispatch getAPIGReqDispatchInstance() {
		return _instance;
	}

	public void setAPIGReqDispatchInstance(APIGRequestDispatch _instance) {
		this._instance = _instance;
	}

}
