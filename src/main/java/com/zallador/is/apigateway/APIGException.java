package com.zallador.is.apigateway;

import com.wm.app.b2b.server.AccessException;

/**
 * This class is used to represent access exceptions.
 */
public class APIGException extends AccessException {

	/**
	 * Extends AccessException, so any code that catches AccessException also catches these gateway
	 * errors.
	 */
	private static final long serialVersionUID = 1L;

	public APIGException() {
		super();
	}

	public APIGException(Exception exception) {
		super(exception);
	}

	public APIGException(String message) {
		super(message);
	}

	/**
	 * The bundle forms pass the message class, message id and source id straight on to
	 * AccessException.
	 */
	public APIGException(Class bundle, String id, String sourceId, String parameter) {
		super(bundle, id, sourceId, parameter);
	}

	public APIGException(Class bundle, String id, String sourceId) {
		super(bundle, id, sourceId);
	}

	public APIGException(Class bundle, String id, String sourceId, Object[] messageArgs) {
		super(bundle, id, sourceId, messageArgs);
	}

}
