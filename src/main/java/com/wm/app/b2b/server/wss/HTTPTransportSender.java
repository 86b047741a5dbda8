/*
 * Sends an outgoing Axis2 message over HTTP to a remote endpoint, or writes a reply onto the
 * output stream of an incoming HTTP exchange, depending on whether invoke finds an endpoint
 * address. The remote path runs writeMessageWithWebM, which configures a per-thread HttpContext,
 * sends by HTTP method and hands the answer to handleResponse and processResponse; these turn it
 * into transport headers, status properties and a TRANSPORT_IN stream on the operation context.
 * The reply path, sendUsingOutputStream, copies headers and status onto the response and formats
 * the body, gzipped when requested. Two ThreadLocals hold the context from getHttpContext and
 * whether a session context was created, so cleanup must run later on the same thread to
 * disconnect and release them. Errors become logged AxisFaults through the makeFault overloads,
 * with text from the resource bundle.
 */
package com.wm.app.b2b.server.wss;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.StateManager;
import com.wm.app.b2b.server.resources.WebServiceStackExceptionBundle;
import com.wm.data.IData;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSOperation;
import com.wm.net.HttpContext;
import com.wm.net.HttpHeader;
import com.wm.net.HttpInputStream;
import com.wm.net.NetException;
import com.wm.security.ClientSecurityCredentials;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.util.Config;
import com.wm.util.Streams;
import com.wm.util.Strings;
import com.wm.util.Values;

import iaik.security.ssl.KeyAndCert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.stream.FactoryConfigurationError;

import org.apache.axiom.mime.impl.javamail.JavaMailMultipartWriterFactory;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.OperationContext;
import org.apache.axis2.context.ServiceContext;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.TransportOutDescription;
import org.apache.axis2.engine.Handler;
import org.apache.axis2.handlers.AbstractHandler;
import org.apache.axis2.transport.MessageFormatter;
import org.apache.axis2.transport.OutTransportInfo;
import org.apache.axis2.transport.TransportSender;
import org.apache.axis2.transport.TransportUtils;
import org.apache.axis2.transport.http.AxisRequestEntity;
import org.apache.axis2.transport.http.CommonsTransportHeaders;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.axis2.transport.http.ServletBasedOutTransportInfo;
import org.apache.axis2.util.JavaUtils;
import org.apache.axis2.util.MultiValueMap;
import org.apache.commons.httpclient.Header;
import org.apache.http.HttpVersion;

/**
 * Sends Axis2 messages over HTTP.
 */
public class HTTPTransportSender extends AbstractHandler implements TransportSender {
	
	/**
	 * Key under which addRequestHeaders stores the sent request's header map inside the transport
	 * headers; setRequestHeaders skips entries with this name so that map is never sent out again
	 * as a header.
	 */
	private static final String WM_RESPONSE_TRANSPORT_HEADERS_MAP = "WM_RESPONSE_TRANSPORT_HEADERS_MAP";
	
	/**
	 * System property that, when true, makes every outbound call use a new
	 * session context instead of the current session.
	 */
	private static final String NEW_SESSION_CONTEXT = "watt.server.new.http.session.context";
	
	/**
	 * Read once when the class loads; Boolean(String) yields true only for the text "true" in any
	 * case, so an absent or other value leaves it off. When on, obtainHTTPHeaderInformation turns
	 * a text/plain reply to a client call into a fault that carries the body text.
	 */
	private static final boolean convertPlainTextHTTPResponseIntoSOAPFault = new Boolean(System.getProperty("watt.server.soap.convertPlainTextHTTPResponseIntoSOAPFault")).booleanValue();

	/**
	 * The HTTP version used to decide on chunked transfer encoding.
	 */
	protected String httpVersion = HTTPConstants.HEADER_PROTOCOL_11;
	
	/**
	 * Our resource bundle.
	 */
	protected ResourceBundle bundle = ResourceBundle.getBundle(WebServiceStackExceptionBundle.class.getName());
	
	/**
	 * Holds the HTTP context of the current thread so that it can be
	 * disconnected on cleanup.
	 */
	private static ThreadLocal<HttpContext> localContext = new ThreadLocal<HttpContext>() {
		// Starting at null lets cleanup tell whether getHttpContext ever stored a context on this
		// thread.
		protected HttpContext initialValue() {
			return null;
		}
	};
	
	/**
	 * TRUE only after getHttpContext created a session through StateManager; cleanup then kills
	 * that session, while the FALSE default makes cleanup skip threads that never got a context.
	 */
	private static ThreadLocal<Boolean> newSession = new ThreadLocal<Boolean>() {
		protected Boolean initialValue() {
			return Boolean.FALSE;
		}
	};
	
	private static final boolean DEBUG = false;
	/**
	 * Message-context key under which processResponse stores the raw response HttpHeader.
	 */
	public static final String WEBM_RESPONSE_HEADER = "webMethodsResponseHeader" ;
	
	/**
	 * Default constructor: there are no parameters we need to
	 * save.
	 */
	public HTTPTransportSender() {
	}

	/**
	 * This is called when Axis2 is starting up. There is nothing to initialize
	 * in this case.
	 */
	public void init(ConfigurationContext confContext, TransportOutDescription transportOut) throws AxisFault {}
	
	/**
	 * This is called when Axis2 is shutting down. There is nothing to clean up
	 * in this case.
	 */
	public void stop() {}

	/**
	 * Clean up this HTTP connection and any session context created for
	 * the current thread.
	 */
	public void cleanup(MessageContext msgContext) throws AxisFault {
		
		// Only the thread that ran getHttpContext sees its context here; remove() clears the slot
		// so a reused thread starts with no stale connection.
		HttpContext ctx = localContext.get();
		
		//Do really only if there is a thing to do
		if(null != ctx) {
			ctx.disconnect();
			localContext.remove();
		}
		
		// The session is killed only if this class created it; an exception from killContext is
		// ignored so that the session reset and the flag removal below still run.
		if (newSession.get().booleanValue()) {
			Session ssn = Service.getSession();
			if (ssn != null) {
				try {
					StateManager.killContext(ssn.getSessionID());
				} catch(Exception ex) {
				}
				// Clears the session that getHttpContext placed on the current InvokeState.
				InvokeState.setCurrentSession(null);
			}
			
			newSession.remove();
		}
	}

	/**
	 * Invoke this message.
	 * 
	 * @return InvocationResponse response to use in continuing through the flow.
	 * @exception AxisFault on all errors
	 */
	public Handler.InvocationResponse invoke(MessageContext msgContext) throws AxisFault {
		
		// Decides between the two paths: a known endpoint means an HTTP request to it, no endpoint
		// means the message is a reply written to the incoming connection's stream.
		try {
			
			// Run the outbound callback service, if one is configured
		    
			NSWSDescriptor wsd = (NSWSDescriptor) msgContext.getProperty("$IS.WSD");
			
			// The callback runs only when the descriptor names a non-empty service, and it gets
			// the message context before any output format is built.
			if(wsd != null && wsd.getOutboundCallbackServiceName() != null && !"".equals(wsd.getOutboundCallbackServiceName())) {
				OutboundCallbackServiceHandler.invokeCallbackService(wsd.getOutboundCallbackServiceName(), msgContext, true);
			}
			
			OMOutputFormat format = new OMOutputFormat();
			format.setMultipartWriterFactory(JavaMailMultipartWriterFactory.INSTANCE);
			// The MTOM, SwA and REST flags are settled on the message context first and then
			// copied into the format, so the formatter and the format agree.
			msgContext.setDoingMTOM(TransportUtils.doWriteMTOM(msgContext));
			msgContext.setDoingSwA(TransportUtils.doWriteSwA(msgContext));
        	msgContext.setDoingREST(TransportUtils.isDoingREST(msgContext));		
			
			format.setSOAP11(msgContext.isSOAP11());
			format.setDoOptimize(msgContext.isDoingMTOM());
			format.setDoingSWA(msgContext.isDoingSwA());
			format.setCharSetEncoding(TransportUtils.getCharSetEncoding(msgContext));
			
			// A caller-supplied MIME boundary replaces the one the format would otherwise use.
			Object mimeBoundaryProperty = msgContext.getProperty("mimeBoundary");
			if (mimeBoundaryProperty != null) {
				format.setMimeBoundary((String) mimeBoundaryProperty);
			}

			EndpointReference epr = null;
			// A TransportURL property wins over the To address; an anonymous To address means
			// reply on the incoming connection, so epr stays null and the stream path is taken.
			String transportURL = (String) msgContext.getProperty("TransportURL");
			if (transportURL != null) {
				epr = new EndpointReference(transportURL);
			} else {
				if (msgContext.getTo() != null && !msgContext.getTo().hasAnonymousAddress()) {
					epr = msgContext.getTo();
				}
			}
			// With a WS-Addressing none address nothing is sent and the response is not marked
			// written, yet the handler still returns CONTINUE.
			if (epr != null) {
				if (!epr.hasNoneAddress()) {
					writeMessageWithWebM(msgContext, epr, format);
					TransportUtils.setResponseWritten(msgContext, true);
				}
			} else {
				// Without an endpoint the only target left is the TRANSPORT_OUT stream; if that
				// property is missing too, a NO_ENDPOINT fault is raised.
				if (msgContext.getProperty(MessageContext.TRANSPORT_OUT) == null) {
					throw makeFault(WebServiceStackExceptionBundle.NO_ENDPOINT);
				}
				sendUsingOutputStream(msgContext, format);
				TransportUtils.setResponseWritten(msgContext, true);
			}
		} catch (FactoryConfigurationError e) {
			// Stream-factory configuration errors and I/O errors are turned into logged
			// AxisFaults.
			throw makeFault(e);
		} catch (IOException e) {
			throw makeFault(e);
		} finally {
			// The client key chain that writeMessageWithWebM may put on the InvokeState is cleared
			// on every exit, success or fault, so the next call on this thread starts without it.
			InvokeState is = InvokeState.getCurrentState();
			if (is != null)
			  is.setKeyAndChain(null);
		}
		return Handler.InvocationResponse.CONTINUE;
	}

	/**
	 * Send using the supplied output stream.
	 */
	private void sendUsingOutputStream(MessageContext msgContext, OMOutputFormat format) throws AxisFault {
		
		OutputStream out = (OutputStream) msgContext.getProperty(MessageContext.TRANSPORT_OUT);
		
		// The transport info is required because the content type is set on it before the body is
		// written.
		OutTransportInfo transportInfo = (OutTransportInfo) msgContext.getProperty("OutTransportInfo");		
		
		if (transportInfo == null) {
			throw makeFault(WebServiceStackExceptionBundle.NO_TRANSPORT);
		} 
		
		ServletBasedOutTransportInfo servletBasedOutTransportInfo = null;
		
		// Servlet-based transport info only gets the custom HTTP_HEADERS copied; an
		// AxisHttpResponseAdapter also gets header cleanup, chunking, fault status and an explicit
		// status; any other kind only gets the content type below.
		if (transportInfo instanceof ServletBasedOutTransportInfo) {
			servletBasedOutTransportInfo = (ServletBasedOutTransportInfo) transportInfo;
			
			// Copy the custom HTTP headers into the servlet transport info
			List customHeaders = (List)msgContext.getProperty(HTTPConstants.HTTP_HEADERS);
			if (customHeaders != null) {
				Iterator iter = customHeaders.iterator();
				while (iter.hasNext()) {
					Header header = (Header) iter.next();
					if (header != null) {
						servletBasedOutTransportInfo.addHeader(header.getName(), header.getValue());
					}
				}
			}
			
		} else if (transportInfo instanceof AxisHttpResponseAdapter) {
			final AxisHttpResponseAdapter response = (AxisHttpResponseAdapter) transportInfo;
			
			// Runs before setRequestHeaders copies TRANSPORT_HEADERS onto the response, so headers
			// that the HTTP layer writes itself are not sent twice.
			removeUnwantedHeaders(msgContext);
						
			// Chunking needs both an HTTP/1.1 response and isTransferEncodingChunked; in that case
			// the body goes to the response's own stream instead of TRANSPORT_OUT.
			if (response.getHttpVersion() == HttpVersion.HTTP_1_1 && isTransferEncodingChunked(msgContext)) {
				response.setHeader(HTTPConstants.HEADER_TRANSFER_ENCODING, HTTPConstants.HEADER_TRANSFER_ENCODING_CHUNKED);
				out = response.getOutputStream();
			}			
		
			// if fault response, then set the status code
			if (msgContext.getEnvelope().getBody().hasFault() || msgContext.isProcessingFault()) {
				WSStackUtils.setResponseStatus(response, msgContext.getFailureReason());
			}
			
			// The getter and setter adapt the message context and the response to
			// setRequestHeaders; null values are dropped rather than sent as empty headers.
			setRequestHeaders(new PropertyGetter() {
				
				public Object getProperty(String key) {
					return msgContext.getProperty(key);
				}
			},  new PropertySetter() {

				public void setProperty(String key, Object value) {
					if (value != null) {
						response.addHeader(key, value.toString());
					}
				}
				
			});

			// Only an Integer status is applied; its reason text comes from MC_HTTP_STATUS_MESSAGE
			// and may be null.
			Object rspCode = msgContext.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
			
			if (rspCode instanceof Integer) {
				response.setStatus(((Integer) rspCode).intValue(),
						(String) msgContext
								.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE));			
				
			}
			
		}
		
		// Lets the writer close itself when the formatter finishes, so the stream is not left
		// half-written.
		format.setAutoCloseWriter(true);
		
		MessageFormatter messageFormatter = TransportUtils.getMessageFormatter(msgContext);
		if (messageFormatter == null) {
			throw makeFault(WebServiceStackExceptionBundle.NO_FORMATTER);
		}


		// write the response to the stream
		try {
			// The content type must be on the transport info before any body byte is written, as
			// headers go out first.
			transportInfo.setContentType(messageFormatter.getContentType(msgContext, format, findSOAPAction(msgContext)));

			// Gzip is decided in order: an explicit gzipResponse option, then an Accept-Encoding
			// option on the Options matched exactly with equalsIgnoreCase, then the
			// Accept-Encoding header of the incoming "In" message, looked up under both spellings
			// and matched with contains. For example, a request header of "gzip, deflate" sets
			// gzip to true through the last step.
			Object gzip = msgContext.getOptions().getProperty("gzipResponse");
			
			if (gzip == null) {
				// Check to see if compression is supported by the requestor
				String acceptEncoding = (String) msgContext.getOptions().getProperty(HTTPConstants.HEADER_ACCEPT_ENCODING);
				if (acceptEncoding != null) {
					if (acceptEncoding.equalsIgnoreCase(HTTPConstants.COMPRESSION_GZIP)) {
						gzip = acceptEncoding;
					}			
				} else {
					if(msgContext != null){
						OperationContext operationcontext = msgContext.getOperationContext();
						if(operationcontext != null){
						  MessageContext reqMsgContext = operationcontext.getMessageContext("In");
						  if(reqMsgContext != null) {
							Map<String, String> transportHeaders = (Map <String, String>)reqMsgContext.getProperty("TRANSPORT_HEADERS");
							if (transportHeaders != null &&  (transportHeaders.containsKey("Accept-Encoding") || transportHeaders.containsKey("Accept-Encoding".toLowerCase()))) {
								String compression = transportHeaders.get("Accept-Encoding") == null ? transportHeaders.get("Accept-Encoding".toLowerCase()) : transportHeaders.get("Accept-Encoding");

								if(compression != null && compression.contains(HTTPConstants.COMPRESSION_GZIP)) {
									gzip = true;
								}
								
							}
						  }
						}
					}
				}
			}
			
			// Compression happens only when JavaUtils.isTrueExplicitly accepts the collected
			// value.
			if ((gzip != null) && JavaUtils.isTrueExplicitly(gzip)) {				
				if (servletBasedOutTransportInfo != null) {
					servletBasedOutTransportInfo.addHeader(HTTPConstants.HEADER_CONTENT_ENCODING, HTTPConstants.COMPRESSION_GZIP);
				} else if (transportInfo != null && transportInfo instanceof AxisHttpResponseAdapter) {
					AxisHttpResponseAdapter response = (AxisHttpResponseAdapter) transportInfo;
					// Content-Encoding is added only when the adapter lacks it, so a header
					// already copied from the custom headers is not duplicated.
					if (!response.containsHeader(HTTPConstants.HEADER_CONTENT_ENCODING)) {
						response.addHeader(HTTPConstants.HEADER_CONTENT_ENCODING, HTTPConstants.COMPRESSION_GZIP);				
					}
				}
								
				// The whole body is built in memory with getBytes; finish writes the gzip trailer
				// before flush and close, and closing the gzip stream also closes the stream
				// beneath it.
				try {
					out = new GZIPOutputStream(out);					
					out.write(messageFormatter.getBytes(msgContext, format));
					((GZIPOutputStream)out).finish();
					out.flush();
					out.close();
				} catch (IOException e) {
					throw makeFault(e, WebServiceStackExceptionBundle.UNABLE_TO_COMPRESS_RESPONSE);
				}				
			} else {
				// The uncompressed body is streamed straight to out without buffering it first.
				messageFormatter.writeTo(msgContext, format, out, false);
			}

		} catch (AxisFault axisFault) {
			makeFault(axisFault, WebServiceStackExceptionBundle.UNABLE_TO_WRITE_RESPONSE);
		}
	}

	/**
	 * Write the message to the specified endpoint.
	 */
	private void writeMessageWithWebM(final MessageContext messageContext, EndpointReference toEPR, OMOutputFormat format)
			throws AxisFault {

		// Three stages, each in its own try: prepare the connection, send the request, handle the
		// response. isException lets each finally block disconnect only on failure; on success the
		// connection stays open for the response stream and is closed later by cleanup.
		InputStream responseInputStream = null;
		// Obtained before the first try, so a failure here is not mapped to a 900 status; the
		// context is also stored in localContext for cleanup.
		HttpContext httpContext = getHttpContext();
		boolean isException = false;
		URL url = null;
		String httpMethod = null;
		String soapActionString = null;
		MessageFormatter messageFormatter = null;
		
		try {
			Options o = messageContext.getOptions();
			
			ServiceContext serviceContext = messageContext.getServiceContext();
			// The service pipeline may carry useJSSE and jsseEnabledProtocols; each is copied into
			// the connection values only when present.
			IData pipeline = (IData)serviceContext.getProperty("servicePipeline");
			Values context = new Values();
			if (pipeline != null) {
				IDataMap pipe = new IDataMap(pipeline);
				String useJSSEStr = pipe.getAsString("useJSSE", null);
				if (useJSSEStr != null) {
										
					context.put("useJSSE", useJSSEStr);
				}

				String jsseEnabledProtocols = pipe.getAsString("jsseEnabledProtocols", null);
				if (jsseEnabledProtocols != null) {										
					context.put("jsseEnabledProtocols", jsseEnabledProtocols);
				}
				
			
			}
			
			
			// The scheme defaults to BASIC and becomes the first listed scheme if any. DIGEST puts
			// the credentials into the connection values, NTLM marks the values and sets the
			// credentials, and every other scheme, BASIC with an empty list included, only sets
			// the credentials.
			HttpTransportProperties.Authenticator auth =
				(HttpTransportProperties.Authenticator) messageContext.getProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_");
			String authType = "";
			
			url = new URL(toEPR.getAddress());
			if (auth != null) {
				authType = HttpTransportProperties.Authenticator.BASIC;
				List authSchemes = auth.getAuthSchemes();
				if (!authSchemes.isEmpty())
					authType = (String)authSchemes.get(0);
					if (HttpTransportProperties.Authenticator.DIGEST.equalsIgnoreCase(authType)) {

						context.put("isDigestAuthentication", Boolean.valueOf(true));
						context.put("digestUser", auth.getUsername());
						context.put("digestPassword", auth.getPassword());
					}else if (HttpTransportProperties.Authenticator.NTLM.equalsIgnoreCase(authType)) {
						context.put("NTLM", authType);
						httpContext.setAuth(auth.getUsername(), auth.getPassword());
						
					} else {
						httpContext.setAuth(auth.getUsername(), auth.getPassword());
				}
			}
			
			// A negative Options timeout is left out; connectTimeout falls back to that same
			// value. For example, a timeout of 30000 and no connectTimeout property gives both
			// entries 30000.
			long timeout = o.getTimeOutInMilliSeconds();
			if (timeout > -1L) {
				context.put("timeout", Long.toString(timeout));
			}
					
			String connectTimeout = (String)messageContext.getProperty("connectTimeout");
			if (connectTimeout != null && connectTimeout.trim().length() > 0) {						
				context.put("connectTimeout", connectTimeout);
			} else {
				context.put("connectTimeout", timeout);
			}
			
			String proxyAlias = (String)messageContext.getProperty("proxyAlias");
			if (proxyAlias != null && proxyAlias.trim().length() > 0) {						
				context.put("proxyAlias", proxyAlias);
			} 
			httpContext.setConnectionContext(context);
			// The client key starts from the stored key-and-cert property and is replaced when
			// both keyStoreAlias and keyAlias are set, by reading that private key entry and its
			// chain from the keystore accessor.
			KeyAndCert kac = (KeyAndCert)messageContext.getProperty("$IS.HTTPS.KEY.AND.CERT");
			
			ClientSecurityCredentials clientCreds = (ClientSecurityCredentials)messageContext.getProperty("$IS.HTTPS.CLIENT.SECURITY.CREDENTIALS");
			if (clientCreds != null)
				context.put("clientSecurityCredentials", clientCreds);

			
			String keyStoreAlias = (String)messageContext.getProperty("keyStoreAlias");
			String keyAlias = (String)messageContext.getProperty("keyAlias");
			
			if (!Strings.isEmpty(keyStoreAlias) && !Strings.isEmpty(keyAlias)) {
				KeyStore.PrivateKeyEntry keyEntry = ISKeyStoreAccessorUtil.getPrivateKeyEntry(keyStoreAlias, keyAlias);
				kac = new KeyAndCert(ISKeyStoreAccessorUtil.getIaikCertificates((X509Certificate[])keyEntry.getCertificateChain()),
						keyEntry.getPrivateKey());
			}
			
			// The key chain reaches the SSL layer through the current InvokeState, so without one
			// the call fails; invoke clears it again in its finally block.
			if (kac != null){
				InvokeState is = InvokeState.getCurrentState();
				if(is == null)
				  throw makeFault(new IllegalStateException("IS InvokeState is not defined so far; unable to set SSL properties"));
				is.setKeyAndChain(kac);
			}
			
			// The method name chooses the send branch later; null or any unlisted value means
			// POST.
			httpMethod = (String) messageContext.getProperty("HTTP_METHOD");
			
			// set the SOAPAction header
			soapActionString = findSOAPAction(messageContext);
			
			messageFormatter = TransportUtils.getMessageFormatter(messageContext);

			// The formatter may reshape the SOAP action and the target URL for the message kind,
			// so the URL built from the endpoint is replaced by its result.
			String soapAction = messageFormatter.formatSOAPAction(messageContext, format, soapActionString);

			url = messageFormatter.getTargetAddress(messageContext, format, url);

			final MessageContext ctx2 = messageContext;
			// Removes headers that the HTTP layer generates before the transport headers are
			// copied onto the request.
			removeUnwantedHeaders(messageContext);

			// set the custom http headers and user defined headers
			setRequestHeaders(new PropertyGetter() {
				
				public Object getProperty(String key) {
					return ctx2.getProperty(key);
				}
			},  new PropertySetter() {
				Values v = new Values();

				public void setProperty(String key, Object value) {
					
					v.put(key, value);
					httpContext.setTempHdr(v);
					
				}
			});		
			
			// setting the SOAP action after the custom headers, so that this one will not be
			// overridden.
			if (soapAction != null) {
				httpContext.setRequestHeader(HTTPConstants.HEADER_SOAP_ACTION, soapAction);
			}

		} catch (MalformedURLException e) {
			// Any preparation failure records the pseudo status 900 with override on, replacing
			// whatever a response header might show, and the finally block disconnects.
			obtainHTTPHeaderInformationForException(httpContext, messageContext, 900, 
									"Error occurred while preparing SOAP request", true);
			isException = true;
			throw makeFault(e);
		} catch (IOException e) {
			obtainHTTPHeaderInformationForException(httpContext, messageContext, 900,
									"Error occurred while preparing SOAP request", true);
			isException = true;
			throw makeFault(e);
		} catch (Throwable t) {
			obtainHTTPHeaderInformationForException(httpContext, messageContext, 900, 
									"Error occurred while preparing SOAP request", true);
			isException = true;
			throw makeFault(t);
		} finally {
			if (isException && httpContext != null) httpContext.disconnect();
		}
		
		try {
			// send the SOAP Message
			String contentType = getRequestContentType(messageContext, messageFormatter, 
							format, soapActionString);
			
			// GET and DELETE send no body, only a Content-Type header; PUT and POST stream the
			// formatted body through sendRequest.
			if ("GET".equalsIgnoreCase(httpMethod)) {
				httpContext.setRequestHeader(HTTPConstants.HEADER_CONTENT_TYPE, contentType);				
				responseInputStream = httpContext.get(url.toString());
			} else if ("DELETE".equalsIgnoreCase(httpMethod)) {
				httpContext.setRequestHeader(HTTPConstants.HEADER_CONTENT_TYPE, contentType);
				responseInputStream = httpContext.del(url.toString());
			} else if ("PUT".equalsIgnoreCase(httpMethod)) {
				// 1 selects PUT in HttpContext
				responseInputStream = sendRequest(1, messageContext, format, httpContext, url, 
						soapActionString, messageFormatter, contentType);
			} else {
				// 2 selects POST in HttpContext
				responseInputStream = sendRequest(2, messageContext, format, httpContext, url, 
										soapActionString, messageFormatter, contentType);
			}		
		
		} catch(NetException ne) {
			// With override off, a real status from the server's error response is kept; the
			// NetException overload also exposes that response body as TRANSPORT_IN.
			obtainHTTPHeaderInformationForException(httpContext, messageContext, 900, 
									"Error occurred while sending SOAP request", false);
			isException = true;
			throw makeFault(ne, messageContext);
		} catch(SocketTimeoutException ste) {
			// A read timeout is recorded as 408 "Timeout" with override on, replacing any partial
			// header status.
			obtainHTTPHeaderInformationForException(httpContext, messageContext, 408, 
									"Timeout", true);
			isException = true;
			throw makeFault(ste);
		} catch (IOException e) {
			obtainHTTPHeaderInformationForException(httpContext, messageContext, 900, 
									"Error occurred while sending SOAP request", false);
			isException = true;
			throw makeFault(e);
		} catch (Throwable t) {
			obtainHTTPHeaderInformationForException(httpContext, messageContext, 900, 
									"Error occurred while sending SOAP request", false);
			isException = true;
			throw makeFault(t);
		} finally {
			if (isException && httpContext != null) httpContext.disconnect();					
		}
		
		// On a fault while handling the response the connection is dropped; on success it stays
		// open because the published response stream is read later.
		try {
			
			//handle the response
			handleResponse(messageContext, httpContext, responseInputStream);
			
		} catch (AxisFault af) {
			if (httpContext != null) httpContext.disconnect();
			throw af;
		}
	}

	/**
	 * A CUSTOM_CONTENT_TYPE option replaces the formatter's content type; otherwise the formatter
	 * derives it from the format and SOAP action.
	 */
	private String getRequestContentType(MessageContext messageContext,
			MessageFormatter messageFormatter, OMOutputFormat format,
			String soapActionString) {
		String contentType = null;
		String userSpecifiedContentTypeInTransportHeader = (String) messageContext.getOptions().getProperty("CUSTOM_CONTENT_TYPE");		
		if(userSpecifiedContentTypeInTransportHeader != null){
			contentType = userSpecifiedContentTypeInTransportHeader;
		}else{
			contentType = messageFormatter.getContentType(messageContext, format, soapActionString);
		}
		return contentType;
	}	

	/**
	 * The integer code picks the HTTP method inside getOutputStream. Chunking is requested only
	 * when the httpVersion field is HTTP/1.1 and isTransferEncodingChunked agrees; the body is
	 * written by the request entity, and getFinalInputStream returns the response once the request
	 * is sent.
	 */
	private InputStream sendRequest(int httpMethod, MessageContext messageContext, OMOutputFormat format, HttpContext httpContext, URL url, 
			String soapActionString, MessageFormatter messageFormatter, String contentType) throws IOException {
		
		if (HTTPConstants.HEADER_PROTOCOL_11.equals(httpVersion) && isTransferEncodingChunked(messageContext)) {				
			httpContext.setRequestHeader(HTTPConstants.HEADER_TRANSFER_ENCODING, HTTPConstants.HEADER_TRANSFER_ENCODING_CHUNKED);
		} 
		
		AxisRequestEntity entity = new AxisRequestEntity(messageFormatter, messageContext, format, 
				soapActionString, true, false);			
		
		OutputStream outputStream = httpContext.getOutputStream(httpMethod, url.toString(), contentType);
		
		entity.writeRequest(outputStream);
		 
		return httpContext.getFinalInputStream();
	}

	/**
	 * Only true when MTOM streaming is enabled in the config. With an attachment-enabled
	 * descriptor the operation must carry a XOP object for this direction, the client side passing
	 * true; a descriptor without attachments enabled chunks only for SwA messages. A null
	 * descriptor always gives false.
	 */
	private boolean isTransferEncodingChunked(MessageContext messageContext) {
		// Parsed with Boolean.parseBoolean, so anything other than "true" in any case disables
		// chunking.
		boolean isMtomStreamingEnabled = Boolean.parseBoolean(Config.getProperty(WSConstants.MTOM_STREAMING_ENABLE_DEFAULT_VALUE,
        WSConstants.MTOM_STREAMING_ENABLE_KEY));
		
		if(isMtomStreamingEnabled) {			
			WSStackUtils.PropertyAccessor property = new  WSStackUtils.PropertyAccessor(messageContext);
			NSWSDescriptor wsd = WSStackUtils.getNSWSDescriptor(property);
			
			if (wsd != null && wsd.isAttachmentEnabled()) {
				 WSOperation operation = WSStackUtils.getWSOperation(property);
                
                 if (operation != null && operation.isXOPObjectPresent(!messageContext.isServerSide())) return true;
				 
			 }
			 else if(wsd != null && messageContext.isDoingSwA()) {
			     return true;
			 }
		}
		return false;
	}
	
	/* 
	 * Remove these headers that would be generated by the HTTP layer
	 * so multiple entries for the same header are not supplied. 
	 */
	private void removeUnwantedHeaders(MessageContext msgContext) {
	
		// Edits the TRANSPORT_HEADERS map in place through the iterator, comparing names without
		// case; for example "content-length" or "server" is removed while "X-Custom" stays.
		Map<?,?> headers = (Map<?,?>) msgContext.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);
		if(headers == null || headers.isEmpty()) return;
		Iterator<?> iter = headers.keySet().iterator();
		while(iter.hasNext()) {
			
			String headerName = (String) iter.next();
			
			if (HTTPConstants.HEADER_CONNECTION.equalsIgnoreCase(headerName) || 
					HTTPConstants.HEADER_TRANSFER_ENCODING.equalsIgnoreCase(headerName) || 
					"Date".equalsIgnoreCase(headerName) ||
					"Server".equalsIgnoreCase(headerName) || 
					HTTPConstants.HEADER_CONTENT_TYPE.equalsIgnoreCase(headerName) ||
					HTTPConstants.HEADER_CONTENT_LENGTH.equalsIgnoreCase(headerName) ||
					HTTPConstants.HEADER_USER_AGENT.equalsIgnoreCase(headerName)
					) {
			
				iter.remove();
				
			}
			
		}
		
	}		
	
	/**
	 * Small callbacks that let setRequestHeaders feed either the outgoing request or the server's
	 * response from the same header source.
	 */
	interface PropertySetter {
		public void setProperty(String key, Object value);
	}
	
	interface PropertyGetter {
		public Object getProperty(String key);
	}

	/**
	 * Set the request headers.
	 */
	private void setRequestHeaders(PropertyGetter getter, PropertySetter setter) {
		
	  //Set up headers
		
    	Object customHeaders = null;
    	// HTTP_HEADERS is preferred; TRANSPORT_HEADERS is read only when HTTP_HEADERS is null.
    	// Lists must hold commons Header objects; other elements are skipped.
    	customHeaders = getter.getProperty(HTTPConstants.HTTP_HEADERS);
    	if(customHeaders == null)
    		customHeaders = getter.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);
    	if (customHeaders != null) {		
    		if (customHeaders instanceof List) {
    			List<Object> headers = (List<Object>) customHeaders;
    			Iterator<Object> i = headers.iterator();
    			while (i.hasNext()) {
    				Object next = i.next();
    				if (next instanceof Header) {
    					Header header = (Header) next;
    					// The stored request-header map from an earlier exchange is skipped so it
    					// is not sent as a header.
    					if (header != null && !(WM_RESPONSE_TRANSPORT_HEADERS_MAP.equals(header.getName()))) {
							setter.setProperty(header.getName(),
									header.getValue());
    					}
    				}
    			}
    		}

    		// MultiValueMap is checked before the general Map branch, so each of its String values
    		// is passed one by one through getAll and non-String keys or values are dropped.
    		if (customHeaders instanceof MultiValueMap) {
          		MultiValueMap<?, ?> transportHeaders = (MultiValueMap<?, ?>) customHeaders;
        		
    			if(null != transportHeaders && !transportHeaders.values().isEmpty()) {
    				Iterator iter = transportHeaders.keySet().iterator();    	
    				while(iter.hasNext()) {
    					Object header = iter.next();
    					if(header instanceof String){
    						List<?> values = ((MultiValueMap) transportHeaders).getAll(header);
    						Iterator vIter = values.iterator();
    						while(vIter.hasNext()) {
    							Object cValue = vIter.next();
    							if(cValue != null && header instanceof String && cValue instanceof String){
									setter.setProperty((String) header,
											(String) cValue);
    							}
    						}
    					}
    				}
    			}    
    		} else if (customHeaders instanceof Map<?, ?>) {
    			@SuppressWarnings("unchecked")
    			Map<Object,Object> headers = (Map<Object,Object>) customHeaders;    			
    			Set keySet = headers.keySet();
    			
    			for(Object keyObj : keySet) {
    				Object valueObj = headers.get(keyObj);
    				String key = null;
    				String value = null;
    				
    				// Entries with a null key or value are skipped; the rest are sent as toString
    				// text.
    				if(keyObj != null && valueObj != null && !(WM_RESPONSE_TRANSPORT_HEADERS_MAP.equals(keyObj))){
    					
						key = keyObj.toString();
						value = valueObj.toString();
						
						setter.setProperty(key, value);
    				}
    			}			
      		}
    	}
	}

	/**
	 * Handle the HTTP server's response to our request
	 */
	private void handleResponse(MessageContext msgContext, HttpContext httpContext, InputStream responseInputStream) throws AxisFault {		
		
		// Status 200, or any status for REST, is processed as a normal reply; 202 and 204 only
		// record headers and ignore a body; 500 and 400 may carry a SOAP fault; every other code
		// records the headers and throws TRANSPORT_ERROR. For example, 404 "Not Found" ends in a
		// fault built from 404 and "Not Found".
		int statusCode = httpContext.getResponseHeader().getResponseCode();
				
		if (statusCode == 200 || msgContext.isDoingREST()) {

			processResponse(httpContext, msgContext, responseInputStream);

		} else if (statusCode == 202
				|| statusCode == 204) {

			obtainHTTPHeaderInformation(httpContext, msgContext, responseInputStream);
			
			// if there is a response ignore it
		} else {

			// any status other than 200, 202 and 204 is considered an error case and
			// will be handled by the SOAP fault mechanism. Normally we get a
			// 500 (internal server error), but if the SOAP actor
			// is SOAP 1.2 then we get a 400 (bad request).
			// So the same check is done for these status as well.

			if (statusCode == 500 || statusCode == 400) {
						
				String value = httpContext.getResponseHeader("Content-Type");
				
				// Marks the incoming message context as a fault so later steps read the body as
				// one.
				MessageContext inMessageContext = WSStackUtils.getInMsgContextFromOutMsgContext(msgContext);
				
				if (inMessageContext != null) {
					inMessageContext.setProcessingFault(true);
				}
				
				// The body is published only when the server sent a Content-Type; without it no
				// response stream is made available.
				if (value != null) {
					processResponse(httpContext, msgContext, responseInputStream);
				}
				
				// Blocking calls return normally on 500 or 400 and leave the fault body for Axis2
				// to read from TRANSPORT_IN; non-blocking calls throw a transport fault instead.
				Object isTransportNonBlocking = msgContext.getProperty(MessageContext.CLIENT_API_NON_BLOCKING); 
			    
				if (isTransportNonBlocking != null && ((Boolean) isTransportNonBlocking).booleanValue()) {
					obtainHTTPHeaderInformationForException(httpContext, msgContext, null, null, false);
					throw makeFault(
							WebServiceStackExceptionBundle.TRANSPORT_ERROR,
							statusCode, httpContext.getResponseHeader().getResponseMessage());
				}
				
			} else {

				obtainHTTPHeaderInformationForException(httpContext, msgContext, null, null, false);
				
				throw makeFault(
						WebServiceStackExceptionBundle.TRANSPORT_ERROR,
						statusCode, httpContext.getResponseHeader().getResponseMessage());
			}
		}
	}

	/**
	 * Process the server's response into a message context
	 */
	protected void processResponse(HttpContext httpContext, MessageContext msgContext, InputStream responseInput) throws AxisFault {
		
		// Headers are recorded first, and that step can already throw for a text/plain reply; then
		// the raw header is stored, the stream is checked, decoded and published. Any failure
		// records 900 with override on.
		try {
			String contentEncoding;
	
			obtainHTTPHeaderInformation(httpContext, msgContext, responseInput);
			msgContext.setProperty(WEBM_RESPONSE_HEADER, (Object)httpContext.getResponseHeader());
				 
			InputStream inputStream = responseInput;

			if (inputStream == null) {
				throw makeFault(WebServiceStackExceptionBundle.RESPONSE_CANNOT_BE_NULL);
			}
	
			// only gzip and identity content encodings are supported
			contentEncoding = httpContext.getResponseHeader("Content-Encoding");
			
			// "identity" keeps the stream as it is, "gzip" in any case wraps it in a
			// GZIPInputStream, and any other value such as "deflate" gives an UNSUPPORTED_ENCODING
			// fault.
			if (contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity")) {
				if (!contentEncoding.equalsIgnoreCase(HTTPConstants.COMPRESSION_GZIP)) {
					throw makeFault(WebServiceStackExceptionBundle.UNSUPPORTED_ENCODING, contentEncoding);
				}
				inputStream = new GZIPInputStream(inputStream);
			}
	
			OperationContext opContext = msgContext.getOperationContext();
	
			if (opContext != null) {
				// Without an operation context the stream is not published anywhere.
				opContext.setProperty(org.apache.axis2.context.MessageContext.TRANSPORT_IN, inputStream);
			}
		} catch (AxisFault af) {
			obtainHTTPHeaderInformationForException(httpContext, msgContext, 900,
					"Error occurred while processing SOAP response", true);
			throw af;		
		} catch (Throwable t) {
			obtainHTTPHeaderInformationForException(httpContext, msgContext, 900,
					"Error occurred while processing SOAP response", true);
			throw makeFault(t);
		}
	}

	/**
	 * Build an array of Commons HTTP headers from the response header
	 * of the given context.
	 * 
	 * @param con the HTTP context
	 * @return Header[]
	 */
	protected Header[] buildResponseHeaders(HttpContext con) {

		// Never returns null: a missing header or zero fields gives an empty array, otherwise one
		// Header per field in field-index order.
		Header[] retval = null;
		HttpHeader responseHeader = con.getResponseHeader();
		
		if (responseHeader != null) {
			int size = responseHeader.getNumFields();
			if (size > 0) {
				retval = new Header[size];
				for (int i = 0; i < size; i++) {
					String name = responseHeader.getFieldName(i);
					String value = responseHeader.getFieldValue(i);
					retval[i] = new Header(name, value);
				}
			}
		}
		
		if (retval == null) {
			retval = new Header[0];
		}

		return retval;
	}

	/* Add the headers of the HTTP request to the transport headers
	 * as a single map entry.
	 */
	protected void addRequestHeaders(HttpContext httpContext, Map<Object,Object> transportHeaders) {
		
		// Does nothing when there is no request header or no field map, so the transport headers
		// then lack the request-map entry.
		HttpHeader requestHeader = httpContext.getRequestHeader();
		
		if(requestHeader == null) return;
		
		Map<String, String> reqHeaders = requestHeader.getFieldsMap();
		
		if (reqHeaders == null) return;
		
		transportHeaders.put(WM_RESPONSE_TRANSPORT_HEADERS_MAP, reqHeaders);
		
	}
	
	/**
	 * Extract transport information into the supplied message context.
	 */
	protected void obtainHTTPHeaderInformation(HttpContext con, MessageContext msgContext,
			InputStream is) throws AxisFault  {
		
		// Expects a response header to be present, since the status code and message are read from
		// it directly; the same header map goes to the message context and the transport info
		// bean.
		Map transportHeaders = new CommonsTransportHeaders(buildResponseHeaders(con));
		
		addRequestHeaders(con, transportHeaders);
		msgContext.setProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS, transportHeaders);
		
		msgContext.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE,  new Integer(con.getResponseHeader().getResponseCode()));
		msgContext.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, con.getResponseHeader().getResponseMessage());
		TransportInfoBean transportInfoBean = (TransportInfoBean) msgContext.getProperty("$IS.TRANSPORT.INFO.BEAN");
		if (transportInfoBean != null) {
			transportInfoBean.setTranportInfo(transportHeaders, con.getResponseHeader().getResponseCode(), con.getResponseHeader().getResponseMessage());
		}
		
		String tmp = con.getResponseHeader("Content-Type");
		
		ISTransportUtils.setContentTypeInfo(msgContext, tmp);

		// check for error response from server if the response contains a
		// text/plain content type
		if (tmp != null && msgContext.isServerSide()==false && !msgContext.isDoingREST() && convertPlainTextHTTPResponseIntoSOAPFault) {
			if(tmp.trim().toLowerCase().startsWith("text/plain")) {
				String charset = ISTransportUtils.getCharsetEncoding(msgContext);
				String httpResponseContent = null;
				try {
					// The whole body is read in the message's charset and then thrown as
					// SERVER_NON_SOAP_RESPONSE, so the caller sees the server's text.
					httpResponseContent = new String(Streams.readFully(is), charset);
				}
				catch (UnsupportedEncodingException e) {
					throw makeFault(e);
				}
				catch (IOException e) {
					// AxisFault is a subclass of IOException, so a fault raised while reading is
					// rethrown as is instead of being wrapped again.
					if (e instanceof AxisFault) {
						throw (AxisFault) e;
					}
					throw makeFault(e);
				}
				throw makeFault(WebServiceStackExceptionBundle.SERVER_NON_SOAP_RESPONSE, httpResponseContent);
			}
		}
	}
	
	/**
	 * Sets in the message context either the status values read from the response header or,
	 * if override is true or no values could be read, the supplied defaults.
	 * The HTTP headers are set in the message context only if an HttpContext is given.
	 * The transport info bean, if present, is updated as well.
	 */
	protected void obtainHTTPHeaderInformationForException(HttpContext httpContext, MessageContext msgContext,
			Integer normalStatusCode, String normalStatusMessage, boolean override) throws AxisFault  { 
		
		// Example: a server that answered 503 "Service Unavailable", reported with 900 and
		// override off, keeps 503; with override on it becomes 900 and the given message. Without
		// an HttpContext, TRANSPORT_HEADERS is left untouched and the bean gets null headers.
		if(msgContext == null) return;
		
		Integer statusCode = null;
		String statusMessage = null;
		Map transportHeaders = null;
		
		if (httpContext != null) {			
			transportHeaders = new CommonsTransportHeaders(
											buildResponseHeaders(httpContext));
			
			addRequestHeaders(httpContext, transportHeaders);
			msgContext.setProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS, transportHeaders);
			
			HttpHeader header = httpContext.getResponseHeader();
			
			if (header!=null) {
				statusCode = header.getResponseCode();
				statusMessage = header.getResponseMessage();				
			}
		}
		
		if (statusCode == null || override == true) {
			statusCode = normalStatusCode;
		}
		
		if (statusMessage == null || override == true) {
			statusMessage = normalStatusMessage;
		}
		
		msgContext.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, statusCode);
		msgContext.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, statusMessage);
		TransportInfoBean transportInfoBean = (TransportInfoBean) msgContext.getProperty("$IS.TRANSPORT.INFO.BEAN");
		if (transportInfoBean != null) {
			transportInfoBean.setTranportInfo(transportHeaders, statusCode, statusMessage);
		}

		
	}

	/**
	 * The order is: omit-action parameter for SOAP 1.2, the explicit SOAP action, the
	 * WS-Addressing action, then the operation's action. A set disableSoapAction skips the lookup.
	 * If nothing is found, SOAP 1.1 gets a pair of double quotes and SOAP 1.2 gets null.
	 */
	private static String findSOAPAction(MessageContext messageContext) {
		
		String soapActionString = null;

		//if we need to omit SOAPAction if empty in soap 1.2
		Parameter parameter = messageContext.getTransportOut().getParameter(HTTPConstants.OMIT_SOAP_12_ACTION);    					
		// Returns the quoted pair at once, before disableSoapAction or any action lookup is
		// checked.
		if ((parameter != null) && JavaUtils.isTrueExplicitly(parameter.getValue()) && !(messageContext.isSOAP11())) {
			return "\"\"";
		}    		
		
		Object disableSoapAction = messageContext.getOptions().getProperty("disableSoapAction");
		if (!JavaUtils.isTrueExplicitly(disableSoapAction)) {
									
			// first check if SOAP Action is set explicitly			
			soapActionString = messageContext.getSoapAction();
								
			if (soapActionString == null|| soapActionString.length()==0) {
				// if SOAP Action is not present check for WS-Addressing Action
				// if WS-Addressing Action is present make its value as soapActionString var
				soapActionString = messageContext.getWSAAction();
							
				if (messageContext.getAxisOperation()!=null && (soapActionString == null || soapActionString.length()==0)) {
					// fall back to the operation's SOAP action
					soapActionString = messageContext.getAxisOperation().getSoapAction();		
				}
			}
		}
		
		if (soapActionString==null && messageContext.isSOAP11()) {
			// make SOAPAction empty if, not set when SOAP 1.1.
			soapActionString = "\"\"";
		}
		
		return soapActionString;
	}
	
	/**
	 * Template for callers while the server is not running; it is created lazily under a lock,
	 * each caller gets its own clone, and that clone is kept in localContext so cleanup
	 * disconnects it.
	 */
	static HttpContext notRunning;
	
	/**
	 * While the server is not running, each caller gets a clone of one shared template and no
	 * session is touched. Otherwise the current session is reused unless the new-session property
	 * is true; a created session is marked in newSession for cleanup. The context stored under
	 * "http-ctx" is cloned on each call and the clone replaces it, so the session always holds the
	 * latest context.
	 */
	private final HttpContext getHttpContext() {
			
		if (!Server.isRunning()) {
			// The class lock makes only one thread create the shared template.
			synchronized (HTTPTransportSender.class) {
				if (notRunning == null) {
					notRunning = new HttpContext();	
				}
			}
			
			HttpContext own = notRunning.getClone();
			localContext.set(own);
			return own;
		}
		
		Session ssn = null;
		InvokeState state;
		
		// Unless a new session context is requested, reuse the current session
		if (!(new Boolean(System.getProperty(NEW_SESSION_CONTEXT, "false")).booleanValue()))
			ssn = Service.getSession();
		
		if (ssn == null) {
			// A fresh session needs an InvokeState to attach to, so one is created and installed
			// when the thread has none.
			ssn = StateManager.createContext("(wss-httpclient)");
			state = InvokeState.getCurrentState();
			if (state == null) {
				state = new InvokeState();
				InvokeState.setCurrentState(state);	
			}
			
			InvokeState.setCurrentSession(ssn);
			newSession.set(Boolean.TRUE);
		} else {
			newSession.set(Boolean.FALSE);
		}
		
		// keep a copy of the HTTP context in the session
		HttpContext ctx = (HttpContext) ssn.get("http-ctx");
		
		if (ctx == null)
			ctx = new HttpContext();
		else
			ctx = ctx.getClone();
		
		ssn.put("http-ctx", ctx);
		
		localContext.set(ctx);	
			
		return ctx;
	}

	/**
	 * Get the localized exception message
	 *
	 * @param key The key of the message to localize.
	 * @param parameters Optional parameters to the message argument slots.
	 * @return The localized exception message.
	 */
	protected String getMessage(String key, Object ... parameters) {
		// The bundle pattern is filled with MessageFormat, so a pattern holding {0} and {1}
		// receives, for example, the status code and response message passed from handleResponse;
		// the key itself is used only when the bundle yields null.
		String retval = key;
		String msg = this.bundle.getString(key);
		if (msg != null) {
			retval = MessageFormat.format(msg, parameters);
		}
		return retval;
	}

	/**
	 * The error response body, if any, is cast to HttpInputStream and its header read check is
	 * turned off before it is published as TRANSPORT_IN, so the fault body can still be read.
	 */
	protected AxisFault makeFault(NetException ne, MessageContext msgContext) {
		// expose the error response body, if any, as TRANSPORT_IN
		OperationContext opContext = msgContext.getOperationContext();
		if (opContext != null) {
            InputStream is = ne.getResponseInputStream();
            if (is != null) {
            	((HttpInputStream)is).setIgnoreHeaderReadCheck(true);
                opContext.setProperty(org.apache.axis2.context.MessageContext.TRANSPORT_IN, is);
            }
		}		
		return makeFault(ne);
	}
	
	/**
	 * Create and log a fault.
	 *
	 * @param t The error to generate a fault for.
	 * @return The generated fault.
	 */
	protected AxisFault makeFault(Throwable t) {
		// AxisFault.makeFault builds the fault from the throwable; it is logged before being
		// returned to the caller.
		AxisFault fault = AxisFault.makeFault(t);
		logFault(fault);
		return fault;
	}

	/**
	 * Create and log a fault.
	 *
	 * @param key The key of the message to localize for the fault.
	 * @param parameters Optional parameters to the message argument slots.
	 * @return The generated fault.
	 */
	protected AxisFault makeFault(String key, Object ... parameters) {
		// The localized message becomes the fault text, with no cause attached.
		String msg = getMessage(key, parameters);
		AxisFault fault = new AxisFault(msg);
		logFault(fault);
		return fault;
	}


	/**
	 * Create and log a fault.
	 *
	 * @param t The error to generate a fault for.
	 * @param reason The key of the message to localize for the fault.
	 * @param parameters Optional parameters to the message argument slots.
	 * @return The generated fault.
	 */
	protected AxisFault makeFault(Throwable t, String reason, Object ... parameters) {
		// Keeps the original throwable as the cause under a localized message.
		String msg = getMessage(reason, parameters);
		AxisFault fault = new AxisFault(msg, t);
		logFault(fault);
		return fault;
	}


	/**
	 * Log a fault.
	 *
	 * @param f The fault to log.
	 */
	protected void logFault(AxisFault f) {
		// Logs only while the server runs, so standalone use just returns the fault without
		// logging it.
		if (Server.isRunning()) {
			Server.logError(f);
		}
	}
}
