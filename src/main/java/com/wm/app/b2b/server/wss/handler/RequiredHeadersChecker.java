/*
 * Rejects an incoming message to an inbound web service when headers declared on the invoked
 * operation's request are absent from the SOAP header. invoke filters on the descriptor and on IN
 * or IN_FAULT flow. checkForRequiredHeaders then resolves each declared header to a QName, looks
 * it up among the header's children, and collects the misses into one string before throwing a
 * sender fault. Messages with no descriptor, an outbound descriptor, another flow, no operation or
 * no declared headers pass with CONTINUE.
 */
package com.wm.app.b2b.server.wss.handler;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.soap.headers.HeaderUtil;
import com.wm.app.b2b.server.wss.WSStackUtils;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSHeader;
import com.wm.lang.websvc.WSOperation;
import com.wm.util.QName;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.handlers.AbstractHandler;

/**
 * Simple Handler to fail incoming SOAP messages that have missing required
 * headers. The headers are taken from the request of the invoked operation.
 */

public class RequiredHeadersChecker extends AbstractHandler {
	
    @Override
	public InvocationResponse invoke(MessageContext msgContext) throws AxisFault {
    	NSWSDescriptor wsd = WSStackUtils.getNSWSDescriptor(new WSStackUtils.PropertyAccessor(msgContext));
    	//This check needs to be performed only if NSWSDescriptor is not null
    	if(wsd == null)
    		return InvocationResponse.CONTINUE;
    	
    	if (wsd.isInbound()) {
        	
    		switch(msgContext.getFLOW()) {
    			case MessageContext.IN_FAULT_FLOW:
    				//fall-through
    			case MessageContext.IN_FLOW:
    				checkForRequiredHeaders(msgContext);
    				break;
    			default:
    				break;
    		}
        }
    	return InvocationResponse.CONTINUE;
    }

    private void checkForRequiredHeaders(MessageContext msgContext) throws AxisFault {
    	WSStackUtils.PropertyAccessor accessor = new WSStackUtils.PropertyAccessor(msgContext);
        WSOperation wsOperation = WSStackUtils.getWSOperation(accessor);
        
        if (wsOperation == null)
        	return;
        
        WSHeader[] requiredHeaders = wsOperation.getWSRequest().getWSHeaders();        
        
        if(requiredHeaders == null || requiredHeaders.length == 0)
        	return;
        
        NSWSDescriptor wsd = WSStackUtils.getNSWSDescriptor(accessor);
        
        String missingHeaders = "";
        boolean requiredHeadersMissing = false;
        SOAPEnvelope envelope = msgContext.getEnvelope();
        SOAPHeader header = envelope.getHeader();
        for (WSHeader requiredHeader : requiredHeaders) {
          

            // A declared header that HeaderUtil cannot resolve to a QName comes back null and is
            // skipped rather than counted as missing.
            QName tempQName = HeaderUtil.getHeaderQName(requiredHeader, wsd); 
            
            javax.xml.namespace.QName requiredHeaderQName = null;
            
            if(tempQName != null) {
            	requiredHeaderQName = new javax.xml.namespace.QName(tempQName.getNamespace(), tempQName.getNCName());
            	
            	boolean available = false;
            	
            	// With no SOAP header element at all, every resolvable required header counts as
            	// missing.
            	if( header != null )
            		available = header.getChildrenWithName(requiredHeaderQName).hasNext();
            		
            	if(!available) {                
                	// The flag also guards the separator: for misses a and b under namespace n,
                	// the text becomes n:a; n:b.
                	if (requiredHeadersMissing) {
                        missingHeaders += "; ";
                    } else {
                        requiredHeadersMissing = true;
                    }
                    missingHeaders += requiredHeaderQName.getNamespaceURI()+":"+requiredHeaderQName.getLocalPart();
                }
            }
        }
        
        if (requiredHeadersMissing) {
            ServiceException se = new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.MISSING_HEADERS, "", missingHeaders);
            // Missing headers are the sender's fault, so the SOAP version's sender fault code is
            // used, and the ServiceException is not attached as the cause.
            throw new AxisFault(envelope.getVersion().getSenderFaultCode(), se.getLocalizedMessage(), null);
        }
    }
}
