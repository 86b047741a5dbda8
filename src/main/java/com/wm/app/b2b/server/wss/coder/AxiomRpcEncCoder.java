/*
 * Bridges the Axiom-based coder API to a legacy RPC/encoded SoapCoder. Encoding runs IData through
 * the legacy coder and converts the result into an Axiom envelope or element, while decoding
 * converts Axiom objects to the IS XML form before handing them to the legacy coder. Every public
 * method obtains that coder through getLegacyCoder, which first copies the current context
 * settings onto one shared instance. The context must therefore be set before any encode or decode
 * call.
 */
package com.wm.app.b2b.server.wss.coder;

import com.wm.app.b2b.server.soap.coder.CoderConstants;
import com.wm.app.b2b.server.soap.coder.SoapCoder;
import com.wm.app.b2b.server.soap.coder.SoapCoderFactory;
import com.wm.app.b2b.server.wss.WSStackUtils;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.xml.ElementNode;
import com.wm.soap.coder.resources.SoapCoderRuntimeExceptionBundle;
import com.wm.util.Name;
import com.wm.util.QName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.soap.SOAPEnvelope;

/**
 * <code>AxiomRpcEncCoder.java</code>
 *
 */
public class AxiomRpcEncCoder extends AxiomSoapCoder {

	/**
	 * One legacy coder instance, created with the rpc_encoded style, is reused by every call and
	 * reconfigured from the context each time.
	 */
	private SoapCoder legacyRPCEncodedCoder = null;

	public AxiomRpcEncCoder() {

		legacyRPCEncodedCoder = (SoapCoder) SoapCoderFactory.create(CoderConstants.STYLE_USE.rpc_encoded);
		legacyRPCEncodedCoder.setLegacyCall(false);
	}

	/**
	 * @see AxiomSoapCoder#encodeSOAPEnvelope(IData, NSRecord)
	 * 
	 */
	public SOAPEnvelope encodeSOAPEnvelope(IData data, NSRecord rootSoapMessageSignature) throws AxiomCoderException {

		// Both arguments are required, and the error message picks the coder's display name by
		// using the rpc_encoded ordinal as an index into SOAP_CODER_NAMES.
		if (data == null || rootSoapMessageSignature == null) {

			throw new AxiomCoderException(SoapCoderRuntimeExceptionBundle.class,
					SoapCoderRuntimeExceptionBundle.ILLEGAL_INPUT_PARAMETER_VALUE, null,
					new Object[] { CoderConstants.SOAP_CODER_NAMES[CoderConstants.STYLE_USE.rpc_encoded.ordinal()] });
		}

		// The legacy coder encodes against both the context's body input record and the root
		// signature, and its output is then wrapped as an Axis envelope.
		return WSStackUtils.createAxisSoapEnvelope(getLegacyCoder().encode(data,
		    super.getAxiomSoapCoderContext().getInputRecord(), rootSoapMessageSignature));
	}

	/**
	 * @see AxiomSoapCoder#encodeOMElement(IData, NSRecord)
	 * 
	 */
	public Iterator<OMNode> encodeOMElement(IData data, NSRecord elementRecordSignature) throws AxiomCoderException {

		// Null data is not an error here; it falls through to an empty iterator.
		if (data != null) {

			ElementNode encodedISNode = getLegacyCoder().encodeHeaderElement(data, elementRecordSignature);

			// These declarations give the element its own bindings for the envelope, encoding and
			// schema prefixes, so they remain in scope once it is converted on its own, outside an
			// envelope.
			encodedISNode.assignNamespaceDecl(Name.create("SOAP-ENV"),
			    Name.create("http://schemas.xmlsoap.org/soap/envelope/"));
			encodedISNode.assignNamespaceDecl(Name.create("SOAP-ENC"),
			    Name.create("http://schemas.xmlsoap.org/soap/encoding/"));
			encodedISNode.assignNamespaceDecl(Name.create("xsd"),
			    Name.create("http://www.w3.org/2001/XMLSchema"));
			encodedISNode.assignNamespaceDecl(Name.create("xsi"),
			    Name.create("http://www.w3.org/2001/XMLSchema-instance"));

			OMNode encodedNode = WSStackUtils.createOMElement(encodedISNode);

			// If the conversion yields null, the method also returns an empty iterator.
			if (encodedNode != null) {

				return Arrays.asList(new OMNode[] { encodedNode }).iterator();
			}
		}

		return CoderConstants.EMPTY_OMNODE_LIST.iterator();
	}

	/**
	 * @see AxiomSoapCoder#decodeSOAPEnvelope(SOAPEnvelope, NSRecord)
	 * 
	 */
	public IData decodeSOAPEnvelope(SOAPEnvelope soapEnvelope, NSRecord rootSoapMessageSignature)
	    throws AxiomCoderException {

		if (rootSoapMessageSignature == null || soapEnvelope == null) {

			throw new AxiomCoderException(SoapCoderRuntimeExceptionBundle.class,
					SoapCoderRuntimeExceptionBundle.ILLEGAL_INPUT_PARAMETER_VALUE, null,
					new Object[] { CoderConstants.SOAP_CODER_NAMES[CoderConstants.STYLE_USE.rpc_encoded.ordinal()] });
		}

		// The envelope is first rebuilt as an IS SOAP message, because the legacy coder decodes
		// only that form.
		return getLegacyCoder().decode(WSStackUtils.createISSoapMessage(soapEnvelope), rootSoapMessageSignature);
	}

	/**
	 * @see AxiomSoapCoder#decodeOMElement(OMElement, NSRecord)
	 * 
	 */
	public IData decodeOMElement(OMElement omElement, NSRecord elementRecordSignature) throws AxiomCoderException {

		IData decodedData = null;

		if (omElement != null) {

			// The element is converted to an IS node using the context encoding.
			ElementNode elementNode = WSStackUtils.createISElementNode(omElement, context.getEncoding());

			decodedData = getLegacyCoder().decodeHeaderElement(elementNode, elementRecordSignature);
		}

		if (decodedData == null) {

			// make sure an empty record gets returned back in case of
			// unmatched top level node
			// e.g. parameter list is null for the operation
			decodedData = IDataFactory.create();
		}

		return decodedData;
	}

	private SoapCoder getLegacyCoder() {

		String tmpEncoding = context.getEncoding();

		// The UTF-8 flag is derived from the context encoding. For example, "UTF8" or "utf-8" sets
		// it to true, and "ISO-8859-1" sets it to false.
		legacyRPCEncodedCoder.setEncoding(tmpEncoding);

		// "UTF8" and "utf-8" match in any case.
		if (tmpEncoding.equalsIgnoreCase("utf8")
		    || tmpEncoding.equalsIgnoreCase("utf-8")) {

			legacyRPCEncodedCoder.setUseUTF8(true);

		} else {

			legacyRPCEncodedCoder.setUseUTF8(false);
		}

		// The protocol and provider flags are copied on every call, so a context swapped in with
		// setAxiomSoapCoderContext takes effect on the next encode or decode.
		legacyRPCEncodedCoder.setProtocol(context.getSoapProtocol());
		legacyRPCEncodedCoder.setProviderSideCoder(context.isProvider());
		legacyRPCEncodedCoder.setWsdlFirstProvider(context.isWSDLFirstProvider());
		legacyRPCEncodedCoder.setWsdlFirstProviderCreatedFromISGeneratedWSDL(context.isWsdlFirstProviderCreatedFromISGeneratedWSDL());

		QName rootElement = context.getRootElementName();

		legacyRPCEncodedCoder.setRootElementName(rootElement);

		// Root and AURI are both taken from the root element name. A null name clears both, so
		// values from an earlier call do not persist.
		if (rootElement != null) {

			legacyRPCEncodedCoder.setRoot(rootElement);
			legacyRPCEncodedCoder.setAURI(rootElement.getNamespaceName());

		} else {

			legacyRPCEncodedCoder.setRoot(null);
			legacyRPCEncodedCoder.setAURI(null);
		}

		// Every record in the context's list is passed to the legacy coder again on each call.
		ArrayList<NSName> userAddedRecordList = context.getUserAddedRecords();

		Iterator<NSName> iterator = userAddedRecordList.iterator();

		while (iterator.hasNext()) {

			legacyRPCEncodedCoder.addUserAddedRecord(iterator.next());
		}

		return legacyRPCEncodedCoder;
	}
}
