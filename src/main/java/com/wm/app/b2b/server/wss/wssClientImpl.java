package com.wm.app.b2b.server.wss;

import com.zallador.util.IDataMap;
import com.zallador.wsstack.adapter.AdapterContextFactory;
import com.zallador.wsstack.adapter.AdapterContextImpl;
import com.zallador.wsstack.adapter.api.AdapterContext;
import com.zallador.wsstack.client.api.IWSEndpointReference;
import com.zallador.wsstack.client.api.IWSOperationClient;
import com.zallador.wsstack.client.api.IWSOptions;
import com.zallador.wsstack.client.api.IWSStaxClient;
import com.zallador.wsstack.client.api.WSClientException;
import com.zallador.wsstack.client.impl.WSEndpointReferenceImpl;
import com.zallador.wsstack.client.impl.WSOptionsImpl;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.ErrorManager;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.SOAP;
import com.wm.app.b2b.server.SOAPException;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.resources.WebServiceStackExceptionBundle;
import com.wm.app.b2b.server.saaj.SOAPHeaderElement;
import com.wm.app.b2b.server.soap.AbstractSOAPServices;
import com.wm.app.b2b.server.soap.coder.CoderConstants;
import com.wm.app.b2b.server.soap.coder.ISoapCoder;
import com.wm.app.b2b.server.soap.coder.SoapCoderFactory;
import com.wm.app.b2b.server.soap.coder.SoapUtil;
import com.wm.app.b2b.server.soap.handler.Axis2ContextServices;
import com.wm.app.b2b.server.soap.handler.HandlerUtil;
import com.wm.app.b2b.server.soap.handler.MessageContextType;
import com.wm.app.b2b.server.soap.headers.HeaderUtil;
import com.wm.app.b2b.server.wss.addressing.ISAddressingHelper;
import com.wm.app.b2b.server.wss.coder.AxiomCoderException;
import com.wm.app.b2b.server.wss.coder.AxiomSoapCoder;
import com.wm.app.b2b.server.wss.coder.AxiomSoapCoderContext;
import com.wm.app.b2b.server.wss.handler.GlobalServiceHandler;
import com.wm.app.b2b.server.wss.rm.ISRMSequenceHelper;
import com.wm.app.b2b.server.wss.security.WSSecurityUtil;
import com.wm.app.b2b.ws.util.WSEndpointManagerFacade;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordWmPathProcessor;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.schema.Validator;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.lang.websvc.WSFault;
import com.wm.lang.websvc.WSHeader;
import com.wm.lang.websvc.WSOperation;
import com.wm.lang.websvc.WSRespMessage;
import com.wm.lang.wsdl.ISImportsResolver;
import com.wm.lang.wsdl.JavaxWSDLUtils;
import com.wm.lang.wsdl.MEPType;
import com.wm.lang.wsdl.WSDLSource;
import com.wm.lang.xml.WMDocumentException;
import com.wm.resources.B2BCoreMsgBundle;
import com.wm.security.ClientSecurityCredentials;
import com.wm.security.Util;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.NCName;
import com.wm.util.ServerException;
import com.wm.util.Strings;
import com.wm.util.URIParser;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;
import com.wm.util.Values;
import com.wm.util.resources.UtilExceptionBundle;

import iaik.security.ssl.KeyAndCert;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.Service;
import javax.xml.namespace.QName;

import org.apache.axiom.soap.SOAP11Version;
import org.apache.axiom.soap.SOAP12Version;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axiom.soap.impl.llom.SOAPEnvelopeImpl;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.AddressingConstants;
import org.apache.axis2.client.Options;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.transport.http.CommonsTransportHeaders;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.sandesha2.SandeshaException;
import org.apache.sandesha2.storage.beans.RMSBean;

/**
 * Contains the methods to invoke a web service
 */
public class wssClientImpl {

	/**
	 * Prop to determine whether or not the response should be validated
	 * 
	 */
	public static final String VALIDATE_RESPONSE = "watt.server.soap.validateResponse";

	/**
	 * Prop to determine whether missing required soap headers in the response are ignored
	 * 
	 */
	public static final String IGNORE_MISSING_HEADER_RESPONSE = "watt.server.SOAP.ignoreMissingResponseHeader";

	/**
	 * Repository for Axis configuration 
	 */
	private static String wssConfig = Server.getAxisRepoPath();

	/**
	 * Holds operation name to be invoked
	 */
	private String operationName = null;

	/**
	 * SOAP request envelope to be sent, may be null
	 */
	private SOAPEnvelope soapRequest;

	/**
	 * SOAP response received from web service
	 */
	private SOAPEnvelope responseEnvelope = null;

	/**
	 * Holds the endpoint URL to be used
	 */
	private String endPointURL;

	/**
	 * IData representation of the input pipeline 
	 */
	private IData pipeline;

	/**
	 * Cursor to the IData pipeline 
	 */
	private IDataCursor pipelineCursor;

	/**
	 * Signature of the consumer web service to be invoked
	 */
	private NSSignature connectorSignature;

	/**
	 * Holds whether the current web service invocation is a call which requires
	 * reliable messaging
	 */
	private boolean isSandeshaRequest;

	/**
	 * Holds the soap version of the web service 
	 */
	private boolean isSOAPVesrion_1_2 = false;

	/**
	 * Holds whether the addressing is engaged 
	 */
	private boolean isAddressingEngaged = false;

	/**
	 * Holds whether the reliable messaging is engaged
	 */
	private boolean isReliableMessagingEngaged = false;

	/**
	 * Holds the isKerberos is used 
	 */
	private boolean isKerberos = false;
	
	/**
	 * Holds whether the response contains a soap fault or not 
	 */
	private boolean fault = false;

	/**
	 * Instance of the WSDescriptor
	 */
	private NSWSDescriptor wsd = null;

	/**
	 * Instance of the WSBinder
	 */
	private WSBinder binder = null;

	/**
	 * Instance of the WSOperation
	 */
	private WSOperation operation = null;

	/**
	 * Instance of WSEndpoint Alias
	 */
	private WSEndpoint aliasEndpoint = null;

	/**
	 * WSStack client instance 
	 */
	private IWSStaxClient wsStaxClient = null;

	/**
	 * QName of the service to be invoked
	 */
	private QName serviceQName;

	/**
	 * WSStack options instance
	 */
	private IWSOptions opts;

	/**
	 * info to hold authentication information in case of 2-way ssl
	 */
	KeyAndCert kac = null;

	/**
	 * info to hold authentication information in case of 2-way ssl
	 */
	String keyStoreAlias = null;

	/**
	 * info to hold authentication information in case of 2-way ssl
	 */
	String keyAlias = null;

	/**
	 * whether the endpoint request is https or not 
	 */
	private boolean isHTTPSRequest = false;

	/**
	 * Constructor for initializing the web service invocation
	 * 
	 * @param wsd :
	 *             Instance of the WSDescriptor
	 *             
	 * @param binder :
	 *             Instance of the WSBinder
	 * 
	 * @param operationName :
	 *             Name of the operation to be invoked
	 * 
	 * @param soapRequest :
	 *             The SOAP request envelope
	 * 
	 * @param endPointURL :
	 *             The endpoint URL of the service to be invoked
	 * 
	 * @param pipeline :
	 *             Input flow/IS pipeline
	 * 
	 * @param connectorSignature :
	 *             Signature of the consumer web service to be invoked 
	 */
	public wssClientImpl(NSWSDescriptor wsd, WSBinder binder, String operationName, SOAPEnvelope soapRequest, String endPointURL, IData pipeline, NSSignature connectorSignature) {
		this.wsd = wsd;
		this.binder = binder;
		this.operationName = operationName;
		this.soapRequest = soapRequest;
		this.endPointURL = endPointURL;
		this.pipeline = pipeline;
		this.connectorSignature = connectorSignature;
		// The cursor is taken once here and shared by every later step, so a null pipeline fails
		// at construction rather than mid-invoke.
		this.pipelineCursor = pipeline.getCursor();
	}

	/**
	 * Constructor for initializing the web service invocation for sandesha call.
	 * 
	 * @param wsd :
	 *             Instance of the WSDescriptor
	 *             
	 * @param binder :
	 *             Instance of the WSBinder
	 * 
	 * @param endPointURL :
	 *             The endpoint URL of the service to be invoked
	 * 
	 * @param pipeline :
	 *             Input flow/IS pipeline
	 * 
	 * @param isSandeshaRequest
	 *             Whether the request is a call which requires reliable messaging
	 */
	public wssClientImpl(NSWSDescriptor wsd, WSBinder binder, String endPointURL, IData pipeline, boolean isSandeshaRequest) {
		// The operation name, request envelope and signature stay null for sequence calls, so the
		// SOAP version is later taken from the binder and no operation is looked up.
		this(wsd, binder, null, null, endPointURL, pipeline, null);
		this.isSandeshaRequest = isSandeshaRequest;
	}

	/**
	 * Method to invoke a web service
	 */
	public void invokeWebService() throws Exception {

		try {
			initializeClient();

			Service service = JavaxWSDLUtils.getServiceFromContainingDefinition(serviceQName, wsd.getCachedDefinition(false));
			Binding binding = service.getPort(binder.getPortName()).getBinding();

			QName portTypeQName = binding.getPortType().getQName();
			QName operationQName = new QName(portTypeQName.getNamespaceURI(), operationName);

			IWSOperationClient opClient = wsStaxClient.createClient(operationQName);

			AdapterContext clientContext = AdapterContextFactory.newContext();
			clientContext.setSOAPEnvelope(soapRequest);

			opClient.addAdapterContext(clientContext);

			//run execute()
			AdapterContext responseContext = null;
			MEPType mepType = operation.getMEPType();
			try {
				// Only descriptors of version 9.0 or later with addressing engaged request a
				// custom ReplyTo, which is set just before execute.
				if(isAddressingEngaged && wsd.isVersionSameOrAbove(NSWSDescriptor.Version._9_0)){
					opts.setProperty(Options.CUSTOM_REPLYTO_ADDRESS, Options.CUSTOM_REPLYTO_ADDRESS_TRUE);
				}

				opClient.execute(true);
				// The transport headers are captured right after execute and before the MEP check,
				// so one-way calls also report status and headers.
				setResponseHeaders(new WSStackUtils.PropertyAccessor(clientContext), pipelineCursor, false, false);

				if(MEPType.MEP_URI_IN_OUT.equals(mepType) || MEPType.MEP_URI_ROBUST_IN_ONLY.equals(mepType)) {
					// Only in-out and robust in-only operations have an "In" context to read. For
					// other MEPs the response envelope stays null.
					responseContext = opClient.getAdapterContext("In");
					fault = responseContext.hasFault();
					responseEnvelope = responseContext.getSOAPEnvelope();

					//build the envelope with its attachments if it is not complete yet
					if( (responseEnvelope != null) && ( !responseEnvelope.isComplete() ) && (responseContext.isDoingMTOM() || responseContext.isDoingSwA())){
						responseEnvelope.buildWithAttachments();
					}

				}
			}catch(WSClientException wse) {
				// True marks the call as failed, so a status of 900 is set if no HTTP status was
				// received.
				setResponseHeaders(new WSStackUtils.PropertyAccessor(clientContext), pipelineCursor, true, false);

				Throwable cause = wse.getCause();
				if(cause instanceof AxisFault) {

					fault = true;
					AxisFault fault = (AxisFault)cause;

					//without a response context the fault is thrown as is
					try {
						// A fault with no "In" context is rethrown unchanged. Without a response
						// message there is nothing to build a fault envelope from.
						responseContext = opClient.getAdapterContext("In");
					}catch (WSClientException ex) {
						throw fault;
					}

					//the fault handling differs for sandesha requests
					if(!isSandeshaRequest) {

						//RampartExceptions get converted to AxisFaults
						fault = WSSecurityUtil.createAxisFaultForRampartException(fault,	soapRequest.getVersion().getSenderFaultCode());
						
						MessageContext responseMessageContext = ((AdapterContextImpl) responseContext).getInternalMessageContext();
						if( responseMessageContext != null ){
							
							responseEnvelope = responseContext.getSOAPEnvelope();

							//make sure the response envelope carries a SOAP fault
							MessageContextType contextType = MessageContextType.AXIS2_MESSAGE_CONTEXT;
							AbstractSOAPServices soapServices = AbstractSOAPServices.getSOAPServices(contextType);
							if (responseEnvelope != null) {
								if (responseEnvelope instanceof SOAPEnvelopeImpl) {
									// A complete envelope that is not already a SOAP fault gets
									// the fault added, so callers always find a fault in the
									// response.
									if (!soapServices.isSOAPFault(responseEnvelope)) {
										responseEnvelope = WSStackUtils.addFaultToMessage(responseEnvelope, fault, responseMessageContext);
									}
								} else {
									responseEnvelope = WSStackUtils.buildSOAPFault(fault, isSOAPVesrion_1_2, responseMessageContext);
									responseContext.setSOAPEnvelope(responseEnvelope);
								}
							} else {
								responseEnvelope = WSStackUtils.buildSOAPFault(fault, isSOAPVesrion_1_2, responseMessageContext);
								responseContext.setSOAPEnvelope(responseEnvelope);
							}

							//execute the response handlers
							GlobalServiceHandler.executeHandlers(responseMessageContext);

						}

						// The response is read again from the context, which now holds any
						// envelope set above or changed by the handlers.
						responseEnvelope = responseContext.getSOAPEnvelope();
					}
					throw fault;
				}

				throw wse;
			}finally{

				//put addressing properties in response if connector signature contains messageAddressingInfo 
				if(isAddressingEngaged && wsd.isVersionSameOrAbove(NSWSDescriptor.Version._9_0) && connectorSignature != null && NSRecordWmPathProcessor.get(connectorSignature.getOutput(), "messageAddressingInfo") != null){
					addMessageAddressingInfoToPipeline(pipeline, clientContext, responseContext);
				}

				//put the server sequence id in response if connector signature contains reliableMessagingInfo 
				if(isReliableMessagingEngaged && wsd.isVersionSameOrAbove(NSWSDescriptor.Version._9_0) && connectorSignature != null && NSRecordWmPathProcessor.get(connectorSignature.getOutput(), "reliableMessagingInfo") != null){
					// A null sequence key here is passed through to the helper unchanged.
					String sequenceKey = (String)opts.getProperty("Sandesha2SequenceKey");

					String serverSequenceId = ISRMSequenceHelper.getServerSequenceIdForSequenceKey(wsStaxClient, sequenceKey, opts.getToEPR().getAddress());
					//set the serverSequenceid in the pipeline
					IDataWmPathProcessor.putNode(pipeline, serverSequenceId, "reliableMessagingInfo/responseReliableMessagingProperties/serverSequenceId");
				}
			}

			//hand the reply to the response processing, which puts its data in the pipeline
			if (responseEnvelope != null) {
				handleResponse();
			}

		}catch(Exception e) {
			if (SoapUtil.isDebug()) {
				e.printStackTrace();
			}
			throw e;
		}finally{
			//reset the key and chain of the current invoke state
			InvokeState is = InvokeState.getCurrentState();
			if (is != null) {
				// The HTTPS key and chain of the invoke state are cleared after every invoke, so
				// they cannot leak into a later call on the same state.
				is.setKeyAndChain(null);
			}
		}

	}

	/**
	 * Decodes the reply (or its fault) with the coder of the binder's style and use, puts it in
	 * the pipeline as the response and moves the response data to the top of the pipeline.
	 */
	private void handleResponse() throws Exception {
		String soapProtocol = isSOAPVesrion_1_2 ? WSStackUtils.SOAP_1_2_PROTOCOL : WSStackUtils.SOAP_1_1_PROTOCOL;
		CoderConstants.STYLE_USE styleAndUse = SoapUtil.deriveStyleAndUse(binder.getBindingStyle(), binder.getBindingUse());
		String encoding = WSStackUtils.getEncoding(responseEnvelope);
		AxiomSoapCoder soapCoder = SoapCoderFactory.createAxiomSoapCoder(styleAndUse);
		soapCoder.setAxiomSoapCoderContext(new AxiomSoapCoderContext(wsd, soapProtocol, encoding, false));
		AxiomSoapCoder soapCoderForHeader = HeaderUtil.buildAxiomSoapCoderForHeaders(soapProtocol, styleAndUse, encoding, false);
		// a fault is decoded with the operation's fault records and not checked against the body's record
		NSRecord outputSig = !fault && operation.getWSResponse() != null && operation.getWSResponse().getWSBody() != null
				? operation.getWSResponse().getWSBody().getNSRecord() : null;
		handleSOAPResponse(responseEnvelope, fault, soapProtocol, SoapUtil.extractStyleAndUse(styleAndUse), wsd,
				operation, operation.getMEPType(), outputSig, pipeline, soapCoder, soapCoderForHeader);
		extractResponseData(pipeline);
	}

	//reliable messaging methods

	/**
	 * method to issue create sequence call.
	 * 
	 * @param sequenceKey
	 *            - input sequence key
	 * @return - the sequence key passed in
	 */
	public String createRMSequence(String sequenceKey){
		boolean isException = false;
		// The key passed in is the value returned, even if the helper creates another one. The
		// created sequence is reported through "serverSequenceId".
		String sequenceId = sequenceKey;
		try {
			initializeClient();

			try{

				//get the AcksTo from the input data and then set it to options 
				String ackToAddress = (String) IDataWmPathProcessor.getNode(pipeline, "acksTo/address/value");
				// AcksTo is read from the top-level pipeline here. Normal invokes read it inside
				// "reliableMessagingProperties" instead.
				if (!Strings.isBlank(ackToAddress)) {
					//Set AcksTo EPR in options, based on the input AcksTo provided by user. 
					opts.setProperty("Sandesha2AcksTo", ackToAddress);
				}

				sequenceKey = ISRMSequenceHelper.createSequence(wsStaxClient, sequenceKey, opts.getToEPR().getAddress());
			}catch(AxisFault fault){
				handleSandeshaFault(fault);

			}
		}catch(Exception ex){
			isException = true;
			convertExceptionToFaultIData(pipeline, ex, false, false);
			extractResponseData(pipeline);
		}finally{

			//put the sequence id in the input/output pipeline
			if (opts != null && opts.getToEPR() != null) {
			try {
				// This finally block also runs when initialization failed. In that case opts or
				// its To address may be missing, and the sequence id lookup is skipped.
				String serverSequenceId = ISRMSequenceHelper.getServerSequenceIdForSequenceKey(wsStaxClient, sequenceKey, opts.getToEPR().getAddress());

				populateTransportHeadersForSequenceKey(serverSequenceId, isException);

				IDataUtil.put(pipelineCursor, "serverSequenceId", serverSequenceId);
			} catch (AxisFault e) {
				isException = true;

				convertExceptionToFaultIData(pipeline, e, false, false);
				extractResponseData(pipeline);
			}
			}

			// The client and transport are always cleaned up, even if putting the sequence id
			// failed.
			cleanupClientAndTransport();
		}

		return sequenceId;
	}

	/**
	 * Method for client to initiate a close sequence message to the specified end point for a given sequence.
	 * 
	 * @param options
	 * @param sequenceKey
	 * @param serverSequenceId
	 * @param throwExceptionOnFailure
	 * @throws Exception
	 */
	public void closeRMSequence(Options options, String sequenceKey, String serverSequenceId, boolean throwExceptionOnFailure )throws Exception{

		boolean isException = false;
		try {
			initializeClient(options);
			try{

				ISRMSequenceHelper.closeSequence(wsStaxClient, sequenceKey, opts.getToEPR().getAddress());

				//check if there is any exception in sending the sequence close message
				checkLastSendError(serverSequenceId);

			}catch(AxisFault fault){
				handleSandeshaFault(fault);

			}
		}catch(Exception ex){
			isException = true;

			if (throwExceptionOnFailure) {
				// With throwExceptionOnFailure set, the error escapes, but the finally block still
				// records transport headers and cleans up.
				throw ex;
			}
			convertExceptionToFaultIData(pipeline, ex, false, false);
			extractResponseData(pipeline);
		}finally{
			populateTransportHeadersForSequenceKey(serverSequenceId, isException);

			cleanupClientAndTransport();
		}
	}

	/**
	 * Checks if there is any exception in the sending the sequence closure/sequence termination message 
	 * 
	 * @param serverSequenceId
	 * @throws SandeshaException
	 * @throws Exception
	 */
	private void checkLastSendError(String serverSequenceId)throws SandeshaException, Exception{

		RMSBean rmsBean = ISRMSequenceHelper.getRMSBeanForSequenceId(serverSequenceId, Server.getClientAxisConfigContext());
		// Sandesha sends asynchronously, so a send failure is only visible through the bean's last
		// send error.
		if (rmsBean != null) {
			Exception ex = rmsBean.getLastSendError();
			if (ex != null) {
				throw ex;
			}
		}
	}

	/**
	 * method to populate the transport headers from the messagecontext for the specified sequence key.
	 * 
	 * @param serverSequenceId
	 * @param isException
	 */
	private void populateTransportHeadersForSequenceKey(String serverSequenceId, boolean isException){

		try {
			MessageContext msgContext = ISRMSequenceHelper.getMessageContextForServerSequenceId(serverSequenceId, null, true);
			if(msgContext != null){
				populateTransportHeaders(pipeline, new WSStackUtils.PropertyAccessor(msgContext), isException, false);
			}
		} catch (AxisFault e) {
			//log and ignore this exception
			JournalLogger.logError(9998, 77, e);
		}

	}

	/**
	 * Method for client to initiate a terminate sequence message to the specified end point for a given sequence.
	 * @param options
	 * @param sequenceKey
	 * @param serverSequenceId
	 * @param throwExceptionOnFailure
	 * @throws Exception
	 */
	public void terminateRMSequence(Options options, String sequenceKey, String serverSequenceId, boolean throwExceptionOnFailure) throws Exception{

		boolean isException = false;
		try {
			initializeClient(options);
			try{
				//terminate the sequence with the timeout of the options
				ISRMSequenceHelper.terminateSequence(wsStaxClient, options.getTimeOutInMilliSeconds(), sequenceKey, opts.getToEPR().getAddress());

				//check if there is any exception in sending the sequencetermination message
				checkLastSendError(serverSequenceId);

			}catch(AxisFault fault){
				handleSandeshaFault(fault);

			}
		}catch(Exception ex){
			isException = true;

			if (throwExceptionOnFailure) {
				throw ex;
			}
			convertExceptionToFaultIData(pipeline, ex, false, false);
			extractResponseData(pipeline);
		}finally{
			populateTransportHeadersForSequenceKey(serverSequenceId, isException);

			cleanupClientAndTransport();
		}
	}

	/**
	 * Method to wait until all the messages of a reliable messaging sequence are completed
	 * 
	 * @param options
	 * @param sequenceKey
	 * @param serverSequenceId
	 * @param waitTime
	 * @param throwExceptionOnFailure
	 * @throws Exception
	 */
	public void waitUntilRMSequenceCompleted(Options options, String sequenceKey, String serverSequenceId, long waitTime, boolean throwExceptionOnFailure) throws Exception{

		boolean isException = false;
		try {
			initializeClient(options);
			try{

				ISRMSequenceHelper.waitUntilSequenceCompleted(wsStaxClient, sequenceKey, opts.getToEPR().getAddress(), waitTime);

				//check if there is any exception in sending the messages of the sequence
				checkLastSendError(serverSequenceId);

			}catch(AxisFault fault){
				handleSandeshaFault(fault);

			}
		}catch(Exception ex){
			isException = true;

			if (throwExceptionOnFailure) {
				throw ex;
			}
			convertExceptionToFaultIData(pipeline, ex, false, false);
			extractResponseData(pipeline);
		}finally{
			populateTransportHeadersForSequenceKey(serverSequenceId, isException);

			cleanupClientAndTransport();
		}
	}

	/**
	 * Maps the fault of a Sandesha call and re-throws it.
	 * @param fault
	 * @throws AxisFault
	 */
	private void handleSandeshaFault(AxisFault fault)throws AxisFault{
		this.fault = true;

		//map the exception cause
		if(fault instanceof SandeshaException){
			Throwable cause = fault.getCause();
			if (cause instanceof AxisFault) {
				fault = (AxisFault) cause;
			}
		}
		// The SOAP version comes from the resolved flag, because sequence calls may have no
		// request envelope.
		fault = WSSecurityUtil.createAxisFaultForRampartException(fault, isSOAPVesrion_1_2 ? SOAP12Version.getSingleton().getSenderFaultCode() : SOAP11Version.getSingleton().getSenderFaultCode());

		throw fault;
	}

	/**
	 * 
	 * Method for client to initiate an acknowledgement request message.
	 * 
	 * @param options
	 * @param sequenceKey
	 * @param serverSequenceId
	 * @param throwExceptionOnFailure
	 * @throws Exception
	 */
	public void sendRMAcknowledgementRequest(Options options, String sequenceKey, String serverSequenceId, boolean throwExceptionOnFailure) throws Exception{

		boolean exceptionHappened = false;
		try {
			initializeClient(options);
			try{
				ISRMSequenceHelper.sendAcknowledgementRequest(wsStaxClient, sequenceKey, opts.getToEPR().getAddress());

				//check if there is any exception in sending the acknowledgement request
				checkLastSendError(serverSequenceId);

			}catch(AxisFault fault){
				handleSandeshaFault(fault);
			}

		}catch(Exception ex){
			exceptionHappened = true;
			if (throwExceptionOnFailure) {
				throw ex;
			}
			convertExceptionToFaultIData(pipeline, ex, false, false);
			extractResponseData(pipeline);
		}finally{
			populateTransportHeadersForSequenceKey(serverSequenceId, exceptionHappened);

			cleanupClientAndTransport();
		}
	}

	/** 
	 * common initialization of the client
	 */
	private void initializeClient() throws ServerException, NSException, WSClientException, AxiomCoderException{

		IData authInfoData = null;
		// The "auth" value is only read from the pipeline here. Removing it is up to
		// clearPipelineOfAddedVariables.
		if(pipelineCursor.first("auth")) {
			authInfoData = (IData)pipelineCursor.getValue();
		}

		if ((this.operationName != null) && (this.binder != null)) {
			this.operation = this.binder.getOperation(this.operationName);
		}
		// The SOAP version must be set before the client is created and before the addressing
		// role, which depends on it, is resolved.
		resolveSOAPVersion();

		//create WSStackClient to provide a handle on the operation to be invoked
		createStaxClient();

		opts = wsStaxClient.getWSOptions();

		// The alias must be resolved before the URL and auth info, since both take their host,
		// port, proxy and credentials from it.
		setEndpointAlias();

		resolveEndpointURLAndHTTPProxy();
		// This also sets kac and the key aliases used just below, so it must run after the
		// endpoint URL is resolved, which decides isHTTPSRequest.
		HttpTransportProperties.Authenticator authenticator = setWSAuthInfo(authInfoData);
		opts.setProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_", authenticator);

		if (aliasEndpoint != null) {
			opts.setProperty("$IS.ENDPOINT.ALIAS.NAME", aliasEndpoint.getAliasName());
		}

		if (null != kac) {
			opts.setProperty("$IS.HTTPS.KEY.AND.CERT", kac);
		}
		if (null != keyStoreAlias) {
			ClientSecurityCredentials clientSecCreds= new ClientSecurityCredentials(keyStoreAlias, keyAlias);
			opts.setProperty("$IS.HTTPS.CLIENT.SECURITY.CREDENTIALS", clientSecCreds);
		}

		//set WSD.BINDER Operation Object
		opts.setProperty("$IS.WSD", wsd);
		opts.setProperty("$IS.BINDER", binder);
		opts.setProperty("$IS.OPERATION", operation);

		//Add the WSD, binder and operation names to the properties
		if(wsd != null){
			opts.setProperty("$IS.WSD.NAME", wsd.getNSName().getFullName());
		}
		if(binder != null){
			opts.setProperty("$IS.BINDER.NAME", binder.getBinderName());
		}
		if(operation != null){
			opts.setProperty("$IS.OPERATION.NAME", operation.getOperationName());
		}

		com.wm.util.QName rpcMethodName = null;
		if(pipelineCursor.first("rpcMethod")) {
			IData rpcMethod = (IData)pipelineCursor.getValue();
			if (rpcMethod != null) {
				IDataCursor methodCursor = rpcMethod.getCursor();
				rpcMethodName = com.wm.util.QName.create((String) IDataUtil.get(methodCursor, "namespaceName"), (String) IDataUtil.get(methodCursor, "localName"));
			}
		}
		opts.setProperty("$IS.RPC.METHOD.NAME", rpcMethodName);

		//Set the pipeline in the Options, so that it can be used at the Transport level
		opts.setProperty("servicePipeline", pipeline);

		setTimeoutOption(pipelineCursor, opts);

		opts.setProperty("CHARACTER_SET_ENCODING", IDataUtil.getString(pipelineCursor, "encoding"));

		//no exception is thrown when a soap fault is received in the response
		opts.setExceptionToBeThrownOnSOAPFault(false);

		//Add the transportHeaders of the input pipeline to the HTTP Headers in the options
		setTransportHeaders(pipelineCursor, opts);

		opts.setProperty("$IS.TRANSPORT.INFO.BEAN", new TransportInfoBean());

		//Apply the security configuration if rampart is engaged
		if (wsStaxClient.isEngaged("rampart")) {
			// Security configuration is applied before the To address and addressing options are
			// set.
			WSSecurityUtil.applySecurityConfiguration(new WSStackUtils.PropertyAccessor(opts), pipeline, wsd, aliasEndpoint, false);
		}

		//set the TO of the target EPR, also for one way
		opts.setTo(new WSEndpointReferenceImpl(endPointURL));

		//set the Addressing options if addressing is engaged
		isAddressingEngaged = wsStaxClient.isEngaged("addressing");
		if( isAddressingEngaged ) {
			setAddressingOptions();
		} else {
			// the addressing handler sits in a global phase once any client engages addressing
			opts.setProperty(AddressingConstants.DISABLE_ADDRESSING_FOR_OUT_MESSAGES, Boolean.TRUE);
		}

		//set the reliable messaging options if Sandesha2 is engaged
		isReliableMessagingEngaged = wsStaxClient.isEngaged("sandesha2");
		if( isReliableMessagingEngaged ) {
			setReliableMessagingOptions();
		}

	}

	/**
	 * get the endpoint & http proxy information for endpoint URL. If there is no alias
	 * the endpoint from the input or the binder is used, else host and port of the alias replace those of the endpoint.
	 */
	private void resolveEndpointURLAndHTTPProxy() throws ServerException {
		if (Strings.isBlank(this.endPointURL) && (this.binder != null)) {
			this.endPointURL = this.binder.getPortAddress();
		}

		try {
			if (aliasEndpoint != null) {

				WSEndpoint.TransportInfo tInfo = aliasEndpoint.getTransportInfo();
				if (tInfo instanceof WSEndpoint.HTTPTransportInfo) {
					WSEndpoint.HTTPTransportInfo httpInfo = (WSEndpoint.HTTPTransportInfo) tInfo;
					String aliasHost = httpInfo.getHost();
					String aliasPort = httpInfo.getPort();
					// A null alias port becomes -1 and is handed on to the host and port
					// replacement. A non-numeric port throws NumberFormatException.
					int port = (aliasPort == null) ? -1 : Integer.parseInt(aliasPort);

					//replace the host and port if present in the URI from Alias.
					this.endPointURL = URIParser.replaceHostAndPort(this.endPointURL, aliasHost, port);

					//set the proxy alias of the transport info if present
					String proxyAlias = httpInfo.getProxyAlias();
					if (proxyAlias != null) {
						this.opts.setProperty("proxyAlias", proxyAlias);
					}

				} 

			} 
		} catch (URISyntaxException e) {
			throw new ServerException(e);
		}

		if (this.endPointURL.startsWith("https")) {
			isHTTPSRequest = true;
		}

	}

	private void createStaxClient() throws NSException, WSClientException {
		//determine Service QName
		this.serviceQName = wsd.getExternalServiceName();
		Definition cachedDefinition = wsd.getCachedDefinition(false);

		if (this.serviceQName == null) {
			// If the descriptor names no external service, the service is looked up in the cached
			// definition by the binder's port and binding.
			this.serviceQName = JavaxWSDLUtils.getServiceWithPortAndBinding(cachedDefinition, binder.getPortName(), binder.getBindingName());
		}

		WSDLSource[] wsdlSources = wsd.getExternalWSDLSources();
		// External WSDL sources need their own resolvers so that imports and schemas are loaded
		// from those sources.
		if( wsdlSources != null && wsdlSources.length > 0 ) {
			ISImportsResolver importsResolver = new ISImportsResolver(wsdlSources);
			WSStackDeploymentUtils.ISSchemaResolver schemaResolver = new WSStackDeploymentUtils.ISSchemaResolver(wsdlSources);

			wsStaxClient = (IWSStaxClient) Server.getAxisClientFactory().newClient(
					"com.zallador.wsstack.client.impl.WSStaxClientImpl",
					cachedDefinition, importsResolver, schemaResolver,
					this.serviceQName, binder.getPortName(), wssConfig);
		}else {

			wsStaxClient = (IWSStaxClient)Server.getAxisClientFactory().newClient("com.zallador.wsstack.client.impl.WSStaxClientImpl", cachedDefinition, this.serviceQName, binder.getPortName(), wssConfig);
		}

		// the descriptor's addressing flag, policies and their modules, as its provider side gets them
		AxisService clientService = wsStaxClient.getServiceClient().getAxisService();
		try {
			WSStackDeploymentUtils.engageModules(wsd, clientService, clientService.getAxisConfiguration());
		} catch (AxisFault | ServiceException e) {
			throw new WSClientException(e);
		}
	}

	/**
	 * common initialization of the client using options
	 */
	private void initializeClient(Options options) throws ServerException, NSException, WSClientException, AxiomCoderException{

		resolveSOAPVersion();

		setEndpointAlias();

		resolveEndpointURLAndHTTPProxy();
		// No pipeline auth is passed, so credentials come only from the alias and the invoke
		// state.
		HttpTransportProperties.Authenticator authenticator = setWSAuthInfo(null);
		options.setProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_", authenticator);
		if (aliasEndpoint != null) {
			options.setProperty("$IS.ENDPOINT.ALIAS.NAME", aliasEndpoint.getAliasName());
		}

		if (null != kac) {
			options.setProperty("$IS.HTTPS.KEY.AND.CERT", kac);
		}
		if (null != keyStoreAlias) {
			ClientSecurityCredentials clientSecCreds= new ClientSecurityCredentials(keyStoreAlias, keyAlias);
			options.setProperty("$IS.HTTPS.CLIENT.SECURITY.CREDENTIALS", clientSecCreds);
		}

		//create WSStackClient to provide a handle on the operation to be invoked
		createStaxClient();

		// The caller's Options are wrapped and replace the client's own options, so the earlier
		// default options are discarded.
		opts = new ISWSOptionsImpl(options);
		wsStaxClient.setOptions(opts);

		opts.setProperty("$IS.TRANSPORT.INFO.BEAN", new TransportInfoBean());

		//check whether addressing is engaged
		isAddressingEngaged = wsStaxClient.isEngaged("addressing");

		//check whether Sandesha2 is engaged
		isReliableMessagingEngaged = wsStaxClient.isEngaged("sandesha2");

		//used to determine whether kerberos token is present or not.
		isKerberos = pipelineCursor.next("Kerberos");
	}

	/**
	 * Resolves the soap version from either the SOAPEnvelope if it is not null
	 * otherwise by the WSBinder instance 
	 */
	private void resolveSOAPVersion() {
		//Determine the SOAP Version
		if(soapRequest != null) {
			isSOAPVesrion_1_2 = WSStackUtils.isSOAPVersion_1_2(soapRequest);
		}else {
			// Without a request envelope, only the exact "SOAP 1.2 Protocol" binder value selects
			// SOAP 1.2. Any other value means 1.1.
			isSOAPVesrion_1_2 = ("SOAP 1.2 Protocol".equals(binder.getSOAPProtocol()));
		}
	}

	/**
	 * Sets the reliable messaging properties of the input pipeline on the client options.
	 * 
	 * @throws ValidationException
	 */
	private void setReliableMessagingOptions() throws ValidationException {

		//we support only Spec_2007_02 of Sandesha
		opts.setProperty("Sandesha2RMSpecVersion", "Spec_2007_02");

		//set the reliableMessageData on the client options
		IData reliableMessageData = IDataUtil.getIData(pipelineCursor, "reliableMessagingProperties");
		if(reliableMessageData != null){
			IDataMap reliableMessageDatamap = new IDataMap(reliableMessageData);
			//set the isLastmessage key on the options
			if(reliableMessageDatamap.get("isLastMessage") != null){
				boolean isLastMessage = reliableMessageDatamap.getAsBoolean("isLastMessage");
				opts.setProperty("Sandesha2LastMessage", String.valueOf(isLastMessage));
			}

			//set the sequenceKey on the options
			String sequenceKey = reliableMessageDatamap.getAsString("sequenceKey", null);
			if (!Strings.isBlank(sequenceKey)) {
				sequenceKey = sequenceKey.trim();
				// A key longer than 32 characters, after trimming, fails validation before it is
				// set.
				ValidationsUtil.validateForLength("sequenceKey", sequenceKey, 32);

				opts.setProperty("Sandesha2SequenceKey", sequenceKey);

			}

			//Set AcksTo EPR in options
			String ackToAddress = (String) IDataWmPathProcessor.getNode(reliableMessageData, "acksTo/address/value");
			if (!Strings.isBlank(ackToAddress)) {

				opts.setProperty("Sandesha2AcksTo", ackToAddress);

			}


		}
	}

	/**
	 * set the addressing headers on client options
	 * 
	 * @throws ServerException 
	 * @throws AxiomCoderException 
	 */
	private void setAddressingOptions() throws ServerException, AxiomCoderException{

		ISAddressingHelper.setAddressingVersion(opts, wsd);

		//Set the options for adding optional wsa headers
		opts.setProperty("includeOptionalHeaders", Boolean.TRUE.toString());
		//Set the options to not replace the existing addressing headers
		opts.setProperty("ReplaceAddressingHeaders", Boolean.FALSE.toString());

		String mustUnderstand = null;
		String role = null;
		IWSEndpointReference to = null;
		IWSEndpointReference from = null;
		IWSEndpointReference replyTo = null;
		IWSEndpointReference faultTo = null;

		if(wsd.isVersionSameOrAbove(NSWSDescriptor.Version._9_0)){

			IData addressingData = IDataUtil.getIData(pipelineCursor, "messageAddressingProperties");
			// An empty addressing document is treated as missing.
			if((addressingData != null) && (addressingData.getCursor().first())){
				IDataMap addressingDataMap = new IDataMap(addressingData);
				opts.setMessageId(addressingDataMap.getAsNonEmptyString("messageID"));

				WSEndpoint.MessageAddressingProperties messageAddressingProperties = new WSEndpoint.MessageAddressingProperties(addressingData, WSEndpoint.WSEndpointAliasType.CONSUMER);
				mustUnderstand = messageAddressingProperties.getMustUnderstand();
				role = messageAddressingProperties.getSOAPRole();
				//create from, to, replyTo and FaultTo
				if (messageAddressingProperties.getTo() != null && messageAddressingProperties.getTo().getAddress() != null) {
					to = ISAddressingHelper.createWSEndpointReference(messageAddressingProperties.getTo());

				}
				if ((messageAddressingProperties.getFrom() != null) && (messageAddressingProperties.getFrom().getAddress() != null)) {
					from = ISAddressingHelper.createWSEndpointReference(messageAddressingProperties.getFrom());

				}

				if ((messageAddressingProperties.getReplyTo() != null) && (messageAddressingProperties.getReplyTo().getAddress() != null)) {

					replyTo = ISAddressingHelper.createWSEndpointReference(messageAddressingProperties.getReplyTo());
				}

				if ((messageAddressingProperties.getFaultTo() != null) && (messageAddressingProperties.getFaultTo().getAddress() != null)) {
					faultTo = ISAddressingHelper.createWSEndpointReference(messageAddressingProperties.getFaultTo());
				}
			}

			//values from the input data take precedence over the Message Addressing Properties of the alias
			if (aliasEndpoint != null && aliasEndpoint.getMessageAddressingProperties() != null) {

				WSEndpoint.MessageAddressingProperties messageAddressingProperties = aliasEndpoint.getMessageAddressingProperties();
				if(mustUnderstand == null){
					mustUnderstand = messageAddressingProperties.getMustUnderstand(); 
				}
				if(role == null){
					role = messageAddressingProperties.getSOAPRole();
				}

				//create from, to, replyTo and FaultTo
				if ((to == null) && (messageAddressingProperties.getTo() != null) && (messageAddressingProperties.getTo().getAddress() != null)) {
					to = ISAddressingHelper.createWSEndpointReference(messageAddressingProperties.getTo());
				}
				if ((from == null) && (messageAddressingProperties.getFrom() != null) && (messageAddressingProperties.getFrom().getAddress() != null)) {
					from = ISAddressingHelper.createWSEndpointReference(messageAddressingProperties.getFrom());
				}
				if ((replyTo == null) && (messageAddressingProperties.getReplyTo() != null) && (messageAddressingProperties.getReplyTo().getAddress() != null)) {
					replyTo = ISAddressingHelper.createWSEndpointReference(messageAddressingProperties.getReplyTo());
				}
				if ((faultTo == null) && (messageAddressingProperties.getFaultTo() != null) && (messageAddressingProperties.getFaultTo().getAddress() != null)) {
					faultTo = ISAddressingHelper.createWSEndpointReference(messageAddressingProperties.getFaultTo());
				}
			}

			//set mustUnderstand, role, to, from, faultTo, replyTo on options
			if(mustUnderstand != null){
				opts.setProperty("addMustUnderstandToAddressingHeaders", mustUnderstand);
			}
			//role value is based on the protocol
			role = HandlerUtil.resolveActorValue(role, isSOAPVesrion_1_2);
			if(role != null){
				opts.setProperty("wsaddressingRole", role);
			}

			if(to != null){
				opts.setTo(to);
			}
			if(from != null){
				opts.setFrom(from);
			}
			if(replyTo != null){
				opts.setReplyTo(replyTo);
			}
			if(faultTo != null){
				opts.setFaultTo(faultTo);
			}
		}
	}

	private void setTransportHeaders(IDataCursor id, IWSOptions opts) throws ServerException {

		IData headers = null;

		if (id.first("transportHeaders")) {
			headers = (IData) id.getValue();
		}

		if (headers != null) {
			IDataCursor headerCursor = headers.getCursor();
			String key;
			String value;
			Object valueObj;
			while (headerCursor.next()) {
				key = headerCursor.getKey();
				valueObj = headerCursor.getValue();
				if (valueObj != null && !(valueObj instanceof String)) {
					// Only String or null header values are accepted. Any other type fails the
					// whole call.
					throw new ServerException(WebServiceStackExceptionBundle.class, WebServiceStackExceptionBundle.INVALID_HEADER_TYPE, "", key);
				}
				value = (String) valueObj;
				// A null Content-type or SOAPAction is sent as an empty value instead of being
				// dropped.
				if ("Content-type".equalsIgnoreCase(key) && value == null) {
					value = "";
				}

				if ("SOAPAction".equalsIgnoreCase(key) && value == null) {
					value = "";
				}

				if ((("User-Agent".equalsIgnoreCase(key))) && (value != null)) {
					//User-Agent is always set as User-agent
					opts.setHttpHeader("User-agent", value);
				} else {
					opts.setHttpHeader(key, value);
				}
			}
		}
	}

	private void setTimeoutOption(IDataCursor id, IWSOptions opts) {
		String timeout = (String) IDataUtil.get(id, "timeout");
		try {
			if ((timeout == null) || (timeout.trim().length() == 0)) {
				//Lets check if the server has a timeout defined, if so use that. If the server value is NULL, 
				//then the default -1 value would be used
				timeout = Config.getProperty("-1", "watt.server.SOAP.request.timeout");
				// "-1" means no SOAP timeout is configured, so the general network timeout, 300
				// seconds by default, applies.
				if (timeout.equals("-1")) {
					timeout = Config.getProperty("300", "watt.net.timeout");
				}
				// The server properties are in seconds and are scaled to milliseconds. For
				// example, a "watt.net.timeout" value of 300 becomes 300000. A pipeline "timeout"
				// is taken as milliseconds already and is only reparsed.
				timeout = Integer.toString(Integer.parseInt(timeout) * 1000);
			} else {
				timeout = Integer.toString(Integer.parseInt(timeout));
			}
		} catch (NumberFormatException e) {
			// A non-numeric timeout, from the pipeline or from configuration, leaves both the read
			// timeout and the connect timeout unset instead of failing the call.
			timeout = null;
		}
		if (timeout != null) {
			opts.setTimeoutMs(Long.valueOf(timeout));
			opts.setProperty("connectTimeout", timeout);
		}
	}

	public static void addMessageAddressingInfoToPipeline(IData pipeline, AdapterContext requestAdapterContext, AdapterContext responseAdapterContext) throws ServiceException {
		IDataMap messageAddressingInfo = new IDataMap();
		MessageContext requestContext = null;
		if(requestAdapterContext != null){
			requestContext = ((AdapterContextImpl)requestAdapterContext).getInternalMessageContext();
			if( requestContext != null ){
				//request message addressing properties
				IData requestMessageAddressingProperties = new Axis2ContextServices().getMessageAddressingProperties(requestContext);
				messageAddressingInfo.put("requestMessageAddressingProperties", requestMessageAddressingProperties);

			}
		}

		if(responseAdapterContext != null){
			MessageContext responseContext = ((AdapterContextImpl)responseAdapterContext).getInternalMessageContext();
			// The response is skipped when it shares the request's message context, so request
			// properties are not reported twice.
			if( (responseContext != null) && (requestContext != responseContext) ) {
				//the response addressing properties are added only when the addressing headers of the response were processed
				Boolean processedAddressingHeaders = (Boolean)responseContext.getProperty("IsAddressingProcessed");
				if(processedAddressingHeaders != null && processedAddressingHeaders){

					//response message addressing properties
					IData responseMessageAddressingProperties = new Axis2ContextServices().getMessageAddressingProperties(responseContext);
					messageAddressingInfo.put("responseMessageAddressingProperties", responseMessageAddressingProperties);
				}
			}
		}

		// Nothing is added to the pipeline when neither side has addressing properties.
		if(!messageAddressingInfo.isEmpty()){
			IDataUtil.put(pipeline.getCursor(), "messageAddressingInfo", messageAddressingInfo.getIData());
		}
	}

	/**
	 * Populate transport headers as well as other 
	 * information such as status, status message etc in the transportInfo of the pipeline.
	 * 
	 * @param pipeline
	 * @param propertyAccessor
	 * @param isException
	 * @param isPerformingResponseProcessing
	 */
	public static void populateTransportHeaders(IData pipeline, WSStackUtils.PropertyAccessor propertyAccessor, boolean isException, boolean isPerformingResponseProcessing){

		//first put the data into a temp transport headers variable. Transport headers variable consists of the fields
		// "header/lines", "header/requestLines", "header/statusMessage", "header/status"
		// these fields are moved from the transport headers variable to pipeline in next step.
		// while moving only those fields which are not null are moved.
		IData transportHeaders = IDataFactory.create();
		IDataCursor transportHeadersCursor = transportHeaders.getCursor();
		setResponseHeaders(propertyAccessor, transportHeadersCursor, isException, isPerformingResponseProcessing);
		transportHeadersCursor.destroy();

		//get collection of request headers and set it in the pipeline
		IData requestHeaders = (IData) IDataWmPathProcessor.getNode(transportHeaders, "header/requestLines");
		if(requestHeaders != null){
			IDataWmPathProcessor.putNode(pipeline, requestHeaders, "transportInfo/requestHeaders");
		}
		//get collection of response headers and set it in the pipeline
		IData responseHeaders = (IData) IDataWmPathProcessor.getNode(transportHeaders, "header/lines");
		if(responseHeaders != null){
			IDataWmPathProcessor.putNode(pipeline, responseHeaders, "transportInfo/responseHeaders");
		}

		//get status and statusmessage and set them in the pipeline
		Object status = IDataWmPathProcessor.getNode(transportHeaders, "header/status");
		if(status != null){
			IDataWmPathProcessor.putNode(pipeline, status, "transportInfo/status");
		}

		Object statusMessage = IDataWmPathProcessor.getNode(transportHeaders, "header/statusMessage");
		if(statusMessage != null){
			IDataWmPathProcessor.putNode(pipeline, statusMessage, "transportInfo/statusMessage");
		}
	}



	/**
	 * Given an message context, the method will populate the transport headers
	 * which will be set in the response pipeline as well as the status code and
	 * status message received back from the endpoint.
	 * 
	 * @param propertyAccessor
	 * @param id
	 * @param isException
	 * @param isPerformingResponseProcessing
	 */
	@SuppressWarnings("unchecked")
	public static void setResponseHeaders(WSStackUtils.PropertyAccessor propertyAccessor, IDataCursor id, boolean isException, boolean isPerformingResponseProcessing) {
		Map requestHeaders = null;
		Map responseHeaders = null;
		Object transportHeaders = propertyAccessor.getProperty("TRANSPORT_HEADERS");
		TransportInfoBean transportInfoBean = (TransportInfoBean) propertyAccessor.getProperty("$IS.TRANSPORT.INFO.BEAN");

		/*
		 * if TRANSPORT_HEADERS is available, then it is used directly, else use transport info bean, 
		 * since it wraps the required TRANSPORT_HEADERs details.
		 * 
		 * The status code and status message are read from the properties directly, 
		 * else from the transport info bean
		 */

		if (transportHeaders != null) { //response transport headers
			responseHeaders = (Map) transportHeaders;		

			//fetch request transport headers
			requestHeaders = (Map) responseHeaders.remove("WM_RESPONSE_TRANSPORT_HEADERS_MAP");
		}
		else{
			if(transportInfoBean != null){

				transportHeaders = transportInfoBean.getTransportHeadersMap();
				if (transportHeaders != null) { //response transport headers
					responseHeaders = (Map) transportHeaders;

					//fetch request transport headers
					requestHeaders = (Map) responseHeaders.remove("WM_RESPONSE_TRANSPORT_HEADERS_MAP");

				}
			}
		}

		// Fetch the HTTP status code.
		Integer rspCode = (Integer) propertyAccessor.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
		if (rspCode == null && transportInfoBean != null) {
			rspCode = transportInfoBean.getTransportStatus();
		}

		// Fetch the HTTP status message.
		String rspMsg = (String) propertyAccessor.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE);
		if (rspMsg == null && transportInfoBean != null) {
			rspMsg = transportInfoBean.getTransportStatusMessage();
		}

		//change the status and message
		if (isException && (rspCode == null)) {
			// When the call failed before any HTTP status was known, status 900 marks it as a
			// client-side error. The message tells request preparation apart from response
			// processing.
			rspCode = 900;

			if (rspMsg == null) {
				if (isPerformingResponseProcessing) {			
					rspMsg = "Error occurred while processing SOAP response";
				} else {
					rspMsg = "Error occurred while preparing SOAP request";
				}

			}
		}

		// Create headers.
		IData lines = IDataFactory.create();
		IDataCursor cur = lines.getCursor();

		//set response headers in pipeline
		if (responseHeaders != null) {
			if(responseHeaders instanceof CommonsTransportHeaders){
				CommonsTransportHeaders commonsTransportHeaders = (CommonsTransportHeaders)responseHeaders;
				for (Object key: commonsTransportHeaders.keySet()) {
					if (key != null) {
						// A header that repeats in the response is kept as several entries with
						// the same key, not collapsed into one value.
						Object value = commonsTransportHeaders.getAll(key);
						if(value instanceof List){
							List multiValues = (List)value;
							for(Object o :multiValues){
								cur.insertAfter(key.toString(), o);
							}
						}else {
							IDataUtil.put(cur, key.toString(), value);
						}
					}
				}
			}else{
				for (Object key: responseHeaders.keySet()) {
					if (key != null) {
						Object value = responseHeaders.get(key);
						IDataUtil.put(cur, key.toString(), value);
					}
				}
			}
		}


		//add request headers in pipeline
		IData requestLines = IDataFactory.create();
		cur = requestLines.getCursor();

		if (requestHeaders != null) {
			for (Object key: requestHeaders.keySet()) {
				Object value = requestHeaders.get(key);
				if (key != null) {
					IDataUtil.put(cur, key.toString(), value);
				}
			}
		}
		cur.destroy();

		// Set headers.
		IData iheaders = IDataFactory.create(new Object[][] {{"requestLines", requestLines},
			{"lines", lines},
			{"status", (rspCode == null) ? null : rspCode.toString()},
			{"statusMessage", rspMsg}});

		IDataUtil.put(id, "header", iheaders);
	}

	public boolean hasFault() {
		return fault;
	}

	public SOAPEnvelope getResponseEnvelope() {
		return responseEnvelope;
	}

	/**
	 * perform the cleanup on the client, also clean up transport to close any connections being held.
	 */
	public void cleanupClientAndTransport(){

		try {
			if (null != wsStaxClient) {
				try {
					wsStaxClient.cleanup();
				} finally {
					wsStaxClient.cleanupTransport();
				}
			}
		} catch (WSClientException e) {
			JournalLogger.logError(9998, 77, e);
			// Ignore this.
		}

	}

	private HttpTransportProperties.Authenticator setWSAuthInfo(IData aut) throws ServerException {
		//initialize to null
		String keystoreAliasFromEndpoint = null;
		String privateKeyAliasFromEndpoint = null;

		String transportUser = null;
		String transportPass = null;
		String transportAuthType = null;
		byte[] transportPrivateKey = null;
		byte[][] transportCertChain = null;
		String transportKeyStoreAlias = null;
		String transportPrivateKeyAlias = null;

		if (aut != null) {
			//read user and pass at aut level
			transportUser = ValuesEmulator.getString(aut, "user");
			transportPass = ValuesEmulator.getString(aut, "pass");
			IDataCursor autC = aut.getCursor();

			//otherwise read the "transport" data
			if (transportUser == null) {
				IData transport = null;
				if (autC.first("transport")) {
					transport = (IData)autC.getValue();
				}

				if (transport != null) {

					transportAuthType = ValuesEmulator.getString(transport, "type");
					transportUser = ValuesEmulator.getString(transport, "user");
					transportPass = ValuesEmulator.getString(transport, "pass");
					IData serverCerts = null;
					//read serverCerts
					IDataCursor transportCursor = transport.getCursor();
					if (transportCursor.first("serverCerts")) {
						serverCerts = (IData)transportCursor.getValue();
					}
					transportCursor.destroy();

					if (serverCerts != null) {

						transportKeyStoreAlias = ValuesEmulator.getString(serverCerts, "keyStoreAlias");
						transportPrivateKeyAlias = ValuesEmulator.getString(serverCerts, "keyAlias");
						//Input is NOT from ISKeyStore.
						if (transportKeyStoreAlias == null) {
							//read privateKey
							Object obj = ValuesEmulator.get(serverCerts, "privateKey");
							if (obj != null) {
								if (obj instanceof byte[]) {
									transportPrivateKey = (byte[])obj;
								}
								else {
									throw new ServerException("WS_CLIENT_INVALID_PRIVATE_KEY");
								}
							}
							//read certChain
							obj = ValuesEmulator.get(serverCerts, "certChain");
							if (obj != null) {
								if (obj instanceof Object[]) {
									//certChain is an Object array of byte arrays
									transportCertChain = new byte[((Object[])obj).length][];
									int i = 0;
									for (Object eachElement : (Object[])obj) {
										if (eachElement instanceof byte[]) {
											transportCertChain[i++] = (byte[]) eachElement;
										}
										else {
											throw new ServerException("wssClient.WS_CLIENT_INVALID_CERT_CHAIN");
										}
									}
								}
								else {
									throw new ServerException("wssClient.WS_CLIENT_INVALID_CERT_CHAIN");
								}
							}
						}
					}
				}
			}
			autC.destroy();


		}// aut != null

		//now check conditions to be satisfied thru Endpoint Alias
		if (aliasEndpoint != null && aliasEndpoint.getTransportInfo() != null &&
				(aliasEndpoint.getTransportInfo().isTransportTypeHTTP() ||
						aliasEndpoint.getTransportInfo().isTransportTypeHTTPS() )) {
			WSEndpoint.HTTPTransportInfo tInfo = (WSEndpoint.HTTPTransportInfo) aliasEndpoint.getTransportInfo();
			// The alias user and password apply when the input user is blank, so an input password
			// given with a blank user is replaced.
			if (transportUser == null || transportUser.trim().length() == 0) {
				transportUser = tInfo.getUser();
				transportPass = tInfo.getPassword();
			}

			if (Strings.isBlank(transportAuthType)) {
				transportAuthType = tInfo.getAuthType();
			}

			if (aliasEndpoint.getTransportInfo().isTransportTypeHTTPS()) {
				keystoreAliasFromEndpoint = ((WSEndpoint.HTTPSTransportInfo)tInfo).getKeyStoreAlias();
				privateKeyAliasFromEndpoint = ((WSEndpoint.HTTPSTransportInfo)tInfo).getPrivateKeyAlias();
			}
		}

		//get 2way keys if the end point is HTTPS
		if (isHTTPSRequest) {
			//check if user has supplied a keystore alias
			if (transportKeyStoreAlias != null) {

				// Keystores held in an HSM are rejected for HTTPS client keys.
				if (ISKeyStoreAccessorUtil.isHsm(transportKeyStoreAlias)) { 
					JournalLogger.logError(212, 88);
					throw new ServerException(B2BCoreMsgBundle.class, "88.212", "");
				}

				KeyStore.PrivateKeyEntry keyEntry = ISKeyStoreAccessorUtil.getPrivateKeyEntry(transportKeyStoreAlias, transportPrivateKeyAlias);
				kac = new KeyAndCert(ISKeyStoreAccessorUtil.getIaikCertificates(keyEntry.getCertificateChain()), keyEntry.getPrivateKey());
				keyStoreAlias = transportKeyStoreAlias;
				keyAlias = transportPrivateKeyAlias;
			}
			//check if user has supplied the private key explicitly (means input from Pipeline)
			else if (transportPrivateKey != null) {
				PrivateKey privateKey = null;
				X509Certificate[] certChain;
				try {
					privateKey = Util.loadRSAPrivateKey(transportPrivateKey);
					certChain = Util.loadX509Chain(transportCertChain);
				} catch (InvalidKeyException e) {
					throw new ServerException(UtilExceptionBundle.class, UtilExceptionBundle.INVALID_PRIVATE_KEY, null, e, new String[] { "" });
				} catch (CertificateException e) {
					throw new ServerException(UtilExceptionBundle.class, UtilExceptionBundle.INVALID_CERTIFICATE, null, e, new String[] { "" });
				} catch (IOException e) {
					throw new ServerException(UtilExceptionBundle.class, UtilExceptionBundle.IO_EXCEPTION_WHILE_READING_KEY_FILE, null, e, new String[] { "" });
				}

				kac = new KeyAndCert(certChain, privateKey);
				keyStoreAlias = null;
				keyAlias = null;
			} 
			//use the keys configured in the endpoint alias, HSM keys are not supported
			else if (keystoreAliasFromEndpoint != null) {
				if (ISKeyStoreAccessorUtil.isHsm(keystoreAliasFromEndpoint)) {
					JournalLogger.logError(212, 88);
					throw new ServerException(B2BCoreMsgBundle.class, "88.212", "");
				}

				KeyStore.PrivateKeyEntry keyEntry = ISKeyStoreAccessorUtil.getPrivateKeyEntry(keystoreAliasFromEndpoint, privateKeyAliasFromEndpoint);
				kac = new KeyAndCert(ISKeyStoreAccessorUtil.getIaikCertificates(keyEntry.getCertificateChain()), keyEntry.getPrivateKey());
				keyStoreAlias = keystoreAliasFromEndpoint;
				keyAlias = privateKeyAliasFromEndpoint;

			} 
			//kac is still null, so get it from current state
			if (kac == null) {
				InvokeState invokeState = InvokeState.getCurrentState();
				if (invokeState != null) { 
					ClientSecurityCredentials creds = invokeState.getClientSecurityCredentials();
					if (creds != null) {
						keyStoreAlias = creds.getKeystoreAlias(); 
						keyAlias = creds.getKeyAlias(); 

						// Credentials from the invoke state are used only when no other key source
						// supplied a key.
						KeyStore.PrivateKeyEntry keyEntry = ISKeyStoreAccessorUtil.getPrivateKeyEntry(keyStoreAlias, keyAlias);
						kac = new KeyAndCert(ISKeyStoreAccessorUtil.getIaikCertificates(keyEntry.getCertificateChain()), keyEntry.getPrivateKey());
					}
				}
			}
		}

		//priority for finding auth values
		//1. input from pipeline (at aut level or along with "transport" keyword)
		//2. values of the Endpoint Alias

		HttpTransportProperties.Authenticator authenticator = new HttpTransportProperties.Authenticator();
		List<String> auth = new ArrayList<String>();
		// Any auth type other than digest or NTLM, including null, falls back to Basic.
		if ("digest".equalsIgnoreCase(transportAuthType)) {
			auth.add("Digest");
		}
		else if ("NTLM".equalsIgnoreCase(transportAuthType)) {
			auth.add("NTLM");
		}
		else {
			auth.add("Basic");
		}
		authenticator.setAuthSchemes(auth);
		authenticator.setUsername(transportUser);
		authenticator.setPassword(transportPass);
		// Preemptive authentication sends the credentials on the first request without waiting for
		// a challenge.
		authenticator.setPreemptiveAuthentication(true);

		return authenticator;
	}

	/**
	 * Setting the Endpoint Alias
	 * The alias from the input takes precedence over the port alias of the binder
	 * 
	 * @throws ServerException
	 */
	private void setEndpointAlias() throws ServerException {

		if ((wsd != null) && (binder != null)) {

			//Resolve endpointAlias from PIPELINE, element called "endpointAlias"
			String endPointAliasStr = IDataUtil.getString(pipelineCursor, "endpointAlias");

			// An explicit alias must exist and the current user must pass its execute ACL.
			// Otherwise the call fails.
			if(!Strings.isBlank(endPointAliasStr)) {

				WSEndpoint endPointAlias = null;
				try {
					endPointAlias = WSEndpointManagerFacade.getConsumerEndpoint(endPointAliasStr, WSEndpoint.TransportInfo.TransportType.valueOf(binder.getTransportType().toUpperCase()));
				} catch (Exception e) {
					throw new ServerException(e);
				}

				if(endPointAlias == null) {
					throw new ServerException(SOAPExceptionBundle.class, SOAPExceptionBundle.WS_ENDPOINT_ALIAS_DOES_NOT_EXIST, "", endPointAliasStr);
				}

				if (!ACLManager.allow(endPointAlias.getExecuteACL(), InvokeState.getCurrentUser())) {
					throw new ServerException(SOAPExceptionBundle.class, SOAPExceptionBundle.WS_ENDPOINT_ACCESS_DENIED, "", endPointAliasStr);
				}

				this.aliasEndpoint = endPointAlias;
			}

			//If there is no endpoint alias set then the port alias of the WSBinder is taken
			if (aliasEndpoint == null) {
				String aliasName = binder.getPortAlias();
				try {
					// The binder's port alias is only a fallback and goes through no ACL check.
					this.aliasEndpoint = WSEndpointManagerFacade.getConsumerEndpoint(aliasName, WSEndpoint.TransportInfo.TransportType.valueOf(binder.getTransportType().toUpperCase()));
				} catch (Exception e) {
					throw new ServerException(e);
				}
			}
		}

	}

	public static String handleSOAPResponse(SOAPEnvelope soapResponse, boolean isFault, String soapprotocol, String[] styleAndUseStrings, NSWSDescriptor wsd, WSOperation operation, MEPType mepType, NSRecord outputSig, IData pipeline, AxiomSoapCoder soapCoder, AxiomSoapCoder soapCoderForHeader) throws ServiceException, AxiomCoderException, Exception, WMDocumentException {

		String soapStatus = "0";
		IData response = null;

		if (soapResponse != null) {

			IDataCursor pipelineCursor = pipeline.getCursor();

			IDataUtil.put(pipelineCursor, "soapResponseData", soapResponse);

			MessageContextType contextType = MessageContextType.AXIS2_MESSAGE_CONTEXT;
			AbstractSOAPServices soapServices = AbstractSOAPServices.getSOAPServices(contextType);
			if (isFault || soapServices.isSOAPFault(soapResponse)) {
				//populate detailRecord for decoding soap details field
				NSRecord[] possibleFaultDetails = null;
				if(outputSig != null) {
					possibleFaultDetails = getDetailEntryRecords(outputSig, soapprotocol, wsd);
				} else {
					WSRespMessage resp = operation.getWSResponse();
					if (resp != null) {
						WSFault[] wsFaults = resp.getFaults();
						if (wsFaults != null && wsFaults.length > 0) {
							possibleFaultDetails = new NSRecord[wsFaults.length];
							int count = 0;
							for (WSFault fault : wsFaults) {
								possibleFaultDetails[count] = fault.getNSRecord();
								count++;
							}
						}
					}
				}

				//decode the fault
				soapStatus = "1";
				response = decodeSOAPFault(wsd, soapResponse, soapprotocol, possibleFaultDetails, styleAndUseStrings, AbstractSOAPServices.getSOAPServices(MessageContextType.AXIS2_MESSAGE_CONTEXT), pipeline);
			} else if (mepType == null || mepType.equals(MEPType.MEP_URI_IN_OUT)) {
				response = soapCoder.decodeSOAPEnvelope(soapResponse, outputSig);
			} else {
				response = IDataFactory.create();
			}
			// A non-fault response for a MEP other than in-out is given an empty response document.
			IDataCursor responseCursor = response.getCursor();
			IDataUtil.put(pipelineCursor, "response", response);

			//add headers of SOAP response to pipeline
			SOAPHeader soapheader = null;
			soapheader = soapResponse.getHeader();

			//populate soap headers in the response only if enabled for the descriptor
			if (soapheader != null && wsd.isHeadersInPipelineEnabled()) {

				IData headerAsData = HeaderUtil.getSoapHeadersAsDataForPipeline(soapheader, operation.getWSResponse().getWSHeaders(), soapCoderForHeader, wsd);
				IDataUtil.put(responseCursor, "soapHeaders", headerAsData);

			}

			//put the response headers in the pipeline
			populateOutputHeaders(wsd, operation, soapCoderForHeader, soapheader, pipelineCursor);

			responseCursor.destroy(); 

			// This method checks required response headers, only warns if the body has a fault
			SOAPBody sBody = null;
			if (soapResponse != null) {
				sBody = soapResponse.getBody();
				if (sBody != null) {
					checkRequiredResponseHeaders(wsd, operation, soapheader, soapprotocol, sBody.hasFault());
				}
			}

			// Validation is on unless the system property is explicitly set to something other
			// than "true". It also needs an output signature and validation enabled on the
			// descriptor.
			boolean validateResponse = Boolean.valueOf(System.getProperty(VALIDATE_RESPONSE, "true")).booleanValue();
			// validate the SOAP response
			if (outputSig != null && validateResponse) {
				if (wsd.isValidateSOAPResponse()) {
					Validator validator = Validator.create(response, outputSig);
					if (validator == null) {
						throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.VALIDATOR_MISSING, "");
					}
					validator.setNamespace(Namespace.current());
					validator.setIgnoreContent(false);
					validator.setVerbose(SoapUtil.isDebug());
					// A value of -1 places no limit on the number of errors, so every validation
					// error is reported in the exception details.
					validator.setMaximumErrors(-1);
					Values result = Values.use(validator.validate());
					String isValid = (String)result.get("isValid");
					if (isValid.equals("false")) {
						String details = formatValidationErrors((Values[])result.get("errors"));
						if (SoapUtil.isDebug()) {
							JournalLogger.logDebugPlus(22, 88, new Object[] {soapResponse.toString(),result.toString()});
						}
						throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.OUTPUT_SIGNATURE_MISMATCH, "", details);
					}
				}
			}

		}

		return soapStatus;
	} 


	/** Examines record to determine the location of the fault
	 * detail entry.
	 * 
	 * @param connectorOutputSignature output signature containing the SOAP Fault record
	 * @param soapprotocol SOAP protocol being used (1.1 or 1.2)
	 * @param wsd the web service descriptor
	 * @return record representing details entry for a SOAP fault
	 */
	public static NSRecord[] getDetailEntryRecords(NSRecord connectorOutputSignature, String soapprotocol, NSWSDescriptor wsd) {
		NSRecord detailRecord = null;
		// Descriptors of version 8.2 or later use a single "fault/detail" path. Older descriptors
		// use a different record path for each SOAP protocol.
		if (wsd.isVersionSameOrAbove(NSWSDescriptor.Version._8_2)) {
			detailRecord = (NSRecord) NSRecordWmPathProcessor.get(connectorOutputSignature, "fault/detail");
		} else {
			if (soapprotocol.trim().equals("SOAP 1.1 Protocol")) {
				detailRecord = (NSRecord) NSRecordWmPathProcessor.get(connectorOutputSignature, "SOAP-FAULT/Fault_1_1"+"/detail");
			} else {
				detailRecord = (NSRecord) NSRecordWmPathProcessor.get(connectorOutputSignature, "SOAP-FAULT/Fault_1_2"+ "/SOAP-ENV:Detail" );		
			}
		}

		NSRecord[] detailEntryRecords = null;
		if( detailRecord != null ) {
			detailEntryRecords =  new NSRecord[]{detailRecord};
		}

		return detailEntryRecords;
	}

	/**
	 * return an IData fault block from a SOAP message based on the
	 * style and use
	 */
	public static IData decodeSOAPFault(NSWSDescriptor wsd, Object soapData, String soapprotocol, NSRecord[] possibleFaultDetails, String[] styleAndUseStrings, AbstractSOAPServices soapServices, IData pipeline) throws ServiceException {

		IDataCursor pipelineCursor = pipeline.getCursor();

		try {

			IData faultEntries = null;

			try {
				faultEntries = soapServices.getFaultBlock(soapData, styleAndUseStrings[0], styleAndUseStrings[1], soapprotocol, possibleFaultDetails, wsd.isVersionSameOrAbove(NSWSDescriptor.Version._8_2), false);

			} catch (ServiceException e) {
				//continue with empty fault entries
				faultEntries = IDataFactory.create();
			}

			//put detail and other things inside the fault node
			if (wsd.isVersionSameOrAbove(NSWSDescriptor.Version._8_2)) {
				IData faultIData = IDataFactory.create(new Object[][] {{ "fault", faultEntries }});

				// The last error data is moved from the top level of the pipeline into
				// fault/detail/lastError, so it does not appear twice.
				IData lastError = (IData) IDataUtil.get(pipelineCursor, "lastErrorData");
				IDataUtil.remove(pipelineCursor, "lastErrorData");
				if (lastError != null) {
					IDataWmPathProcessor.putNode(faultIData, lastError, "fault/detail/lastError");
				}

				return faultIData;

			} else {
				return IDataFactory.create(new Object[][] {{ "SOAP-ENV:Fault", faultEntries }});
			}

		} finally {
			pipelineCursor.destroy();
		}
	}

	/**
	 * Populate headers of response in pipeline.
	 * 
	 * @param wsd
	 * @param operation
	 * @param soapCoder
	 * @param soapheader
	 * @param pipelineCursor
	 * 
	 * @throws Exception
	 */
	public static void populateOutputHeaders(NSWSDescriptor wsd, WSOperation operation, Object soapCoder, Object soapheader, IDataCursor pipelineCursor) throws Exception {
		boolean isAxiomHeader = true;
		if (soapheader instanceof SOAPHeader) {
			isAxiomHeader = true;
		} else if (soapheader instanceof com.wm.app.b2b.server.saaj.SOAPHeader) {
			isAxiomHeader = false;
		}

		//get the headers from WSOperation
		WSHeader[] wsdHeaders = operation.getWSResponse().getWSHeaders();

		//check if headers are not null, process them
		if ((wsdHeaders != null) && (wsdHeaders.length > 0)) {
			String wsdIFC = wsd.getNSName().getInterfaceName().toString();
			String wsdName = wsd.getNSName().getNodeName().toString(); 
			// For example, interface "a.b" and descriptor "ws" give the folder name
			// "a.b.ws_.docTypes".
			String docTypesFolderName = wsdIFC + "." + wsdName + "_" + "." + "docTypes";		

			//group the wsdHeaders on the basis of their unique headerQNames, 
			// needed when multiple values of one header are present in the response.
			Map<com.wm.util.QName, List<WSHeader>> headersMap = new HashMap<com.wm.util.QName, List<WSHeader>>();
			for (WSHeader header : wsdHeaders) {
				com.wm.util.QName headerQName = HeaderUtil.getHeaderQName(header, wsd);
				if (!headersMap.containsKey(headerQName)) {
					headersMap.put(headerQName, new ArrayList<WSHeader>());
				}

				headersMap.get(headerQName).add(header);
			}

			for (Map.Entry<com.wm.util.QName, List<WSHeader>> headerEntry : headersMap.entrySet()) {
				com.wm.util.QName headerQName = headerEntry.getKey();
				List<WSHeader> headersList = headersMap.get(headerQName);
				WSHeader header = headersList.get(0);

				//find flat signature in document type
				String outHeaderRecordName = null;
				NSRecord headerRecord = null;
				//headers added by the client have their record in the docTypes folder
				if (header.isAddedByClient()) {

					outHeaderRecordName = NCName.encode(header.getDocType().replace(".", "_").replace(":", "_"));
					// format - interface folder, docTypesFolderName.docTypeNameencoded.ns
					headerRecord = (NSRecord) Namespace.current().getNode(NSName.create(docTypesFolderName, outHeaderRecordName));

					//if not found lets try with header QName
					if (headerRecord == null) {
						outHeaderRecordName = headerQName.getNCName();
						// format - interface folder, docTypesFolderName.qname.ns
						headerRecord = (NSRecord) Namespace.current().getNode(NSName.create(docTypesFolderName, outHeaderRecordName));
					}
				}

				//if not found lets try with header name
				if (headerRecord == null) {
					outHeaderRecordName = header.getName();
					headerRecord = header.getNSRecord();
				}

				if (headerRecord != null) {
					//get the record of the first field
					headerRecord = HeaderUtil.getRecordFromFirstField(headerRecord);

					//check if any headers present and put inside an IData type
					IData[] headerAsData = null;
					if(isAxiomHeader) {
						headerAsData = HeaderUtil.getSoapHeadersAsData((SOAPHeader) soapheader, headerQName, headerRecord, (AxiomSoapCoder) soapCoder, false, true);
					} else {
						headerAsData = HeaderUtil.getSoapHeadersAsData((com.wm.app.b2b.server.saaj.SOAPHeader) soapheader, headerQName, headerRecord, (ISoapCoder) soapCoder, false, true);
					}

					if (headerAsData != null && headerAsData.length > 0) {
						// A single value is stored directly. Several values are split by record
						// name and stored as arrays where there is more than one.
						if (headerAsData.length == 1) {
							IDataUtil.put(pipelineCursor, outHeaderRecordName, headerAsData[0]);
						} else {
							//perform sub-grouping on the basis of docTypes
							Map<String, List<IData>> outputHeaderMap = new HashMap<String, List<IData>>();
							int idataIndex = 0;
							for (WSHeader oneHeaderFromTheList : headersList) {
								///get actual record name from headerRecord
								if (oneHeaderFromTheList.isAddedByClient()) {

									outHeaderRecordName = NCName.encode(oneHeaderFromTheList.getDocType().replace(".", "_").replace(":", "_"));
									// format - interface folder, docTypesFolderName.docTypeNameencoded.ns
									headerRecord = (NSRecord) Namespace.current().getNode(NSName.create(docTypesFolderName, outHeaderRecordName));

									//if not found lets try with header QName
									if (headerRecord == null) {
										outHeaderRecordName = headerQName.getNCName();
										// format - interface folder, docTypesFolderName.qname.ns
										headerRecord = (NSRecord) Namespace.current().getNode(NSName.create(docTypesFolderName, outHeaderRecordName));
									}

								}
								//if not found lets try with header name
								if (headerRecord == null) {
									outHeaderRecordName = oneHeaderFromTheList.getName();
								}

								//build the outputHeaderMap
								if (!outputHeaderMap.containsKey(outHeaderRecordName)) {
									outputHeaderMap.put(outHeaderRecordName, new ArrayList<IData>());
								}

								// The decoded header values are assumed to come back in the same
								// order and number as the WSDL header definitions in this group.
								// More decoded values than definitions leave the extra values
								// unassigned, and fewer raise an index error.
								outputHeaderMap.get(outHeaderRecordName).add(headerAsData[idataIndex++]);
							}

							for (String outRecordName : outputHeaderMap.keySet()) {
								List<IData> outIDataList = outputHeaderMap.get(outRecordName);
								if (outIDataList.size() == 1) {
									IDataUtil.put(pipelineCursor, outRecordName, outIDataList.get(0));
								} else {
									IDataUtil.put(pipelineCursor, outRecordName, outIDataList.toArray(new IData[outIDataList.size()]));
								}
							}

						}
					}
				}
			}
		}
	}

	public static void checkRequiredResponseHeaders(NSWSDescriptor wsd, WSOperation op, Object soapheader, String soapProtocol, boolean warnOnly) throws ServiceException {
		//collect the response headers defined for the operation
		Vector<QName> requiredHeaders = new Vector<QName>();
		if (op != null) {
			WSHeader[] headers = op.getWSResponse().getWSHeaders();
			if (headers != null) {
				for (int h = 0; h < headers.length; h++) {
					NSRecord rec = headers[h].getNSRecord();
					if (rec != null) {
						com.wm.util.QName univName = HeaderUtil.getHeaderQName(headers[h], wsd);

						if (univName == null) {
							String doctype = headers[h].getDocType();
							int indx = doctype.indexOf(':');
							// A doctype with no ':' gives an indx of -1, and substring(0, -1)
							// throws.
							univName = com.wm.util.QName.create(doctype.substring(0, indx), doctype.substring(indx + 1));
						}
						QName qName = new QName(univName.getNamespace(), univName.getNCName());
						requiredHeaders.add(qName);
					}
				}
			}
		}

		if (soapheader != null) {
			//compare the configured headers against what was received
			if (soapheader instanceof com.wm.app.b2b.server.saaj.SOAPHeader) {
				com.wm.app.b2b.server.saaj.SOAPHeader saajHeader = (com.wm.app.b2b.server.saaj.SOAPHeader) soapheader;

				Iterator<?> hdriter = saajHeader.examineAllHeaderElements();
				while (hdriter.hasNext()) {
					SOAPHeaderElement he = (SOAPHeaderElement) hdriter.next();
					QName heq = new QName(he.getNamespaceURI(), he.getLocalName());
					if (requiredHeaders.contains(heq)) {
						requiredHeaders.remove(heq);
					}
				}
			} else if (soapheader instanceof SOAPHeader){
				SOAPHeader omHeader = (SOAPHeader) soapheader;
				Iterator<?> hdriter = omHeader.examineAllHeaderBlocks();
				while (hdriter.hasNext()) {
					SOAPHeaderBlock he = (SOAPHeaderBlock) hdriter.next();
					QName heq = he.getQName();
					if (requiredHeaders.contains(heq)) {
						requiredHeaders.remove(heq);
					}
				}
			}
		}
		//if wsd contains required headers which are not present in the response, warn or throw an exception
		if (requiredHeaders.size() > 0) {

			String missingHeaders = "";
			while (requiredHeaders.size() > 0) {
				QName qName = requiredHeaders.remove(0);

				// Each missing header is listed as "namespace:localName; ". The last separator is
				// trimmed below, so "a:x; b:y; " becomes "a:x; b:y".
				missingHeaders += qName.getNamespaceURI() + ":" + qName.getLocalPart() + "; ";
			}

			if (missingHeaders.endsWith("; ")) {
				// trim off the last ;
				missingHeaders = missingHeaders.substring(0, missingHeaders.lastIndexOf(";"));
			}

			SOAPException se = new SOAPException("Client", SOAPExceptionBundle.MISSING_HEADERS_RESPONSE, SOAP.getSOAPActor(), null, new Object[] { missingHeaders }, null, null,
					SoapUtil.isDebug(), soapProtocol);

			if (warnOnly) {
				JournalLogger.logWarning(9443, 88, missingHeaders);
			} else {
				// Missing required headers only fail the call when the body carries no fault and
				// the ignore property is not "true".
				boolean skipIt = Boolean.valueOf(System.getProperty(IGNORE_MISSING_HEADER_RESPONSE, "false")).booleanValue();
				if (!skipIt) {
					throw se;
				}
			}

		}
	}


	/**
	 * format the validation errors
	 */
	public static String formatValidationErrors(Values[] errors) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < errors.length; i++) {
			sb.append("\n\terrorCode=");
			sb.append(errors[i].get("errorCode"));
			sb.append("\n\tpathName=");
			sb.append(errors[i].get("pathName"));
			sb.append("\n\terrorMessage=");
			sb.append(errors[i].get("errorMessage"));
			sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * Convert the exception into fault IData when an exception occurred either while sending/receiving.
	 * it does the following:
	 *   1. if not processing the SOAP response, it marks the header status code 200 as 900,
	 *      or creates a header with status code 900 if there is none
	 *   2. it creates the response/fault idata, with detail/lastError as the error data of pub.client:soapClient 
	 *   3. it clears the pipeline of temporary variables added internally so that Pipeline/Response can be referred without any extra fields
	 * @param pipeline
	 * @param e
	 * @param isPerformingResponseProcessing
	 * @param authFromAlias - indicates whether the auth input is removed from the pipeline
	 */
	public static void convertExceptionToFaultIData(IData pipeline, Throwable e, boolean isPerformingResponseProcessing, boolean authFromAlias) {

		IDataCursor pipelineCursor = pipeline.getCursor();
		Throwable cause = null;
		String body = null;
		if (e instanceof ISRuntimeException) {
			cause = ((ISRuntimeException) e).getWrappedException();
		} else {
			cause = e.getCause();
		}

		if (cause != null && cause instanceof AxisFault) {
			body = cause.getLocalizedMessage();

		}
		if (body == null || body.length() < 1) {
			body = e.getLocalizedMessage();
		}

		//in case of exception during preparing request, mark transport/status code as 900
		if (!isPerformingResponseProcessing) {
			IData header = IDataUtil.getIData(pipelineCursor, "header");
			if (header != null) {
				IDataCursor headerCr = header.getCursor();
				String status = IDataUtil.getString(headerCr, "status");
				// Only a 200 status is turned into 900. A real HTTP error status from the endpoint
				// is kept as received.
				if ("200".equals(status)) {
					IDataUtil.put(headerCr, "status", "900");
					IDataUtil.put(headerCr, "statusMessage", "Error occurred while processing SOAP response.");
				}
				headerCr.destroy();
			} else {
				header = IDataFactory.create();
				IDataCursor headerCr = header.getCursor();
				IDataUtil.put(headerCr, "status", "900");
				IDataUtil.put(headerCr, "statusMessage", "Error occurred while preparing SOAP request.");
				IDataUtil.put(headerCr, "lines", IDataFactory.create());
				IDataUtil.put(headerCr, "requestLines", IDataFactory.create());
				headerCr.destroy();
				IDataUtil.put(pipelineCursor, "header", header);
			}

		}

		try {
			//build the error data for pub.client:soapClient to fill the detail node
			IData errorData = ErrorManager.handleError(e, Namespace.getService(NSName.create("pub.client:soapClient")), Values.use(pipeline));						

			IData faultIData = IDataFactory.create(new Object[][] { 
					{ "code", IDataFactory.create(new Object[][] { 
											{ "localName", "Exception" }
			}
					)
			}, 
			{ "reasons", new IData[] { IDataFactory.create(new Object[][] { 
						{ "@lang", InvokeState.getCurrentState().getIContext().getLanguage() }, 
						{ "*body", body }
			}
					)
			}
			}
			, { "node",	SOAP.resolveSOAPActorInfo() }
			, { "role",	WSStackUtils.getSOAPRole() }
			, { "detail", IDataFactory.create(new Object[][] { 
							{ "lastError", errorData }
			}

					)
			}
			});

			//put fault to response
			IData responseFault = IDataFactory.create(new Object[][] { { "fault", faultIData } });
			IDataUtil.put(pipelineCursor, "response", responseFault);
			IDataUtil.put(pipelineCursor, "soapStatus", "1");

			//clear pipeline of any vars that are added by this code, so that response can be referred without any extra fields
			clearPipelineOfAddedVariables(pipelineCursor, authFromAlias);

		} catch (Exception e1) {
			//ignored
		}
	}

	/**
	 * utility method to extract the response data from the pipeline. 
	 * It retrieves the response information from response field and places it at the top-level (tagged on at the end)
	 * It then removes unnecesaary variables related to response being processed. 
	 * @param pipeline
	 */
	public static void extractResponseData(IData pipeline) {

		IDataCursor pipelineCursor = pipeline.getCursor();
		IData responseData = IDataUtil.getIData(pipelineCursor, "response");
		IDataUtil.remove(pipelineCursor, "response");
		IDataUtil.remove(pipelineCursor, "soapResponseData");
		IDataUtil.remove(pipelineCursor, "soapStatus");
		pipelineCursor.destroy();
		// The fields of the response are appended to the top level of the pipeline. A null
		// response adds nothing.
		IDataUtil.append(responseData, pipeline);

	}

	/**
	 * Util method to clean the pipeline of any variables added programatically as part of soapClient processing.
	 * @param pipelineCursor
	 * @param removeAuth
	 */
	private static void clearPipelineOfAddedVariables(IDataCursor pipelineCursor, boolean removeAuth) {
		IDataUtil.remove(pipelineCursor, "style");
		IDataUtil.remove(pipelineCursor, "use");
		if (removeAuth) {
			// "auth" is removed only on request, so input credentials stay available when they did
			// not come from an alias.
			IDataUtil.remove(pipelineCursor, "auth");
		}
		IDataUtil.remove(pipelineCursor, "method");
		IDataUtil.remove(pipelineCursor, "rpcMethod");
		IDataUtil.remove(pipelineCursor, "url");
		IDataUtil.remove(pipelineCursor, "loadAs");
		IDataUtil.remove(pipelineCursor, "timeout");
		IDataUtil.remove(pipelineCursor, "connectTimeout");
		IDataUtil.remove(pipelineCursor, "wsdName");
		IDataUtil.remove(pipelineCursor, "wsdBinderName");
		IDataUtil.remove(pipelineCursor, "wsdOperationName");
		IDataUtil.remove(pipelineCursor, "soapProtocol");
		IDataUtil.remove(pipelineCursor, "headers");
		IDataUtil.remove(pipelineCursor, "data");
		IDataUtil.remove(pipelineCursor, "body");
		IDataUtil.remove(pipelineCursor, "encodedURL");
		IDataUtil.remove(pipelineCursor, "soapHeaders");
	}

	private static class ISWSOptionsImpl extends WSOptionsImpl {
		public ISWSOptionsImpl(Options options) {
			super(options);
		}

	}

}
