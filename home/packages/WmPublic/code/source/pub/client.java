package pub;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.soap.coder.CoderConstants;
import com.wm.app.b2b.server.soap.coder.SoapCoderFactory;
import com.wm.app.b2b.server.soap.coder.SoapUtil;
import com.wm.app.b2b.server.wss.WSStackUtils;
import com.wm.app.b2b.server.wss.coder.AxiomSoapCoder;
import com.wm.app.b2b.server.wss.coder.AxiomSoapCoderContext;
import com.wm.app.b2b.server.wss.wssClientImpl;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSOperation;
import com.wm.net.HttpHeader;
import com.wm.net.HttpContext;
import com.wm.util.QName;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.axiom.soap.SOAPEnvelope;

/** Client services of the server. */
public final class client {

    private client() {
    }

    /**
     * Calls an operation of a consumer web service descriptor: wsdName, wsdBinderName (the
     * first binder when absent) and wsdOperationName name it, address overrides the port's
     * endpoint. The fields of the request body's record are taken from the pipeline and encoded; the response's data
     * (or the fault) is put at the top of the pipeline, with the transport header.
     */
    public static final void soapClient(IData pipeline) throws ServiceException {
        // Destroyed in the finally below, on every path, including the ServiceExceptions thrown
        // inside the try.
        IDataCursor c = pipeline.getCursor();
        try {
            String wsdName = IDataUtil.getString(c, "wsdName");
            NSWSDescriptor wsd = wsdName == null ? null : Namespace.getWebServiceDescriptor(wsdName);
            // Only consumer descriptors can be called. A missing name, an unknown name or a
            // provider (inbound) descriptor all end here.
            if (wsd == null || wsd.isInbound())
                throw new ServiceException("No consumer web service descriptor " + wsdName);
            String binderName = IDataUtil.getString(c, "wsdBinderName");
            WSBinder binder = null;
            // Keeps the first binder that matches. With no wsdBinderName this is the first binder.
            // A name that matches none leaves binder null, which is then reported as a missing
            // operation.
            for (WSBinder b : wsd.getBinders())
                if (binder == null && (binderName == null || binderName.equals(b.getBinderName())))
                    binder = b;
            String opName = IDataUtil.getString(c, "wsdOperationName");
            WSOperation op = binder == null ? null : binder.getOperation(opName);
            if (op == null)
                throw new ServiceException("No operation " + opName + " in " + wsdName);

            // Only this exact protocol text selects SOAP 1.2. Any other value, including null, is
            // encoded as SOAP 1.1.
            String protocol = "SOAP 1.2 Protocol".equals(binder.getSOAPProtocol()) ? WSStackUtils.SOAP_1_2_PROTOCOL
                    : WSStackUtils.SOAP_1_1_PROTOCOL;
            CoderConstants.STYLE_USE styleAndUse = SoapUtil.deriveStyleAndUse(binder.getBindingStyle(), binder.getBindingUse());
            AxiomSoapCoder coder = SoapCoderFactory.createAxiomSoapCoder(styleAndUse);
            coder.setAxiomSoapCoderContext(new AxiomSoapCoderContext(wsd, protocol, "UTF-8", false));
            // an RPC call is wrapped in the element rpcMethod names, by default the operation's name
            if ("rpc".equals(binder.getBindingStyle())) {
                IData rpcMethod = IDataUtil.getIData(c, "rpcMethod");
                coder.getAxiomSoapCoderContext().setRootElementName(rpcMethod != null ? QName.create(rpcMethod)
                        : QName.create(wsd.getTargetNamespace(), opName));
            }
            // An operation with no request or no body gives a null record. The loop below then
            // copies nothing and an empty body is encoded.
            NSRecord requestSig = op.getWSRequest() != null && op.getWSRequest().getWSBody() != null
                    ? op.getWSRequest().getWSBody().getNSRecord() : null;
            IData data = IDataFactory.create();
            IDataCursor d = data.getCursor();
            // Only fields that the body record names are copied, in the record's order. Other
            // pipeline keys stay out of the request, and fields that are absent from the pipeline
            // are skipped.
            for (int i = 0; requestSig != null && i < requestSig.getFields().length; i++) {
                String field = requestSig.getFields()[i].getName();
                if (c.first(field))
                    d.insertAfter(field, c.getValue());
            }
            d.destroy();
            SOAPEnvelope request = coder.encodeSOAPEnvelope(data, requestSig);

            // auth, endpointAlias, timeout, transportHeaders and the other call settings are read by the client
            wssClientImpl call = new wssClientImpl(wsd, binder, opName, request, IDataUtil.getString(c, "address"), pipeline, null);
            try {
                call.invokeWebService();
            } catch (Exception e) {
                // A failed call is not thrown. The fault goes into the pipeline, and whether a
                // response envelope exists is passed along with it.
                wssClientImpl.convertExceptionToFaultIData(pipeline, e, call.getResponseEnvelope() != null, false);
                // The fault path also puts the response data into the pipeline.
                wssClientImpl.extractResponseData(pipeline);
            } finally {
                // Runs after both success and failure, so the client and transport are released
                // either way.
                call.cleanupClientAndTransport();
            }
        } catch (ServiceException e) {
            // Rethrown as it is, so the messages built above are not wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            c.destroy();
        }
    }

    /**
     * Sends an HTTP request with the server's HTTP client (HttpContext) and returns the response.
     * Inputs: url, method (get or post; get by default), data/string (the body),
     * headers (a document of request fields), auth (type BASIC with user and pass, or BEARER
     * with token). Outputs: header (status, statusMessage, lines: the response fields) and
     * body/bytes. A response with an error status is returned, not thrown.
     */
    public static final void http(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        String url = IDataUtil.getString(c, "url");
        String method = IDataUtil.getString(c, "method");
        IData data = IDataUtil.getIData(c, "data");
        IData headers = IDataUtil.getIData(c, "headers");
        IData auth = IDataUtil.getIData(c, "auth");
        // The finally below is not entered yet, so the cursor is destroyed here before the throw.
        if (url == null) {
            c.destroy();
            throw new ServiceException("url is required");
        }
        HttpContext http = new HttpContext();
        if (headers != null) {
            IDataCursor h = headers.getCursor();
            for (boolean more = h.first(); more; more = h.next()) {
                Object v = h.getValue();
                // A null value is passed on as null. Any other value is sent as its toString().
                http.setRequestHeader(h.getKey(), v == null ? null : v.toString());
            }
            h.destroy();
        }
        if (auth != null) {
            IDataCursor a = auth.getCursor();
            String type = IDataUtil.getString(a, "type");
            // Matched ignoring case. An absent type counts as BASIC, and any other type adds no
            // authentication.
            if ("BEARER".equalsIgnoreCase(type)) {
                http.setRequestHeader("Authorization", "Bearer " + IDataUtil.getString(a, "token"));
            } else if (type == null || "BASIC".equalsIgnoreCase(type)) {
                http.setAuth(IDataUtil.getString(a, "user"), IDataUtil.getString(a, "pass"));
            }
            a.destroy();
        }
        String body = null;
        if (data != null) {
            IDataCursor d = data.getCursor();
            // Only data/string is sent. The other keys of data are ignored, and without data the
            // body is null.
            body = IDataUtil.getString(d, "string");
            d.destroy();
        }
        try {
            InputStream in;
            // Anything other than "post" (ignoring case) is sent as GET; for example, "PUT"
            // becomes a GET.
            String m = method == null ? "get" : method.toLowerCase();
            if ("post".equals(m)) {
                in = http.post(url, body);
            } else {
                in = http.get(url);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Reads until end of stream, so the whole body is held in memory.
            for (int n; (n = in.read(buf)) >= 0;) {
                out.write(buf, 0, n);
            }
            HttpHeader resp = http.getResponseHeader();
            IData lines = IDataFactory.create();
            IDataCursor l = lines.getCursor();
            // IDataUtil.put replaces an existing key, so a field name that repeats keeps only its
            // last value.
            for (int i = 0; i < resp.getNumFields(); i++) {
                IDataUtil.put(l, resp.getFieldName(i), resp.getFieldValue(i));
            }
            l.destroy();
            IDataUtil.put(c, "header", IDataFactory.create(new Object[][] {
                    { "status", Integer.toString(resp.getResponseCode()) },
                    { "statusMessage", resp.getResponseMessage() },
                    { "lines", lines } }));
            IDataUtil.put(c, "body", IDataFactory.create(new Object[][] { { "bytes", out.toByteArray() } }));
        } catch (IOException e) {
            throw new ServiceException(e);
        } finally {
            // Runs after the outputs are put and also on an IOException, so the connection and
            // cursor are always released.
            http.disconnect();
            c.destroy();
        }
    }
}
