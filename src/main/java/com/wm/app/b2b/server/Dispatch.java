package com.wm.app.b2b.server;

import com.zallador.is.cors.CORSConfig;
import com.zallador.is.cors.CORSException;
import com.zallador.is.cors.CORSHandler;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayCustomFilterException;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayException;
import com.zallador.is.oauth.ResourceServer;
import com.zallador.is.oidc.ThirdPartyAuthRequiredException;
import com.wm.app.b2b.server.auth.DigestAuthenticator;
import com.wm.app.b2b.server.auth.UserNotFoundException;
import com.wm.app.b2b.server.csrfguard.CSRFGuardException;
import com.wm.app.b2b.server.event.AlarmEvent;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.resources.EmailMessageBundle;
import com.wm.lang.ns.NSService;
import com.wm.net.HttpFormatException;
import com.wm.net.HttpHeader;
import com.wm.resources.HttpMessageBundle;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.ResourceBundle;

public abstract class Dispatch implements Runnable
{
	/** Turn on/off debug logging. */
	static final boolean DEBUG = false;

	/**
	 * Security event type string (AUTHENTICATION) for audit logging.
	 */
	private static final String secEventType = "AUTHENTICATION";

	/**
	 * Outcome string (SUCCESS) for audit logging.
	 */
	private static final String SUCCESS = "SUCCESS";

	/**
	 * Outcome string (FAILURE) for audit logging.
	 */
	private static final String FAILURE = "FAILURE";

	public static final int HTTPDSPTCH0001=1;
	public static final int HTTPDSPTCH0002=2;
	public static final int HTTPDSPTCH0003=3;
	public static final int HTTPDSPTCH0004=4;
	public static final int HTTPDSPTCH0005=5;
	public static final int HTTPDSPTCH0006=6;
	public static final int HTTPDSPTCH0012=12;

	/** Number of login failures before a warning e-mail is sent;
	 *  0 or less disables counting. */
	static int gLoginFailureLimit;

	static LogWriter logFile;
	static
	{
		if (Boolean.getBoolean("watt.server.httplog"))
		{
			String filename = Server.getLogDir().getAbsolutePath() + File.separatorChar + "http.log";
			logFile = LogManager.openLogWriter(filename);
		}
		// An unparsable limit disables counting (0) rather than falling back to the default of
		// five.
		String lf = System.getProperty ("watt.server.loginFailureLimit","5");
		try { gLoginFailureLimit = Integer.parseInt(lf); } catch (NumberFormatException ne) { gLoginFailureLimit = 0; }
	}

		static HashSet gDirectivesAllowed=null;
		static boolean optionsAllowed=true;
		static
		{
			String allowed = System.getProperty("watt.server.http.allowOptions", "true");
			optionsAllowed = Boolean.parseBoolean(allowed);
			initAllowDirective();
		}
		protected String getDirective()
		{
			String url = gState.gReqUrl;
			// Keeps the text before the first slash of the request URL, e.g. "invoke/pkg/svc"
			// gives "invoke"; no slash returns the whole URL.
			int slash = url.indexOf("/");
			if (slash >= 0)
				url = url.substring(0, slash);
			return url;
		}

		protected boolean allowed(String directive, int port)
		{
			// A directive listed with this port is allowed. Listed without this port, it is
			// denied. Not listed at all, it is allowed.
			if (gDirectivesAllowed.contains(directive+port))
				return true;
			if (gDirectivesAllowed.contains(directive))
				return false;
			return true;
		}
		protected boolean allowDefault(int port)
		{
			// Same rule as allowed(): "default" plus the port allows, bare "default" denies,
			// absence allows.
			if (gDirectivesAllowed.contains("default" + port) )
				return true;
			if (gDirectivesAllowed.contains("default") )
				return false;
			// 'allowed if not denied' for internal
			return true;
		}
		protected static synchronized void initAllowDirective()
		{
			// Runs once; later calls keep the first parsed set, so a changed property needs a
			// restart.
			if (gDirectivesAllowed !=null) return;
			String aio =  Config.getProperty("watt.server.allowDirective");
			String[] list = Strings.getCSL(aio);
			gDirectivesAllowed = new HashSet();
			if(list != null){
				String curdir=null;
				for (int i=0; i<list.length; i++)
				{
					// A purely numeric entry binds to the directive before it, e.g. "invoke,5555"
					// stores "invoke" and "invoke5555". A leading number has no directive yet and
					// is stored with a "null" prefix. An empty entry would throw on charAt(0).
					if (Character.isDigit(list[i].charAt(0)))
						gDirectivesAllowed.add(curdir+list[i]);
					else
					{
						curdir=list[i];
						gDirectivesAllowed.add(curdir);
					}
				}
			}
		}


	private static SessionManager sessMgr = null;

	HTTPState gState;

	Socket conn;
    String gListenerKey;
    Values gContext;

	boolean firsttime = true;
	boolean needsConnectionCloseHeader = false;

    boolean isRGConnection = false;
    boolean isWaitingForRequest = true;
	// Explicitly resets AuditRuntime for each invocation by request. Host or Port, Client cert, clientIP, Invoke Service etc.
	boolean resetAuditRuntime = Boolean.getBoolean("watt.server.http.auditReset");

    abstract protected void getState() throws IOException ;
    protected abstract HTTPHandler getHandler();
	protected abstract HTTPHandler getDefaultHandler();
    protected abstract long getLastDeny();
    protected abstract void setLastDeny(long lastDeny);
    protected abstract long getLoginFailures();
    protected abstract void setLoginFailures(int loginFailures);
    protected abstract void incLoginFailures();
    protected abstract Date getLastDenyInvoke();
    protected abstract void setLastDenyInvoke(long lastDenyInvoke);
   	protected abstract void handleHandshake() throws IOException;
    protected abstract boolean handleRequest(boolean defallow) throws IOException, AccessException;


	public Dispatch(Socket conn, String listenerKey, Values context) throws IOException
	{
		super();
		this.conn = conn;
        gListenerKey = listenerKey;
        this.gContext = context;
	}


	/**
	 * Determine whether a socket connection pertaining to a request
	 * should be closed after servicing the request.
	 * <p>
	 * By default, the Connection header of the request must not be
	 * "close".
	 *
	 * @param header HTTP request header.
	 */
	protected boolean connectionShouldClose(HttpHeader header) {
		boolean retval = false;
		String conn = header.getFieldValue("Connection");
		String version = header.getVersion();
		// HTTP/1.1 keeps the connection unless the client sent "close". That case also sets the
		// flag so the response echoes "Connection: close".
		if ( "HTTP/1.1".equalsIgnoreCase(version)) {
			if ("close".equalsIgnoreCase(conn)) {
				retval = true;
				needsConnectionCloseHeader = true;
			}
		} else { /* Otherwise, default to HTTP/1.0 support */
			// HTTP/1.0 closes unless the client asked for Keep-Alive. Any other or missing version
			// closes.
			if ( "HTTP/1.0".equalsIgnoreCase(version)) {
				if (!"Keep-Alive".equalsIgnoreCase(conn)) {
					retval = true;
				}
			} else { /* if neither version is specified, return true to avoid deadlocks */
				   retval = true;
		 }
		}
		return retval;
	}

 /**
  * Set the message to point to the error page if one is set.
  *
  *  @param state - the protocolState for this request
  */
 private void setNoAccessResponseMessage(ProtocolState state) {
         try {
             String noAccessUrl = Config.getProperty("watt.server.noAccessURL");
             if (noAccessUrl != null && noAccessUrl.trim().length() > 0) {
            	 // The configured URL is written into the body unescaped. An IOException here ends
            	 // the connection loop.
            	 state.gResponse.write(EncUtil.getNetBytes("<script language=\"JavaScript\">window.location.href=\"" + noAccessUrl + "\";</script>"));
            }
         }catch (IOException ioe) {
            gState.gLoop = false;
         }
 }

	/**
	 * Determine whether a "Connection: close" header may be added
	 * to a message with the given header.
	 * <p>
	 * True for HTTP/1.1, and for HTTP/1.0 with a Keep-Alive
	 * Connection header.
	 *
	 * @param header HTTP header.
	 */
	protected boolean needsConnClose(HttpHeader header) {
		boolean retval = false;
		if (header != null) {
			String version = header.getVersion();
			String conn = header.getFieldValue("Connection");
			// Returns false for a null header, an unknown version, or HTTP/1.0 without Keep-Alive.
			if ("HTTP/1.1".equalsIgnoreCase(version)) {
				retval = true;
			} else {
				if ("HTTP/1.0".equalsIgnoreCase(version)) {
					if ("Keep-Alive".equalsIgnoreCase(conn)) {
						retval = true;
					}
				}
			}
		}
		return retval;
	}

	protected boolean needsConnKeepAlive(HttpHeader header) {
		boolean retval = false;
		if (header != null) {
			String version = header.getVersion();

			// Only HTTP/1.0 needs Keep-Alive echoed back; 1.1 keeps the connection by default.
			if ("HTTP/1.0".equalsIgnoreCase(version)) {
				String conn = header.getFieldValue("Connection");
				if ("Keep-Alive".equalsIgnoreCase(conn))
					retval = true;
			}
		}
		return retval;
	}

	/**
	 * Add Connection: close header to the response headers. 
     */
	protected void addConnectionCloseHeader() {
		// The flag covers a 1.1 request that asked to close, even when the response header alone
		// would not qualify.
		if (needsConnectionCloseHeader || needsConnClose(gState.getRespHdr())) {
			gState.getRespHdr().setField("Connection", "close");
		}
	}

	/**
	 * Set connection to close. 
     */
	protected void requestConnectionClose() {
		// Subclasses may override this to only add the header and keep the loop going;
		// forceConnectionClose is final and always ends the loop.
		forceConnectionClose();
	}
	
	/**
     * Explicitly force connection to close.<br/>
     * To be called when processing for an event makes it
     * mandatory to close connection without any negotiation.
     */
	protected final void forceConnectionClose() {
	     // Clearing gLoop ends the run() loop after this request and closes the socket.
	     gState.gLoop = false;
	     addConnectionCloseHeader();
	   }
 
    /**
     * Whether this dispatcher is still waiting for a request to be read.
     * 
     * @return <code><b>isWaitingForRequest</b></code> 
	 */
	public boolean isWaitingForRequest() {
	  return isWaitingForRequest;
	}

	/**
     * Explicitly toggle the flag that keeps the connection loop running.
     */
	public void setgLoop(boolean gLoop) {
	  gState.gLoop = gLoop;
	  
	}

	/**
     * Name of the runtime client of the connection, if any.
     *
     * @return <b>null</b>.
     */
    protected String getRGClient() {
        return null;
    }

	/**
	 * handleLogOutAndShutdownSecurity:
	 * When the disconnect service was called, the response is marked as
	 * not cacheable (no-cache, no-store, must-revalidate; expires 0) and
	 * the session cookie is cleared, so a stale session id cannot be
	 * taken from the browser cache.
	 *
	 * @return true if the disconnect service was called.
	 */
	 

	private boolean handleLogOutAndShutdownSecurity() {
		boolean isLogOut = false;
		InvokeState state = gState.getInvokeState();
		NSService srvc = null;
		if (state != null) {
			srvc = state.getService();
		if (srvc != null) {
		   String serviceName = srvc.getNSName().getFullName();
		   if (serviceName != null) {
			   // Only the disconnect service triggers this. The leading spaces in the header
			   // values are sent as written.
			   if (serviceName.equals("wm.server:disconnect")) {
				   gState.setResponseFieldValue("Cache-Control", " no-cache, no-store, must-revalidate");
				   gState.setResponseFieldValue("Expires", " 0");
				   gState.clearCookieID();
				   isLogOut = true;
	              }
		      }
		   }
		}
		return isLogOut;
	}

	void debugLog(String msg)
	{
		int t_hash = Thread.currentThread().hashCode();
		StringBuffer sb = new StringBuffer();
		sb.append(" ").append(t_hash).append(" ").append(msg);
		System.out.println(sb.toString());
	}
	/**
	 *After Invoke processing, the connection needs to be closed in certain scenarios (ex. MultiPart Read Exception from request)
	 */
	protected void closeSocket(Socket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
	/**
	 * Hook called after the connection has been closed; subclasses may override.
	 */
	protected void handleConnectionClose(Socket socket) {
	}


	private static final SessionManager getSessionMgr()
	{
		// Lazily created without locking, so concurrent first calls may each create one. A failed
		// create is logged and null is returned, and it is retried on the next call.
		if (sessMgr == null)
		{
			try {
				sessMgr = SessionManager.create();
			} catch (Exception e) {
				JournalLogger.logError(9998, 98, e);
			}
		}
		return sessMgr;
	}

	protected void processHeader() throws AccessException, IOException
	{
		this.gState.processHeader();
	}

	/**
	 * Main loop for servicing requests.
	 */
	public void run() {
		// One iteration serves one request on this socket; the loop repeats while gState.gLoop
		// stays true.
		do {
			InvokeState.setCurrentSocket(this.conn);
			InvokeState.setCurrentListenerKey(this.gListenerKey);
			InvokeState.setRGConnection(this.isRGConnection);
	        /**
	         * To explicitly reset AuditRuntime; system property -Dwatt.server.http.auditReset=true
	         * This should be called before processHeader().
	         */
			if (resetAuditRuntime) {
			  InvokeState.resetAuditRuntime();
			}

			isWaitingForRequest = true;
			long time = 0;

		try {
			// State is built once per connection and reused, after clear(), for later requests on
			// the same socket.
			if (gState == null) {
				getState();
				// set the trust stores if this listener has one set
				if (gContext.getBoolean("ssl")) {
					String trustStore = gContext.getString("trustStore");
					if (trustStore != null) {
						gState.setListenerTruststore(trustStore);
					}
				}
			}

		    // special handling for reverse invoke dispatch threads
		    if(this instanceof HTTPRevInvokeDispatch) {
		    		//server should not map user certs if this flag is null or set to false
		        String proxyMapUserCerts = Config.getProperty("watt.server.revInvoke.proxyMapUserCerts");
		        // Anything but the exact value "true", including a missing property, skips client
		        // certificate mapping.
		        if((proxyMapUserCerts == null) || (!proxyMapUserCerts.equals("true"))){

		            gState.setSkipClientAuth(true);

		        }

	        }

			Thread.currentThread().setName(Strings.cat("HTTP Handler ", gState.getHostAddr()));
			// The flag is true only while blocked reading the next header.
			isWaitingForRequest = true;
			gState.readHeader();
			isWaitingForRequest = false;
			handleHandshake();

			time = System.currentTimeMillis();


			// check if cors is enabled and whether the request is a CORS request
			// if yes, validate the request and set the CORS response headers

			if (CORSConfig.getInstance().isCorsEnabled()) {
				CORSHandler cors = CORSHandler.getInstance();
				cors.processRequest(gState);
			}

			switch (gState.getRequestType()) {
			case 3:
				// set the response flag
				HTTPResponse response = gState.getResponse();
				response.setUseContent(false);
				// fall through
			case 0:
			case 1:
			case 2:
			case 6:
			case 8:
				{
					gState.resolveAlias();
					processHeader();

					String directive=getDirective();
					int port = gState.gSocket.getLocalPort();
					boolean allow=allowed(directive, port);
					boolean defallow=allowDefault(port);
					// A directive denied on this port is audited and answered with 403 through the
					// HttpFormatException handler.
					if (!allow)
					{
						if (AuditLogManager.isSecurityLogEnabled()) {
							AuditLogManager.securityLog(secEventType,
							"230", FAILURE, new Object[] { directive, port });
						}
						throw new HttpFormatException(HttpMessageBundle.class, "25", "", 403);
					}
					// A false return falls into default and answers 501.
					if (handleRequest(defallow))
					{
						break;
					}
					// else drop through to NOTIMPLEMENTED
				}
			default:
				gState.setResponse(501, HTTPMessages.getClientMessage("8"));
				requestConnectionClose();
				break;
			case 5:
			  // With OPTIONS allowed, a fixed method list is returned whatever the actual
			  // configuration. Either way the connection is closed.
			  if (optionsAllowed)
			  {
				// not great, but...
				gState.setResponseFieldValue("Allow", "DELETE, GET, HEAD, OPTIONS, POST, PUT");
			  }
			  else
			  {
				// 10.10.6 says the server MUST set the Allow header
				// to the allowed methods, but the reality is that
				// the default as configured denies them, so they
				// are not allowed, the server doesn't have any set,
				// so...
				gState.setResponse(405, HTTPMessages.getClientMessage("27"));
			  }
			  requestConnectionClose();
			  break;
			}

			// if the request had the Connection header with the keep-alive
	        // value, set it in the response only if response is a 1.0
	        // (no need to add it in 1.1 responses).

		    if (this.needsConnKeepAlive(gState.getRequestHeader())) {
		         gState.getResponseHeader().addField("Connection", "Keep-Alive");
		    }

		} catch (HttpFormatException hfe) {
			requestConnectionClose();
			// Marks the failure so finally still sends the error response although no header was
			// read.
			gState.gDidReadHeaderFail = true;
			gState.setResponse(hfe.getCode(), hfe.getMessage());

		} catch (AccessException e) {
			// set connection to close
			requestConnectionClose();

			boolean oauthError = false;
			InvokeState invokeState =InvokeState.getCurrentState();
			if(invokeState!=null && invokeState.getOAuthError()!=null)
			{
				oauthError= true;
				// The OAuth error is consumed here so it is not reported again on a later request.
				boolean sagNoAuth = false;
				if( gState.getReqHdr().getFieldValue( "SAG-Authentication-Not-Required" ) != null)
					sagNoAuth = true;
				ResourceServer.getInstance().setOAuthError(gState.gRespHdr, gState.gResponse, invokeState.getOAuthError(), sagNoAuth);
				invokeState.setOAuthError(null);
			}

			String clientAuth = gContext.getString("clientAuth");

			if ( gState.badSidPresented() )
			{
				// Clean up the session tied to the bad session id.
				Session session = InvokeState.getCurrentSession();
				if (session != null)
					gState.cleanUpSession(session);

				// For identity provider client auth a bad session id gets no 401 here.
				if ( ! "idProvider".equals(clientAuth))
					gState.setResponse(401,HTTPMessages.getClientMessage("2"));
			}
			else if (e instanceof CSRFGuardException )
			{
				gState.setResponse(403,HTTPMessages.getClientMessage("13"));
			}
			else if (e instanceof EnterpriseGatewayCustomFilterException)
			{
				String respMsg = gState.getResponseMessage();
				gState.gRespHdr.setField("Content-Type", "text/html");
				try
				{
					gState.gResponse.write(EncUtil.getNetBytes(respMsg));
				}
				catch (IOException ioe)
				{
					Server.logError(ioe);
				}
			}
			else if (e instanceof EnterpriseGatewayException)
			{
				gState.setResponse(403,((EnterpriseGatewayException)e).getLocalizedMessage(gState.getLocale()));
				gState.gRespHdr.setField("Content-Type", "text/html");
				try
				{
					gState.gResponse.write(EncUtil.getNetBytes(((EnterpriseGatewayException)e).getLocalizedMessage()));
				}
				catch (IOException ioe)
				{
					Server.logError(ioe);
				}
			}
			else if (e instanceof PortAccessException)
			{
				gState.setResponse(403,e.getLocalizedMessage(gState.getLocale()));
				gState.safeCleanupSession(InvokeState.getCurrentSession());
			}
			else if (e instanceof UserNotFoundException)
			{
				gState.setResponse(401,e.getLocalizedMessage(gState.getLocale()));
				gState.safeCleanupSession(InvokeState.getCurrentSession());
			} else if (e instanceof NotFoundException) {
				gState.setResponse(404, e.getLocalizedMessage(gState.getLocale()));
			} else if (e instanceof MethodNotAllowedException) {
				gState.setResponse(405, e.getLocalizedMessage(gState.getLocale()));
			} else if (e instanceof CORSException) {
				gState.setResponse(403, e.getLocalizedMessage(gState.getLocale()));
			}   else if (e instanceof ThirdPartyAuthRequiredException)
			{
				// Do nothing here. A redirection status code should have been
				// already set.
			}
			else if (gState.getResponseCode() < 400)
			{
				gState.setResponse(401,e.getLocalizedMessage(gState.getLocale()));
				gState.safeCleanupSession(InvokeState.getCurrentSession());
				setNoAccessResponseMessage(gState);
			}
			else
			{
				//Code was set but we changed default error message, set it back
				if (gState.getResponseMessage() == null
					|| gState.getResponseMessage().equals("OK"))
				{
					gState.setResponseMessage(e.getLocalizedMessage(gState.getLocale()));
				}
			}

			// skip the auth header if the "require" auth is configured
			if ( (
				!"require".equals(clientAuth) ) &&
				!"idProvider".equals(clientAuth) && !oauthError)
			{

				String basicAuthField = "";
				// if we are configured for "digest" authentication
				if( "digest".equalsIgnoreCase(clientAuth) )
				{
					basicAuthField = DigestAuthenticator.getAuthenticationHeader(gState.getRemoteAddr()
						, gState.getNonce());

				}
				else if(gState.getUserName() == null && ("requireKrb".equals(clientAuth) || "requestKrb".equals(clientAuth) ) )
					basicAuthField =  "Negotiate";
				else
					basicAuthField = "Basic realm=\"" + Config.getHttpSecurityRealm() +
						"\", encoding=\"" + Config.getHttpAuthEncoding() + "\"";

				// if unauthenticated request - don't set WWW-Authenticate header
				if( gState.getReqHdr().getFieldValue( "SAG-Authentication-Not-Required" ) == null )
					gState.setResponseFieldValue("WWW-Authenticate", basicAuthField);
			}

			if (gState.getUserName() != null)
			{
				long now = System.currentTimeMillis();
				// lastDeny becomes the milliseconds since the previous deny, or 0 the first time.
				// That elapsed value is what is stored and later compared.
				long lastDeny = (getLastDeny() > 0 ) ? (now-getLastDeny()) : 0;
				setLastDeny(lastDeny);

				// base delay before answering a failed login
				long sleepTime = 1000;

			  // Update last Auth failure time stamp flag in Session's data.
			  Session session = InvokeState.getCurrentSession();
			  if (session != null) {
			    session.setLastAuthFailed(true);
			  }
				// The count only rises while the elapsed value is below the limit (e.g. under 5 ms
				// with the default limit of 5). Past the limit it resets to 0 and one warning mail
				// is sent.
				if (gLoginFailureLimit > 0)
				{
					if (lastDeny < gLoginFailureLimit)
					{
						incLoginFailures();
					}
					if (getLoginFailures() > gLoginFailureLimit)
					{
						setLoginFailures(0);
						// send warning mail
						ResourceBundle bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.resources.EmailMessageBundle");
						String subject = bundle.getString(EmailMessageBundle.LOGIN_FAILURE_SUBJECT);
						String body = bundle.getString(EmailMessageBundle.LOGIN_FAILURE_BODY);
						// format body message
						Integer iPort = new Integer(gState.getLocalPort());
						String localPort = iPort.toString();
						Object[] subs = new Object[] {gState.getUserName(), localPort};
						// MessageFormat.format requires a params array.
						body = MessageFormat.format(body, subs);
						// send the message
						Server.sendMail(subject, body);
					}
				}

				Date dld = getLastDenyInvoke();
				if ( dld != null )
				{
					long last = now - dld.getTime();

					// Repeated failures within a minute lengthen the delay. Example: a deny 20000
					// ms ago gives 1000 + 40000/10 = 5000 ms, and one just now gives up to 7000
					// ms.
					if (last < 60000 )    /* ie within the last minute */
					{
						sleepTime = 1000 + (60000-last)/10;
					}
				}
				// This sleep blocks the handler thread for the whole delay; an interrupt just cuts
				// it short.
				try { Thread.sleep(sleepTime); } catch (InterruptedException ie) {};

				setLastDenyInvoke (now);
				// Special treatment of authentication when invoked by a runtime client connection
				String rgClient = getRGClient();
				Object[] logVals;
				if (rgClient == null) {
				 logVals = new String[]
		        	{gState.getUserName(),
		            gState.getLocalPort() + " -> '" + gState.getHttpRequestUrl() + "'",
		            gState.getHostAddr().toString() };
				}
				else {
				  logVals = new String[]
		            {gState.getUserName(),
		            gState.getLocalPort() + " -> '" + gState.getHttpRequestUrl() + "'",
		            rgClient,
			    gState.getHostAddr().toString() };
				}

				if (AuditLogManager.isSecurityLogEnabled()) {
					AuditLogManager.securityLog(secEventType,
					(rgClient == null) ? "150" : "301", FAILURE, logVals);
				}

				JournalLogger.logCritical ((rgClient == null) ? 2 : 12, 53,logVals);
			}

			Session context = InvokeState.getCurrentSession();
			// "system" stands in when no session exists.
			String ssnid = (context != null) ? context.getSessionID() : "system";
			// No alarm for bogus session ids
			if (!gState.badSidPresented()){
				// Next, send the alarm event
				AlarmEvent event = new AlarmEvent(
					new Date(),
					gState.getHttpRequestUrl(),
					ssnid,
                    "type:" + e.getClass().getName() +
       	            " user:" + gState.getUserName() +
		            " port:" + gState.getLocalPort() + "'" +
		            " from:" + gState.getHostAddr().toString() +
		            " msg:" + e.getMessage());
				EventManager.sendEvent(event);
			}


		
		} catch (IOException e) {
		    /*
                     * Unexpected exceptions like Socket Timeout can make the server 
                     * send wrong response to the client for example Location: /index(sessionid)
		     * causing infinite loop of page reloads in the client. 
                     * 
                     */
                    forceConnectionClose();

	        // Socket errors use code -1, which finally treats as "send nothing" since the peer is
	        // likely gone.
	        if(e instanceof SocketException
                   ||
                   e instanceof SocketTimeoutException)
                  gState.setResponse(-1, e.getMessage());
                else  gState.setResponse(500, e.getMessage());

		} catch (Throwable t) {
			forceConnectionClose();
			gState.setResponse(500, t.getMessage());
			JournalLogger.logDebugPlus(3, 3, 53, t.getLocalizedMessage());

			// Log a stacktrace only if it is a RuntimeException
			if (t instanceof RuntimeException)
				Server.logError(t);
		} finally {
			time = System.currentTimeMillis() - time;
			boolean saveSession = true;
			InvokeState state = gState.getInvokeState();
			Session sess = null;
			NSService srvc = null;
			if (state!= null) {
			   sess = state.getSession();
			   srvc = state.getService();
		    }
		   try {
			// If new session and if docHandler/service state is stateless,then no session save.
			// Otherwise save session again (and again).
			if ((sess != null) && (gState.isNewSession()) && state.isDocHandlerStateless() && (srvc != null) &&
			  (state.isSOAPServiceStateless() || 
			    ((srvc instanceof BaseService) && (((BaseService)state.getService()).isStateless())))) {
			  saveSession = false;
			}

			
			// state may be null when no InvokeState was attached to this request.
			if (state != null && state.closeSocket())
			{
				requestConnectionClose();
			} 
			else if(sess !=null){
				if(saveSession == false && sess.shouldSocketConnectionBeClosed()){
					requestConnectionClose();
				}
			}

			
			// The response is sent only when a header was read or its read failed, and never for
			// code -1.
			if (gState.gDidReadHeader) {
				if (connectionShouldClose(gState.getRequestHeader())) {
					requestConnectionClose();
				}
				
				//If repeated reads were done without fully consuming the inputstream we can be in a state of the buffer not read from the socket where content header is null.
				// This is done in order to clear off input stream and not leave the input and output stream in incorrect status.
				HTTPRequest request = gState.getRequest();
				if(request != null) {
					try {
						// Unread request body is drained so the next request on a kept connection
						// starts at a header boundary.
						request.drainInput();
					} catch (IOException ye){
						//Cannot read from the socket since there was a broken pipe, connection has been reset.
						//This is expected.
					}
				}

			
				if(handleLogOutAndShutdownSecurity()) {
					saveSession = false;
				}
				HTTPResponse response = gState.getResponse();
				if (response != null
					&& gState.getResponseCode() != -1) {
					response.send();
				}
			} else if (gState.gDidReadHeaderFail) {
				HTTPResponse response = gState.getResponse();
				if (response != null
					&& gState.getResponseCode() != -1) {
					response.send();
				}
			}

			// The response is flushed before any close so buffered bytes reach the client.
			if (gState.getResponseOutputStream() != null) {
				gState.getResponseOutputStream().flush();
			}

			if (!gState.gLoop) {
				if (gState.getSocket() != null) {
					closeSocket(gState.getSocket());
				} else {
					// Without a socket the streams are closed directly.
					if (gState.getInStream() != null)
						gState.getInStream().close();
					if (gState.getOutStream() != null)
						gState.getOutStream().close();
				}
			}

		} catch (IOException sse) {
                	 forceConnectionClose();

		} catch (Exception ex) {
                forceConnectionClose();
                Server.logError(ex);
                JournalLogger.logDebugPlus(3, 5, 53, ex.getLocalizedMessage());
		} finally {

			// The session is detached from this socket so a saved or reused session holds no stale
			// connection.
			if (sess != null){
				sess.setSocket(null);
				if( ! Boolean.getBoolean("watt.server.auth.session.retainJaasSubject") )
					sess.setJaasSubject(null);
			}

		}

			// Log line: output size, elapsed ms, host, user, URL.
			if (logFile != null && gState.gDidReadHeader)
				{
					logFile.write(gState.getResponse().getOutputSize() + " " +
					time + " " + gState.getHostAddr() + " " +
					gState.getInvokeState().getUser() + " " +
					gState.getHttpRequestUrl());
				}

			if (saveSession) {
				if (sess != null && sess.isKeepSession()) {
					StateManager.saveContext(sess);
				}
			} else {
				// Unsaved sessions are killed, and the stateless flag is reset for the next
				// request.
				getSessionMgr().killContext(sess);
				state.setSOAPServiceStatelessStatus(false);
			}

			if(state != null && state.closeSocket())
			{
				requestConnectionClose();
			}

			// Clearing lets the same state object serve the next request on this connection.
			gState.clear();
		}
		if (gState.gLoop)
		{
			InvokeState state = InvokeState.getCurrentState();
			if (state != null) state.setEnvelopeData(null);
		}
	} while (gState.gLoop);

	// Reached only once gLoop is false; the hook runs after the socket close.
	closeSocket(gState.getSocket());
	handleConnectionClose(gState.getSocket());
}

}
