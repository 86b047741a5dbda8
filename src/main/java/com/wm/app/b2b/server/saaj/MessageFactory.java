/*
 * Builds SOAP messages from three per-factory settings: the protocol, whether SOAP data is
 * validated, and whether an empty header is added. Each newInstance overload funnels into the
 * three-argument one, which sets all three, and both createMessage methods pass them to the
 * SOAPMessage constructor, turning server SOAP exceptions into javax.xml.soap ones. Two server
 * properties supply defaults: one for the protocol used by the overloads without a protocol, one
 * for the empty-header choice when none is given.
 */
package com.wm.app.b2b.server.saaj;

import com.wm.util.Config;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.soap.MimeHeaders;

/**
 * An implementation of a SOAP Message factory
 * 
 * @see SAAJResult
 * @see SAAJMetaFactory
 */
public class MessageFactory extends javax.xml.soap.MessageFactory implements SOAPConstants {
	public static String defaultSOAPProtocol = "SOAP 1.1 Protocol";
	private String _protocol = defaultSOAPProtocol;
	private static String addEmptyHeaderWattPropValue = Config.getProperty("true", "watt.server.SOAP.addEmptyHeader");
	private boolean _validateSOAPData = true;

	public boolean isValidateSOAPData() {
		return _validateSOAPData;
	}

	public void setValidateSOAPData(boolean validateSOAPData) {
		_validateSOAPData = validateSOAPData;
	}

	static {
		// Static initializers run in textual order, so this replaces the literal above before any
		// factory is created and before any instance copies it into _protocol.
		defaultSOAPProtocol = Config.getProperty("SOAP 1.1 Protocol", "watt.server.SOAP.defaultProtocol");
	}

	/**
	 * Contains the isAddEmptyHeader property value
	 * 
	 * @see #setAddEmptyHeader(String)
	 */
	private boolean _addEmptyHeader = true;

	public boolean isAddEmptyHeader() {
		return _addEmptyHeader;
	}

	public void setAddEmptyHeader(String addEmptyHeader) {
		// A null or blank argument falls back to the watt.server.SOAP.addEmptyHeader value, which
		// is read once at class load.
		if (addEmptyHeader == null || addEmptyHeader.trim().length() == 0) {
			addEmptyHeader = MessageFactory.addEmptyHeaderWattPropValue;
		}
		// Only the exact string "false" changes the flag. "FALSE", "no" or "true" leave it at its
		// current value, which is true for a new factory.
		if ("false".equals(addEmptyHeader)) {
			this._addEmptyHeader = new Boolean(addEmptyHeader).booleanValue();
		}
	}

	public javax.xml.soap.SOAPMessage createMessage() throws javax.xml.soap.SOAPException {
		try {
			// Null headers and a null stream give a new, empty message in this factory's protocol.
			SOAPMessage message = new SOAPMessage(null /* MimeHeaders */, null /* InputStream */, _protocol,
					this._validateSOAPData, this._addEmptyHeader);
			return message;
		} catch (com.wm.app.b2b.server.SOAPException soape) {
			throw new javax.xml.soap.SOAPException(soape);
		}
	}

	public javax.xml.soap.SOAPMessage createMessage(MimeHeaders headers, InputStream is)
			throws javax.xml.soap.SOAPException, IOException {
		try {
			return new SOAPMessage(headers, is, _protocol, this._validateSOAPData, this._addEmptyHeader);
		} catch (com.wm.app.b2b.server.SOAPException soape) {
			// When the server exception wraps a cause, that cause is wrapped instead, so callers
			// see the underlying error rather than the server wrapper.
			if (soape != null && soape.getCause() != null)
				throw new javax.xml.soap.SOAPException(soape.getCause());

			throw new javax.xml.soap.SOAPException(soape);

		}
	}

	private void setProtocol(String protocol) {
		this._protocol = protocol;
	}

	// START Method for getting an instance of the factory.
	public static javax.xml.soap.MessageFactory newInstance() {
		return newInstance(MessageFactory.defaultSOAPProtocol, null);
	}

	public static javax.xml.soap.MessageFactory newInstance(String protocol) {
		return newInstance(protocol, null);
	}

	public static javax.xml.soap.MessageFactory newInstance(String protocol, String addEmptyHeader) {
		return newInstance(protocol, addEmptyHeader, true);
	}

	public static javax.xml.soap.MessageFactory newInstance(boolean validateSOAPData) {
		return newInstance(MessageFactory.defaultSOAPProtocol, null, validateSOAPData);
	}

	public static javax.xml.soap.MessageFactory newInstance(String protocol, boolean validateSOAPData) {
		return newInstance(protocol, null, validateSOAPData);
	}

	public static javax.xml.soap.MessageFactory newInstance(String protocol, String addEmptyHeader,
			boolean validateSOAPData) {
		// The protocol is stored as given, without any check. Because setProtocol is private, it
		// stays fixed for the life of the factory.
		MessageFactory factory = new MessageFactory();
		factory.setValidateSOAPData(validateSOAPData);
		factory.setAddEmptyHeader(addEmptyHeader);
		factory.setProtocol(protocol);
		return factory;
	}
	// END Method for getting an instance of the factory
}
