package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.HTTPHandler;
import com.wm.app.b2b.server.HTTPResponse;
import com.wm.app.b2b.server.HTTPRootWebServicesHandler;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.lang.websvc.WSDServiceName;
import com.wm.net.HttpHeader;
import com.wm.util.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.axis2.AxisFault;
import org.apache.axis2.Constants;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.SessionContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.engine.AxisEngine;
import org.apache.axis2.transport.TransportListener;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.HTTPTransportUtils;
import org.apache.axis2.transport.http.util.RESTUtil;
import org.apache.axis2.util.MessageContextBuilder;

/**
 * The HTTP transport of the web service stack. It holds no socket of its own: the server's
 * HTTP listeners hand requests for the web service context path (/ws) to it through
 * HTTPRootWebServicesHandler, where it registers itself on init. POST requests go through
 * the Axis2 engine as SOAP (or REST when the content type says so); GET requests return the
 * WSDL of the service ("?wsdl") or are processed as REST calls. Endpoint references are built
 * from the server's HTTP listeners.
 */
public class HTTPTransportListener implements TransportListener, HTTPHandler {

    ConfigurationContext configContext;
    protected TransportInDescription desc;

    public HTTPTransportListener() {
    }

    public void init(ConfigurationContext configurationContext, TransportInDescription transportInDescription) throws AxisFault {
        this.configContext = configurationContext;
        this.desc = transportInDescription;
        // Registers only the server's own configuration's listener; start does the same, so it is
        // registered again after a stop.
        if (isServerListener())
            HTTPRootWebServicesHandler.setHTTPTransportListener(this);
    }

    public void start() throws AxisFault {
        if (isServerListener())
            HTTPRootWebServicesHandler.setHTTPTransportListener(this);
    }

    /** Requests fall back to the 7.1x handler once stopped. */
    public void stop() throws AxisFault {
        if (isServerListener())
            HTTPRootWebServicesHandler.setHTTPTransportListener(null);
    }

    public void destroy() {
        // Unregisters before configContext is cleared, because isServerListener needs the context
        // to match.
        if (isServerListener())
            HTTPRootWebServicesHandler.setHTTPTransportListener(null);
        configContext = null;
    }

    /**
     * Only the listener of the server's own configuration serves /ws: the consumers' client
     * configuration, made from the same repository, starts a listener too, whose configuration
     * holds none of the deployed services.
     */
    private boolean isServerListener() {
        return configContext != null && configContext == Server.getAxisConfigContext();
    }

    /** No sessions are kept; every request gets a null session context. */
    public SessionContext getSessionContext(MessageContext messageContext) {
        return null;
    }

    /** The redirectLocation parameter of the transport, or null. */
    public String getRedirectLocation() {
        if (desc == null)
            return null;
        Parameter p = desc.getParameter("redirectLocation");
        // Cast to String, so a parameter holding another type throws ClassCastException.
        return p == null ? null : (String) p.getValue();
    }

    public EndpointReference getEPRForService(String serviceName, String ip) throws AxisFault {
        // The listeners come from PortRegistry according to whether the name yields a descriptor
        // name.
        boolean wsdExists = new WSDServiceName(serviceName).getWSDName() != null;
        return getEPRForService(serviceName, ip, com.wm.app.b2b.server.wss.PortRegistry.getHttpListener(wsdExists), configContext,
                getRedirectLocation());
    }

    public EndpointReference[] getEPRsForService(String serviceName, String ip) throws AxisFault {
        boolean wsdExists = new WSDServiceName(serviceName).getWSDName() != null;
        return getEPRsForService(serviceName, ip, com.wm.app.b2b.server.wss.PortRegistry.getHttpListener(wsdExists), configContext,
                getRedirectLocation());
    }

    /** The first endpoint reference of the service over the given listeners, or null. */
    public static EndpointReference getEPRForService(String serviceName, String ip, ServerListenerIf[] listeners,
            ConfigurationContext configContext, String redirectLocation) throws AxisFault {
        EndpointReference[] eprs = getEPRsForService(serviceName, ip, listeners, configContext, redirectLocation);
        return eprs == null || eprs.length == 0 ? null : eprs[0];
    }

    /**
     * One endpoint reference per listener: protocol://host:port/ws/serviceName, host being
     * ip or else the local host name, and serviceName the name of the descriptor that the
     * stack's service stands for (the address that /ws serves it on). A redirect location
     * replaces protocol, host and port (clients reach the server through it); only one
     * reference is made then.
     */
    public static EndpointReference[] getEPRsForService(String serviceName, String ip, ServerListenerIf[] listeners,
            ConfigurationContext configContext, String redirectLocation) throws AxisFault {
        String contextPath = WSDServiceName.DEFAULT_CONTEXT_PATH;
        String name = serviceName == null ? "" : serviceName;
        // A leading slash is dropped before lookup, so "/svc" and "svc" find the same service.
        if (name.startsWith("/"))
            name = name.substring(1);
        AxisService service = configContext == null ? null : configContext.getAxisConfiguration().getServiceForActivation(name);
        Parameter wsdName = service == null ? null : service.getParameter(WSStackDeploymentUtils.WSD_NAME_PARAMETER);
        // The service's descriptor name replaces the requested name in the address.
        if (wsdName != null)
            name = (String) wsdName.getValue();
        if (redirectLocation != null && redirectLocation.length() > 0) {
            // A trailing slash is cut so the path after the location has a single slash.
            String base = redirectLocation.endsWith("/") ? redirectLocation.substring(0, redirectLocation.length() - 1) : redirectLocation;
            return new EndpointReference[] { new EndpointReference(base + contextPath + "/" + name) };
        }
        String host = ip;
        // An empty or null ip falls back to the local host name, and to "localhost" when that
        // lookup fails.
        if (host == null || host.length() == 0) {
            try {
                host = Config.getLocalHost().getHostName();
            } catch (Exception e) {
                host = "localhost";
            }
        }
        List<EndpointReference> eprs = new ArrayList<EndpointReference>();
        // Null listeners give an empty array, never null, and null entries are skipped.
        // getEPRForService then returns null.
        for (int i = 0; listeners != null && i < listeners.length; i++) {
            ServerListenerIf l = listeners[i];
            if (l == null)
                continue;
            // Any protocol containing "https" maps to https; all others, null included, map to
            // http.
            String protocol = l.getProtocol() == null ? "http" : l.getProtocol().toLowerCase();
            if (protocol.indexOf("https") >= 0)
                protocol = "https";
            else
                protocol = "http";
            eprs.add(new EndpointReference(protocol + "://" + host + ":" + l.getPort() + contextPath + "/" + name));
        }
        return eprs.toArray(new EndpointReference[eprs.size()]);
    }

    // ------------------------------------------------------------------ request processing

    /**
     * Runs one HTTP request through the Axis2 engine. The response is written through the
     * request's HTTP response; the return value tells the caller the request was handled.
     */
    public boolean process(ProtocolState state) throws IOException, AccessException {
        ConfigurationContext cc = configContext;
        // The field is read once into cc, so a destroy that clears it during a request cannot
        // break that request midway.
        if (cc == null)
            throw new IOException("The web service stack is not initialized");
        HttpHeader reqHdr = state.getReqHdr();
        HTTPResponse response = state.getResponse();
        AxisHttpResponseAdapter responseAdapter = response == null ? null : new AxisHttpResponseAdapter(response);
        OutputStream out = state.getResponseOutputStream();
        InputStream in = state.getInStream();

        // A request type outside the name table is treated as POST.
        String method = HttpHeader.reqStrType.length > reqHdr.getRequestType() && reqHdr.getRequestType() >= 0
                ? HttpHeader.reqStrType[reqHdr.getRequestType()] : "POST";
        String requestURI = reqHdr.getRequestUrl();
        String contentType = reqHdr.getFieldValue("Content-Type");
        String soapAction = reqHdr.getFieldValue("SOAPAction");

        MessageContext msgContext = cc.createMessageContext();
        try {
            msgContext.setIncomingTransportName(Constants.TRANSPORT_HTTP);
            msgContext.setTransportIn(cc.getAxisConfiguration().getTransportIn(Constants.TRANSPORT_HTTP));
            msgContext.setTransportOut(cc.getAxisConfiguration().getTransportOut(Constants.TRANSPORT_HTTP));
            msgContext.setServerSide(true);
            msgContext.setProperty(Constants.OUT_TRANSPORT_INFO, responseAdapter);
            msgContext.setProperty(MessageContext.TRANSPORT_OUT, out);
            // The keys are case-insensitive, so lookups like content-type match however the client
            // spelled the header.
            msgContext.setProperty(MessageContext.TRANSPORT_HEADERS, headers(reqHdr));
            msgContext.setProperty(HTTPConstants.HTTP_METHOD, method);
            msgContext.setProperty(MessageContext.REMOTE_ADDR, remoteAddress(state));
            msgContext.setTo(new EndpointReference(requestURI));

            if ("GET".equals(method)) {
                processGet(msgContext, state, requestURI, out, cc);
            } else if ("POST".equals(method)) {
                if (HTTPTransportUtils.isRESTRequest(contentType))
                    RESTUtil.processXMLRequest(msgContext, in, out, contentType);
                else
                    HTTPTransportUtils.processHTTPPostRequest(msgContext, in, out, contentType, soapAction, requestURI);
                // A status set by the engine wins. Otherwise 202 is sent when there is no
                // operation context or a fault is being processed; in any other case the response
                // is left as the engine set it.
                Object status = msgContext.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
                if (status instanceof Integer)
                    state.setResponse(((Integer) status).intValue(), "");
                else if (msgContext.getOperationContext() == null || msgContext.isProcessingFault())
                    state.setResponse(202, "Accepted");
            } else {
                state.setResponse(405, "Method Not Allowed");
            }
        } catch (AxisFault fault) {
            sendFault(msgContext, fault, state);
        } catch (RuntimeException e) {
            // Runtime errors are turned into a fault too, so the client always gets a SOAP fault
            // rather than a broken connection.
            sendFault(msgContext, AxisFault.makeFault(e), state);
        }
        // Always true, after a fault or a 405 as well, so the caller never hands the request on.
        return true;
    }

    private void processGet(MessageContext msgContext, ProtocolState state, String requestURI, OutputStream out,
            ConfigurationContext cc) throws AxisFault, IOException {
        String query = state.getUrlQuery();
        // Matches "wsdl" or a query starting with "wsdl&" in any case: "WSDL&x=1" matches, but
        // "wsdl2" does not.
        if (query != null && (query.equalsIgnoreCase("wsdl") || query.toLowerCase().startsWith("wsdl&"))) {
            String serviceName = new WSDServiceName(requestURI).getNCName();
            AxisService service = serviceName == null ? null : cc.getAxisConfiguration().getServiceForActivation(serviceName);
            // An unknown service gives 404 without going through the engine.
            if (service == null) {
                state.setResponse(404, "Not Found");
                return;
            }
            state.setResponseFieldValue("Content-Type", "text/xml");
            // the host the client called, without its port: the addresses take the listeners' ports
            String host = state.getReqHdr().getFieldValue("Host");
            // The port is cut only when the last colon follows the last ']', so "[::1]:5555"
            // becomes "[::1]", "[::1]" stays whole and "host:5555" becomes "host"; a missing Host
            // passes null.
            if (host != null && host.lastIndexOf(':') > host.lastIndexOf(']'))
                host = host.substring(0, host.lastIndexOf(':'));
            service.printWSDL(out, host);
            return;
        }
        RESTUtil.processURLRequest(msgContext, out, state.getReqHdr().getFieldValue("Content-Type"));
    }

    private void sendFault(MessageContext msgContext, AxisFault fault, ProtocolState state) throws IOException {
        try {
            MessageContext faultContext = MessageContextBuilder.createFaultMessageContext(msgContext, fault);
            // The 500 status is set before the engine writes the fault body. A failure while
            // sending surfaces as an IOException with the fault's message.
            state.setResponse(500, "Internal Server Error");
            AxisEngine.sendFault(faultContext);
        } catch (Exception e) {
            throw new IOException(fault.getMessage(), e);
        }
    }

    private static Map<String, String> headers(HttpHeader hdr) {
        Map<String, String> m = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < hdr.getNumFields(); i++)
            if (hdr.getFieldName(i) != null)
                m.put(hdr.getFieldName(i), hdr.getFieldValue(i));
        return m;
    }

    private static String remoteAddress(ProtocolState state) {
        try {
            java.net.Socket s = state.getSocket();
            // Any failure to read the peer gives null instead of failing the request.
            return s == null || s.getInetAddress() == null ? null : s.getInetAddress().getHostAddress();
        } catch (Exception e) {
            return null;
        }
    }
}
