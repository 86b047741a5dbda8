package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.ns.Namespace;
import com.wm.lang.wsdl.MEPType;

/**
 * An operation of a web service binder: its name, SOAP action and message exchange pattern,
 * the service that implements it, and its request and response messages.
 */
public class WSOperation
{
    /** The folder, beside a consumer descriptor's, that holds its response services. */
    public static final String RESPONSE_SERVICES_FOLDER = "responseServices";

    private final Namespace ns;
    private final String operationName;
    private final String soapAction;
    private final MEPType mepType;
    /**
     * Not final, because setServiceName can repoint the operation.
     */
    private NSName serviceName;
    private final WSReqMessage request;
    private final WSRespMessage response;

    public WSOperation(Namespace ns, IData d)
    {
        this.ns = ns;
        operationName = WSData.str(d, "operationName");
        soapAction = WSData.str(d, "soapAction");
        mepType = MEPType.fromString(WSData.str(d, "mep"));
        String s = WSData.str(d, "serviceName");
        // An empty service name is treated the same as none.
        serviceName = (s == null || s.length() == 0) ? null : NSName.create(s);
        IData rq = WSData.data(d, "request");
        request = rq == null ? null : new WSReqMessage(ns, rq);
        IData rs = WSData.data(d, "response");
        response = rs == null ? null : new WSRespMessage(ns, rs);
    }

    public IData getAsData()
    {
        IData d = com.wm.data.IDataFactory.create();
        WSData.put(d, "operationName", operationName);
        WSData.put(d, "soapAction", soapAction);
        WSData.put(d, "mep", mepType.getURI());
        if (serviceName != null)
            WSData.put(d, "serviceName", serviceName.getFullName());
        if (request != null)
            WSData.put(d, "request", request.getAsData());
        if (response != null)
            WSData.put(d, "response", response.getAsData());
        return d;
    }

    public String getOperationName() { return operationName; }
    public String getSoapAction() { return soapAction; }
    public MEPType getMEPType() { return mepType; }
    public NSName getServiceName() { return serviceName; }
    /** Points the operation at another service (the old one was renamed). */
    public void setServiceName(NSName serviceName) { this.serviceName = serviceName; }
    public WSReqMessage getWSRequest() { return request; }
    public WSRespMessage getWSResponse() { return response; }

    /** The service that implements the operation, from the namespace. */
    public NSService getService()
    {
        if (serviceName == null || ns == null)
            return null;
        NSNode n = ns.getNode(serviceName);
        return n instanceof NSService ? (NSService) n : null;
    }

    /**
     * Whether the request (or else the response) body has binary content sent as an XOP
     * attachment: a field whose schema type is base64Binary.
     */
    public boolean isXOPObjectPresent(boolean request)
    {
        // WSRespMessage extends WSReqMessage, so either message fits here.
        WSReqMessage m = request ? this.request : this.response;
        if (m == null || m.getWSBody() == null)
            return false;
        return hasBinary(m.getWSBody().getNSRecord(), 0);
    }

    private static boolean hasBinary(NSRecord r, int depth)
    {
        // The depth limit of 32 stops the walk on records that nest themselves. Fields deeper than
        // that count as having no binary.
        if (r == null || depth > 32)
            return false;
        NSField[] fs = r.getFields();
        for (int i = 0; i < fs.length; i++) {
            // Only the local name is compared, so base64Binary matches in any namespace.
            // String.valueOf keeps a null local name from throwing.
            if (fs[i].getSchemaTypeName() != null && "base64Binary".equals(String.valueOf(fs[i].getSchemaTypeName().getLocalName())))
                return true;
            // Nested records are searched too, one level deeper each time.
            if (fs[i] instanceof NSRecord && hasBinary((NSRecord) fs[i], depth + 1))
                return true;
        }
        return false;
    }

    /**
     * The response service of a consumer operation's service: the service of the same name
     * in the response services folder beside the consumer's folder.
     */
    public static NSName resolveResponseServiceName(NSName svc)
    {
        if (svc == null)
            return null;
        NSName folder = svc.getInterfaceNSName();
        // A service op in folder a.b resolves to op in a.b.responseServices. With no folder, it
        // resolves to op in a top-level responseServices.
        String f = folder == null ? RESPONSE_SERVICES_FOLDER : folder.getFullName() + "." + RESPONSE_SERVICES_FOLDER;
        return NSName.create(f, String.valueOf(svc.getNodeName()));
    }

    /** The response service that handles faults no operation declares. */
    public static NSName resolveGenericFaultServiceName(NSWSDescriptor wsd)
    {
        // A descriptor without a name, or at top level, uses the top-level responseServices
        // folder.
        NSName folder = wsd.getNSName() == null ? null : wsd.getNSName().getInterfaceNSName();
        String f = folder == null ? RESPONSE_SERVICES_FOLDER : folder.getFullName() + "." + RESPONSE_SERVICES_FOLDER;
        return NSName.create(f, "genericFault_Response");
    }
}
