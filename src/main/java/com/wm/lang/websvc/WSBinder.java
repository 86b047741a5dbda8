package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.Namespace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * A binder of a web service descriptor: one WSDL binding at one port, with its SOAP version,
 * style and use, transport (and JMS settings), endpoint alias, and its operations.
 */
public class WSBinder
{
    /**
     * A copy of the binder IData. getAsData writes the operations back over its "operations"
     * entry.
     */
    private final IData data;
    /**
     * Keyed by operation name in input order. A later operation with the same name replaces the
     * earlier one but keeps its position.
     */
    private final Map<String, WSOperation> operations = new LinkedHashMap<String, WSOperation>();

    public WSBinder(Namespace ns, IData d)
    {
        // Copied so that keys later put into d do not change this binder.
        data = WSData.copy(d);
        IData[] ops = WSData.datas(d, "operations");
        for (int i = 0; i < ops.length; i++) {
            WSOperation o = new WSOperation(ns, ops[i]);
            operations.put(o.getOperationName(), o);
        }
    }

    public IData getAsData()
    {
        IData d = WSData.copy(data);
        IData[] ops = new IData[operations.size()];
        int i = 0;
        for (WSOperation o : operations.values())
            ops[i++] = o.getAsData();
        WSData.put(d, "operations", ops);
        return d;
    }

    private String get(String k) { return WSData.str(data, k); }

    public String getBinderName() { return get("binderName"); }
    public String getBindingName() { return get("bindingName"); }
    public String getBindingStyle() { return get("bindingStyle"); }
    public String getBindingUse() { return get("bindingUse"); }
    public String getPortName() { return get("portName"); }
    public String getPortTypeName() { return get("portTypeName"); }
    public String getPortAddress() { return get("portAddress"); }
    public String getPortAlias() { return get("portAlias"); }
    public String getSOAPProtocol() { return get("soapProtocol"); }
    /**
     * An absent transport type means HTTP.
     */
    public String getTransportType() { String t = get("transportType"); return t == null ? "HTTP" : t; }
    public String getJmsJndiConnectionFactoryName() { return get("jmsJndiConnectionFactoryName"); }
    public String getJmsJndiInitialContextFactory() { return get("jmsJndiInitialContextFactory"); }
    public String getJmsJndiURL() { return get("jmsJndiURL"); }
    public String getJmsDeliveryMode() { return get("jmsDeliveryMode"); }
    public String getJmsPriority() { return get("jmsPriority"); }
    public String getJmsTimeToLive() { return get("jmsTimeToLive"); }
    public String getJmsReplyToName() { return get("jmsReplyToName"); }
    public String getJmsReplyToType() { return get("jmsReplyToType"); }
    public boolean getUseCSQ() { return WSData.bool(data, "useCSQ", false); }

    public WSOperation getOperation(String name)
    {
        return name == null ? null : operations.get(name);
    }

    public String[] getOperationNames()
    {
        return operations.keySet().toArray(new String[operations.size()]);
    }

    public WSOperation[] getOperations()
    {
        return operations.values().toArray(new WSOperation[operations.size()]);
    }

    /** The SOAP action of the named operation; null when it has none or there is none. */
    public String findSOAPAction(String operationName)
    {
        WSOperation o = getOperation(operationName);
        return o == null ? null : o.getSoapAction();
    }

    /** True when the binder speaks the request's SOAP version. */
    public boolean matchesProtocol(BinderLookupInfo info)
    {
        String p = info.getSoapProtocol();
        // A side that names no SOAP version matches any version.
        return p == null || getSOAPProtocol() == null || p.equals(getSOAPProtocol());
    }

    /**
     * The operation a request is for: the one whose SOAP action the request carries, or else
     * the one whose name or request body element is the body's first element; null when no
     * operation matches.
     */
    public WSOperation identify(BinderLookupInfo info)
    {
        String action = info.getSoapAction();
        if (action != null) {
            // A quoted SOAPAction value loses its quotes, e.g. "\"urn:op\"" is matched as urn:op.
            // The length check keeps a lone quote character from counting as both the start and
            // end quote.
            String a = action.startsWith("\"") && action.endsWith("\"") && action.length() > 1
                ? action.substring(1, action.length() - 1) : action;
            // An empty action, e.g. "" after unquoting, falls through to matching by body element.
            if (a.length() > 0) {
                List<WSOperation> byAction = new ArrayList<WSOperation>();
                for (WSOperation o : operations.values())
                    if (a.equals(o.getSoapAction()))
                        byAction.add(o);
                // Only a unique match counts. When several operations share the action, the body
                // element decides.
                if (byAction.size() == 1)
                    return byAction.get(0);
            }
        }
        QName first = info.getFirstElementName();
        // Without a body element, a binder with exactly one operation takes it. Otherwise no
        // operation is found.
        if (first == null)
            return operations.size() == 1 ? operations.values().iterator().next() : null;
        // Only the local part is compared. The body element's namespace is ignored.
        String local = first.getLocalPart();
        // Request body fields are searched before operation names, so a body field named like
        // another operation wins over that operation.
        for (WSOperation o : operations.values()) {
            WSReqMessage rq = o.getWSRequest();
            NSRecord body = rq == null || rq.getWSBody() == null ? null : rq.getWSBody().getNSRecord();
            if (body != null) {
                com.wm.lang.ns.NSField[] fs = body.getFields();
                for (int i = 0; i < fs.length; i++)
                    if (local.equals(fs[i].getPartialName()))
                        return o;
            }
        }
        for (WSOperation o : operations.values())
            if (local.equals(o.getOperationName()))
                return o;
        return null;
    }
}
