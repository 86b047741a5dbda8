/*
 * Document/literal coder whose one job is to locate the payload node inside a SOAP body for the
 * decoding path in LiteralCoder. For a provider-side coder, unless it is WSDL-first from a WSDL
 * not generated by IS, the payload becomes the first element child of the body. The qualified name
 * of that element is stored as the root element name, which later wraps the encoded response.
 * Consumer-side and other WSDL-first coders get the body node itself.
 */
package com.wm.app.b2b.server.soap.coder;

import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.soap.coder.SoapCoderRuntimeException;
import com.wm.soap.coder.resources.SoapCoderRuntimeExceptionBundle;
import com.wm.util.LocalizedException;
import com.wm.util.Name;
import com.wm.util.QName;

/**
 * DocLitCoder handles encoding/decoding of document/literal SOAP messages.
 *
 */

public class DocLitCoder extends LiteralCoder
{
    /**
     * Inits a document literal coder.
     *
     * @param   protocol
     *          protocol to be used. SOAP1.1 or SOAP1.2
     *
     */
    public DocLitCoder(String protocol)
    {
        // Fixes the style as document_literal, so error messages from this coder show
        // "Document/Literal".
        super(STYLE_USE.document_literal, protocol);
    }

    /**
     * Returns payload for document literal soap message.
     *
     * @param   message
     *          SOAP message.
     *
     * @return  payload node.
     *
     */
    public Node getPayload(SOAPMessage message)
    {
        Node payload = null;
        try {
            payload = message.getBodyNode();
            // A missing body is not an error here; LiteralCoder.decode turns the null payload into
            // an empty IData.
            if(payload==null)
                return null;
        } catch(Exception e) {
            throw new SoapCoderRuntimeException(
                    new LocalizedException(SOAP_CODER_RUNTIME_EXCEPTION_BUNDLE_CLASS, SoapCoderRuntimeExceptionBundle.NO_SOAP_BODY, e,
                    new Object[] { SOAP_CODER_NAMES[type.ordinal()] }, null) );
        }

        // resolve the first payload element. (In the case of doc-lit)
        if(isProviderSideCoder() && (!isWsdlFirstProvider() || isWsdlFirstProviderCreatedFromISGeneratedWSDL())) {
            // Runs only for provider-side coders that are not WSDL-first, or are WSDL-first from
            // an IS-generated WSDL; in all other cases the body node is returned unchanged and the
            // root element name is left as it was.
            try{
                Node child = payload.getFirstChildWm();
                // Skips non-element children, such as whitespace text between the body tag and the
                // first element. For a body containing a text node followed by <ns:getQuote
                // xmlns:ns="urn:x">, the loop stops at getQuote.
                while (child!=null && !(child instanceof ElementNode))
                    child = child.getNextSiblingWm();
                if (child instanceof ElementNode)
                    payload = child;
                else
                    payload = null;
            }
            catch(WMDocumentException e) {
                throw new SoapCoderRuntimeException(
                        new LocalizedException(SOAP_CODER_RUNTIME_EXCEPTION_BUNDLE_CLASS, SoapCoderRuntimeExceptionBundle.NO_SOAPMSG_TO_ISDOC, e,
                        new Object[] { SOAP_CODER_NAMES[type.ordinal()] }, null) );
            }
            // set the root element qname.
            String recordname = null;
            String namespaceURI = null;
            if(payload!=null) {
                namespaceURI = payload.getNamespaceURI();
                recordname = payload.getLocalName();
            }
            else {
                // With no payload element, an empty namespace and local name are used so that a
                // root element name is still set.
                namespaceURI = "";
                recordname = "";
            }
            // This stored name is shared coder state. LiteralCoder.encodeElement reads it to wrap
            // the response, so decoding a request determines the response root. In the getQuote
            // example the name is QName(urn:x, getQuote).
            setRootElementName(QName.create(Name.create(namespaceURI), Name.create(recordname)));
        }
        
        return payload;
    }
}
