package com.wm.app.b2b.server.soap.handler;

import com.wm.app.b2b.server.SOAP;
import com.wm.app.b2b.server.SOAPException;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.saaj.SOAPConstants;
import com.wm.app.b2b.server.soap.headers.HeaderUtil;
import com.wm.app.b2b.ws.ns.NSFacade;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.xml.ElementNode;
import com.wm.util.QName;

import org.apache.axiom.om.OMElement;

public class HandlerUtil {

	/**
	 * Throws SERVICE_HANDLER_INVALID_SVC when the named service is not registered in the
	 * namespace.
	 */
	public static void checkServiceExists(String svcName) throws ServiceException {
		// A null name is accepted without a lookup; only a non-null name that resolves to no
		// service is rejected.
		if(svcName != null && Namespace.getService(NSName.create(svcName)) == null ) {
			throw new ServiceException(SOAPExceptionBundle.class,
									   SOAPExceptionBundle.SERVICE_HANDLER_INVALID_SVC,
									   "",
									   svcName);		
		}
	}
	
	/**
	 * Resolves the name to a record node, throwing INVALID_RECORD if it names nothing or a node of
	 * another type.
	 */
	public static NSRecord checkRecordExists(String recordName) throws ServiceException {
		boolean result = true;
		NSNode record = null;
		try {
			// Lookup failures are rethrown as ServiceException, keeping an existing
			// ServiceException as it is rather than wrapping it again.
			record = (recordName == null) ? null : NSFacade.getNSNode(recordName);
		} catch (Exception e) {
			if( e instanceof ServiceException){
				throw (ServiceException)e;
			} else {
			  throw new ServiceException(e);
			}
		}		
		// A null name passes and yields a null record; a non-null name must resolve to a node of
		// record type, otherwise INVALID_RECORD is thrown.
		if(recordName != null && 
		   (record == null || !NSRecord.TYPE.equals(record.getNodeTypeObj()))){
			result = false;			
		}
		if(!result) {			
			throw new ServiceException(SOAPExceptionBundle.class,
					                   SOAPExceptionBundle.INVALID_RECORD,
					                   "",
					                   recordName);
			
		}
		// Null only when recordName was null; the check above ensures any other result is an
		// NSRecord.
		return (NSRecord)record;
	}
	
	
	/**
	 * Sets the mustUnderstand attribute on the given element, unless it is already present.
	 * The soap-envelope namespace declaration for the envelope prefix is added as well.
	 * Nothing is set when mustUnderstand is false; otherwise the value is '1' for
	 * SOAP 1.1 and 'true' for SOAP 1.2.
	 * @param element ElementNode instance to be attributed with the soap attribute.
	 * @param mustUnderstand boolean flag indicating whether the element must be understood.
	 * @param isSOAP_1_2_Protocol boolean flag indicating whether the mustUnderstand attribute
	 * should be of the soap 1.2 envelope namespace.
	 * @throws SOAPException if the attribute cannot be set
	 */
    public static void setMustUnderstand(ElementNode element, boolean mustUnderstand, boolean isSOAP_1_2_Protocol ) throws SOAPException {
    	
    	// Do not do anything, if "mustUnderstand" has already been
    	// set on the element.

    	if (element.getAttributeNode("mustUnderstand") != null)
    		return;
    	
    	
       	try {
       		if (mustUnderstand) {		
       			// The element should be marked as "mustUnderstand".
           		if (isSOAP_1_2_Protocol) {
           			// Use SOAP 1.2 envelope namespace.
           			element.assignNamespaceDecl(
           					            SOAP.NAME_SOAP_ENV_PREFIX,
           					            SOAP.NAME_SOAP_1_2_ENV);
           			element.assignAttribute(
           					            SOAP.NAME_SOAP_1_2_ENV,
           					            SOAP.NAME_MUST_UNDERSTAND,
           					            "true");		             
           		} else {
           			// Use SOAP 1.1 envelope namespace.
           			element.assignNamespaceDecl(
           					            SOAP.NAME_SOAP_ENV_PREFIX,
           					            SOAP.NAME_SOAP_ENV);
           			element.assignAttribute(
           					            SOAP.NAME_SOAP_ENV,
           					            SOAP.NAME_MUST_UNDERSTAND,
           					            "1");		                     	
       			} 
           	}    		
    	} catch (Exception ex) {
    	    // The protocol label selects the fault format of the reported SOAPException to match
    	    // the message version.
    	    String soapProtocol = (isSOAP_1_2_Protocol) ? "SOAP 1.2 Protocol" : "SOAP 1.1 Protocol";
    	    
    	    // We were unable to set/access "mustUnderstand" in the element.
    		throw new SOAPException(
    				             "Server",
    				         	SOAPExceptionBundle.INTERNAL_SERVER_ERROR, 
    				         	SOAP.getSOAPActor(), 
    				         	null,
    				         	new Object[]{String.valueOf(mustUnderstand), "mustUnderstand"},
    				         	ex, 
    				         	null,
    				         	true,
    				         	soapProtocol);     		
    	}
    }

	
	/**
	 * Sets the mustUnderstand attribute on the given element, unless a SOAP 1.1 or SOAP 1.2
	 * mustUnderstand attribute is already present. The soap-envelope namespace declaration
	 * for the envelope prefix is added as well. Nothing is set when mustUnderstand is false;
	 * otherwise the value is '1' for SOAP 1.1 and 'true' for SOAP 1.2.
	 * @param element OMElement instance to be attributed with the soap attribute.
	 * @param mustUnderstand boolean flag indicating whether the element must be understood.
	 * @param isSOAP_1_2_Protocol boolean flag indicating whether the mustUnderstand attribute
	 * should be of the soap 1.2 envelope namespace.
	 */
    public static void setMustUnderstand(OMElement element, boolean mustUnderstand, boolean isSOAP_1_2_Protocol) {
    	// Do not do anything, if "mustUnderstand" has already been set on the element.
    	if (element.getAttribute(SOAPConstants.SOAP11_MUST_UNDERSTAND) != null 
    			|| element.getAttribute(SOAPConstants.SOAP12_MUST_UNDERSTAND) != null)
    		return;
    	// The element should be marked as "mustUnderstand".
    	if (mustUnderstand) {
    		// Declaring the namespace returns the namespace object that the attribute is bound to,
    		// so declaration and attribute always share the envelope prefix.
    		if (isSOAP_1_2_Protocol) {
       			// Use SOAP 1.2 envelope namespace.
       			element.addAttribute("mustUnderstand", "true",
       					element.declareNamespace("http://www.w3.org/2003/05/soap-envelope", 
   						SOAP.NAME_SOAP_ENV_PREFIX.toString()));
    		}
    		else {
       			// Use SOAP 1.1 envelope namespace.
       			element.addAttribute("mustUnderstand", "1", 
       					element.declareNamespace("http://schemas.xmlsoap.org/soap/envelope/", 
       							SOAP.NAME_SOAP_ENV_PREFIX.toString()));
    		}
    	}
    }

	
	
	/**
	 * Sets the soap:actor (SOAP 1.1) or soap:role (SOAP 1.2) attribute on the given element,
	 * unless one of them is already present. The soap-envelope namespace declaration for the
	 * envelope prefix is added as well. Special values ending in "None" or "Next" are
	 * translated into the matching URI; "Ultimate Receiver" leaves the attribute out.
	 * 
	 * @param element ElementNode instance to be attributed with the soap attribute.
	 * @param actor String instance containing one of the values for the actor.
	 * @param isSOAP_1_2_Protocol boolean flag indicating whether the actor/role attribute
	 * should be of the soap 1.2 envelope namespace.
	 * @throws SOAPException if the attribute cannot be set
	 */
    public static void setActor(ElementNode element, String actor, boolean isSOAP_1_2_Protocol) throws SOAPException {
    	
    	// Do nothing if the actor or role value is not specified.
    	if (actor == null)
    		return;
    	
    	// Do not do anything, if "actor" or "role" has already been
    	// set on the element.

    	if ((element.getAttributeNode("actor") != null) ||
    		(element.getAttributeNode("role") != null))
    		return;
    	
    	
       	// Resolve the actor value.
    	actor = resolveActorValue(actor, isSOAP_1_2_Protocol);

       	
       	// resolveActorValue may return null for "Ultimate Receiver", so the attribute is skipped
       	// rather than written empty.
       	try {
       		// Proceed only if we have a value to set..
       		if ((actor != null) && (!actor.equals(""))) {
       			if (isSOAP_1_2_Protocol) {
               		// Use SOAP 1.2 envelope namespace.
               		element.assignNamespaceDecl(
               						SOAP.NAME_SOAP_ENV_PREFIX,
               						SOAP.NAME_SOAP_1_2_ENV);
               		element.assignAttribute(
               						SOAP.NAME_SOAP_1_2_ENV,
               						SOAP.NAME_ROLE,
               						actor);		             
       			} else {
               		// Use SOAP 1.1 envelope namespace.
               		element.assignNamespaceDecl(
               						SOAP.NAME_SOAP_ENV_PREFIX,
               						SOAP.NAME_SOAP_ENV);
               		element.assignAttribute(
               						SOAP.NAME_SOAP_ENV,
               						SOAP.NAME_ACTOR,
               						actor);		                     	
       			} 
       		}
    	} catch (Exception ex) {
    	    String soapProtocol = (isSOAP_1_2_Protocol) ? "SOAP 1.2 Protocol" : "SOAP 1.1 Protocol";   
    	    // We were unable to set/access "actor" in the element.
    		throw new SOAPException(
    				             "Server",
    				         	SOAPExceptionBundle.INTERNAL_SERVER_ERROR, 
    				         	SOAP.getSOAPActor(), 
    				         	null,
    				         	new Object[]{actor, "actor"},
    				         	ex, 
    				         	null,
    				         	true,
    				         	soapProtocol);     		
    	}
    }



	
	/**
	 * Sets the soap:actor (SOAP 1.1) or soap:role (SOAP 1.2) attribute on the given element,
	 * unless one of them is already present. The soap-envelope namespace declaration for the
	 * envelope prefix is added as well. Special values ending in "None" or "Next" are
	 * translated into the matching URI; "Ultimate Receiver" leaves the attribute out.
	 * 
	 * @param element OMElement instance to be attributed with the soap attribute.
	 * @param actor String instance containing one of the values for the actor.
	 * @param isSOAP_1_2_Protocol boolean flag indicating whether the actor/role attribute
	 * should be of the soap 1.2 envelope namespace.
	 */	
    public static void setActor(OMElement element, String actor, boolean isSOAP_1_2_Protocol) throws SOAPException {
    	// Do nothing if the actor or role value is not specified.
    	if (actor == null)
    		return;
    	// Do not do anything, if "actor" or "role" has already been
    	// set on the element.
    	if ((element.getAttribute(SOAPConstants.SOAP11_ACTOR) != null) ||
    		(element.getAttribute(SOAPConstants.SOAP12_ROLE) != null))
    		return;
       	// Resolve the actor value.
    	actor = resolveActorValue(actor, isSOAP_1_2_Protocol);
       	// Proceed only if we have a value to set..
   		if ((actor != null) && (!actor.equals(""))) {
   			if (isSOAP_1_2_Protocol) {
           		// Use SOAP 1.2 namespace.
           		element.addAttribute("role", actor, 
           				element.declareNamespace("http://www.w3.org/2003/05/soap-envelope", SOAP.NAME_SOAP_ENV_PREFIX.toString()));
   			} else {
           		// Use SOAP 1.1 namespace.
           		element.addAttribute("actor", actor, 
           				element.declareNamespace("http://schemas.xmlsoap.org/soap/envelope/", SOAP.NAME_SOAP_ENV_PREFIX.toString()));       	
   			} 
   		}
    }
	    
    
    

    
	
	/**
	 * Helper method to resolve the actor or role value. Values ending in "None" or "Next"
	 * are translated into the matching URI for the protocol, values ending in
	 * "Ultimate Receiver" resolve to null so that the attribute is omitted.
     * 
     * @param actor String instance that needs to be resolved.
     * @param isSOAP_1_2_Protocol boolean specifying whether we are using SOAP 1.1 or SOAP 1.2.
     * @return the value suitable for the soap:role or soap:actor value.
	 */
	public static String resolveActorValue(String actor, boolean isSOAP_1_2_Protocol) {
		// Resolve the actor value.
		if ((actor != null) && (!actor.equals(""))) {			
			// Trimming happens first, so a value of only blanks becomes empty here and is mapped
			// to null below.
			actor = (actor).trim();
			// Encode the actor value appropriately.
			if (!isSOAP_1_2_Protocol) {
				// Use SOAP 1.1.  Now translate special "None", "Ultimate
				// Receiver", and "Next" values.
				if (actor.endsWith("None")) {
					// In SOAP 1.1 the "None" value still maps to the SOAP 1.2 none-role URI,
					// unlike "Next", which gets the 1.1 actor URI.
					actor = "http://www.w3.org/2003/05/soap-envelope/role/none";
				}
				else if (actor.endsWith("Next")) {
					// Matching is by suffix, so any value ending in "Next", such as "Next", is
					// replaced by this URI.
					actor = "http://schemas.xmlsoap.org/soap/actor/next";
				}
				else if (actor.endsWith("Ultimate Receiver")) {
					actor = null;		/* Just omit the actor attribute in case of "Ultimate Receiver". */
				}
				else if (actor.length() == 0) {
					actor = null;	/* Just omit the actor attribute in case of "". */
				}
			}
			else {
				// Use SOAP 1.2.  Now translate special "None", "Ultimate
				// Receiver", and "Next" values to their appropriate SOAP 1.2 values.
				if (actor.endsWith("None")) {
					actor = "http://www.w3.org/2003/05/soap-envelope/role/none";
				}
				else if (actor.endsWith("Next")) {
					actor = "http://www.w3.org/2003/05/soap-envelope/role/next";
				}
				else if (actor.endsWith("Ultimate Receiver")) {
					actor = null;		/* Just omit the role attribute in case of "Ultimate Receiver". */
				}
				else if (actor.length() == 0) {
					actor = null;	/* Just omit the role attribute in case of "". */
				}
			}
		}
		
		// Null and empty inputs are returned unchanged; other values are trimmed and possibly
		// mapped.
		return actor;
	}
	
	/**
	 * Returns the universal name formed from the first field of the named record.
	 * @param nsRecordName name of the record
	 * @return the universal name, or null if the name is null or does not denote a record
	 * @throws ServiceException if the lookup fails
	 */
	public static QName getQNameFromNSRecord(String nsRecordName)
	throws ServiceException
	{
		if (nsRecordName == null)
			return null;
		try
		{
			NSNode node = NSFacade.getNSNode(nsRecordName);
	        // Anything other than a record yields null rather than an error, unlike
	        // checkRecordExists.
	        if (node == null || !(node instanceof NSRecord))
				return null;
	        return HeaderUtil.formUniversalNameFromFirstField((NSRecord)node);
		}
		catch (Exception e)
		{
			throw new ServiceException(e);
		}

	}
	
    /**
     * Maps the three generation flags to one of the named document-type options.
     */
    public static String getGenerateDocumentTypesString(boolean genHeaderDocs,
    		                                            boolean genBodyDocs,
    		                                            boolean genFaultDocs) {
    	
        String documentsToGenerate = null;
    	
		// The order matters: slot i is the combination whose bits sum to i + 1, with headers = 1,
		// body = 2, faults = 4.
		String[] possibleValues = {"Headers", "Body", "HeadersAndBody", 
		                           "Faults", "HeadersAndFaults", "BodyAndFaults", 
                                   "All"};		
		
		// Each flag is one bit of the index into possibleValues.
		int index = 0;
		if (genHeaderDocs)
			index++;
		if (genBodyDocs)
			index += 2;
		if (genFaultDocs)
			index += 4;
		// Shifts the 1-based bit sum to a 0-based array index, so headers alone (1) maps to slot
		// 0.
		index--;
		
		// When all three flags are false the index becomes -1 and this lookup throws
		// ArrayIndexOutOfBoundsException; callers must set at least one flag. Example: headers and
		// faults give 1 + 4 - 1 = 4, "HeadersAndFaults".
		documentsToGenerate = possibleValues[index];
		
		return documentsToGenerate;	
    }

}
