package com.wm.app.b2b.server;

import com.wm.net.HttpFormatException;
import com.wm.net.HttpHeader;
import com.wm.net.HttpInputStream;
import com.wm.resources.HttpMessageBundle;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * The HTTPRequest represents an HTTP 1.1 request.
 *
 */
public class HTTPRequest {
  private HttpHeader request;
  private HttpInputStream input;
  private String requestUrl;
  private boolean bounded;
  private boolean keepalive = true;

  static Object o = new Object();
  /**
   * A new HTTPRequest object is constructed when a request is
   * received on the server.
   *
   * @param is HttpInputStream wrapper for the input stream.
   */
  public HTTPRequest(HttpInputStream is) throws IOException {

    request = new HttpHeader(1);
    input = is;
    is.setRGConnection(InvokeState.isRGConnection());     
    input.setHeader(request);
    request.read(input);

    requestUrl = request.getRequestUrl();

    int reqType = request.getRequestType();
    // Request types 1, 2 and 8 with a non-chunked body are treated as having a length-bounded
    // body.
    if((reqType == 2
        || reqType == 1
        || reqType == 8) && (!request.isChunked()))
    {

      try {
        String contentLength =  request.getFieldValue ("Content-Length");
        // A present but empty Content-Length fails HTTP/1.1 requests with 411; HTTP/1.0 requests
        // are still accepted.
        if ( contentLength != null && contentLength.length ()  == 0) {
       	 	if (request.getVersion().equals("HTTP/1.1")) {
        	   // an empty Content-Length is rejected for HTTP/1.1
        	   throw new HttpFormatException(  
        		  HttpMessageBundle.class,
        		  "15","",HttpURLConnection.HTTP_LENGTH_REQUIRED);
           }
        }
      } catch (NumberFormatException e ) {
        if (request.getVersion().equals("HTTP/1.1")) {
          throw new HttpFormatException(  
              HttpMessageBundle.class,
              "15","",HttpURLConnection.HTTP_LENGTH_REQUIRED);
        }
      }
      // the body of a non-chunked request is bounded by its header
      bounded = true;
    }

    String connection = request.getFieldValue("Connection");
    keepalive = true;

    // Keep-alive is the default; only an explicit "Connection: close", in any case, turns it off.
    if ( connection != null && connection.equalsIgnoreCase("close") ) {
       keepalive = false;
    } 
  }

  public boolean isKeepAlive() {
    return( keepalive );
  }

  public String getRequestUrl() {
    return( requestUrl );
  }

  /**
   * Return headers.
   *
   * @return The HttpHeader associated with this request.
   */
  public HttpHeader getHeader() {
    return( request );
  }

  public void  overwriteReqUrl (String newURL) { requestUrl = newURL; }

  /**
   * Return input.
   *
   * @return The HttpInputStream associated with this request.
   */
  public HttpInputStream getInputStream() {
    return( input );
  }

  /**
   * 
   * Check to see if there is pending request data before sending response. If there is data
   * pending, it is drained.
   * 
   * @throws IOException
   */
  public void drainInput() throws IOException {
    InputStream is = getInputStream();
    // Nothing is read when no bytes are already available, so draining never blocks waiting on a
    // quiet client.
    if (is.available() == 0 ) {
      return;
    }
    // A bounded body is read to end of stream; a chunked body stops at the first read returning 0
    // or less.
    if (bounded && hasMoreData()) {
      byte[] b = new byte[1024];
      while (is.read(b) >= 0);
    } else  if ( getHeader().isChunked()) {
      byte[] b = new byte[1024];
      while ((is.read(b)) > 0);
    }
  }

  public boolean hasMoreData() {
    boolean rc = false;

    try {
      // Any error while checking the stream counts as no more data.
      rc = bounded && input.hasMoreData();
    } catch (Exception e) {
      // ignore
    }

    return rc;
  }

}
