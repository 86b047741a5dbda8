package com.webmethods.ws.security.helpers;

import com.webmethods.fabric.agent.FabricMessageContext;
import com.webmethods.ws.security.SecurityException;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

/**
 * Stand-in for the WS-Security library's callback, which the server implements, turning its
 * SOAP messages into DOM documents and back.
 */
public interface SOAPMessageHelper {

	Document SOAPMessageToDocument(SOAPMessage soapMessage);

	SOAPMessage documentToSOAPMessage(SOAPMessage origSoapMessage, Document document, FabricMessageContext context)
			throws SecurityException;
}
