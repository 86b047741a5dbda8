/*
 * Connects a reverse-invoke HTTP dispatcher to the API gateway's registered request processor.
 * Each new instance creates its own state, publishes it in a static field and caches the processor
 * in another static field, so the most recently built instance wins for both.
 * checkForMediatorService and handleMediatorRequest hand the request to that processor. The
 * processor can then call forwardToInternalServer, which resolves a listener alias to a port and
 * streams headers and body to the internal server. It retries socket failures and replays the body
 * when the stream supports mark and reset. It works by reading and writing the dispatcher's fields
 * directly.
 */
package com.wm.app.b2b.server;

import com.zallador.is.apigateway.APIGException;
import com.zallador.is.apigateway.APIGHandler;
import com.zallador.is.apigateway.APIGRequestProcessor;
import com.zallador.is.apigateway.APIGState;
import com.wm.net.HttpFormatException;
import com.wm.net.HttpHeader;
import com.wm.net.HttpInputStream;
import com.wm.net.HttpOutputStream;
import com.wm.net.socket.pool.SocketPoolManager;
import com.wm.resources.B2BServMsgBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Dispatches reverse invoke requests to the request processor registered with
 * the {@link com.zallador.is.apigateway.APIGHandler} and forwards requests to
 * the internal server on behalf of that processor.
 */
public class APIGRequestDispatch
{

    /**
     * Shared by all instances: each init overwrites it with the newest dispatcher's state, and
     * setApiGState can replace it.
     */
    private static APIGState apiGState;

    /**
     * State object owned by this dispatcher alone, passed to the request processor.
     */
    private APIGState reqState;

    /**
     * Dispatcher whose gState, socket, headers, streams and retry flags this class reads and
     * mutates in place.
     */
    private HTTPRevInvokeDispatch revInvokeInstance = null;

    public APIGRequestDispatch(HTTPRevInvokeDispatch revInvDispatch)
    {
        this.revInvokeInstance = revInvDispatch;
        // The dispatcher must already be stored here, because init reads its gState.
        init();
    }

    /**
     * Binds a state object of its own to this dispatcher, publishes it as the shared state, and
     * caches whichever request processor is registered at this moment; a processor registered
     * later is not seen.
     */
    private void init()
    {
        reqState = new APIGState();
        reqState.setAPIGReqDispatchInstance(this);
        apiGProc = APIGHandler.getInstance().getRegisteredReqProcessor();
        // Only a snapshot taken at construction; handleMediatorRequest sets it again before each
        // processing call.
        reqState.setProtocolState(this.revInvokeInstance.gState);
        apiGState = reqState;
    }

    /**
     * Set only in init, so it stays null until an instance is built while a processor is
     * registered, and a later instance can overwrite it with null.
     */
    private static APIGRequestProcessor apiGProc = null;

    /**
     * Configured directive names that isRuleApplyForRequestType matches against the first URL path
     * segment.
     */
    private final static String SOAP_DIRECTIVE = Config.getProperty("soap",
            "watt.server.SOAP.directive");

    private final static String REST_DIRECTIVE = Config.getProperty("rest",
            "watt.server.RESTDirective");

    private final static String GATEWAY_DIRECTIVE = "gateway";

    private final static String WS_DIRECTIVE = "ws";

    /**
     * The check is retryCount <= MAX_RETRIES before incrementing, so starting from zero a request
     * gets up to 11 retries (12 attempts) before the socket failure is rethrown.
     */
    private final static int MAX_RETRIES = 10;

    /**
     * Checks whether the current request URL is a mediator request.
     * 
     * @return false if no request processor is registered or the URL is not
     *         handled by the mediator.
     * @throws APIGException
     */
    protected boolean checkForMediatorService() throws APIGException
    {
        if (apiGProc != null) {
            // Uses the processor cached at construction and the URL from the dispatcher's current
            // gState.
            return apiGProc.isMediatorRequest(this.revInvokeInstance.gState
                    .getRequestUrl());
        }
        return false;
    }

    protected boolean handleMediatorRequest(boolean defallowed)
            throws IOException, AccessException
    {

        // Refreshes the protocol state, since gState may have been replaced after this dispatcher
        // was built.
        reqState.setProtocolState(this.revInvokeInstance.gState);
        //The request should be sent only when a request processor is registered.
        if (apiGProc != null) {
            APIGState responseState = apiGProc.processRequest(reqState);
            // A null or fault response leaves the dispatcher's gState untouched; otherwise the
            // processor's protocol state replaces it.
            if (responseState != null && !responseState.isFault()) {
                this.revInvokeInstance.gState = (HTTPState) responseState
                        .getProtocolState();
                return true;
            }

        }
        return true;
    }

    public APIGState forwardToInternalServer(APIGState pState,
            String regAlias)
                    throws IOException, APIGException
    {

        InputStream reqIn;
        HttpHeader reqHdr;
        // marked records that the body stream holds a mark from the previous attempt;
        // lastException keeps the failure that caused the current retry for logging and rethrow.
        boolean marked = false;
        boolean markSupported = false;
        IOException lastException = null;


        reqIn = pState.getRequest();
        reqHdr = pState.getReqHeader();


        // A port of -1 means no listener has this alias, which leads to the error branch below.
        this.revInvokeInstance.internalPortNumber = getRegPortFromRegAlias(
                regAlias);
        if (this.revInvokeInstance.internalPortNumber > 0) {
            // Leaves only by returning the response or throwing; a retriable socket failure loops
            // back for another attempt.
            for (;;) {
                try {
                    this.revInvokeInstance.canRetry = true;
                    // isRetry becomes true from the second attempt on, which decides below whether
                    // an unmarkable body can be resent.
                    this.revInvokeInstance.isRetry = this.revInvokeInstance.retryCount > 0;
                    this.revInvokeInstance.readResponseHeader = false;
                    this.revInvokeInstance.requestBodyTransmitted = false;
                    // Drops the headers and streams of a failed attempt so none are reused on the
                    // new socket.
                    clearState();
                    this.revInvokeInstance.validateInboundHeader(reqHdr);
                    this.revInvokeInstance.createHeaders(reqHdr);
                    this.revInvokeInstance.processSpecialHeaders(
                            this.revInvokeInstance.internalRequestHeader);

                    this.revInvokeInstance.getInternalSocket();
                    // The socket must exist before this, because the streams wrap its input and
                    // output.
                    openStreams();

                    // Mark the request body so it can be replayed on a retry
                    if (reqIn != null && reqIn.markSupported()) {
                        markSupported = true;
                    }
                    // On a retry the body is rewound to its mark and requestBodyRead is cleared,
                    // so the payload is sent again from the start.
                    if (marked) {
                        reqIn.reset();
                        marked = false;
                        this.revInvokeInstance.requestBodyRead = false;
                    }

                    if (markSupported) {
                        // Integer.MAX_VALUE keeps the mark valid however much of the body is read
                        // before a failure.
                        reqIn.mark(Integer.MAX_VALUE);
                        marked = true;
                        this.revInvokeInstance.canRetry = true;
                    } else {
                        if (this.revInvokeInstance.isRetry
                                && this.revInvokeInstance.requestBodyRead) {
                            // A stream that cannot be rewound and was already partly read cannot
                            // be resent, so the attempt stops, the socket is kept from release and
                            // the previous failure is rethrown.
                            this.revInvokeInstance.canRetry = false;
                            this.revInvokeInstance.releaseSocket = false;
                            JournalLogger.logError(
                                    14,
                                    53,
                                    new String[] {
                                            String.valueOf(Thread
                                                    .currentThread().hashCode()),
                                            lastException.getMessage(),
                                            String.valueOf(this.revInvokeInstance.retryCount),
                                    });
                            throw lastException;
                        }
                    }

                    this.revInvokeInstance.forwardRequestHeaderToInternalServer();

                    // if the client has asked for confirmation.
                    if (reqHdr.expectsContinue()) {
                        // Handles an Expect: 100-continue exchange after the headers and before
                        // the payload is sent.
                        this.revInvokeInstance.process100Continue();
                    }

                    if (this.revInvokeInstance.retryCount > 0) {
                        JournalLogger.logInfo(
                                8,
                                53,
                                new String[] {
                                        String.valueOf(Thread.currentThread()
                                                .hashCode()),
                                        lastException.getMessage(),
                                        String.valueOf(this.revInvokeInstance.retryCount),
                                        this.revInvokeInstance.gState
                                                .getRequestUrl(),

                                });
                    }


                    // The response header is read before returning, and the caller then reads the
                    // response body from the internal input stream.
                    this.revInvokeInstance.forwardRequestPayloadToInternalServer(reqIn);

                    // Read the response header, then pass the response to the caller

                    this.revInvokeInstance.internalResponseHeader
                            .read(this.revInvokeInstance.internalInputStream);

                    pState.setResponse(
                            this.revInvokeInstance.internalInputStream);
                    pState.setRespHeader(
                            this.revInvokeInstance.internalResponseHeader);
                    return pState;

                } catch (HttpFormatException e) {
                    // Malformed HTTP is not retried.
                    throw e;
                } catch (IOException ioe) {
                    // Retries only while the dispatcher allows it, the count is within the limit
                    // and the pool classifies the error as a socket failure; the broken socket is
                    // closed and cleared first.
                    if (this.revInvokeInstance.canRetry
                            && (this.revInvokeInstance.retryCount <= MAX_RETRIES)
                            && SocketPoolManager.isSocketFailure(ioe, true)) {
                        SocketPoolManager.closeSocket(
                                this.revInvokeInstance.internalSocket);
                        this.revInvokeInstance.internalSocket = null;
                        this.revInvokeInstance.retryCount++;
                        try {
                            if (this.revInvokeInstance.retryCount > 0) {
                                // Fixed 100 ms pause before reconnecting; an interrupt only cuts
                                // the pause short.
                                Thread.sleep(100);
                            }
                        } catch (InterruptedException e) {
                            // Ignore..
                        }
                        lastException = ioe;
                    } else if (this.revInvokeInstance.retryCount > MAX_RETRIES) {

                        // Every non-retried failure resets the count to zero so the next request
                        // starts fresh, then rethrows.
                        this.revInvokeInstance.retryCount = 0;

                        throw ioe;
                    } else if (this.revInvokeInstance.requestBodyTransmitted) {
                        this.revInvokeInstance.retryCount = 0;

                        throw ioe;
                    } else {
                        this.revInvokeInstance.retryCount = 0;

                        throw ioe;
                    }
                }
            }
        } else {

            // No listener matches the alias: the alias is logged, and the thrown exception carries
            // the remote host and request URL.
            JournalLogger.logError(
                    15,
                    53,
                    new String[] {
                            String.valueOf(Thread.currentThread().hashCode()),
                            regAlias,
                    });

            throw new APIGException(B2BServMsgBundle.class,
                    "53." + 16, "",
                    new Object[] {
                            String.valueOf(Thread.currentThread().hashCode()),
                            this.revInvokeInstance.gState.getRemoteHost(),
                            this.revInvokeInstance.gState.getRequestUrl(),

                    });
        }
    }

    // Extract the listen port associated with the given alias. If there are no
    // listeners with that alias,
    // return -1 for the port number.
    protected static int getRegPortFromRegAlias(String regAlias)
    {

        ServerListenerIf ifref = ListenerAdmin.getListenerByAlias(regAlias);

        if (ifref != null) {
            return ifref.getPort();
        }

        // If no listener is found with that alias, return an invalid port number
        return -1;
    }

    /*
     * Checks whether the first path segment of the request URL is a REST,
     * SOAP, WS or gateway directive.
     */
    protected static boolean isRuleApplyForRequestType(String requestURL)
    {
        String directive = "";
        boolean isMediatorRequest = false;

        if (requestURL != null && (requestURL.indexOf("/") != -1)) {
            // The directive is the text before the first slash, e.g. "ws/echo" gives "ws" and
            // matches; the gateway directive is compared ignoring case ("GATEWAY/x" matches) while
            // the others must match exactly.
            directive = (requestURL != null && requestURL.length() != 0)
                    ? requestURL.substring(0, requestURL.indexOf("/"))
                    : directive;
        }
        // Is it a REST directive
        if (("rest".equals(directive)) ||
                (REST_DIRECTIVE.equals(directive)) ||
                // Or a SOAP directive
                (SOAP_DIRECTIVE.equals(directive)) ||
                // Or a WS directive
                (WS_DIRECTIVE.equals(directive)) ||
                // Is it a gateway directive
                (GATEWAY_DIRECTIVE.equalsIgnoreCase(directive))) {
            isMediatorRequest = true;
            return isMediatorRequest;
        }
        return isMediatorRequest;

    }

    protected void openStreams() throws IOException
    {

        // The request header is bound to the output stream and the response header to the input
        // stream, so createHeaders must run before this.
        this.revInvokeInstance.internalOutputStream = new HttpOutputStream(
                this.revInvokeInstance.internalSocket
                        .getOutputStream(),
                this.revInvokeInstance.internalRequestHeader);

        this.revInvokeInstance.internalInputStream = new HttpInputStream(
                this.revInvokeInstance.internalSocket
                        .getInputStream(),
                this.revInvokeInstance.internalResponseHeader);
    }

    protected void clearState()
    {
        // Clears per-attempt objects; the socket is not touched here and is handled by the retry
        // logic.
        this.revInvokeInstance.internalRequestHeader = null;
        this.revInvokeInstance.internalResponseHeader = null;
        this.revInvokeInstance.internalInputStream = null;
        this.revInvokeInstance.internalOutputStream = null;
    }

    public static APIGState getApiGState()
    {
        // Returns the state of the most recently constructed dispatcher unless setApiGState
        // replaced it.
        return apiGState;
    }

    public static void setApiGState(APIGState apiGState)
    {
        APIGRequestDispatch.apiGState = apiGState;
    }

}
