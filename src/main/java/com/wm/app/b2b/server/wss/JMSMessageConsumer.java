package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.jms.JMSInvokeState;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.jms.producer.ReplyContext;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.WebServiceStackExceptionBundle;
import com.wm.app.b2b.server.util.MediatorHelper;
import com.wm.app.b2b.server.wss.addressing.ISAddressingHelper;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSDServiceName;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;
import javax.xml.namespace.QName;
import javax.xml.parsers.FactoryConfigurationError;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMException;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPFaultDetail;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.OperationContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.InOnlyAxisOperation;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.engine.AxisEngine;
import org.apache.axis2.transport.jms.JMSUtils;

public class JMSMessageConsumer {
	public static final QName CLIENT_FAULT_CODE = new QName("", "Client",
			"soapenv");
	public static final QName SERVER_FAULT_CODE = new QName("", "Client",
			"soapenv");
	private static final OMFactory defaultFactory = OMAbstractFactory.getOMFactory();
	public static final OMNamespace SOAPJMS_NAMESPACE = defaultFactory.createOMNamespace("http://www.w3.org/2010/soapjms/","soapjms");
	private static final String CONTENT_ACTION = "action=";
	private static final int CONTENT_ACTION_LENGTH = CONTENT_ACTION.length();
    private static JMSMessageConsumer _singleton;

    /**
     * No instantiation allowed.
     */
    private JMSMessageConsumer (ConfigurationContext  axisConf,
            TransportInDescription transprtIn)  {
    }
    
    /**
     * Creates the one instance of this class for the Integration Server,
     * if it does not exist yet.
     * 
     * @param axisConf
     * @param transprtIn
     */
    synchronized public static void init (ConfigurationContext  axisConf,
    						TransportInDescription transprtIn)  {
    	if ( _singleton == null )
    		_singleton = new JMSMessageConsumer(axisConf, transprtIn);
    }

    /**
     * Returns the one instance of this class for the Integration Server.
     * 
     */
    public static JMSMessageConsumer getInstance()  {
    	return _singleton;
    }
    
    /**
     * Called from JMSTrigger service to deliver the supplied message to the
     * appropriate Axis2 service for processing.
     * 
     * @param message JMS message.
     * @param trigger JMSTrigger through which the message arrived
     * @throws Exception
     */
    public void processMessage ( Message message, JMSTrigger trigger ) throws Exception {
        // A null message is ignored without creating a context or raising an error.
        if (message == null) {
            return;
        }
        
        // The message context is created before the try block, so a fault raised during population
        // or validation can still be sent through it.
        MessageContext msgCtx = createMessageContext(message, trigger);
        ConfigurationContext configurationContext =  msgCtx.getConfigurationContext();
        NSWSDescriptor wsd = null;
        boolean isFault = false;
        try {
            // The envelope and the To address must be set first, because the service name below is
            // derived from the To address.
            populateMessageContext(msgCtx, message);
            if (msgCtx.getTo() == null) {
                validate(msgCtx, message);
                throw createAxisFaultForSender(msgCtx, "missingTargetService", "Client Error");
            }
            WSDServiceName wsdSvcName = WSDServiceName.createWSDServiceName(msgCtx.getTo().getAddress(), configurationContext.getServiceContextPath());
            wsd = Namespace.getWebServiceDescriptor(wsdSvcName.getWsdNSName());
            ISAddressingHelper.setServerSideProperty(wsdSvcName, wsd, msgCtx);
            
            // Validation runs after the service lookup, so a fault it raises can use the operation
            // and SOAP version already resolved.
            validate(msgCtx, message);
            
        } catch (AxisFault e) {
            // Marks the message as failed so that it is not handed to the Axis2 engine below.
            isFault = true;
            // If this is an InOnly operation then no fault is sent to the client,
            // unless it is a robust InOnly operation.
            if (!(msgCtx.getAxisOperation() instanceof InOnlyAxisOperation)
                || "http://www.w3.org/ns/wsdl/robust-in-only".equals(msgCtx.getAxisOperation().getMessageExchangePattern())) {
                // In-only operations get no fault unless their pattern is robust-in-only; every
                // other pattern gets one.
                sendFault(msgCtx, e);
            }
        }
        if (!isFault) {
            try {
                try {
                    AxisEngine.receive(msgCtx);
                    // For an asynchronous response, the operation's message receiver is invoked
                    // directly after the engine has run the handler chain.
                    if (ISAddressingHelper.isHandlingAsynchronousResponse(msgCtx)) {
                        msgCtx.getAxisOperation().getMessageReceiver().receive(msgCtx);
                    }
                } catch (AxisFault e) {
                    // An asynchronous response with a known descriptor hands its error to the
                    // response adapter and returns, skipping the rethrow of the original exception
                    // below. Any other case falls through to the outer fault handling.
                    if (ISAddressingHelper.isHandlingAsynchronousResponse(msgCtx) && wsd != null) {
                        ISResponseAdapter.handleResponseException(msgCtx, wsd, e, false);
                        return;
                    } else {
                        throw e;
                    }
                }
            } catch (AxisFault e) {

                // send fault back
                AxisOperation ao = msgCtx.getAxisOperation();
                // With no operation, the exchange pattern is unknown, so a fault is always sent.
                if (ao == null) {
                    // If we get an error before the operation context is created
                    // or an axis fault is thrown which didn't set AxisOperation,
                    // then we end up here and don't know anything about the service.
                    // In that case a fault is always sent to the client.
                    sendFault(msgCtx, e);
                } else {
                    String mep = ao.getMessageExchangePattern();
                    if (!(ao instanceof InOnlyAxisOperation)
                        || "http://www.w3.org/ns/wsdl/robust-in-only".equals(mep)) {
                        sendFault(msgCtx, e);
                    }
                    
                }
            }
        }
        
        // An exception stored by the service under this property is rethrown to the caller after
        // any fault has been sent. A stored value that is not an Exception is ignored.
        OperationContext oc = msgCtx.getOperationContext();
        if (oc != null) {
        	Object originalException = oc.getProperty("$IS.ORIGINAL.EXCEPTION");
	        if (originalException != null) {
	        	if (originalException instanceof Exception) {
	        		throw (Exception)originalException;
	        	}
	        }
        }
    }

    /**
     * Send a fault back to the client
     * @param msgCtx
     * @throws AxisFault 
     */
    private void sendFault(MessageContext msgCtx, AxisFault e) throws AxisFault {
        MessageContext faultContext = ISAdapter.createFaultMessageContext(msgCtx, e);
        AxisEngine.sendFault(faultContext);
    }

    /**
     * Create AxisFault and set the fault code to Sender with the specified subcode.
     * Also set the AxisFault Detail property to the Subcode.
     * 
     * @param msgCtx Message context in which the fault should be sent.
     * @param subCode Subcode to be used in the fault.
     * @param reason Exception reason/message to be included in the fault.
     * @return AxisFault with fault code and details set.
     */
    private AxisFault createAxisFaultForSender(MessageContext msgCtx, String subCode, String reason) {
    	
    	AxisFault fault;
    	// SOAP 1.1 uses the Client fault code and carries the subcode as a soapjms element in a
    	// detail stored on the message context. SOAP 1.2 uses Sender and carries it as a fault
    	// subcode.
    	if (msgCtx.isSOAP11()) {
    		SOAPFactory soapFactory = OMAbstractFactory.getSOAP11Factory();
    		OMNamespace ns = soapFactory.getNamespace();
    		fault = new AxisFault(reason);
    		fault.setFaultCode(new QName(ns.getNamespaceURI(), "Client", ns.getPrefix()));
    		
    		// A null or empty subcode produces a fault with no detail or subcode.
    		if (subCode != null && subCode.length() > 0) {
    			SOAPFaultDetail soapFaultDetail = soapFactory.createSOAPFaultDetail();
    			QName qName = new QName(SOAPJMS_NAMESPACE.getNamespaceURI(), subCode, SOAPJMS_NAMESPACE.getPrefix());
    			soapFactory.createOMElement(qName, soapFaultDetail);
    			msgCtx.setProperty("Detail", soapFaultDetail);
    		}
    	} else {
    		SOAPFactory soapFactory = OMAbstractFactory.getSOAP12Factory();
    		OMNamespace ns = soapFactory.getNamespace();
    		fault = new AxisFault(reason);
    		fault.setFaultCode(new QName(ns.getNamespaceURI(), "Sender", ns.getPrefix()));
    		soapFactory.createSOAPFaultCode();
    		
    		if (subCode != null && subCode.length() > 0) {
    			List<QName> list = new ArrayList<QName>();
    			list.add(new QName(SOAPJMS_NAMESPACE.getNamespaceURI(), subCode, SOAPJMS_NAMESPACE.getPrefix()));
    			fault.setFaultSubCodes(list);
    		}
    	}
    	
    	return fault;
    }
    
    /**
     * Some level of validation can be done at the same time the MessageContext is 
     * created.  We will check for specific fields and their contents.
     * 
     * @param msgCtx MessageContext where our fields are located.
     * @param message JMS message.
     */
    private void validate(MessageContext msgCtx, Message message) throws AxisFault {
    	String requestURI;
    	String bindingVersion;
    	String soapAction;
        String targetService;
        String contentType;
        
    	// All five SOAPJMS header properties are read up front, so any provider failure becomes a
    	// single provider fault before any client check runs.
    	try {
			requestURI = message.getStringProperty("SOAPJMS_requestURI");
            bindingVersion = message.getStringProperty("SOAPJMS_bindingVersion");
            soapAction = message.getStringProperty("SOAPJMS_soapAction");
            targetService = message.getStringProperty("SOAPJMS_targetService");
            contentType = message.getStringProperty("SOAPJMS_contentType");
		} catch (JMSException jmse) {
			throw createProviderFault("JMS provider internal error: Unable to access JMS header values." );
		}

		// Check syntax of the SOAPJMS_requestURI header field.
		if ( (requestURI == null) || (requestURI.length()<1) ) {
			throw createAxisFaultForSender(msgCtx, "missingRequestURI","Client Error");
		}
		
		// Expected form: jms:<lookupVariant>:<destinationName>[?<parameters>]
		String lookupVariant = null;
		String destinationName = null;
		int targetServicePos = -1;
		
		if (requestURI.startsWith("jms:")) {
			int pos1 = requestURI.indexOf(":", 4);
			if ( pos1 > -1 ) {
				// The search for '?' starts from index 0, not from after the variant.
				int pos2 = requestURI.indexOf("?");
				if ( pos2 == -1 ) {
					lookupVariant = requestURI.substring(4, pos1);
					destinationName = requestURI.substring(pos1 + 1);
				}
				else {
					lookupVariant = requestURI.substring(4, pos1);
					destinationName = requestURI.substring(pos1 + 1, pos2);
					// Any occurrence of "targetService" after the '?' is rejected below. The
					// target service may only come from its own header.
					targetServicePos = requestURI.indexOf("targetService",pos2 + 1);
				}
			}
		}

		// The checks run in a fixed order, and the first failure decides which subcode the client
		// sees.
		if ( ( lookupVariant==null ) || ( lookupVariant.length()<1 ) ||
				( destinationName == null ) || ( destinationName.length()<1 ) ) {
			throw createAxisFaultForSender(msgCtx, "malformedRequestURI","Client Error");
		}

		// If it is not JNDI, Topic or Queue then fail the request
		if (!(lookupVariant.equalsIgnoreCase("jndi") || lookupVariant.equalsIgnoreCase("queue")
			|| lookupVariant.equalsIgnoreCase("topic"))) {
			throw createAxisFaultForSender(msgCtx, "unsupportedLookupVariant","Client Error");
		}
		
		if (targetServicePos > -1) {
			throw createAxisFaultForSender(msgCtx, "targetServiceNotAllowedInRequestURI", "Client Error");
		}
		
		// Only the exact value "1.0" is accepted. A missing header is rejected too.
		if (bindingVersion == null || !bindingVersion.equals("1.0")) {
			throw createAxisFaultForSender(msgCtx, "unrecognizedBindingVersion", "Client Error");
		}

		//If the request does not include a Target Service field, then (in order to conform to the SOAP/JMS spec) we may not try to dispatch.
		if ( targetService == null || (targetService.length()<1) ) {
			throw createAxisFaultForSender(msgCtx, "missingTargetService", "Client Error");
		}

		//If the request does not include a ContentType field, then fault this message.
		if ( contentType == null || (contentType.length()<1) ) {
			throw createAxisFaultForSender(msgCtx, "missingContentType", "Client Error");
		}

		//If the ContentType includes an "action" parameter (SOAP 1.2 only),
		//then it must match the SOAPAction field. Otherwise fault this message.
		if ( !msgCtx.isSOAP11() ) {
			// Only SOAP 1.2 content types may carry an action parameter. An absent or empty action
			// skips the comparison, and a null SOAPAction never matches a non-empty action.
			String contentAction = findContentAction(contentType);
			if ( ( contentAction!=null ) && (contentAction.length()>0) && (!contentAction.equalsIgnoreCase(soapAction)) ) {
				throw createAxisFaultForSender(msgCtx, "mismatchedSoapAction", "Client Error");
			}
		}
		
    	// Only bytes and text messages can carry a SOAP envelope here. Other JMS message types are
    	// rejected last, after all header checks.
    	if ( !( (message instanceof BytesMessage) ||
		 	      ( message instanceof TextMessage) ) ) {
			throw createAxisFaultForSender(msgCtx, "unsupportedMessageFormat", "Client Error");
    	}
	}
    
    /**
     * Finds the SOAP action from the content type. SOAP action can be part of the
     * content type in soap 1.2 spec.
     * 
     * @param contentType String containing the content type
     * @return The lower-cased soap action without quotes, or null if none is present
     */
    private String findContentAction(String contentType) {
    	String action = null;
    	
    	// The content type is lowercased before searching, so the returned action is lowercase as
    	// well. The caller compares it without regard to case.
    	contentType = contentType.toLowerCase();
    	
		int actionStartPos = contentType.indexOf(CONTENT_ACTION);
		
		if (actionStartPos > -1) {
			// The action ends at the next ';' or at the end of the string. For example, 'text/xml;
			// action="urn:Foo"; charset=x' yields "urn:foo".
			int actionEndPos = contentType.indexOf(";", actionStartPos);
			if (actionEndPos > -1) {
				action = contentType.substring(actionStartPos + CONTENT_ACTION_LENGTH, actionEndPos);
			}
			else {
				action = contentType.substring(actionStartPos + CONTENT_ACTION_LENGTH);
			}
			// Do any cleanup necessary
			action = action.replace("\"", "");
			action = action.trim();
		}
		
		return action;
	}
    
	/**
	 * Creates an AxisFault when the error is associated with the provider
	 * itself.  
	 * 
	 * @param detailMessage Detail message of the error.
	 * @return AxisFault created as a result of the provider error.
	 */
	private AxisFault createProviderFault(String detailMessage) {
		return new AxisFault(detailMessage, SERVER_FAULT_CODE);
	}
	
    /**
     * Create an Axis2 MessageContext and populate it with information
     * from the supplied JMS message.
     * 
     * @param message JMS message.
     * @param trigger JMSTrigger used to retrieve the message.
     * @return the created message context
     */
    private MessageContext createMessageContext(Message message, JMSTrigger trigger) throws AxisFault {
    	try {
            
    		String targetService = null;

    		// The target service header selects which Axis2 configuration context the message is
    		// created in.
    		targetService = message.getStringProperty("SOAPJMS_targetService");

    		//Search among the Axis contexts for the context representing this service,
    		//then create a message context within that context.
            ConfigurationContext configContext = WSStackUtils.getConfigurationContext(targetService);
            MessageContext msgContext = configContext.createMessageContext();
            // a request of a SOAP-JMS trigger, also when a fault is sent before the service is known
            msgContext.setServerSide(true);
            
        	msgContext.setIncomingTransportName("jms");
        	msgContext.setTransportIn(configContext.getAxisConfiguration().getTransportIn("jms"));
        	msgContext.setTransportOut(configContext.getAxisConfiguration().getTransportOut("jms"));
            
            msgContext.setMessageID(message.getJMSMessageID());

            String requestURI = message.getStringProperty("SOAPJMS_requestURI");
            
            // Create the JMS transport information used for the reply.
            JMSInvokeState jmsState = InvokeState.getCurrentState().getJMSInvokeState();
            ReplyContext replyContext = jmsState.getReplyContext();
            
            if (replyContext != null) {
            	 //use correlation id value if provided
            	String replyToCorrelationID = null;
            	try {
            		// An empty or missing correlation ID falls back to the request's message ID.
            		// If reading it throws, the reply has no correlation ID.
            		replyToCorrelationID = message.getJMSCorrelationID();
            		if (replyToCorrelationID == null || replyToCorrelationID.length()<1) {
            			replyToCorrelationID = message.getJMSMessageID();
            		}
            	} catch (JMSException e) {
                    // the reply is sent without a correlation id
                }
                
                JMSTransportSenderInfo info;
                
                info = new JMSTransportSenderInfo( replyContext.getConnectionAlias().getName(),
                		replyToCorrelationID, replyContext.getDestination(), requestURI, trigger );
                
                // A text request is answered with a text reply. All other requests get the default
                // reply type.
                if (message instanceof TextMessage) {
                	info.setReplyAsText(true);
                }

                msgContext.setProperty(org.apache.axis2.Constants.OUT_TRANSPORT_INFO, info);
            }

            return msgContext;
    		
        } catch (JMSException e) {
    		throw AxisFaultBuilder.makeFault(e, WebServiceStackExceptionBundle.CONSUMER_FAILED_TO_CREATE_CONTEXT, e.toString());
    	}
    }

    /**
     * Populate the Axis2 MessageContext with information from the
     * supplied JMS message.
     * 
     * @param msgContext <code>MessageContext</code> to be populated.
     * @param message <code>Message</code> object used to populate the
     * MessageContext.
     * @throws AxisFault if any exceptions occur while retrieving the
     * properties from the JMS Message.
     */
    private void populateMessageContext(MessageContext msgContext,
			Message message) throws AxisFault {
		try {

			// Check if message is Bytes message and reset it if it is
	            if(message instanceof BytesMessage) {
	                try {
	                    ((BytesMessage)message).reset();
	                } catch (JMSException jmse){
	                    // A failed reset is logged and processing continues.
	                    JournalLogger.logError(998, 134,
				    "Exception occurred while resetting the byte message: " + jmse);
	                }
	            }

			String contentType = message
					.getStringProperty("SOAPJMS_contentType");

			// The content type is stored before the envelope is built, which uses the same value.
			msgContext.setProperty("ContentType",
					contentType);

			JMSUtils.setSOAPEnvelope(message, msgContext, contentType);

			String targetService = message.getStringProperty("SOAPJMS_targetService");			
			if (targetService != null) {
				// Names starting with "soapjms/" and mediator directives are used as they are. Any
				// other name is prefixed with "/ws", so "a/b" and "/a/b" both become "/ws/a/b".
				if(!(targetService.startsWith("soapjms/") || MediatorHelper.isMediatorDirective(targetService))){
					if(targetService.startsWith("/")){
						targetService = "/ws" + targetService;
					}else{
						targetService = "/ws" + "/" + targetService;
					}
				}
				// Any existing To reference keeps its other fields and only has its address
				// replaced.
				EndpointReference epr = msgContext.getTo();
				if (epr != null) {
					epr.setAddress(targetService);
				} else {
					msgContext.setTo(new EndpointReference(targetService));
				}
			}
			
			String soapAction = message
					.getStringProperty("SOAPJMS_soapAction");
			if (soapAction != null) {
				msgContext.setSoapAction(soapAction);
			}
		} catch (JMSException e) {
			throw AxisFault.makeFault(e);
		} catch (OMException e) {
			throw AxisFault.makeFault(e);
		} catch (FactoryConfigurationError e) {
			throw AxisFault.makeFault(e);
		}
	}
}
