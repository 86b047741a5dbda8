/*
 * Carries binary-coded IData messages over the request and response streams of one HTTP exchange
 * held in a ProtocolState. receive decodes a message from the request input stream, and send
 * encodes one to the response output stream, both using the coder built in the constructor.
 * isValid turns false on a receive failure or on disconnect, and the listener is told only of the
 * first failure, because later ones find isValid already false.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.driver.comm.b2b.WmLink;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.io.comm.CommException;
import com.wm.io.comm.ILinkListener;
import com.wm.io.comm.ILinkParameters;
import com.wm.io.comm.IMessage;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.text.UUID;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Properties;

// WmLink over HTTP
public class ServerHTTPLink implements WmLink {

  static final boolean log = false;

  protected ILinkListener linkListener;

  protected ProtocolState state;

  private String id;

  protected boolean isValid = true;

  protected boolean isSecure = false;

  IDataBinCoder coder;

  public ServerHTTPLink(ProtocolState state) throws CommException {
    try {
      // Prefixing a freshly generated UUID gives each link its own id, returned by getId.
      this.id = "http:" + UUID.generate();
      this.state = state;
      this.coder = new IDataBinCoder(new ServerReferenceManager());
    } catch (Exception ex) {
      isValid = false;
      if (linkListener != null)
        linkListener.linkDown();
      throw new CommException(ex);
    }
  }

  public void send(WmMessage msg) throws CommException {
    try {
      coder.encode(state.gResponse.getOutputStream(), msg.getIData());
    } catch (Exception ex) {
      throw new CommException(ex);
    }
  }

  public void send(String uuid, String cmd, Properties prop, IData data)
      throws CommException {
    // Builds a message from the arguments and sends it through the encoding path above.
    WmMessage requestMsg = WmMessage.createMessage(uuid, // id
        cmd, // cmd
        null, // headers
        data, // data
        3, // type
        prop);

    send(requestMsg);
  }

  public ILinkParameters getLinkInfo() {
    return null;
  }

  public IMessage receive(boolean poll) throws CommException {

    WmMessage requestMsg = null;
    try {
      InputStream ins = state.gRequest.getInputStream();
      requestMsg = WmMessage.createMessage(coder.decode(ins));
      // A null decode result is turned into an exception so that it reaches the generic catch
      // below and is reported as a link error.
      if (requestMsg == null)
        throw new NullPointerException();
      return requestMsg;
    } catch (IOException ioe) { // connection closed
      if (linkListener != null && isValid)
        linkListener.linkDown();
      isValid = false;
      CommException e = new CommException(ioe);
      throw e;
    } catch (Exception ex) {
      CommException e = new CommException(ex);
      if (linkListener != null && isValid)
        linkListener.linkError(e);
      isValid = false;
      throw e;
    }
  }

  public void disconnect() {
    try {
      // Closes the socket of the current invocation; any exception is swallowed, so disconnect
      // never throws.
      Socket socket = state.gInvokeState.getSocket();
      if (socket != null)
        socket.close();
      isValid = false;
      JournalLogger.logDebug(104,
          80, "ServerHTTPLink", null);
    } catch (Exception e) {
    }
  }

  public void setLinkListener(ILinkListener cl) {
    this.linkListener = cl;
  }

  public boolean isValid() {
    return isValid;
  }

  public String getId() {
    return id;
  }

  public String getSessionId() {
    return state.getPresentedSsnID();
  }
}
