/*
 * The exception the Axiom SOAP coders throw when encoding, decoding or building an envelope fails.
 * Every constructor hands its arguments unchanged to ServerException, including the forms that
 * take a resource bundle class, a message key, a source id, and message data or a cause.
 */
package com.wm.app.b2b.server.wss.coder;

import com.wm.util.ServerException;

public class AxiomCoderException extends ServerException {
	
	public AxiomCoderException() { super(); }
	public AxiomCoderException(Throwable e) { super(e); }
	public AxiomCoderException(String s) { super(s); }
	public AxiomCoderException(@SuppressWarnings("rawtypes") Class bundleClass, String bundleKey, String sourceId, String data) {
		super(bundleClass, bundleKey, sourceId, data);
	}
	public AxiomCoderException(@SuppressWarnings("rawtypes") Class bundleClass, String bundleKey, String sourceId) {
		super(bundleClass, bundleKey, sourceId);
	}
	public AxiomCoderException(@SuppressWarnings("rawtypes") Class bundleClass, String bundleKey, String sourceId, Object[] data) {
		super(bundleClass, bundleKey, sourceId, data);
	}
	public AxiomCoderException(@SuppressWarnings("rawtypes") Class bundleClass, String bundleKey, String sourceId, Throwable e, Object[] data) {
		super(bundleClass, bundleKey, sourceId, e, data);
	}
}
