/*
 * Server-side Axis2 handler for outgoing responses and faults that, when the outbound context
 * lacks the IS web service descriptor, copies the request's IS properties from the paired inbound
 * context. For addressing-engaged descriptors at version 9.0 or later, it then resolves the
 * binder's port alias and the response address to a configured response endpoint. That endpoint
 * supplies addressing headers, HTTP authentication, HTTPS client credentials, the proxy alias or
 * JMS sender info on the outbound context. Any failure during that lookup surfaces as a
 * receiver-side AxisFault.
 */
package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.soap.handler.HandlerUtil;
import com.wm.app.b2b.server.wss.addressing.ISAddressingHelper;
import com.wm.app.b2b.ws.util.WSEndpointManagerFacade;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.lang.websvc.WSOperation;
import com.wm.resources.B2BCoreMsgBundle;
import com.wm.security.ClientSecurityCredentials;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.util.JournalLogger;

import iaik.security.ssl.KeyAndCert;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.handlers.AbstractHandler;
import org.apache.axis2.transport.http.HttpTransportProperties;

public class PopulateResponseContextHandler extends AbstractHandler {

	/**
	 * Every path returns CONTINUE, so the handler never stops the chain; it only acts on
	 * server-side OUT or OUT_FAULT flows.
	 */
	public InvocationResponse invoke(MessageContext outMessageContext)
	throws AxisFault {

		//Process Outflow
		if (outMessageContext.isServerSide() &&  (outMessageContext.getFLOW() == MessageContext.OUT_FLOW || outMessageContext.getFLOW() == MessageContext.OUT_FAULT_FLOW)) {

			//To Populate ResponseContext if UnProcessedFault occurs (Dispatch error in AttachmentStreamHandler)
			NSWSDescriptor nsWSDescriptor = WSStackUtils.getNSWSDescriptor(new WSStackUtils.PropertyAccessor(outMessageContext)); 
			// A descriptor already on the outbound context means the normal path filled it in, so
			// nothing is copied.
			if (nsWSDescriptor != null) {
				return InvocationResponse.CONTINUE; //Do nothing, properly processed case 
			} else {
				//Try to get inMessageContext, since populateResponseContext() operates on inContext
				MessageContext inMessageContext = WSStackUtils.getInMsgContextFromOutMsgContext(outMessageContext);
				nsWSDescriptor = null;
				// Without an inbound context there is nothing to copy from, and control falls
				// through to CONTINUE.
				if (inMessageContext != null)  {
					nsWSDescriptor = WSStackUtils.getNSWSDescriptor(new WSStackUtils.PropertyAccessor(inMessageContext));
					if(nsWSDescriptor != null){
						populateResponseContext(inMessageContext, outMessageContext);
					}else{
						return InvocationResponse.CONTINUE;
					}
				}
			}
			return InvocationResponse.CONTINUE;
		} else {
			return InvocationResponse.CONTINUE;
		}
	}

	/**
	 * inContext must be non-null, because it is dereferenced below without a check; invoke only
	 * passes a non-null one.
	 */
	private void populateResponseContext(MessageContext inContext, MessageContext outContext) throws AxisFault {

		if (outContext == null) {
			return;
		}

		WSStackUtils.PropertyAccessor property = new WSStackUtils.PropertyAccessor(inContext);
		NSWSDescriptor wsd = WSStackUtils.getNSWSDescriptor(property);
		WSBinder binder = WSStackUtils.getWSBinder(property);
		WSOperation operation = WSStackUtils.getWSOperation(property);
		// The request envelope supplies the SOAP version, used for resolving the addressing role
		// and for the fault code of any thrown AxisFault.
		SOAPEnvelope requestEnvelope = inContext.getEnvelope();

		// copy the request's IS properties into the out msg context

		outContext.setProperty("$IS.WSD.SERVICE.NAME", inContext.getProperty("$IS.WSD.SERVICE.NAME"));
        // The raw objects are copied even when null, while the derived name properties below are
        // set only when their source exists.
        outContext.setProperty("$IS.WSD", wsd);
        outContext.setProperty("$IS.BINDER", binder);
        outContext.setProperty("$IS.OPERATION", operation);
        outContext.setProperty("$IS.SECURITY.CONTEXT", inContext.getProperty("$IS.SECURITY.CONTEXT"));

		if (wsd != null) {
			outContext.setProperty("$IS.WSD.NAME", wsd.getNSName().getFullName());
		}
		if (binder != null) {
			outContext.setProperty("$IS.BINDER.NAME", binder.getBinderName());
		}
		if (operation != null) {
			outContext.setProperty("$IS.OPERATION.NAME", operation.getOperationName());
		}


		// Addressing headers are configured only when the "addressing" module is engaged on the
		// outbound context.
		boolean isAddressingModuleEngaged = outContext.isEngaged("addressing");

		//add wsa headers
		if(wsd != null && binder != null && requestEnvelope != null && isAddressingModuleEngaged) {
			ISAddressingHelper.setAddressingVersion(outContext, wsd);
			// These flags are stored as the strings "true" and "false", not as Boolean objects.
			outContext.setProperty("includeOptionalHeaders", Boolean.TRUE.toString());
			outContext.setProperty("ReplaceAddressingHeaders", Boolean.FALSE.toString());

			if (wsd.isVersionSameOrAbove(NSWSDescriptor.Version._9_0) == true) {
				EndpointReference toEPR = outContext.getTo();
				// An anonymous To address gets no alias lookup, nor does a binder without a port
				// alias.
				if(binder.getPortAlias() != null && toEPR != null && toEPR.hasAnonymousAddress() == false) {
					//distributed
					JMSTransportSenderInfo jmsTransportInfo = null;
					// This exact address string is the key into the alias's response-to map, and
					// it drives the "jms:" fallback below.
					String responseAddress = toEPR.getAddress();
					try {
						// The binder's transport name is upper-cased to match the enum, so "https"
						// becomes HTTPS; an unknown name makes valueOf throw, and the catch below
						// turns that into an AxisFault.
						WSEndpoint.TransportInfo.TransportType tt = WSEndpoint.TransportInfo.TransportType.valueOf(binder.getTransportType().toUpperCase());
						WSEndpoint aliasEndpoint = WSEndpointManagerFacade.getProviderEndpoint(binder.getPortAlias(), tt);
						if(aliasEndpoint == null) {
							//can't be redispatched
						} else {
							if(aliasEndpoint.getMessageAddressingProperties() != null) {
								if(aliasEndpoint.getMessageAddressingProperties().getResponseToMap() != null) {
									WSEndpoint responseEndpointAlias = aliasEndpoint.getMessageAddressingProperties().getResponseToMap().get(responseAddress);
									if(responseEndpointAlias != null) {
										WSEndpoint.MessageAddressingProperties messageAddressingProperties = null;
										{
											WSEndpoint.MessageAddressingProperties map = responseEndpointAlias.getMessageAddressingProperties();
											if(map != null) {
												messageAddressingProperties = map;
												if(messageAddressingProperties.getMustUnderstand() != null) {
													outContext.setProperty("addMustUnderstandToAddressingHeaders", messageAddressingProperties.getMustUnderstand());
												}
												// The configured role is resolved against SOAP 1.2
												// or 1.1, depending on the request envelope.
												String soapRole = HandlerUtil.resolveActorValue(messageAddressingProperties.getSOAPRole(), WSStackUtils.isSOAPVersion_1_2(requestEnvelope));
												if (soapRole != null) {
													outContext.setProperty("wsaddressingRole", soapRole);
												}
												// From, ReplyTo and FaultTo are overridden only when
												// configured with an address; otherwise the existing
												// values stay.
												if(messageAddressingProperties.getFrom() != null && messageAddressingProperties.getFrom().getAddress() != null) {
													outContext.setFrom(((ISAddressingHelper.ISWSEndpointReferenceImpl)ISAddressingHelper.createWSEndpointReference(messageAddressingProperties.getFrom())).getInternalEndpointReference());
												}
												if(messageAddressingProperties.getReplyTo() != null && messageAddressingProperties.getReplyTo().getAddress() != null) {
													outContext.setReplyTo(((ISAddressingHelper.ISWSEndpointReferenceImpl)ISAddressingHelper.createWSEndpointReference(messageAddressingProperties.getReplyTo())).getInternalEndpointReference());
												}
												if(messageAddressingProperties.getFaultTo() != null && messageAddressingProperties.getFaultTo().getAddress() != null) {
													outContext.setFaultTo(((ISAddressingHelper.ISWSEndpointReferenceImpl)ISAddressingHelper.createWSEndpointReference(messageAddressingProperties.getFaultTo())).getInternalEndpointReference());
												}
											}
										}
										// http(s) response channel info
										WSEndpoint.TransportInfo tInfo = responseEndpointAlias.getTransportInfo();
										// Any transport other than HTTP or HTTPS is treated as JMS
										// in the else branch.
										if((tInfo.getTransportType() == WSEndpoint.TransportInfo.TransportType.HTTP) || (tInfo.getTransportType() == WSEndpoint.TransportInfo.TransportType.HTTPS)) { 
											WSEndpoint.HTTPTransportInfo httpInfo = (WSEndpoint.HTTPTransportInfo)(Object)tInfo;
											if(httpInfo.getUser() != null) { 
												HttpTransportProperties.Authenticator authenticator = new HttpTransportProperties.Authenticator();
												List<String> auth = new ArrayList<String>();
												// Only "digest", in any letter case, selects Digest;
												// any other value, including null, selects Basic,
												// and preemptive mode sends the credentials with the
												// first request.
												if("digest".equalsIgnoreCase(httpInfo.getAuthType())) {
													auth.add("Digest");
												} else {
													auth.add("Basic");
												}
												authenticator.setAuthSchemes(auth);
												authenticator.setUsername(httpInfo.getUser());
												authenticator.setPassword(httpInfo.getPassword());
												authenticator.setPreemptiveAuthentication(true);
												outContext.setProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_", authenticator);
											}
											if(tInfo.getTransportType() == WSEndpoint.TransportInfo.TransportType.HTTPS) {
												String keystoreAlias = ((WSEndpoint.HTTPSTransportInfo)(Object)tInfo).getKeyStoreAlias();
												String privateKeyAlias = ((WSEndpoint.HTTPSTransportInfo)(Object)tInfo).getPrivateKeyAlias();
												//set client credentials
												if(keystoreAlias != null) {
													// This AxisFault is raised inside the try, so the
													// catch below re-wraps it as an internal server
													// error fault.
													if(ISKeyStoreAccessorUtil.isHsm(keystoreAlias)) {
														// ClientSecurityCredentials cannot work against an HSM.
														JournalLogger.logError(212, 88);
														ServiceException se = new ServiceException(B2BCoreMsgBundle.class, "88.212", "");
														AxisFault af = new AxisFault(requestEnvelope.getVersion().getReceiverFaultCode(), se.getLocalizedMessage(), null);
														throw af;
													}
													
													// Both the alias-based credentials and an IAIK
													// KeyAndCert, built from the private key and its
													// converted certificate chain, are stored for the
													// HTTPS sender.
													ClientSecurityCredentials clientSecCreds = new ClientSecurityCredentials(keystoreAlias, privateKeyAlias);
													outContext.setProperty("$IS.HTTPS.CLIENT.SECURITY.CREDENTIALS", clientSecCreds);
													KeyStore.PrivateKeyEntry keyEntry = ISKeyStoreAccessorUtil.getPrivateKeyEntry(keystoreAlias, privateKeyAlias);
													KeyAndCert kac = new KeyAndCert(ISKeyStoreAccessorUtil.getIaikCertificates(keyEntry
															.getCertificateChain()), keyEntry.getPrivateKey());
													outContext.setProperty("$IS.HTTPS.KEY.AND.CERT", kac);
												}
											}
											//Proxyalias from endpoint
											String proxyAlias = httpInfo.getProxyAlias();
											if (proxyAlias != null) {
												outContext.setProperty("proxyAlias", proxyAlias);
											}
										} else {
											// jms response channel info
											jmsTransportInfo = new JMSTransportSenderInfo((WSEndpoint.JMSEndpointInfo)(Object)tInfo, responseAddress);
										}

										// jms server info
										WSEndpoint.MessageInfo responseMessageInfo = responseEndpointAlias.getMessageInfo();
										// The alias itself is stored only when it carries
										// non-empty message info.
										if(responseMessageInfo != null && responseMessageInfo.isEmpty() == false) {
											outContext.setProperty("$IS.RESPONSE.ENDPOINT.ALIAS", responseEndpointAlias);
										}
									}
								}
							}
						}
						// Fallback when no JMS info came from an alias. For example, an address
						// starting "jms:" with no matching response endpoint, or one whose
						// endpoint is HTTP, still gets sender info built from the address alone.
						if(jmsTransportInfo == null && responseAddress.startsWith("jms:")) {
							jmsTransportInfo = new JMSTransportSenderInfo(responseAddress);
						}
						if(jmsTransportInfo != null) {
							// inContext = request
							inContext.setProperty("OutTransportInfo", jmsTransportInfo);
							outContext.setProperty("OutTransportInfo", jmsTransportInfo);
						}
					} catch(Exception e) {
						// Any exception, including an AxisFault thrown above, becomes a receiver
						// fault carrying the original message and cause.
						ServiceException se = new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.INTERNAL_SERVER_ERROR, "",e,new String[]{e.getMessage()});
						AxisFault af = new AxisFault(requestEnvelope.getVersion().getReceiverFaultCode(), se.getLocalizedMessage(),e);
						throw af;
					}
				}
			}
		}
	}
}
