/*
 * The base for literal-use SOAP coders, which convert between IData and Axiom SOAP envelopes;
 * subclasses set styleAndUse and locate the payload in a received envelope. Encoding turns IData
 * and a document type into body nodes through encodeOMElement, then places them in a new empty
 * envelope for the context's SOAP protocol. Decoding takes the element from getPayload and
 * converts it against the record. For descriptor-backed providers that are not WSDL-first, array
 * wrappers are added before the conversion and removed after it. Both directions read the shared
 * coder context and report failures as AxiomCoderException.
 */
package com.wm.app.b2b.server.wss.coder;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.soap.coder.CoderConstants;
import com.wm.app.b2b.server.soap.coder.SoapUtil;
import com.wm.app.b2b.server.wss.WSStackUtils;
import com.wm.app.b2b.services.RecordToDocumentService;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.soap.coder.NamespaceUtil;
import com.wm.soap.coder.SoapCoderRuntimeException;
import com.wm.soap.coder.resources.SoapCoderRuntimeExceptionBundle;
import com.wm.util.JournalLogger;
import com.wm.util.QName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;

public abstract class AxiomLiteralCoder extends AxiomSoapCoder  {
	/**
	 * Subclass constructors must set this field. Every error path indexes SOAP_CODER_NAMES by its
	 * ordinal, so a null value would turn a coder error into a NullPointerException.
	 */
	protected CoderConstants.STYLE_USE styleAndUse = null;
	
	/**
	 * A null IData or a null document type is rejected here, even though encodeOMElement itself
	 * tolerates both.
	 */
	public SOAPEnvelope encodeSOAPEnvelope(IData idata, NSRecord doctype) throws AxiomCoderException  {		
		if (debug) {
			JournalLogger.logDebugPlus(24, 88, new Object[] { "IData", (idata != null ? idata.toString() : "") });
			JournalLogger.logDebugPlus(24, 88, new Object[] { "NSRecord", (doctype != null ? doctype.toString() : "") });
		}
		
		if (idata == null || doctype == null) 
			throw new AxiomCoderException(SoapCoderRuntimeExceptionBundle.class, SoapCoderRuntimeExceptionBundle.ILLEGAL_INPUT_PARAMETER_VALUE, null, new Object[] {CoderConstants.SOAP_CODER_NAMES[styleAndUse.ordinal()] });

		SOAPEnvelope soapEnvelope = createSOAPEnvelope(encodeOMElement(idata, doctype));
		
		if (debug) {
			JournalLogger.logDebugPlus(25, 88, new Object[] { WSStackUtils.serializeSOAPEnvelopeWithoutAttachments(soapEnvelope) });
		}
		return soapEnvelope;

	}
	

	/**
	 * Chooses among several cases. Null data gives no nodes. A null record with no root element
	 * name converts the IData without a schema. A null record with a root element name continues
	 * with an empty open record. Every path returns either the nodes that go into the body or an
	 * empty iterator.
	 */
	public Iterator<OMNode> encodeOMElement(IData data, NSRecord metaData) throws AxiomCoderException  {
		
		
		if (data == null) {
			return CoderConstants.EMPTY_OMNODE_LIST.iterator();
		}
		

		
		// A schema-less conversion applies only when there is no root element name either.
		// Failures surface as SoapCoderRuntimeException rather than AxiomCoderException.
		if (metaData == null) {
			if(context.getRootElementName() == null){				
				try {
					OMNode tempElement = SoapUtil.convertIDataToAxiomNode(data, context.isEncodeQName());
					if (tempElement != null){
						return  Arrays.asList(tempElement).iterator();
					}
					return CoderConstants.EMPTY_OMNODE_LIST.iterator();
				} catch (Exception e) {
					throw new SoapCoderRuntimeException(e.getLocalizedMessage());
				}
			}
			
			// An open, empty record lets fields that are not declared pass through when the data
			// is wrapped under the root element.
			metaData = new NSRecord(Namespace.current());
			metaData.setClosed(false);
		} 

											
		NSWSDescriptor wsDescriptor = context.getWSDescriptor();
		// Wrappers are added to both the record and the data, so their array structures still
		// match when they are converted. The work uses deepClone's result rather than the record
		// passed in.
		if (context.isProvider() && !context.isWSDLFirstProvider() && (wsDescriptor != null) && (! wsDescriptor.isRawArray())) {
			metaData = metaData.deepClone();
			SoapUtil.addWrappersForArrayTypes(metaData, null, NamespaceUtil.getNsDecls(metaData), new ArrayList<NSName>());			
			SoapUtil.addWrappersForArrayTypes(data, metaData);
		}

		
		String wrapperFieldName = null;
		NSRecord rootElemRecord = null;		

		
		QName rootElementName = context.getRootElementName();

		// With a root element name, a single node is returned: the converted root element itself,
		// not its children.
		if(rootElementName != null){								
			boolean isNillable = true;
			
			// Nillable is turned off for document/literal in two cases: a provider that is not
			// WSDL-first, or a WSDL-first provider built from server-generated WSDL. Every other
			// combination keeps the root nillable.
			if ((styleAndUse == CoderConstants.STYLE_USE.document_literal)
					&& ((context.isProvider() && (! context.isWSDLFirstProvider()))
							|| (context.isWSDLFirstProvider() && (context.isWsdlFirstProviderCreatedFromISGeneratedWSDL()))))
				isNillable = false;
			rootElemRecord = SoapUtil.wrapRecord(metaData,"ser-root", rootElementName.getNCName(),rootElementName.getNamespace(), isNillable);

			try {
				// The IData maps the wrapper record's first field name to the whole input, so the
				// converter sees the data as the root element's content.
				OMNode tempElement = SoapUtil.convertIDataToAxiomNode(IDataFactory.create(new Object[][] {{rootElemRecord.getField(0).getName(),data}}),rootElemRecord,context.isProvider(),context.isWSDLFirstProvider(),context.getSoapProtocol(), context.isEncodeQName());
				
				if (tempElement != null) {										
					return Arrays.asList(tempElement).iterator();
				}
			} catch (Exception e) {
				throw new AxiomCoderException( SoapCoderRuntimeExceptionBundle.class, SoapCoderRuntimeExceptionBundle.NO_ISDOC_TO_XMLSTR, null, e,new Object[] {CoderConstants.SOAP_CODER_NAMES[styleAndUse.ordinal()] });
			}	
			return CoderConstants.EMPTY_OMNODE_LIST.iterator();
					
		}else{
			// Without a root element name, the record becomes a field of a fresh wrapper record. A
			// named record is added directly and its name is the wrapper key. A record with a
			// blank name is wrapped under a placeholder field, whose generated name then becomes
			// the key.
			rootElemRecord = new NSRecord(Namespace.current());
			wrapperFieldName = metaData.getName();
			if (wrapperFieldName == null || wrapperFieldName.trim().length() == 0) {
				rootElemRecord = SoapUtil.wrapRecord(metaData, null, "__T_E_M_P__W_R_A_P_P_E_R__E_L_E_M_E_N_T__", null);
				wrapperFieldName = rootElemRecord.getField(0).getName();						
			}else{
				rootElemRecord.addField(metaData);
			}
		}
				
		
		// optionally move the wrapper's namespace declarations onto its first child element
		try {					
			OMElement wrappedElement = SoapUtil.convertIDataToAxiomNode(IDataFactory.create(new Object[][] {{wrapperFieldName,data}}),rootElemRecord,context.isProvider(),context.isWSDLFirstProvider(),context.getSoapProtocol(), context.isEncodeQName());
			if (wrappedElement != null) {
			    if (RecordToDocumentService.setNamespaceURIsToRoot)
			        moveNamespacesToFirstChild(wrappedElement);
				// Only the children are returned, so the wrapper element itself never reaches the
				// SOAP body.
				return wrappedElement.getChildren();
			}
		} catch (Exception e) {
			throw new AxiomCoderException( SoapCoderRuntimeExceptionBundle.class, SoapCoderRuntimeExceptionBundle.NO_ISDOC_TO_XMLSTR, null, e,new Object[] {CoderConstants.SOAP_CODER_NAMES[styleAndUse.ordinal()] });
		}
			
						
		return CoderConstants.EMPTY_OMNODE_LIST.iterator();
			
	}

	/**
	 * Copies each namespace declared on the wrapper onto the wrapper's first child element.
	 * Because the wrapper is dropped and only its children are returned, this lets that child
	 * carry the declarations itself. When the wrapper has no child element, nothing happens.
	 */
	private void moveNamespacesToFirstChild(OMElement wrappedElement) {
	    OMElement responseElement = wrappedElement.getFirstElement();
	    if(responseElement != null){
            Iterator allDeclaredNamespaces = wrappedElement.getAllDeclaredNamespaces();	            
            while(allDeclaredNamespaces.hasNext()){
                OMNamespace ns = (OMNamespace)allDeclaredNamespaces.next();
	                responseElement.declareNamespace(ns);
	            }       
	    }	    
    }
	
	/**
	 * A null message or a null record is rejected. A payload that getPayload reports as null gives
	 * an empty IData rather than an error.
	 */
	public IData decodeSOAPEnvelope(SOAPEnvelope msg, NSRecord metaData) throws AxiomCoderException {
		if (debug) {
			JournalLogger.logDebugPlus(26, 88, new Object[] { "SOAPMessage", (msg != null ? WSStackUtils.serializeSOAPEnvelopeWithoutAttachments(msg) : "") });
			JournalLogger.logDebugPlus(26, 88, new Object[] { "NSRecord", (metaData != null ? metaData.toString() : "") });
		}

		if (metaData == null || msg == null)
			throw new AxiomCoderException(SoapCoderRuntimeExceptionBundle.class,SoapCoderRuntimeExceptionBundle.ILLEGAL_INPUT_PARAMETER_VALUE, null, new Object[] {CoderConstants.SOAP_CODER_NAMES [styleAndUse.ordinal()] });

		OMElement xml = getPayload(msg);
		if (xml == null)
			return IDataFactory.create();

		IData output = decodeOMElement(xml, metaData);
		
		if (debug) {
			JournalLogger.logDebugPlus(27, 88, new Object[] { output.toString() });
		}
		return output;
	}	
	/**
	 * A null element gives an empty IData. A null record falls back to a schema-less conversion,
	 * whose failures surface as SoapCoderRuntimeException.
	 */
	public IData decodeOMElement(OMElement omElement, NSRecord metaData) throws AxiomCoderException {
		if (omElement == null)
			return IDataFactory.create();

		if(metaData == null) {
			try {
				return SoapUtil.convertXMLToIData(omElement);
			} catch (Exception e) {
				throw new SoapCoderRuntimeException(e.getLocalizedMessage());
			}
		}

		// addWrappersForArrayTypes fills this vector when it runs. Otherwise the converter
		// receives it empty.
		Vector<String> stringTables = new Vector<String>();
		
		NSWSDescriptor wsDescriptor = context.getWSDescriptor();
		// descriptors older than 8.0 are decoded with the 7.1.2 runtime rules
		boolean is712Runtime = false;
		// Without a descriptor, is712Runtime stays false.
		if (wsDescriptor != null)
		    is712Runtime = !wsDescriptor.isVersionSameOrAbove(NSWSDescriptor.Version._8_0);
		
		 boolean unwrapArraysInDecodedData = false;
		if (context.isProvider() && !context.isWSDLFirstProvider() && (wsDescriptor != null) && (! wsDescriptor.isRawArray())) {
			metaData = metaData.deepClone();
			SoapUtil.addWrappersForArrayTypes(metaData, stringTables, NamespaceUtil.getNsDecls(metaData), new ArrayList<NSName>());
			unwrapArraysInDecodedData = true;
		}

		IData decodedData = null;

		try {
			decodedData = SoapUtil.convertXMLToIData(omElement, metaData, context.isProvider(), context.isWSDLFirstProvider(), is712Runtime, stringTables);
		} catch (Exception e) {
			if (debug)
				e.printStackTrace();
			
			throw new AxiomCoderException( SoapCoderRuntimeExceptionBundle.class, SoapCoderRuntimeExceptionBundle.NO_SOAPMSG_TO_ISDOC, null, e,new Object[] {CoderConstants.SOAP_CODER_NAMES[styleAndUse.ordinal()] });
		}
		
		// Wrappers are removed only when this call added them, so data decoded for WSDL-first
		// coders keeps its shape.
		if (unwrapArraysInDecodedData)
			SoapUtil.removeWrappersForArrayTypes(decodedData);
		
		return decodedData;
	}
	
	/**
	 * Each subclass decides which element of the envelope holds the payload, and may return null
	 * when there is none.
	 */
	protected abstract OMElement getPayload(SOAPEnvelope msg) throws AxiomCoderException;
	
	/**
	 * Builds an empty envelope for the context's SOAP protocol and appends the encoded nodes to
	 * its body. Any failure becomes a CANT_CREATE_SOAP_MESSAGE error.
	 */
	private SOAPEnvelope createSOAPEnvelope(Iterator<OMNode> iterator) throws AxiomCoderException {
		SOAPEnvelope soapEnvelope = null;
		try {
			soapEnvelope = WSStackUtils.createEmptySOAPEnvelope(context.getSoapProtocol());
					
			SOAPBody soapBody =  soapEnvelope.getBody();
			WSStackUtils.addChildNodesToOMElement(soapBody, iterator);
			
			return soapEnvelope;
		} catch (Exception ex) {
			throw new AxiomCoderException( SoapCoderRuntimeExceptionBundle.class, SoapCoderRuntimeExceptionBundle.CANT_CREATE_SOAP_MESSAGE, null, ex,new Object[] {CoderConstants.SOAP_CODER_NAMES[styleAndUse.ordinal()] });
		}
	}

}
