package com.wm.app.b2b.server;

import com.wm.net.HttpHeader;
import com.wm.net.HttpOutputStream;
import com.wm.util.ByteOutputBuffer;
import com.wm.util.text.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.axis2.transport.OutTransportInfo;

/**
 * The HTTPResponse represents an HTTP 1.1 response.
 *
 */
public class HTTPResponse implements OutTransportInfo {
  private static final int CHUNK_SIZE = 8 * 1024; // send up to 8K per chunk

  private String requestVersion;
  private HttpHeader response;
  private HttpOutputStream output;
  private ByteOutputBuffer responseBytes;
  private InputStream responseStream;
  private int responseLength;
  private IBuffer ibuffer = null;
  private boolean useHeader = true;
  private boolean useContent = true;


  /**
   * Construct an HTTPResponse instance
   */
  public HTTPResponse() {
    this(null);
  }


  /**
   * Construct an HTTPResponse instance with the
   * specified output stream.
   *
   * @param output HttpOutputStream object to be associated with this response.
   */
  public HTTPResponse( HttpOutputStream output ) {

    response = new HttpHeader(2);
    response.setHttpVersion( 1 );
    this.output = output;
    if (output != null) {
      output.setHeader(response);
    }
    responseBytes = null;
    responseStream = null;
    responseLength = 0;
  }


  /**
   * Set the HTTP version to be used for this response. By using
   * the HTTP version in the original request we can make sure
   * that HTTP 1.0 utilities are not confused by a 1.1 response
   *
   * @param version String representation for the HTTP version in the response
   */
  public void setRequestVersion( String version ) {
    requestVersion = version;
    setHeaderHttpVersion(version);
  }

  private void setHeaderHttpVersion(String version) {
    // Versions other than HTTP/1.0 and 1.1 leave the header at the default 1.1 set by the
    // constructor.
    if ( "HTTP/1.1".equals(version) ) {
      response.setHttpVersion(1);
    } else if ( "HTTP/1.0".equals(version) ) {
      response.setHttpVersion(0);
    }
  }

  /**
   * Return the header of the response to the requester
   */
  public HttpHeader getHeader() {
    return response ;
  }

  /**
   * Instruct response to send an HTTP header or not
   *
   * @param useHeader True to send header, false if not.
   */
  public void setUseHeader(boolean useHeader) {
    this.useHeader = useHeader;
  }

  /**
   * Instruct response to send HTTP content or not
   *
   * @param useContent True to send content, false if not.
   */
  public void setUseContent(boolean useContent) {
    this.useContent = useContent;
  }


  /**
   * Writes the specified bytes to the response buffer.
   *
   * @param   b   the bytes.
   * @exception IOException  if an I/O error occurs.
   */
  public void write(byte[] b) throws IOException {
    if( responseBytes == null ) {
      responseBytes = new ByteOutputBuffer();
      responseStream = null;
      responseLength = 0;
    }

    responseBytes.write(b);
  }

  /**
   * Writes <code>len</code> bytes from the specified byte array
   * starting at offset <code>pos</code> to the response buffer.
   *
   * @param     b     the data.
   * @param     pos   the start offset in the data.
   * @param     len   the number of bytes to write.
   * @exception IOException  if an I/O error occurs.
   */
  public void write(byte[] b , int pos, int len) throws IOException {
    if( responseBytes == null ) {
      responseBytes = new ByteOutputBuffer();
      responseStream = null;
      responseLength = 0;
    }

    responseBytes.write(b,pos,len);
  }


  /**
   * Gets the output stream associated with this response.
   *
   * @return The OutputStream to be used to write data.
   */
  public OutputStream getOutputStream() {
    // For chunked responses, buffered bytes are discarded and callers write straight to the
    // connection.
    if(response.isChunked()) {
      if(responseBytes != null) {
        try {
          responseBytes.close();
        } catch(IOException e) {  
        }
        responseBytes = null;
      }
      return(output);
    }

    if( responseBytes == null ) {
      responseBytes = new ByteOutputBuffer();
      responseStream = null;
      responseLength = 0;
    }

    return( responseBytes);
  }


  /**
   * Sets the IBuffer used for output; its output stream becomes the
   * output of this response.
   *
   * @param ibuf IBuffer to use for output.
   */
  public void setIBuffer(IBuffer ibuf) throws IOException {
    this.ibuffer = ibuf;
    // From here on, send() writes to the buffer's stream instead of the original connection
    // stream.
    this.output = this.ibuffer.getOutputStream();
  }

  /**
   * Specifies that the response is by stream.
   *
   * @param stream The stream for the response.
   * @param length The number of bytes to send.
   */
  public void setOutputByStream( InputStream stream, int length ) {
    responseStream = stream;
    responseLength = length;
    responseBytes = null;

    // if request is over HTTP 1.1 the response is sent chunked
    if(requestVersion != null && requestVersion.equals( "HTTP/1.1" )) {
      response.setField( "Transfer-Encoding", "chunked" );
      response.clearField("Content-Length" );
    }
  }

  /**
   * Returns the number of bytes for the response.
   *
   * @return The number of bytes in the response.
   */
  public int getOutputSize() {
    // Size precedence follows writeOutput: buffered bytes, then the IBuffer, then the declared
    // stream length.
    if(responseBytes != null) {
      return(responseBytes.size());
    } else if(ibuffer != null) {
      return(ibuffer.getContentLength());
    } else {
      return(responseLength);
    }
  }

  /**
   * Write the response.
   *
   * @throws IOException
   */
  public void writeOutput() throws IOException {
    if(responseBytes != null) {
      responseBytes.writeToStream(output);
    } else if(responseStream != null) {
      byte[] data = new byte[CHUNK_SIZE];
      int read;
      int toWrite = responseLength;

      // Copies at most 8K per read until the declared length is sent or the stream ends early; a
      // stream longer than responseLength is cut off. E.g. a length of 20000 takes reads of 8192,
      // 8192 and 3616.
      while( toWrite > 0 ) {
        read = responseStream.read(data,0,CHUNK_SIZE);
        if( read < 0 ) {
          break;
        }
        if( read > 0 ) {
          output.write(data,0,read);
          toWrite -= read;
        }
      }

      responseStream.close();
    } else if(ibuffer != null) {
      ibuffer.flush(true);
    }
  }


  /**
   * Send an HTTP response.
   *
   * @throws IOException
   */
  public void send() throws IOException {
    if ( useHeader ) {
      // check transfer encoding, no need to set the content-length then.
      //
      if ( !response.isChunked() && ( useContent || Strings.isEmpty( response.getFieldValue("Content-Length") )) ) {
        response.setField( "Content-Length", Integer.toString( getOutputSize() )) ;
      }
      response.write( output );
    }
    if ( useContent ) {
      writeOutput();
    }
    // Flushes even when neither header nor content was written.
    output.flush( true );
  }

  /**
   * Set the HTTP Content-Type of the response.
   * this is used by Axis2 transport code
   * @param contentType
   */
  public void setContentType(String contentType) {
    response.setField("Content-Type", contentType);
  }
 
}
