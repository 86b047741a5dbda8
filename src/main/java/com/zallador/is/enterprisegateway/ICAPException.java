package com.zallador.is.enterprisegateway;

/**
 * The ICAP server answered a scan request with an error or with something that is not ICAP.
 */
public class ICAPException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Callers put the service, the status or the line received into the message.
	 */
	public ICAPException(String msg) {
		super(msg);
	}
}
