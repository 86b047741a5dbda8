package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.WebServiceStackExceptionBundle;
import com.wm.app.b2b.ws.util.WSEndpointManagerFacade;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSDServiceName;
import com.wm.lang.websvc.WSEndpoint;

import java.util.ArrayList;
import java.util.ListIterator;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.SessionContext;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.transport.TransportListener;

/**
 * This class is responsible for listening the request on
 * a JMS transport.
 **/
public class JMSTransportListener implements TransportListener {

	public JMSTransportListener() {
    }

    /**
     * @see org.apache.axis2.transport.TransportListener#destroy()
     */
    public void destroy() {
    }

    /**
     * @see #getEPRBasedOnWsEndpoint(java.lang.String, java.lang.String)
     */
    public EndpointReference[] getEPRsBasedOnWsEndpoint(String serviceName, String wsEndpointAliasName) {
    	// Wraps the single reference in a one-element array, or returns null when none can be
    	// built.
    	EndpointReference epr = getEPRBasedOnWsEndpoint(serviceName, wsEndpointAliasName);
        if (epr == null) {
        	return null;
        }
        return new EndpointReference[] { epr };
    }

    /**
     * Creates the endpoint reference of a service from a JMS WS endpoint alias.
     */
    public EndpointReference getEPRBasedOnWsEndpoint(String serviceName, String wsEndpointAliasName) {
        // A missing service name or alias yields null instead of an error.
        if (serviceName == null || serviceName.length() < 1 ||
    		wsEndpointAliasName == null || wsEndpointAliasName.length() < 1) {
            return null;
        }
        EndpointReference epr = null;
        
        // Get the WS endpoint object from endpoint alias
        try {
    		// Only provider endpoints of the JMS transport type are looked up.
    		WSEndpoint endpoint = WSEndpointManagerFacade.getProviderEndpoint(wsEndpointAliasName, WSEndpoint.TransportInfo.TransportType.JMS);

    		if (endpoint != null) {
	    		WSEndpoint.JMSEndpointInfo endpointTransportInfo = endpoint.getJMSEndpointInfo();         
	            if (endpointTransportInfo != null) {
	                JMSTransportListenerInfo info = new JMSTransportListenerInfo(endpointTransportInfo);
	                info.setTarget(serviceName);
	                // The URI is built from the trigger's destination and connection data, with
	                // the service set as the target.
	                epr = new EndpointReference(info.getURI(true, true, true, true));
	            }
    		}
        } catch (Exception ex) {
       		// Any lookup failure leaves the reference null. The built fault is neither thrown nor
       		// returned.
       		AxisFaultBuilder.makeFault(ex, WebServiceStackExceptionBundle.UNABLE_TO_RETRIEVE_EPR_USING_WSE, 
       				wsEndpointAliasName, ex.toString());
        }
        
        return epr;
    }

    /**
     * @see org.apache.axis2.transport.TransportListener#getEPRForService(java.lang.String, java.lang.String)
     */
    public EndpointReference getEPRForService(String serviceName, String ip) throws AxisFault {
        EndpointReference[] eprs = getEPRsForService(serviceName, ip);
        // Only the first endpoint reference is returned when a service has several.
        return eprs == null ? null : eprs[0];
    }

    /**
     * @see org.apache.axis2.transport.TransportListener#getEPRsForService(java.lang.String, java.lang.String)
     */
    public EndpointReference[] getEPRsForService(String serviceName, String ip) throws AxisFault {
        if (serviceName == null || serviceName.length() < 1) {
            return null;
        }
        
        // Create an endpoint reference for each endpoint alias of this service.
        WSDServiceName wsdServiceName = new WSDServiceName(serviceName);
        NSName wsdNSName = wsdServiceName.getWsdNSName();
        
        if (wsdNSName == null) {
        	return null;
        }
        
        NSWSDescriptor wsd = Namespace.getWebServiceDescriptor(wsdNSName);
        
        if (wsd == null) {
        	return null;
        }
        
        ListIterator<WSBinder> binders = wsd.getBinderList();
        ArrayList<EndpointReference> endpoints = new ArrayList<EndpointReference>();
        
        // Each binder's port alias is tried in turn. Aliases that are not JMS provider endpoints
        // yield no reference and are skipped.
        while (binders.hasNext()) {
            WSBinder binder = binders.next();
            EndpointReference endpoint = getEPRBasedOnWsEndpoint(serviceName, binder.getPortAlias());
            if (endpoint != null) {
            	endpoints.add(endpoint);
            }
        }
        
        EndpointReference[] epr = null;
        // No usable alias yields null, never an empty array.
        if (!endpoints.isEmpty()) {
        	epr = new EndpointReference[endpoints.size()];
        	endpoints.toArray(epr);
        }
        
        return epr;
    }

    /**
     * We currently do not support sessions.
     * 
     * This method will always return <code>null</code>, indicating that
     * additional proccessing is not required for session management.
     * 
     * @see org.apache.axis2.transport.TransportListener#getSessionContext(org.apache.axis2.context.MessageContext)
     */
    public SessionContext getSessionContext(MessageContext messageContext) {
        return null;
    }

    /**
     * Initializes this transport listener.
     * 
     * @param axisConf Axis2 configuration for this engine.
     * @param transprtIn Incoming transport data.
     */
    public void init(ConfigurationContext axisConf,
    		TransportInDescription transprtIn) throws AxisFault {
        // Only the first call creates the consumer. Later inits reuse the existing one.
        JMSMessageConsumer.init(axisConf, transprtIn);
    }

    /**
     * Start the JMS transport listener. Nothing to do, messages are
     * delivered through JMS triggers.
     */
    public void start() throws AxisFault {
    }

    public void stop() throws AxisFault {
    }
}
