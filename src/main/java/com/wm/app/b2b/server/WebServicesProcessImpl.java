package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.app.b2b.server.soap.coder.ISoapCoder;
import com.wm.app.b2b.server.soap.coder.SoapCoderFactory;
import com.wm.app.b2b.server.soap.coder.SoapUtil;
import com.wm.app.b2b.ws.util.WSACLUtil;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSDServiceName;
import com.wm.lang.websvc.WSOperation;
import com.wm.lang.websvc.WSReqMessage;
import com.wm.util.QName;
import com.wm.util.Values;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;

/**
 * Serves a web service descriptor without the web service stack: <code>ws/&lt;descriptor&gt;?WSDL</code>
 * returns its WSDL, and a SOAP request runs the operation that its SOAPAction (or, without one,
 * its only operation) names, through the invoke path with the SOAP content handler of that
 * operation.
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
        // Without a slash after the first segment (or with one at position 0), no directive is
        // passed.
        WSDServiceName name = WSDServiceName.createWSDServiceName(url, slash > 0 ? path.substring(0, slash) : null);
        NSName wsdName = name.getWsdNSName();
        NSWSDescriptor wsd = wsdName == null ? null : Namespace.getWebServiceDescriptor(wsdName);
        if (wsd == null) {
            fail(state, 404, "No web service descriptor " + name.getServiceName());
            return true;
        }
        String query = state.getHttpRequestUrlQuery();
        // A query starting with "wsdl" in any case returns the WSDL. This happens before the ACL
        // check below.
        if (name.isWsdlOnDemand() || (query != null && query.toLowerCase().startsWith("wsdl"))) {
            writeWsdl(state, wsd);
            return true;
        }
        // the descriptor's ACL, as the stack's authorization handler checks it on /ws
        if (!WSACLUtil.isAuthorized(wsdName.getFullName(), true))
            throw new AccessException(SOAPExceptionBundle.class, SOAPExceptionBundle.WSD_ACCESS_DENIED, "", wsdName.getFullName());

        WSOperation op = findOperation(state, wsd);
        if (op == null || op.getServiceName() == null) {
            fail(state, 404, "No operation of " + wsdName + " matches the request");
            return true;
        }
        NSName svc = op.getServiceName();
        state.getInvokeState().setService(Namespace.getService(svc));
        // The content handler is built per request for the operation's binder and the descriptor's
        // namespace.
        return invoker._process(state, new OperationContentHandler(binderOf(wsd, op), op, wsd.getTargetNamespace()), svc);
    }

    /**
     * The SOAP content handler of one operation: the service gets the request and response
     * messages, as a message-style service works on them, and the body decoded against the
     * operation's request record by the coder of the binding's style and use, set as the stack's
     * provider decodes on /ws. When the service builds no reply on soapResponseData, its output
     * is encoded by the operation's response record.
     */
    static final class OperationContentHandler extends ContentHandler_SOAP {
        private final WSBinder binder;
        private final WSOperation op;
        private final String targetNamespace;

        OperationContentHandler(WSBinder binder, WSOperation op, String targetNamespace) {
            this.binder = binder;
            this.op = op;
            this.targetNamespace = targetNamespace;
        }

        private ISoapCoder coder(SOAPMessage message) {
            // Any protocol string other than SOAP 1.2 gets a SOAP 1.1 coder.
            ISoapCoder coder = SoapCoderFactory.create("SOAP 1.2 Protocol".equals(message.getProtocol())
                    ? SoapCoderFactory.VERSION_1_2 : SoapCoderFactory.VERSION_1_1,
                    SoapUtil.deriveStyleAndUse(binder.getBindingStyle(), binder.getBindingUse()));
            coder.setProviderSideCoder(true);
            coder.setWsdlFirstProvider(true);
            // an RPC reply is wrapped in the operation's response element
            if ("rpc".equals(binder.getBindingStyle()))
                coder.setRootElementName(QName.create(targetNamespace, op.getOperationName() + "Response"));
            return coder;
        }

        private static NSRecord body(WSReqMessage message) {
            return message == null || message.getWSBody() == null ? null : message.getWSBody().getNSRecord();
        }

        public Values getInputValues(InputStream is, InvokeState state) throws IOException {
            Values input = super.getInputValues(is, state);
            Object request = input.get("soapRequestData");
            NSRecord record = body(op.getWSRequest());
            // Without a parsed SOAP message or a request record, the input goes on as the
            // superclass built it.
            if (request instanceof SOAPMessage && record != null) {
                try {
                    IDataUtil.merge(coder((SOAPMessage) request).decode((SOAPMessage) request, record), input);
                } catch (RuntimeException e) {
                    input.put("$error", e.getMessage());
                }
            }
            return input;
        }

        public void putOutputValues(OutputStream os, Values out, InvokeState state) throws IOException {
            Object response = out.get("soapResponseData");
            NSRecord record = body(op.getWSResponse());
            try {
                // The service's output is encoded only when it left the body empty and set no RPC
                // pipeline. A reply the service built itself is sent as is.
                if (response instanceof SOAPMessage && record != null && ((SOAPMessage) response).getRPCPipeline() == null
                        && !((SOAPMessage) response).getSOAPBody().getChildElements().hasNext())
                    out.put("soapResponseData", coder((SOAPMessage) response).encode(out, record));
            } catch (Exception e) {
                // A failed encoding drops the response message and reports under $error instead.
                out.remove("soapResponseData");
                out.put("$error", e.getMessage());
            }
            super.putOutputValues(os, out, state);
        }
    }

    /** The binder that holds the operation. */
    private static WSBinder binderOf(NSWSDescriptor wsd, WSOperation op) {
        WSBinder[] binders = wsd.getBinders();
        for (int i = 0; binders != null && i < binders.length; i++) {
            WSOperation[] ops = binders[i].getOperations();
            for (int j = 0; ops != null && j < ops.length; j++)
                if (ops[j] == op)
                    return binders[i];
        }
        return null;
    }

    /** The operation the request's SOAPAction names; the only operation when it names none. */
    private static WSOperation findOperation(ProtocolState state, NSWSDescriptor wsd) {
        String action = state.getRequestFieldValue("SOAPAction");
        if (action != null) {
            action = action.trim();
            // Quotes are stripped, so "\"urn:getOrder\"" becomes urn:getOrder. The length check
            // keeps a lone quote from making substring(1, 0) throw.
            if (action.startsWith("\"") && action.endsWith("\"") && action.length() >= 2)
                action = action.substring(1, action.length() - 1);
        }
        WSOperation only = null;
        int count = 0;
        WSBinder[] binders = wsd.getBinders();
        for (int i = 0; binders != null && i < binders.length; i++) {
            WSOperation[] ops = binders[i].getOperations();
            for (int j = 0; ops != null && j < ops.length; j++) {
                // A match is an exact SOAPAction or an action ending with the operation name, as
                // urn:shop#getOrder does. The first match across the binders wins.
                if (action != null && action.length() > 0
                        && (action.equals(ops[j].getSoapAction()) || action.endsWith(ops[j].getOperationName())))
                    return ops[j];
                only = ops[j];
                count++;
            }
        }
        // With no match or no action, only a descriptor with exactly one operation yields one;
        // with several, the caller answers 404.
        return count == 1 ? only : null;
    }

    private static void writeWsdl(ProtocolState state, NSWSDescriptor wsd) throws IOException {
        Definition def = wsd.getCachedDefinition(false);
        if (def == null) {
            fail(state, 404, "No WSDL is available for " + wsd.getNSName());
            return;
        }
        // Buffered, so a writer failure can still be answered with 500 before any byte is sent.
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
        // Every code other than 404 is given the reason "Internal Server Error".
        state.setResponse(code, code == 404 ? "Not Found" : "Internal Server Error");
        state.setResponseFieldValue("Content-Type", "text/plain; charset=UTF-8");
        state.write(msg.getBytes("UTF-8"));
    }
}
