package wm.server;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.app.b2b.server.soap.coder.SoapCoderFactory;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.lang.xml.Node;
import com.wm.util.Name;
import com.wm.util.QName;

/**
 * The SOAP processors that the /soap directive runs ("default" and "rpc"). Both take the
 * request as soapRequestData and answer through soapResponseData; the first entry of the
 * request's body names the target service: its namespace is the service's folder and its local
 * name the service's name.
 */
public final class soap {

    /**
     * Only static services; never instantiated.
     */
    private soap() {
    }

    /**
     * The default (document) processor: the target service gets the request and response
     * messages in its pipeline and builds the reply on soapResponseData itself.
     */
    public static final void envelope(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        try {
            NSName target = target((SOAPMessage) IDataUtil.get(c, "soapRequestData"));
            // The target may return a new pipeline instead of working on this one. Its values are
            // merged back so that the caller sees them.
            IData out = Service.doInvoke(target, pipeline);
            if (out != null && out != pipeline)
                IDataUtil.merge(out, pipeline);
        } catch (ServiceException e) {
            // A ServiceException passes through unchanged; any other failure is wrapped in one.
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            c.destroy();
        }
    }

    /**
     * The RPC processor: the body entry's children are decoded against the target service's
     * input signature, the service runs on them, and its output is kept on soapResponseData, as
     * &lt;name&gt;Response in the request entry's namespace, for the SOAP content handler to encode.
     */
    public static final void rpc(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        try {
            SOAPMessage request = (SOAPMessage) IDataUtil.get(c, "soapRequestData");
            SOAPMessage response = (SOAPMessage) IDataUtil.get(c, "soapResponseData");
            NSName target = target(request);
            NSService svc = Namespace.getService(target);
            // Any protocol other than SOAP 1.2 is decoded as SOAP 1.1.
            int version = "SOAP 1.2 Protocol".equals(request.getProtocol()) ? SoapCoderFactory.VERSION_1_2
                    : SoapCoderFactory.VERSION_1_1;
            // The service gets only the decoded arguments, not the pipeline of the processor.
            IData in = SoapCoderFactory.create(version).decode(request, svc.getSignature().getInput());
            IData out = Service.doInvoke(target, in);
            // Entry 0 exists, because target() refuses a body without entries.
            Node entry = request.getBodyNodes()[0];
            String uri = entry.getNamespaceURI() == null ? "" : entry.getNamespaceURI();
            // For example, an entry getQuote in urn:q is answered by getQuoteResponse in urn:q;
            // with no namespace, the empty string is used.
            response.saveRPCInfo(out, target, svc.getSignature().getOutput(),
                    QName.create(uri, entry.getLocalName() + "Response"), Name.create(uri));
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            c.destroy();
        }
    }

    /** The service the first body entry names; refused when there is none or no such service. */
    private static NSName target(SOAPMessage request) throws Exception {
        Node[] entries = request == null ? null : request.getBodyNodes();
        if (entries == null || entries.length == 0)
            throw new ServiceException("The SOAP request has no body entry naming a service");
        String uri = entries[0].getNamespaceURI();
        // An entry without a namespace names a service with an empty folder.
        NSName name = NSName.create(uri == null ? "" : uri, entries[0].getLocalName());
        // The check is made before invoking, so an unknown service gets this message instead of a
        // failure inside doInvoke.
        if (Namespace.getService(name) == null)
            throw new ServiceException("No service " + name + " for the SOAP request");
        return name;
    }
}
