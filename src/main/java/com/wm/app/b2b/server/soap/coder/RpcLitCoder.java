/*
 * Takes the payload of an rpc/literal SOAP message as the first child element of its body; the
 * constructor fixes the style/use passed to LiteralCoder. Any exception while reading the body
 * becomes a SoapCoderRuntimeException reporting NO_SOAP_BODY.
 */
package com.wm.app.b2b.server.soap.coder;

import com.wm.app.b2b.server.saaj.SOAPBody;
import com.wm.app.b2b.server.saaj.SOAPBodyElement;
import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.lang.xml.Node;
import com.wm.soap.coder.SoapCoderRuntimeException;
import com.wm.soap.coder.resources.SoapCoderRuntimeExceptionBundle;
import com.wm.util.LocalizedException;

import java.util.Iterator;
import java.util.Map;

/**
 * Coder implementation for SOAP messages using rpc/literal style/use.
 */
public class RpcLitCoder extends LiteralCoder {

    public RpcLitCoder(String protocol) {
        super(CoderConstants.STYLE_USE.rpc_literal, protocol);
    }

    public Node getPayload(SOAPMessage p_msg) {
        SOAPBody body = null;
        SOAPBodyElement bodyElm = null;

        try {
            body = (SOAPBody) p_msg.getBodyNode();
            Iterator kids = body.getChildElements();

            // The first child element of the body is taken as the payload.
            if (kids.hasNext()) {
                // The child iterator yields Map.Entry items whose value is the body element, so
                // both casts depend on that shape.
                Map.Entry entry = (Map.Entry)kids.next();
                bodyElm = (SOAPBodyElement)entry.getValue();
            }
        }
        catch (Exception e) {
            // The message names the coder, looked up by the ordinal of its style/use.
            throw new SoapCoderRuntimeException(new LocalizedException(
                    "com.wm.soap.coder.resources.SoapCoderRuntimeExceptionBundle",
                    SoapCoderRuntimeExceptionBundle.NO_SOAP_BODY,
                    e,
                    new Object[] {CoderConstants.SOAP_CODER_NAMES[type.ordinal()]},
                    null));
        }

        // This is still null when the body has no child elements.
        return bodyElm;
    }
}
