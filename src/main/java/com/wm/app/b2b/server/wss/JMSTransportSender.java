/*
 * Sends outbound SOAP-over-JMS messages from an Axis2 handler chain, both client requests and
 * server-side replies. invoke resolves a JMSTransportSenderInfo from the message context and
 * builds a TransportHeader from HTTP headers, user-defined response fields and jms.properties. It
 * then picks a reply, native or JNDI DirectProducer, serialises the envelope into an IDataMessage
 * body and fills its JMS header fields and SOAPJMS properties. The message is then either sent
 * one-way or sent and waited on, and a reply's stream becomes TRANSPORT_IN. After sends and on
 * many failures, an HTTP-style status code, status message and header map are written to the
 * context and copied into a TransportInfoBean when one is present.
 */
package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.HTTPServerUtil;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.app.b2b.server.jms.consumer.JMSProtocolInfoIf;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.jms.message.IDataMessage;
import com.wm.app.b2b.server.jms.producer.DirectProducer;
import com.wm.app.b2b.server.jms.producer.DirectProducerJNDIImpl;
import com.wm.app.b2b.server.jms.producer.DirectProducerNativeImpl;
import com.wm.app.b2b.server.jms.producer.DirectProducerReplyImpl;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.app.b2b.server.resources.WebServiceStackExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.lang.websvc.WSEndpointManager;
import com.wm.util.Config;
import com.wm.util.LocalizedExceptionInfo;
import com.wm.util.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.AddressingHelper;
import org.apache.axis2.builder.BuilderUtil;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.OperationContext;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.TransportOutDescription;
import org.apache.axis2.engine.Handler;
import org.apache.axis2.handlers.AbstractHandler;
import org.apache.axis2.transport.TransportSender;
import org.apache.axis2.transport.TransportUtils;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.SOAPMessageFormatter;
import org.apache.axis2.util.JavaUtils;
import org.apache.commons.httpclient.Header;

public class JMSTransportSender extends AbstractHandler implements
		TransportSender {

	/**
	 * Configured default JMS message type. createMessage builds a text body only when this value,
	 * or a jms.messageType runtime override, equals "TextMessage"; null or any other value gives a
	 * bytes body.
	 */
	private static final String DEFAULT_MESSAGE_TYPE = Config
			.getProperty("watt.server.soapjms.defaultMessageType");
	/**
	 * Server-wide default for debug printing. Each TransportHeader construction can overwrite the
	 * per-instance _debug flag with the jms.debug runtime value, falling back to this default.
	 */
	private static boolean DEBUG = Config.getBooleanProperty(false,
			"watt.server.soapjms.transportSender.enableDebugging");
	/**
	 * Set while the TransportHeader is built in invoke and read by sendRequestReply, so it
	 * reflects the latest invocation on this sender instance.
	 */
	private boolean _debug;

	/**
	 * Internal status codes. 200, 202, 408 and 500 are stored as-is, and 300 marks a write to the
	 * client side queue. The 900x codes are mapped by populateTransportInfoStatus to 900 or 400
	 * before being stored.
	 */
	private static final int STATUS_UNKNOWN = 0;
	private static final int STATUS_OK_200 = 200;
	private static final int STATUS_OK_202 = 202;
	private static final int STATUS_WRITTEN_TO_CSQ = 300;
	private static final int STATUS_TIMEOUT = 408;
	private static final int STATUS_ERROR = 500;
	private static final int STATUS_ERROR_PRE_REQUEST = 9001;
	private static final int STATUS_ERROR_REQUEST = 9002;
	private static final int STATUS_ERROR_REQUEST_RTE = 9003;
	private static final int STATUS_ERROR_RESPONSE = 9004;

	/**
	 * Creates a Producer for the destination specified in the msgContext and
	 * sends the request using the producer. Depending on the type of destination
	 * (plain/native-ClientSideQueue/JNDI) the Producer takes care of sending the 
	 * message to that destination. 
	 */
	public Handler.InvocationResponse invoke(MessageContext msgContext)
			throws AxisFault {

		// A missing TransportURL together with a To address that is the WS-Addressing none address
		// means there is nothing to send, so the handler passes the message on untouched.
		String targetAddress = (String) msgContext.getProperty("TransportURL");
		if ((targetAddress == null) && (msgContext.getTo() != null) && msgContext.getTo().hasNoneAddress()) {
			return Handler.InvocationResponse.CONTINUE;
		}
		
		// Flags server-side traffic as a JMS response so later stages can tell it apart from an
		// outbound client request.
		if (msgContext.isServerSide())
			msgContext.setProperty("sendingJMSResponse", "true");
		
		
		// Must run before the suppression check and producer creation, because both read the
		// trigger, destination and connection settings it resolves. It may throw an AxisFault
		// after recording a status.
		JMSTransportSenderInfo transportInfo = findJMSTransportInfo(msgContext);

		// A server-side fault caused by an ISRuntimeException is dropped without publishing any
		// reply when the consuming trigger's redelivery failure action equals 1.
		if (msgContext.isServerSide() && isISRuntimeExceptionFault(msgContext) && isSuppressISRuntimeExceptionFault(transportInfo))
			return Handler.InvocationResponse.CONTINUE;
		
		// A callback service named by the web service descriptor is invoked before the transport
		// headers are read and the message is built.
		NSWSDescriptor wsd = (NSWSDescriptor) msgContext.getProperty("$IS.WSD");
		if (wsd != null && wsd.getOutboundCallbackServiceName() != null && !"".equals(wsd.getOutboundCallbackServiceName())) {
			OutboundCallbackServiceHandler.invokeCallbackService(wsd.getOutboundCallbackServiceName(), msgContext, true);
		}
		
		// Built before the producer because its constructor rejects unsupported JMS-prefixed
		// header names with INVALID_JMS_HEADER. It may also refresh _debug.
		TransportHeader header = new TransportHeader(msgContext);
		
		DirectProducer sender = createProducer(msgContext, transportInfo);
		OMOutputFormat format = createOutputFormat(msgContext);
		
		msgContext.setDoingMTOM(TransportUtils.doWriteMTOM(msgContext));
		msgContext.setDoingSwA(TransportUtils.doWriteSwA(msgContext));
		
		format.setSOAP11(msgContext.isSOAP11());
		format.setDoOptimize(msgContext.isDoingMTOM());
        format.setDoingSWA(msgContext.isDoingSwA());
		format.setCharSetEncoding(TransportUtils.getCharSetEncoding(msgContext));
		// The MEP falls back to out-only when the operation context gives none, which makes a
		// client send one-way.
		String mepType = findMEPType(msgContext);
		try {
			// The finally block closes the producer whether building or sending succeeds or
			// throws. A close failure is turned into a fault object that is not thrown, so it
			// never replaces the send outcome.
			IDataMessage message = createMessage(sender, msgContext, format, transportInfo, header);
			if (!isOneWayMessage(msgContext, mepType)) {
				boolean async = header.getRuntimeBoolean(false, "jms.async");
				// Async requests and robust-out-only exchanges get a wait time of -1, which
				// sendRequestReply treats as send without waiting. Otherwise the configured wait
				// time applies; Long.MAX_VALUE is reported as unlimited on timeout.
				long waitTime = (async || "http://www.w3.org/ns/wsdl/robust-out-only".equals(mepType))? -1: transportInfo.getWaitTimeAsLong();

				// Only a non-null stream is stored as TRANSPORT_IN. The -1 path still returns an
				// empty envelope here, so the caller has a response to read.
				InputStream response = sendRequestReply(sender, message, msgContext, transportInfo, waitTime);
				if (response != null)
					msgContext.setProperty("TRANSPORT_IN", response);
			} else {
				send(sender, message, msgContext, transportInfo);
			}
		} finally {
			try {
				sender.close();
			} catch (Exception e) {
				AxisFaultBuilder.makeFault(e, WebServiceStackExceptionBundle.ERROR_CLOSING_JMS_PRODUCER);
			}
		}
		return Handler.InvocationResponse.CONTINUE;
	}

	/**
	 * Decides between send (no reply expected) and sendAndWait. Server-side messages are replies
	 * and are always one-way. With addressing engaged, a message is one-way when both reply and
	 * fault are redirected, when a robust-out-only fault is redirected, or for out-only. Without
	 * addressing, every MEP except out-in and robust-out-only is one-way, so the out-only fallback
	 * from findMEPType is one-way.
	 */
	private boolean isOneWayMessage(MessageContext msgContext,
			String mepType) {
		if (msgContext.isServerSide())
			return true;
		if (msgContext.isEngaged("addressing")) {
			return (AddressingHelper.isReplyRedirected(msgContext) && AddressingHelper
					.isFaultRedirected(msgContext))
					|| ("http://www.w3.org/ns/wsdl/robust-out-only".equals(mepType) && AddressingHelper
							.isFaultRedirected(msgContext))
					|| "http://www.w3.org/ns/wsdl/out-only".equals(mepType);
		} else {
			return !"http://www.w3.org/ns/wsdl/out-in".equals(mepType)
					&& !"http://www.w3.org/ns/wsdl/robust-out-only".equals(mepType);
		}
	}

	/**
	 * One-way send. For requests, it records headers and a status on success: 202 when the message
	 * header holds a JMSMessageID, otherwise 300 for a write to the client side queue. Replies
	 * record nothing on success. Failures are rethrown as AxisFaults whose bundle key depends on
	 * whether this is a reply.
	 */
	private void send(DirectProducer sender, IDataMessage imessage,
			MessageContext msgContext, JMSTransportSenderInfo transportInfo)
			throws AxisFault {

		try {
			sender.send(imessage);
			if (!transportInfo.isReply()) {
				int s = wasInOnlyMessageSent(imessage) ? STATUS_OK_202
						: STATUS_WRITTEN_TO_CSQ;
				populateTransportInfoHeaders(imessage, /*replyMessage=*/null, msgContext);
				populateTransportInfoStatus(msgContext, s);
				populateTransportInfoBean(msgContext);
			}
		} catch (ResourceUnavailableException e) {
			// A resource-unavailable failure is wrapped in an ISRuntimeException before becoming a
			// fault. For requests it is recorded with status 9003, which is stored as 400.
			String bundleKey;
			if (transportInfo.isReply()) {
				bundleKey = WebServiceStackExceptionBundle.UNABLE_TO_SEND_SOAPJMS_REPLY;
			} else {
				bundleKey = WebServiceStackExceptionBundle.UNABLE_TO_SEND_SOAPJMS;
				populateTransportInfoHeaders(imessage, /*replyMessage=*/null, msgContext);
				populateTransportInfoStatus(msgContext, STATUS_ERROR_REQUEST_RTE);
				populateTransportInfoBean(msgContext);
			}
			ISRuntimeException rte = new ISRuntimeException();
			rte.setWrappedException(e);
			AxisFault af = AxisFaultBuilder.makeFault(rte, bundleKey,
					e.getMessage());
			throw af;
		} catch (JMSSubsystemException e) {
			// Only a reply to a temporary destination whose cause is InvalidDestinationException
			// is swallowed, and the method then returns normally. Any other subsystem failure
			// becomes a fault.
			if (transportInfo.isReply() && transportInfo.isTempDestination()
					&& e.getCause() != null
					&& e.getCause() instanceof InvalidDestinationException) {
				/*
				 * Unable to post reply to a temporary reply destination that
				 * is no longer valid. Ignore this exception and don't
				 * propagate it back to the service.
				 */
			} else {
				String bundleKey;
				if (transportInfo.isReply()) {
					bundleKey = WebServiceStackExceptionBundle.UNABLE_TO_SEND_SOAPJMS_REPLY;
				} else {
					bundleKey = WebServiceStackExceptionBundle.UNABLE_TO_SEND_SOAPJMS;
					populateTransportInfoHeaders(imessage, /*replyMessage=*/null, msgContext);
					populateTransportInfoStatus(msgContext, STATUS_ERROR_REQUEST);
					populateTransportInfoBean(msgContext);
				}
				throw AxisFaultBuilder.makeFault(e, bundleKey, e.getMessage());
			}
		}catch (Throwable e) {
			// Catching Throwable means errors and unchecked exceptions from the producer also
			// become faults, recorded for requests with status 9002, which is stored as 400.
			String bundleKey;
			if (transportInfo.isReply()) {
				bundleKey = WebServiceStackExceptionBundle.UNABLE_TO_SEND_SOAPJMS_REPLY;
			} else {
				bundleKey = WebServiceStackExceptionBundle.UNABLE_TO_SEND_SOAPJMS;
				populateTransportInfoHeaders(imessage, /*replyMessage=*/null, msgContext);
				populateTransportInfoStatus(msgContext, STATUS_ERROR_REQUEST);
				populateTransportInfoBean(msgContext);
			}
			throw AxisFaultBuilder.makeFault(e, bundleKey, e.getMessage());
		}
	}
	
	/**
	 * Sends the request and, for a non-negative waitTime, blocks for a reply on the configured
	 * reply-to destination. A negative waitTime sends without waiting and returns an empty SOAP
	 * envelope. A reply's SOAPJMS_isFault property chooses 500 or 200, and a null reply means a
	 * timeout fault with 408. Every path records headers and a status before returning or
	 * throwing.
	 */
	private InputStream sendRequestReply(DirectProducer sender, IDataMessage imessage,
			MessageContext msgContext, JMSTransportSenderInfo transportInfo, long waitTime)
					throws AxisFault {

		if (_debug)
			System.out.println("[JMS SEND ("+waitTime+")] " + imessage.toString());

		int status = STATUS_UNKNOWN;
		Message replyMessage = null;
		InputStream reply = null;
		// The producer is given the reply-to settings even when it does not wait, with a timeout
		// of -1.
		if (waitTime < 0L) {
			try {
				sender.sendAndWait(transportInfo.getReplyToDestinationName(), 
						transportInfo.getReplyToDestinationTypeAsInt(), imessage, -1L);
				// success but no reply to give back
    			reply = createEmptyReplyMessage(msgContext);
				// A message ID on the sent message gives 202. Without one, the status is 300 when
				// the client side queue is in use, otherwise it stays 0 with an empty status
				// message.
				if (imessage.getJMSMessageID() != null) {
					status = STATUS_OK_202;
				} else {
					status = transportInfo.getUseCSQ()? STATUS_WRITTEN_TO_CSQ: STATUS_UNKNOWN;
				}
			} catch (Exception e) {
				populateTransportInfoHeaders(imessage, replyMessage, msgContext);
				populateTransportInfoStatus(msgContext, STATUS_ERROR_REQUEST);
				populateTransportInfoBean(msgContext);
				throw AxisFaultBuilder.makeFault(e, WebServiceStackExceptionBundle.UNABLE_TO_SEND_SOAPJMS, e.getMessage());
			}
		} else {
			// A timeout fault is held and thrown after the try, so the generic Exception handler
			// below does not catch and rewrap it.
			AxisFault fault = null;
			try {
				replyMessage = sender.sendAndWait(transportInfo.getReplyToDestinationName(), 
						transportInfo.getReplyToDestinationTypeAsInt(), imessage, waitTime);
				if (replyMessage != null) {
					String isFault = null;
					try {
						// An unreadable isFault property is treated as absent and gives 200. Only
						// the exact string "1" marks a fault reply.
						isFault = replyMessage.getStringProperty("SOAPJMS_isFault");
					} catch (JMSException ignore) {
					}
					status = "1".equals(isFault) ? STATUS_ERROR
							: STATUS_OK_200;
					reply = getInputStream(replyMessage);
					// The reply's content type is recorded on the context alongside the reply
					// stream.
					String contentType = replyMessage.getStringProperty("SOAPJMS_contentType");
					ISTransportUtils.setContentTypeInfo(msgContext, contentType);
					if (_debug)
						System.out
								.println("[JMS REPLY] " + replyMessage);
				} else {
					populateTransportInfoHeaders(imessage, replyMessage, msgContext);
					populateTransportInfoStatus(msgContext, STATUS_TIMEOUT);
					populateTransportInfoBean(msgContext);
					// Long.MAX_VALUE is logged as "unlimited"; any other wait time is logged as
					// its number.
					String logWaitTime = (waitTime == Long.MAX_VALUE)? "unlimited": String.valueOf(waitTime);
					fault = AxisFaultBuilder.makeFault(WebServiceStackExceptionBundle.RESPONSE_TIMEOUT, logWaitTime);
				}
			} catch (ResourceUnavailableException e) {
				populateTransportInfoHeaders(imessage, replyMessage, msgContext);
				populateTransportInfoStatus(msgContext, STATUS_ERROR_REQUEST_RTE);
				populateTransportInfoBean(msgContext);
				ISRuntimeException rte = new ISRuntimeException();
				rte.setWrappedException(e);
				throw AxisFaultBuilder.makeFault(rte, WebServiceStackExceptionBundle.UNABLE_TO_PROCESS_SOAPJMS_REQUEST_REPLY, e.getMessage());
			} catch (JMSSubsystemException e) {
				// A send-and-wait rejected as unsupported with a client side queue counts as a
				// pre-request error (9001, stored as 900). Other subsystem errors get 9002, stored
				// as 400.
				int s = STATUS_ERROR_REQUEST;
				LocalizedExceptionInfo info = e.getInfo();
				if (info != null) {
					String key = info.getBundleKey();
					if (key != null &&
						(key.equals(JMSBundle.SEND_AND_WAIT_UNSUPPORTED_WITH_CSQ) ||
						 key.equals(JMSBundle.SEND_AND_WAIT_UNSUPPORTED_WITH_CSQ))) {
						s = STATUS_ERROR_PRE_REQUEST;
					}
				}
				populateTransportInfoHeaders(imessage, replyMessage, msgContext);
				populateTransportInfoStatus(msgContext, s);
				populateTransportInfoBean(msgContext);
				throw AxisFaultBuilder.makeFault(e, WebServiceStackExceptionBundle.UNABLE_TO_PROCESS_SOAPJMS_REQUEST_REPLY, e.getMessage());
			} catch (Exception e) {
				populateTransportInfoHeaders(imessage, replyMessage, msgContext);
				populateTransportInfoStatus(msgContext, STATUS_ERROR_REQUEST);
				populateTransportInfoBean(msgContext);
				throw AxisFaultBuilder.makeFault(e, WebServiceStackExceptionBundle.UNABLE_TO_PROCESS_SOAPJMS_REQUEST_REPLY, e.getMessage());
			}
			if (fault != null) {
				throw fault;
			}
		}
		populateTransportInfoHeaders(imessage, replyMessage, msgContext);
		populateTransportInfoStatus(msgContext, status);
		populateTransportInfoBean(msgContext);
		return reply;
	}

	/**
	 * Reads the whole reply into memory. A BytesMessage is drained in 8192-byte chunks until
	 * readBytes returns -1. Any other message type, and any JMS or encoding error, ends in a plain
	 * Exception, which sendRequestReply turns into a fault with status 9002.
	 */
	private InputStream getInputStream(Message message) throws Exception {
		try {
			if (message instanceof BytesMessage) {
				byte[] buffer = new byte[8192];
				ByteArrayOutputStream out = new ByteArrayOutputStream();

				BytesMessage byteMsg = (BytesMessage) message;
				int bytesRead = byteMsg.readBytes(buffer);
				while (bytesRead != -1) {
					out.write(buffer, 0, bytesRead);
					bytesRead = byteMsg.readBytes(buffer);
				}

				return new ByteArrayInputStream(out.toByteArray());
			} else if (message instanceof TextMessage) {
				TextMessage txtMsg = (TextMessage) message;

				// The text is encoded with the charset from the SOAPJMS_contentType property when present;
				// otherwise the platform default charset is used.
				String contentType = message.getStringProperty("SOAPJMS_contentType");
				if (contentType != null) {
					return new ByteArrayInputStream(txtMsg.getText().getBytes(
							BuilderUtil.getCharSetEncoding(contentType)));
				} else {
					return new ByteArrayInputStream(txtMsg.getText().getBytes());
				}
			} else {
				throw new Exception(
						"Unsupported JMS message type : "
								+ message.getClass().getName());
			}
		} catch (JMSException e) {
			throw new Exception("JMS Exception getting InputStream into message", e);
		} catch (UnsupportedEncodingException e) {
			throw new Exception("Encoding exception getting InputStream into message", e);
		}
	}
	
	/**
	 * A one-way request counts as delivered when the message header holds a JMSMessageID after the
	 * send; this chooses between 202 and 300.
	 */
	private boolean wasInOnlyMessageSent(IDataMessage imessage) {
		IData headerData = imessage.getHeader();
		IDataCursor ic = headerData.getCursor();
		String jmsMessageID = IDataUtil.getString(ic, "JMSMessageID");
		return jmsMessageID != null;
	}
	
    /**
     * True only while processing a fault whose operation context holds an ISRuntimeException as
     * the original exception.
     */
    private boolean isISRuntimeExceptionFault(MessageContext msgContext) {
        if (msgContext.isProcessingFault()) {
            OperationContext oc = msgContext.getOperationContext();
            if (oc != null) {
                Object e = oc.getProperty("$IS.ORIGINAL.EXCEPTION");
                if (e instanceof ISRuntimeException) {
                    return true;
                }
            }
        } 
        return false;
    }
    
    /**
     * With no trigger, nothing is suppressed. With a trigger, suppression needs its redelivery
     * failure action to equal 1.
     */
    private boolean isSuppressISRuntimeExceptionFault(JMSTransportSenderInfo transportInfo) {
        JMSTrigger trigger = transportInfo.getJMSTrigger();
        return (trigger != null) && (trigger.getRedeliveryFailureAction() == 1);
    }
	
	/**
	 * Builds an empty default envelope for the context's SOAP version and returns it as UTF-8
	 * bytes, used as the reply stream when no reply is awaited.
	 */
	private InputStream createEmptyReplyMessage(MessageContext msgContext) throws IOException {
		SOAPFactory fac;
	    if (msgContext.isSOAP11()) {
	        fac = OMAbstractFactory.getSOAP11Factory();
	    } else {
	        fac = OMAbstractFactory.getSOAP12Factory();
	    }
		SOAPEnvelope envelope = fac.getDefaultEnvelope();
		String msg = envelope.toString();
		return new ByteArrayInputStream(msg.getBytes("UTF-8"));
	}
	
    /**
     * Maps an internal status to the code and message stored under the HTTP status properties. 200
     * and 202 take the standard reason phrase, 9001 and 9004 become 900, and 9002 and 9003 become
     * 400; others keep their value. Status 0 matches no case and is stored with an empty message.
     */
    private void populateTransportInfoStatus(MessageContext msgContext, int status) {
    	String statusMessage = "";
        switch(status) {
        case STATUS_OK_200: case STATUS_OK_202:
            statusMessage = HTTPServerUtil.getRecomendedReason(String.valueOf(status));
        	break;
        case STATUS_WRITTEN_TO_CSQ:
        	statusMessage = "Message written to Client Side Queue";
        	break;
        case STATUS_ERROR:
        	statusMessage = "SOAP Fault";
        	break;
        case STATUS_TIMEOUT:
        	statusMessage = "Timeout";
        	break;
        case STATUS_ERROR_PRE_REQUEST:
        	statusMessage = "Error occurred while preparing SOAP request";
        	status = 900;
        	break;
        case STATUS_ERROR_REQUEST:
        	statusMessage = "Error occurred while sending SOAP request";
        	status = 400;
        	break;
        case STATUS_ERROR_REQUEST_RTE:
        	statusMessage = "Error occurred while sending SOAP request: Resource unavailable";
        	status = 400;
        	break;
        case STATUS_ERROR_RESPONSE:
        	statusMessage = "Error occurred while processing SOAP response";
        	status = 900;
        	break;
        }
        msgContext.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, status);
        msgContext.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, statusMessage);
    }

    /**
     * The reply's headers form the top-level map, and the request's headers are nested under
     * WM_RESPONSE_TRANSPORT_HEADERS_MAP. With no reply, the top level holds only that nested
     * entry.
     */
    private void populateTransportInfoHeaders(IDataMessage imessage, Message replyMessage, MessageContext msgContext) {
    	Map<String, Object> headerMap = createResponseHeaders(replyMessage);
    	headerMap.put("WM_RESPONSE_TRANSPORT_HEADERS_MAP", createRequestHeaders(imessage));
    	msgContext.setProperty("TRANSPORT_HEADERS", headerMap);
    }
    
    /**
     * Copies the header map and status already stored on the context into the bean, so it must
     * follow populateTransportInfoStatus. Where only the status was set, the headers are whatever
     * TRANSPORT_HEADERS held before, possibly null.
     */
    private void populateTransportInfoBean(MessageContext msgContext) {
        TransportInfoBean transportInfoBean = (TransportInfoBean) msgContext
                .getProperty("$IS.TRANSPORT.INFO.BEAN");
        if (transportInfoBean != null) {
            Map<?, ?> transportHeadersMap = (Map<?, ?>)msgContext
                    .getProperty("TRANSPORT_HEADERS");
            
            Integer status = (Integer)msgContext.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
            String statusMessage =  (String)msgContext.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE);
            
            transportInfoBean.setTranportInfo(transportHeadersMap, status, statusMessage);
        }
    }

    /**
     * Reads the sent message's JMS header fields as strings and converts the numeric ones, leaving
     * 0 when a field is missing or unparsable. For example, a JMSPriority of "7" becomes 7 and an
     * absent JMSExpiration becomes 0. Message properties follow; only String and Integer values
     * with non-empty names are kept, and they overwrite any header entry of the same name.
     */
    private Map<String, Object> createRequestHeaders(IDataMessage imessage) {

		Map<String, Object> requestHeaders = new LinkedHashMap<String, Object>();
		
		IData headerData = imessage.getHeader();
		IDataCursor ic = headerData.getCursor();

		String jmsCorrelationID = IDataUtil.getString(ic, "JMSCorrelationID");
		String jmsDeliveryMode = IDataUtil.getString(ic, "JMSDeliveryMode");
		String jmsDestination = IDataUtil.getString(ic, "JMSDestination");
		String jmsExperation = IDataUtil.getString(ic, "JMSExpiration");
		String jmsMessageID = IDataUtil.getString(ic, "JMSMessageID");
		String jmsPriority = IDataUtil.getString(ic, "JMSPriority");
		String jmsReplyTo = IDataUtil.getString(ic, "JMSReplyTo");
		String jmsTimeStamp = IDataUtil.getString(ic, "JMSTimestamp");
		String jmsType = IDataUtil.getString(ic, "JMSType");
		
		int jmsDeliveryModeAsInt = 0;
    	long jmsExperationAsLong = 0;
    	int jmsPriorityAsInt = 0;
    	long jmsTimeStampAsLong = 0;
    	
    	try {
    		jmsDeliveryModeAsInt = Integer.valueOf(jmsDeliveryMode);
    	} catch (NumberFormatException e) {
    	}
    	try {
    		jmsExperationAsLong = Long.valueOf(jmsExperation);
    	} catch (NumberFormatException e) {
    	}
    	try {
    		jmsPriorityAsInt = Integer.valueOf(jmsPriority);
    	} catch (NumberFormatException e) {
    	}
    	try {
    		jmsTimeStampAsLong = Long.valueOf(jmsTimeStamp);
    	} catch (NumberFormatException e) {
    	}
    	
    	requestHeaders.put("JMSCorrelationID", jmsCorrelationID);
    	requestHeaders.put("JMSDeliveryMode", jmsDeliveryModeAsInt);
    	requestHeaders.put("JMSDestination", jmsDestination);
    	requestHeaders.put("JMSExpiration", jmsExperationAsLong);
    	requestHeaders.put("JMSMessageID", jmsMessageID);
    	requestHeaders.put("JMSPriority", jmsPriorityAsInt);
    	requestHeaders.put("JMSReplyTo", jmsReplyTo);
    	requestHeaders.put("JMSTimestamp", jmsTimeStampAsLong);
    	requestHeaders.put("JMSType", jmsType);
    	
		IData newProperties = imessage.getProperties();
		ic = newProperties.getCursor();
		if (ic.first()) {
			do {
				String propertyName = ic.getKey();
				Object propertyValue =  ic.getValue();
				if (propertyName != null && propertyName.length() > 0) {
					if (propertyValue instanceof String) {
						requestHeaders.put(propertyName, (String)propertyValue);
					} else if (propertyValue instanceof Integer) {
						requestHeaders.put(propertyName, (Integer)propertyValue);
					}
				}
			 } while (ic.next());
		 }
		return requestHeaders;
    	
    }
    
    /**
     * Returns an empty map for a null reply. Destination and reply-to are stored through
     * String.valueOf, so an absent one appears as "null", and every property is read as a string.
     * A JMSException stops the filling and keeps what was gathered so far.
     */
    private Map<String, Object> createResponseHeaders(Message replyMessage) {

		Map<String, Object> responseHeaders = new LinkedHashMap<String, Object>();
    	if (replyMessage != null) {
    		try {
	    			responseHeaders.put("JMSCorrelationID", replyMessage.getJMSCorrelationID());
	    			responseHeaders.put("JMSDeliveryMode", replyMessage.getJMSDeliveryMode());
	    			responseHeaders.put("JMSDestination", String.valueOf(replyMessage.getJMSDestination()));
	    			responseHeaders.put("JMSExpiration", replyMessage.getJMSExpiration());
	    			responseHeaders.put("JMSMessageID", replyMessage.getJMSMessageID());
	    			responseHeaders.put("JMSPriority", replyMessage.getJMSPriority());
	    			responseHeaders.put("JMSReplyTo", String.valueOf(replyMessage.getJMSReplyTo()));
	    			responseHeaders.put("JMSTimestamp", replyMessage.getJMSTimestamp());
	    			responseHeaders.put("JMSType", replyMessage.getJMSType());
	    			
	    			Enumeration<String> e = replyMessage.getPropertyNames();
	    			if (e != null) {
	    				while (e.hasMoreElements()) {
							String key = e.nextElement();
							 if (key != null && key.length() > 0) {
								 responseHeaders.put(key, replyMessage.getStringProperty(key));
							 }
						}
	    			}
	    			
    		} catch (JMSException e) {
    		}
    	}
    	return responseHeaders;
    }

	/**
	 * The body is the envelope text when the runtime jms.messageType, defaulting to
	 * DEFAULT_MESSAGE_TYPE, is "TextMessage" or when the transport info asks for text replies;
	 * otherwise it is SOAP-formatted bytes. Any failure while building the body or headers records
	 * status 9002 and becomes an UNABLE_TO_CREATE_SOAPJMS fault.
	 */
	private IDataMessage createMessage(DirectProducer sender, MessageContext msgContext,
			OMOutputFormat format, JMSTransportSenderInfo transportInfo, TransportHeader header)
			throws AxisFault {
		IDataMessage message = new IDataMessage();
		boolean sendAsText;
		sendAsText = "TextMessage".equals(header.getRuntimeString(DEFAULT_MESSAGE_TYPE,"jms.messageType"));

		try {
			if (sendAsText || transportInfo.isReplyAsText()) {
				message.setBody(createTextMessageBody(msgContext, format));
			} else {
				message.setBody(createBytesMessageBody(msgContext, format));
			}
			populateMessageHeader(message, msgContext, format, transportInfo, header);
			return message;
		} catch (Exception e) {
			populateTransportInfoStatus(msgContext, STATUS_ERROR_REQUEST);
			populateTransportInfoBean(msgContext);
			throw AxisFaultBuilder.makeFault(e, WebServiceStackExceptionBundle.UNABLE_TO_CREATE_SOAPJMS, e.toString());
		}
	}
	
	/**
	 * Sets the MTOM, SwA and REST flags on the context and copies the SOAP version, optimisation,
	 * SwA and charset into a new format. A mimeBoundary property on the context sets the format's
	 * boundary.
	 */
	private OMOutputFormat createOutputFormat(MessageContext msgContext) {
		OMOutputFormat format = new OMOutputFormat();
		msgContext.setDoingMTOM(TransportUtils.doWriteMTOM(msgContext));
		msgContext.setDoingSwA(TransportUtils.doWriteSwA(msgContext));
		msgContext.setDoingREST(TransportUtils.isDoingREST(msgContext));
		
		format.setSOAP11(msgContext.isSOAP11());
		format.setDoOptimize(msgContext.isDoingMTOM());
        format.setDoingSWA(msgContext.isDoingSwA());
        format.setCharSetEncoding(TransportUtils.getCharSetEncoding(msgContext));
        Object mimeBoundaryProperty = msgContext.getProperty("mimeBoundary");
        if (mimeBoundaryProperty != null) {
            format.setMimeBoundary((String)mimeBoundaryProperty);
        }
        
        	
        return format;
	}

	/**
	 * Creates a Producer based on the given transport info.
	 * 
	 * If a JMS connection alias is set, a reply producer (when a reply
	 * correlation ID is present) or a native producer is created. Otherwise a
	 * JNDI-based producer is created, which requires the following properties:
	 * <ul>
	 * <li>jndiConnectionFactoryName: name of ConnectionFactory to look up in
	 * provided initialContext</li>
	 * <li>jndiProperties: properties (e.g. providerURL, initialContextFactory,
	 * etc) to be used take initialContext</li>
	 * <li>destinationName: name of destination to look up in provided
	 * initialContext</li>
	 * </ul>
	 */
	private DirectProducer createProducer(MessageContext msgContext, JMSTransportSenderInfo info) throws AxisFault {
		DirectProducer producer = null;
		
		String jmsConnectionAliasName = info.getJmsConnectionAliasName();
		String destinationName = info.getDestinationName();
		
		try {
			// A non-empty connection alias selects the reply or native path. That path needs
			// either a Destination object or a destination name, otherwise the configuration
			// counts as missing.
			if (jmsConnectionAliasName != null && jmsConnectionAliasName.length() > 0) {
				Destination destination = info.getDestination();
				if (destination == null && destinationName == null) {
					throw AxisFaultBuilder.makeFault(WebServiceStackExceptionBundle.UNABLE_TO_SEND_MISSING_CONFIGURATION, "Destination or destination name");
				}
				try {
					// A reply correlation ID marks an inbound request being answered, and the
					// reply producer is built from the Destination object.
					if (info.getReplyToCorrelationID() != null) {
						// Sending inbound SOAPJMS reply
						if (destination != null)
							producer = new DirectProducerReplyImpl(jmsConnectionAliasName, destination);
					} else {
						int destType = 0;

						// 1 selects a topic destination
						if ("topic".equals(info.getLookupVariant()))
							destType = 1;
						producer = new DirectProducerNativeImpl(jmsConnectionAliasName, destinationName, destType, info.getUseCSQ());
					}
				} catch (Exception e) {
					// Producer construction errors are flattened into an AxisFault, so the outer
					// handler records status 9001 for them as well.
					throw new AxisFault(e.toString());
				}
			} else {
				String jndiConnectionFactoryName = info.getJndiConnectionFactoryName();
				Properties jndiProperties = info.getJndiProperties();

				if (jndiConnectionFactoryName == null
						|| jndiConnectionFactoryName.length() < 1) {
					throw AxisFaultBuilder.makeFault(WebServiceStackExceptionBundle.UNABLE_TO_SEND_MISSING_CONFIGURATION, "jndiConnectionFactoryName");
				}
				if (jndiProperties == null || jndiProperties.isEmpty()) {
					throw AxisFaultBuilder.makeFault(WebServiceStackExceptionBundle.UNABLE_TO_SEND_MISSING_CONFIGURATION, "jndiProperties");
				}
				if (destinationName == null || destinationName.length() < 1) {
					throw AxisFaultBuilder.makeFault(WebServiceStackExceptionBundle.UNABLE_TO_SEND_MISSING_CONFIGURATION, "destinationName");
				}
				try {
					producer = new DirectProducerJNDIImpl(destinationName,
							jndiProperties, jndiConnectionFactoryName);
				} catch (Exception e) {
					throw new AxisFault(e.toString());
				}
			}
			return producer;
		} catch (AxisFault af) {
			populateTransportInfoStatus(msgContext, STATUS_ERROR_PRE_REQUEST);
			populateTransportInfoBean(msgContext);
			throw af;
		}
	}

	/**
	 * The target comes from TransportURL, or else from a To address that is neither anonymous nor
	 * none. With a target, a server-side context reuses its stored OutTransportInfo, and a client
	 * builds new info from the target, refined by a JMS binder and a consumer endpoint when found.
	 * Without a target, a server-side context must have stored info. Afterwards the WSC_TIMEOUT
	 * option and any jms.header map adjust the wait time, delivery mode, priority, time to live
	 * and JMS type.
	 */
	private JMSTransportSenderInfo findJMSTransportInfo(MessageContext msgContext) throws AxisFault {
		JMSTransportSenderInfo transportInfo = null;
		String targetAddress = null;
		targetAddress = (String) msgContext.getProperty("TransportURL");
		if (targetAddress == null) {
			if (msgContext.getTo() != null && !msgContext.getTo().hasAnonymousAddress() &&
				!msgContext.getTo().hasNoneAddress()) {
				targetAddress = msgContext.getTo().getAddress();
			}
		}
		if ((targetAddress != null) && (targetAddress.length() >= 1)) {
			Object o = msgContext
					.getProperty("OutTransportInfo");
			if (msgContext.isServerSide() && (o != null) && (o instanceof JMSTransportSenderInfo)) {
				transportInfo = (JMSTransportSenderInfo)o;
			} else {
		    	WSEndpoint.JMSEndpointInfo jmsInfo = null;
		    	WSBinder binder = WSStackUtils.getWSBinder(new WSStackUtils.PropertyAccessor(msgContext));
		    	if ((binder != null) && "JMS".equalsIgnoreCase(binder.getTransportType())) {
			    	// An explicit endpoint alias on the context wins over the binder's port alias.
			    	// A blank alias falls back to the binder's.
			    	String alias = (String)msgContext.getProperty("$IS.ENDPOINT.ALIAS.NAME");
		    		if (Strings.isBlank(alias))
		    			alias = binder.getPortAlias();
			    	if ((alias != null) && (alias.length() > 0)) {
				        WSEndpoint endpoint = 
				        	WSEndpointManager.current().getEndpoint(alias, WSEndpoint.CONSUMER, WSEndpoint.TransportInfo.TransportType.JMS);
				        if (endpoint != null) {
					        jmsInfo = endpoint.getJMSEndpointInfo();
				        }
			    	}
		    	}
				
				try {
					// The constructor is chosen by how much is known: the target only, the target
					// plus a binder, or both plus the endpoint's JMS settings.
					if (binder == null) {
						transportInfo = new JMSTransportSenderInfo(targetAddress);
					} else if (jmsInfo == null) {
						transportInfo = new JMSTransportSenderInfo(binder, targetAddress);
					} else {
						transportInfo = new JMSTransportSenderInfo(jmsInfo, binder, targetAddress);
					}
				} catch (Exception e) {
					populateTransportInfoStatus(msgContext, STATUS_ERROR_REQUEST);
					populateTransportInfoBean(msgContext);
					throw AxisFaultBuilder.makeFault(e);
				}
       		}
		} else if (msgContext.isServerSide()) {
			Object o = msgContext.getProperty("OutTransportInfo");
			if (o != null && o instanceof JMSTransportSenderInfo) {
				transportInfo = (JMSTransportSenderInfo)o;
			} else {
				populateTransportInfoStatus(msgContext, STATUS_ERROR_REQUEST);
				populateTransportInfoBean(msgContext);
				throw AxisFaultBuilder.makeFault(WebServiceStackExceptionBundle.UNABLE_TO_SEND_MISSING_CONFIGURATION, "JMSTransportSenderInfo");
			}
		}
		//apply properties set in transport metadata to TransportSenderInfo
		
		String wscTimeout = (String)msgContext.getOptions().getProperty("WSC_TIMEOUT");
		transportInfo.setWaitTime(String.valueOf(wscTimeout));
		
    	/*  Obtain additional JMS header settings from the msgContext. */
		try {
			// The whole block is best-effort. A map of the wrong type or any other error is
			// ignored, and settings already applied are kept.
			Map<String, String> headerMap = (Map<String, String>)msgContext.getProperty("jms.header");
			if (headerMap != null) {
				String deliveryMode = headerMap.get("deliveryMode");
				String priority = headerMap.get("priority");
				String timeToLive = headerMap.get("timeToLive");
				String JMSType  = headerMap.get("JMSType");

				// NON_PERSISTENT in any case, or "1", gives non-persistent delivery. Any other
				// non-empty value gives PERSISTENT.
				if (deliveryMode != null && deliveryMode.length() > 0) {
					if (deliveryMode.equalsIgnoreCase("NON_PERSISTENT") || deliveryMode.equals("1")) {
						transportInfo.setDeliveryMode("NON_PERSISTENT");
						
					} else {
						transportInfo.setDeliveryMode("PERSISTENT");
					}
				}
				// A priority outside 0 to 9, or one that does not parse, falls back to 4. For
				// example, "12" becomes 4 and "7" stays 7.
				if (priority != null && priority.length() > 0) {
					int priorityInt = 4;
					try {
						priorityInt = Integer.parseInt(priority);
						if (priorityInt < 0 || priorityInt > 9) {
							priorityInt = 4;
						}
					} catch (Exception e) {
					}
					transportInfo.setPriority(String.valueOf(priorityInt));
				}
				// A negative time to live is clamped to 0, and unparsable text also yields 0. For
				// example, "-5" is stored as "0".
				if (timeToLive != null && timeToLive.length() > 0) {
					int timeToLiveInt = 0;
					try {
						timeToLiveInt = Integer.parseInt(timeToLive);
						if (timeToLiveInt < 0) {
							timeToLiveInt = 0;
						}
					} catch (Exception e) {
					}
					transportInfo.setTimeToLive(String.valueOf(timeToLiveInt));
				}
				if (JMSType != null && JMSType.length() > 0) {
					transportInfo.setJmsType(JMSType);
				}
			}
		} catch (Throwable ignore) {
		}
		return transportInfo;
	}

	/**
	 * Builds the URI used for the SOAPJMS_requestURI property. Any failure becomes an AxisFault
	 * carrying the exception text.
	 */
	private String findURIForHeader(JMSTransportSenderInfo transportInfo)
			throws AxisFault {
		try {
			return transportInfo.getURI(false, false, false, false, false, true);
		} catch (Exception ex) {
			throw new AxisFault(ex.toString());
		}
	}

	/**
	 * Reads the operation's MEP. A missing operation context (caught as an exception) or an empty
	 * value gives out-only.
	 */
	private String findMEPType(MessageContext msgContext) {
		String mepURI = null;
		try {
			mepURI = msgContext.getOperationContext().getAxisOperation()
					.getMessageExchangePattern();
		} catch (Exception ignore) {
		}
		if ((mepURI == null) || (mepURI.length() < 1)) {
			mepURI = "http://www.w3.org/ns/wsdl/out-only";
		}
		return mepURI;
	}

	/**
	 * Serialises the envelope with toString and stores the text under the key "string" of a new
	 * IData body.
	 */
	private IData createTextMessageBody(MessageContext msgContext, OMOutputFormat format)
			throws AxisFault {
		OMElement msgElement = msgContext.getEnvelope();
		String text = msgElement.toString();

		IData body = IDataFactory.create();
		IDataCursor ic = body.getCursor();
    	IDataUtil.put(ic, "string", text);
    	ic.destroy();
		return body;
	}

	/**
	 * Axis2's SOAPMessageFormatter applies the format's MTOM, SwA and charset settings when
	 * producing the bytes, which are stored under the key "bytes".
	 */
	private IData createBytesMessageBody(MessageContext msgContext, OMOutputFormat format)
			throws AxisFault {

		SOAPMessageFormatter f = new SOAPMessageFormatter();
		byte[] bytes = f.getBytes(msgContext, format);

		IData body = IDataFactory.create();
		IDataCursor ic = body.getCursor();
    	IDataUtil.put(ic, "bytes", bytes);
    	ic.destroy();
		return body;
	}

	/**
	 * Builds two IData maps, JMS header fields and message properties, and attaches them to the
	 * message. Client requests take URI, action, target and content type from the transport info
	 * and context. Server replies set URI, binding version and content type, plus isFault, the
	 * reply correlation ID and, for a non-anonymous To, action and target. Custom entries,
	 * JMSType, correlation ID, delivery mode, priority and time to live are then added for both.
	 */
	private void populateMessageHeader(IDataMessage message,
			MessageContext msgContext, OMOutputFormat format, JMSTransportSenderInfo transportInfo, TransportHeader header)
			throws JMSException, AxisFault {

		String bindingVersion = "1.0";
		String soapAction = null;
		String targetService = null;
		String contentType = null;
		
		String requestURI = findURIForHeader(transportInfo);
		
		IData properties = IDataFactory.create();
		IData headers = IDataFactory.create();
		IDataCursor propertiesCr = properties.getCursor();
		IDataCursor headersCr = headers.getCursor();
		
		// A null URI aborts with a missing-configuration fault before any property is set.
		if (requestURI == null) {
			throw AxisFaultBuilder.makeFault(WebServiceStackExceptionBundle.UNABLE_TO_SEND_MISSING_CONFIGURATION, "requestURI");
		}

		if (!msgContext.isServerSide()) {
			if ((transportInfo.getTarget() != null) && (transportInfo.getTarget().length() > 0))
				targetService = transportInfo.getTarget();

			soapAction = transportInfo.getSoapAction();
			// The transport info's SOAP action takes precedence; an empty one falls back to
			// findSOAPAction.
			if ((soapAction == null) || (soapAction.length() < 1)) {
				soapAction = findSOAPAction(msgContext);
			}

			contentType = new SOAPMessageFormatter().getContentType(msgContext, format, soapAction);
			if (contentType == null) {
				throw AxisFaultBuilder.makeFault(WebServiceStackExceptionBundle.UNABLE_TO_SEND_MISSING_CONFIGURATION, "contentType");
			}
			IDataUtil.put(propertiesCr, "SOAPJMS_requestURI", header.getHeaderString(requestURI, "SOAPJMS_requestURI"));
			IDataUtil.put(propertiesCr, "SOAPJMS_bindingVersion", header.getHeaderString(bindingVersion,"SOAPJMS_bindingVersion"));
			IDataUtil.put(propertiesCr, "SOAPJMS_soapAction", header.getHeaderString(soapAction, "SOAPJMS_soapAction"));
			IDataUtil.put(propertiesCr, "SOAPJMS_targetService", header.getHeaderString(targetService, "SOAPJMS_targetService"));
			IDataUtil.put(propertiesCr, "SOAPJMS_contentType", header.getHeaderString(contentType, "SOAPJMS_contentType"));
			
		} else {
			contentType = new SOAPMessageFormatter().getContentType(msgContext, format, null);
			if (contentType == null) {
				throw new AxisFault(
					"Unable to set message header. Missing required input: contentType");
			}
			IDataUtil.put(propertiesCr, "SOAPJMS_requestURI", requestURI);
			IDataUtil.put(propertiesCr, "SOAPJMS_bindingVersion", bindingVersion);
			IDataUtil.put(propertiesCr, "SOAPJMS_contentType", contentType);
      
			if (msgContext.isProcessingFault()) {
				IDataUtil.put(propertiesCr, "SOAPJMS_isFault", "1");
			}
			// The reply correlation ID lets the requester match this reply. A JMSCorrelationID
			// from the transport header, set further down, overwrites it.
			if (transportInfo.getReplyToCorrelationID() != null) {
				IDataUtil.put(headersCr, "JMSCorrelationID", transportInfo.getReplyToCorrelationID());
			}
			if (msgContext.getTo() != null) {
				if (!msgContext.getTo().hasAnonymousAddress()) {
					IDataUtil.put(propertiesCr, "SOAPJMS_soapAction", header.getHeaderString(msgContext.getSoapAction(), "SOAPJMS_soapAction"));
					IDataUtil.put(propertiesCr, "SOAPJMS_targetService", transportInfo.getTarget());
				}
			}
		}

		// Append custom headers
		Iterator<Map.Entry<String, Object>> it = header.getCustomIterator();
		if (it != null) {
			while (it.hasNext()) {
				Map.Entry<String, Object> entry = it.next();
				String key = entry.getKey();
				Object value = entry.getValue();
				// JMSXGroupSeq must be an integer property: a numeric string is converted, an
				// Integer is kept, and anything else, or null, is dropped. Every other custom
				// entry is copied as-is.
				if ("JMSXGroupSeq".equals(key)) {
					if (value != null) {
						if(value instanceof String) {
							try {
								IDataUtil.put(propertiesCr, key, Integer.valueOf((String)value));
							} catch (NumberFormatException e) {
								// ignore any invalid values for JMSXGroupSeq header field
							}
						} else if(value instanceof Integer) {
							IDataUtil.put(propertiesCr, key, value);
						}
					}
				} else {
					IDataUtil.put(propertiesCr, key, value);
				}
			}
		}
		String jmsType = header.getHeaderString(transportInfo.getJmsType(), "JMSType");
		String correlationID = header.getHeaderString("JMSCorrelationID");
		if ((correlationID != null) && (correlationID.length() > 0)) {
			IDataUtil.put(headersCr, "JMSCorrelationID", correlationID);
		}
		if ((jmsType != null) && (jmsType.length() > 0)) {
			IDataUtil.put(headersCr, "JMSType", jmsType);
		}

		// The jms.deliveryMode runtime value overrides the transport info. Exactly NON_PERSISTENT
		// or "1" maps to header value "1"; anything else, null included, maps to "2".
		String deliveryMode = header.getRuntimeString(transportInfo.getDeliveryMode(), "jms.deliveryMode");

	    if (deliveryMode != null && (deliveryMode.equals("NON_PERSISTENT") || deliveryMode.equals("1"))) {
	        deliveryMode = "1";        
	    } else {
	        deliveryMode = "2";        
	    }
		// Same 0 to 9 rule as in findJMSTransportInfo: a missing, unparsable or out-of-range
		// priority becomes 4.
		String priority = header.getRuntimeString(transportInfo.getPriority(), "jms.priority");
		int priorityInt = 4;
		if (priority != null) {
			try {
				priorityInt = Integer.parseInt(priority);
				if (priorityInt < 0 || priorityInt > 9) {
					priorityInt = 4;
				}
			} catch (Exception e) {
			}
		}
		priority = String.valueOf(priorityInt);
		// Time to live is parsed as a long here. Negative or unparsable values become 0, so for
		// example "abc" is sent as "0".
		String timeToLive = header.getRuntimeString(transportInfo.getTimeToLive(), "jms.timeToLive");
		long timeToLiveLong = 0;
		if (timeToLive != null) {
			try {
				timeToLiveLong = Long.parseLong(timeToLive);
				if (timeToLiveLong < 0) {
					timeToLiveLong = 0;
				}
			} catch (Exception e) {
			}
		}
		timeToLive = String.valueOf(timeToLiveLong);
		IDataUtil.put(headersCr, "deliveryMode", deliveryMode);
		IDataUtil.put(headersCr, "priority", priority);
		IDataUtil.put(headersCr, "timeToLive", timeToLive);

		// The cursors are released before the maps are attached to the message.
		headersCr.destroy();
		propertiesCr.destroy();
		
		message.setHeader(headers);
		message.setProperties(properties);
	}

	/**
	 * No per-message, initialisation or shutdown work is done here, since each invoke creates and
	 * closes its own producer.
	 */
	public void cleanup(MessageContext msgContext) throws AxisFault {
	}

	public void init(ConfigurationContext confContext,
			TransportOutDescription transportOut) throws AxisFault {
	}

	public void stop() {
	}

	/**
	 * With OmitSOAP12Action explicitly true on the transport and a SOAP 1.2 message, the action is
	 * a quoted empty string. Otherwise, unless disableSoapAction is explicitly true, the context's
	 * action is used, falling back to the operation's. A SOAP 1.1 message still left with null
	 * gets the quoted empty string; SOAP 1.2 may return null.
	 */
	private String findSOAPAction(MessageContext messageContext) {
		// determine the SOAP action
		String soapActionString = null;
		Parameter parameter = messageContext.getTransportOut()
				.getParameter("OmitSOAP12Action");
		if (parameter != null && JavaUtils.isTrueExplicitly(parameter.getValue())
				&& !messageContext.isSOAP11()) {
			soapActionString = "\"\"";
		} else {
			Object disableSoapAction = messageContext.getOptions().getProperty(
					"disableSoapAction");
			if (!JavaUtils.isTrueExplicitly(disableSoapAction)) {
				soapActionString = messageContext.getSoapAction();
				if ((soapActionString == null) || soapActionString.length() == 0) {
					soapActionString = messageContext.getAxisOperation().getSoapAction();
				}
			}
			if (soapActionString == null && messageContext.isSOAP11()) {
				soapActionString = "\"\"";
			}
		}
		return soapActionString;
	}

	/**
	 * Merges header-like settings from three sources into one map, later sources overwriting
	 * earlier ones of the same name: HTTP_HEADERS Header objects, then server-side user-defined
	 * response fields, then the jms.properties map. The names are then sorted into runtime
	 * settings (jms.*), JMS header overrides (JMSType and JMSCorrelationID) and custom message
	 * properties.
	 */
	private class TransportHeader {
		private HashMap<String, String> headerMap;
		private HashMap<String, Object> customMap;
		private HashMap<String, String> runtimeMap;

		/**
		 * Only the exact spelling "Content-type" is removed from the custom entries, since the
		 * content type travels as SOAPJMS_contentType. _debug is refreshed from jms.debug only
		 * when at least one entry was collected.
		 */
		private TransportHeader(MessageContext msgContext) throws AxisFault {

			HashMap<String, Object> consolidatedMap = new HashMap<String, Object>();
			
			Object listObj = msgContext.getProperty("HTTP_HEADERS");
			if (listObj != null && listObj instanceof List) {
				List<?> headers = (List<?>)listObj;
				for (Iterator<?> it=headers.iterator(); it.hasNext();) {
					Object headerObj = it.next();
					if (headerObj instanceof Header) {
						Header h = (Header)headerObj;
						String name = h.getName();
						String value = h.getValue();
						if (name != null && value != null)
							consolidatedMap.put(name, value);
					}
				}
			}

			// For inbound SOAPJMS/JMS request with User Defined Response Fields, 
			// get the User Defined Response Fields from the protocolInfo object.
			if (msgContext.isServerSide()) {
				Map<String, Object> userDefinedHeaders = null;
				InvokeState is = InvokeState.getCurrentState();
				if (is != null) {
					ProtocolInfoIf pi = is.getProtocolInfoIf();
					if (pi instanceof JMSProtocolInfoIf) {
						userDefinedHeaders = ((JMSProtocolInfoIf) pi).getResponseFields();
					}
				}
				if (userDefinedHeaders != null) {
					// Append the User Defined Response Fields to the consolidated headers
					Set<Map.Entry<String, Object>> userDefinedSet = userDefinedHeaders.entrySet();
					for (Iterator<Map.Entry<String, Object>> it = userDefinedSet.iterator(); it.hasNext();) {
						Map.Entry<String, Object> userDefinedEntry = it.next();
						if (userDefinedEntry != null) {
							String name = userDefinedEntry.getKey();
							Object value = userDefinedEntry.getValue();
							// Only String values are taken from the response fields; other types
							// are skipped.
							if (name != null && value != null && value instanceof String) {
								consolidatedMap.put(name, (String)value);
							}
						}
					}
				}
			}

			/*
			 * Obtain additional JMS properties from the msgContext.
			 */
			try {
				// Any problem reading jms.properties, such as a wrong type or a non-String key, is
				// ignored, and the entries merged before it are kept.
				Map<?, ?> propertiesMap = (Map<?, ?>)msgContext.getProperty("jms.properties");
				if (propertiesMap != null && !propertiesMap.isEmpty()) {
					for (Iterator<?> it = propertiesMap.entrySet().iterator(); it.hasNext();) {
						Map.Entry<?, ?> entry = (Map.Entry<?, ?>)it.next();
						consolidatedMap.put((String)entry.getKey(), entry.getValue());
					}
				}
			} catch (Throwable ignore) {
			}
			
			// The maps are created even when nothing was collected, so the getters below see empty
			// maps rather than null.
			headerMap = new HashMap<String, String>();
			customMap = new HashMap<String, Object>();
			runtimeMap = new HashMap<String, String>();

			if (consolidatedMap != null && !consolidatedMap.isEmpty()) {
				for (Iterator<?> it=consolidatedMap.entrySet().iterator(); it.hasNext();) {
					Map.Entry<?, ?> entry = (Map.Entry<?, ?>)it.next();
					String name = (String)entry.getKey();
					Object value = entry.getValue();
					if (name != null && name.length() > 0) {
						// The order of tests matters: "jms." is matched case-sensitively first,
						// then the JMS_ and JMS prefixes ignoring case. For example, "jms_foo" and
						// "JMSXGroupSeq" become custom properties, while "JMSPriority" records
						// status 9001 and raises INVALID_JMS_HEADER.
						if (name.startsWith("jms.")) {
							runtimeMap.put(name, value.toString() );
						} else if (name.toUpperCase().startsWith("JMS_")) {
							customMap.put(name, value);
						} else if (name.toUpperCase().startsWith("JMS")) {
							if (name.equals("JMSType") || name.equals("JMSCorrelationID")) {
								headerMap.put(name, value.toString());
							} else if (name.equals("JMSXGroupID") ||
									name.equals("JMSXGroupSeq")) {
								customMap.put(name, value);
							} else {
								populateTransportInfoStatus(msgContext, STATUS_ERROR_PRE_REQUEST);
								populateTransportInfoBean(msgContext);
								throw AxisFaultBuilder.makeFault(WebServiceStackExceptionBundle.INVALID_JMS_HEADER, name);
							}
						} else {
							customMap.put(name, value);
						}
					}
				}
				// don't send content-type as a message property
				if (customMap != null)
			         customMap.remove("Content-type");
			
			// the jms.debug runtime setting overrides the configured default
			_debug = getRuntimeBoolean(DEBUG, "jms.debug");
			}
		}

		/**
		 * Returns null rather than an empty iterator when there are no custom entries;
		 * populateMessageHeader checks for that.
		 */
		Iterator<Map.Entry<String, Object>> getCustomIterator() {
			if (customMap != null && !customMap.isEmpty()) {
				return customMap.entrySet().iterator();
			}
			return null;
		}

		/**
		 * An empty string counts as unset and returns the default. headerMap can only hold JMSType
		 * and JMSCorrelationID, so any other key always returns the default.
		 */
		String getHeaderString(String defaultValue, String key) {
			if (headerMap != null) {
				String v = headerMap.get(key);
				if (v != null && v.length() > 0)
					return v;
			}
			return defaultValue;
		}

		String getHeaderString(String key) {
			if (headerMap != null) {
				String v = headerMap.get(key);
				if (v != null && v.length() > 0)
					return v;
			}
			return null;
		}

		/**
		 * Only "true" or "false", in any case, are honoured; "yes" or "1", for example, fall back
		 * to the default.
		 */
		boolean getRuntimeBoolean(boolean defaultValue, String key) {
			if (runtimeMap != null) {
				String v = runtimeMap.get(key);
				if (v != null) {
				    if (v.equalsIgnoreCase("true"))
				    	return true;
				    else if (v.equalsIgnoreCase("false"))
				    	return false;
				}
			}
			return defaultValue;
		}

		/**
		 * Empty runtime values count as unset and return the default.
		 */
		String getRuntimeString(String defaultValue, String key) {
			if (runtimeMap != null) {
				String v = runtimeMap.get(key);
				if (v != null && v.length() > 0)
					return v;
			}
			return defaultValue;
		}
	}
}
