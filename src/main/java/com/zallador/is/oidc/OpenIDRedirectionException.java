/*
 * An exception that carries the parts of an HTTP response along with its message or cause: status
 * code, reason phrase, headers, body and content type. These fields start as null and are filled
 * after construction.
 */
package com.zallador.is.oidc;

import com.wm.app.b2b.server.ServiceException;

public class OpenIDRedirectionException extends ServiceException {
	private static final long serialVersionUID = 1L;
	
	private String statusCode;
	private String reasonPhrase;
	private String[][] headers;
	private String body;
	private String contentType;
	
	public OpenIDRedirectionException() {
		super();
	}

	public OpenIDRedirectionException(String s) {
		super(s);
	}

	public OpenIDRedirectionException(Throwable cause) {
		super(cause);
	}
	
	public String getStatusCode() {
		return statusCode;
	}

	/**
	 * Each setter returns this, so calls chain, e.g. new
	 * OpenIDRedirectionException(msg).setStatusCode("401").setReasonPhrase("Unauthorized").
	 */
	public OpenIDRedirectionException setStatusCode(String statusCode) {
		this.statusCode = statusCode;
		return this;
	}

	public String getReasonPhrase() {
		return reasonPhrase;
	}

	public OpenIDRedirectionException setReasonPhrase(String reasonPhrase) {
		this.reasonPhrase = reasonPhrase;
		return this;
	}

	public String[][] getHeaders() {
		return headers;
	}

	public OpenIDRedirectionException setHeaders(String[][] headers) {
		this.headers = headers;
		return this;
	}

	public String getBody() {
		return body;
	}

	public OpenIDRedirectionException setBody(String body) {
		this.body = body;
		return this;
	}

	public String getContentType() {
		return contentType;
	}

	public OpenIDRedirectionException setContentType(String contentType) {
		this.contentType = contentType;
		return this;
	}
}
