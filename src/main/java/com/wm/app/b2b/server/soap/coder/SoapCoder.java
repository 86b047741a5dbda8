package com.wm.app.b2b.server.soap.coder;

import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.soap.coder.SoapCoderRuntimeException;
import com.wm.util.Name;
import com.wm.util.QName;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The RPC/Encoded coder (SOAP 1.1 only). It lays out the call like the RPC/Literal coder -
 * the first body element is the call or response wrapper, its children the parameters - and
 * marks the wrapper with the SOAP encoding style. A legacy call (the IS 4.x style of RPC
 * client) reads parameters by their local names, dropping namespace prefixes.
 */
public class SoapCoder extends RpcLitCoder {

    /** SOAP 1.1 envelope namespace. */
    public static final String SOAP_ENV_URI = "http://schemas.xmlsoap.org/soap/envelope/";
    /** SOAP 1.1 encoding style. */
    public static final String SOAP_ENCODING_URI = "http://schemas.xmlsoap.org/soap/encoding/";

    private boolean legacyCall = true;
    private boolean useUTF8 = false;
    private Name aURI;

    public SoapCoder() {
        super("SOAP 1.1 Protocol");
        // Overrides the kind set in the RPC/Literal constructor; everything else about the layout
        // is inherited.
        this.type = STYLE_USE.rpc_encoded;
    }

    /** Sets the call or response element (null: none). */
    public void setRoot(QName root) {
        setRootElementName(root);
    }

    /** Sets the namespace URI of the call (the namespace of the root element). */
    public void setAURI(Name uri) {
        this.aURI = uri;
    }

    public Name getAURI() {
        return aURI;
    }

    /** With true, messages are written in UTF-8 whatever encoding was set before. */
    public void setUseUTF8(boolean use) {
        this.useUTF8 = use;
        // Passing false leaves the current encoding as it is; it does not restore the encoding
        // used before UTF-8.
        if (use)
            setEncoding("UTF-8");
    }

    public boolean isUseUTF8() {
        return useUTF8;
    }

    public void setLegacyCall(boolean isLegacyCall) {
        this.legacyCall = isLegacyCall;
    }

    public boolean isLegacyCall() {
        return legacyCall;
    }

    /** Encodes like RPC/Literal and marks the call element with the SOAP encoding style. */
    public SOAPMessage encode(IData document, NSRecord record) throws SoapCoderRuntimeException {
        SOAPMessage msg = super.encode(document, record);
        Node payload = getPayload(msg);
        // Only an element payload gets encodingStyle; any other payload is sent without the
        // marker.
        if (payload instanceof ElementNode)
            ((ElementNode) payload).setAttributeNS(SOAP_ENV_URI, "SOAP-ENV:encodingStyle", SOAP_ENCODING_URI);
        return msg;
    }

    /**
     * Writes the whole response envelope for the data to the stream, the parameters inside the
     * root element (the call's response element) in the namespace given.
     */
    public void encode(OutputStream os, IData data, NSRecord record, QName rootElement, Name targetNamespace)
            throws IOException, SoapCoderRuntimeException {
        setRootElementName(rootElement);
        // A null namespace keeps the call namespace set earlier.
        if (targetNamespace != null)
            setAURI(targetNamespace);
        try {
            encode(data, record).writeTo(os);
        } catch (javax.xml.soap.SOAPException e) {
            // SAAJ failures while writing surface as IOException, with the SOAPException kept as
            // the cause.
            throw new IOException(e.getMessage(), e);
        }
    }

    public void encode(OutputStream os, IData data, NSRecord inputRecord, NSRecord outputRecord, QName rootElement,
            Name targetNamespace) throws IOException, SoapCoderRuntimeException {
        // The input record plays no part: the response is shaped by the output record alone.
        encode(os, data, outputRecord, rootElement, targetNamespace);
    }

    public IData decode(SOAPMessage message, NSRecord record) throws SoapCoderRuntimeException {
        IData out = super.decode(message, record);
        // Only top-level keys lose their prefixes; nested documents keep the names they were
        // decoded with.
        return legacyCall ? localKeys(out) : out;
    }

    public IData decodeHeaderElement(ElementNode soapElem, NSRecord record) throws SoapCoderRuntimeException {
        IData out = super.decodeHeaderElement(soapElem, record);
        return legacyCall ? localKeys(out) : out;
    }

    /** The data with the namespace prefixes of its top-level element keys removed. */
    private static IData localKeys(IData data) {
        if (data == null)
            return null;
        // A new document is built, so the decoded one is left unchanged.
        IData out = IDataFactory.create();
        IDataCursor in = data.getCursor();
        IDataCursor oc = out.getCursor();
        try {
            for (boolean ok = in.first(); ok; ok = in.next()) {
                String key = in.getKey();
                // Attribute ("@") and "*" keys keep their prefix, so "@xmlns:ns1" stays a
                // declaration key.
                if (key != null && !key.startsWith("@") && !key.startsWith("*")) {
                    int colon = key.indexOf(':');
                    // "ns1:amount" becomes "amount". "a:x" and "b:x" both become "x", and both
                    // entries are kept in their order.
                    if (colon >= 0)
                        key = key.substring(colon + 1);
                }
                oc.insertAfter(key, in.getValue());
            }
        } finally {
            in.destroy();
            oc.destroy();
        }
        return out;
    }
}
