/*
 * Forwards each HTTP request that reaches this reverse-invoke listener to an internal server over
 * a pooled socket, then relays that server's response back to the client. handleRequest drives
 * each attempt in order: it resets per-attempt state, checks and copies the client headers, takes
 * a socket from the pool, opens streams, sends the header and body, and reads the response header.
 * If the socket fails, handleRequest retries with a fresh socket, replaying the client body from a
 * mark when the stream supports one. Requests aimed at a mediator are handed to
 * APIGRequestDispatch instead of the pool. The fields carry one request's sockets, headers,
 * streams and retry flags between these methods, and the finally block in handleRequest returns
 * the socket to the pool or closes it.
 */
package com.wm.app.b2b.server;

import com.zallador.is.apigateway.APIGException;
import com.zallador.is.cors.CORSConfig;
import com.zallador.is.cors.CORSHandler;
import com.zallador.is.enterprisegateway.EnterpriseGatewayUtil;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayException;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRuleSet;
import com.zallador.is.enterprisegateway.framework.MessageSizeLimitException;
import com.zallador.is.enterprisegateway.processors.GlobalDoSFilterProcessor;
import com.zallador.is.enterprisegateway.processors.IPDoSFilterProcessor;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.util.MediatorHelper;
import com.wm.net.HttpFormatException;
import com.wm.net.HttpHeader;
import com.wm.net.HttpInputStream;
import com.wm.net.HttpOutputStream;
import com.wm.net.NetException;
import com.wm.net.resources.NetExceptionBundle;
import com.wm.net.socket.pool.SocketPoolManager;
import com.wm.net.socket.pool.SocketWrapper;
import com.wm.resources.HttpMessageBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.codec.Base64;
import com.wm.util.io.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.cert.X509Certificate;
import java.util.Map;

/**
 * This extension to HTTPDispatch is used when this server is running in
 * reverse invoke mode.
 */
public class HTTPRevInvokeDispatch extends HTTPDispatch
{

	/**
	 * Message numbers passed to JournalLogger; in this class they are logged under facility 53.
	 */
	public static final int HTTPDSPTCH0008 = 8;
	public static final int HTTPDSPTCH0009 = 9;
	public static final int HTTPDSPTCH0010 = 10;
	public static final int HTTPDSPTCH0011 = 11;
	public static final int HTTPDSPTCH0013 = 13;
	public static final int HTTPDSPTCH0014 = 14;
	public static final int HTTPDSPTCH0015 = 15;
	public static final int HTTPDSPTCH0016 = 16;
	public static final int HTTPDSPTCH0017 = 17;

	/**
	 * Marker written and flushed on every pooled socket before it carries a request, so a socket
	 * whose write fails is dropped and another one is taken.
	 */
	private static final byte[] RG_BEGIN = "SAG-RG-BEGIN\n".getBytes();

	protected SocketPoolManager socketPool;
	protected Socket internalSocket;
	protected HttpHeader internalRequestHeader;
	protected HttpHeader internalResponseHeader;
	protected HttpInputStream internalInputStream;
	protected HttpOutputStream internalOutputStream;
	protected HttpHeader clientRequestHeader;
	protected HttpInputStream clientInputStream;
	protected HttpOutputStream clientOutputStream;
	protected String remoteHost;
	protected int internalPortNumber;
	/**
	 * -1 means the client sent no Content-Length; validateInboundHeader parses the header into
	 * this field again on every attempt.
	 */
	protected int clientRequestContentLength = -1;
	protected boolean isClientRequestChunked;
	protected boolean is100ContinueExpected;
	/**
	 * Set once any body bytes have been piped; on a retry without mark support, this stops a
	 * resend that could not replay the body.
	 */
	boolean requestBodyRead = false;
	boolean readResponseHeader = false;
	boolean requestBodyTransmitted = false;
	boolean isRetry = false;
	/**
	 * Byte count piped on the first attempt; a retry must pipe the same count or it is abandoned.
	 */
	int requestLength = -1;
	/**
	 * True between addWaiter and removeWaiter, so that the finally block in handleRequest still
	 * deregisters the waiter when getInternalSocket exits by an exception.
	 */
	boolean isRemoveWaiterPending = false;
	private static final int MAX_RETRIES = 10;
	public static final String REQUEST_TIMEOUT_PROP = "watt.server.rg.request.timeout";
	/**
	 * Milliseconds that getInternalSocket waits for a pooled socket; 0, the default when the
	 * system property is absent, disables the limit.
	 */
	long requestTimeout = 0;
	/**
	 * When false, the finally block closes the internal socket instead of returning it to the
	 * pool, as after a chunked response or a retry that cannot be replayed.
	 */
	boolean releaseSocket = true;
	int retryCount = 0;
	boolean canRetry = true;
	/**
	 * True when APIGRequestDispatch reported a mediator service; the request then skips the
	 * internal port and socket pool entirely.
	 */
	boolean isMediatorProcReq = false;

	APIGRequestDispatch apiGReqDispatch = null;
	/**
	 * The socket failure that caused the current retry; it is rethrown when a retry turns out to
	 * be impossible.
	 */
	IOException lastException = null;
	
	public HTTPRevInvokeDispatch(Socket conn, String listenerKey, Values context, SocketPoolManager socketPool)
	throws IOException
	{
		super(conn, listenerKey, context);
		this.socketPool = socketPool;
		// Integer.getInteger returns the default 0 when the property is unset or not a valid
		// integer.
		requestTimeout = Integer.getInteger(REQUEST_TIMEOUT_PROP, 0).intValue();
	}
	
	protected void processHeader()
		throws HttpFormatException, AccessException, IOException
	{
		// Only mediator-directed URLs under this license take the full parent header processing;
		// every other request only authenticates the user, unless gState skips client auth.
		if (KeyInfo.getApiGatewayComponentInfo().isPolicyManagementGatewayLicensed()){
			// If the request URL is to mediator , proceed the request dispatch to mediator 
			if(MediatorHelper.isMediatorDirective(gState.getReqUrl())){
				super.processHeader();
				return;
			} 
		}
		  
		if (!gState.skipClientAuth() && gState instanceof HTTPState) {
			gState.getAuthenticatedUser();
		}
	}
	
	protected boolean handleRequest(boolean defallowed)
		throws IOException, AccessException
	{
		if (!listener.isEnabled()) {
			return false;
		}
		
		// These fields persist across requests on the same dispatcher, so they are reset before
		// each new request.
		retryCount = 0;
		boolean marked = false;
		canRetry = true;
		boolean markSupported = false;
		boolean mgProcessed = false;
		requestBodyRead = false;
		lastException = null;
		releaseSocket = true;

		try{
			if (KeyInfo.getApiGatewayComponentInfo().isPolicyManagementGatewayLicensed()){
				String requestURL = gState.getReqUrl();
				if(MediatorHelper.isMediatorDirective(requestURL)){
					apiGReqDispatch = new APIGRequestDispatch(this);
					isMediatorProcReq = apiGReqDispatch.checkForMediatorService();
				} 
			}
			if (!isMediatorProcReq) {
				internalPortNumber = gContext.getInt("internalPort");
			}
			// Each pass is one attempt; a retriable socket failure continues the loop, and any
			// other outcome returns or throws.
			while (true) {
				canRetry = true;
				// On a retry, clearState and createHeaders keep the saved client header and
				// streams instead of reading them from gState again.
				isRetry = retryCount > 0;
				readResponseHeader = false;
				requestBodyTransmitted = false;
				clearState();
				validateInboundHeader(gState.getReqHdr());
				createHeaders(gState.getReqHdr());
				processSpecialHeaders(internalRequestHeader);
				// Run rules set if enterprise gateway license is installed.
				if (EnterpriseGatewayUtil.isEnterpriseGatewayLicensed() && !mgProcessed) {
					EnterpriseGatewayRuleSet mgInstance = EnterpriseGatewayRuleSet.getInstance();
					if (mgInstance != null) {
						mgInstance.process(gState, internalRequestHeader);
						mgProcessed = true;
					}
				}
				if (isMediatorProcReq) {
					apiGReqDispatch.handleMediatorRequest(defallowed);
				} else {
					// get an internal socket, connect the streams
					try {
						getInternalSocket();
						openStreams();
						if (clientInputStream != null && clientInputStream.markSupported()) {
							markSupported = true;
						}
						// On a retry the client stream is rewound to the mark set on the first
						// pass, so the body is sent again from its start.
						if (marked) {
							clientInputStream.reset();
							marked = false;
							requestBodyRead = false;
						}
						if (markSupported) {
							// Integer.MAX_VALUE as the read limit keeps the whole body replayable
							// however large it is.
							clientInputStream.mark(Integer.MAX_VALUE);
							marked = true;
							canRetry = true;
						} else {
							// Without mark support, a body already consumed cannot be resent, so
							// the earlier socket failure is rethrown and the socket is closed
							// rather than pooled.
							if (isRetry && requestBodyRead) {
								canRetry = false;
								releaseSocket = false;
								JournalLogger.logError(HTTPDSPTCH0010, 53, new String[]
								{String.valueOf(Thread.currentThread().hashCode()), lastException.getMessage(),
										String.valueOf(retryCount) });
								throw lastException;
							}
						}

						// check for 100 continue request
						forwardRequestHeaderToInternalServer();
						if (clientRequestHeader.expectsContinue()) {
							process100Continue();
						}

						if(retryCount > 0) {
							JournalLogger.logInfo(HTTPDSPTCH0008, 53, new String[] {String.valueOf(Thread.currentThread().hashCode()), lastException.getMessage(),
									String.valueOf(retryCount), gState.getRequestUrl()});
						}

						// send data
						forwardRequestPayloadToInternalServer(clientInputStream);
						// receive back data
						readResponseHeader(true);
					} catch (HttpFormatException e) {
						throw e;
					} catch (IOException ioe) {
						// A body over the enterprise gateway's size limit is never retried; the
						// socket is closed and the error is rethrown as a gateway exception.
						if (ioe instanceof MessageSizeLimitException) {
							closeSocket(ioe);
							throw new EnterpriseGatewayException(ioe.getLocalizedMessage());
						}
						// Retries happen only for errors that SocketPoolManager reports as socket
						// failures. Because the count is checked before it is incremented, retries
						// continue through retryCount 10, giving up to 11 retries after the first
						// attempt.
						if ((canRetry == true) && (retryCount <= MAX_RETRIES)
								&& (SocketPoolManager.isSocketFailure(ioe, true))) {
							SocketPoolManager.closeSocket(internalSocket);
							internalSocket = null;
							retryCount = retryCount + 1;
							try {
								if (retryCount > 0) {
									Thread.sleep(100);
								}
							} catch (InterruptedException e) {
								// do nothing
							}
							lastException = ioe;
							continue;
						} else {
							// Every path that does not retry resets retryCount and propagates the
							// exception to the outer catch blocks.
							if (retryCount > MAX_RETRIES) {
								retryCount = 0;
								throw ioe;
							}
							if (requestBodyTransmitted) {
								retryCount = 0;
								throw ioe;
							}
							retryCount = 0;
							throw ioe;
						}
					}
				}
				marked = false;
				try {
					// The reply happens only when readResponseHeader(true) succeeded; mediator
					// requests leave the flag false and are answered elsewhere.
					if (readResponseHeader) {
						addCORSResponseHeaders();
						replyToClient();
					}
					return true;
				} catch (IOException ioe) {					
					JournalLogger.logWarning(HTTPDSPTCH0009, 53, new Object[] { String.valueOf(Thread.currentThread().hashCode()), gState.getRemoteHost(),
						gState.getRequestUrl() });
					gState.gLoop = false;
					try {
						SocketPoolManager.closeSocket(internalSocket);
						internalSocket = null;
						return true;
					} catch (Exception e) {
						return true;
					}
				}
			}
		} catch (HttpFormatException format){
			// handleInternalSocketError closes the socket, logs, and throws an HttpFormatException
			// itself: the original one, or a new one with status 500 for any other IOException.
			handleInternalSocketError(format, true);
			throw format;
		} catch (IOException io){
			handleInternalSocketError(io, true);
			throw io;
		} catch (RuntimeException e){
			// Runtime and API gateway errors are logged and the socket closed, but the original
			// exception is rethrown unchanged.
			handleInternalSocketError(e, false);
			throw e;
		} catch (APIGException ex){
			handleInternalSocketError(ex, false);		
			JournalLogger.logError(HTTPDSPTCH0013, 53, new Object[] { String.valueOf(Thread.currentThread().hashCode()), ex.getMessage(), gState.getRemoteHost(), gState.getRequestUrl() });		
			throw ex;
		} finally {
			// Reached when getInternalSocket threw after addWaiter, leaving this thread registered
			// as a waiter on the pool.
			if(isRemoveWaiterPending){
				removeWaiter(internalPortNumber);
			}
			if(releaseSocket){
				releaseInternalSocket();
			} else {
				if(internalSocket != null) {
					try{
						SocketPoolManager.closeSocket(internalSocket);
						internalSocket = null;
					} catch(Throwable th){}
				} 
			}

			// decrement in-progress request counts
			if (EnterpriseGatewayUtil.isEnterpriseGatewayLicensed()) {
				// decrement for client.
				IPDoSFilterProcessor.getInstance().decrementInprogressRequestForIP(gState);
				// decrement for global
				GlobalDoSFilterProcessor.getInstance().decrementInprogressRequestForIP();
			}
			// A mark still set means the loop exited by an exception, so the client stream is
			// rewound on a best-effort basis and any error is ignored.
			if(marked){
				try{
					clientInputStream.reset();
				} catch(Throwable th){}
			}
		}
	}
	
	protected void clearState() {
		// On a retry the client-side header, streams and content length are kept, because the
		// client's request is not read again.
		if (!isRetry) {
			internalSocket = null;
			internalRequestHeader = null;
			internalResponseHeader = null;
			internalInputStream = null;
			internalOutputStream = null;
			clientRequestHeader = null;
			clientInputStream = null;
			clientOutputStream = null;
			remoteHost = null;
			clientRequestContentLength = -1;
		}
		isClientRequestChunked = false;
		is100ContinueExpected = false;		
	}
	
	protected void validateInboundHeader(HttpHeader orighdr)
			throws HttpFormatException {
		String contentLength = orighdr.getFieldValue("Content-Length");
		String chunked = orighdr.getFieldValue("Transfer-Encoding");
		isClientRequestChunked = "chunked".equals(chunked);
		if (contentLength != null) {
			try {
				clientRequestContentLength = Integer.parseInt(contentLength);
			} catch (NumberFormatException e) {
				// bad header, won't parse the content length
				throw new HttpFormatException(HttpMessageBundle.class, "15", "", 411);
			}
		}
		// Request type 2 must declare a length or be chunked; a missing or unparseable
		// Content-Length, such as "abc", yields status 411.
		if ((gState.getRequestType() == 2) && (clientRequestContentLength == -1) && !isClientRequestChunked) {
			// this request requires a content-length header
			throw new HttpFormatException(HttpMessageBundle.class, "15", "", 411);
		}		
	}	
	
	protected void getInternalSocket()
	throws IOException {
		// Polls the pool every 100 ms. With requestTimeout 5000, the SocketTimeoutException comes
		// after about 50 empty polls.
		long start = System.currentTimeMillis();
		addWaiter(internalPortNumber);
		while (internalSocket == null) {
			internalSocket = socketPool.get(internalPortNumber, false);
			if (requestTimeout > 0 && (System.currentTimeMillis() - start > requestTimeout)) {
				removeWaiter(internalPortNumber);
				throw new SocketTimeoutException("webMethods Integration Server Rerverse Gateway request timeout exceeded");			
			}
			if (internalSocket == null) {
				try {
					// no sockets, wait till one is available
					Thread.sleep(100);
				} catch (Exception se) {
				}
				continue;
			}
			// On a retry each pooled socket is also checked with isValidRGSocket, and invalid ones
			// are closed and skipped.
			if (isRetry && !SocketWrapper.isValidRGSocket(internalSocket)) {
				SocketPoolManager.closeSocket(internalSocket);
				internalSocket = null;
				continue;
			}

			// if this write fails the socket is closed and another one is tried
			try {
				internalSocket.getOutputStream().write(RG_BEGIN);
				internalSocket.getOutputStream().flush();				
			} catch (IOException ioe) {
				SocketPoolManager.closeSocket(internalSocket);
				internalSocket = null;
			}
		}
		removeWaiter(internalPortNumber);
		// Config.timeout() is in seconds and setSoTimeout takes milliseconds;
		// releaseInternalSocket sets it back to 0 before pooling.
		internalSocket.setSoTimeout(Config.timeout()*1000);
		// Saved because releaseInternalSocket returns the socket to the pool under this host and
		// port.
		remoteHost = internalSocket.getInetAddress().getHostAddress();
	}
	
	private void addWaiter(int port){
		socketPool.addWaiter(port);
		isRemoveWaiterPending = true;
	}
	
	private void removeWaiter(int port){
		socketPool.removeWaiter(port);
		isRemoveWaiterPending = false;
	}

	protected void createHeaders(HttpHeader reqHdr) {
		if (!isRetry) {
			this.clientRequestHeader = reqHdr;
		}

		// copy the headers so we have one set than can be modified by the
		// mediators without changing the incoming headers
		internalRequestHeader = new HttpHeader(this.clientRequestHeader);

		// create a response header that can hold an inbound response for
		// any outgoing request
		internalResponseHeader = new HttpHeader(2, internalRequestHeader.getURL());
	}	
	
	protected void openStreams()
	throws IOException {
		// output stream for outgoing interaction
		internalOutputStream = new HttpOutputStream(
				internalSocket.getOutputStream(), internalRequestHeader);

		// input stream for incoming interaction
		internalInputStream = new HttpInputStream(
				internalSocket.getInputStream(), internalResponseHeader);

		// The client streams come from gState and are the same on every attempt; only the internal
		// streams are rebuilt for each socket.
		clientInputStream = gState.getInStream();
		clientOutputStream = gState.getOutStream();
	}
	
	protected void forwardRequestHeaderToInternalServer()
	throws IOException {
		internalOutputStream.writeHeader(true);
		
	}
	
	protected void process100Continue()
	throws IOException {
		// flush the request header to get the response from the internal server
		internalOutputStream.flush(true);
		// readResponseHeader(false) reads the interim response without marking it final, so
		// handleRequest later reads the real response header.
		readResponseHeader(false);
		int status = internalResponseHeader.getResponseCode();
		HttpFormatException formatExp = null;
		if (status == 400) {
			// bad request
			formatExp = new HttpFormatException(HttpMessageBundle.class, "24", "",
				status);
		} else if (status == 401) {
			// unauthorized
			formatExp = new HttpFormatException(HttpMessageBundle.class, "13", "",
				status);
		} else if (status == 403) {
			// forbidden
			formatExp = new HttpFormatException(HttpMessageBundle.class, "12", "",
				status);
		} else if (status == 500) {
			formatExp = new HttpFormatException(HttpMessageBundle.class, "28", "",
				status);
		} else if (status != 100 ) {
			// respond with a 417 status, cant handle the expectation
			formatExp = new HttpFormatException(HttpMessageBundle.class, "26", "",
				417);
		}
		// On a rejected expectation the internal server's response is relayed to the client before
		// the mapped error is thrown; for example, an interim 404 is answered with 417.
		if (formatExp != null) {
			replyToClient();
			throw formatExp;
		} else {
			// send 100 continue to the client if there should be more request
		    // content to be sent
			HttpHeader continueHeader = new HttpHeader(2);
			continueHeader.setResponseCode(100);
			clientOutputStream.setHeader(continueHeader);
			clientOutputStream.writeHeader(true);
			// flush the previous response/header content from the internal app and reset the header and input stream
			internalResponseHeader = new HttpHeader(2, internalRequestHeader.getURL());
			internalInputStream.setHeader(internalResponseHeader);
		}
	}
	
	protected void forwardRequestPayloadToInternalServer(InputStream in)
	throws IOException
	{
		// The body is piped only if chunked or Content-Length is positive; a length of 0 or -1
		// sends the header alone.
		if (isClientRequestChunked || clientRequestContentLength > 0) {			
			requestBodyRead = true;
			int length = Streams.pipe(in, internalOutputStream, 2048, -1, false);
			if (!isRetry) {
				requestLength = length;
			} else {
				// For example, 500 bytes on the first attempt and 320 on a retry log a warning and
				// rethrow the earlier failure with retry disabled.
				if ((requestLength > 0) && (length != requestLength)) {
					JournalLogger.logWarning(HTTPDSPTCH0011, 53,
							new Object[] { String.valueOf(
					Thread.currentThread().hashCode()), String.valueOf(requestLength), String.valueOf(length), Integer.valueOf(retryCount)});
					canRetry = false;
					throw lastException;
				}
			}
		}
		internalOutputStream.flush(true);
		// Checked in handleRequest to show that the body left this server before a later failure.
		requestBodyTransmitted = true;
	}
	
	protected void readResponseHeader(boolean setState)
	throws IOException {
		internalResponseHeader.read(internalInputStream);
		// Reads an invalid or missing response as a closed connection, which the retry logic in
		// handleRequest can treat as a socket failure.
		if (!internalInputStream.isResponseValid()) {
			throw new NetException(
				NetExceptionBundle.class, 
				NetExceptionBundle.CONNECTION_CLOSED, "");
		}
		if (setState) {
			readResponseHeader = true;
		}
	}

	
	protected  void replyToClient()
	throws IOException
	{
		// check if connection to the client should close
		if (connectionShouldClose(internalResponseHeader)) {
			gState.gLoop = false; // close the client connection
		}
		
		// examine headers to see how we need to return the response data
		String tmp = internalResponseHeader.getFieldValue("Content-Length");
		int contentLength = -1;
		if (tmp != null && tmp.length() > 0) {
			// A non-numeric Content-Length throws NumberFormatException here, which is not an
			// IOException, so it reaches the RuntimeException handler in handleRequest.
			contentLength = Integer.parseInt(tmp);
		}		
		clientOutputStream.setHeader(internalResponseHeader);
		internalResponseHeader.write(clientOutputStream);            
		tmp = internalResponseHeader.getFieldValue("Transfer-Encoding");
		boolean isChunked = false;	
		if("chunked".equals(tmp)){
			isChunked = true;
			// After a chunked response the internal socket is closed, not pooled, in the finally
			// block of handleRequest.
			releaseSocket = false;
		}
		// Request type 3 gets headers only; other requests receive the body when it is chunked or
		// has a positive length.
		if (gState.getRequestType() != 3 
			 && (isChunked || contentLength > 0)) {
			Streams.pipe(internalInputStream, clientOutputStream, 2048, -1, false);
		}
		try {
			clientOutputStream.flush(true);
		} catch (IOException e) {
			// A failed final flush only ends the client connection loop; the exception is not
			// propagated.
			setgLoop(false);
		}
	}
	
	protected void releaseInternalSocket() {
		if (internalSocket != null) {			
			try {				
				internalSocket.setSoTimeout(0);
			} catch (SocketException e) {
			}
			socketPool.put(remoteHost, internalPortNumber, internalSocket);
			internalSocket = null;
		}
	}
	
	/**
	 * With throwFormatException false it only closes and logs, leaving the caller to rethrow the
	 * original exception.
	 */
	private void handleInternalSocketError(Exception io, boolean throwFormatException) throws IOException{
		closeSocket(io);
		logError(io);
		if(!throwFormatException) return;
		if(io instanceof HttpFormatException){
			throw (HttpFormatException)io;
		} else {
			throw new HttpFormatException(HttpMessageBundle.class, "28", "", 500);
		}
	}
	
	private void closeSocket(Exception io){
		try{
			// Errors on close are swallowed, and the field is cleared so that
			// releaseInternalSocket has nothing left to pool.
			socketPool.close(internalSocket);
			internalSocket = null;
		} catch(Exception ex) {}
	}
	
	protected void logError(Exception io){
		Server.logError(io);
		JournalLogger.logCritical(6, 53, new String[]{ String.valueOf(Thread.currentThread().hashCode()), io.getMessage(), gState.getRemoteHost(), gState.getRequestUrl() });
	}
	
	protected String getRGClient() {
		return gState.getRemoteHost();
	}
	
	protected void processSpecialHeaders(HttpHeader header) throws IOException {

		// These fields pass the client's connection details to the internal server, which
		// otherwise sees only the reverse-invoke socket. Fields of these names that the client sent
		// itself are dropped first, so that the internal server reads only the ones set here.
		for (int i = header.getNumFields() - 1; i >= 0; i--) {
			if (header.getFieldName(i).regionMatches(true, 0, "$$$Webm", 0, 7)) {
				header.clearField(i);
			}
		}
		header.addField("$$$WebmReverseInvokeClientHost", gState.getRemoteHost());
		header.addField("$$$WebmReverseInvokeClientPort", gState.getRemotePort());
		header.addField("$$$WebmReverseInvokeClientHostPort", gState.getReqHdr().getFieldValue("Host"));
		header.addField("$$$WebmReverseInvokeHost", gState.getLocalHost());
		header.addField("$$$WebmReverseInvokePort", gState.getLocalPort());
		header.addField("$$$WebmReverseInvokeProtocol", gState.getProtocol());

		// add the client certificate that was sent on the request
		X509Certificate[] chain = gState.getCertificateChain();
		// A two-certificate chain adds $$$WebmCertCount "2", then $$$WebmCert-0 and $$$WebmCert-1,
		// each holding a Base64 DER encoding.
		if (chain != null && chain.length > 0) {
			header.addField("$$$WebmCertCount", Integer.toString(chain.length));
			try {
					for (int i = 0; i < chain.length; i++) {
							header.addField("$$$WebmCert-" + Integer.toString(i),
								new String(Base64.encode(chain[i].getEncoded(),false)));
					}
			} catch (Exception e) {
				throw new IOException(e.getMessage());
			}
		}

	}

	private void addCORSResponseHeaders() {
		if(CORSConfig.getInstance().isCorsEnabled()) {
			// Fields are added to internalResponseHeader before replyToClient writes it, so the
			// client receives them along with the internal server's headers.
			Map<String,String> map = CORSHandler.getInstance().getCORSResponseHeaders(gState);
			for(String key : map.keySet()) {
				internalResponseHeader.addField(key, map.get(key));
			}
		}
	}
}
