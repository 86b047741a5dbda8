package com.wm.app.b2b.server;

import com.wm.util.EncUtil;
import com.wm.util.JournalLogger;
import com.wm.util.ProxySettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * ConnectHandler manages the data pipes setup when using a proxy w/ https
 **/
class ConnectHandler
{
  public static final int CONHND0001 = 1;

  // the input and output pipes
  Pipe input;
  Pipe output;
  boolean debug = false;

  /**
   * Constructor to be used while testing
   */
  public ConnectHandler(Pipe input, Pipe output)
  {
    this.input = input;
    // Both pipes get this handler as parent so a closing pipe can call kill to close the other
    // direction.
    this.output = output;
    input.setParent(this);
    output.setParent(this);
    
    input.start();
    output.start();
    debug = true;
  }

  /**
   * Sets up https data pipes between the client and the requested endpoint and
   * tells the client that the connection is established.
   */
  public ConnectHandler(String endpoint, InputStream in, OutputStream out)
    throws IOException
  {
    JournalLogger.logDebugPlus(6, CONHND0001, 52, endpoint);
    // An endpoint with no port uses 80.
    String portStr = ProxySettings.extractPort(endpoint, "80");
    // connect to the requested endpoint
    Socket s  = new Socket(ProxySettings.extractHost(endpoint), Integer.valueOf(portStr).intValue());
    // Nagle is disabled so small TLS handshake records are relayed without delay.
    s.setTcpNoDelay(true);
    
    // input and outputs are from the vantage point of the end point
    // so client input comes from the servers output and vice versa...
    
    input = new Pipe(this, in, s.getOutputStream());
    output = new Pipe(this, s.getInputStream(), out);

    // notify the client that we have connnected
    out.write(EncUtil.getNetBytes("HTTP/1.0 200 Connection Established\r\n\r\n"));
    
    // The pipes start only after the 200 reply is written, so tunnel bytes cannot reach the client
    // ahead of it.
    input.start();
    output.start();
  } 
  
  public void complete() {   
    try {
      input.join();
      output.join();
    } catch(InterruptedException e) {
      JournalLogger.logDebugPlus(2, 2, 52, e);
    }
    if(debug) {
      System.out.println("\n------------------------------------------\n");
    }
  }

  public void kill(Pipe pipe) throws IOException
  {
    // close the pipe on the other side
    if(pipe != input) {
      input.close();
    } else {
      output.close();
    }
  }
}
