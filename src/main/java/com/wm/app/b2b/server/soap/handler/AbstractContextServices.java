package com.wm.app.b2b.server.soap.handler;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.jaxrpc.SOAPMessageContext;
import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.app.b2b.server.soap.AbstractSOAPServices;
import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSOperation;

import javax.xml.namespace.QName;

import org.apache.axis2.context.MessageContext;

/**
 * Provides context services for implementers that need to work with Axis2
 * and IS SOAP messages.  
 * 
 */
public abstract class AbstractContextServices
{
    /**
     * Both implementations are created once and shared, so they must not keep per-message state.
     */
    private static AbstractContextServices[] _contextServices = new AbstractContextServices[] {
        new Axis2ContextServices(),
        new ISContextServices()
    };
    /**
     * Factory 
     *  
     * @param contextType MessageContext type (Axis2 or IS)
     * 
     * @return instance of AbstractContextServices
     */
    public static AbstractContextServices getContextService(MessageContextType contextType)
    {
        AbstractContextServices contextServices;
        
        // Any value other than AXIS2_MESSAGE_CONTEXT, including null, selects the IS
        // implementation.
        if (contextType == MessageContextType.AXIS2_MESSAGE_CONTEXT) contextServices = _contextServices[0];
        else contextServices = _contextServices[1];
        
        return contextServices;
    }

    /**
     * Add a Header Block to the SOAP Message
     * 
     * @param message
     * @param headerRecord NSRecord describing the Header Block
     * @param headerBlock IData instance of Header Block
     * @param mustUnderstand true if the header block must be understood by the ultimate SOAPMesage receiver
     *          (the target node for the block is responsible for this)
     * @param actor identifies the target node for the block
     * @param validate whether to validate data
     * 
     * @throws ServiceException
     */
    public abstract void addHeaderBlock(Object message,
                                        NSRecord headerRecord,
                                        IData headerBlock,
                                        boolean mustUnderstand,
                                        String actor,
                                        boolean validate)
    throws ServiceException;
    
    /**
     * Gets a Header Block from the SOAPMessage as an IData instance
     * 
     * @param message
     * @param headerRecord NSRecord describing the Header Block
     * @param validate whether to validate the IData against headerRecord
     * 
     * @return IData instance of Header Block
     * 
     * @throws ServiceException
     */
    public abstract IData[] getHeaderBlock(Object message, NSRecord headerRecord, boolean validate)
    throws ServiceException;
    
    /**
     * Remove a Header Block from the SOAPMessage
     * 
     * @param message
     * @param namespaceName QNames namespace name 
     * @param localName QNames local name
     * @param occurranceNumber occurance number of the matching header block 
     * @return true if matching header found and deleted
     */
    public abstract boolean removeHeaderBlock(Object message,
                                              String namespaceName,
                                              String localName,
                                              int occurranceNumber)
    throws ServiceException;

    /**
     * Gets all the Header Block QNames from the SOAPMessage
     * 
     * @param message
     * 
     * @return QName instances of Header Blocks
     * 
     * @throws ServiceException
     */
    public abstract QName[] getHeaderBlockQNames(Object message)
    throws ServiceException;
    
    /**
     * Add a Body Block to the SOAPMessage
     * 
     * @param message
     * @param bodyRecord NSRecord describing the Body Block
     * @param bodyBlock IData instance of Body Block
     * @param operationQName QName of the operation
     * @param validate whether to validate data
     * @throws ServiceException
     */
    public final void addBodyBlock(Object message,
                                   NSRecord bodyRecord,
                                   IData bodyBlock,
                                   QName operationQName,
                                   boolean validate)
    throws ServiceException
    {
        // The wrapped message is fetched first, but the properties below are read from the
        // original context object.
        Object soapMessage = getMessage(message);
        String style = (String) getProperty(message, "style");
        String use = (String) getProperty(message, "use");
        // These three properties are normally set by
        // populateWebServiceInvocationPropertiesInContext; if it has not run they come back as
        // whatever getProperty returns for a missing name.
        String soapVersion = (String) getProperty(message, "$IS.SOAP.VERSION");
        MessageContextType messageContextType = detectMessageContext(message);
        AbstractSOAPServices soapServices = AbstractSOAPServices.getSOAPServices(messageContextType);
        soapServices.addBodyBlock(soapMessage,
                                  style,
                                  use,
                                  soapVersion,
                                  bodyRecord,
                                  bodyBlock,
                                  operationQName,
                                  validate);
    }
    
    /**
     * Gets a Body Block from the SOAPMessage as an IData instance
     * 
     * @param message
     * @param bodyRecord
     * @param validate
     * 
     * @return IData instance of Body Block
     * 
     * @throws ServiceException
     */
    public final IData getBodyBlock(Object message, NSRecord bodyRecord, boolean validate)
    throws ServiceException
    {
        Object soapMessage = getMessage(message);
        String style = (String) getProperty(message, "style");
        String use = (String) getProperty(message, "use");
        String soapVersion = (String) getProperty(message, "$IS.SOAP.VERSION");
        MessageContextType messageContextType = detectMessageContext(message);
        AbstractSOAPServices soapServices = AbstractSOAPServices.getSOAPServices(messageContextType);
        // The decoder is chosen from the context type, which may differ from the implementation
        // this method was called on.
        return soapServices.getBodyBlock(soapMessage, style, use, soapVersion, bodyRecord, validate);
    }
    
    /**
     * Remove a Body Block from the SOAPMessage
     * 
     * @param message
     * 
     * @throws ServiceException
     */
    public final void removeBodyBlock(Object message)
    throws ServiceException
    {
        // Removing a body block needs no style, use or version, so only the message and context
        // type are looked up.
        Object soapMessage = getMessage(message);
        MessageContextType messageContextType = detectMessageContext(message);
        AbstractSOAPServices soapServices = AbstractSOAPServices.getSOAPServices(messageContextType);
        soapServices.removeBodyBlock(soapMessage);
    }

    /**
     * Gets all the Body Block QNames from the SOAPMessage
     * 
     * @param message
     * 
     * @return QName instances of Body Blocks
     * 
     * @throws ServiceException
     */
    public final QName[] getBodyBlockQNames(Object message)
    throws ServiceException
    {
        Object soapMessage = getMessage(message);
        MessageContextType messageContextType = detectMessageContext(message);
        AbstractSOAPServices soapServices = AbstractSOAPServices.getSOAPServices(messageContextType);
        return soapServices.getBodyBlockQNames(soapMessage);
    }

    /**
     * Add a Fault Block to the SOAPMessage
     * 
     * @param message
     * @param soapFaultData IData instance of the Fault Block
     * @param faultDetailRecords NSRecords describing the fault details
     * @param validate
     * @throws ServiceException
     */
    public final void addFaultBlock(Object message,
                                    IData soapFaultData,
                                    NSRecord[] faultDetailRecords,
                                    boolean validate)
    throws ServiceException
    {
        Object soapMessage = getMessage(message);
        String style = (String) getProperty(message, "style");
        String use = (String) getProperty(message, "use");
        String soapVersion = (String) getProperty(message, "$IS.SOAP.VERSION");
        MessageContextType messageContextType = detectMessageContext(message);
        AbstractSOAPServices soapServices = AbstractSOAPServices.getSOAPServices(messageContextType);
        soapServices.addFaultBlock(soapMessage,
                                   style,
                                   use,
                                   soapVersion,
                                   faultDetailRecords,
                                   soapFaultData,
                                   validate);
    }
    
    /**
     * Update Fault Block to the SOAPMessage
     * 
     * @param message
     * @param soapFaultData IData instance of the Fault Block
     * @return true if update successful
     * @throws ServiceException
     */
    public boolean updateFaultBlock(Object message, IData soapFaultData) throws ServiceException {
    	boolean updated = false;
    	// Unlike the other fault methods, only the SOAP version is passed through; style and use
    	// do not affect the update.
    	Object soapMessage = getMessage(message);
    	MessageContextType messageContextType = detectMessageContext(message);
        AbstractSOAPServices soapServices = AbstractSOAPServices.getSOAPServices(messageContextType);
        String soapVersion= (String) getProperty(message, "$IS.SOAP.VERSION");
        updated = soapServices.updateFaultBlock(soapMessage, soapVersion, soapFaultData);
    	return updated;
    }

    /**
     * Gets a Fault Block from the SOAPMessage as an IData instance
     * 
     * @param message
     * @param faultDetailRecords
     * @param validate
     * 
     * @return IData instance of Fault Block
     * 
     * @throws ServiceException
     */
    public final IData getFaultBlock(Object message, NSRecord[] faultDetailRecords, boolean validate)
    throws ServiceException
    {
        Object soapMessage = getMessage(message);
        String style = (String) getProperty(message, "style");
        String use = (String) getProperty(message, "use");
        String soapVersion = (String) getProperty(message, "$IS.SOAP.VERSION");
        MessageContextType messageContextType = detectMessageContext(message);
        AbstractSOAPServices soapServices = AbstractSOAPServices.getSOAPServices(messageContextType);
        // The literal true is always passed as the sixth argument, so callers cannot change it
        // through this method.
        return soapServices.getFaultBlock(soapMessage, style, use, soapVersion, faultDetailRecords, true, validate);
    }

    /**
     * Determines whether MessageContext contains a Fault Message
     * 
     * @param message
     * 
     * @return true if message contains a Fault
     * 
     * @throws ServiceException
     */
    public abstract boolean hasFaultMessage(Object message)
    throws ServiceException;
    
    /**
     * Message Context Property
     * 
     * @param message
     * @param propertyName
     * 
     * @return property value (Object) or null if property does not exist
     * @throws ServiceException
     */
    public abstract Object getProperty(Object message, String propertyName)
    throws ServiceException;
    
    /**
     * Set Message Context Property
     * 
     * @param message
     * @param propertyName
     * @param propertyValue
     * @throws ServiceException
     */
    public abstract void setProperty(Object message, String propertyName, Object propertyValue)
    throws ServiceException;
    
    /**
     * Remove Message Context Property
     * 
     * @param message
     * @param propertyName
     * @throws ServiceException
     */
    public abstract void removeProperty(Object message, String propertyName)
    throws ServiceException;
    
    /**
     * Gets the service pipeline of the message context.
     * 
     * @param message
     * @return IData
     * @throws ServiceException
     */
    public abstract IData getServicePipeline(Object message)
    throws ServiceException;
    
    /**
     * Gets the modified SOAPMessage
     * 
     * @param message
     * 
     * @return modified SOAPMessage
     * 
     * @throws ServiceException
     */
    public abstract SOAPMessage getSOAPMessage(Object message)
    throws ServiceException;
    
    /**
     * Gets the initial SOAPMessage
     * 
     * @param message
     * 
     * @return initial SOAPMessage
     * 
     * @throws ServiceException
     */
    public abstract SOAPMessage getInitialSOAPMessage(Object message)
    throws ServiceException;
    
    /**
     * Gets the message mutable (mutation) message from the MessageContext
     * 
     * @param message
     * 
     * @return message (mutation)
     * 
     * @throws ServiceException
     */
    public abstract Object getMessage(Object message)
    throws ServiceException;
    
    /**
     * Set the modified SOAPMessage
     * 
     * @param message
     * @param soapMessage
     * 
     * @throws ServiceException
     */
    public abstract void setSOAPMessage(Object message, SOAPMessage soapMessage)
    throws ServiceException;

    
    /**
     * Gets the SOAP protocol version of the SOAPMessage (SOAP 1.1 or 1.2)
     * 
     * @param message
     * 
     * @return SOAP protocol version constant
     * 
     * @throws ServiceException
     */
    public abstract int getSOAPVersion(Object message)
    throws ServiceException;

    /** 
     * Retrieves the addressing headers (To, From, Action, replyTo, faultTo, MessageId, RelatesTo)  
     * and creates/NIL's the Message Addressing Properties (MAP) idata object accordingly.
     * 
     * @param message
     * @return IData - MAP
     * 
     * @throws ServiceException
     */
    public abstract IData getMessageAddressingProperties(Object message) 
    throws ServiceException;
    
    /**
     * Sets the necessary IS Web Service Call information (property) in the 
     * MessageContext for WS-Stack.  
     * @param message
     * @param inFlow
     * @param soapAction
     * @param wsd
     * @param binder
     * @param operation
     * @param operationQName
     * 
     * @throws ServiceException
     */
    public final void populateWebServiceInvocationPropertiesInContext(Object message,
                                                                      boolean inFlow, 
                                                                      String soapAction, 
                                                                      NSWSDescriptor wsd, 
                                                                      WSBinder binder, 
                                                                      WSOperation operation,
                                                                      com.wm.util.QName operationQName) 
    throws ServiceException
    {
        String operationNamespaceName = null;
        String operationLocalName = null;
        
        // The action and direction are stored even when binder is null; all binding-derived
        // properties below are skipped in that case.
        setProperty(message, "$IS.SOAP.ACTION", soapAction);
        // Stored as the string "true" or "false" rather than a Boolean object.
        setProperty(message, "$IS.INBOUND", Boolean.toString(inFlow));
        
        if (binder != null) 
        {
            setProperty(message, "$IS.SOAP.VERSION", binder.getSOAPProtocol());
            setProperty(message, "$IS.BINDER.NAME", binder.getBinderName());
            setProperty(message, "$IS.BINDING", binder.getBindingName());
            setProperty(message, "$IS.PORT.TYPE", binder.getPortTypeName());
            setProperty(message, "use", binder.getBindingUse());
            setProperty(message, "style", binder.getBindingStyle());

            // Operation names are only set for rpc binding style; for other styles the two
            // operation properties are left as they were.
            if ("rpc".equals(binder.getBindingStyle())) {
                // On the inbound provider side with no supplied operation name, the name comes
                // from the subclass; if it returns null both properties are set to null.
                if ((wsd.isInbound()) && (operationQName == null)) {
                    // wsd is only dereferenced on the rpc path, where it must be non-null.
                    QName rootElementQName = getProviderSideRPCOperationRootElementName(message, wsd, operation, inFlow);
                    if (rootElementQName != null) {
                        operationNamespaceName = rootElementQName.getNamespaceURI();
                        operationLocalName = rootElementQName.getLocalPart();
                    }
                } else if (operationQName != null) {
                    operationNamespaceName = operationQName.getNamespace();
                    operationLocalName = operationQName.getNCName(); 
                    // On an inbound flow the expected element is the response wrapper, so
                    // "Response" is appended; for example an operation named add becomes
                    // addResponse.
                    if (inFlow) operationLocalName = operationLocalName + "Response";
                }
                
                // Both are set even when still null, which can overwrite earlier values with null.
                setProperty(message, "$IS.OPERATION.NAMESPACE.NAME", operationNamespaceName);
                setProperty(message, "$IS.OPERATION.LOCAL.NAME", operationLocalName);
            }
        }
    }
    
    /**
     * Gets the QName of the operation root element that's received by the
     * web service provider (IS), if it's an RPC-style operation.
     * 
     * @param message - message to pull property information from
     * @param requestWSD
     * @param operation - used to determine document vs rpc operation
     * @param inFlow - used to determine request vs response
     * 
     * @return QName or null
     */
    protected abstract QName getProviderSideRPCOperationRootElementName(Object message, 
                                                                        NSWSDescriptor requestWSD,
                                                                        WSOperation operation,
                                                                        boolean inFlow) ;

    /**
     * Adds a header element to a SOAPMessage
     * 
     * @param message
     * @param nsRecord
     * @param header
     * @param mustUnderstand
     * @param actor
     * 
     * @throws ServiceException
     */
    public abstract void addHeaderElement(Object message,
                                          NSRecord nsRecord,
                                          IData header,
                                          boolean mustUnderstand,
                                          String actor) 
    throws ServiceException;

    /**
     * Gets a header element from the SOAPMessage.
     * 
     * @param message
     * @param nsRecord
     * @param qname
     * 
     * @return IData object (decoded header element)
     * @throws ServiceException
     */
    public abstract IData getHeaderElement(Object message, NSRecord nsRecord, com.wm.util.QName qname) 
    throws ServiceException;

    /**
     * Removes the first occurrence of a header that matches the
     *  given namespace name and local name
     *  
     * @param message
     * @param namespaceName
     * @param localName
     * @return boolean - true if first occurrence of message part is found
     *  and removed
     *  
     * @throws ServiceException
     */
    public abstract boolean removeHeaderElement(Object message,
                                                String namespaceName,
                                                String localName)
    throws ServiceException;

    /**
     * Determines the MessageContext type by examining incoming class 
     * reference
     *  
     * @param message reference to an Axis2 or IS MessageContext
     * 
     * @return AXIS2_MESSAGE_CONTEXT for an Axis2 MessageContext, IS_MESSAGE_CONTEXT otherwise
     */
    public static MessageContextType detectMessageContext(Object message) {
        MessageContextType messageContextType = MessageContextType.IS_MESSAGE_CONTEXT;
        // An IS SOAPMessageContext is checked first, so an object matching both types is treated
        // as IS; anything else, including null, also defaults to IS.
        if (message instanceof SOAPMessageContext) messageContextType = MessageContextType.IS_MESSAGE_CONTEXT;
        else if (message instanceof MessageContext) messageContextType = MessageContextType.AXIS2_MESSAGE_CONTEXT;
        return messageContextType;
    }
}
