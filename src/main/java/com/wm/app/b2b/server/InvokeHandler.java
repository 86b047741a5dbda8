/*
 * Resolves the service named in a request URL, records it on the invoke state, picks a content
 * handler, and hands all three to the subclass's _process. Subclasses supply the URL prefix
 * through getDirective and the invocation through _process. Because process is final, this parsing
 * always runs first. It returns false without calling _process when the prefix does not match,
 * when fewer than two name parts follow it, or when the service lookup throws.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;

import java.io.IOException;
import java.util.StringTokenizer;

public abstract class InvokeHandler implements HTTPHandler {
  
    private static final boolean debug = false;
    
    abstract protected String getDirective(ProtocolState protocolState);
    
    abstract protected boolean
	_process(ProtocolState protocolState, ContentHandler cHandler,
		 NSName svcName) throws IOException, AccessException;
	
    @Override
    public final boolean
	process(ProtocolState protocolState) throws IOException, AccessException {
	
	ContentHandler cHandler = null;
	NSName svcName = null;
	
	String directive = getDirective(protocolState);
	
	if( protocolState.getHttpRequestUrl().startsWith(directive) == false )
	    return false;
	
	String svcid = protocolState.getHttpRequestUrl()
	    .substring(directive.length());
	   
	// For the directive "invoke/" and the URL "invoke/pub.a/b", the remainder "pub.a/b" splits on
	// '/' and ':' into "pub.a" and "b". Any tokens after the second are ignored.
	StringTokenizer st = new StringTokenizer(svcid, "/:");
	try {
	    if( st.countTokens() < 2 )
		return false;
	    svcName = NSName.create(st.nextToken(), st.nextToken());
	    		BaseService service = Namespace.getService(svcName);
	    		protocolState.getInvokeState().setService(service);
    	}
    	catch(Exception ex) 
    	{
    		return false;
    	}
	
	// see if anchor includes ct spec:
	cHandler = null;
	if( protocolState.getHttpRequestUrlAnchor() != null ) {
	    // The anchor holds comma-separated key=value pairs. For example, "ct=text/xml,ce=gzip"
	    // picks the handler for text/xml and sets the content encoding to gzip. Pairs that do not
	    // split into exactly two parts are skipped, and a later ct overrides an earlier one.
	    StringTokenizer s1 =
		new StringTokenizer(protocolState.getHttpRequestUrlAnchor(), ",");
	    while( s1.hasMoreTokens() ) {
		StringTokenizer s2 =
		    new StringTokenizer(s1.nextToken(), "=");
		if( s2.countTokens() == 2 ) {
		    String key = s2.nextToken();
		    String val = s2.nextToken();
		    if( key.equals("ct") ) {
			cHandler = ServerAPI.getContentHandler(val);
		    } else if( key.equals("ce") ) {
			protocolState.getInvokeState().setContentEncoding(val);
		    }
		}
	    }
	}
	
	// content-type determines content handler
	if( cHandler == null )
	    cHandler = ServerAPI.getContentHandler(protocolState.getContentType());
	
	return _process(protocolState, cHandler, svcName);
    }
}
