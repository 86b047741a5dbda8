package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;

import java.io.IOException;

public class RESTHandler implements HTTPHandler {
    private static final boolean debug = false;
    public static final String DEFAULT_REST_DIRECTIVE = "rest";
    public static final String DEFAULT_SERVICE_NAME = "_default";

    /**
     * Process the given request.
     *
     * @param state the HTTP request to process
     * @return boolean true if able to process request, false otherwise
     */ 
    public boolean process(ProtocolState state) throws IOException, AccessException {
	try {
	    // Get the folder from requested uri
	    String folder = getFolderFromURI(state.getHttpRequestUrl()); //"/folder/subfolder/subfolder/service"
	   
	    // Get the service node name 
	    NSName svcNSName = getServiceNSName(folder, state);

	    // Get proper ContentHandler
	    ContentHandler cHandler = ServerAPI.getContentHandler(state.getContentType());

	     // Pass request down to HTTPInvokeHandler._process
	    HTTPInvokeHandler invokeHandler = new HTTPInvokeHandler();
	    // Catch blocks only rethrow, so any exception passes through unchanged.
	    return invokeHandler._process(state, cHandler, svcNSName);
	}catch(AccessException ae) {
	    throw ae;
	}catch(IOException ioe){
	    throw ioe;
	}
    }

    /**
     * Returns the NSName for the REST enabled service based on the request.
     */
    private NSName getServiceNSName(String folder, ProtocolState state) throws NotFoundException, MethodNotAllowedException {
	String name = getServiceName(state); //"_post"

	//if service is not one of the four REST verbs, validate the _default service
	if(null == name){
	    // Request types with no REST verb mapping are sent to the folder's _default service.
	    return validateDefaultServiceExistence(folder);
	}

	NSName svcNSName = NSName.create(folder, name);

	//if generated service name doesn't exist, validate the _default service exists
	if (!Namespace.current().nodeExists(svcNSName)){
	    svcNSName = validateDefaultServiceExistence(folder);
	}

	return svcNSName;
    }

    /**
     * Returns the NSName for the default REST enabled service.
     *
     */
    private NSName validateDefaultServiceExistence(String folder) throws NotFoundException, MethodNotAllowedException { 
	NSName svcNSName = NSName.create(folder, DEFAULT_SERVICE_NAME);

	if (!Namespace.current().nodeExists(svcNSName)) {
	    NSName folderNSName = NSName.create(folder);

	    if (!Namespace.current().nodeExists(folderNSName)) {
		// A missing folder gives not-found; a folder that exists but has neither a verb service
		// nor _default gives method-not-allowed.
		throw new NotFoundException();
	    } else {
		throw new MethodNotAllowedException();
	    }	
	}
	return svcNSName;
    } 

    public static String getServiceName(ProtocolState state) {
       String svcName = null;
	    // map the request type code to the REST verb service name
	    switch (state.getRequestType()) {
		    // Codes 0 and 3 both map to _get; any other code returns null, which sends the request
		    // to _default.
		    case 0:
		    case 3:
		    svcName = "_get";
		    break;
		    case 1:
		    svcName = "_put";
		    break;
		    case 2:
		    svcName = "_post";
		    break;
		    case 6:
		    svcName = "_delete";
		    break;
	    }
	    return svcName;
    }	
    
    /**
     * Returns folder namespace.
     */
    private String getFolderFromURI(String requestURI) throws AccessException {
	if (requestURI.endsWith("/")) {
	    requestURI = requestURI.substring(0, requestURI.length() - 1);
	} 
	String[] pathTokens = requestURI.split("/");

	StringBuffer nsPath = new StringBuffer();

	int numTokens = pathTokens.length;
	// Starts at index 1 because the leading "/" makes token 0 empty. For example, "/a/b/svc/"
	// gives tokens "", "a", "b", "svc", which yield "a.b" if a.b.svc is not a node.
	for (int curToken = 1; curToken < numTokens; curToken++) {
	    if (pathTokens[curToken] == null || 
		pathTokens[curToken].isEmpty()) {
		continue;
	    }

	    nsPath.append(pathTokens[curToken]);

	    // Stops at the first segment that is not a node and removes it, so the result is the
	    // longest existing prefix; later segments are ignored.
	    if (!pathExistsInNamespace(nsPath.toString())) {
		int tokenLength = pathTokens[curToken].length();
		nsPath.setLength(nsPath.length() - tokenLength);
		break;
	    }
	    nsPath.append('.');
	}

	// Strip off extra dot
	if (nsPath.length() > 0 && 
	    nsPath.charAt(nsPath.length() - 1) == '.') {

	    nsPath.setLength(nsPath.length() - 1);
	}
	if (nsPath.length() == 0) {
	    // No leading segment exists in the namespace, so there is no folder to serve the request.
	    throw new NotFoundException();
	}

	return nsPath.toString(); 
    }

    private boolean pathExistsInNamespace(String path) {
	NSName nsName = NSName.create(path);
	Namespace namespace = Namespace.current();
	return namespace.nodeExists(nsName);
    }

    /**
    * Returns appropriate REST directive.
    */
    public static String getDirective(ProtocolState state) {
    	String directive = DEFAULT_REST_DIRECTIVE;

    	// Any URL not starting with "rest" uses the configured directive instead, with "rest" as
    	// its default value.
    	if (!state.getHttpRequestUrl().startsWith(DEFAULT_REST_DIRECTIVE)) {
            directive = Config.getProperty(DEFAULT_REST_DIRECTIVE,"watt.server.RESTDirective");
        }
        return directive;
    }
}
