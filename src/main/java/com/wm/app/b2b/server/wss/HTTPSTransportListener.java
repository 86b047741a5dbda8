/*
 * Acts as the Axis2 transport listener for HTTPS. It only records its configuration, and it
 * answers endpoint reference requests by delegating to the static helpers of
 * HTTPTransportListener, passing the HTTPS listener chosen from PortRegistry. init must run before
 * the EPR methods or getRedirectLocation, because those read the configuration context and
 * transport description that init stores. start, stop and destroy do nothing.
 */
package com.wm.app.b2b.server.wss;

import com.wm.lang.websvc.WSDServiceName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.SessionContext;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.transport.TransportListener;

public class HTTPSTransportListener implements TransportListener {
    ConfigurationContext configContext;
    protected TransportInDescription desc;

    public void destroy() {
    }

    public EndpointReference getEPRForService(String serviceName, String ip) throws AxisFault {
        // Which listener is used depends on whether the service name parses to one that carries a
        // descriptor name.
        boolean wsdExists = new WSDServiceName(serviceName).getWSDName() != null;
        return HTTPTransportListener.getEPRForService(serviceName, ip, PortRegistry.getHttpsListener(wsdExists),
                configContext, getRedirectLocation());
    }

    public EndpointReference[] getEPRsForService(String serviceName, String ip) throws AxisFault {
        boolean wsdExists = new WSDServiceName(serviceName).getWSDName() != null;
        return HTTPTransportListener.getEPRsForService(serviceName, ip, PortRegistry.getHttpsListener(wsdExists),
                configContext, getRedirectLocation());
    }

    public SessionContext getSessionContext(MessageContext messageContext) {
        return null;
    }

    public void init(ConfigurationContext configurationContext, TransportInDescription transportInDescription) throws AxisFault {
        desc = transportInDescription;
        configContext = configurationContext;
    }

    /**
     * Returns the value of the transport's redirectLocation parameter, cast to String, or null
     * when that parameter is not configured.
     */
    public String getRedirectLocation() {
        String redirectLocation = null;
        Parameter p = desc.getParameter("redirectLocation");
        if(p != null) {
            redirectLocation = (String) p.getValue();
        }
        return redirectLocation;
    }

    public void start() throws AxisFault {
    }

    public void stop() throws AxisFault {
    }
}
