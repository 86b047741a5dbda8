package com.wm.app.b2b.server.auth;

import com.zallador.client.kerberos.KerberosSettings;
import com.zallador.client.kerberos.KerberosUtil;
import com.zallador.security.jaas.login.SagCredentials;
import com.wm.app.b2b.server.CGIBinCoder;
import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.ContentInfo;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.auth.saml.SamlUtils;
import com.wm.net.EncodeURL;
import com.wm.net.HttpHeader;
import com.wm.net.HttpInputStream;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.Values;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.regex.Pattern;

/*  The purpose of this class is to extend Sag UM class SagCredentials. It adds webMethods
 *  IS specific stuffs to UM SagCredentials class so main sub simply use an instance of this
 *  ISCredentials class in calling SagAuthAPI.authenticateSubject(), and all broken pieces of
 *  credentials that are otherwise passed by parameterlists are now neatly in one web MethodsIS class
 */

public class ISCredentials extends SagCredentials {
	HttpHeader requestHeader = null;
	HttpHeader responseHeader = null;
	String urlQuery = null;
	String listenerTruststore = null;
	String httpReqUrl = null;
	DigestInfo digestInfo = null;

    byte[] kerberosTicket = null;
	Values KerberosSettings=null;
    
    private static boolean useHeaderFieldsForAccessToken = true;
    private static boolean useQueryParametersForAccessToken = true;
    
    static {
        useHeaderFieldsForAccessToken = Config.getBooleanProperty(true, "watt.server.auth.oauth.accessToken.useHeaderFields");
        useQueryParametersForAccessToken = Config.getBooleanProperty(true, "watt.server.auth.oauth.accessToken.useQueryParameters");
    }
	
	public void setRequestHeader(HttpHeader req)
	{
		requestHeader = req;
	}
	
	public HttpHeader getRequestHeader()
	{
		return requestHeader;
	}
	
	public void setResponseHeader(HttpHeader resp)
	{
		responseHeader = resp;
	}
	
	public HttpHeader getResponseHeader()
	{
		return responseHeader;
	}
	
	public void setUrlQuery(String u)
	{
		urlQuery = u;
	}
	
	public String getUrlQuery()
	{
		return urlQuery;
	}
	
	public String getHttpReqUrl()
	{
		return httpReqUrl;
	}
    
	public void setHttpReqUrl(String url)
	{
		httpReqUrl = url;
	}
	
	public DigestInfo getDigestInfo() {
        return digestInfo;
	}
    
	public void setDigestInfo(DigestInfo digestInfo) {
	    this.digestInfo = digestInfo;
    }
    
    public byte[] getKerberosTicket() {
	return kerberosTicket;
    }
    
    public void setKerberosTicket(byte[] ticket) {
    	kerberosTicket = ticket;
    }
    public Values getKerberosSettings() {
        return KerberosSettings;
    }
    public void  setKerberosSettings(Values kerberosSettings) {
    	KerberosSettings=kerberosSettings;
    }
	public Map<String, String> getHeaderFields() {
        if (requestHeader == null) {
            return null;
        }
        return requestHeader.getFieldsMap();
	}
	
	public void setListenerTruststore(String trustAlias)
	{
		listenerTruststore = trustAlias;
	}
	
	public String getListenerTruststore()
	{
		return listenerTruststore;
	}

	public boolean isSamlPresent()
	{
		boolean rtnValue = false;

	    if(urlQuery != null && urlQuery.indexOf(SamlUtils.SAMLART_STRING) >= 0)
	    {
	    	rtnValue = true;
	    }
	    else	
	    {
	    	if(requestHeader != null && requestHeader.getFieldValue(SamlUtils.SAMLART_STRING) != null)
	    	{
	    		rtnValue = true;
	    	}
	    }
	    return rtnValue;
	}
	
	// method returns additional credentials
	public String[] getOtherCreds()
	{
		String saml = checkAndGetCred(SamlUtils.SAMLART_STRING);
		if(saml != null && saml.length() > 0)
		{
			redirect();
			return new String[]{SamlUtils.SAMLART_STRING, saml};
		}
		
		String oauth = checkAndGetCred("access_token");
		if(oauth != null && oauth.length() > 0) {
		    return new String[]{"access_token", oauth};
		}
		
		return null;
	}
	
	private String checkAndGetCred(String paramName)
	{
		String value = null;
		
		if("access_token".equals(paramName) && !useHeaderFieldsForAccessToken) {
		    value = null;
		} else {
		    value = getParamFromHeader(paramName);
		}
		
		if(value == null || value.length() == 0)
		{
		    if("access_token".equals(paramName) && !useQueryParametersForAccessToken) {
		        value = null;
    		} else {
    		    value = getParamFromUrl(paramName);
    		}
		}
		
		return value;
	}

	// private method to get header parameter value
	private String getParamFromHeader(String paramName)
	{
		if (requestHeader == null) {
			return null;
		}

		return requestHeader.getFieldValue(paramName);
	}

	// private method to get url parameter value
	private String getParamFromUrl(String paramName)
	{
		if (urlQuery == null || urlQuery.length() == 0) {
			return null;
		}

		// the query is the raw one of the request, so its values are still URL-encoded
		return EncodeURL.decode(rawParamFromUrl(paramName));

	}

	// the still-encoded value of the first query parameter with exactly that name, or null
	private String rawParamFromUrl(String paramName)
	{
		for (String pair : urlQuery.split("&"))
		{
			int eq = pair.indexOf('=');
			if(eq > 0 && pair.substring(0, eq).equals(paramName))
			{
				return pair.substring(eq + 1);
			}
		}
		return null;
	}
	
	private void redirect()
	{
		if (urlQuery == null || urlQuery.length() == 0) {
			return;
		}

		String target = rawParamFromUrl("TARGET");
		if(target != null && target.length() > 0)
		{
			String decodedTarget = null;
			try {
				decodedTarget = URLDecoder.decode(target, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				decodedTarget = target;
				e.printStackTrace();
			}
			// only to a place on this server: a path, or a URL of the host the request was sent to
			String host = (requestHeader == null) ? null : requestHeader.getFieldValue("Host");
			if (!(decodedTarget.startsWith("/") && !decodedTarget.startsWith("//") && !decodedTarget.startsWith("/\\"))
					&& (host == null || !decodedTarget.matches("(?i)https?://" + Pattern.quote(host) + "([/?#].*)?"))) {
				return;
			}
			responseHeader.setResponse(HttpURLConnection.HTTP_MOVED_TEMP, "relo");
			responseHeader.setField("Location", decodedTarget);
		}

	}

	/* Create an ISCredentials object.
	 * 
	 * user name and password are extracted from username password authentication scheme such as basic username/password authentication
	 * HTTP form based authentication, or username password token from WSS headers.
	 * */
	public static ISCredentials create(String username, char[] password)
	{
		ISCredentials cred = new ISCredentials();
		cred.setUserName (username);
		cred.setPassword (password);
		return cred;
	}
	
	/* Create an ISCredentials object from an X509 certificate chain.
	 * */	
	public static ISCredentials create(X509Certificate[] certChain)
	{
		ISCredentials cred = new ISCredentials();
		cred.setX509CertChain(certChain);
		return cred; 
	}

	/* Create an ISCredentials object.
	 * 
	 * user name and password are extracted from username password authentication scheme such as basic username/password authentication
	 * HTTP form based authentication, or username password token from WSS headers.
	 *
	 * RequestHeader has all of input headers coming from potentially SAMLart SOAP Header, HTTP Authentiation header, HTTP form parameters,
	 * HTTP query parameter of SAMLart. User as indicator whether Samlart was present as required by any of SAML Sender or Receive vouches.
	 * 
	 * responseHeader and url query are used when a SAML artifact request needs to be redirected to its TARGET.
	 * */
	public static ISCredentials create(String userName, char[] password, HttpHeader requestHeader,
			HttpHeader responseHeader, String urlQuery, String httpReqUrl) {

		ISCredentials cred = new ISCredentials();
		cred.setUserName ( userName );
		cred.setPassword ( password );
		cred.setRequestHeader ( requestHeader );
		cred.setResponseHeader(responseHeader);
		cred.setUrlQuery(urlQuery);
		cred.setHttpReqUrl(httpReqUrl);

		return cred;
	}

    public static ISCredentials create(String userName, char[] password, HttpHeader requestHeader,
        HttpHeader responseHeader, String urlQuery, String httpReqUrl, DigestInfo digestInfo) {
        
        ISCredentials cred = create(userName, password, requestHeader, responseHeader, urlQuery, httpReqUrl);
        cred.setDigestInfo(digestInfo);
        
        return cred;
    }
	
	/* Create an ISCredentials object from an X509 certificate chain.
	 * 
	 * RequestHeader has all of input headers coming from X509 credentials and potentially SAMLart coming from HTTP query parameter...e.g.
	 * url based REST interface. User as indicator whether Samlart was present as required by any of SAML Sender or Receive vouches.
	 * 
	 * urlQuery is needed to check SAMLart.
	 * */
	public static ISCredentials create(X509Certificate[] certChain, HttpHeader requestHeader,
									 HttpHeader responseHeader, String urlQuery)
	{
		ISCredentials cred = new ISCredentials();
		cred.setX509CertChain(certChain);
		cred.setRequestHeader ( requestHeader );
		cred.setResponseHeader(responseHeader);
		cred.setUrlQuery(urlQuery);
		
		return cred;
	}
	
	private static String getSAMLAssertion( HttpInputStream inStream, HttpHeader requestHeader ) throws IOException {

		//Get the SAMLAssertion from the inputs

		ContentInfo cInfo = InvokeState.getCurrentState().getContentInfo();

		if (cInfo == null) {
			// content info not already set for this request; create based on request header.
			cInfo = new ContentInfo(requestHeader.getFieldValue("Content-Type"));
		}

		String samlAssertion = null;

		// check HTTP header for saml assertion
		samlAssertion = requestHeader.getFieldValue ( "SAMLAssertion" );

		if ( samlAssertion != null ) {
			// The client may have URL encoded the SAML assertion so try to decode it

			return EncodeURL.decode ( samlAssertion );
		}

		String contentType = cInfo.getContentType();

		if ("x-content/samlassertion".equals(contentType)) {
			CGIBinCoder coder = new CGIBinCoder();
			Values input = coder.decode(inStream, EncUtil.getNetEncoding());
			samlAssertion = input.getString("SAMLAssertion");
		}
		else {
			ContentHandler cHandler = ServerAPI.getContentHandler(contentType);
			Values input = cHandler.getInputValues(inStream,InvokeState.getCurrentState());
			samlAssertion = input.getString("SAMLAssertion");
		}

		return samlAssertion;
	}
	
	/* Create an ISCredentials object.
	 * 
	 * The SAML assertion is read from the request header or from the input stream and stored in the credentials.
	 * 
	 * requestHeader has all of other HTTP headers. User as indicator whether Samlart was present as required by any of SAML Sender or
	 * Receive vouches.
	 * 
	 * urlQuery is needed to check SAMLart.
	 * */
	public static ISCredentials create(HttpHeader requestHeader,
			HttpHeader responseHeader, String urlQuery, HttpInputStream inStream )
	throws IOException
	{
		ISCredentials cred = new ISCredentials();
		cred.setRequestHeader ( requestHeader );
		cred.setResponseHeader(responseHeader);
		cred.setUrlQuery(urlQuery);
		
		String samlAssertion = getSAMLAssertion(inStream, requestHeader);
        cred.setSamlAssertion(samlAssertion);		

		return cred;
	}
	
	public static boolean shouldProcessQueryOrHeader(String urlQuery, HttpHeader requestHeader)
	{
	    if(requestHeader.getFieldValue("access_token") != null && useHeaderFieldsForAccessToken) {
	        return true;
	    }
	    
	    if(urlQuery == null) {
            return false;
        }

		if(urlQuery.indexOf(SamlUtils.SAMLART_STRING) >=0 || ((urlQuery.indexOf("access_token") >=0) && useQueryParametersForAccessToken))
		{
			return true;
		} 
		else
		{
			return false;
		}
	}

 public void setKerberosSettings(KerberosSettings kerberosSettings) {
        this.KerberosSettings = KerberosUtil.getIDataKrbSettingsFromKerberosSettings(kerberosSettings);
    }
}
