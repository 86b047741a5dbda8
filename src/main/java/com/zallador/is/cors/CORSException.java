package com.zallador.is.cors;

import com.wm.app.b2b.server.AccessException;

/**
 * Thrown by CORSHandler with the localized text for a rejected host, origin or header.
 */
public class CORSException extends AccessException {

	private static final long serialVersionUID = 1L;


	public CORSException(String message) {
		super(message);
	}

}
