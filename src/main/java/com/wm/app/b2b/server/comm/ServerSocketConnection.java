package com.wm.app.b2b.server.comm;

import com.wm.app.b2b.server.ThreadManager;
import com.wm.io.comm.CommException;
import com.wm.io.comm.ILink;
import com.wm.io.comm.ILinkListener;
import com.wm.util.comm.Connection;

/**
 * This class represents an ILinkListener
 */
public class ServerSocketConnection extends Connection
  implements ILinkListener {
  private static final boolean log = false;
  public ServerSocketConnection(ILink link) {
    super(link);
	// The connection is its own link listener, so a link going down disconnects it.
	setLinkListener(this);
  }
  public void runTarget(Runnable run) {
    // Work runs on ThreadManager threads rather than new threads.
    ThreadManager.runTarget(run);
  }
  
  /*
   * flavors of implementations of methods
   * from interface com.wm.io.comm.ILinkListener
   */

  /**
   * disconnects when the link goes down.
   */
  public void linkDown() {
	disconnect();
  }
  /**
   * Reconnect and error notifications are ignored; only linkDown acts.
   */
  public void linkReconnect() {
  }
  public void linkError(CommException e) {
  }
  public String toString() {
  	return "ServerSocketConnection:"+super.toString();
  }
  
}
