package com.wm.app.b2b.server;

import com.wm.driver.comm.b2b.WmMessage;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.lifecycle.LifecycleEvent;
import com.wm.util.lifecycle.LifecycleListener;

import java.net.HttpURLConnection;

/**
 * The HTTPMessageLifecycleListener listens for life cycle events regarding the
 * processing of a request and writes the error response accordingly. 
 */

public class HTTPMessageLifecycleListener implements LifecycleListener {
    

  /** requesting state */
  private ProtocolState state;
  
  /** server link */
  private ServerHTTPLink link;
  
  /** requesting message */
  private WmMessage requestMsg;

    
  /**
   * Constructor - HTTPMessageLifecycleListener Stores the associated protocol state.
   *
   * @param state ProtocolState object
   * @param link Current server link
   * @param requestMsg WmMessage object
   */
  protected HTTPMessageLifecycleListener(ProtocolState state, ServerHTTPLink link, WmMessage requestMsg) {
    this.state = state;
    this.link = link;
    this.requestMsg = requestMsg;
  }


  /**
   * Update - Implements the LifecycleListener interface
   * Responds to various errors and writes the appropriate response.
   *
   * @param e LifecycleEvent
   */
  public void update(LifecycleEvent e) {

    // Only event type 2 writes a reply; types 1 and 3 just log and others are ignored.
    if(e.getEventType() == 1) {
      JournalLogger.logDebugPlus(5,142);
      JournalLogger.logDebugPlus(0,142);
    }
    else if(e.getEventType() == 2) {
      JournalLogger.logDebugPlus(6,142);
      try {
        writeMessage(e.getMessage());
      } catch (Exception ex) {
        JournalLogger.logDebugPlus(9998,142,ex);
      }
    }
    else if(e.getEventType() == 3) {
      JournalLogger.logDebugPlus(17,142);
      JournalLogger.logDebugPlus(0,142);
    }
  }
 
  
  /**
   * Write Message - Writes out the error message to the client.
   *
   * @param message String
   */
  protected void writeMessage(String message)
    throws Exception {
    
    JournalLogger.logDebugPlus(14,142);
  
  
    // Sets the status to 500 in the response header; the error detail travels in the correlated
    // reply message body.
    state.gRespHdr.setResponse(HttpURLConnection.HTTP_INTERNAL_ERROR,
                              HTTPMessages.getClientMessage(HTTPMessages.SERVICE_ERROR));
    
    Values out = new Values();
    // The message is placed under $errorDump so the client can find the failure text in the reply
    // data.
    out.put("$errorDump",message);
    WmMessage replyMsg = WmMessage.createCorelatedMessage(requestMsg,out);
    
    link.send(replyMsg);
    // Ends the request loop so the connection is not reused after an error reply.
    state.setLoop(false);
  }
}
