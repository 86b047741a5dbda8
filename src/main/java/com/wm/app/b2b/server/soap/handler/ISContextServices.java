/*
 * Adapts the handler operations to the IS message context: each public method casts the opaque
 * context to SOAPMessageContext and then reads or changes its current SOAP message, its initial
 * message or its properties. Adding and reading header blocks goes to the SOAP services object
 * fetched for IS_MESSAGE_CONTEXT, together with the context's "style" and "use" properties. Adding
 * a header element converts the document itself and sets mustUnderstand and actor/role through
 * HandlerUtil before appending it. getSOAPMessage and getInitialSOAPMessage hand out reparsed
 * copies, so edits to them reach the context only through setSOAPMessage.
 */
package com.wm.app.b2b.server.soap.handler;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.jaxrpc.SOAPMessageContext;
import com.wm.app.b2b.server.saaj.MessageFactory;
import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.app.b2b.server.soap.AbstractSOAPServices;
import com.wm.app.b2b.server.soap.coder.SoapUtil;
import com.wm.app.b2b.server.soap.headers.HeaderUtil;
import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSOperation;
import com.wm.lang.xml.ElementNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;

public class ISContextServices extends AbstractContextServices {

	@Override
	public void addHeaderBlock(Object messageContext, NSRecord headerSpec, IData doc, boolean mustUnderstand, String role, boolean validate) throws ServiceException {
		// A context of any other class fails here with ClassCastException before anything is read.
		SOAPMessageContext msgContext = (SOAPMessageContext) messageContext;
        String style = (String) msgContext.getProperty("style");
        String use = (String) msgContext.getProperty("use");       
        SOAPMessage soapMsg = (SOAPMessage)msgContext.getMessage();
        // The style and use properties are passed on unchanged; the services object does the
        // conversion and validation of the header block.
        AbstractSOAPServices service = AbstractSOAPServices.getSOAPServices(MessageContextType.IS_MESSAGE_CONTEXT);
        service.addHeaderBlock(soapMsg, style, use, headerSpec, doc, mustUnderstand, role, validate);	
	}
	
	@Override
	public IData[] getHeaderBlock(Object messageContext, NSRecord headerFileRec, boolean validate) throws ServiceException {
		SOAPMessageContext msgContext = (SOAPMessageContext) messageContext;
        String style = (String) msgContext.getProperty("style");
        String use = (String) msgContext.getProperty("use");		
        SOAPMessage soapMsg = (SOAPMessage)msgContext.getMessage();
        AbstractSOAPServices service = AbstractSOAPServices.getSOAPServices(MessageContextType.IS_MESSAGE_CONTEXT);
        return service.getHeaderBlock(soapMsg, style, use, headerFileRec, validate);
	}

	/**
	 * With headerIndex -1 every header element whose namespace and local name match is removed;
	 * otherwise only the match at that zero-based position among matches is removed. Example:
	 * headers A, B, A with A asked for and headerIndex 1 removes the second A, the third element
	 * overall. An index beyond the number of matches, or any other negative index, removes nothing
	 * and returns false.
	 */
	@Override
	public boolean removeHeaderBlock(Object messageContext,  
			                         String namespaceUri,
			                         String localName,
			                         int headerIndex) throws ServiceException	{
		SOAPMessageContext msgContext = (SOAPMessageContext) messageContext;
        javax.xml.soap.SOAPMessage soapData = msgContext.getMessage();
        SOAPHeader header;

		try {
			header = ((SOAPMessage)soapData).getSOAPHeader();

			boolean isHeaderElementRemoved = false;
			
			Iterator<?> hdrIter = ((com.wm.app.b2b.server.saaj.SOAPHeader)header).examineAllHeaderElements();
			SOAPHeaderElement element = null;
			
			int count = 0;
			
			while (hdrIter.hasNext()) {
				element = (SOAPHeaderElement)hdrIter.next();
				// Only ElementNode headers are compared; a null namespaceUri or localName throws
				// NullPointerException here, which the catch below wraps in ServiceException.
				if (element instanceof ElementNode &&
				    namespaceUri.equals(((ElementNode)element).getNamespaceUri().toString()) && 
				    localName.equals(((ElementNode)element).getLocalNameWm().toString())) {

					
					if (headerIndex == -1) {
						// Remove all blocks that match the given Qname.
						((com.wm.app.b2b.server.saaj.SOAPHeader)header).removeHeaderElement((com.wm.app.b2b.server.saaj.SOAPHeaderElement)element);
						isHeaderElementRemoved = true;
					}	
					else {
						// Remove the header block at the specified index.
						if (count == headerIndex) {
							((com.wm.app.b2b.server.saaj.SOAPHeader)header).removeHeaderElement((com.wm.app.b2b.server.saaj.SOAPHeaderElement)element);
							isHeaderElementRemoved = true;
							// Stopping at the first hit keeps a positional removal to exactly one
							// element.
							break;
						}
						else {
							// Only matching elements advance the count, so non-matching headers do
							// not shift the index.
							count++;
						}
					}
				}
			}
			
			return isHeaderElementRemoved;		    
		} catch(Exception ex){
			throw new ServiceException(ex);
		}
    }
	
	/**
	 * Collects the QName of every header element into a set, so repeated blocks appear once and
	 * the array order follows the set, not the message.
	 */
	@Override
	public QName[] getHeaderBlockQNames(Object messageContext) throws ServiceException {
		SOAPMessageContext msgContext = (SOAPMessageContext) messageContext;
        SOAPMessage soapData = (SOAPMessage)msgContext.getMessage();
        SOAPHeader header = null;
        
    	try {
			header = soapData.getSOAPHeader();
		
			Iterator<?> hdrIter = ((com.wm.app.b2b.server.saaj.SOAPHeader)header).examineAllHeaderElements();
			SOAPHeaderElement element = null;
			
			HashSet<QName> headerBlockQNames = new HashSet<QName>();
			
			while (hdrIter.hasNext()) {
				element = (SOAPHeaderElement)hdrIter.next();
				
	        	// Add the soap header block QName to our set.
	        	
	        	headerBlockQNames.add(element.getElementQName());
			}
	    	
	    	javax.xml.namespace.QName[] returnArray;
	    	// A header with no elements yields an empty array rather than null.
	    	if (headerBlockQNames.size() == 0)
	    		returnArray = new javax.xml.namespace.QName[0];
	    	else
	    		returnArray = headerBlockQNames.toArray(new javax.xml.namespace.QName[headerBlockQNames.size()]);
	    	
	    	return returnArray;
		} catch (SOAPException e) {
			throw new ServiceException(e);
		}
	}

	@Override
	public boolean hasFaultMessage(Object messageContext) throws ServiceException {
		try {
			SOAPMessageContext msgContext = (SOAPMessageContext)messageContext;
			javax.xml.soap.SOAPMessage soapMsg = msgContext.getMessage();

			// A context with no message, or a message without a body, reports no fault instead of
			// failing.
			if(soapMsg == null || soapMsg.getSOAPBody() == null) {
				return false;
			} else {
				return soapMsg.getSOAPBody().hasFault();
			}
		} catch ( SOAPException soapEx ){
		   throw new ServiceException(soapEx);
		}
	}
	
	@Override
	public Object getProperty(Object messageContext, String name) {
		 SOAPMessageContext msgContext = (SOAPMessageContext)messageContext;
        return msgContext.getProperty(name);
	}

	@Override
	public void setProperty(Object messageContext, String name, Object value) {
		// Null names or values are ignored, so a property cannot be cleared by setting null;
		// removeProperty does that.
		if (name == null || value == null) return;
		SOAPMessageContext msgContext = (SOAPMessageContext)messageContext;
	    msgContext.setProperty(name, value);
	}

	@Override
	public void removeProperty(Object messageContext, String name) {
		SOAPMessageContext msgContext = (SOAPMessageContext)messageContext;
	    msgContext.removeProperty(name);
	}

	@Override
	public IData getServicePipeline(Object messageContext) {
		 // The pipeline is kept under the "servicePipeline" property; a value of another type
		 // there causes a ClassCastException.
		 return (IData)getProperty(messageContext, "servicePipeline");
	}
		
	@Override
	public SOAPMessage getSOAPMessage(Object messageContext) throws ServiceException {
		// Serializes the current message and parses it again, so the caller gets a separate
		// message with the same content.
		SOAPMessageContext msgContext = (SOAPMessageContext)messageContext; 
	    javax.xml.soap.SOAPMessage soapMsg = msgContext.getMessage();
	    // Copy the message by serializing and re-parsing it, keeping its content encoding.
	    MimeHeaders mhs = new MimeHeaders();
	    // Carrying the Content-Encoding over lets the parser read the bytes with the encoding the
	    // original was written in.
	    mhs.addHeader("Content-Encoding", ((SOAPMessage)soapMsg).getContentEncoding());
	    javax.xml.soap.SOAPMessage newSoapMsg = null;
	    ByteArrayOutputStream os = new ByteArrayOutputStream();
	    byte[] soapMessageAsByteArray = null;
	    InputStream is = null;
	    try {
		    //create a copy of the message as byte array
		    ((SOAPMessage)soapMsg).writeTo(os);
		    // The whole message is held in memory as one byte array for the copy.
		    soapMessageAsByteArray = os.toByteArray();
		    is = new ByteArrayInputStream(soapMessageAsByteArray); 
		    
		    //create a new SOAPMessage with the SOAP version of the original message.
		    newSoapMsg = MessageFactory.newInstance(((SOAPMessage)soapMsg).getProtocol()).createMessage(mhs,is);
		    
	    } catch(IOException ioEx) {
	    	 // Failures while writing or parsing both surface as ServiceException.
	    	 throw new ServiceException(ioEx);
	    }catch (SOAPException soapEx){
	    	 throw new ServiceException(soapEx);
	    }
		return (SOAPMessage)newSoapMsg;
	}
	
	@Override
	public SOAPMessage getInitialSOAPMessage(Object messageContext) throws ServiceException {
		// Same copy steps as getSOAPMessage, applied to the initial message kept in the context
		// instead of the current one.
		SOAPMessageContext msgContext = (SOAPMessageContext)messageContext;
	    javax.xml.soap.SOAPMessage soapMsg = msgContext.getInitialSoapMsg();
	    // Copy the message by serializing and re-parsing it, keeping its content encoding.
	    MimeHeaders mhs = new MimeHeaders();
	    mhs.addHeader("Content-Encoding", ((SOAPMessage)soapMsg).getContentEncoding());
	    javax.xml.soap.SOAPMessage newSoapMsg = null;
	    ByteArrayOutputStream os = new ByteArrayOutputStream();
	    byte[] soapMessageAsByteArray = null;
	    InputStream is = null;
	    try {
		    //create a copy of the message as byte array
		    ((SOAPMessage)soapMsg).writeTo(os);
		    soapMessageAsByteArray = os.toByteArray();
		    is = new ByteArrayInputStream(soapMessageAsByteArray); 
		    
		    //create a new SOAPMessage with the SOAP version of the original message.
		    newSoapMsg = MessageFactory.newInstance(((SOAPMessage)soapMsg).getProtocol()).createMessage(mhs,is);
		    
	    } catch(IOException ioEx) {
	    	 throw new ServiceException(ioEx);
	    }catch (SOAPException soapEx){
	    	 throw new ServiceException(soapEx);
	    }
		return (SOAPMessage)newSoapMsg;
	}

	@Override
	public Object getMessage(Object messageContext) throws ServiceException {
		 // Unlike getSOAPMessage this returns the live message, so changes to it act on the
		 // context directly.
		 SOAPMessageContext msgContext = (SOAPMessageContext)messageContext;
	     return msgContext.getMessage();
	}

	@Override
	public void setSOAPMessage(Object messageContext, SOAPMessage message) throws ServiceException {
		SOAPMessageContext msgContext = (SOAPMessageContext)messageContext;
		// Replaces the context's current message; the initial message read by
		// getInitialSOAPMessage is left as it was.
		msgContext.setMessage(message);
	}

	@Override
	public int getSOAPVersion(Object messageContext) {
		SOAPMessageContext msgContext = (SOAPMessageContext) messageContext;
		SOAPMessage soapMessage = (SOAPMessage) msgContext.getMessage();
		return getSOAPVersion(soapMessage);
	}

	/**
	 * Returns 1 only for "SOAP 1.2 Protocol" and 0 for anything else, for example 0 for "SOAP 1.1
	 * Protocol"; addHeaderElement treats 1 as SOAP 1.2.
	 */
	private int getSOAPVersion(SOAPMessage soapMessage) {
		return ("SOAP 1.2 Protocol".equals(soapMessage.getProtocol()))
        ? 1
        : 0;
	}	
	
	@Override
	public IData getMessageAddressingProperties(Object messageContext) throws ServiceException {
		// This context type has no addressing properties, so the call always throws.
		throw new ServiceException(new UnsupportedOperationException("pub.soap.handler:getMessageAddressingProperties"));
	}	
	
	/**
	 * Builds the RPC root element name on the provider side: the service's universal name when it
	 * has one, otherwise the descriptor's target namespace and the operation name. For an outbound
	 * message "Response" is appended, so operation getQuote with no universal name and inFlow
	 * false gives (targetNamespace, "getQuoteResponse"). A null descriptor or operation yields
	 * null.
	 */
	@Override
	protected QName getProviderSideRPCOperationRootElementName(Object oStep,
			NSWSDescriptor wsd, WSOperation operation, boolean inFlow) {
		if (wsd == null || operation == null)
			return null;
		String namespace = null;
		String localPart = null;
		com.wm.util.QName svcUniversalName = operation.getService().getUniversalName();
		if (svcUniversalName != null){
			 namespace = svcUniversalName.getNamespace();
			 localPart = svcUniversalName.getNCName();
			}
		else{
		   namespace = wsd.getTargetNamespace() ;
		   localPart= operation.getOperationName();
		}
		if (!inFlow) {
			localPart = localPart + "Response";
		}
		return new QName(namespace, localPart);
	}
	
	@Override
	public void addHeaderElement(Object messageContext, NSRecord headerRecord,
			                     IData doc, boolean mustUnderstand, String role)
			                     throws ServiceException {
		
		SOAPMessageContext msgContext = (SOAPMessageContext) messageContext;

		ElementNode headerNode;

		try {
			SOAPMessage soapData = (SOAPMessage)msgContext.getMessage();
			
		    // The document is rendered through the record with the message's own content encoding.
		    headerNode = SoapUtil.convertIDataToXMLNode(doc,
		    		                                    headerRecord,
						                                soapData.getContentEncoding(),
						                                false);
		    
		    // When conversion yields no node, nothing is added and no error is raised.
		    if (headerNode != null) {
                // The attributes are set before the node goes into the message; HandlerUtil leaves
                // any mustUnderstand or actor/role the node already carries.
                boolean isSOAP12 = (getSOAPVersion(msgContext) == 1);
                // Add the mustUnderstand and actor/role attributes.
			    HandlerUtil.setMustUnderstand(headerNode, mustUnderstand, isSOAP12);
			    HandlerUtil.setActor(headerNode, role, isSOAP12);
			    soapData.addHeaderElement(headerNode);
		    }
	           
		} catch(ServiceException se){
		   // ServiceExceptions pass through unchanged, so only other failures are wrapped.
		   throw se;
		} catch (Exception e) {
			throw new ServiceException(e);
		}	    			
	}
	
	@Override
	public IData getHeaderElement(Object messageContext, NSRecord headerRec, com.wm.util.QName qName) throws ServiceException {
		
		SOAPMessageContext msgContext = (SOAPMessageContext) messageContext;
		
		SOAPMessage soapData = (SOAPMessage)msgContext.getMessage();

		try {
			SOAPHeader header = soapData.getSOAPHeader();
			// Reading and converting the matching header into a document is done by HeaderUtil
			// against the record and the message encoding.
			return HeaderUtil.getSoapHeadersAsData71xStyle(header, qName, headerRec, soapData.getContentEncoding()); 
		} catch(ServiceException se){
		   throw se;
		} catch(Exception ex){
			throw new ServiceException(ex);
		 }
	}
	
	@Override
	public boolean removeHeaderElement(Object messageContext, String namespaceUri ,String localName ) throws ServiceException {
	   // Passing -1 removes every header element with this namespace and local name.
	   return removeHeaderBlock(messageContext, namespaceUri, localName, -1);
	}	
	
}
