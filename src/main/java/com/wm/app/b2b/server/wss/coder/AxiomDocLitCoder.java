/*
 * A document/literal coder. Its payload is the SOAP body, or the body's first child element when
 * the coder acts as a provider that is not WSDL-first, or as a WSDL-first provider built from
 * server-generated WSDL.
 */
package com.wm.app.b2b.server.wss.coder;

import com.wm.app.b2b.server.soap.coder.CoderConstants;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;

public class AxiomDocLitCoder extends AxiomLiteralCoder {

	public AxiomDocLitCoder () {
		super();
		styleAndUse = CoderConstants.STYLE_USE.document_literal;
	}
	
	@Override
	protected OMElement getPayload(SOAPEnvelope soapEnvelope) throws AxiomCoderException {
		OMElement payload = soapEnvelope.getBody();
		if (payload == null)
			return null;
		
		if (context.isProvider() && 
				((! context.isWSDLFirstProvider()) || context.isWsdlFirstProviderCreatedFromISGeneratedWSDL()))
			payload = payload.getFirstElement();
		
		return payload;
	}
}
