/*
 * Handles an incoming SOAP response held in an Axis2 message context: it resolves the descriptor,
 * binder and operation from the context's properties, decodes the envelope into a pipeline, then
 * invokes a response service with that pipeline. execute(MEPType) runs initializeAdapterState
 * first, because the decoding step reads the instance fields it fills, and getSOAPCoder builds its
 * coder from those same fields. Failures during decoding or the service call become AxisFaults and
 * go to the static handleResponseException, which logs them, builds a fault pipeline and invokes
 * either the operation's response service or the generic fault service.
 */
package com.wm.app.b2b.server.wss;

import com.zallador.wsstack.adapter.AdapterContextFactory;
import com.zallador.wsstack.adapter.api.AbstractAdapter;
import com.zallador.wsstack.adapter.api.AdapterContext;
import com.zallador.wsstack.adapter.api.AdapterNotPreparedException;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.soap.coder.CoderConstants;
import com.wm.app.b2b.server.soap.coder.SoapCoderFactory;
import com.wm.app.b2b.server.soap.coder.SoapUtil;
import com.wm.app.b2b.server.soap.headers.HeaderUtil;
import com.wm.app.b2b.server.wss.coder.AxiomSoapCoder;
import com.wm.app.b2b.server.wss.coder.AxiomSoapCoderContext;
import com.wm.app.b2b.ws.util.WSACLUtil;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSBody;
import com.wm.lang.websvc.WSOperation;
import com.wm.lang.websvc.WSRespMessage;
import com.wm.lang.wsdl.MEPType;
import com.wm.resources.B2BCoreMsgBundle;
import com.wm.util.JournalLogger;

import org.apache.axiom.soap.SOAP11Version;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPVersion;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;

public class ISResponseAdapter extends AbstractAdapter {
	private InvokeState invokeState;
	
	private NSWSDescriptor wsd;
	
	private WSBinder binder;
	
	/**
	 * Stays document_literal only until initializeAdapterState derives it from the binder, so the
	 * coders built in execute(MEPType) see the binding's real style and use.
	 */
	private CoderConstants.STYLE_USE styleAndUse = CoderConstants.STYLE_USE.document_literal;
	
	private WSOperation operation;

	private BaseService endpointService;
	
	private WSRespMessage wsResponseMessage;
	
	private WSBody wsResponseBody;
	
	private NSRecord bodyOutputSignature ;
	
	private String soapAction;
	
	private SOAPEnvelope requestEnvelope;
	
	private String soapVersion;
	
	private AxiomSoapCoder soapCoder;

	private IData servicePipeline;
	
	private MessageContext inMessageContext;
	
	/**
	 * The raw context is kept for fault handling, while its adapter wrapper becomes inContext,
	 * which initializeAdapterState reads all request data from.
	 */
	public ISResponseAdapter(MessageContext inMsgContext) {
		inMessageContext = inMsgContext;
		AdapterContext inAdapterContext = AdapterContextFactory.newContext(inMsgContext);
		setInContext(inAdapterContext);
	}

	@Override
	public void execute(AdapterContext inContext, AdapterContext outContext) {
			throw new UnsupportedOperationException("Method ISResponseAdapter#execute(AdapterContext, AdapterContext) not supported");
	}

	@Override
	public void execute() throws AdapterNotPreparedException {
			throw new UnsupportedOperationException("Method ISResponseAdapter#execute() not supported");	
	}
	
	public void execute(MEPType mepType)  {
		try{
			initializeAdapterState();
			
			// When the response message or its body is missing, bodyOutputSignature stays null and
			// that null is passed on to the response decoding.
			if (wsResponseMessage != null && wsResponseMessage.getWSBody() != null)	{
				wsResponseBody = wsResponseMessage.getWSBody();
				bodyOutputSignature = wsResponseBody.getNSRecord();
			}
			
			AxiomSoapCoder soapCoderForHeader = HeaderUtil.buildAxiomSoapCoderForHeaders(soapVersion, 
																			styleAndUse,
																 			WSStackUtils.getEncoding(requestEnvelope),
																			false);
			
			// hasFault() tells the decoding whether the envelope carries a SOAP fault rather than
			// a normal body; two coders are used, one for headers and one for the body.
			wssClientImpl.handleSOAPResponse(requestEnvelope, requestEnvelope.hasFault(), soapVersion,
					 					  SoapUtil.extractStyleAndUse(styleAndUse), wsd, operation, null, 
					 					  bodyOutputSignature, servicePipeline, getSOAPCoder(), soapCoderForHeader);
	
			wssClientImpl.extractResponseData(servicePipeline);
			wssClientImpl.populateTransportHeaders(servicePipeline, new WSStackUtils.PropertyAccessor(inContext), 
					false, true);

			wssClientImpl.addMessageAddressingInfoToPipeline(servicePipeline, null, inContext);
		}catch (AxisFault af) {
			// Returning here skips the endpoint invocation; false lets handleResponseException try
			// the operation's response service before the generic fault service.
			handleResponseException(inMessageContext, wsd, af, false);
			return ;
		}catch(Exception ex){
			// Any non-Axis exception is reported as a receiver-side internal server error, using
			// the fault code of the request's SOAP version.
			ServiceException se = new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.INTERNAL_SERVER_ERROR, "", ex, new String[] {ex.getMessage()});
			AxisFault af = new AxisFault (requestEnvelope.getVersion().getReceiverFaultCode(), se.getLocalizedMessage(), ex);
			handleResponseException(inMessageContext, wsd, af, false);
			return ;
		}

		try{
			servicePipeline = ISAdapter.invokeEndpointService(invokeState, endpointService, servicePipeline, inContext, requestEnvelope.getVersion());
		}catch (AxisFault af) {
			// true makes handleResponseException skip the operation's response service, which is
			// the service whose invocation just failed, and use the generic fault service.
			handleResponseException(inMessageContext, wsd, af, true);
		}catch(Exception ex){
			ServiceException se = new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.INTERNAL_SERVER_ERROR, "", ex, new String[] {ex.getMessage()});
			AxisFault af = new AxisFault (requestEnvelope.getVersion().getReceiverFaultCode(), se.getLocalizedMessage(), ex);
			handleResponseException(inMessageContext, wsd, af, true);
		}

	}
	
	/**
	 * The coder is created once per adapter and reused; its context captures wsd, soapVersion and
	 * the envelope encoding as they were on the first call.
	 */
	private AxiomSoapCoder getSOAPCoder() {
		if (soapCoder != null)
			return soapCoder;

		AxiomSoapCoderContext coderContext = new AxiomSoapCoderContext(wsd, soapVersion, WSStackUtils.getEncoding(requestEnvelope), false);
		
		soapCoder = SoapCoderFactory.createAxiomSoapCoder(styleAndUse);
		soapCoder.setAxiomSoapCoderContext(coderContext);
		return soapCoder;
	}

	/**
	 * Must run before anything else in execute(MEPType); if no endpoint service resolves it throws
	 * a sender fault before invokeState or styleAndUse are touched.
	 */
	private void initializeAdapterState() throws Exception, AxisFault {
		invokeState = InvokeState.getCurrentState();
		soapAction = inContext.getSOAPAction();
		// Normalising null to "" keeps the addressing-fault comparisons and the SERVICE_NOT_FOUND
		// message argument non-null.
		if (soapAction == null)
			soapAction = "";
		
		WSStackUtils.PropertyAccessor property = new WSStackUtils.PropertyAccessor(inContext);
		wsd = WSStackUtils.getNSWSDescriptor(property);
		binder = WSStackUtils.getWSBinder(property);
		operation = WSStackUtils.getWSOperation(property);	
		requestEnvelope = inContext.getSOAPEnvelope();

		// With MTOM or SwA, build a partially built envelope together with its attachments.
		if(!requestEnvelope.isComplete() && ( inContext.isDoingMTOM() || inContext.isDoingSwA())) {
			requestEnvelope.buildWithAttachments();
		}

		// The protocol must be read after any attachment build above, since both depend on the
		// same envelope.
		soapVersion = WSStackUtils.getSOAPProtocol(requestEnvelope);
		// An addressing fault action routes to the descriptor's generic fault service instead of
		// the operation's response service.
		if ("http://schemas.xmlsoap.org/ws/2004/08/addressing/fault".equals(soapAction) || 
				"http://www.w3.org/2005/08/addressing/fault".equals(soapAction)) {
			//Fault is coming from an addressing fault. Get service configured for addressing faults
			endpointService = Namespace.getService(WSOperation.resolveGenericFaultServiceName(wsd));
		} else {
			endpointService = Namespace.getService(WSOperation.resolveResponseServiceName(operation.getServiceName()));
		}
		wsResponseMessage = operation.getWSResponse();
	
		if (endpointService == null)	{
			ServiceException se = new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.SERVICE_NOT_FOUND, "", new Object[] {soapAction});
			AxisFault af = new AxisFault (requestEnvelope.getVersion().getSenderFaultCode(), se.getLocalizedMessage(), null);
			throw af;
		}
		
		invokeState.setSOAPServiceStatelessStatus(endpointService.isStateless());
		
		styleAndUse = SoapUtil.deriveStyleAndUse(binder.getBindingStyle(), binder.getBindingUse());
		
		// A pipeline already stored on the context is reused so earlier values reach the response
		// service; otherwise decoding starts from an empty one.
		servicePipeline = (IData)inContext.getProperty("servicePipeline");
		if (servicePipeline == null)
			servicePipeline = IDataFactory.create();
	}
	
	/**
	 * Static so it can be called without an adapter; it logs first, then turns the exception into
	 * fault data and invokes a service with it, and any exception raised while doing so is only
	 * logged again.
	 */
	public static void handleResponseException(MessageContext msgContext, NSWSDescriptor wsd, Exception exception, boolean isInvokeGenericFaultService) {
		logException(msgContext, wsd, exception);
		try {
			IData faultPipeline = IDataFactory.create();
			wssClientImpl.convertExceptionToFaultIData(faultPipeline, exception, true, false);
			wssClientImpl.extractResponseData(faultPipeline);
			AdapterContext adapterContext = AdapterContextFactory.newContext(msgContext);
			wssClientImpl.populateTransportHeaders(faultPipeline, new WSStackUtils.PropertyAccessor(adapterContext), true, true);
			wssClientImpl.addMessageAddressingInfoToPipeline(faultPipeline, null, adapterContext);
			// SOAP 1.1 is the default when the context has no envelope, so a sender fault code is
			// still available below.
			SOAPVersion soapVersion = SOAP11Version.getSingleton();
			if (msgContext.getEnvelope() != null)
			soapVersion = msgContext.getEnvelope().getVersion();
			String soapAction = msgContext.getSoapAction();
			if (soapAction == null)
				soapAction = "";
			WSOperation operation = WSStackUtils.getWSOperation(new WSStackUtils.PropertyAccessor(msgContext));
			BaseService endpointService = null;
			// The response service is tried only when the caller allows it, an operation is known
			// and the action is not an addressing fault; every other case falls through to the
			// generic fault service.
			if (!isInvokeGenericFaultService && operation != null && !"http://schemas.xmlsoap.org/ws/2004/08/addressing/fault".equals(soapAction) && 
					!"http://www.w3.org/2005/08/addressing/fault".equals(soapAction)) {
				//Get the response service of the operation.
				endpointService = Namespace.getService(WSOperation.resolveResponseServiceName(operation.getServiceName()));
			}
			if (endpointService == null) {
				//Fall back to the service configured for generic faults
				endpointService = Namespace.getService(WSOperation.resolveGenericFaultServiceName(wsd));
				//The generic fault service gets the message context on the pipeline.
				IDataUtil.put(faultPipeline.getCursor(), "messageContext", msgContext);
			}
			// Reached when neither service resolves; the thrown fault is caught below and only
			// logged.
			if (endpointService == null) {
				ServiceException se = new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.SERVICE_NOT_FOUND, "", new Object[] {soapAction});
				AxisFault af = new AxisFault (soapVersion.getSenderFaultCode(), se.getLocalizedMessage(), null);
				throw af;
			}

			String wsdServiceName = wsd.getNSName().getFullName();
			// The fault service runs only when the descriptor is authorized; otherwise the fault
			// is just logged.
			if (WSACLUtil.isAuthorized(wsdServiceName, true))
				ISAdapter.invokeEndpointService(InvokeState.getCurrentState(), endpointService , faultPipeline, adapterContext, soapVersion);
		}
		catch (Exception e) {
			logException(msgContext, wsd, e);
		}
	}
	
	private static void logException(MessageContext msgContext, NSWSDescriptor wsd, Exception e) {
		ServiceException se = null;
		// Without an envelope, or with MTOM or SwA, the message omits the envelope; otherwise
		// 88.38 includes the serialized envelope without attachments, falling back to 88.39 if
		// serialization fails.
		if (msgContext.getEnvelope() == null || msgContext.isDoingMTOM()|| msgContext.isDoingSwA()) {
			se = new ServiceException(B2BCoreMsgBundle.class, "88.39", "", e, new String[] {wsd.getNSName().toString()});
		}
		else {
			try {
				se = new ServiceException(B2BCoreMsgBundle.class, "88.38", "", e, 
						new String[] {wsd.getNSName().toString(), WSStackUtils.serializeSOAPEnvelopeWithoutAttachments(msgContext.getEnvelope())});
			}
			catch (Exception e1) {
				se = new ServiceException(B2BCoreMsgBundle.class, "88.39", "", e, new String[] {wsd.getNSName().toString()});
			}
		}
		JournalLogger.logError(9998, 88, se);
	}


}
