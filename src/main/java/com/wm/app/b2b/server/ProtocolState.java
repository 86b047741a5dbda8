package com.wm.app.b2b.server;

import com.zallador.g11n.text.AcceptLanguage;
import com.zallador.g11n.util.iContext;
import com.wm.data.IData;
import com.wm.net.HttpHeader;
import com.wm.net.HttpInputStream;
import com.wm.net.HttpOutputStream;
import com.wm.net.NetConfig;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.Values;

import iaik.security.ssl.SSLSocket;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.httpclient.util.DateUtil;
import org.apache.commons.io.IOUtils;

/**
 * Provides a structure which maintains the current state of protocol
 * information.  For example, if the protocol is HTTP/1.1, then the HTTP
 * headers are maintained here along with items such as host address, client
 * socket, client locale and response code/message.
 */
public abstract class ProtocolState implements ProtocolInfoIf {
    
    /** Default debugging state. */
    private static final boolean _debug = false;
    
    /** Buffer size used to create temporary buffers */
    static final int bufferSize =  NetConfig.getDefaultBufferSize();
    
     /** Initial capacity of the protocol properties */
    static final int NO_PROT_PROPS = 8;
    
    /** User protocolState attributes */
    Values gProp;
                
    /** Instance of the Session Manager */
    protected static SessionManager sessMgr;

    /** Has this data been read */
    protected boolean gDidReadHeader;
    /** Encountered error when reading client data */
    protected boolean gDidReadHeaderFail;
    /** Content information - type, length, content-filter */
    protected ContentInfo gContentInfo; 
    /** User Name */
    protected String gUserName;
    /** User Password */
    protected String gUserPass;
    /** Skip client authorization? */
    protected boolean gSkipClientAuth;
    /** Invocation data */
    protected InvokeState gInvokeState;
    /** host address */
    protected String gHostAddr;
    /** client socket */
    protected Socket gSocket;
    /** client output stream */
    protected HttpOutputStream gOutStream;
    /** client input stream */
    protected HttpInputStream gInStream;
    /** locale presented by client */
    protected String gPresentedLocale;
    /** user session ID presented by client */
    protected String gPresentedSsnID;
    /** fate of the session */
    protected int gSessionFate;
    /** locale used during this invocation; defaults to client's locale */
    protected Locale gLocale;
    /** client's locale */
    protected iContext giContext;
    /** Response to client */
    protected HTTPResponse gResponse;
    /** HTTP request from client */
    protected HTTPRequest gRequest;
    /** HTTP header from the client */
    protected HttpHeader gReqHdr;
    /** HTTP header which is sent back to the client */
    protected HttpHeader gRespHdr;
    /** Request URL */
    protected String gReqUrl;
    /** Query URL */
    protected String gURLQuery;
    /** Request URL anchor */
    protected String gURLAnchor;
    /** Continue the processing loop? (keepAlive) */
    protected boolean gLoop;
    /** Local port */
    protected int _localPort;
    private String _localHost;
    private int _remotePort;
    private String _remoteHost;
    /** X509 certificate chain presented over SSL. */
    protected X509Certificate[] chain;
    protected String  listenerTruststore = null;

    protected String nonce;
    
    /** Save whether a single sign on token was used to validate the session
     *  if it is set to true, track auto session setting is ignored if
     *  set in the server configuration file.
     */
    protected boolean isSSOConnect = false;

    /** The protocol state of the request the current thread serves, or null outside one. */
    public static ProtocolState current() {
        InvokeState state = InvokeState.getCurrentState();
        ProtocolInfoIf info = state == null ? null : state.getProtocolInfoIf();
        return info instanceof ProtocolState ? (ProtocolState) info : null;
    }

    public boolean isSSOConnect() {
        return isSSOConnect;
    }

    public void setSSOConnect(boolean isSSOConnect) {
        this.isSSOConnect = isSSOConnect;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }
    /** Read header information into local memory.
     * @exception java.io.IOException
     * @exception com.wm.app.b2b.server.AccessException
     */
    public abstract void readHeader() throws IOException, AccessException;

    /** Processes header information in local memory.
     * @exception java.io.IOException
     * @exception com.wm.app.b2b.server.AccessException
     */
    public abstract void processHeader() throws IOException, AccessException;
  
    public abstract X509Certificate[] getCertificateChain();
    public abstract void setCertificateChain(X509Certificate[] chain);
    
    /** Returns the current protocol (e.g., "HTTP").
     *
     * @return  The current protocol name.
     */
    public abstract String getProtocol();
    
    /** Returns the current sub protocol name */
    public abstract String getSubProtocol(); 
    /**
     * Configuration constants for setting the {@code HttpOnly} attribute 
     * in Set-Cookie headers.  Boolean property will define whether the server
     * should set this attribute in the header.  The default is {@code true}.
     */
    private static final String  HTTPONLY_PROPERTY = "watt.server.http.header.useHttpOnly";
    private static final boolean HTTPONLY_DEFAULT  = true;
    /**
     * Read once when the class loads, so a change to the property takes effect only after a
     * restart.
     */
    private static final boolean HTTPONLY          = Config.getBooleanProperty(
                                                                 HTTPONLY_DEFAULT,
                                                                 HTTPONLY_PROPERTY.trim());

    /**
     * Configuration constants for setting the {@code secure} attribute 
     * in Set-Cookie headers.  Boolean property will define whether the server
     * should set this attribute in the header..  The default is {@code true}
     */
    private static final String  SECURE_PROPERTY       = "watt.server.http.header.useSecure";
    private static final boolean SECURE_DEFAULT        = true;
    /**
     * Read once when the class loads, so a change to the property takes effect only after a
     * restart.
     */
    private static final boolean SECURE                = Config.getBooleanProperty(
                                                                 SECURE_DEFAULT,
                                                                 SECURE_PROPERTY.trim());

    public void setListenerTruststore(String trustAlias) {
        this.listenerTruststore = trustAlias;
    }

    public String getListenerTruststore() {
        return this.listenerTruststore;
    }

    public String getPresentedLocale() {
        return gPresentedLocale;
    }

    /**
     * Sets a session cookie.
     */
    public void setCookieID(String id,String protocol) {

        // create the header string
        String cookieString;

        // if id is set to null or zero-length, then write out an expired
        // expires value so that the cookie is automatically cleaned up.
        if (id == null  ||  id.length() == 0) {

            // set the expire-time to zero
        	Date date = new Date(0);
        	// Format the date
        	String formatedDate =  DateUtil.formatDate(date);
        	// An empty value with an epoch expiry date makes the client drop its stored session
        	// cookie straight away.
        	cookieString = Strings.cat("ssnid","=; path=/; expires=",formatedDate,";");
        }
        // normal writing of the cookie
        else {
            // The secure attribute is added only when the caller passes "HTTPS" exactly, so a null
            // or lower-case protocol never gets it even when the property is on.
            if(HTTPONLY && SECURE && "HTTPS".equals(protocol)){
                    cookieString = Strings.cat("ssnid","=",id,"; path=/; secure; HttpOnly");
            }else if(HTTPONLY){
                    cookieString = Strings.cat("ssnid","=",id,"; path=/; HttpOnly");
            }else if(SECURE && "HTTPS".equals(protocol)){
                    cookieString = Strings.cat("ssnid","=",id,"; path=/; secure");
            }else {
                    cookieString = Strings.cat("ssnid","=",id,"; path=/;");
            }
        }
        
        // When clearing the cookie for a request under "web/", also expire
        // the cookie that may have been set for the "/web" path.
        gRespHdr.addField("Set-Cookie", cookieString);
        // Runs only when clearing the cookie; a second header with the /web path is needed because
        // a cookie is only replaced by one carrying the same path.
        if((id == null || id.length() == 0) && gReqUrl != null && gReqUrl.startsWith("web/")){
        	gRespHdr.addField("Set-Cookie", cookieString.replace("path=/;", "path=/web;"));
        }
    } 

    /**
     * Creates an instance
     */
    public ProtocolState() {
        // Resets the loop and read flags and caches the InvokeState of the thread building this
        // object, so it should be built on the thread that serves the request.
        init();
    }

    /**
     * Creates an instance for the specified socket.
     *
     * @param   conn    socket on which data will be read
     * @exception java.io.IOException
     */
    public ProtocolState(Socket conn) throws IOException {
        init();
        // Must come after init(), since init() does not touch the socket fields this call fills
        // in.
        initSocket(conn);
    }
    
    private void init() {
    	gLoop = true;
        gSkipClientAuth = false;
        gDidReadHeader = false;
        gDidReadHeaderFail = false;
        // cache for efficiency
        gInvokeState = InvokeState.getCurrentState();
    }

    /**
     * Initializes the streams and addresses for the specified socket.
     *
     * @param   conn    socket on which data will be read
     * @exception java.io.IOException
     */
    public void initSocket (Socket conn) throws IOException {
        gSocket = conn;
        gInStream = new HttpInputStream(conn.getInputStream(), null);
        // Output is buffered, so nothing reaches the client until the stream is flushed.
        gOutStream = new HttpOutputStream(new BufferedOutputStream(conn.getOutputStream()), null);
        gHostAddr = conn.getInetAddress().getHostAddress();
        _localPort = gSocket.getLocalPort();
        // The remote host is not set here; getRemoteHost() fills it lazily from the socket.
        setRemotePort(gSocket.getPort());
    }

    /** 
     * Returns true if this is an SSL connection
     * @return true if this is an SSL connection
     */
    public boolean isSSL() {
        // Both the IAIK and the JSSE socket types count as SSL; a null socket gives false.
        return this.gSocket instanceof SSLSocket || gSocket instanceof javax.net.ssl.SSLSocket;
    }

    /** 
     * Set the user name in the protocol state 
     * @param   userName    any complete user name (ex: Administrator)
     */
    public void setUserName (String userName) {
        gUserName = userName;
    }

    /** 
     * Set the UTF_8 encoded user password in the protocol state 
     * @param   userPass    any complete user password
     */
    public void setUserPass (String userPass) {
        gUserPass = userPass;
    }
    
    /**
     * Get the user name
     * @return  the user name associated with this protocol state object
     */
    public String getUserName () {
	    return gUserName;
    }

    /**
     * Get the UTF_8 encoded user password
     * @return  the user password associated with this protocol state object
     */
    public String getUserPass () {
        return gUserPass;
    }

	/**
	 * Returns the current HTTP response code
	 *
	 * @return The current HTTP response code
	 */
    public int getResponseCode() {
    	// Throws NullPointerException when no response header has been set, unlike the message
    	// getter and setter below, which check for null.
    	return getResponseHeader().getResponseCode();
    }

    /**
     * @param msg The response message to be set in the header
     */
    public void setResponseMessage(String msg) {
        if (getResponseHeader() != null)
            getResponseHeader().setResponseMessage(msg);
    }
    
    /**
     * @return The current HTTP response message
     */
    public String getResponseMessage() {
        if (getResponseHeader() != null)
            return getResponseHeader().getResponseMessage();
        else
            return null;
    }

    /**
     * Overrides the locale obtained from the client.
     *
     * @param   loc    the new java.util.Locale to use
     */
    public void setLocale (Locale loc) {
        giContext = new iContext(loc);
        // App services expect a non-null gLocale. iContext.getJavaLocale(true)
        // maps an unknown locale to the default locale.
        gLocale = giContext.getJavaLocale(true);
    }

    /**
     * Sets the presented locale for the session.
     *
     * @param   loc    the language value presented by the client
     */
    public void setPresentedLocale (String loc) {
        // Find the iContext that best matches what the server expects
         try {
            // Any IllegalArgumentException from parsing or from building the iContext is caught
            // below and leaves an empty presented locale.
            String l = AcceptLanguage.getLanguage(loc);
            iContext ic = new iContext(l);
            gPresentedLocale = ic.getRfc3066();
         }catch(IllegalArgumentException iax){
         	// protect against a client that sends
         	// a null or bogus string
         	gPresentedLocale = "";
         }
    }

    /**
     * Overrides the locale obtained from the client.
     *
     * @param   rfc3066 the complete iContext code as a String (ex: en-US)
     */
    public void setIContext (String rfc3066) {
        giContext = new iContext (rfc3066);
        gLocale = giContext.getJavaLocale(true);
    }

    /**
     * Overrides the locale obtained from the client.
     *
     * @param   loc     any java.util.Locale; null selects the neutral iContext
     */
    public void setIContext (Locale loc) {
        if (loc == null) {
            // A null locale selects the neutral context instead of failing, and gLocale is still
            // set from it.
            giContext = iContext.getNeutral();
        } else {
            giContext = new iContext (loc);
        }
        gLocale = giContext.getJavaLocale(true);
    }

    public void setIContext (iContext ic) {
        // A null argument makes the next line throw NullPointerException, and giContext is then
        // left null.
        giContext = ic;
        gLocale = giContext.getJavaLocale(true);
    }

    /** Sets the host address in the protocol state 
     * @param   addr  Host address
     */
    public void setHostAddr(String addr) {
	    gHostAddr = addr;
    }

    /** 
     * Sets socket info in the protocol state 
     * @param   conn  a Socket
     */
    public void setSocket(Socket conn) {
	    gSocket = conn;
    }

    /** 
     * Sets HttpInputStream in the protocol state 
     * @param  is   a Stream
     */
    public void setInStream(HttpInputStream is) {
        gInStream = is;
    }

    /** 
     * Sets HttpOutputStream in the protocol state 
     * @param  os   a stream
     */
    public void setOutStream(HttpOutputStream os) {
	    gOutStream = os;
    }

    /**
     * Sets the local port information
     * @param  port   a local port
     */
    public void setLocalPort(int port) {
        this._localPort = port;
    }

    /**
     * Sets the remote port information
     * @param  port  a remote port
     */
    public void setRemotePort(int port){
        this._remotePort = port;
    }
    
    /**
     * Sets the remote host information
     * @param host the remote host address
     */
    public void setRemoteHost(String host){
        this._remoteHost = host;
    }
    /** Sets the local host information
     * @param  host  a local host string
     */
    public void setLocalHost(String host){
        this._localHost = host;
    }


    public void setHttpRequestUrl(String url) {
        gReqUrl = url;
    }

    public void setHttpRequestUrlQuery(String query) {
        gURLQuery = query;
    }

    public String getHostAddr() {
        return gHostAddr;
    }

    public Socket getSocket() {
        return gSocket;
    }

    public HttpInputStream getInStream() {
        // Once a request object exists its stream takes precedence over the raw socket stream.
        if (getRequest() != null)
            return getRequest().getInputStream();
        else
            return gInStream;
    }

    public HttpOutputStream getOutStream() {
        return gOutStream;
    }

    /** 
     * Returns the local port
     * @return The local port
     */
    public int getLocalPort() {
        return this._localPort;
    }

    /**
     *  Returns the remote port
     * @return The remote port
     */
    public int getRemotePort(){
        return this._remotePort;
    }

    public String getHttpRequestUrl() {
        return gReqUrl;
    }

    public String getHttpRequestUrlQuery() {
        return gURLQuery;
    }

    public String getHttpRequestUrlAnchor() {
        return gURLAnchor;
    }

    public void setHttpRequestUrlAnchor(String anc) {
        gURLAnchor = anc;
    }

    public void setRequestHeader(HttpHeader header) {
        gReqHdr = header;
    }

    public HttpHeader getRequestHeader() {
        return gReqHdr;
    }

    public void setResponseHeader(HttpHeader header) {
        gRespHdr = header;
    }

    public HttpHeader getResponseHeader() {
        return gRespHdr;
    }

    public void setPresentedSsnID (String id) {
        gPresentedSsnID = id;
    }

    /**
     * @return Returns whether to skip Client Authorization
     */
    public boolean skipClientAuth() {
        return gSkipClientAuth;
    }

    /**
     * @param b Sets whether to skip Client Authorization
     */
    public void setSkipClientAuth(boolean b) {
        gSkipClientAuth = b;
    }

    /**
     * Returns the type of the request.
     * @return The type of the request
     */
    public int getRequestType() {
	return gReqHdr.getRequestType();
    }

    /**
     * Returns the type of the request as a String.
     * @return The type of the request as a String
     */
    protected String getRequestTypeAsString() {
	String sType = null;
	int iType = gReqHdr.getRequestType();
	// Bounds check so that an unknown request type code gives null instead of an array index
	// error.
	if (iType >= 0 && iType < HttpHeader.reqStrType.length)
	    sType = HttpHeader.reqStrType[iType];
	return sType;
    }

    /**
     * Returns the string value of the specified key in the HTTP response header
     *
     * @param key The HTTP response header key to retrieve
     * @return The string value  of the specified key in the HTTP response header
     */
    public String getResponseFieldValue(String key) {
        if (gRespHdr != null) {
	    return gRespHdr.getFieldValue(key);
        }
        return null;
    }
    
    /**
     * Returns the string value of the specified key in the HTTP request header
     *
     * @param key The HTTP request header key to retrieve
     * @return The string value  of the specified key in the HTTP request header
     */
    public String getRequestFieldValue(String key) {
        if (gReqHdr != null) {
	    return gReqHdr.getFieldValue(key);
        }
        return null;
    }
    
    /** Set the specified string value to the specified key in the HTTP response header
     * @param key The HTTP response header key to set
     * @param val The value to set
     */
    public void setResponseFieldValue(String key,String val) {
        if(gRespHdr != null) {
	    gRespHdr.setField(key,val);
        }
    }
    
    /** 
     * Set the HTTP response code and message
     * @param ret The HTTP response code to set
     * @param msg The HTTP response message to set
     */
    public void setResponse(int ret,String msg){
        if(gRespHdr != null) {
	    gRespHdr.setResponse(ret,msg);
        }
    }    

    /** Write the bytes to the HTTPResponse output stream, if there is
     * a response.
     *
     * @param bytes The bytes to write
     * @exception java.io.IOException
     */
    public void write(byte[] bytes) throws IOException {
        if (getResponse() != null) {
            // If getResponse() became null between the check and this call, the stream would be
            // null; both calls read the same field, so this holds within one thread.
            getResponseOutputStream().write(bytes);
        }
    }

    /** Copy the stream to the HTTPResponse output stream, if there is
     * a response.
     *
     * @param stream The InputStream to copy to the response output stream
     * @exception java.io.IOException
     */
    public void write(InputStream stream) throws IOException {
        if (getResponse() != null) {
             // copyLarge does not close the source stream; the caller keeps ownership of it.
             IOUtils.copyLarge(stream,getResponseOutputStream());
        }
    }
       
    /**
     * Returns the data output  stream
     *
     * @return  The data output stream
     */
    public OutputStream getResponseOutputStream() throws IOException {
        HTTPResponse hr;
        
        hr = getResponse();
        if (hr != null) {
            return hr.getOutputStream();
        }
        return null;
    }

    /**
     * Resets per-request state so the object can be reused across keep-alive requests. Socket,
     * streams, user, locale and URL are kept, and gReqUrl is not cleared.
     */
    public void clear() {
        gResponse = null;
        gRequest = null;
        gReqHdr = null;
        gRespHdr = null;
        gURLQuery = null;
        gURLAnchor = null;
        gContentInfo = null;
        // Clearing gProp makes the next property access rebuild it from the headers of the new
        // request.
        gProp = null;
        gSkipClientAuth = false;
        gDidReadHeader = false;
        gDidReadHeaderFail = false;
        chain = null;
        if (getInvokeState() != null)
        	getInvokeState().clear();
    }
    
    /**
     * Returns the locale of the current iContext.
     *
     * @return  The locale of the current iContext, or null if none is set.
     */
    public Locale getLocale() {
        if(giContext == null) return null;
        return giContext.getJavaLocale(true);
    }

    public iContext getIContext() {
        return giContext;
    }

    /**
     * Returns true if a new session was established for this context
     * @return true if a new session was established for this context
     */
    public final boolean isNewSession() {
        Session ssn = InvokeState.getCurrentSession();   
        if (ssn == null) {
            return false;
        }        
        // Fate 10 counts as both a new session and a bad presented ID; fate 0 is a new session
        // only.
        return (ssn.getSessionFate()==Session.FATE_NEW_BAD_SID ||
                ssn.getSessionFate()==Session.FATE_NEW_NO_SID);
    }

    /**
     * Returns true if id presented and not found and new session created
     * @return true if id presented and not found and new session created
     */
    public final boolean badSidPresented() {
        Session ssn = InvokeState.getCurrentSession();   
        if (ssn == null) return false;
        // Fate 10 and 30 both count here, so a restored session (30) also reports a bad ID.
        return (ssn.getSessionFate()==Session.FATE_NEW_BAD_SID ||
                ssn.getSessionFate()==Session.FATE_RESTORED);
    }

    /**
     * Returns true if this was a restored session
     * @return true if this was a restored session
     */
    public final boolean isRestoredSession() {
        Session ssn = InvokeState.getCurrentSession();   
        if (ssn == null) {
            return false;    
        }        
        return (ssn.getSessionFate()==Session.FATE_RESTORED);
    }

    /**
     * Clears the current client cookie (Set-Cookie header) representing the session id.
     */
    public void clearCookieID() {
        getResponseHeader().clearSessionCookie("Set-Cookie", "ssnid=");        
    }

    public void safeCleanupSession(Session s) {        
        // The session is killed only when it is not marked to keep and at most one call is active
        // on it, so a session shared by concurrent calls is left alone.
        if (s != null && 
            !s.isKeepSession() &&
            s.getCalls() <= 1) {
            getSessionMgr().killContext(s);    
            clearCookieID();
        }        
    }
 
    public void cleanUpSession(Session s) {        
        getSessionMgr().killContext(s);
        clearCookieID();
        // clearCookieID only removes an outgoing ssnid header; the null ID then adds an expiring
        // cookie so the client also drops it.
        setCookieID(null,null);
    }
    
    public ContentInfo getContentInfo() {
        return gContentInfo;
    }

    public void setContentInfo(ContentInfo ci) {
        gContentInfo = ci;
    }

    public String getContentType() {
        if (gContentInfo != null) {
            return gContentInfo.getContentType();
        }                        
        return null;
    }

    public String getPresentedSsnID() {
        return gPresentedSsnID;
    }

    /**
     * Returns the <tt>HTTPResponse</tt>object.
     *
     * @return The <tt>HTTPResponse</tt>
     */
    public HTTPResponse getResponse() {
        return gResponse;
    }

    /**
     * Sets the <tt>HTTPResponse</tt>object.
     */
    public void setResponse(HTTPResponse resp) {
        gResponse = resp;
    }

    public InvokeState getInvokeState() {
        return gInvokeState;
    }

    public void setInvokeState(InvokeState is) {
        gInvokeState = is;
    }

    /**
     * Returns the HTTP request header.
     *
     * @return The HTTP request header
     */
    public HttpHeader getReqHdr() {
        return gReqHdr;
    }

    /**
     * Returns the HTTP response header.
     *
     * @return the HTTP response header
     */
    public HttpHeader getRespHdr() {
        return gRespHdr;
    }

    /**
     * Gets the HTTP request object.
     *
     * @return  The HTTP request object (if known) else return null
     */
    public HTTPRequest getRequest() {
        return gRequest;
    }

    /**
     * Sets the HTTP request object.
     *
     * @param   req    the HTTPRequest object
     */
    public void setRequest(HTTPRequest req) {
        gRequest = req;
    }

    /**
     * Gets the requested URL minus the query (if any), and the domain and port
     * number.  For example:
     *     File: http://host.example:5555/folder/sub/path/doc.html?query=info
     *     URL: /folder/sub/path/doc.html
     * 
     * @return  The URL of the HTTP request
     */
    public String getReqUrl() {
        return gReqUrl;
    }

    /**
     * Gets the query provided in the original HTTP request.  For example:
     *     File: http://host.example:5555/folder/sub/path/doc.html?query=info
     *     URL: /folder/sub/path/doc.html
     *     Query: ?query=info
     *
     * @return  The query provided in the original HTTP request
     */
    public String getUrlQuery() {
        return gURLQuery;
    }

    /**
     * Gets the remote address for the client.
     *
     * @return  The remote address for the client.
     */
    public String getRemoteAddr() {
    	return gHostAddr;
    }

    /**
     * Returns the local port number of the connection
     */
    public int getPort() {
        // Reads the socket directly, unlike getLocalPort(), which returns the stored value that
        // setLocalPort can override; throws when no socket is set.
        return gSocket.getLocalPort();
    }
    
    public String getRemoteHost() {
        if(_remoteHost == null){
           // Computed once and cached; a socket replaced later does not change the cached value.
           _remoteHost = gSocket.getInetAddress().getHostAddress();
        }
        return _remoteHost;
    }

    public String getLocalHost() {
        if(_localHost == null){
            // Computed once and cached, like the remote host above.
            _localHost = gSocket.getLocalAddress().getHostAddress();
        }
        return _localHost;
    }

    /**
     * Returns the basic authorization info that came with the request
     *
     * @return  String header field value in form "Basic <authinfo>"
     */
    public String getBasicAuthInfo() {
        return null;
    }

    /**
     * Returns the requested URL from the HeaderInfo
     *
     * @return  The requested URL info from the HeaderInfo
     */
    public String getRequestUrl() {
        if (gReqHdr == null)
            return null;
        else
            return gReqHdr.getRequestUrl();
    }

    /**
     * Gets the request header as a set of values.
     *
     * @return  The request header as a set of values.
     */
    public Values getRequestHeaderAsValues() {
        if (gReqHdr == null) return null;
        Values hdr = new Values();
        for (int i = 0; i < gReqHdr.getNumFields(); i++) {
            // Values.put keeps one entry per name, so for repeated header fields only the last
            // value remains.
            hdr.put(gReqHdr.getFieldAttribute(i), gReqHdr.getFieldValue(i));
        }
        return hdr;
    }
    
    /**
     * Builds the property map lazily; it is called again only after clear() sets gProp to null.
     */
    protected void initProtocolProps(){
            gProp = new Values(NO_PROT_PROPS);
            gProp.put("Req_Header", gReqHdr);
            gProp.put("Res_Header", gRespHdr);
            if (giContext == null) {
                // Falls back to the default context so that clientLocale and client_iContext are
                // always filled in; this also changes giContext itself.
                giContext = iContext.getDefault(); // making sure we never return null
            }
            gProp.put("clientLocale", giContext.getJavaLocale(true));
            gProp.put("client_iContext", giContext.toString());
            gProp.put("Localhost_Ip", getLocalHost());
            gProp.put("Local_Port", new Integer(getLocalPort()));
            gProp.put("Remotehost_ip", getHostAddr());
            gProp.put("Remote_Port", new Integer(getRemotePort()));
           
            // put all the transport information into a data structure
            Values transport = new Values();
            Values values = new Values();
            transport.put("protocol", getProtocol());
            transport.put("subprotocol", getSubProtocol());

            // Only add if HTTP state
            if (this instanceof HTTPState) {
                // The URL and query are passed through the XSS HTML filter because these values
                // can be echoed back to clients.
                values.put("requestUrl", EncUtil.filterXSSHTML(getRequestUrl()));    
                
                if (this.getHttpRequestUrlQuery() != null) {
                    values.put("query", EncUtil.filterXSSHTML(getHttpRequestUrlQuery()));
                }
                values.put("method", getRequestTypeAsString());
                values.put("requestHdrs", getRequestHeaderAsValues());    
            }
            if (this instanceof FTPState) {
                // gProp has just been assigned above, so this call reads the new map and does not
                // start the build again; at this point filename and mimetype are unset unless a
                // subclass has added them.
                values.put("filename", getProtocolProperty("filename"));
                values.put("mimetype", getProtocolProperty("mimetype"));
            }
            Values ipInfo = new Values();
            ipInfo.put("localIp", getLocalHost());
            ipInfo.put("localPort", new Integer(getLocalPort()));
            // Uses the cached remote host, which may differ from gHostAddr used for Remotehost_ip
            // above if setRemoteHost was called.
            ipInfo.put("remoteIp", getRemoteHost());
                                    
            ipInfo.put("remotePort", new Integer(getRemotePort()));
            values.put("ipInfo", ipInfo);
            // detailed information about the actual protocol
            transport.put(getProtocol(), values);
            gProp.put("transport", transport);
        
    }

    /**
     * Get a protocol property.
     * @param property The name of the property
     * @return The current property associated with the protocol.
     */
    public Object getProtocolProperty(String property) {
        if (gProp==null){
            initProtocolProps();
        }
        return gProp.get(property);
    }

    /**
     * Sets a protocol property.  
     *
     * @param property The name of the property
     * @param value The name of the property's value
     * @return true if the protocol property was set in a valid protocol state object 
     */
    public boolean setProtocolProperty(String property, String value) {
        if (gProp == null) {
            initProtocolProps();
        }
        // initProtocolProps always assigns gProp, so this check is only a guard.
        if (gProp == null) return false;        
        gProp.put(property, value);
        return true;
    }

    public String[] getProtocolPropertyList() {
        if (gProp==null){
            initProtocolProps();
        }
        return gProp.getValueKeys();
    }

    /**
     * Returns the response protocol properties as an IData.  This IData
     * document can be used by the transport layer to send back special
     * information in the protocol specific header.
     *
     * @return The response protocol properties as an IData
     */
    public IData getResponseProtocolProperties() {
        return null;
    }

    public void setLoop(boolean loop) {
        gLoop = loop;
    }

    /** Initialize the session manager engine. */
    protected static final SessionManager getSessionMgr() 
    {
        // Lazy creation is not synchronized, so concurrent first calls may each create a manager.
        // On failure the error is logged and null is returned, and creation is tried again on the
        // next call.
        if (sessMgr == null) {
            try {
                sessMgr = SessionManager.create();
            } catch(Exception e) {
                JournalLogger.logError(9998, 98, e);
            }
        }
        return sessMgr;
    }
}
