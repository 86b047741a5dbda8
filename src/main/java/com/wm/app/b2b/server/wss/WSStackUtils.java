package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.saaj.MessageFactory;
import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.app.b2b.server.wss.coder.AxiomCoderException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSOperation;
import com.wm.lang.wsdl.MEPType;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.token.WmDocReader;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.zallador.wsstack.adapter.api.AdapterContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.soap.MimeHeaders;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMContainer;
import org.apache.axiom.om.OMDocument;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axiom.soap.SOAP12Constants;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPFaultCode;
import org.apache.axiom.soap.SOAPFaultReason;
import org.apache.axis2.AxisFault;
import org.apache.axis2.Constants;
import org.apache.axis2.client.Options;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.OperationContext;
import org.apache.axis2.description.AxisDescription;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.WSDL2Constants;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.wsdl.WSDLConstants;

/**
 * Helpers between the server and the Axis2 web service stack: the server's properties on message
 * contexts, conversions between Axiom envelopes and the server's own SOAP messages and XML nodes,
 * SOAP faults and the stack configuration.
 */
public class WSStackUtils {

    public static final String SOAP_1_1_PROTOCOL = "SOAP 1.1 Protocol";
    public static final String SOAP_1_2_PROTOCOL = "SOAP 1.2 Protocol";

    /**
     * The first argument is the default. The role is watt.server.SOAP.role, or the ultimate
     * receiver role when that property is unset.
     */
    private static final String SOAP_ROLE = Config.getProperty(
            "http://www.w3.org/2003/05/soap-envelope/role/ultimateReceiver", "watt.server.SOAP.role");

    /**
     * Reads and writes properties on an Axis2 <code>MessageContext</code> or client
     * <code>Options</code>, and reads those of a client's <code>AdapterContext</code>; a message
     * context also looks in its operation and service contexts.
     */
    public static class PropertyAccessor {

        private final Object context;

        public PropertyAccessor(Object context) {
            this.context = context;
        }

        public Object getProperty(String name) {
            if (context instanceof MessageContext) {
                return ((MessageContext) context).getProperty(name);
            } else if (context instanceof Options) {
                return ((Options) context).getProperty(name);
            } else if (context instanceof AdapterContext) {
                return ((AdapterContext) context).getProperty(name);
            }
            return null;
        }

        /**
         * Writes reach only message contexts and client options. For any other context, nothing is
         * written.
         */
        public void setProperty(String name, Object value) {
            if (context instanceof MessageContext) {
                ((MessageContext) context).setProperty(name, value);
            } else if (context instanceof Options) {
                ((Options) context).setProperty(name, value);
            }
        }

        public Object getContext() {
            return context;
        }
    }

    // ------------------------------------------------------------------ context lookups

    /** The web service descriptor of the request, from the context or by its name. */
    public static NSWSDescriptor getNSWSDescriptor(PropertyAccessor property) {
        // A descriptor already on the context is used as is. Otherwise it is looked up by its name
        // and stored on the context for later lookups. A name that is not a String, or that the
        // namespace does not know, gives null and stores nothing.
        Object wsd = property.getProperty("$IS.WSD");
        if (wsd instanceof NSWSDescriptor) {
            return (NSWSDescriptor) wsd;
        }
        Object name = property.getProperty("$IS.WSD.NAME");
        if (name instanceof String) {
            NSWSDescriptor found = Namespace.getWebServiceDescriptor(NSName.create((String) name));
            if (found != null) {
                property.setProperty("$IS.WSD", found);
            }
            return found;
        }
        return null;
    }

    public static WSBinder getWSBinder(PropertyAccessor property) {
        Object binder = property.getProperty("$IS.BINDER");
        // A value of any other type counts as absent.
        return binder instanceof WSBinder ? (WSBinder) binder : null;
    }

    public static WSOperation getWSOperation(PropertyAccessor property) {
        Object op = property.getProperty("$IS.OPERATION");
        return op instanceof WSOperation ? (WSOperation) op : null;
    }

    /** The message context of the request that belongs to a response context. */
    public static MessageContext getInMsgContextFromOutMsgContext(MessageContext outContext) throws AxisFault {
        OperationContext opCtx = outContext.getOperationContext();
        if (opCtx == null) {
            return null;
        }
        return opCtx.getMessageContext(WSDLConstants.MESSAGE_LABEL_IN_VALUE);
    }

    /** The response message context that belongs to a request context. */
    public static MessageContext getOutMsgContext(MessageContext inContext) throws AxisFault {
        OperationContext opCtx = inContext.getOperationContext();
        if (opCtx == null) {
            return null;
        }
        return opCtx.getMessageContext(WSDLConstants.MESSAGE_LABEL_OUT_VALUE);
    }

    /** The message exchange pattern of the operation of the context. */
    public static MEPType getMEPType(MessageContext msgContext) {
        AxisOperation op = msgContext.getAxisOperation();
        // Any pattern other than in-only or robust in-only, including having no operation at all,
        // is treated as in-out.
        String mep = op == null ? null : op.getMessageExchangePattern();
        if (WSDL2Constants.MEP_URI_IN_ONLY.equals(mep)) {
            return MEPType.MEP_URI_IN_ONLY;
        } else if (WSDL2Constants.MEP_URI_ROBUST_IN_ONLY.equals(mep)) {
            return MEPType.MEP_URI_ROBUST_IN_ONLY;
        }
        return MEPType.MEP_URI_IN_OUT;
    }

    /** The configuration context that serves the given target service. */
    public static ConfigurationContext getConfigurationContext(String targetService) {
        return Server.getAxisConfigContext();
    }

    /** The service a description belongs to, or null. */
    public static AxisService getParentAxisService(AxisDescription desc) {
        AxisDescription d = desc;
        // The walk goes up through the parents. The result is null when no ancestor is a service.
        while (d != null && !(d instanceof AxisService)) {
            d = d.getParent();
        }
        return (AxisService) d;
    }

    /** The role this server plays in SOAP header processing. */
    public static String getSOAPRole() {
        return SOAP_ROLE;
    }

    // ------------------------------------------------------------------ envelopes

    public static boolean isSOAPVersion_1_2(SOAPEnvelope envelope) {
        // An envelope whose namespace is not the SOAP 1.2 one is treated as SOAP 1.1.
        return envelope != null && SOAP12Constants.SOAP_ENVELOPE_NAMESPACE_URI.equals(envelope.getNamespace().getNamespaceURI());
    }

    /** "SOAP 1.2 Protocol" or "SOAP 1.1 Protocol", after the envelope's namespace. */
    public static String getSOAPProtocol(SOAPEnvelope envelope) {
        return isSOAPVersion_1_2(envelope) ? SOAP_1_2_PROTOCOL : SOAP_1_1_PROTOCOL;
    }

    /** The character encoding of the envelope's document, UTF-8 when unknown. */
    public static String getEncoding(SOAPEnvelope envelope) {
        if (envelope != null) {
            OMContainer parent = envelope.getParent();
            if (parent instanceof OMDocument) {
                String enc = ((OMDocument) parent).getCharsetEncoding();
                if (enc != null && enc.length() > 0) {
                    return enc;
                }
            }
        }
        return "UTF-8";
    }

    public static SOAPEnvelope createEmptySOAPEnvelope(String protocol) {
        // Only the exact SOAP 1.2 protocol text selects SOAP 1.2. Anything else, null included,
        // gives SOAP 1.1.
        SOAPFactory factory = SOAP_1_2_PROTOCOL.equals(protocol) ? OMAbstractFactory.getSOAP12Factory()
                : OMAbstractFactory.getSOAP11Factory();
        return factory.getDefaultEnvelope();
    }

    public static void addChildNodesToOMElement(OMElement parent, Iterator<OMNode> children) {
        // addChild detaches each node from its old parent, so gather them before moving any
        List<OMNode> nodes = new ArrayList<OMNode>();
        while (children != null && children.hasNext()) {
            nodes.add(children.next());
        }
        for (OMNode node : nodes) {
            parent.addChild(node);
        }
    }

    /** The envelope as XML text, attachments left out. */
    public static String serializeSOAPEnvelopeWithoutAttachments(SOAPEnvelope envelope) {
        return envelope == null ? "" : envelope.toString();
    }

    /** Each node as XML text; null for no nodes. */
    public static String[] serializeOMNodes(Collection<? extends OMNode> nodes) {
        if (nodes == null) {
            return null;
        }
        // An empty collection gives an empty array. Only a null collection gives null.
        String[] out = new String[nodes.size()];
        int i = 0;
        for (OMNode node : nodes) {
            // A null node is written as the text "null".
            out[i++] = String.valueOf(node);
        }
        return out;
    }

    /** Converts an Axiom envelope into the server's own SOAP message. */
    public static SOAPMessage createISSoapMessage(SOAPEnvelope envelope) throws AxiomCoderException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            envelope.serialize(bos);
            MimeHeaders headers = new MimeHeaders();
            // The content type follows the envelope version: application/soap+xml for 1.2,
            // text/xml for 1.1.
            headers.addHeader("Content-Type", (isSOAPVersion_1_2(envelope) ? "application/soap+xml" : "text/xml")
                    + "; charset=UTF-8");
            return (SOAPMessage) MessageFactory.newInstance(getSOAPProtocol(envelope))
                    .createMessage(headers, new ByteArrayInputStream(bos.toByteArray()));
        } catch (Exception e) {
            throw new AxiomCoderException(e);
        }
    }

    /** Converts the server's own SOAP message into an Axiom envelope. */
    public static SOAPEnvelope createAxisSoapEnvelope(SOAPMessage message) throws AxiomCoderException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            message.writeTo(bos);
            SOAPEnvelope env = OMXMLBuilderFactory.createSOAPModelBuilder(
                    new ByteArrayInputStream(bos.toByteArray()), "UTF-8").getSOAPEnvelope();
            // The whole envelope is built before it is returned.
            env.build();
            return env;
        } catch (Exception e) {
            throw new AxiomCoderException(e);
        }
    }

    /** Parses an Axiom element into the server's own XML node. */
    public static ElementNode createISElementNode(OMElement element, String encoding) throws AxiomCoderException {
        try {
            String enc = encoding == null ? "UTF-8" : encoding;
            // The text is encoded and then parsed with the same encoding, which is UTF-8 when none
            // is given.
            byte[] bytes = element.toString().getBytes(enc);
            WmDocReader reader = WmDocReader.create(new ByteArrayInputStream(bytes), null, enc);
            Document doc = new Document(reader, null, null, false);
            // The document's first child is taken as the element.
            return (ElementNode) doc.getFirstChildWm();
        } catch (Exception e) {
            throw new AxiomCoderException(e);
        }
    }

    /** Builds an Axiom element from the server's own XML node. */
    public static OMElement createOMElement(ElementNode node) throws AxiomCoderException {
        if (node == null) {
            return null;
        }
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter sw = new StringWriter();
            // The node must also be a DOM node. Otherwise the cast fails, and the failure is
            // rethrown as an AxiomCoderException.
            t.transform(new DOMSource((org.w3c.dom.Node) node), new StreamResult(sw));
            return AXIOMUtil.stringToOM(sw.toString());
        } catch (Exception e) {
            throw new AxiomCoderException(e);
        }
    }

    /** Builds an Axiom element from XML text. */
    public static OMElement createOMElement(String xml) throws AxiomCoderException {
        if (xml == null) {
            return null;
        }
        try {
            return AXIOMUtil.stringToOM(xml);
        } catch (Exception e) {
            throw new AxiomCoderException(e);
        }
    }

    /**
     * Axiom attributes from a map of attribute names (QName or String) to values; null for none.
     */
    public static List<OMAttribute> createOMAttributesList(Object attributes) {
        if (!(attributes instanceof Map) || ((Map<?, ?>) attributes).isEmpty()) {
            return null;
        }
        OMFactory factory = OMAbstractFactory.getOMFactory();
        List<OMAttribute> list = new ArrayList<OMAttribute>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) attributes).entrySet()) {
            // A key that is not a QName becomes an unqualified name from its text. Values are
            // turned into text too, with null becoming "null".
            QName name = e.getKey() instanceof QName ? (QName) e.getKey() : new QName(String.valueOf(e.getKey()));
            OMNamespace ns = null;
            // An attribute gets a namespace only when its URI is non-empty.
            if (name.getNamespaceURI() != null && name.getNamespaceURI().length() > 0) {
                ns = factory.createOMNamespace(name.getNamespaceURI(), name.getPrefix());
            }
            list.add(factory.createOMAttribute(name.getLocalPart(), ns, String.valueOf(e.getValue())));
        }
        return list;
    }

    // ------------------------------------------------------------------ faults

    /** Replaces the body of the envelope with a fault made from the AxisFault. */
    public static SOAPEnvelope addFaultToMessage(SOAPEnvelope envelope, AxisFault fault, MessageContext msgContext) {
        SOAPFactory factory = (SOAPFactory) envelope.getOMFactory();
        SOAPBody body = envelope.getBody();
        Iterator<?> it = body.getChildren();
        // Every existing body child is removed first, so the fault is the body's only child.
        while (it.hasNext()) {
            it.next();
            it.remove();
        }
        fillFault(factory, factory.createSOAPFault(body), fault, isSOAPVersion_1_2(envelope));
        return envelope;
    }

    /** A new envelope that holds a fault made from the AxisFault. */
    public static SOAPEnvelope buildSOAPFault(AxisFault fault, boolean isSOAP12, MessageContext msgContext) {
        SOAPFactory factory = isSOAP12 ? OMAbstractFactory.getSOAP12Factory() : OMAbstractFactory.getSOAP11Factory();
        SOAPEnvelope envelope = factory.getDefaultEnvelope();
        fillFault(factory, factory.createSOAPFault(envelope.getBody()), fault, isSOAP12);
        return envelope;
    }

    private static void fillFault(SOAPFactory factory, SOAPFault soapFault, AxisFault fault, boolean isSOAP12) {
        QName code = fault.getFaultCode();
        // Without a code, the fault is a receiver fault: "Receiver" for SOAP 1.2, "Server" for
        // SOAP 1.1.
        if (code == null) {
            code = isSOAP12 ? new QName(SOAP12Constants.SOAP_ENVELOPE_NAMESPACE_URI, "Receiver")
                    : new QName("http://schemas.xmlsoap.org/soap/envelope/", "Server");
        }
        SOAPFaultCode faultCode = factory.createSOAPFaultCode(soapFault);
        OMNamespace ns = soapFault.getNamespace();
        // Only the local part of the fault code is kept, prefixed with the fault element's own
        // prefix. For example, code Client under prefix "soapenv" gives "soapenv:Client". The
        // code's namespace is not written.
        String text = (ns.getPrefix() == null || ns.getPrefix().length() == 0 ? "" : ns.getPrefix() + ":")
                + code.getLocalPart();
        // SOAP 1.2 puts the code in a Value child and the reason in a Text child. SOAP 1.1 puts
        // the text directly on the code and reason elements.
        if (isSOAP12) {
            factory.createSOAPFaultValue(faultCode).setText(text);
        } else {
            faultCode.setText(text);
        }
        SOAPFaultReason reason = factory.createSOAPFaultReason(soapFault);
        // Without a reason, the exception message is used. A null message becomes the text "null".
        String message = fault.getReason() != null ? fault.getReason() : String.valueOf(fault.getMessage());
        if (isSOAP12) {
            factory.createSOAPFaultText(reason).setText(message);
        } else {
            reason.setText(message);
        }
        // A detail element is added only when the fault carries one.
        if (fault.getDetail() != null) {
            factory.createSOAPFaultDetail(soapFault).addChild(fault.getDetail());
        }
    }

    /** Sets the fault message context of an AxisFault, which Axis2 offers no setter for. */
    public static void setFaultMessageContext(AxisFault fault, MessageContext faultContext) {
        try {
            // The private field is reached by name. If it cannot be set, the failure is only
            // logged at debug level and the fault is left unchanged.
            Field f = AxisFault.class.getDeclaredField("faultMessageContext");
            f.setAccessible(true);
            f.set(fault, faultContext);
        } catch (Exception e) {
            JournalLogger.logDebug(998, 88, "Unable to set the fault message context: " + e);
        }
    }

    /**
     * Sets the HTTP status of a fault response: 400 for faults caused by the sender, 500 otherwise.
     */
    public static void setResponseStatus(AxisHttpResponseAdapter response, Exception failure) {
        int status = 500;
        if (failure instanceof AxisFault) {
            QName code = ((AxisFault) failure).getFaultCode();
            // "Sender" (SOAP 1.2) and "Client" (SOAP 1.1) codes give 400. Other codes, a missing
            // code or a failure that is not an AxisFault give 500.
            if (code != null && ("Sender".equals(code.getLocalPart()) || "Client".equals(code.getLocalPart()))) {
                status = 400;
            }
        }
        response.setStatus(status);
    }

    // ------------------------------------------------------------------ configuration

    /**
     * Applies the MTOM streaming settings (watt.server.SOAP.MTOMStreaming.*) to the configuration
     * context: attachments above the threshold are cached in files in the given directory.
     */
    public static void updateMTOMStreamingConfiguration(ConfigurationContext configContext) {
        if (configContext == null) {
            return;
        }
        AxisConfiguration axisConfig = configContext.getAxisConfiguration();
        // Here the default comes first and the key second. Any setting other than "true", ignoring
        // case, disables streaming.
        boolean enabled = Boolean.valueOf(Config.getProperty(WSConstants.MTOM_STREAMING_ENABLE_DEFAULT_VALUE,
                WSConstants.MTOM_STREAMING_ENABLE_KEY)).booleanValue();
        String location = Config.getProperty(WSConstants.MTOM_STREAMING_CACHEDFILES_LOCATION_DEFAULT_VALUE,
                WSConstants.MTOM_STREAMING_CACHEDFILES_LOCATION_KEY);
        File dir = new File(location);
        // A relative cache location is taken under the server's home directory.
        if (!dir.isAbsolute()) {
            dir = new File(Server.getHomeDir(), location);
        }
        String threshold = Config.getProperty(WSConstants.MTOM_STREAMING_THRESHOLD_DEFAULT_VALUE,
                WSConstants.MTOM_STREAMING_THRESHOLD_KEY);
        try {
            // The cache directory is created only when streaming is enabled.
            if (enabled && !dir.exists()) {
                dir.mkdirs();
            }
            // All three parameters are always written, so a disabled setting is stored as "false"
            // rather than left out.
            axisConfig.addParameter(new Parameter(Constants.Configuration.CACHE_ATTACHMENTS, enabled ? "true" : "false"));
            axisConfig.addParameter(new Parameter(Constants.Configuration.ATTACHMENT_TEMP_DIR, dir.getAbsolutePath()));
            axisConfig.addParameter(new Parameter(Constants.Configuration.FILE_SIZE_THRESHOLD, threshold));
        } catch (AxisFault e) {
            JournalLogger.logError(998, 88, "Unable to set the MTOM streaming configuration: " + e);
        }
    }
}
