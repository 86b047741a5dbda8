package com.zallador.is.enterprisegateway.framework;

import java.io.IOException;

/**
 * Thrown while a request body is read when it grows past the size a message size filter allows;
 * the request is then refused and its connection closed.
 */
public class MessageSizeLimitException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * As an IOException it can be thrown from stream read methods.
	 */
	public MessageSizeLimitException(String msg) {
		super(msg);
	}
}
