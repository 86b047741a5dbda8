/*
 * Handles the RPC/literal style and use: the constructor sets the style, and the payload is the
 * first element of the SOAP body, which serves as the implicit RPC wrapper.
 */
package com.wm.app.b2b.server.wss.coder;

import com.wm.app.b2b.server.soap.coder.CoderConstants;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;

/**
 * <code>AxiomRpcLitCoder.java</code>
 * 
 */
public class AxiomRpcLitCoder extends AxiomLiteralCoder {

	public AxiomRpcLitCoder() {

		this.styleAndUse = CoderConstants.STYLE_USE.rpc_literal;
	}

	/**
	 * @see AxiomLiteralCoder#getPayload(SOAPEnvelope)
	 * 
	 */
	protected OMElement getPayload(SOAPEnvelope soapEnvelope) throws AxiomCoderException {

		SOAPBody body = soapEnvelope.getBody();

		OMElement implicitRootElement = null;

		// If the envelope has no body, the payload is null.
		if (body != null) {

			implicitRootElement = body.getFirstElement();
		}
		return implicitRootElement;
	}
}
