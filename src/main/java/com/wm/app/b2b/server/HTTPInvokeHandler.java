package com.wm.app.b2b.server;

import com.wm.app.b2b.server.csrfguard.CSRFGuardException;
import com.wm.app.b2b.server.csrfguard.CSRFGuardManager;
import com.wm.app.b2b.server.invoke.IServiceFinder;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSName;
import com.wm.net.EncodeURL;
import com.wm.net.HttpHeader;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;
import com.wm.util.Values;
import com.wm.util.coder.InvalidDatatypeException;
import com.wm.util.i18n.MessageFormatter;
import com.wm.util.lifecycle.LifecycleListener;
import com.wm.util.lifecycle.LifecycleManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ResourceBundle;

import org.codehaus.jackson.JsonParseException;

/**
* HTTPInvokeHandler
* A sub-class of InvokeHandler for handing HTTP invocations.
* See InvokeHandler for more information.
*/
public class HTTPInvokeHandler extends InvokeHandler
{
    //debug
    private static final boolean debug = false;
    /**
     * The default is true, which percent-decodes REST resource and path segments.
     */
    private static final boolean preserveReservedChars = 
				Config.getBooleanProperty(true, "watt.server.http.preserveUriReservedChars");
    /* save XML input here if request had only xml, null otherwise */
    public final static String XML_INPUT_FIELD  = "$xmldata";

    /* default invoke directive */
    public static final String DEFAULT_INVOKE_DIRECTIVE = "invoke";
    public static final String ANONYMOUS = "Anonymous";

    private static IServiceFinder svcFinder;

    private static boolean updateFromGitForILive = false;
    
    /**
     * Registers IServiceFinder interface
     */
    public static void registerServiceFinder(IServiceFinder aServiceFinder) {
        svcFinder = aServiceFinder;
    }

    /**
     * Unregisters IServiceFinder interface
     */
    public static void unregisterServiceFinder() {
        svcFinder = null;
    }

    static {
        // determine if services should be fetched from git repository
        String gitHost = Config.getProperty("watt.server.ilive.git.host");
        // The default interval is "60", and "-1" disables git updates.
        String gitUpdateFreq = Config.getProperty("60", "watt.server.ilive.updateSeconds");
        updateFromGitForILive = 
                Server.inILive() && gitHost != null && !gitHost.isEmpty() && 
                   gitUpdateFreq != null && 
                   !gitUpdateFreq.equals("-1");

    }
 
    
/** Derived **
* getDirective
*/
protected String getDirective(ProtocolState state)
{
    String directive = DEFAULT_INVOKE_DIRECTIVE;

    // Any URL that does not begin with "invoke" falls back to the configured directive, whose
    // default is also "invoke".
    if (!state.getHttpRequestUrl().startsWith(DEFAULT_INVOKE_DIRECTIVE)) {
        directive = Config.getProperty(DEFAULT_INVOKE_DIRECTIVE, "watt.server.invokeDirective");
    }

    return directive;
}

/** Derived **
* _process
*/
public boolean _process(ProtocolState state, ContentHandler cHandler,  NSName svcName) throws IOException, AccessException
{

	/* Before we exit, all of these parameters ought to be set. */
	ContentHandler responseCHandler;
	Values out = null;
	String secureTokenInSession = null;

	/* See if we have a session */
	Session context = state.getInvokeState().getSession();

	/* This method may blow up...make sure we can restore the current
	 * servlet ClassLoader when it's done.
	 */
	Thread currentThread = Thread.currentThread();
	ClassLoader oldLoader = currentThread.getContextClassLoader();

	/* Remember what service we're talking about */
	BaseService service = null;

    /* Flag if we encounter errors or exceptions. */
    boolean isError = false;

    /* Register a LifecycleListener to track activity for this invoke. */
    LifecycleListener listener = 
        new HTTPLifecycleListener( state );

	/***********************************************************
	 * The following should *all* be wrapped in a
	 * try/catch/finally block.
	 ***********************************************************/
	try
	{
        /* Get secure token for this session. */
		Session session = state.getInvokeState().getSession();
		if (session != null)
			secureTokenInSession = (String)session.get("secureCSRFToken");

        /* Register the LifecycleListener */
        LifecycleManager.registerLifecycleListener( listener );

		/* Is the service here? */
		service = Namespace.getService(svcName);
        // This runs only when the git host is set and the update interval is not "-1". A missing
        // service may be fetched, and a present one may be reloaded.
        if (updateFromGitForILive) {
        	service = updateFromGit(state, service, svcName);
        }
        
		// The name is HTML-filtered because it ends up in the error response.
		if (service == null)
			throw new UnknownServiceException(EncUtil.filterHTML(svcName.toString()));

		/* Invoke service in the context of the package ClassLoader */
		String pkg = service.getPackageName();
		// Services without a package keep the servlet loader. The finally block restores the old
		// loader in every case.
		if ((pkg != null) && (pkg.length() > 0))
		{
			ClassLoader pkgLoader = ServerClassLoader.getPackageLoader(pkg);
			currentThread.setContextClassLoader(pkgLoader);
		}

		/* set so didn't have to perform NS lookup twice */
		state.getInvokeState().setService(service);

		/*
		* GET args
		*/
		Values in = null;
		// The query string is decoded first and then used for the formatting options. POST or PUT
		// values are merged on top afterwards.
		if (state.getHttpRequestUrlQuery() != null)
			in = new CGIBinCoder().decode(new ByteArrayInputStream(EncUtil.getNetBytes(state.getHttpRequestUrlQuery())),
										service,
										EncUtil.getNetEncoding());

        /* Determine if the services is marked for xml or json formatting */
		determineFormattingRequirements(state, service, in);

		/*
		* POST args
		*/
		in = getContentForPostAndPut(state, cHandler, in);

		/*
		* retrieve content in the $xmldata field
		*/
		getContentFrom$XmlData(state, in);

        /*
         * RESTful requests that do not contain an input pipeline should still
         * have a non-null pipeline passed to the server
        */
        boolean isRestRequest = thisIsARESTRequest(state);        
        if (isRestRequest) {
            // REST invocations always get a pipeline, even with no query and no body.
            if (in == null) in = new Values();
            addRESTVariablesToPipeline(in, svcName, state);
        }

        // The input is recorded before the private header fields and CSRF cleanup are applied
        // below.
        state.getInvokeState().setInput(in);


		/*
		* invoke service and return results
		*/
		if (context != null) {

			if (in == null)
				in = new Values();

			/* put the HTTP request information in pipeline as private
			* variables
			*/
			if (state.gReqHdr != null) in.setPrivate("$httpreqhdr",  state.gReqHdr);
			if (state.gRespHdr != null) in.setPrivate("$httprsphdr", state.gRespHdr);

			
            CSRFGuardManager csrfMgr = CSRFGuardManager.getInstance();
			
            boolean csrfGuardEnabled = csrfMgr.isCSRFGuardEnabled();
           	
			boolean permitted = ACLManager.permitInvoke(InvokeState.getCurrentUser(), service);
            String aclGrp = ACLManager.getAclGroup(service.toString());
			// The CSRF check is skipped for calls the ACL already denies and for services in the
			// Anonymous group.
			if(permitted && csrfGuardEnabled && !ANONYMOUS.equalsIgnoreCase(aclGrp))
			{
				
                String url ="" ;
                String svcNm = service.toString();
				if(isRestRequest)
				{
					String temp = svcNm.replaceAll("\\.","/") ;
                    temp = temp.replaceAll(":","/");
					url += "rest/"+temp;
				} else {
					url += "invoke/"+svcNm;
				}
                                        
				String secureTokenFromReq = null;
				String userAgent = null;
				String userAgentFromRequest = state.gReqHdr.getFieldValue("User-Agent") ;
				if (session != null) {
					userAgent = (String) session.get("userAgent");
					// A request whose User-Agent differs from the one stored in the session is
					// rejected before any token comparison.
					if(userAgentFromRequest != null && !userAgentFromRequest.equals(userAgent)){
						throw new CSRFGuardException(AccessExceptionBundle.class,
								AccessExceptionBundle.INVALID_CSRF_TOKEN_ERROR, "");
					}
				}

				if (in != null) {
                    secureTokenFromReq = (String) in.get("secureCSRFToken");
					// The token fields are stripped from the pipeline so that the invoked service
					// never receives them.
					in.remove ("secureCSRFToken") ;
					IDataCursor cursor = in.getCursor();
					if (cursor.first("TOKEN_NAME")) {
						cursor.delete();
					}
					if (cursor.first("TOKEN_VALUE")) {
						cursor.delete();
					}
					cursor.destroy();
				}
				if (csrfMgr.needToCheckToken(url)) {
					if (!csrfMgr.isAgentAllowed(userAgent)) {
						if (secureTokenFromReq == null) {
							String xRequestedWith = state.gReqHdr.getFieldValue("X-Requested-With");
							// Ajax calls may carry the token as a header instead of a pipeline
							// field.
							if(null != xRequestedWith && -1 != xRequestedWith.indexOf("ajaxRequest")) {
								secureTokenFromReq = state.gReqHdr.getFieldValue("secureCSRFToken");
							}
						}
						// A missing token on either side is treated the same as a mismatch.
						if (secureTokenInSession == null || secureTokenFromReq == null) {
							throw new CSRFGuardException(AccessExceptionBundle.class,
									AccessExceptionBundle.INVALID_CSRF_TOKEN_ERROR, "");
						}
                        if (!secureTokenInSession.equals(secureTokenFromReq)) { 
                            throw new CSRFGuardException(AccessExceptionBundle.class,
                                    AccessExceptionBundle.INVALID_CSRF_TOKEN_ERROR, "");
                        }
                    }
				}
			}
			
			
			//in should be never be null. Not sure how to test for in==null
			InvokeManager invokeManager = InvokeManager.getDefault();
			IData outputData = invokeManager.invoke(service, in, false);
			out = Values.use(outputData);
			/***************************************************
			 *  invoke service
			 *****************************************************/ 

			if (state.gReqHdr != null) out.setPrivate("$httpreqhdr",  state.gReqHdr);
			if (state.gRespHdr != null) out.setPrivate("$httprsphdr", state.gRespHdr);

			/* calculate <session> */
			if (!context.isKeepSession() && context.getCalls() <= 1) {
				/* if session is not stateless
				* and if MARKED as PERMA, then do not do a self timeout
				* else release session if no KEEP_SESSION directives are ever called.
				*/
				if (service != null && service.isStateless()) {
					/* disassociate this HTTP connection's id with session */
					if (state != null)
						state.clearCookieID();
				}
				else {
						context.setKeepSession();
				}
			}

			/* if service is stateful, then save the context.  if service is
			* stateless, we assume stateless session and don't save to DB.
			* Also, keep in mind that if the service was stateful but the
			* session was for some reason already released, we do not want
			* to recreate a DB record.
			*/
			if (service != null && !service.isStateless())
			  context.save();

		}
        else if (state.getPresentedSsnID() != null) {

            /*
             * Note we need to use the null session check above
             * since there is not service (hence no session) for
             * /invoke/wm.server:ping service check.
             */
            isError = true;
			// An unknown presented session id gets its cookie cleared and a 401 response.
			state.setResponseFieldValue("Set-Cookie", "ssnid=; path=/;");
            state.setResponse(401, HTTPMessages.getClientMessage("2"));
            String realm = System.getProperty("watt.server.http.securityRealm");
            // A blank or missing property falls back to "Integration Server".
            realm = (realm == null || realm.trim().length() == 0)?"Integration Server":realm;

            /* if "SAG-Authentication-Not-Required" is set in request header
             * then clients do not need "WWW-Authenticate" header */
            if (state.getReqHdr().getFieldValue("SAG-Authentication-Not-Required") == null) {
                state.setResponseFieldValue("WWW-Authenticate", "Basic realm=\""+realm+"\"");
            }
            
            out = ErrorManager.handleError(new AccessException(AccessExceptionBundle.class,
                                                               AccessExceptionBundle.INVALID_SESSION_ID, ""));
		}
        else if (StateManager.isQuiesced()) {
			isError = true;
            // With no session, the 503 message depends on whether the server is quiesced or at its
            // limit.
            state.setResponse(503, HTTPMessages.getClientMessage("3"));
            out = ErrorManager.handleError(new AccessException(AccessExceptionBundle.class,
                                                AccessExceptionBundle.NOT_ACCEPT_REQS,""));
		} 
        else {
			isError = true;
            state.setResponse(503, HTTPMessages.getClientMessage("4"));
            out = ErrorManager.handleError(new AccessException(AccessExceptionBundle.class,
                                                AccessExceptionBundle.SERVER_REACH_LIMIT,""));
		}
	}
	catch (AccessException e)
	{
		boolean isCSRFException = false;
		String actoinToPerform = CSRFGuardManager.getInstance().getActionToPerform();
		if (e instanceof CSRFGuardException) {
			isCSRFException = true;
		}
		/* Indicates a CSRF violation */
		if ("REDIRECT".equals(actoinToPerform)) {
			if (e instanceof CSRFGuardException) {
				String reqStr = state.getHttpRequestUrlQuery();
				if (reqStr != null && !reqStr.isEmpty()) {
					reqStr += "&"+"secureCSRFToken"+"="+secureTokenInSession;
				} else {
					reqStr =  "secureCSRFToken"+"="+secureTokenInSession;
				}             
				out = ErrorManager.handleError(e);
				logCSRFException(state, e);
				/* handleExceptionMsgForCSRF returns true when the response is not HTML. */
				if (handleExceptionMsgForCSRF(state,cHandler, out, service, reqStr)) {
					// A non-HTML response rethrows after cleanup. An HTML response has already
					// been written, so the method returns normally.
					if (context.getCalls()==0) {
						state.cleanUpSession(context);
					}
					throw e;
				} else {
					return true;
				}
			}
		} 

		if (isCSRFException) {
			ResourceBundle bundle = ResourceBundle
					.getBundle("com.wm.app.b2b.server.resources.AccessExceptionBundle");
			state.setResponseMessage(MessageFormatter.format(bundle
					.getString(AccessExceptionBundle.INVALID_CSRF_TOKEN_ERROR)));
		}

		// The session is released only when no call has been counted on it.
		if (context.getCalls() == 0) {
			state.cleanUpSession(context);
		}

		out = ErrorManager.handleError(e);
		handleExceptionMsg(state,cHandler, out);
		logCSRFException(state, e);
		throw e;
				
	}
	catch (UnknownServiceException uSE)
	{
		isError = true;
		state.setResponse(404, HTTPMessages.getClientMessage("5"));
		out = ErrorManager.handleError(uSE, svcName.toString());

		/* release session */
		if (context != null && context.getCalls() <= 1) {
			state.cleanUpSession(context);
		}
	}
	catch (Throwable except) {
		isError = true;
		// Parse and datatype errors in the input are reported as 400. Everything else is reported
		// as 500.
		if(except instanceof  JsonParseException || except instanceof InvalidDatatypeException) {
			state.setResponse(400, HTTPMessages.getClientMessage("30"));
		}
		else {
			state.setResponse(500, HTTPMessages.getClientMessage("6"));
		}
		out = commonExceptionCleanup(state, svcName, context, service, except);
    }
	finally
	{
        /* Unregister the LifecycleListener */
        LifecycleManager.unregisterLifecycleListener( listener );

		/* Place the previous ClassLoader back where we started */
		Thread.currentThread().setContextClassLoader(oldLoader);
	}

	/****************************************************************
	 * ALWAYS issue setResponse before writing anything to the port.
	 ****************************************************************/
	/* Send the data to the client */

	byte[] responseBytes = (byte[])state.getInvokeState().getPrivateData("$msgBytesOut");
	InputStream responseStream = (InputStream)state.getInvokeState().getPrivateData("$msgStreamOut");

	// Raw bytes set by the service take precedence over a stream, and a stream takes precedence
	// over encoding the pipeline.
	if (responseBytes != null)
	{
		/* Allow the content-type and character set to be set */
		responseCHandler = getResponseContentHandler(cHandler, state);
		state.write(responseBytes);
	}
	else if (responseStream != null)
	{
		/* Allow the content-type and character set to be set */
		responseCHandler = getResponseContentHandler(cHandler, state);
		state.write(responseStream);
	}
	else {
		/* Send the results to the client */
		if (state.getInvokeState().getLocale() == null)
			state.getInvokeState().setLocale(state.getLocale());

		/* NOTE: need to be careful with BufferedInputStream casts here
		* because they could be stub services that can return ANYTHING.
		* At least initialize the stream to null before trying to retrieve it.
		*/
		BufferedInputStream diag_bis = (BufferedInputStream)out.get("$diag_zipstream");
		ByteArrayOutputStream sysinfo_baos = null;
		boolean isSysInfoStream = false;

		// The zip stream takes precedence over the diagnostic byte stream, which takes precedence
		// over the sysinfo byte stream.
		if (diag_bis == null )
		{
		    if (out.containsKey("$diag_bytestream")){
			 sysinfo_baos = (ByteArrayOutputStream)out.get("$diag_bytestream");	
		    }
		    else if(out.containsKey("$sysinfo__bytestream")){
			 sysinfo_baos = (ByteArrayOutputStream)out.get("$sysinfo__bytestream");
			 isSysInfoStream = true;
		    }
		}

		if (diag_bis != null)
		{
			final int READ_BUFFER_SIZE = 40000; // 40K
			BufferedOutputStream bos = new BufferedOutputStream(state.gResponse.getOutputStream(), READ_BUFFER_SIZE);
			byte[] data = new byte[READ_BUFFER_SIZE];
			int bytesRead;
			int count = 0;

			// The copy continues until read returns -1. The count becomes Content-Length.
			while (true) {
				bytesRead = diag_bis.read(data, 0, READ_BUFFER_SIZE);
				if (bytesRead < 0) {
					break;
				}
				count += bytesRead;
				bos.write(data, 0, bytesRead);
			}
			bos.flush();
			bos.close();
			diag_bis.close();
			state.gRespHdr.setField("Content-Type", "application/zip");
			state.gRespHdr.setField("Content-Length", new Integer(count).toString());

			String filename = (String) out.get("$diag_filename");
			state.gRespHdr.setField("Content-Disposition", "attachment; filename="+filename);

			return true;
		}
		else if(sysinfo_baos != null) {
			OutputStream os = state.gResponse.getOutputStream();
			os.write(sysinfo_baos.toByteArray());

			if(isSysInfoStream) {
				state.gRespHdr.setField("Content-Type", "text/xml");
			}
			else {
				state.gRespHdr.setField("Content-Type", "text/plain");
			}

			state.gRespHdr.setField("Content-Length", new Integer(sysinfo_baos.size()).toString());

			if(isSysInfoStream) {
				state.gRespHdr.setField("Content-Disposition", "attachment; filename=SystemInformation.xml");
			}
			else {
				state.gRespHdr.setField("Content-Disposition", "attachment; filename=diagnostic_data.txt");
			}

			os.close();
		} else if (isError) {

			handleExceptionMsg(state,cHandler, out);

		} else {

			HttpHeader respHdr = state.getResponseHeader();
			if (respHdr != null) {
				// A 204 response gets an empty body, and the output pipeline is not encoded.
				if (respHdr.getResponseCode() == 204) {
					state.setResponseMessage("No Content");
					state.write(new String("").getBytes());
				}
				else {
					/* Process the output values */
					responseCHandler = getResponseContentHandler(cHandler, state);
					responseCHandler.putOutputValues(state.getResponseOutputStream(), out, state.getInvokeState());
				}
			}
		}
	}

	return true;
}

/**
 * Finds the service in the git repository if service is null, else updates
 * the existing service's package from the git repository
 * 
 * @param service
 * @param svcName
 * 
 * @return
 */
private BaseService updateFromGit(ProtocolState state, BaseService service, NSName svcName)
                                  throws UnknownServiceException, IOException {
    if (service == null) {
        if (svcFinder != null) {
            service = svcFinder.findService( state, svcName );
        }
    } else {
        if (svcFinder != null) {
            if (svcFinder.updatePackage(state, svcName)) {
                service = Namespace.getService(svcName);
            }
        }
    }
    return service;
}

/**
 * Determines if the service requires xml formatting or json formatting
 * 
 * @param state
 * @param service
 * @param in
 */
private void determineFormattingRequirements(ProtocolState state, BaseService service, Values in) {
	// XML formatting
	String xmlFormat = null;
	// The pipeline "xmlFormat" overrides the service's own setting. JSON settings have no service
	// fallback and stay null when absent.
	if (in != null) {
		xmlFormat = in.getString("xmlFormat");
	}
    if (xmlFormat == null) {
    	xmlFormat = service.getXmlFormat();
    }
    state.getInvokeState().setXmlFormat(xmlFormat);

	// JSON formatting
	String jsonFormat = null;
	if (in != null) {
		jsonFormat = in.getString("jsonFormat");
	}
	state.getInvokeState().setJsonFormat(jsonFormat);

	// JSON Pretty Printing
	String jsonPrettyPrint = null;
	if (in != null) {
		jsonPrettyPrint = in.getString("jsonPrettyPrint");
	}
	state.getInvokeState().setJsonPrettyPrint(jsonPrettyPrint);			

}

/**
 * Gets the post parameters from the input stream
 * 
 * @param state
 * @param cHandler
 * @param in
 * @return
 * @throws IOException
 */
private Values getContentForPostAndPut(ProtocolState state, ContentHandler cHandler, Values in) throws IOException {

	// Only these three request types carry a body that is parsed into the pipeline.
	if ((state.getRequestType() == 2) || (state.getRequestType() == 1)
			|| (state.getRequestType() == 8)) {

		InputStream ins = state.getInStream();
		// This reads the body unless the stream is empty on an SSO connect. A non-empty stream is
		// always read.
		if (ins != null && ((ins.available() == 0 && !state.isSSOConnect()) || ins.available() != 0)) {
			in = getPostParams(state, cHandler, in, ins);
		}
	}
	return in;
}

/**
 * Converts the input stream to Values
 * 
 * @param state
 * @param cHandler
 * @param in
 * @param ins
 * @return
 * @throws IOException
 */
private Values getPostParams(ProtocolState state, ContentHandler cHandler, Values in, InputStream ins)
		throws IOException {
	
	Values inAdd = cHandler.getInputValues(ins, state.getInvokeState());
	if (in == null) {
		in = inAdd;
	} else {
		// Body values are merged over query values, so a body field replaces a query field with
		// the same name.
		in.copyFrom(inAdd);
	}
	return in;
}

/**
 * Retrieve the value from the input field $xmldata
 * 
 * @param state
 * @param in
 * @throws IOException
 */
private void getContentFrom$XmlData(ProtocolState state, Values in) throws IOException {
	
	// Embedded XML input is merged into the existing pipeline rather than replacing it.
	if (in != null && in.get(XML_INPUT_FIELD) != null) {
		ContentHandler ch = ServerAPI.getContentHandler("text/xml");
		String xml = in.getString(XML_INPUT_FIELD);
		if (ch instanceof ContentHandler_XML && xml != null) {
			Values newIn = ((ContentHandler_XML) ch).getEmbeddedInput(xml, state.getInvokeState());
			if (newIn != null) {
				in.copyFrom(newIn);
			}
		}
	}
}

/**
 * Log CSRF exception
 *  
 * @param state
 * @param e
 */
private void logCSRFException(ProtocolState state, AccessException e) {
	/* Log CSRFGuard exception */
	if (e instanceof CSRFGuardException) {
		Server.logError(e);
		if(AuditLogManager.isSecurityLogEnabled()){
			AuditLogManager.securityLog("CSRFGUARD","304","FAILURE", new Object[]{state.gReqUrl,state.gUserName});
			
		}
	}
}

/**
 * Method to get the contenthandler based on requested content type
 * @param requestHandler
 * @param state
 * @return
 */
private ContentHandler getResponseContentHandler(ContentHandler requestHandler, ProtocolState state) {
    ContentHandler responseHandler = null;

    HttpHeader rspnsHdr = state.getResponseHeader();
    String contentType = rspnsHdr.getFieldValue("Content-Type");
    if (contentType != null) {
        // Parameters are removed before lookup. For example, "text/xml; charset=UTF-8" becomes
        // "text/xml". An index of 0 is left unchanged.
        int idx = contentType.indexOf(';');
        if (idx > 0) {
            contentType = contentType.substring(0, idx);
        }   
        responseHandler = ContentManager.getHandler(contentType);
    }

    // The Accept header is consulted only when the system property is set. The request's handler
    // is the last resort.
    if (responseHandler == null) {
        if (Boolean.getBoolean("watt.server.http.useAcceptHeader")) {
            responseHandler = getHandlerForAcceptHeader(state.getRequestHeader());
        }

        if (responseHandler == null) {
            responseHandler = requestHandler;
        }
    }

    /* If the response content type was not set set it to the handler given the request content type. */
    if (contentType == null) {
        StringBuffer ct = new StringBuffer();
        ct.append(responseHandler.getContentType());
        ct.append("; charset=");
        ct.append( EncodingNames.getIANAName( EncUtil.getNetEncoding() ));
        
        state.setResponseFieldValue("Content-Type", ct.toString());
    }        
    return responseHandler;
}

private static ContentHandler getHandlerForAcceptHeader(HttpHeader rqstHdr) {
    ContentHandler responseHandler = null;

    String accept  = rqstHdr.getFieldValue("Accept");

    if (accept != null) {
        /* Accept header may contain multiple value separated by ,
         * An example is
         * Accept: text/xml,text;html
         *
         * Tokenize to take into account for Accept header like the following
         * Accept: text/xml,text;html;q=0.9,text/plain;q=0.6
         */
        HTTPAcceptParser parser = new HTTPAcceptParser();
        String[] acceptableTypes = parser.getAcceptableTypes(accept);

        // Determine the response handler
        responseHandler = ContentManager.getHandler(acceptableTypes);
    }
    return responseHandler;
}

private boolean thisIsARESTRequest(ProtocolState state) {
    return (state.getHttpRequestUrl().startsWith("rest") ||
             state.getHttpRequestUrl().startsWith(System.getProperty("watt.server.RESTDirective", ":")) );
}

private void addRESTVariablesToPipeline(Values in, NSName svcName, ProtocolState state) {
    // Check to see if there are any request params after the service name that go
    // into the pipeline as $resourceID and $path. 
    String trailers = extractTrailingTokens(svcName, state);
    if (trailers != null) {
        // The first segment of the trailing text becomes $resourceID and the rest becomes $path.
        // For example, "c/42/x" gives the resource "c" and the path "42/x".
        int idx = trailers.indexOf("/");
        String resID = (idx > -1) ? trailers.substring(0, idx) : trailers;
        if (resID.length() > 0) {
            resID = trimOuterSlashes(resID);
            in.put("$resourceID", percentDecodeAsNeeded(resID) );
        }
        
        // This cuts by the length of the resource segment, which holds no slash, so the remainder
        // starts at the slash that follows it.
        trailers = trimOuterSlashes(trailers.substring(resID.length()));
        if (trailers.length() > 0) {
            in.put("$path", percentDecodeAsNeeded(trailers) );
        }
    }

    // Only the "_default" node gets the HTTP method, so that one service can branch on it.
    if ("_default".equals(svcName.getNodeName().toString())) {
        in.put("$httpMethod", state.getRequestTypeAsString());
    }
}

private String percentDecodeAsNeeded(String str) {
    // When the property is off, segments are passed on still percent-encoded.
    if (preserveReservedChars) {
        try {
            return EncodeURL.unescape(str.getBytes("UTF-8"), false);
        } catch (UnsupportedEncodingException e) {
            // intentionally blank
        }
    }
    return str;
}

private String extractTrailingTokens(NSName svcName, ProtocolState state) {
    // Both strings are reversed so that indexOf finds the last place the interface path occurs in
    // the URL. For example, interface "a.b" and URL "rest/a/b/c/42/x" give "c/42/x".
    String interfaceNm = reverse(svcName.getInterfaceNSName().toString()).replace(".", "/");
    String url = reverse(state.getHttpRequestUrl());
    
    // The result is null when the interface path is absent or ends the URL (idx 0). Otherwise
    // idx-1 drops the one separator character before the match.
    int idx = url.indexOf(interfaceNm);
    if (idx > 0) {
        // Reversing back restores the original order of the trailing text.
        return reverse(url.substring(0, idx-1));
    }
    return null;
}

private String trimOuterSlashes(String str) {
    // A lone "/" would make substring(1, 0) throw, so it is mapped to the empty string.
    if ("/".equals(str)) return "";

    int startIdx = (str.startsWith("/")) ? 1 : 0;
    int endIdx = (str.endsWith("/")) ? str.length() - 1 : str.length();
    return str.substring(startIdx, endIdx);
}

private String reverse(String str) {
    StringBuffer sb = new StringBuffer(str );
    return sb.reverse().toString() ;
}

private void handleExceptionMsg(ProtocolState state, ContentHandler requestCHandler, Values out) throws IOException {
	ContentHandler responseCHandler = getResponseContentHandler(requestCHandler, state);
	// "true" always writes the error pipeline. "webMethods" writes it only for a matching
	// User-Agent. Any other value writes no body.
	String returnException = System.getProperty("watt.server.http.returnException", "true");
	if (returnException.equals("true")) {
		/* Put outputValue in state outStream */
		responseCHandler.putOutputValues(state.getResponseOutputStream(), out, state.getInvokeState());
	} else if (returnException.equals("webMethods")) {
		/* display stack trace only if user-agent is webMethods */
		String agent = state.getRequestHeader().getFieldValue("User-Agent");
		if ("webMethods".equals(agent) || (agent != null && agent.equals(System.getProperty("watt.net.userAgent")))) {
			responseCHandler.putOutputValues(state.getResponseOutputStream(), out, state.getInvokeState());
		}
	}	
} 

private boolean handleExceptionMsgForCSRF(ProtocolState state, ContentHandler requestCHandler, Values out,
		BaseService service, String input) throws IOException {
	ContentHandler responseCHandler = getResponseContentHandler(requestCHandler, state);
	ResourceBundle bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.resources.AccessExceptionBundle");

	// Only HTML responses get the redirect page, and false tells the caller the response is
	// complete.
	if (responseCHandler.getContentType().equals("text/html")) {
		state.gResponse.write(EncUtil.getNetBytes("<html><body bgcolor=white>"));
		state.gResponse.write(EncUtil
				.getNetBytes("<table border='1'><tr><td>"
						+ MessageFormatter.format(bundle
								.getString(AccessExceptionBundle.INVALID_CSRF_TOKEN_REDIRECT))
						+ "</td></tr></table><tr><td colspan='2'> <input type='button' value='Continue' onclick=\"document.location='/invoke/"
						+ escapeForScriptAttribute(String.valueOf(service)) + "?" + escapeForScriptAttribute(input)
						+ "';\"></input></td><tr>"));
		state.gResponse.write(EncUtil.getNetBytes("</body></html>\r\n"));
		return false;
	} else { // CSRFGuard for POST
		Values outData = new Values();
		outData.put("$error", MessageFormatter.format(bundle
				.getString(AccessExceptionBundle.INVALID_CSRF_TOKEN_ERROR)));
		responseCHandler.putOutputValues(state.getResponseOutputStream(),
				outData, state.getInvokeState());
		return true;
	}
}  

/* Escapes a value for a single-quoted JavaScript string inside a double-quoted HTML attribute. */
private static String escapeForScriptAttribute(String str) {
	// A null value is returned as null, and the caller then concatenates it as "null".
	if (str == null) {
		return null;
	}
	// Backslashes are escaped first so the ones added for quotes are not doubled. "&" is escaped
	// before the other entities for the same reason.
	return str.replace("\\", "\\\\").replace("'", "\\'")
			.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
}


private Values commonExceptionCleanup(final ProtocolState state, final NSName svcName, final Session context,
        final BaseService service, final Throwable except) {
    
    Values returnVals = null;
    try {
       // Error info already collected by the invoke takes precedence. Otherwise the exception
       // itself is logged and converted.
       returnVals = InvokeState.getCurrentErrorInfo();
    } catch (Throwable t) {
        /* If we barf on trying to get info after a failure print the stack trace.  The original 
         * exception will be passed back to the client. */
        Server.logError(t); 
    }
    if (returnVals == null) {
        Server.logError(except);
        returnVals = ErrorManager.handleError(except, svcName.toString());
    }
    
    // Only stateless services without a keep directive, on their first call, release the session
    // here.
    if (context != null && !context.isKeepSession() && context.getCalls() <= 1
            && service != null && service.isStateless()) {
        
        /* disassociate this HTTP connection's id with session */
        state.cleanUpSession(context);
    }
    return returnVals;
}
}
