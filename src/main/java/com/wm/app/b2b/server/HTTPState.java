package com.wm.app.b2b.server;

import com.zallador.is.oauth.OAuthRuntimeData;
import com.zallador.is.oidc.IdProvider;
import com.zallador.is.oidc.IdProviderCommunicator;
import com.zallador.is.oidc.ThirdPartyAuthRequiredException;
import com.zallador.is.oidc.store.IdProviderStore;
import com.wm.app.b2b.server.auth.DigestInfo;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.csrfguard.CSRFGuardManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.app.b2b.server.util.MediatorHelper;
import com.wm.data.IData;
import com.wm.ext.iaik.IaikSecureSocket;
import com.wm.ext.jsse.JSSESecureSocketFactory;
import com.wm.lang.ns.NSName;
import com.wm.lang.websvc.WSDServiceName;
import com.wm.net.HttpHeader;
import com.wm.net.socket.ISocketFactory;
import com.wm.util.Base64;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.LocaleNames;
import com.wm.util.Values;
import com.wm.util.i18n.MessageFormatter;
import com.wm.util.text.Strings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.ietf.jgss.GSSCredential;

public class HTTPState extends ProtocolState {

    static final boolean DEBUG_FLAG = false;
    private static final String secEventType = "AUTHENTICATION";
    private static final String SUCCESS = "SUCCESS";

    /*
     * The host:port info at the time of acceptance of the incoming reverse invoke
     * These are passed by the client in special request headers.
     * Will be set during processHeader
     */
    private String clientHost; // The IP of the client this ProtocolState is associated with
    private String clientPort; // The Port of the client this ProtocolState is associated with

    /*
     * The reverse invoke server info
     * Will be set during processHeader
     */
    private String revinvHost; // hostname of the primary wM Integration Server Side
    private String revinvPort; // port of the primary wM Integration Server Side
    private String revinvProtocol; // protocol of the primary wM Integration Server Side
    private String revinvClientHostPort; // hostname and port of the primary wM Integration Server Side

    protected HTTPServerListenerIf listener; // listener which accepted the request
    private String listenerKey; // The listener key
    private GSSCredential delegatedGSSCredential; // Only applicable in case of Kerberos Level 2 authentication. 

    public GSSCredential getDelegatedGSSCredential() {
        return delegatedGSSCredential;
    }

    /**
     * In case of kerberos level 2 authentication,save the delegated GSS credentials
     * 
     */
    public void setDelegatedGSSCredential(GSSCredential delegatedGSSCredential) {
        this.delegatedGSSCredential = delegatedGSSCredential;
    }

    // Turns on and off authentication by way headers (not using
    // user:password in the URL each request).
    public static boolean useHeaderFieldsForAuthentication = false;
    
    // Whether to skip authentication for mediator requests
    private static boolean skipAuthForMediator = false;

    // whether to check the request's HTTP credentials against the
    // user that owns the session
    private static boolean checkAuthWithSession = true;
    
    private static boolean isKerberosPresent = false;

    // Whether to use HTTP Authorization headers for OAuth2 access tokens
    private static boolean useHeaderFieldsForOAuthAccessToken = true;

    // read the settings from the server configuration
    static {
        // Configuration values replace the field initializers. checkAuthWithSession ends up false
        // unless it is configured.
        useHeaderFieldsForAuthentication = Config.getBooleanProperty(true, "watt.server.auth.useHeaderFields");
        skipAuthForMediator = Config.getBooleanProperty(false, "watt.server.auth.skipForMediator");
        checkAuthWithSession = Config.getBooleanProperty(false, "watt.server.auth.checkWithSession");
        useHeaderFieldsForOAuthAccessToken = Config.getBooleanProperty(true,
                "watt.server.auth.oauth.accessToken.useHeaderFields");
    }

    public HTTPState() {}

    /**
     * Creates the instance and initializes the streams from the socket connection.
     * 
     * @param conn The socket connection to the client
     * @throws IOException if the streams cannot be initialized
     */
    public HTTPState(Socket conn) throws IOException {
        super(conn);
    }

    public HTTPState(HTTPServerListenerIf listener) throws IOException {
        // A state built this way has no socket or streams. Only the listener is set.
        this();
        this.listener = listener;
    }

    public HTTPServerListenerIf getListener() {
        return listener;
    }

    public String getListenerKey() {
        return listenerKey;
    }

    public void setListenerKey(String listenerKey) {
        this.listenerKey = listenerKey;
    }

    public void readHeader()
            throws IOException, AccessException {

        InvokeState curInvokeState = InvokeState.getCurrentState();
        if (curInvokeState != null) {
            setInvokeState(curInvokeState);
        }
        // The response is set up before the request is parsed. setRequestVersion below needs both.
        setResponse(new HTTPResponse(getOutStream()));
        setResponseHeader(getResponse().getHeader());
        setRequest(new HTTPRequest(getInStream()));
        setRequestHeader(getRequest().getHeader());
        getResponse().setRequestVersion(getRequestHeader().getVersion());
        setContentInfo(new ContentInfo(getRequestHeader().getFieldValue("Content-Type")));
        gDidReadHeader = true;
        setHttpRequestUrl(getRequestHeader().getRequestUrl());
        // This must follow setHttpRequestUrl, because it rewrites that URL and splits off the
        // query and anchor.
        checkURLSanity();

        String agent = getRequestHeader().getFieldValue("User-Agent");
        getInvokeState().setUserAgent(agent);

        gPresentedLocale = gReqHdr.getFieldValue("Accept-Language");
        giContext = LocaleNames.getIContext(gPresentedLocale);

        // Protocol properties are built only when none exist yet, so an earlier transport entry is
        // kept.
        IData transport = (IData) getProtocolProperty("transport");
        if (transport == null) {
            initProtocolProps();
        }
        // Registered last, so anything reading the invoke state sees fully parsed headers, URL and
        // locale.
        getInvokeState().setProtocolInfoIf(this);
    }

    public void processHeader()
            throws IOException, AccessException {

        // get session id from Cookie, if present
        String ssnid = getSessionIDFromCookie(getRequestFieldValue("Cookie"));
        setPresentedSsnID(ssnid);

        Session session = getOrCreateSession(ssnid);
        if (session == null) {
            return;
        }

        // Prevention from CSRF attacks
        getInvokeState().setSession(session);
        String user_agent = gReqHdr.getFieldValue("User-Agent");
        CSRFGuardManager csrfMgr = CSRFGuardManager.getInstance();
        if (csrfMgr.isCSRFGuardEnabled()) {
            // One token per session: it is generated on first use and kept. The user agent is
            // likewise recorded from the first request only.
            String tokenValue = (String) session.get("secureCSRFToken");
            if (tokenValue == null) {
                String tokenVal = csrfMgr.generateCSRFToken();
                session.put("secureCSRFToken", tokenVal);
            }
            if (session.get("userAgent") == null)
                session.put("userAgent", user_agent);
        }

        // for new and revalidated sessions, set the cookie ID
        // to be used in the next time when client sends cookie
        User presentedUser = null;

        // FATE_NEW_BAD_SID deliberately has no break, so a replaced session also gets a fresh
        // cookie. Any default user chosen in this case skips getAuthenticatedUser further down.
        switch (session.getSessionFate()) {
        case Session.FATE_NEW_BAD_SID:
            // don't re-auth if ssl session is present
            if ((gSocket != null) && (listener.isRegularInternalListener()) && isSSL()) {
                if ("require".equals(getInvokeState().getSession().clientAuth)) {
                    presentedUser = UserManager.getDefaultUser();
                } else if ("request".equals(getInvokeState().getSession().clientAuth)) {
                    presentedUser = UserManager.getDefaultUser();
                }
            }
            // don't re-auth for user agents listed in the re-auth agent list

            if (user_agent != null) {
                // Only the agent is lowercased, so entries in the re-auth agent list must be
                // lowercase to match. The loop keeps going after a match, but every match sets the
                // same default user.
                user_agent = user_agent.toLowerCase();
                ArrayList userAgentList = Config.getReAuthAgentList();
                ListIterator iterator = userAgentList.listIterator();
                while (iterator.hasNext()) {
                    String next = (String) iterator.next();
                    if (user_agent.contains(next)) {
                        presentedUser = UserManager.getDefaultUser();
                    }
                }
            }
            // fall through to set cookie
        case Session.FATE_NEW_NO_SID:
            setCookieID(session.getSessionID(), getSubProtocol());
            break;

        case Session.FATE_RESTORED:
            // Clearing the restored flag means the next request finds FATE_EXISTING instead of
            // FATE_RESTORED. Setting first-time-used lets the security audit below log this
            // restore once.
            session.setRestored(false);
            session.setFirstTimeUsed(true);
            break;

        default:
            break;
        }
        
        // Check to see if we are an IdProvider listener and override the I.S. authentication (w/ IdProvider authentication)
        if (listener.getClientAuth().equals("idProvider") && (session.getSessionFate() == Session.FATE_NO_SESSION || session.getSessionFate() == Session.FATE_NEW_NO_SID || session.getSessionFate() == Session.FATE_NEW_BAD_SID)){
            setIdProviderRedirectionResponse();
            throw new ThirdPartyAuthRequiredException();
        }
        
        // set this flag which is present only for reverse invoke requests
        if (listener.isRegularInternalListener()) {
            session.setFromReverseInvoke(true);
        }
        // avoid re-auth for reverse invoke request.
        // HTTPS (SSL) reverse invoke needs the original client certificate from
        // secure socket or user/pass
        processSpecialHeaders();

        // After this call presentedUser is not null. The authentication paths fall back to the
        // default user or throw rather than return null, and the tenant and stage lookups below
        // depend on that.
        if (presentedUser == null) { // Do we need to re-auth
            presentedUser = getAuthenticatedUser(session);
        }

        // Each session is logged once: the first-time flag is cleared after logging. The default
        // user is never logged.
        if (AuditLogManager.isSecurityLogEnabled()
            && session.isFirstTimeUsed()
            && ((session.getSessionFate() == Session.FATE_EXISTING) || (session.getSessionFate() == Session.FATE_RESTORED))
            && (presentedUser != UserManager.getDefaultUser())) {
            Object[] secvalues = new Object[] {presentedUser, getLocalPort() + " -> '" + getHttpRequestUrl() + "'", getRemoteAddr()};
            AuditLogManager.securityLog(secEventType, "151", SUCCESS, secvalues);
            session.setFirstTimeUsed(false);
        }

        // check if this is a request by a tenant. If so, stick it in the
        // session
        String tenantID = (String) presentedUser.getProperty("tenantID");
        if (tenantID != null) {
            session.put("tenantID", tenantID);
        }

        String stageID = (String) presentedUser.getProperty("stageID");
        if (stageID != null) {
            session.put("stageID", stageID);
        }

        // update invoke state with session and user (from previous checks)
        getInvokeState().setSession(session);
        getInvokeState().setUser(presentedUser);
        getInvokeState().setContentInfo(getContentInfo());

        InvokeState.setSessionUser(presentedUser);

        // The 100 Continue goes out only after the session and user checks have passed. A client
        // waiting to send its body is therefore told to go ahead only if the request was not
        // rejected.
        if (getRequest().getHeader().getVersion().equals("HTTP/1.1") && getRequest().getHeader().expectsContinue()) {
            // Send a 100 Continue response
            send100Continue();
        }

    }
    
    /**
     * Creates the correct response in the case the <code>HTTPServerListenerIf</code> is an IdProvider aware listener.
     * Attempts to redirect the client to the IdProvider.  If one is not found properly or if there was an issue, render an error
     * to the client.
     * @throws ThirdPartyAuthRequiredException
     */
    private void setIdProviderRedirectionResponse() throws ThirdPartyAuthRequiredException{
        String idPName = listener.getIdProvider();
        if (idPName != null){
            IdProvider idP = IdProviderStore.getProvider(idPName);
            if (idP != null){
                IdProviderCommunicator idPComm = idP.getCommunicator();
                String locationURI = idPComm.getAuthorizationEndpointURI(getFullRequestURI(), getRequestType());
                // request types 1, 2 and 6 get a 307 redirect, all others a 302
                if (getRequestType() == 2 || getRequestType() == 1 || getRequestType() == 6){
                    // 307 requires the client to repeat the same method and body at the IdProvider
                    // location. With 302, clients may switch to GET.
                    setResponse(307, "Temporary Redirect");
                } else {
                    setResponse(302, "Found");
                }
                setResponseFieldValue("Location", locationURI);
                return;
            }
            // The name is configured on the listener but missing from the store. A listener with
            // no name at all gets IDPROVIDER_MISSING below instead.
            String msg = formatMessage(AccessExceptionBundle.class, AccessExceptionBundle.BAD_IDPROVIDER_NAME, idPName, Integer.toString(listener.getPort()));
            throw new ThirdPartyAuthRequiredException(msg);
        }
        String msg = formatMessage(AccessExceptionBundle.class, AccessExceptionBundle.IDPROVIDER_MISSING, Integer.toString(listener.getPort()));
        throw new ThirdPartyAuthRequiredException(msg);
    }
    
    /**
     * Constructs the full request URI from the http request type and methods
     * @return the scheme, Host header and request URL combined
     */
    private String getFullRequestURI(){
        StringBuffer requestURI = new StringBuffer();
        if (isSSL()){
            requestURI.append("https://");
        } else {
            requestURI.append("http://");
        }
        String hostPort = getRequest().getHeader().getFieldValue("Host");
        String reqURL = getRequest().getHeader().getRequestUrl();
        
        requestURI.append(hostPort);        
        requestURI.append(reqURL);
        
        return requestURI.toString();
    }
    
    /**
     * Send a 100 continue and re-init the response object (to facilitate 1xx status)
     */
    private void send100Continue() throws IOException, AccessException {
    	// Set the basic Response fields
        getResponseHeader().setField("Connection", "Keep-Alive");

        setResponse(100, HTTPMessages.getClientMessage("16"));
        getResponse().send();
        getResponse().getOutputStream().flush();
        
        //Reinit the response and the headers
        setResponse(new HTTPResponse(getOutStream()));
        // The 100 response has already been sent on the stream. The final response needs a new
        // HTTPResponse and header, and the protocol properties are rebuilt against them.
        setResponseHeader(getResponse().getHeader());
        
        initProtocolProps();
    }
    /**
     * Adds extra processing for "special" client headers specific to the wM Integration Server
     * 
     * e.g. if ISclient wishes to communicate with server through a web server
     * @throws IOException 
     */
    private void processSpecialHeaders() throws IOException {
       HttpHeader header = getRequestHeader();
       try {
           // Each special header is cleared as soon as it is read. refreshTransport later copies
           // the request header, so none of these fields shows up in requestHdrs.
           X509Certificate[] headerChain = getCertChainFromHeader(header);
           if (listener.isRegularInternalListener()) {
               setCertificateChain(headerChain);
           }
           
           // Check to see if there is clientHost or clientPort specified to use these instead of where the request originated from
           String clientHost = header.getFieldValue("$$$WebmReverseInvokeClientHost");
           header.clearField("$$$WebmReverseInvokeClientHost");
           if (!Strings.isEmpty(clientHost)){
               setClientHost(clientHost);
           }
           
           String clientPort = header.getFieldValue("$$$WebmReverseInvokeClientPort");
           header.clearField("$$$WebmReverseInvokeClientPort");
           if (!Strings.isEmpty(clientPort)){
               setClientPort(clientPort);
           }
           
           String clientHostPort = header.getFieldValue("$$$WebmReverseInvokeClientHostPort");
           header.clearField("$$$WebmReverseInvokeClientHostPort");
           if (!Strings.isEmpty(clientHostPort)){
               setRevInvClientHostPort(clientHostPort);
           }
           
           String riHost = header.getFieldValue("$$$WebmReverseInvokeHost");
           header.clearField("$$$WebmReverseInvokeHost");
           if (!Strings.isEmpty(riHost)) {
           	  setRevInvHost(riHost);
           }
           String riPort = header.getFieldValue("$$$WebmReverseInvokePort");
		   header.clearField("$$$WebmReverseInvokePort");
           if (!Strings.isEmpty(riPort)) {
           	  setRevInvPort(riPort);
           }

           // special header set in order to indicate the protocol of the reverse invoke connection
           String riProtocol = header.getFieldValue("$$$WebmReverseInvokeProtocol");
           header.clearField("$$$WebmReverseInvokeProtocol");
           if (!Strings.isEmpty(riProtocol)) {
           	  setRevInvProtocol(riProtocol);
           }
           
           String oauthAllowed = header.getFieldValue("$$$WebmallowOAuthAccess");
           header.clearField("$$$WebmallowOAuthAccess");
           OAuthRuntimeData oauthData = null;
           if (oauthAllowed != null) {
        	   oauthData = new OAuthRuntimeData(Boolean.parseBoolean(oauthAllowed));
           }
           // With no $$$WebmallowOAuthAccess header this stores null, replacing any OAuth runtime
           // data already on the current invoke state.
           InvokeState.getCurrentState().setOAuthRuntimeData(oauthData);
           
           // Update the transport object since the clientHost and Port were updated
           refreshTransport();
       } catch (Exception e) {
           // Any failure here, including a bad certificate or count, surfaces as an IOException
           // carrying only the message.
           throw new IOException(e.getMessage());
       }
    }
    
    /**
     * Updates the Transport object's hostname and port value (if it exists)
     */
    private void refreshTransport(){
        // This assumes readHeader has already built the transport property and its protocol entry.
        // Both are dereferenced without a null check.
        Values transport = (Values) getProtocolProperty("transport"); 
        Values val = (Values) transport.get(getProtocol());
        
        // Refresh the requestHdrs (before it might be null/out of date)
        val.put("requestHdrs", getRequestHeaderAsValues());
        
        // Set the client ip/port (if exists)
        transport.put(getProtocol(), val);
        // A client host or port from the reverse invoke headers replaces the values from the
        // socket. Empty or absent values leave them unchanged.
        Values ipInfo = val.getValues("ipInfo");
        if (ipInfo != null){
            if (!Strings.isEmpty(getClientHost())){
                ipInfo.put("clientIp", getClientHost());
            }
            if (!Strings.isEmpty(getClientPort())){
                ipInfo.put("clientPort", getClientPort());
            }
        }
        gProp.put("transport", transport);
    }
    
    /**
     * Checks the headers for any client certs
     * In order for logging to be done at the level of the correct subject
     * it is necessary to push the certs from the IS client into the headers so that
     * they can be authenticated in this thread of execution.
     * 
     * @param header - the header
     * @return the array of X509Certs found from the headers on the request
     */

    private X509Certificate[] getCertChainFromHeader(HttpHeader header) throws IOException {
        X509Certificate[] chain = null;
        
        String certCount = header.getFieldValue("$$$WebmCertCount");
        // Because fields are cleared as they are read, a second call on the same header finds no
        // count and returns null.
        header.clearField("$$$WebmCertCount");
        
        try {
        	 if (certCount != null && certCount.length() > 0) {
        		 // A count that is not a number, or a negative one, ends up as an IOException
        		 // thrown from the catch below. An absent or empty count returns null.
        		 int cnt = Integer.parseInt(certCount);
        		 
        		 // Extract each certificate
        		 chain = new X509Certificate[cnt];
        		 for (int i = 0; i < cnt; i++) {
        			 String cert = header.getFieldValue("$$$WebmCert-" + i);
        			 header.clearField("$$$WebmCert-" + i);
        			 // An absent or empty $$$WebmCert-i field leaves chain[i] null, so the array
        			 // can contain gaps.
        			 if (cert != null && cert.length() > 0) {
        				 byte[] b = Base64.decode(cert.getBytes()); 
        				 ByteArrayInputStream byteStream = new ByteArrayInputStream(b);
        				 chain[i] = new iaik.x509.X509Certificate(byteStream); 
        			 }
        		 }	 
        	 }

        	 return chain;

        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    private Session getOrCreateSession(String ssnid)
            throws IOException, AccessException {
        Session session = null;
        SessionManager sessMgr = null;
        try {
            // IOException and AccessException are rethrown unchanged. Anything else is wrapped in
            // an IOException that keeps the original stack trace.
            sessMgr = SessionManager.create();
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw (IOException) e;
            } else if (e instanceof AccessException) {
                throw (AccessException) e;
            } else {
                IOException ioe = new IOException(e.getLocalizedMessage());
                ioe.setStackTrace(e.getStackTrace());
                throw ioe;
            }
        }
        String ssnName = getRemoteAddr();
        if (ssnName == null) {
            ssnName = "(stream)";
        }

        // Integer.getInteger reads a JVM system property. Sessions on this port skip the stateful
        // session limit and the statistics, and are marked diagnostic.
        int diagPort = Integer.getInteger("watt.server.diagnostic.port", 9999).intValue();

        if ((ssnid == null) || (ssnid.length() == 0)) {
            boolean serviceIsStateful = isServiceStateful();

            if (serviceIsStateful == true) {
                // The limit check and the creation hold the manager's lock together, so concurrent
                // requests cannot both pass the check and then exceed the limit.
                synchronized (sessMgr) {
                    try {
                        if (_localPort != diagPort) {
                            sessMgr.validateNumberOfStatefulSessions(serviceIsStateful);
                        }
                    } catch (AccessException ex) {
                        setResponse(503, HTTPMessages.getClientMessage("3"));
                        throw ex;
                    }

                    session = sessMgr.createContext(ssnName, getSocket(), listener.getClientAuth());

                    // session could have been terminated for a number of reasons
                    if (session != null) {
                        session.setSessionFate(Session.FATE_NEW_NO_SID);
                        ssnid = session.getSessionID();
                        session.setStateful(true);
                        if (_localPort == diagPort) {
                            session.setDiagnostic(true);
                        } else {
                            Statistics.startStatefulSession();
                        }
                    }
                }
            } else {
                // stateless session
                session = sessMgr.createContext(ssnName, getSocket(), listener.getClientAuth());
                if (session != null) {
                    session.setSessionFate(Session.FATE_NEW_NO_SID);
                    ssnid = session.getSessionID();
                }
            }
            JournalLogger.log(3, 12, 9, ssnid);
        } else {
            session = sessMgr.getSession(ssnid); // retrieve session from backing store
            // This defaults to true. With it on, an unknown or expired session ID ends the request
            // with an auth challenge instead of a new session.
            boolean forceReauthOnExpiration = "true".equalsIgnoreCase(System.getProperty(
                    "watt.security.session.forceReauthOnExpiration", "true"));
            if (session == null) { //cached session no longer exists. It has been expired/deleted
                boolean ismwsPortlet = false;
                String urlQ = getUrlQuery();
                // A "samlart=" query marks the request as SAML artifact traffic. Such a session is
                // then treated as new or restored instead of as a replaced bad ID.
                if (urlQ != null && urlQ.toLowerCase().contains("samlart=")) {
                    ismwsPortlet = true;
                }
                // getSession found nothing, so fall back to findSession before deciding whether
                // the ID is gone.
                session = sessMgr.findSession(ssnid);

                if (session == null) {
                    // the session is either timed out or deleted. Re-authenticate
                    if (forceReauthOnExpiration) {
                        //send auth challenge to client
                        setCookieID(null, getSubProtocol());
                        // The cleared cookie lets the client start over with no session ID on its
                        // next request.
                        throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.BAD_SESSION_ID, "");
                    }

                    synchronized (sessMgr) {
                        boolean isServiceStateful = isServiceStateful();
                        try {
                            sessMgr.validateNumberOfStatefulSessions(isServiceStateful);
                        } catch (AccessException ex) {
                            setResponse(503, HTTPMessages.getClientMessage("3"));
                            throw ex;
                        }

                        session = sessMgr.createContext(ssnName, getSocket(), listener.getClientAuth());
                        // In this case ssnid takes the new session's ID, so mapSessionIDs below
                        // maps that ID to itself. Otherwise the stale ID is mapped to the
                        // replacement.
                        if (ismwsPortlet) {
                            session.setSessionFate(Session.FATE_NEW_NO_SID);
                            ssnid = session.getSessionID();
                        } else {
                            session.setSessionFate(Session.FATE_NEW_BAD_SID);
                        }
                        sessMgr.mapSessionIDs(ssnid, session.getSessionID());

                        // session could have been terminated for internal reasons, despite
                        // the fact that we checked quiesce and server limit WRT creating
                        // any new sessions. For example, we might have had a resource
                        // limit failure on the service pool.
                        if (isServiceStateful && session != null) {
                            session.setStateful(true);
                            if (_localPort == diagPort) {
                                session.setDiagnostic(true);
                            } else {
                                Statistics.startStatefulSession();
                            }
                        }
                    }
                    JournalLogger.log(4, 12, 9, ssnid, session.getSessionID());
                } else {
                    // update the session, authenticating and re-authenticating as needed.
                    // Restore context state from backing store if necessary
                    // we have to be careful in the case of timeouts, since session may still be
                    // present here and get restored!
                    session.update();
                    // if anyone really cares about whether we have authenticated the user during this invoke,
                    // they should probably look at the user recorded directly in the InvokeState, keeping
                    // in mind that the InvokeState can be reused, possibly not clearing the user property
                    // if it was not authenticated during the session.
                    if (ismwsPortlet) {
                        // FATE_NEW_BAD_SID makes processHeader issue a new cookie. FATE_RESTORED
                        // keeps the existing one.
                        session.setSessionFate(Session.FATE_RESTORED);
                    } else {
                        session.setSessionFate(Session.FATE_NEW_BAD_SID);
                    }
                    session.setSocket(getSocket());
                    JournalLogger.log(5, 12, 9, ssnid, session.getSessionID());
                }
            } else {// session is restored
                // Expiry is checked before update(), so an expired session is rejected without
                // being touched.
                if (forceReauthOnExpiration && session.hasExpired()) {
                    setCookieID(null, getSubProtocol());
                    // since the session has expired, we must re-authenticate
                    throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.SESSION_EXPIRED, "");
                }

                session.update();
                // restored session has already been authenticated, no need for another auth.
                if (session.getRestored()) {
                    // A restored session was authenticated before it was stored, so it is marked
                    // as restored and not as existing.
                    session.setSessionFate(Session.FATE_RESTORED);
                    JournalLogger.log(7, 12, 9, ssnid);
                } else {
                    session.setSessionFate(Session.FATE_EXISTING);
                    JournalLogger.log(6, 12, 9, ssnid);
                }
                session.setSocket(getSocket());
            }
        }
        if (session != null) {
            session.setIContext(giContext);
            return session;
        }

        // couldn't find, or create session
        if (StateManager.isQuiesced()) {
            // send back HTTP status 503: Service Unavailable
            // indicating that this is not an error, but we are
            // temporarily not accepting sessions.
            setResponse(503, HTTPMessages.getClientMessage("3"));
            // Both branches answer 503. The quiesced message tells the client the refusal is
            // temporary and not an error.
            throw new AccessException(
                AccessExceptionBundle.class,
                AccessExceptionBundle.NOT_ACCEPT_REQS,
                "");
        } else {
            // send back HTTP status 503: Service Unavailable
            // with additional message "host is too busy to handle your request"
            setResponse(503, HTTPMessages.getClientMessage("4"));
            throw new AccessException(
                AccessExceptionBundle.class,
                AccessExceptionBundle.SERVER_REACH_LIMIT,
                "");
        }
    }

    /**
     * Parse a cookie header for an ssnid cookie and return its value.
     * @return null if no ssnid cookie is found.
     */
    private static String getSessionIDFromCookie(String cookie) {
        if (cookie == null) {
            return null;
        }
        int idx = cookie.indexOf("ssnid=");
        if (idx < 0) {
            return null;
        }
        // Skip the six characters of "ssnid=". For example, "a=1; ssnid=ABC; b=2" yields "ABC". An
        // empty value such as "ssnid=;" yields "", which getOrCreateSession treats the same as
        // having no session ID.
        idx += 6;
        int end = cookie.indexOf(";", idx);
        if (end < 0) {
            return cookie.substring(idx);
        } else {
            return cookie.substring(idx, end);
        }
    }

    /**
     * Returns the name of the protocol
     * @return A string representing the protocol name. i.e http, mail, socket, etc
     */
    public String getProtocol() {
        return "http";
    }

    /**
     * @return The sub protocol in use (e.g. HTTP, HTTPS)
     */
    public String getSubProtocol() {
        if (isSSL()) {
            return "HTTPS";
        } else {
            return "HTTP";
        }
    }
    
    public String getRevInvHost() {
        return revinvHost;
    }

    public void setRevInvHost(String revinvHost) {
        this.revinvHost = revinvHost;
    }

    public String getRevInvPort() {
        return revinvPort;
    }

    public void setRevInvPort(String revinvPort) {
        this.revinvPort = revinvPort;
    }
    
    public String getRevInvProtocol(){
        return revinvProtocol;
    }
    
    public void setRevInvProtocol(String revinvProtocol){
        this.revinvProtocol = revinvProtocol;
    }
    
    public String getRevInvClientHostPort(){
    	return revinvClientHostPort;
    }
    
    public void setRevInvClientHostPort(String revinvClientHostPort){
    	this.revinvClientHostPort = revinvClientHostPort;
    }

    public String getClientHost() {
        return clientHost;
    }

    public void setClientHost(String clientHost) {
        this.clientHost = clientHost;
    }

    public String getClientPort() {
        return clientPort;
    }

    public void setClientPort(String clientPort) {
        this.clientPort = clientPort;
    }
    
    /**
     * Returns the host and port with the protocol prefix-ed to it. This takes into account the
     * case a customer sets the host and port on their client side similar to 
     * <code>Module.setServerInfo(null,null,host,4444)</code>
     * 
     * Also, during reverse invoke, the Host: HTTP header that the client passes might be the ip of the
     * routerPrimary or routerSecondary (and not the Client's IP). So when the host is being set using Module.setServerInfo(),
     * we use that one value.
     * 
     * @return Protocol://host:port combination. i.e. http://host:port, https://host:port etc.
     */
    public String getHostAndPortInfo() {
        String wattHostAndPort = Config.getProperty("watt.server.oauth.hostandport");
        String hostFromHeader = gReqHdr.getFieldValue("Host");
        StringBuilder sb = new StringBuilder();

        if (!Strings.isEmpty(getRevInvProtocol())){
            sb.append(getRevInvProtocol().toLowerCase());
        } else {
            sb.append(getSubProtocol().toLowerCase());
        }

        sb.append("://");

        if (!Strings.isEmpty(wattHostAndPort)) {
        	sb.append(wattHostAndPort); //get the host and port info
        } else if (!Strings.isEmpty(getRevInvClientHostPort())) {
        	sb.append(getRevInvClientHostPort());
        } else {
        	sb.append(hostFromHeader); 
        }
        return sb.toString();
    }

    /** 
     * Retrieve the authenticated user.  This method will utilize
     * authentication methods configured for the listener to attempt to authenticate the user.
     * If no authentication can be done, a default "guest" user will be returned.
     * 
     * This is the only way to the authentication information presented by the client when this
     * method is called from a HTTPServerThread and is not
     * associated with a specific session.
     * See Session.getUser for more information.
     *
     * @return the authenticated user
     * @exception AccessException the user could not be authenticated
     */
    public User getAuthenticatedUser()
            throws AccessException, IOException {
        return getAuthenticatedUser(InvokeState.getCurrentSession());
    }

    public User getAuthenticatedUser(Session session)
            throws AccessException, IOException {
        // When client authentication is skipped, every request runs as the default user and no
        // credentials are read.
        if (skipClientAuth()) {
        	return UserManager.getDefaultUser();
        }
            
        User user = null;

        try {
            // If there is a current session, check whether there is already a user authenticated
            // for it. This avoids re-authenticating expensively with every request, since we can also
            // assume the user has not changed and the data is cached anyway.
            if (session != null && !"digest".equals(listener.getClientAuth())) {
                // Digest listeners never reuse the session's user, so every digest request is
                // checked again with a fresh nonce.
                user = session.getUser();
                // A session still holding the default user goes through authentication again, so
                // credentials sent later can replace the guest.
                if (user != null && !session.lastAuthFailed() && !user.getName().equals("Default")) {

                    // make sure current http request credentials are valid
                    // relative to authenticated user
                    if (HTTPState.checkAuthWithSession) {
                        // The static block sets this to false unless
                        // watt.server.auth.checkWithSession is true, which overrides the field's
                        // initializer.
                        checkRequestUserAgainstSession(session);
                    }
                    setUserName(user.getName());
                    setUserPass(user.getPassword());
                    JournalLogger.log(8, 12, 9, session.getSessionID(), user.getSourceName());
                    return user;
                } else {
                    user = null;
                    // Clearing the flag lets this request try authentication again instead of
                    // failing on the previous attempt.
                    session.setLastAuthFailed(false);
                    // we want to try again and see if it succeeds then
                }
            }

            //check to see if it is enabled in server config and if the url has mediator service
            String url = getHttpRequestUrl();
            if (MediatorHelper.isSkipAuth() && MediatorHelper.isMediatorDirective(url)) {
                WSDServiceName wsdSvcName = new WSDServiceName(url);
                //find out if wmtwsd is deployed in IS, if it is not there means WSDs are not deployed in IS
                if (Namespace.getWebServiceDescriptor(wsdSvcName.getWsdNSName()) == null) {
                    return UserManager.getDefaultUser();
                }
            }

            // Session was null or it had not yet authenticated any user.
            if (listener.getClientAuth() != null) {
                if ("requireKrb".equals(listener.getClientAuth()) || "requestKrb".equals(listener.getClientAuth())) {
                    //This is special handling for Kerberos authentication.
                    //In the Kerberos mode, we support both Negotiate and non-Negotiate authentications.
                    //Since Authorization header may not always be Negotiate headers in Kerberos scenarios,
                    //we look for the Negotiate header.
                    //If it is a negotiate header, Kerberos authentication is to be performed via HTTP headers.
                    //Else, SSL authentication is tried.

                    //We set the boolean kerberosPresent as true
                    //If the Authorization header is Negotiate
                    boolean kerberosPresent = false;

                    // "negotiate" anywhere in the Authorization value, in any case, counts as
                    // Kerberos.
                    String auth = getRequestFieldValue("Authorization");
                    if (auth != null) {
                        String authLCase = auth.toLowerCase();
                        if (authLCase.indexOf("negotiate") >= 0) {
                            kerberosPresent = true;
                        }
                    }

                    if (kerberosPresent) {
                        user = getBasicAuthenticatedUser(session);
                        if (user == null) {
                            throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.INVALID_CREDENTIALS, "");
                        }
                    } else if ("requireKrb".equals(listener.getClientAuth())) {
                        // requireKrb with no Negotiate header is rejected outright. requestKrb
                        // falls back to the client certificate.
                        throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.INVALID_CREDENTIALS, "");
                    } else {
                        try {
                            // A certificate failure is swallowed and user stays null, so the SAML
                            // and basic steps below still get a chance.
                            user = getSSLAuthenticatedUser(session);
                        } catch (AccessException e) {
                            // authentication failed from SSL/TLS authentication stage
                            // do nothing @ the moment.
                        }
                    }
                } else if ("require".equals(listener.getClientAuth()) || "request".equals(listener.getClientAuth())) {
                    // Try SSL/TLS Authentication
                    try {
                        user = getSSLAuthenticatedUser(session);
                    } catch (AccessException e) {
                        // authentication failed from SSL/TLS authentication stage
                        // do nothing @ the moment.
                    }
                    // "request" tolerates a missing or rejected certificate, but "require" does
                    // not.
                    if (user == null && "require".equals(listener.getClientAuth())) {
                        throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.INVALID_CREDENTIALS, "");
                    }
                }
            }

            // No existing session, or no user, has been found.
            // Try checking for SAML HTTP Headers
            if (user == null) {

                String ssoURL = getHttpRequestUrlQuery();
                // Look for SAML Assertion
                if (getReqHdr().getFieldValue("SAMLAssertion") != null) {
                    user = getSAMLAuthenticatedUser(session); // WS SSO Data is in the HTTP Header
                } //if URL contains SAML and appended in URL means it is SSO request
                else if ((ssoURL != null && "sagsso=true".equals(ssoURL)) || "x-content/samlassertion".equals(getContentType())) {
                    // The query must be exactly "sagsso=true". Any other parameter alongside it
                    // means this branch is not taken.
                    JournalLogger.logDebugPlus(33, 12, ssoURL);
                    JournalLogger.logDebugPlus(34, 12, getContentType());
                    user = getSAMLAuthenticatedUser(session);

                    // if we are here means there is some valid ssoNS
                    // input stream will have <assertion> tag and have SSO Data.
                    setSSOConnect(true);
                }

                if (user != null) {
                    JournalLogger.logDebugPlus(35, 12, user.getName());
                } else {
                    JournalLogger.logDebugPlus(36, 12);
                }
            }

            // No User authenticated either via client certificates, or SAML HTTP Headers, 
            // So lets try to authenticate using a method that requires a trip to the Server

            if (user == null) {
                // No techniques were used to Authenticate, so we default to basic authentication and let the Server try to authorize the user.
                user = getBasicAuthenticatedUser(session);
            }

            return user;

        } finally {
            // This runs on every exit, including when an exception is thrown.
            getRespHdr().clearField("Authorization");
        }
    }

    private User getBasicAuthenticatedUser(Session session)
            throws AccessException {

        User user = null;
        // Credentials left by an earlier attempt are cleared, so an empty Authorization header
        // leads to guest handling.
        setUserName(null);
        setUserPass(null);
        DigestInfo digestInfo = null;
        byte[] ticket = null;

        String auth = getRequestFieldValue("Authorization");
        boolean isStdAuthScheme = true;
        if (auth != null) {
            String authLCase = auth.toLowerCase();

            // A value with a single token and no scheme is treated as Basic. indexOf(' ') then
            // returns -1, and substring(0) decodes the whole value.
            String[] tokens = auth.split("\\s+");
            //the Basic scheme is followed by a space then the encoded data
            //(i.e. username:password - RFC 2617).
            //Some clients are sending the data string with no prefix
            boolean isBasicScheme = ((authLCase.indexOf("basic") >= 0) || (tokens.length == 1)) ? true : false;

            // check if a OAuth Bearer scheme 
            if (useHeaderFieldsForOAuthAccessToken && (authLCase.indexOf("bearer") >= 0)) {
                // in this case the authorization string is an AccessToken. We must save it as the username to prepare for a prompted authentication
                setUserName("bearer");
                // The bearer check comes first, so a value naming both bearer and basic is taken
                // as an access token. The token is everything after the first space.
                setUserPass(auth.substring(auth.indexOf(' ') + 1));
            } else if (isBasicScheme && ("none".equals(listener.getClientAuth()) || "require".equals(listener.getClientAuth())
                    || "request".equals(listener.getClientAuth()) || "requestKrb".equals(listener.getClientAuth()))) {
                String authEnc = System.getProperty("watt.server.http.authorizationEncoding", "UTF-8");
                String agent = getRequestFieldValue("User-Agent");
                if (!Strings.isEmpty(agent)) {
                    // Requests whose agent matches the fixed client name or watt.net.userAgent
                    // decode credentials with watt.server.netEncoding. All others use
                    // watt.server.http.authorizationEncoding. Both default to UTF-8.
                    authEnc = (agent.equals("webMethods") || agent.equals(Config.getProperty("watt.net.userAgent")))
                            ? System.getProperty("watt.server.netEncoding", "UTF-8")
                            : authEnc;
                }

                // extract username:password from authorization string
                String authStr = Base64.decode(auth.substring(auth.indexOf(' ') + 1), authEnc);
                if (authStr != null) {
                    // The limit of 2 splits at the first colon only: "a:b:c" gives user "a" and
                    // password "b:c". With no colon the password is null.
                    String[] credentials = authStr.split(":", 2);
                    setUserName(credentials[0]);
                    setUserPass(credentials.length > 1 ? credentials[1] : null);
                }
            } else if (authLCase.indexOf("digest") >= 0 && ("digest".equals(listener.getClientAuth())
                    || "require".equals(listener.getClientAuth()) || "request".equals(listener.getClientAuth()))) {
                // This is Digest authentication - parse the digest information.
                if (auth != null) {
                    digestInfo = new DigestInfo();
                    digestInfo.parse(getRequestTypeAsString(), auth);
                    digestInfo.setRemoteAddress(getRemoteAddr());
                    ContentInfo contentInfo = getContentInfo();
                    if (contentInfo != null) {
                        digestInfo.setCharset(contentInfo.getParam("charset"));
                    }
                    setUserName(digestInfo.getUserName());
                    setNonce(digestInfo.getNonce());
                }
            } else if (authLCase.indexOf("negotiate") >= 0) {
                // The Kerberos ticket is kept as raw bytes for the credentials below. The user
                // name "negotiate" and the string password only mark that a ticket was presented.
                setUserName("negotiate");
                ticket = Base64.decode(auth.substring(auth.indexOf(' ') + 1).getBytes());
                setUserPass(new String(ticket));
            } else {
                // An unrecognised scheme skips the guest checks below. ISCredentials still
                // receives the raw headers.
                isStdAuthScheme = false;
            }
        }

        // Now try to do an authentication on the server. If none of the
        // above supplied user credentials, then guest authentication 
        // will be done on the server.

        // For ReverseInvoke listeners, guest auth is only allowed when client auth is skipped.
        if (isStdAuthScheme && (getUserName() == null)) {
            // there is no credentials
            if (listener.isReverseInvokeListener() && !skipClientAuth()) {
                // This check runs before the query-string exemption below, so a reverse invoke
                // listener with no credentials cannot reach the default user that way.
                throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.INVALID_CREDENTIALS, "");
            }
            if (HTTPState.useHeaderFieldsForAuthentication) {
                // If the query string is not meant to carry credentials, the default user is
                // returned without calling AuthenticationManager.
                if (getUrlQuery() != null && !ISCredentials.shouldProcessQueryOrHeader(getUrlQuery(), getRequestHeader())) {
                    return UserManager.getDefaultUser();
                }
            }
        }

        try {
            // A null password is passed as null, not as an empty char array.
            ISCredentials cred = ISCredentials.create(getUserName(), (getUserPass() != null) ? getUserPass().toCharArray() : null, getRequestHeader(), getResponseHeader(), getUrlQuery(), getHttpRequestUrl(), digestInfo);
            if (ticket != null) {
                cred.setKerberosTicket(ticket);
                cred.setKerberosSettings(listener.getKerberosSettings());
                isKerberosPresent = true;
            }
            user = AuthenticationManager.authenticate(cred, session, this);
            // A null result is not a failure here: it falls back to the default user.
            if (user == null) {
                // custom auth failed
                user = UserManager.getDefaultUser();
            }

            setUserName(user.getName());

        } catch (AccessException e) {
            // A failed guest attempt, with no user name, quietly becomes the default user.
            // Failures with a presented name are rethrown.
            if (skipClientAuth() || getUserName() == null) {
                user = UserManager.getDefaultUser();
            } else {
                throw e;
            }

        }
        return user;
    }

    private void checkRequestUserAgainstSession(Session session)
            throws AccessException {

        // look for the Authorization header.  If there is one
        // and it's using basic authentication, then check if the
        // the user of record matches the the user in the Authorization header
        // NOTE: won't support NTLM or Kerberos at this time.

        String auth = getRequestFieldValue("Authorization");
        // Only Basic credentials are compared by name. Other schemes fall to the certificate
        // comparison below.
        if ((auth != null) && (auth.toLowerCase().indexOf("basic") >= 0)) {
            String authEnc = System.getProperty("watt.server.http.authorizationEncoding", "UTF-8");
            String authStr = Base64.decode(auth.substring(auth.indexOf(' ') + 1), authEnc);
            String authUser = authStr.substring(0, authStr.indexOf(':'));
            if (authUser != null) {
                // Request specifies an authorization header w/ basic
                // authentication.  Now check if the user name
                // specified in the header matches the server session.
                User ssnUser = session.getUser();
                if ((ssnUser != null) && (!authUser.equals(ssnUser.getName()))) {
                    throw new AccessException("The user identified in the request does not own the requested session.");
                }
            }
        } else {
            // if there is a client certificate on the request, then check that it matches
            // what is in the session
            if ((listener.getClientAuth() != null) && (!"none".equals(listener.getClientAuth()))) {
                // With no client certificate nothing is compared, and the request proceeds on the
                // session's user.
                X509Certificate[] chain = getCertificateChain();
                if (chain == null || chain.length == 0 || chain[0] == null) {
                    return;
                }
                // The session is bound to subject DN + ':' + serial number, for example "CN=a,
                // O=b:1234". The first certificate seen binds it, and a different certificate
                // later is rejected.
                String subjectDN = chain[0].getSubjectDN().getName();
                String serialNum = chain[0].getSerialNumber().toString();
                String hdrAuthData = subjectDN + ':' + serialNum;
                String ssnAuthData = session.getAuthorizationData();
                if (ssnAuthData == null) {
                    session.setAuthorizationData(hdrAuthData);
                } else if (!ssnAuthData.equals(hdrAuthData)) {
                    throw new AccessException("The user identified in the request does not own the requested session.");
                }
            }
        }
    }

    private User getSSLAuthenticatedUser(Session session) throws AccessException {
        // Cleared first, so a failed certificate attempt leaves no user name for the basic path to
        // pick up.
        setUserName(null);
        setUserPass(null);

        User user = sslAuthenticateUser(session);
        if (user != null) {
            setUserName(user.getName());
            setUserPass(user.getPassword());
            JournalLogger.logDebugPlus(4, 1, 12); // SSL Certificate mapped to username
        }
        return user;
    }

    private User sslAuthenticateUser(Session session) throws AccessException {
        // get certificate chain (if any)
        if (getCertificateChain() == null) {
            return null;
        }

        // getCertificateChain caches a non-null chain, so this second call does not look it up
        // again.
        ISCredentials creds = ISCredentials.create(getCertificateChain(), getRequestHeader(), getResponseHeader(), getUrlQuery());
        // verify certificates against configured truststore, 
        // if any.
        creds.setListenerTruststore(this.getListenerTruststore());
        return AuthenticationManager.authenticate(creds, session, this);
    }

    private User getSAMLAuthenticatedUser(Session session) throws AccessException {
        User user = null;
        setUserName(null);
        setUserPass(null);

        try {
            ISCredentials creds = ISCredentials.create(getRequestHeader(), getResponseHeader(), getUrlQuery(), getInStream());
            user = AuthenticationManager.authenticate(creds, session, this);
            if (user != null) {
                // the password is deliberately not set, so no credentials are carried to the next request
                setUserName(user.getName());
            }
        } catch (IOException e) {
            // An I/O failure is logged and yields null, which lets basic authentication run next.
            Server.logError(e);
        }
        return user;
    }

    protected void checkURLSanity() {
        boolean getAnchor = true;
        String ru = getHttpRequestUrl();
        try {
            // An absolute request URL is reduced to its path and query by URL.getFile(). A path
            // that starts with '/' is kept as it is.
            if (ru.charAt(0) != '/') {
                URL u = new URL(ru);
                ru = u.getFile();
                setHttpRequestUrlAnchor(u.getRef());
                getAnchor = false;
            }
        } catch (MalformedURLException e) {
            // not an absolute URL; keep it as it is
        }
        // Drops the leading '/', so the stored URL starts with the directive. For example,
        // "/invoke/a.b/c?x=1#top" becomes URL "invoke/a.b/c", query "x=1", anchor "top".
        ru = ru.substring(1);
        setHttpRequestUrl(ru);

        // parse request url into url and query
        String s = ru;
        int iQuest = s.indexOf('?');
        int iLength = s.length();
        setHttpRequestUrlQuery(null);
        setHttpRequestUrlAnchor(null);
        if (getAnchor) {
            if (iQuest != -1) {
                // grab the query and url
                // conform to URL standard which states
                // url?query<#anchor> is correct form
                int iPound = s.indexOf('#');
                setHttpRequestUrl(s.substring(0, iQuest));
                // A '#' before the '?' is not treated as an anchor, and everything after the '?'
                // becomes the query.
                if (iPound != -1 && iPound > iQuest) {
                    setHttpRequestUrlQuery(s.substring(iQuest + 1, iPound));
                    setHttpRequestUrlAnchor(s.substring(iPound + 1, iLength));
                } else {
                    setHttpRequestUrlQuery(s.substring(iQuest + 1, iLength));
                }
            } else {
                setHttpRequestUrl(s);
            }
        } else {
            if (iQuest != -1) {
                // grab the query and url
                setHttpRequestUrl(s.substring(0, iQuest));
                setHttpRequestUrlQuery(s.substring(iQuest + 1, iLength));
            } else {
                setHttpRequestUrl(s);
            }
        }
    }

    /**
     * Gets the X509 certificate chain with the highest authority being at the end of the array.
     * The first element of the array (index 0) presents the client in the current session.
     * @return certificate chain, or null if none could be determined
     */
    public X509Certificate[] getCertificateChain() {
        // A null chain is not cached, so every call with no result looks again.
        if (this.chain == null) {	// The cert chain hasn't been determined yet  
        	
        	// check to see if this is a reverse invoke request
            if (listener.isRegularInternalListener()){
            	try {
            		chain = getCertChainFromHeader(getRequestHeader()); 
            	} catch (IOException ioe) {
            		Server.logError(ioe);
            	}
            } else if (isSSL()) { 
	            ISocketFactory socketFactory = listener.getSocketFactory();
	            // Casting through Object lets the compiler accept instanceof tests against types
	            // it cannot prove related to ISocketFactory. Any other factory type leaves the
	            // chain null.
	            if ((Object) socketFactory instanceof IaikSecureSocket) {
	                chain = ((IaikSecureSocket) (Object) socketFactory).getCertificateChain(getSocket());
	            } else if ((Object) socketFactory instanceof JSSESecureSocketFactory) {
	            	try {
	            		chain = ((JSSESecureSocketFactory) (Object) socketFactory).getCertificateChain(getSocket());
	            	} catch (IOException ioe) {
	            		Server.logError(ioe);
	            	}
	            }
            }	
        }
        return chain;
    }
    
    public void setCertificateChain( X509Certificate[] chain )
    {
    	this.chain = chain;
    }
    

    /**
     * This is static, so it changes header authentication for every HTTPState, not just this one.
     */
    public static void setUseHeaderFieldsForAuthentication(boolean useHeaderFieldsForAuthentication) {
        HTTPState.useHeaderFieldsForAuthentication = useHeaderFieldsForAuthentication;
    }

    public void resolveAlias() {
        String use = URLAliasAdmin.resolveUrlAlias(gReqUrl, _localPort);
        if (gReqUrl.equals(use)) {
            return;
        }
        gReqUrl = use;
        if (null != gURLQuery) {
            use += "?" + gURLQuery;
        }
        // The leading '/' removed by checkURLSanity is put back, along with the query. For
        // example, "invoke/a.b/c" with query "x=1" becomes "/invoke/a.b/c?x=1".
        use = "/" + use;
        gReqHdr.overwriteReqUrl(use);
        gRequest.overwriteReqUrl(use);
    }

    protected String getDirective(ProtocolState state) {
        String directive = "invoke";
        // "invoke" is returned for any URL that starts with it. Otherwise
        // watt.server.invokeDirective is used, with "invoke" as its default.
        if (getHttpRequestUrl().startsWith(directive) == false) {
            directive = Config.getProperty("invoke", "watt.server.invokeDirective");
        }
        return directive;
    }

    private boolean isServiceStateful() {
        String directive = getDirective(this);
        if (getHttpRequestUrl().startsWith(directive) == false) {
            return false;
        }
        String svcid = getHttpRequestUrl().substring(directive.length());

        // Both '/' and ':' separate the two name parts. For example, "/a.b/c" and "/a.b:c" both
        // give "a.b" and "c".
        StringTokenizer st = new StringTokenizer(svcid, "/:");
        try {
            // Fewer than two parts cannot name a service, so the request counts as stateless.
            if (st.countTokens() < 2) {
                return false;
            }

            NSName svcName = NSName.create(st.nextToken(), st.nextToken());
            BaseService service = Namespace.getService(svcName);
            // A service that cannot be found throws here, and the catch below treats it as
            // stateless.
            return (service.isStateless() == false);
        } catch (Exception e) {
            // service could not be resolved; treat it as stateless
        }
        return false;
    }

    private static String formatMessage(Class bundleClass, String key, Object... args){
        String str = null;
        try {
            Constructor<?> ctor = bundleClass.getConstructor();
            ResourceBundle bundle = (ResourceBundle)ctor.newInstance();
            String msg = bundle.getString(key);
            if (args == null || args.length == 0){
                str = MessageFormatter.format(msg);
            } else {
                str = MessageFormatter.format(msg, args);
            }
        } catch (Exception e) {
            // On any failure the result is null, so callers may build an exception with a null
            // message.
            Server.logError(e);
        }

        return str;
    }

}
