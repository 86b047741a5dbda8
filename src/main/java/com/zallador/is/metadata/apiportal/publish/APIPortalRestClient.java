/*
 * Uploads one generated Swagger document to API-Portal as a multipart/form-data post over the
 * Integration Server HTTP client and returns the identifier API-Portal assigns. invoke builds the
 * MIME envelope, turns its header lines into HTTP headers, then posts the remaining body to the
 * upsert URL. The HttpContext is held in a field so these steps share one authenticated context.
 * When a stored identifier is rejected as an invalid UUID, the client drops it, rewinds the
 * swagger stream and runs invoke again, so the upload becomes a create. testConnection is a
 * standalone check of host and credentials.
 */
package com.zallador.is.metadata.apiportal.publish;

import com.ibm.icu.text.MessageFormat;
import com.zallador.is.metadata.apiportal.APIPortalConnection;
import com.zallador.is.metadata.apiportal.APIPortalConstants;
import com.zallador.is.metadata.apiportal.exception.AbstractException;
import com.zallador.is.metadata.apiportal.exception.AuthorizationException;
import com.zallador.is.metadata.apiportal.exception.InvalidSwaggerException;
import com.zallador.is.metadata.apiportal.exception.PublishException;
import com.zallador.is.metadata.apiportal.exception.StreamCreationException;
import com.zallador.is.metadata.apiportal.exception.UUIDException;
import com.zallador.is.metadata.resources.APMessageBundle;
import com.zallador.is.metadata.util.APLog;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.net.HttpContext;
import com.wm.net.HttpHeader;
import com.wm.net.mime.MimeData;
import com.wm.net.mime.MimeDataException;
import com.wm.net.mime.MimeDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.IDataJSONCoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.net.ssl.SSLHandshakeException;

public class APIPortalRestClient {

	private APIPortalConnection connection;

	/**
	 * Read to its end by each upload; the retry calls reset() on it, so it must support reset, as
	 * the ByteArrayInputStream built in RSDPublisherImpl does.
	 */
	private InputStream swaggerStream;

	/**
	 * Identifier from an earlier upload, or null; null leaves the URL without an identifier
	 * segment, and the field is cleared after an invalid-UUID response.
	 */
	private String apiportalIdentifier;
	
	private String rsdName;
	
	private HttpContext ctx;
	
	private String type;
	
	public APIPortalRestClient(APIPortalConnection connection, InputStream swaggerStream, String apiportalIdentifier, String type, String rsdName) {
		this.connection  	= connection;
		this.swaggerStream 	= swaggerStream;
		this.apiportalIdentifier 	= apiportalIdentifier;
		this.rsdName 		= rsdName;
		this.type = type;
	}
	
	public String invoke() throws AbstractException {
		 // A new context is taken on every call, including the retry after an invalid UUID, and
		 // makeRestCall closes it when the post ends.
		 ctx = Session.getHttpContext(true, "(httpclient)");
		 ctx.setAuth(this.connection.getUserName(), this.connection.getPassword());
		 
		 try{
			 InputStream mimeStream = prepareMimeStream();
		     Values headers = prepareHttpHeader(mimeStream);
		     return makeRestCall(headers, mimeStream);
		 } catch (MessagingException | IOException e) {
		     throw new StreamCreationException(e, rsdName);
		 }
	 }
	
	 private InputStream prepareMimeStream() throws MimeDataException {

	     IData headerIData = IDataFactory.create();
	     IDataUtil.put(headerIData.getCursor(), "Content-type", "multipart/form-data");

	     // The outer envelope carries multipart/form-data; the same IData is then reused for the
	     // single body part's own headers.
	     MimeData mimeData = (MimeData) MimeDataUtil.createMimeMessage(null, null, headerIData);

	     // add the form data to the mimeData message
	     IDataUtil.remove(headerIData.getCursor(), "Content-type");
	
	     //API-Portal expects the form-data object here to be a json file.
		 IDataUtil.put(headerIData.getCursor(), "Content-type", "text/json");
		 IDataUtil.put(headerIData.getCursor(), "Content-Disposition", "form-data; name=\"api-package\";filename=\"api-package.json\"");
		   
	     MimeDataUtil.addBodyPart(mimeData, swaggerStream, null, null,
	     null, true, true, headerIData, false);
	     
	    
	     // Returns the whole envelope with its header lines first; prepareHttpHeader later reads
	     // those lines off this same stream.
	     InputStream mimestream = MimeDataUtil.getEnvelopeStream(mimeData, null,
	     true);

	     // Any other stream type is wrapped in a BufferedInputStream; byte-array and buffered
	     // streams are returned as they are.
	     if (!(mimestream instanceof java.io.ByteArrayInputStream)
	     && !(mimestream instanceof BufferedInputStream)) {
	       mimestream = new BufferedInputStream(mimestream);
	     }
	
	     return mimestream;
	 }
	 
/**
 * Posts an empty body to the users endpoint for the tenant and returns the HTTP status, e.g. 200
 * when host and credentials are accepted, or -1 when the post throws an IOException. A status
 * other than 200 is logged as an authorization error but still returned.
 */
public static int testConnection(APIPortalConnection connection) {
	HttpContext ctx = Session.getHttpContext(true, "(httpclient)");
	try{
		 //Used just to test the API-Portal server and credentials.
		 String url = MessageFormat.format("{0}/umc/rest/users?tenant={1}", connection.getHost(), connection.getTenant());
		 if (url.startsWith("https")){
			 setConnectionContext(ctx);
		 }
		 ctx.setAuth(connection.getUserName(), connection.getPassword());
		 ctx.post(url, (String)null);
		 HttpHeader httpHeader = ctx.getResponseHeader();
         int returnCode = httpHeader.getResponseCode();
         if (returnCode != HttpURLConnection.HTTP_OK) {
        	APLog.error(APMessageBundle.API_PORTAL_INVALID_AUTH, connection.getHost(), connection.getUserName(), connection.getTenant());
         }
       return returnCode;
	} catch (IOException e){
		// IOExceptions are told apart by text and cause: "Unauthorized" in the message means bad
		// credentials, an SSLHandshakeException cause means a TLS failure, and anything else is
		// logged as an unknown host.
		if (e.getMessage().contains("Unauthorized")){
			APLog.error(APMessageBundle.API_PORTAL_INVALID_AUTH, connection.getHost(), connection.getUserName(), connection.getTenant());
			return -1;
		} else if (e.getCause() != null && e.getCause() instanceof SSLHandshakeException) {
			APLog.error(APMessageBundle.API_PORTAL_CONNECTION_ERROR, connection.getHost());
			return -1;
		} else {
			APLog.error(APMessageBundle.API_PORTAL_UNKNOWN_HOST, connection.getHost());	
			return -1;
		}
	}finally {
        // Runs on every path and also drops the session's "http-ctx" entry when a session exists.
        ctx.disconnect();
        ctx.close();
        Session session = Service.getSession();
        if (session!=null)
        session.remove("http-ctx");
    }
}

/**
 * Flags the context to use JSSE; both callers do this only for URLs that start with https.
 */
private static void setConnectionContext(HttpContext ctx){
	Values v = new Values();
	v.put("useJSSE","yes");
	ctx.setConnectionContext(v);
}
	 
private Values prepareHttpHeader(InputStream mimeStream) throws MessagingException {

	     // InternetHeaders reads header lines up to the first blank line, which leaves mimeStream
	     // at the body. That body is what makeRestCall posts, so the headers must be parsed before
	     // the post.
	     InternetHeaders mimeheaders = new InternetHeaders(mimeStream);

	     Enumeration headers = mimeheaders.getAllHeaders();
	     IData hdr = IDataFactory.create();
	     IDataCursor hdrCursor = hdr.getCursor();
	     while (headers.hasMoreElements()) {
	       Header mHdr = (Header) headers.nextElement();
	       // Moving to the last entry before each insert keeps the headers in the order they
	       // appear in the envelope.
	       hdrCursor.last();
	       hdrCursor.insertAfter(mHdr.getName(), mHdr.getValue());
	     }
	     hdrCursor.destroy();

	     return Values.use(hdr);
	}
			
/**
 * Placeholder {1} gets "/" plus urlSuffix when one is given and an empty string otherwise; host,
 * type and tenant fill {0}, {2} and {3}.
 */
private String makeRestCall(Values headers, InputStream mimeStream, String urlSuffix) throws AbstractException, IOException {
	 String identifier = null;
	// send the HTTP header to host
	 ctx.setTempHdr(headers);
	 InputStream is = null;
	 String url =  MessageFormat.format(APIPortalConstants.API_PORTAL_UPSERT_URL, 
		   	 this.connection.getHost(), (urlSuffix==null ? "" : "/" + urlSuffix), type, this.connection.getTenant());
	 if (url.startsWith("https")){
		setConnectionContext(ctx);
  	 }		

	 try {
		 is = ctx.post(url, mimeStream, null);
		 // processResponse reads the response before the finally block disconnects and closes the
		 // context.
		 identifier = processResponse(is, ctx);
	 } finally {
		 ctx.disconnect();
	     ctx.close();
	     Session session = Service.getSession();
	     if (session!=null)
	     session.remove("http-ctx");
	 }
	 return identifier;
}

/**
 * Adds the invalid-UUID retry and the success log to the upload. On the retry path invoke's result
 * is returned directly, so its log entry comes from the nested call.
 */
private String makeRestCall(Values headers, InputStream mimeStream) throws AbstractException, IOException {
	String identifier = null;
	try {
		identifier =  makeRestCall(headers, mimeStream, this.apiportalIdentifier);
	} catch (UnknownHostException e1){
		throw e1;
	} catch (UUIDException e2){
		// clear the cached uuid, and try again.
		identifier = null;
		this.apiportalIdentifier = null;
		// the first try read the swagger to its end; the retry sends it again from its start
		swaggerStream.reset();
		return invoke();
	} catch (InvalidSwaggerException e3){
		throw e3;
	}
	// A null stored identifier means this upload created the API, so the log carries the new
	// identifier; otherwise an update is logged.
	if (this.apiportalIdentifier == null){
		APLog.info(APMessageBundle.API_PORTAL_SUCCESS, rsdName, identifier);
	} else {
		APLog.info(APMessageBundle.API_PORTAL_UDPATE_SUCCESS, rsdName);
	}
	return identifier;
}

private String processResponse(InputStream stream, HttpContext ctx) throws AbstractException, IOException {
	 String identifier = null;
	 //getting the response codes and processing them.
	 HttpHeader httpHeader = ctx.getResponseHeader();				 
     int returnCode = httpHeader.getResponseCode();
     // Only 200, 401 and 500 are read further; any other status, e.g. 404, becomes a
     // PublishException carrying the code.
     if (!(returnCode == HttpURLConnection.HTTP_OK || returnCode == HttpURLConnection.HTTP_UNAUTHORIZED || returnCode == HttpURLConnection.HTTP_INTERNAL_ERROR)){
     	 throw new PublishException(connection, rsdName, String.valueOf(returnCode));
     }
     IDataJSONCoder jsonCoder = new IDataJSONCoder();
     // The body is decoded as JSON for all three accepted codes, before the 401 check.
     IDataCursor temp = jsonCoder.decode(stream).getCursor(); 
     if (returnCode == HttpURLConnection.HTTP_UNAUTHORIZED){
    	 throw new AuthorizationException(connection, rsdName);
     }
     // A 500 with a message is split two ways: "Invalid UUID", which makeRestCall retries, and any
     // other text, treated as an invalid Swagger document. A 500 without a message falls through
     // to the array check.
     if (returnCode == HttpURLConnection.HTTP_INTERNAL_ERROR && IDataUtil.getString(temp, "message") != null){
    	 String msg =  IDataUtil.getString(temp, "message");
    	 if (msg.contains("Invalid UUID")){
    		throw new UUIDException(connection, rsdName, this.apiportalIdentifier);
    	 } else {
    		 throw new InvalidSwaggerException(connection,rsdName);
    	 }
     }
     
     // The response is expected as a JSON array, which the coder exposes under $rootArray; only
     // its first element is read.
     IData[] tempArray = IDataUtil.getIDataArray(temp, "$rootArray");
     if (tempArray == null) {
    	 throw new PublishException(connection, rsdName, String.valueOf(returnCode));
     }
     IData response = tempArray[0];    
     
     // On SUCCEEDED the identifier is the text after the last slash of link, e.g. a/b/c gives c;
     // any other status returns null.
     if ("SUCCEEDED".equals(IDataUtil.getString(response.getCursor(), "status"))){
    	 String link = IDataUtil.getString(response.getCursor(), "link");
    	 identifier =  link.substring(link.lastIndexOf('/') + 1, link.length());
     }
     return identifier;
}


}
