package com.wm.app.b2b.server;

import com.wm.ext.iaik.IaikSecureSocket;
import com.wm.ext.jsse.JSSESecureSocketFactory;
import com.wm.net.HttpFormatException;
import com.wm.net.socket.ISocketFactory;
import com.wm.resources.HttpMessageBundle;
import com.wm.util.Values;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HTTPDispatch extends Dispatch
{
	public static final int HTPSLS0021 = 21;

	public static final int HTPSLS0022 = 22;

	public static final int HTPSLS0023 = 23;

	/**
	* This string relates to the 'invoke' directive used by the server.
	*/
	public static final String INVOKE_DIRECTIVE = "invoke";

	static final boolean DEBUG = false;

	static Date date;
	
        public static Map<String, HTTPHandler> httpHandlers;  // key is a slice of URL up to first slash, lower case

        public static void init()
        {	
        	// Creates the map only if absent, so handlers added before init are kept.
        	initHandlerMap();
        	
	        // same object used for 'invoke' and any possible custom directives
	        HTTPHandler invokeHandler = new HTTPInvokeHandler();
	        addHandler(INVOKE_DIRECTIVE, invokeHandler);
	        String directive = System.getProperty("watt.server.invokeDirective");
	        // A custom invoke directive shares the same handler instance; an empty value or one
	        // equal to invoke adds nothing.
	        if (directive != null && directive.length() > 0 && !directive.equals(INVOKE_DIRECTIVE)) {
	        	addHandler(directive, invokeHandler);
	        }
	        
	        // HTTPDocHandler is initialized before the default handler instance is created.
	        HTTPDocHandler.init();
	        defaultHandler = new HTTPDocHandler();
	        
			addHandler("wm-message", new HTTPMessageHandler());
			addHandler(SOAP.getSOAPdirective(), new HTTPSOAPHandler());

			RESTHandler restHandler = new RESTHandler();
			addHandler("rest", restHandler);
			
			// same object used for 'rest' and any possible custom directives
			directive = System.getProperty("watt.server.RESTDirective");
			if (directive != null && directive.length() > 0 && !directive.equals("rest")) {
		    	addHandler(directive, restHandler);
			} 
			
			HTTPRootWebServicesHandler wsRootHandler = new HTTPRootWebServicesHandler();
			addHandler("ws", wsRootHandler);
			
			HTTPWebServicesHandler wsHandler = new HTTPWebServicesHandler();
			addHandler("oldws", wsHandler);
			
            // Calling init again discards earlier denial times and resets the login failure count.
            lastDenyInvoke = new Hashtable<String, Date>();
	gLoginFailures = 0;
        }
        
        private static void initHandlerMap()
        {
        	if (httpHandlers == null) {
        		 // A concurrent map lets handlers be added or removed while requests look them up.
        		 httpHandlers = new ConcurrentHashMap<>(8);
        	}
        }
        
        public static void addHandler(String directive, HTTPHandler handler) { // directive may be uppercase or lower case
        	initHandlerMap();
        	// Keys are lower-cased so getHandler(String) ignores case; adding the same directive
        	// again replaces the earlier handler.
        	httpHandlers.put(directive.toLowerCase(), handler);
        }
        
        public static void removeHandler(String directive) {
        	 // The map must already exist, so call this only after init or addHandler.
        	 httpHandlers.remove(directive.toLowerCase());
        }
        
        public static HTTPHandler getHandler(String directive)
        {
        	HTTPHandler handler = null;
        	// A null directive gives null instead of a lookup.
        	if (directive != null) {
        		handler = httpHandlers.get(directive.toLowerCase());
        	}
        	return handler;
        }
        
        // time of the last denied invoke, keyed by request URL
        static Hashtable<String, Date> lastDenyInvoke;

	// bad login counter Each dispatcher will overwrite these
	// if they use them, if not they won't.
	static int gLoginFailures = 0;
	
	static long gLastDeny = 0;

	static HTTPHandler defaultHandler;

	protected HTTPServerListenerIf listener;

	/**
	 * Constructs the state for this dispatcher.
	 */
	public HTTPDispatch(
		Socket conn,
		String listenerKey,
		Values context)
		throws IOException
	{
		super(conn, listenerKey, context);

		// determine if this is an RG connection
		listener = (HTTPServerListenerIf) ListenerAdmin.getListener(listenerKey);

		// Check if regular internal listener
		if (listener != null && listener.isRegularInternalListener())
		{
			// Only regular internal listeners mark an RG connection; a missing listener counts as
			// not RG.
			isRGConnection = true;
		}
		else
		{
			isRGConnection = false;
		}

	}

        @Override
	protected void handleConnectionClose(Socket socket) {
		// Close handling is passed to the listener only for regular internal listeners.
		if (listener != null && listener.isRegularInternalListener()) 
		{
			listener.handleConnectionClose(socket);
		}
    }		
                
	/**
	* Handle url based either on directive, or value.
	* Directive is sliced off from the front of a full
	* URL.
	*/
        @Override
	protected boolean handleRequest(boolean defAllowed)
		throws IOException, AccessException
	{
		HTTPHandler handler = getHandler();
		if (handler != null)
		{
			// A handler that returns false falls through to the doc handler when defAllowed is
			// set.
			if (handler.process(gState))
				return true;
		}
		// I didn't find a handler, so see if I'm supposed to
		// process as doc.
		//
		// Docs allowed, use doc handler.

		if (defAllowed)
		{
			if (getDefaultHandler().process(gState))
				return true;
		}
		else
		{
			// Without the doc fallback, a request no handler processed fails with 404.
			throw new HttpFormatException(HttpMessageBundle.class, "10", "",404);
		}
		return false;
	}

	/**
	 * Creates the HTTP state for the current connection.
	 */
        @Override
	protected void getState() throws IOException
	{
				// Each call creates a new HTTPState, replacing any earlier one for this
				// dispatcher.
				gState = new HTTPState(listener);		
				gState.initSocket(conn);
				// set the listen key so sub-handlers can access it
				gState.setListenerKey(gListenerKey);
	}

        @Override
	protected long getLoginFailures()
	{
		// Login failures and the last-deny time are static, so they are shared by all HTTP
		// dispatchers, not kept per connection.
		return gLoginFailures;
	}

        @Override
	protected void setLoginFailures(
		int inp)
	{
		gLoginFailures = inp;
	}

        @Override
	protected void incLoginFailures()
	{
		gLoginFailures++;
	}

        @Override
	protected long getLastDeny()
	{
		return gLastDeny;
	}

        @Override
	protected void setLastDeny(
		long inp)
	{
		gLastDeny = inp;
	}

        @Override
	protected Date getLastDenyInvoke()
	{
		// find out the last time we denied
		// access to this request URL

		return (
			lastDenyInvoke.get(
				gState.gReqUrl));
	}
        
        @Override
	protected void setLastDenyInvoke(
		long inp)
	{
		// Keyed by request URL, so denial times are tracked per URL across all connections.
		lastDenyInvoke.put(
			gState.gReqUrl,
			new java.util.Date(inp));
	}

        @Override
	protected HTTPHandler getDefaultHandler()
	{
		return defaultHandler;
	}

        /**
         * Non private so it can be overridden.
         */
        @Override
        protected HTTPHandler getHandler()
	{
		String url = gState.gReqUrl;

		// The directive is the URL up to the first slash, e.g. invoke/pkg/svc gives invoke; a URL
		// without a slash is used whole.
		int slash = url.indexOf("/");

		String directive = url;
		if (slash > -1)
			directive = url.substring(0, slash);

		// Unlike getHandler(String), the slice is used as is, so it matches only a key that is
		// already lower case.
		return httpHandlers.get(directive);
	}

	/**
	 * HTTPS specific handling of SSL Socket handshaking.
	 */
        @Override
	protected void handleHandshake() throws IOException
	{
		// only the first request is negotiated
		if(!firsttime) return;
		firsttime = false;
		// The first-time flag is already cleared, so non-SSL connections also skip this check on
		// later requests.
		if(!listener.isSSL()) return;
		
		ISocketFactory socketFactory = listener.getSocketFactory(); 		
		// Do client authentication except on regular internal listeners
		boolean checkClientCert = !listener.isRegularInternalListener();
		try
		{
			// Only IAIK and JSSE socket factories perform a handshake; any other factory returns
			// without one.
			if((Object)socketFactory instanceof IaikSecureSocket) {
				((IaikSecureSocket)(Object)socketFactory).handleHandshake(conn, checkClientCert);
			}
			else if((Object)socketFactory instanceof JSSESecureSocketFactory) {
				((JSSESecureSocketFactory)(Object)socketFactory).handleHandshake(conn, checkClientCert);
			}
		}
		catch(Exception e)
		{
			// Handshake failures surface as IOException carrying only the message, without the
			// original cause.
			throw new IOException(e.getMessage());
		}
		
	}

        @Override
	protected String getRGClient()
	{
		// The RG client is identified by the client host recorded in the state.
		return gState.getClientHost();
	}

}
