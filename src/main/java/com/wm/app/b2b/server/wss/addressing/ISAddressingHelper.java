/*
 * Static helpers that connect the server's web service descriptors with Axis2 message contexts for
 * WS-Addressing. setServerSideProperty stores a Boolean flag in the message context, and
 * isHandlingAsynchronousResponse reads that same flag back; AuthorizationHandler uses it to decide
 * which flows to check. createWSEndpointReference copies a descriptor-level endpoint reference
 * into the web service stack's endpoint reference type. setAddressingVersion records which
 * addressing namespace applies, and getWSAWActionExtensionAttribute reads a WSDL action attribute
 * as a plain string.
 */
package com.wm.app.b2b.server.wss.addressing;

import com.zallador.wsstack.client.api.IWSEndpointReference;
import com.zallador.wsstack.client.impl.WSEndpointReferenceImpl;
import com.wm.app.b2b.server.wss.WSStackUtils;
import com.wm.app.b2b.server.wss.coder.AxiomCoderException;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.EndpointReference;
import com.wm.lang.websvc.WSAddressingConstants;
import com.wm.lang.websvc.WSDServiceName;

import java.util.List;

import javax.wsdl.extensions.AttributeExtensible;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axis2.context.MessageContext;

public class ISAddressingHelper {
	
	/**
	 * An unset property counts as false, so contexts that never passed through
	 * setServerSideProperty are treated as ordinary, non-asynchronous handling.
	 */
	public static final boolean isHandlingAsynchronousResponse(MessageContext msgContext) {
		Boolean isHandlingAsynchResponse = (Boolean)msgContext.getProperty("$IS.HANDLING.ASYNCHRONOUS.RESPONSE");
		if (isHandlingAsynchResponse != null)
			return isHandlingAsynchResponse.booleanValue();
		return false;
	}
	
	/**
	 * Null input gives null. The address and all list-valued parts are copied. Each string in the
	 * reference parameter, metadata and extensible element lists is turned into an Axiom element
	 * by WSStackUtils.createOMElement, and that call's AxiomCoderException propagates, so a
	 * half-built reference is never returned.
	 */
	public static final IWSEndpointReference createWSEndpointReference(EndpointReference epr) throws AxiomCoderException {
		if (epr == null)
			return null;
		
		// The nested subclass is used so that callers of this helper can reach
		// getInternalEndpointReference through a public declaration.
		IWSEndpointReference wsEPR = new ISWSEndpointReferenceImpl();
		
		List<OMAttribute> omAttributesList = WSStackUtils.createOMAttributesList(epr.getAttributes());
		if (omAttributesList != null)
			for (OMAttribute omAttribute : omAttributesList)
				wsEPR.addAttribute(omAttribute);
		
		wsEPR.setAddress(epr.getAddress());
		
		wsEPR.setAddressAttributes(WSStackUtils.createOMAttributesList(epr.getAddressAttributes()));
		
		List<String> referenceParameters = epr.getReferenceParameters();
		if ((referenceParameters != null) && (! referenceParameters.isEmpty()))
			for (String refParam : referenceParameters)
				wsEPR.addReferenceParameter(WSStackUtils.createOMElement(refParam));
		
		List<String> metadataList = epr.getMetadataList();
		if ((metadataList != null) && (! metadataList.isEmpty()))
			for (String data : metadataList)
				wsEPR.addMetaData(WSStackUtils.createOMElement(data));
		
		wsEPR.setMetadataAttributes(WSStackUtils.createOMAttributesList(epr.getMetadataAttributes()));
		
		List<String> extensibleElements = epr.getExtensibleElements();
		if ((extensibleElements != null) && (! extensibleElements.isEmpty()))
			for (String extElement : extensibleElements)
				wsEPR.addExtensibleElement(WSStackUtils.createOMElement(extElement));
		
		return wsEPR;
	}
	
	
	/**
	 * Wraps any context object in a PropertyAccessor and delegates, so both overloads store the
	 * same "WSAddressingVersion" property.
	 */
	public static final void setAddressingVersion(Object context, NSWSDescriptor wsd) {
		setAddressingVersion(new WSStackUtils.PropertyAccessor(context), wsd);    	
	}
	
	public static final void setAddressingVersion(WSStackUtils.PropertyAccessor propertySetter, NSWSDescriptor wsd) {
    	// A submission-flagged descriptor gets the older member-submission addressing namespace.
    	// Any other descriptor gets the final recommendation namespace.
    	if (wsd.isAddressingVersionSubmission()) {
    		propertySetter.setProperty("WSAddressingVersion", "http://schemas.xmlsoap.org/ws/2004/08/addressing");
    	} else {
    		propertySetter.setProperty("WSAddressingVersion", "http://www.w3.org/2005/08/addressing");
    	}    	
	}
	
	/**
	 * The context is marked as not server-side and as handling an asynchronous response only when
	 * all five conditions hold. For example, an outbound descriptor with addressing engaged but
	 * compatibility mode on falls to the else branch and gets setServerSide(true) and FALSE. A
	 * null descriptor also takes the else branch.
	 */
	public static final void setServerSideProperty(WSDServiceName wsdSvcName, NSWSDescriptor wsd, MessageContext msgCtx) {
    	if ( (!wsdSvcName.isWsdlOnDemand()) 
    			&& (wsd != null)
    			&& (! wsd.isInbound())
    			&& (! wsd.isCompatibilityModeEnabled())
    			&& wsd.isAddressingEngaged()) {
    		
			msgCtx.setServerSide(false);
			msgCtx.setProperty("$IS.HANDLING.ASYNCHRONOUS.RESPONSE", Boolean.TRUE);
		} else {
			msgCtx.setServerSide(true);
			msgCtx.setProperty("$IS.HANDLING.ASYNCHRONOUS.RESPONSE", Boolean.FALSE);
		}    	
	}
	
	/**
	 * The four attribute names are tried in a fixed order, and the first non-null value wins. That
	 * value is then normalised: a list yields its first element, and a QName yields
	 * "prefix:localPart", or just the local part when the prefix is blank. For example, prefix
	 * "tns" with local part "Echo" gives "tns:Echo". Anything that is not a String at the end
	 * gives null.
	 */
	public static final String getWSAWActionExtensionAttribute(AttributeExtensible ae) {
		Object attribute = ae.getExtensionAttribute(WSAddressingConstants.WSA_ACTION_SUBMISSION);
		if (attribute == null)
			attribute =  ae.getExtensionAttribute(WSAddressingConstants.WSA_METADATA_ACTION_FINAL);
		if (attribute == null)
			attribute =  ae.getExtensionAttribute(WSAddressingConstants.WSA_WSDL_ACTION_FINAL);
		if (attribute == null) {
			attribute =  ae.getExtensionAttribute(WSAddressingConstants.WSA_ACTION_FINAL);
		}
		// An empty list becomes null, so the later type checks fall through and the method returns
		// null.
		if (attribute instanceof List) {
			@SuppressWarnings("rawtypes")
			List l = (List)attribute;
			if (l.size() > 0)
				attribute = l.get(0);
			else
				attribute = null;
		}
		if (attribute instanceof QName) {
			QName qn = (QName) attribute;
			if (qn.getPrefix() != null && qn.getPrefix().trim().length() > 0) {
				attribute = qn.getPrefix() + ":" + qn.getLocalPart();
			} else {
				attribute = qn.getLocalPart();
			}
		}
		if (attribute instanceof String) {
			return (String)attribute;
		}
		return null;
	}
	
	/**
	 * Overrides getInternalEndpointReference with a public method that returns the superclass's
	 * Axis2 endpoint reference unchanged.
	 */
	public static final class ISWSEndpointReferenceImpl extends WSEndpointReferenceImpl {
		@Override
		public org.apache.axis2.addressing.EndpointReference getInternalEndpointReference() { return super.getInternalEndpointReference(); }
	}
	
}
