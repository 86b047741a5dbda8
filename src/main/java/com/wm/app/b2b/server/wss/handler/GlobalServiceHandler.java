package com.wm.app.b2b.server.wss.handler;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.jaxrpc.HandlerChain;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.soap.handler.AbstractContextServices;
import com.wm.app.b2b.server.soap.handler.MessageContextType;
import com.wm.app.b2b.server.wss.WSStackUtils;
import com.wm.app.b2b.server.wss.addressing.ISAddressingHelper;
import com.wm.app.b2b.server.wss.rm.ISReliableMessagingHelper;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSOperation;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.axiom.soap.RolePlayer;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.handlers.AbstractHandler;

/**
 * GlobalServiceHandler is an Axis2 handler that executes Webservices Handlers
 * chain. For the client side, Handlers get invoked twice. One for service
 * invocation http request from client and other for response from Provider.
 * 
 * Similarly for server side, Handlers get invoked twice. One for request from
 * client invocation http request from client and other for response from
 * Provider.
 * 
 * Server side Handler:
 * 
 * In server side first time, when request from client is received by server,
 * flow is IN. When service invocation is complete it needs to be sent back to
 * client and therefore, flow is OUT.
 * 
 * Server side behaviour:
 * 
 * 1. When flow is IN, HandlerChain.handleRequest() <- Until this point,
 * interceptors are used 2. When flow is OUT, HandlerChain.handleResponse()
 * 
 * NOTE: A to B message is considered client side in web services terminology
 * and B side to A is considered server.
 * 
 * 
 * Client Side:
 * 
 * 1. For the service which is initiated from IS, handlers are executed at FaultOut and
 * ResponseOut. Flow values FO=4 and RO=2 are recognized for both one way and request response
 * calls.
 * 
 * 2. Handlers are executed at FaultIn and ResponseIn for the callback that are coming from Provider. 
 * Flow values FI=3 and RI=1 are recognized for one way, request response calls and also for the
 * calls that are coming asynchronously to the callback service that is invoked from IS and running
 * in IS.
 * 
 * 3. Handlers are executed at FaultIn and ResponseIn for the incoming calls. Flow values FI=3 and RI=1
 * are recognized for this.
 * 
 * Below table has a overview about what flow values excpect from handlers
 * 
 * Call	                               Handler Execution Flow
 ---------------------------------------------------------------
 one-way call                           RO
 twoway call                            RO,FI or RO,RI
 
 call back call for one way             RI
 call back call for two way             FI or RI
 
 incoming one way call                  RI
 incoming two way call                  FI or RI
 *
 */

public class GlobalServiceHandler extends AbstractHandler {

	/**
	 * Always returns CONTINUE unless the chain failed, in which case the AxisFault propagates and
	 * stops the Axis2 pipeline.
	 */
	@Override
	public InvocationResponse invoke(MessageContext msgContext) throws AxisFault {
		//Note: Axis2 has special handling for processing reliable messaging case and 
		//		so to prevent handlers are been executed twice skip executing handlers here
		if (ISReliableMessagingHelper.isReliableMessagingOpertaion(msgContext))
			return InvocationResponse.CONTINUE;
		
		try {
			executeHandlers(msgContext);
		} catch (AxisFault af) {
			//mark the fault as an application fault on the server side
			if (msgContext.isServerSide()) {
				// On the server side the fault is typed as an application fault and stored under
				// "applicationFault" before being rethrown, so later server processing can find
				// it.
				af.setFaultType(1);
				msgContext.setProperty("applicationFault", af);
			}
			throw af;
		}
		return InvocationResponse.CONTINUE;
	}
	
	/**
	 * Runs the configured handler chain for the current flow. Returns without doing anything when
	 * the module is not engaged or the descriptor, binder or operation cannot be resolved.
	 */
	public static void executeHandlers(MessageContext msgContext) throws AxisFault {
		if (!msgContext.isEngaged(GlobalServiceHandlerModule.moduleName))
			return;
		
		WSStackUtils.PropertyAccessor accessor = new WSStackUtils.PropertyAccessor(msgContext);
		NSWSDescriptor wsd = WSStackUtils.getNSWSDescriptor(accessor);
		WSBinder binder = WSStackUtils.getWSBinder(accessor);
		WSOperation operation = WSStackUtils.getWSOperation(accessor);
		if (wsd == null || binder == null || operation == null) {
			return;
		}
		int flow = msgContext.getFLOW();
		
		// Must run before the chain is built or used, because it populates the invocation
		// properties and ensures a "servicePipeline" IData exists in the context.
		initializeContext(msgContext);
		
		// Direction comes from the descriptor, not the flow: an inbound descriptor means IS is the
		// provider, otherwise IS is the consumer.
		boolean server = wsd.isInbound();
		
		HandlerChain handlerChain = null;
		
		//get cached HandlerChain otherwise create new
		handlerChain = (HandlerChain) msgContext.getProperty("$IS.Handler.Chain");
		
		SOAPEnvelope envelope = msgContext.getEnvelope();
		// A chain cached under "$IS.Handler.Chain" by an earlier flow of the same exchange is
		// reused, so request and response handlers share one chain instance.
		if (handlerChain == null) {
			
			//handler chain is null: for a provider ws, nothing is executed on the outbound flows
			if (server && (flow == MessageContext.OUT_FAULT_FLOW || flow == MessageContext.OUT_FLOW))
				return;
			
			//Do not execute handlers for a consumer if the flow is 'IN' 
			//and flow is not for handling asynchronous response (that is coming in to service running in IS)
			//when service is called from IS with MEP as two-way/one-way
			boolean isHandlingAsynchronousResponse = ISAddressingHelper.isHandlingAsynchronousResponse(msgContext);
			// A consumer only creates a chain on IN flows when handling an asynchronous response;
			// otherwise the chain must already exist from the outbound request.
			if (!server && !isHandlingAsynchronousResponse && (flow == MessageContext.IN_FAULT_FLOW  || flow == MessageContext.IN_FLOW))
				return;
			
			handlerChain = new HandlerChain(wsd, isHandlingAsynchronousResponse);
			try {
				AbstractContextServices.getContextService(MessageContextType.AXIS2_MESSAGE_CONTEXT)
					.setProperty(msgContext, "$IS.Handler.Chain", handlerChain);
			} catch (ServiceException se) {
				// The fault code follows the side: Receiver when IS is the provider, Sender when
				// IS is the consumer.
				if (wsd.isInbound())
					throw new AxisFault(envelope.getVersion().getReceiverFaultCode(), se.getLocalizedMessage(), se);
				else
					throw new AxisFault(envelope.getVersion().getSenderFaultCode(), se.getLocalizedMessage(), se);
			}
		}
		
		//When no handlers are configured in handlerchain, dont execute the chain
		if (handlerChain.size() == 0)
			return;
		
		// Stays true when no branch runs a handler, for example on the JAX-RPC exception paths, so
		// those never raise a fault here.
		boolean success = true; //there is nothing to get executed
		boolean isException = false;
		// Records whether handleRequest ran. A provider that fails in handleResponse or
		// handleFault does not throw, but a failed request chain does.
		boolean isRequestProcessing = false;
		try {
			//execute the handlerchain
			switch (flow) {
				case MessageContext.IN_FLOW :
				case MessageContext.IN_FAULT_FLOW :
					//Provider - whenever the call is coming for the service running in IS
					//For service call from IS, client handlers are executed
					if (server) {
						isRequestProcessing = true;
						success = handlerChain.handleRequest(msgContext);
						break;
					}
					//Client - IN FaultFlow, get the response from Provider and execute client handler chain
					// Fault happened code, it will execute fault handleFault
					if (handlerChain.isSoapFault()) {
						success = handlerChain.handleFault(msgContext);
					} else if (handlerChain.isJAXRPCException()) {
						//No handler chain is executed for JAX-RPC Exception
					} else {
						// Normal flow, it will execute the response Handlers
						success = handlerChain.handleResponse(msgContext);
					}
					break;
				case MessageContext.OUT_FLOW :
				case MessageContext.OUT_FAULT_FLOW :
					//Client - Out Flow, initiate a service call from IS and execute client handler chain
					if(!server) {
						/*
						 * For the WS calls (both one-way and two-way) that are 
						 * initiated from webMethods Integration Server, the 
						 * following handlers are executed:
						 * a) Handlers mentioned in Port at FaultOut and ResponseOut
						 */
						isRequestProcessing = true;
						success = handlerChain.handleRequest(msgContext);
						break;
					}
					// Provider - OUT/FaultFlow, send the response to the client and execute server handler chain 
					if (handlerChain.isSoapFault()) {
						success = handlerChain.handleFault(msgContext);
					} else if (handlerChain.isJAXRPCException()) {
						//No handler chain is executed for JAX-RPC Exception
					} else {
						// Normal flow, it will execute the response Handlers
						success = handlerChain.handleResponse(msgContext);
					}
					break;
			}
		} catch (Exception e) {
			isException = true;
			success = false;
			
			String errorCode = null;
			if (server) {
				errorCode = SOAPExceptionBundle.FAULT_STRING_SERVICE_HANDLER_FAILURE;
			} else {
				errorCode = SOAPExceptionBundle.FAULT_STRING_HANDLER_FAILURE;
			}
			
			ServiceException se = new ServiceException(SOAPExceptionBundle.class, errorCode, "", e, null);
			QName faultCode = null;
			if (server) {
				faultCode = envelope.getVersion().getReceiverFaultCode();
			} else {
				faultCode = envelope.getVersion().getSenderFaultCode();
			}
			AxisFault af = new AxisFault(faultCode, se.getLocalizedMessage(), e);
			msgContext.setEnvelope(WSStackUtils.addFaultToMessage(envelope, af, msgContext));
		}

        //Error-free processing in the chain
		if (success && (flow == MessageContext.IN_FAULT_FLOW || flow == MessageContext.IN_FLOW)) {
			markUnderstoodHeadersAsProcessed(msgContext, handlerChain);
		}
		
    	//a failed provider response chain does not raise a fault
    	if (isException || (!success && (!server || isRequestProcessing))) {
			//if exception occured, envelope gets replaced with fault so get all fault elements from axis2's SOAPEnvelope
			SOAPFault fault = msgContext.getEnvelope().getBody().getFault();
			AxisFault af = null;
			if (fault != null) {
				af = new AxisFault(fault);
			} else {
				// Fallback when a handler returned false without putting a fault in the body: the
				// thrown AxisFault has an empty code and message.
				af = new AxisFault(new QName(""), "", null);
			}
			throw af;
    	}
    }
	
	/**
	 * Assumes binder and operation are non-null. executeHandlers checks this before calling.
	 * inBound is taken from the flow here, not from the descriptor.
	 */
	private static void initializeContext(MessageContext msgContext) throws AxisFault {
		WSStackUtils.PropertyAccessor accessor = new WSStackUtils.PropertyAccessor(msgContext);
		NSWSDescriptor wsd = WSStackUtils.getNSWSDescriptor(accessor);
		WSBinder binder = WSStackUtils.getWSBinder(accessor);
		WSOperation operation = WSStackUtils.getWSOperation(accessor);
		boolean inBound = false;
		int flow = msgContext.getFLOW();
		switch (flow) {
			case MessageContext.IN_FLOW :
			case MessageContext.IN_FAULT_FLOW :
				inBound = true;
				break;
			default :
				inBound = false;
		}
		String soapAction = binder.findSOAPAction(operation.getOperationName());
		try {
			AbstractContextServices contextService = AbstractContextServices.getContextService(MessageContextType.AXIS2_MESSAGE_CONTEXT);
			contextService.populateWebServiceInvocationPropertiesInContext(msgContext, inBound, 
					soapAction, wsd, binder, operation, 
					(com.wm.util.QName)msgContext.getProperty("$IS.RPC.METHOD.NAME"));
			Object obj = contextService.getProperty(msgContext, "servicePipeline");
			if (obj == null) {
				IData pipeline = IDataFactory.create();
				contextService.setProperty(msgContext, "servicePipeline", pipeline);
			}
		} catch (ServiceException se) {
			if (wsd.isInbound())
				throw new AxisFault(msgContext.getEnvelope().getVersion().getReceiverFaultCode(), se.getLocalizedMessage(), se);
			else
				throw new AxisFault(msgContext.getEnvelope().getVersion().getSenderFaultCode(), se.getLocalizedMessage(), se);
		}
	}

	/**
	 * Marks only header blocks whose QName is declared by the chain, and only among those targeted
	 * at the configured "rolePlayer" roles.
	 */
	private static void markUnderstoodHeadersAsProcessed(MessageContext msgContext,
			HandlerChain handlerChain) throws AxisFault {
		SOAPHeader header = msgContext.getEnvelope().getHeader();
		if (header == null)
			return;
		
        Iterator<?> headerElements = header.getHeadersToProcess(
                (RolePlayer)msgContext.getConfigurationContext().getAxisConfiguration().getParameterValue("rolePlayer"));
        
        Set<QName> handledHeaders = handlerChain.getHeaderQNames();
        
        if (handledHeaders != null && !handledHeaders.isEmpty()) {
        	while (headerElements.hasNext()) {
	        	SOAPHeaderBlock headerBlock = (SOAPHeaderBlock) headerElements.next();
	        	QName headerQName = new QName(headerBlock.getNamespace().getNamespaceURI(), headerBlock.getLocalName());
	        	if (handledHeaders.contains(headerQName))
	        		headerBlock.setProcessed();
	        }
        }
	}
	
	/**
	 * Plays a single role from WSStackUtils.getSOAPRole() and always reports itself as the
	 * ultimate destination, so headers without a role are also targeted at it.
	 */
	public static class ISHandlerRolePlayer implements RolePlayer {
		@Override
		public List<String> getRoles() {
			return Arrays.asList(new String[] { WSStackUtils.getSOAPRole() });
		}

		@Override
		public boolean isUltimateDestination() {
			return true;
		}
	}
}
