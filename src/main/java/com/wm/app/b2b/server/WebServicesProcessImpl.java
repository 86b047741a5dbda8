package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSDServiceName;
import com.wm.lang.websvc.WSOperation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;

/**
 * Serves a web service descriptor without the web service stack: <code>ws/&lt;descriptor&gt;?WSDL</code>
 * returns its WSDL, and a SOAP request runs the operation that its SOAPAction (or, without one,
 * its only operation) names, through the invoke path with the SOAP content handler.
 */
public class WebServicesProcessImpl {

    private final HTTPInvokeHandler invoker = new HTTPInvokeHandler();

    public WebServicesProcessImpl() {
    }

    public boolean process(ProtocolState state) throws IOException, AccessException {
        String url = state.getHttpRequestUrl();
        // requests come through /ws and /oldws: the descriptor name follows either directive
        String path = url == null ? "" : url.startsWith("/") ? url.substring(1) : url;
        int slash = path.indexOf('/');
        WSDServiceName name = WSDServiceName.createWSDServiceName(url, slash > 0 ? path.substring(0, slash) : null);
        NSName wsdName = name.getWsdNSName();
        NSWSDescriptor wsd = wsdName == null ? null : Namespace.getWebServiceDescriptor(wsdName);
        if (wsd == null) {
            fail(state, 404, "No web service descriptor " + name.getServiceName());
            return true;
        }
        String query = state.getHttpRequestUrlQuery();
        if (name.isWsdlOnDemand() || (query != null && query.toLowerCase().startsWith("wsdl"))) {
            writeWsdl(state, wsd);
            return true;
        }

        WSOperation op = findOperation(state, wsd);
        if (op == null || op.getServiceName() == null) {
            fail(state, 404, "No operation of " + wsdName + " matches the request");
            return true;
        }
        NSName svc = op.getServiceName();
        state.getInvokeState().setService(Namespace.getService(svc));
        ContentHandler cHandler = ServerAPI.getContentHandler("application/soap+xml");
        return invoker._process(state, cHandler, svc);
    }

    /** The operation the request's SOAPAction names; the only operation when it names none. */
    private static WSOperation findOperation(ProtocolState state, NSWSDescriptor wsd) {
        String action = state.getRequestFieldValue("SOAPAction");
        if (action != null) {
            action = action.trim();
            if (action.startsWith("\"") && action.endsWith("\"") && action.length() >= 2)
                action = action.substring(1, action.length() - 1);
        }
        WSOperation only = null;
        int count = 0;
        WSBinder[] binders = wsd.getBinders();
        for (int i = 0; binders != null && i < binders.length; i++) {
            WSOperation[] ops = binders[i].getOperations();
            for (int j = 0; ops != null && j < ops.length; j++) {
                if (action != null && action.length() > 0
                        && (action.equals(ops[j].getSoapAction()) || action.endsWith(ops[j].getOperationName())))
                    return ops[j];
                only = ops[j];
                count++;
            }
        }
        return count == 1 ? only : null;
    }

    private static void writeWsdl(ProtocolState state, NSWSDescriptor wsd) throws IOException {
        Definition def = wsd.getCachedDefinition(false);
        if (def == null) {
            fail(state, 404, "No WSDL is available for " + wsd.getNSName());
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            WSDLFactory.newInstance().newWSDLWriter().writeWSDL(def, out);
        } catch (WSDLException e) {
            fail(state, 500, "Cannot write the WSDL of " + wsd.getNSName() + ": " + e.getMessage());
            return;
        }
        state.setResponse(200, "OK");
        state.setResponseFieldValue("Content-Type", "text/xml; charset=UTF-8");
        state.write(out.toByteArray());
    }

    private static void fail(ProtocolState state, int code, String msg) throws IOException {
        state.setResponse(code, code == 404 ? "Not Found" : "Internal Server Error");
        state.setResponseFieldValue("Content-Type", "text/plain; charset=UTF-8");
        state.write(msg.getBytes("UTF-8"));
    }
}
