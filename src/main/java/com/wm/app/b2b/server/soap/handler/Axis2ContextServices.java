/*
 * Adapts generic context-service calls to an Axis2 message context: the public methods treat the
 * untyped context as an Axis2 MessageContext and read or change its SOAP envelope, properties or
 * addressing options. Header blocks are added and read through the SOAP services registered for
 * the Axis2 context type, using the "style" and "use" properties stored on the context, while
 * removal walks the envelope's header blocks directly. Conversions between the Axiom envelope and
 * the wM SOAPMessage go through WSStackUtils. Addressing properties are gathered from the
 * context's Options into a nested IData for the pipeline.
 */
package com.wm.app.b2b.server.soap.handler;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.app.b2b.server.soap.AbstractSOAPServices;
import com.wm.app.b2b.server.soap.coder.SoapUtil;
import com.wm.app.b2b.server.soap.headers.HeaderUtil;
import com.wm.app.b2b.server.wss.WSStackUtils;
import com.wm.app.b2b.server.wss.coder.AxiomCoderException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSOperation;
import com.wm.lang.wsdl.MEPType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.addressing.RelatesTo;
import org.apache.axis2.client.Options;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.OperationContext;
import org.apache.axis2.description.AxisEndpoint;
import org.apache.axis2.description.AxisMessage;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;

/**
 * Has no fields, so all state lives in the message context passed to each call; passing anything
 * other than an Axis2 MessageContext fails with a ClassCastException at the cast.
 */
public class Axis2ContextServices extends AbstractContextServices {

    // ****************GENERIC WS STACK ACCESSOR METHODS************//

    public void addHeaderBlock(Object messageContext, NSRecord hdrRec, IData doc, boolean mustUnderstand, String actor, boolean validate) throws ServiceException {

        MessageContext axisMsgCtx = (MessageContext)messageContext;
        // Style and use are read from context properties set elsewhere and are null when never
        // set; they tell the SOAP services how to encode the header document.
        String style = (String) axisMsgCtx.getProperty("style");
        String use = (String) axisMsgCtx.getProperty("use");
        // The SOAP services are chosen by the Axis2 context type, so encoding works on the Axiom
        // envelope rather than a SAAJ message.
        AbstractSOAPServices soapServices = AbstractSOAPServices.getSOAPServices(MessageContextType.AXIS2_MESSAGE_CONTEXT);
        soapServices.addHeaderBlock(axisMsgCtx.getEnvelope(), style, use ,hdrRec, doc, mustUnderstand, actor, validate);

    }

    /**
     * Get a header block object as a IData document.
     * @param messageContext The Axis2 message context.
     * @param hdrRec The NSRecord for the header to be extracted from the SOAP header block
     * @param validate The flag for validation.
     * @return IData[].  Header elements as IData document or null if header is not found.
     */
    public IData[] getHeaderBlock(Object messageContext, NSRecord hdrRec, boolean validate) throws ServiceException {

        MessageContext axisMsgCtx = (MessageContext)messageContext;
        String style = (String) axisMsgCtx.getProperty("style");
        // Same lookup as addHeaderBlock, so reading decodes with the style and use the context was
        // encoded with.
        String use = (String) axisMsgCtx.getProperty("use");
        AbstractSOAPServices soapServices = AbstractSOAPServices.getSOAPServices(MessageContextType.AXIS2_MESSAGE_CONTEXT);
        return soapServices.getHeaderBlock(axisMsgCtx.getEnvelope(), style, use ,hdrRec, validate);
    }


    /**
     * Find and remove the header element.
     * @param messageContext The Axis2 message context.
     * @param namespaceName The header element namespace name.
     * @param localName The header element local name.
     * @param index The header element index.
     * @return boolean - true if header was removed, false otherwise.
     */

    public boolean removeHeaderBlock(Object messageContext, String namespaceName, String localName, int index) throws ServiceException {

        // Stays false unless at least one header block matches both namespace and local name.
        boolean isHeaderElementRemoved = false;
        MessageContext axisMsgCtx = (MessageContext) messageContext;
        SOAPEnvelope soapData = axisMsgCtx.getEnvelope();
        try {
            SOAPHeader header = soapData.getHeader();
            if (header != null) {
                Iterator hdrIter = header.examineAllHeaderBlocks();
                SOAPHeaderBlock headerBlock = null;
                int count = 0;
                // Index -1 removes every matching block; an index of zero or more counts only
                // matching blocks, zero-based, and removes just that one. With blocks A, B, A and
                // index 1, the first A leaves count at 1, B is skipped, and the second A is
                // removed. An index past the last match, or a negative value other than -1,
                // removes nothing.
                while (hdrIter != null && hdrIter.hasNext()) {
                    headerBlock = (SOAPHeaderBlock) hdrIter.next();
                    if (headerBlock != null) {
                        if (namespaceName.equals(headerBlock.getNamespace().getNamespaceURI()) && localName.equals(headerBlock.getLocalName())) {
                            if (index == -1) {
                                headerBlock.detach();
                                isHeaderElementRemoved = true;
                            }
                            else if (count == index) {
                                headerBlock.detach();
                                isHeaderElementRemoved = true;
                                // Returns at once so that at most one block is removed for a given
                                // index.
                                return isHeaderElementRemoved;
                                 }
                            else {
                                count++;
                            }
                        }
                    }
                }

            }
        }
        catch (Exception ex) {
           // Any failure in the walk, including a null namespace or local name reaching equals,
           // surfaces as a ServiceException.
           throw new ServiceException(ex);
        }
        return isHeaderElementRemoved;
    }

    public QName[] getHeaderBlockQNames(Object messageContext) {

        MessageContext msgContext = (MessageContext)messageContext;
        // A set, so a header that repeats a QName reports it once; the order of the returned array
        // is not defined.
        java.util.Set<QName> headerBlockQNames = new HashSet<QName>();
        // A message with no header yields an empty array.
        SOAPHeader header = msgContext.getEnvelope().getHeader();
        if (header == null) {
            return new QName[0];
        }
        for (Iterator hdrItr = header.examineAllHeaderBlocks(); hdrItr.hasNext();) {
            SOAPHeaderBlock headerBlock = (SOAPHeaderBlock) hdrItr.next();
            headerBlockQNames.add(headerBlock.getQName());
        }
        return headerBlockQNames.toArray(new QName[headerBlockQNames.size()]);
    }


    public boolean hasFaultMessage(Object messageContext) throws ServiceException {

        MessageContext msgContext = (MessageContext)messageContext;
        // True when Axis2 has marked this context as carrying a SOAP fault.
        return msgContext.isFault();
    }

    /**
     * Get message context property
     * @param messageContext The Axis2 message context.
     * @param name The property name.
     * @return Object The property object.
     */
    public Object getProperty(Object messageContext, String name) throws ServiceException {

        MessageContext msgContext = (MessageContext) messageContext;
        // Axis2 looks through the context's options and its parent contexts, so values that
        // setProperty stored on the operation context are found here.
        return msgContext.getProperty(name);
    }

    /**
     * Set the Axis2 message context property.
     * @param messageContext The message context.
     * @param name The property name.
     * @param value The object value.
     */
    public void setProperty(Object messageContext, String name, Object value) throws ServiceException {

        // Null names or values are ignored without error, so this cannot clear a property;
        // removeProperty does that.
        if (name == null || value == null) {
            return;
         }

        MessageContext msgContext = (MessageContext) messageContext;
        // When an operation context exists the value is stored there, where the other message
        // contexts of the same exchange can also read it; otherwise it stays on this message
        // context only.
        if (msgContext.getOperationContext() != null) {
           msgContext.getOperationContext().setProperty(name, value);
        }
        else {
          msgContext.setProperty(name, value);
        }
    }

    /**
     * Remove the Axis2 message context property
     * @param messageContext The message context.
     * @param name The property name.
     */
    public void removeProperty(Object messageContext, String name) throws ServiceException {

        MessageContext msgContext = (MessageContext) messageContext;
        msgContext.removeProperty(name);
    }


    /**
     * Return the pipeline from Axis2 message context.
     * @param messageContext  The Axis2 message context
     * @return IData           The pipeline document.
     */
    public IData getServicePipeline(Object messageContext) throws ServiceException {

        // Null when no pipeline was stored under "servicePipeline"; a value of another type fails
        // the cast.
        return (IData)getProperty(messageContext, "servicePipeline");
    }
   /**
    * Returns the wM implementation of the SOAPMessage from the axis environment. It creates
    * the SOAPMessage dynamically.
    * @param messageContext  The Axis2 message context
    * @return SOAPMessage    The wM implementation of SaajSOAPMessage
    */
    public SOAPMessage getSOAPMessage(Object messageContext) throws ServiceException {

        MessageContext axis2Ctx = (MessageContext) messageContext;
        try {
           // A new wM SOAPMessage is built from the current envelope on every call.
           return WSStackUtils.createISSoapMessage(axis2Ctx.getEnvelope());
        }
        catch (AxiomCoderException e) {
           throw new ServiceException(e);
        }
    }

    /**
     * Returns the initial SOAP message of the exchange from the Axis2 MessageContext.
     * @param messageContext Axis2 message context.
     * @return com.wm.app.b2b.server.saaj.SoapMessage
     * @throws ServiceException
     */
    public SOAPMessage getInitialSOAPMessage(Object messageContext) throws ServiceException {

        boolean provider = false;
        MessageContext axis2Ctx = (MessageContext)messageContext;
        MessageContext inMsgContext = null;
        MessageContext outMsgContext = null;
        try {
            // On the provider side the context passed in belongs to the outbound message, so the
            // initial message is the inbound request.
            if (axis2Ctx.isServerSide()) {
                provider = true;
            }
            if (provider) {
                inMsgContext = WSStackUtils.getInMsgContextFromOutMsgContext(axis2Ctx);
                if (inMsgContext != null && inMsgContext.getEnvelope() != null) {
                    return WSStackUtils.createISSoapMessage(inMsgContext.getEnvelope());
                }
                else {
                    // Null when no inbound context or envelope can be found for this outbound
                    // context.
                    return null;
                }
            }
            else {
                // On the consumer side an inbound context carries the response, so the initial
                // message is the request envelope from the matching outbound context.
                if ("IN".equalsIgnoreCase(axis2Ctx.getAxisMessage().getDirection())) {
                    outMsgContext = WSStackUtils.getOutMsgContext(axis2Ctx);
                    if (outMsgContext != null) {
                        return WSStackUtils.createISSoapMessage(outMsgContext.getEnvelope());
                    }
                }
                // An outbound consumer context, or an inbound one whose outbound context is
                // missing, is treated as holding the initial message itself.
                return WSStackUtils.createISSoapMessage(axis2Ctx.getEnvelope());
            }
        }
        catch (AxiomCoderException e1) {
            throw new ServiceException(e1);
        }
        catch (AxisFault e2) {
            throw new ServiceException(e2);
        }
    }

    public Object getMessage(Object messageContext) throws ServiceException {

        MessageContext axis2Ctx = (MessageContext) messageContext;
        // Returns the live Axiom SOAPEnvelope rather than a wM SOAPMessage.
        return axis2Ctx.getEnvelope();
    }

   /**
    * Converts the wM implementation of SOAPMessage into an Axis2 SOAP envelope and sets it
    * on the message context.
    * @param messageContext  The Axis message context
    * @param wmSoapMessage The com.wm.app.b2b.server.saaj.SOAPMessage to store in the Axis environment.
    */
    public void setSOAPMessage(Object messageContext, SOAPMessage wmSoapMessage) throws ServiceException {

        MessageContext axis2Ctx = (MessageContext) messageContext;
        OMElement envelope = null;
        try {
          envelope = WSStackUtils.createAxisSoapEnvelope(wmSoapMessage);
        }
        catch (AxiomCoderException e) {
          throw new ServiceException(e);
        }
        try {
          // A result from createAxisSoapEnvelope that is not a SOAPEnvelope fails this cast with
          // an unwrapped ClassCastException.
          axis2Ctx.setEnvelope((SOAPEnvelope) envelope);
        }
        catch (AxisFault e) {
          throw new ServiceException(e);
        }
    }

    public int getSOAPVersion(Object messageContext) throws ServiceException {

        MessageContext axis2Ctx = (MessageContext) messageContext;
        // 0 means SOAP 1.1 and 1 means any other version, that is SOAP 1.2.
        return (axis2Ctx.isSOAP11() ? 0 : 1);
    }

    public IData getMessageAddressingProperties(Object messageContext) throws ServiceException {

        MessageContext axis2Ctx = (MessageContext) messageContext;

        Options options = axis2Ctx.getOptions();
        Options parentOptions = null;
        // On a consumer's inbound or inbound-fault flow the options have the request's options as
        // parent, and Axis2 Options getters fall back to the parent's value when a value is unset.
        // Any value equal to the parent's is taken as inherited from the request rather than
        // carried by the response, and is reported as null.
        if (!axis2Ctx.isServerSide() && (axis2Ctx.getFLOW() == MessageContext.IN_FLOW
                    || axis2Ctx.getFLOW() == MessageContext.IN_FAULT_FLOW)) {
            parentOptions = options.getParent();
        }

        String messageID = options.getMessageId();
        // Message ID and action are compared by equals; relationships and endpoint references
        // below are compared by identity.
        if (parentOptions != null && messageID != null && messageID.equals(parentOptions.getMessageId())) {
            messageID = null;
        }

        RelatesTo[] relationships = options.getRelationships();
        if (parentOptions != null && relationships != null && relationships == parentOptions.getRelationships()) {
         relationships = null;
        }
        IData[] relatesToData = null;
        // Each relationship becomes an IData with "value" and "relationshipType"; with no
        // relationships the "relatesTo" entry stays null.
        if (relationships != null) {
            relatesToData = new IData[relationships.length];
            int i = 0;
            for (RelatesTo relatesTo : relationships) {
                relatesToData[i++] = IDataFactory.create(new String[][] {
                        {"value", relatesTo.getValue()},
                        {"relationshipType", relatesTo.getRelationshipType()}});
            }
        }

        String wsaAction = options.getAction();
        if (parentOptions != null && wsaAction != null && wsaAction.equals(parentOptions.getAction())) {
            wsaAction = null;
        }

        List<OMElement> referenceParameters = null;
        if (!axis2Ctx.isServerSide() && axis2Ctx.getFLOW() == MessageContext.OUT_FLOW) {
            // On the client out flow, the reference parameters declared for the endpoint in the WSDL
            // are added to the To EPR.
            AxisService service = axis2Ctx.getAxisService();
            if (service != null) {
                // The endpoint is looked up by the service's current endpoint name; when it has no
                // "referenceParameters" parameter the list stays null and no merging happens.
                AxisEndpoint endpoint = service.getEndpoint(service.getEndpointName());
                if (endpoint != null) {
                    referenceParameters = (List<OMElement>)endpoint.getParameterValue("referenceParameters");
                }
            }
        }

        EndpointReference toEPR = options.getTo();
        if (parentOptions != null && toEPR != null && toEPR == parentOptions.getTo()) {
            toEPR = null;
        }

        // Only the To reference gets the WSDL reference parameters; From, ReplyTo and FaultTo use
        // the one-argument overload.
        IData to = getEndpointReferenceAsIData(toEPR, referenceParameters);

        EndpointReference fromEPR = options.getFrom();
        if (parentOptions != null && fromEPR != null && fromEPR == parentOptions.getFrom()) {
            fromEPR = null;
        }

        IData from = getEndpointReferenceAsIData(fromEPR);

        EndpointReference replyToEPR = options.getReplyTo();
        if (parentOptions != null && replyToEPR != null && replyToEPR == parentOptions.getReplyTo()) {
            replyToEPR = null;
        }

        IData replyTo = getEndpointReferenceAsIData(replyToEPR);

        EndpointReference faultToEPR = options.getFaultTo();
        if (parentOptions != null && faultToEPR != null && faultToEPR == parentOptions.getFaultTo()) {
            faultToEPR = null;
        }

        IData faultTo = getEndpointReferenceAsIData(faultToEPR);

        // Every key is always present; values not found or dropped as inherited are null.
        return IDataFactory.create(new Object[][] {
                {"messageID", messageID},
                {"relatesTo", relatesToData},
                {"action", wsaAction},
                {"to", to},
                {"from", from},
                {"replyTo", replyTo},
                {"faultTo", faultTo}});
    }

    private IData getEndpointReferenceAsIData(EndpointReference epr) throws ServiceException {
        // Passes null so that only the EPR's own reference parameters are serialized.
        return getEndpointReferenceAsIData(epr, null);
    }

    private IData getEndpointReferenceAsIData(EndpointReference epr, List<OMElement> referenceParametersFromWSDL) throws ServiceException {

        // A missing EPR yields null, leaving that key of the addressing document null.
        if (epr == null) {
            return null;
        }

        IData addressData = null;
        // The "address" entry is built only when an address is set, with its attributes alongside
        // the value.
        if (epr.getAddress() != null) {
            addressData = IDataFactory.create(new Object[][] {
                    {"attributes", getAttributesAsIData(epr.getAddressAttributes())},
                    {"value", epr.getAddress()}});
        }

        IData metadataData = null;
        // Metadata is built when either the metadata elements or the metadata attributes exist;
        // the absent part is null inside it.
        if (epr.getMetaData() != null || epr.getMetadataAttributes() != null) {
            IData metadataAttributesData[] = getAttributesAsIData(epr.getMetadataAttributes());
            String[] metadata = WSStackUtils.serializeOMNodes(epr.getMetaData());
            metadataData = IDataFactory.create(new Object[][] {
                    {"attributes", metadataAttributesData},
                    {"elements", metadata}});
        }

        /* The reference parameters from the WSDL may have the same QNames as those in the EPR.
           In such a case the EPR reference parameters take preference; WSDL reference parameters
           are only added for QNames not already present in the EPR.
        */

        Map<QName, OMElement> allReferenceParameters = null;
        if (referenceParametersFromWSDL == null || referenceParametersFromWSDL.isEmpty()) {
            allReferenceParameters = epr.getAllReferenceParameters();
        } else {
            Map<QName, OMElement> referenceParametersFromEPR = epr.getAllReferenceParameters();

            if (referenceParametersFromEPR != null) {
                // The EPR's map is copied so that adding the WSDL parameters does not change the
                // EPR itself. If the EPR has {ns}id and the WSDL has {ns}id and {ns}tenant, the
                // result keeps the EPR's id and adds only the WSDL tenant.
                allReferenceParameters = new HashMap<QName, OMElement>(referenceParametersFromEPR);
            } else {
                allReferenceParameters = new HashMap<QName, OMElement>();
            }

            for (OMElement oneParameter : referenceParametersFromWSDL) {
                if (!allReferenceParameters.containsKey(oneParameter.getQName())) {
                    allReferenceParameters.put(oneParameter.getQName(), oneParameter);
                }
            }
        }

        // Reference parameters are serialized from the map's values, whose order is not defined;
        // without any the entry is whatever serializeOMNodes returns for null.
        return IDataFactory.create(new Object[][] {
                {"attributes", getAttributesAsIData(epr.getAttributes())},
                {"address", addressData},
                {"referenceParameters", WSStackUtils.serializeOMNodes((allReferenceParameters == null ? null : allReferenceParameters.values()))},
                {"metadata", metadataData},
                {"extensibleElements", WSStackUtils.serializeOMNodes(epr.getExtensibleElements())} });
    }

    private IData[] getAttributesAsIData(ArrayList<OMAttribute> attributes) {
        // A null or empty attribute list gives null rather than an empty array, so callers see no
        // "attributes" entry content.
        if (attributes == null || attributes.isEmpty()) {
            return null;
        }
        IData attributesData[] = new IData[attributes.size()];
        int i = 0;
        for (OMAttribute attribute : attributes) {
            // Unqualified attributes get a null namespaceName.
            String namespaceURI = (attribute.getNamespace() != null) ? attribute.getNamespace().getNamespaceURI(): null;
            attributesData[i++] = IDataFactory.create(new Object[][] {
                    {"name", IDataFactory.create(new String[][] {
                            {"namespaceName", namespaceURI},
                            {"localName", attribute.getLocalName()}})},
                    {"value", attribute.getAttributeValue()}});
        }
        return attributesData;
    }

    @Override
    protected QName getProviderSideRPCOperationRootElementName(Object messageContext, NSWSDescriptor wsd, WSOperation operation, boolean inFlow) {

        OperationContext operationContext = ((MessageContext) messageContext).getOperationContext();

        if (operationContext != null) {

            AxisOperation axisOperation = operationContext.getAxisOperation();

            if (axisOperation != null) {

                AxisMessage message = null;

                // The inbound flow uses the operation's "In" message; the outbound flow uses "Out"
                // only for an in-out exchange, since other patterns have no response message.
                if (inFlow) {
                    message = axisOperation.getMessage("In");

                } else if (MEPType.MEP_URI_IN_OUT == operation.getMEPType()) {
                    message = axisOperation.getMessage("Out");
                }

                if (message != null) {
                    return message.getElementQName();
                }
            }
        }

        // Null when there is no operation context, no Axis operation or no matching message.
        return null;
    }

    public void addHeaderElement(Object messageContext, NSRecord hdrRec, IData doc, boolean mustUnderstand, String actor) throws ServiceException {

        MessageContext axisMsgCtx = (MessageContext) messageContext;
        try {
            // When the document converts to no element, nothing is added and no error is raised.
            OMElement headerElement = SoapUtil.convertIDataToAxiomNode(doc, hdrRec, false);

            if (headerElement != null) {
                // SOAP 1.2 is recognised by the protocol name of the envelope; any other value is
                // handled as SOAP 1.1 when setting mustUnderstand and the actor.
                boolean isSoap12 = WSStackUtils.getSOAPProtocol(axisMsgCtx.getEnvelope()).equals("SOAP 1.2 Protocol"); 
                HandlerUtil.setMustUnderstand(headerElement, mustUnderstand, isSoap12);
                HandlerUtil.setActor(headerElement, actor, isSoap12);
                // The element is appended to the envelope's existing header, after any blocks
                // already there.
                axisMsgCtx.getEnvelope().getHeader().addChild(headerElement);
            }
        }
        catch (ServiceException se) {
            // ServiceExceptions pass through as they are so they are not wrapped twice; every
            // other failure is wrapped.
            throw se;
        }
        catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    public IData getHeaderElement(Object messageContext, NSRecord hdrRec, com.wm.util.QName headerQName) throws ServiceException {

        MessageContext axisMsgCtx = (MessageContext) messageContext;
        try {
            // Decodes the named header into the record's shape using the envelope's encoding.
            return HeaderUtil.getSoapHeadersAsData71xStyle(axisMsgCtx.getEnvelope().getHeader(), headerQName, hdrRec, WSStackUtils.getEncoding(axisMsgCtx.getEnvelope()));
        }
        catch (ServiceException se) {
            throw se;
        }
        catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    public boolean removeHeaderElement(Object messageContext, String namespaceName, String localName) throws ServiceException {

        // Index -1 removes every header block with this namespace and local name, not just the
        // first.
        return removeHeaderBlock(messageContext, namespaceName, localName, -1);
    }
}
