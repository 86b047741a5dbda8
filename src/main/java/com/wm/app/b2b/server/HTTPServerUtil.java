/*
 * Maps HTTP status code strings to standard reason phrases and applies a status to the response of
 * the request running on the current thread. The table is built once when the class loads.
 * setResponseStatus(code) looks up the phrase there and passes both values to the two-argument
 * form, which reaches the response through InvokeState.getCurrentState() and the ProtocolState
 * behind it. Codes are keyed as strings, so lookups need the exact digits, such as "404".
 * obtainCharset separately pulls the charset parameter out of a Content-Type value.
 */
package com.wm.app.b2b.server;

import java.util.HashMap;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.NameValuePair;

public class HTTPServerUtil {

	/**
	 * Keyed by three-digit code strings. It is filled once by initStatusMap and only read
	 * afterwards within this class.
	 */
	private static HashMap<String, String> statuses = initStatusMap();
    public static final String HEADER_CONTENT_TYPE  = "Content-Type";
    public static final String CHAR_SET_ENCODING    = "charset"    ; 

	private static HashMap<String, String> initStatusMap(){
		 HashMap<String, String> temp = new HashMap<>();
	     /* 1xx */
	        temp.put("100", "Continue");
	        temp.put("101", "Switching Protocols");
	        
	    /* 2xx */
	        temp.put("200", "OK");
	        temp.put("201", "Created");
	        temp.put("202", "Accepted");
	        temp.put("203", "Non-Authoritative Information");
	        temp.put("204", "No Content");
	        temp.put("205", "Reset Content");
	        temp.put("206", "Partial Content");
	        
	    /* 3xx */
	        temp.put("300", "Multiple Choices");
	        temp.put("301", "Moved Permanently");
	        temp.put("302", "Found");
	        temp.put("303", "See Other");
	        temp.put("304", "Not Modified");
	        temp.put("305", "Use Proxy");
	        temp.put("307", "Temporary Redirect");
	        
	    /* 4xx */
	        temp.put("400", "Bad Request");
	        temp.put("401", "Unauthorized");
	        temp.put("402", "Payment Required");
	        temp.put("403", "Forbidden");
	        temp.put("404", "Not Found");
	        temp.put("405", "Method Not Allowed");
	        temp.put("406", "Not Acceptable");
	        temp.put("407", "Proxy Authentication Required");
	        temp.put("408", "Request Time-out");
	        temp.put("409", "Conflict");
	        temp.put("410", "Gone");
	        temp.put("411", "Length Required");
	        temp.put("412", "Precondition Failed");
	        temp.put("413", "Request Entity Too Large");
	        temp.put("414", "Request-URI Too Large");
	        temp.put("415", "Unsupported Media Type");
	        temp.put("416", "Requested range not satisfiable");
	        temp.put("417", "Expectation Failed");
	    /* 5xx */
	        temp.put("500", "Internal Server Error");
	        temp.put("501", "Not Implemented");
	        temp.put("502", "Bad Gateway");
	        temp.put("503", "Service Unavailable");
	        temp.put("504", "Gateway Time-out");
	        temp.put("505", "HTTP Version not supported");
		return temp;
		
	}
	
	/**
	 * A null code is ignored. A code missing from the table still reaches the two-argument form,
	 * but with a null reason.
	 */
	public static final void setResponseStatus(String code){
		if(code != null) {
			String reason = getRecomendedReason(code);
			setResponseStatus(code, reason);
		}
	}
    public static final void setResponseStatus(String code, String reason) {

        // Nothing happens when no invoke state is bound to the current thread or when its protocol
        // info is not a ProtocolState.
        InvokeState state = InvokeState.getCurrentState();
        if (state != null) {
            ProtocolInfoIf protocolInfo = state.getProtocolInfoIf();
            if (protocolInfo instanceof ProtocolState) {
            	ProtocolState protocolState = (ProtocolState) protocolInfo;
            	// Integer.parseInt throws NumberFormatException for any code that is not plain
            	// digits, so "404" works but " 404" does not.
            	protocolState.setResponse(Integer.parseInt(code) ,reason);
            }
        }
    }
    
      
    public static String getRecomendedReason(String code){

    	if(statuses == null){
    		return null;
    	}
    	
    	// Returns null for codes not in the table, for example "306" or "418".
    	return statuses.get(code);

    }
    public static boolean validStatusCode(String code){

    	// Checks only membership in the table, so a well-formed but unlisted code such as "299"
    	// gives false, as does null.
    	return statuses.containsKey(code);
        
    }
    public static String obtainCharset(String contentType) {
    	Header header = new Header(HEADER_CONTENT_TYPE, contentType);
    	String charSetEnc = null;
    	if (header != null) {
    		HeaderElement[]  headers = header.getElements();
    		// The commons-httpclient parser splits the value into elements with parameters, so
    		// "text/html; charset=UTF-8" yields "UTF-8". If several elements carry a charset, the
    		// last one wins.
    		for (int i = 0; i < headers.length; i++) {
    			NameValuePair charsetEnc = headers[i].getParameterByName(CHAR_SET_ENCODING);
    			if (charsetEnc != null) 
    				charSetEnc = charsetEnc.getValue();
			}
    	}
    	//Returns null when there are no parameters
    	//Returns null if specific parameter is missing
    	
		return charSetEnc;
	}
}
