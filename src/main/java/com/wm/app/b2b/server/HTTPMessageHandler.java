package com.wm.app.b2b.server;

import com.wm.app.b2b.server.comm.DefaultServerRequestHandler;
import com.wm.app.b2b.server.comm.RemoteHTTPEventHandler;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.io.comm.IMessageHandler;
import com.wm.lang.ns.NSName;
import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;
import com.wm.util.Values;
import com.wm.util.lifecycle.LifecycleListener;
import com.wm.util.lifecycle.LifecycleManager;
import com.wm.util.text.UUID;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Hashtable;

/**
 * The HTTPMessageHandler implements the HTTPHandler interface for the HTTP
 * wm-message protocol.
 *
 */
public class HTTPMessageHandler implements HTTPHandler {

  public static final String DEFAULT_INVOKE_DIRECTIVE = "wm-message";
  public static final String ERROR_RSP_CMD = "wm.server:error";

  static final boolean log = false;
  protected static Hashtable handleReq;
  protected static DefaultServerRequestHandler defReqHandler = new DefaultServerRequestHandler();
  protected static RemoteHTTPEventHandler httpEventHandler; 

  static {
    handleReq = new Hashtable(11);   
    httpEventHandler = new RemoteHTTPEventHandler();
    handleReq.put("wm.server.event.http:waitForEvent",httpEventHandler);
  }

  /**
   * Process the HTTP wm-message directive.
   *
   * @param state An HTTP protocol state.
   * @return True if the directive is handled, false otherwise.
   * @throws IOException if an I/O or protocol error occurs.
   * @throws AccessException if session or access control fails.
   */
  public boolean process(ProtocolState state)
      throws IOException, AccessException {

    String directive = DEFAULT_INVOKE_DIRECTIVE;

    // check to be sure this handler is delegated the given request
    if (!state.gReqUrl.startsWith(directive)) {
      return false;
    }

    Session context = state.gInvokeState.getSession();

    IData out = IDataFactory.create();

    WmMessage requestMsg = null;
    WmMessage replyMsg = null;
    String cmd = null;
    NSName svcName = null;
    ServerHTTPLink link = null;
    LifecycleListener listener = null;

    try {

      link = new ServerHTTPLink(state);
      requestMsg = (WmMessage)link.receive(false);

      // The listener is registered only after the request message is read, so it can correlate its
      // error reply; the finally block unregisters it on every exit path.
      listener = new HTTPMessageLifecycleListener(state,link,requestMsg);
      LifecycleManager.registerLifecycleListener(listener);

      cmd = requestMsg.getCommand();
      svcName = NSName.create(cmd);
      state.gInvokeState.setJsonPrettyPrint(null); 
      
      // A null session means the request was not admitted: a presented but unknown session id
      // gives 401, otherwise 503 for either quiesce or the client limit.
      if (context == null) {
        if (state.gPresentedSsnID != null) {
          // ACL cache might have this session id, so unregister it
          state.setCookieID(null, null);
          // invalid session so return a 401
          state.gRespHdr.setResponse(HttpURLConnection.HTTP_UNAUTHORIZED,
            HTTPMessages.getClientMessage(HTTPMessages.INVALID_SESSION_ID));

          // set realm value in WWW-Authenticate header, Integration Server by default
          String realmVal = System.getProperty("watt.server.http.securityRealm", "Integration Server");
          // The challenge header is left out when the client sends
          // SAG-Authentication-Not-Required, so no browser login prompt is triggered.
          if (state.getReqHdr().getFieldValue("SAG-Authentication-Not-Required") == null)
          	state.gRespHdr.setField("WWW-Authenticate", "Basic realm=\"" + realmVal + "\"");
          throw new AccessException(
              AccessExceptionBundle.class,
              AccessExceptionBundle.INVALID_SESSION_ID,
              "");
        }
        if (StateManager.isQuiesced()) {
          state.gRespHdr.setResponse(HttpURLConnection.HTTP_UNAVAILABLE,
            HTTPMessages.getClientMessage(HTTPMessages.IS_QUIESCED));
          throw new AccessException(
              AccessExceptionBundle.class,
              AccessExceptionBundle.NOT_ACCEPT_REQS,
              "");
        } else {
          state.gRespHdr.setResponse(HttpURLConnection.HTTP_UNAVAILABLE,
            HTTPMessages.getClientMessage(HTTPMessages.REACHED_CLIENT_LIMIT));
          throw new AccessException(
              AccessExceptionBundle.class,
              AccessExceptionBundle.SERVER_REACH_LIMIT,
              "");
        }
      }
      
      // dispatch to a handler registered for the command, if any
      if(cmd != null) {
        // Commands registered in handleReq take precedence over the default handler; only the
        // wait-for-event command is registered here.
        IMessageHandler rh = (IMessageHandler)handleReq.get(cmd);      
        if( rh != null ) {
          rh.handleMessage(link,requestMsg);
          return true;
        }
       }
       defReqHandler.handleMessage(link,requestMsg);

    } catch (com.wm.app.b2b.server.AccessException e) {

      // Without the trace setting, out stays the empty IData created above, so the client still
      // receives a correlated but empty reply.
      if (sendExceptionTrace(state)) {
        out = ServiceManager.handleError(e);
      }

      replyMsg = WmMessage.createCorelatedMessage(requestMsg,out);
      // Failures while sending the error reply are swallowed so the original AccessException is
      // the one rethrown.
      try {
        link.send(replyMsg);
      } catch(Exception e1) {  
      }
      throw e;
    } catch (UnknownServiceException e) {

      state.gRespHdr.setResponse(HttpURLConnection.HTTP_FORBIDDEN,
        HTTPMessages.getClientMessage(HTTPMessages.UNKNOWN_SERVICE));
      if (sendExceptionTrace(state)) {
        out = ServiceManager.handleError(e,cmd);
      }
      
      // A session created just for this unknown-service request is deleted so it does not linger.
      if ((context != null) && context.isNewSession()) {
        StateManager.deleteContext(context.getSessionID());
      }
      
      replyMsg = WmMessage.createCorelatedMessage(requestMsg,out);
      try {
        link.send(replyMsg);
      } catch(Exception e1) {  
      }

      // Unknown services are answered here and reported as handled rather than rethrown.
      return true;
    } catch (Throwable e) {

      state.gRespHdr.setResponse(HttpURLConnection.HTTP_FORBIDDEN,
        HTTPMessages.getClientMessage(HTTPMessages.SERVICE_ERROR));

      // Error info already recorded for the invocation is preferred; the throwable is logged only
      // when none exists.
      Values errInfo = InvokeState.getCurrentErrorInfo();
      if (errInfo == null) {
        Server.logError(e);
        if (sendExceptionTrace(state)) {
          out = ServiceManager.handleError(e,cmd).getIData();
        }
      } else {
        if (sendExceptionTrace(state)) {
          out = errInfo.getIData();
        }
      }
      // If the failure happened before the request was read, requestMsg is null, so a fresh
      // message with command wm.server:error carries the error instead.
      if (requestMsg != null) {
        replyMsg = requestMsg;
        replyMsg.setData(out);
      } else {
        replyMsg = WmMessage.createMessage(UUID.generate(),ERROR_RSP_CMD,null,out,3,null);
      }

      try {
        link.send(replyMsg);
      } catch(Exception e1) {  
      }

      return true;
    } finally {
      if( listener != null ) {
        LifecycleManager.unregisterLifecycleListener(listener);
      }

      // ---------------------------------------------------------------------
      // it's too easy to forget to set the response type for
      // the result when cobbling together the response header. to help catch
      // errors of omission we now check for that here at the end (since all
      // final response goes through here).
      // -----------------
      if (state != null && state.gRespHdr.getFieldValue("Content-Type") == null) {
        String charset = "; charset=" + EncodingNames.getIANAName(EncUtil.getNetEncoding());
        state.gRespHdr.setField("Content-Type", "text/html" + charset);
      }
    }

    return true;
  }

  /**
   * Determines if the exception trace for the returned InputStream should be
   * sent to the client.
   *
   * @return True if the trace is to be sent to the client, false if not.
   */
  private boolean sendExceptionTrace(ProtocolState state) {

    // Get the property.
    // It is as follows:
    //  "false" : in case of error never send stack trace back
    //  "true" : in case of error always send stack trace back
    //  "webMethods" : in case of error send stack trace back only to clients whose
    //  User-Agent is "webMethods" or the value of watt.net.userAgent
    String returnException = System.getProperty("watt.server.http.returnException", "true" );

    // Any value other than "true" or "webMethods", including different case, disables the trace.
    if (returnException.equals("true")) {

      return true;

    } else if (returnException.equals("webMethods")) {

      String agent = state.getRequestHeader().getFieldValue ("User-Agent");
      // With "webMethods", the User-Agent must equal that literal or the watt.net.userAgent
      // property exactly.
      if (agent != null && (agent.equals("webMethods") || agent.equals(System.getProperty("watt.net.userAgent")))) {

        return true;

      }
    }
    else {
      return false;
    }
    return false;
  }
  
  public static RemoteHTTPEventHandler getRemoteHTTPEventHandler() {
    return httpEventHandler;
  }
}
