/*
 * Holds the provider name, URI, session id and request method of a pending request. toString joins
 * the four values into one '^'-separated string, and fromString splits that string back into a
 * request. The round trip works only when no field contains '^'.
 */
package com.zallador.is.oidc;

public class OpenIDRequest {
	private String providerName;
	private String uri;
	private String ssnId;
	private int requestMethod;	
	private static final char ELEMENT_DELIM = '^';
	/**
	 * The backslash is needed because split takes a regex, and a bare '^' there is a start anchor,
	 * not a literal.
	 */
	private static final String ELEMENT_DELIM_REGEX = "\\^";
	
	public OpenIDRequest(String providerName, String uri, String ssnId, int requestMethod){
		this.providerName = providerName;
		this.uri = uri;
		this.ssnId = ssnId;
		this.requestMethod = requestMethod;
	}
	
	public String getProviderName(){
		return providerName;
	}
	
	public String getURI(){
		return uri;
	}
	
	public String getSessionId(){
		return ssnId;
	}
	
	public int getRequestMethod(){
		return requestMethod;
	}
	
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append(providerName);
		sb.append(ELEMENT_DELIM);
		sb.append(uri);
		sb.append(ELEMENT_DELIM);
		sb.append(ssnId);
		sb.append(ELEMENT_DELIM);
		sb.append(requestMethod);
		return sb.toString();
	}
	
	public static OpenIDRequest fromString(String str){
		// For example, "p^/a^s1^2" gives four values with method 2. A '^' inside a field adds an
		// extra element and fails the count check.
		String vals[] = str.split(ELEMENT_DELIM_REGEX);
		if(vals.length != 4){
			throw new IllegalStateException("Active request value has incorrect number of elements: " + vals.length);
		}
		return new OpenIDRequest(vals[0], vals[1], vals[2], Integer.parseInt(vals[3]));
	}
}
