package com.zallador.is.cors;

/**
 * This enum represents all the CORS headers.
 *
 */
public enum CORSHeaders {
	/**
	 * Header names as they appear on the wire; the first three are read from requests, the rest
	 * are written to responses.
	 */
	REQUEST_ORIGIN("Origin"),
	REQUEST_ACCESS_METHOD("Access-Control-Request-Method"),
	REQUEST_ACCESS_HEADERS("Access-Control-Request-Headers"),
	RESPONSE_ALLOW_ORIGIN("Access-Control-Allow-Origin"),
	RESPONSE_ALLOW_METHODS("Access-Control-Allow-Methods"),
	RESPONSE_ALLOW_HEADERS("Access-Control-Allow-Headers"),
	RESPONSE_ALLOW_CREDENTIALS("Access-Control-Allow-Credentials"),
	RESPONSE_MAX_AGE("Access-Control-Max-Age"),
	RESPONSE_EXPOSED_HEADERS("Access-Control-Expose-Headers");

	private String value;

	private CORSHeaders(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
