package com.wm.app.b2b.server;

import com.wm.util.JournalLogger;
import com.wm.util.lifecycle.LifecycleEvent;
import com.wm.util.lifecycle.LifecycleListener;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * The HTTPLifecycleListener listens for life cycle events regarding the
 * processing of a request and writes the error response accordingly.
 */

public class HTTPLifecycleListener implements LifecycleListener {

  /**
   * requesting state
   */
  private ProtocolState state = null;

  /**
   * Constructor - HTTPLifecycleListener Stores the associated protocol state.
   * 
   * @param state
   *          ProtocolState object
   */
  protected HTTPLifecycleListener(ProtocolState state) {
    this.state = state;
  }

  /**
   * Update - Implements the LifecycleListener interface Responds to various
   * errors and writes the appropriate response.
   * 
   * @param e
   *          LifecycleEvent
   */
  public void update(LifecycleEvent e) {
    // Event types other than 1, 2 and 3 are ignored; only type 2 writes a response to the client.
    if (e.getEventType() == 1) {
      JournalLogger.logDebugPlus(5, 142);
      JournalLogger.logDebugPlus(0, 142);
    } else if (e.getEventType() == 2) {
      JournalLogger.logDebugPlus(6, 142);
      try {
        writeMessage(e.getMessage());
      } catch (IOException ex) {
        // A failed error write is only logged, so update() never throws back into the lifecycle
        // manager.
        JournalLogger.logDebugPlus(9998, 142,
            ex);
      }
    } else if (e.getEventType() == 3) {
      JournalLogger.logDebugPlus(17, 142);
      JournalLogger.logDebugPlus(0, 142);
    }
  }

  /**
   * Write Message - Writes out an error response to the client.
   * 
   * @param message
   *          String
   */
  protected void writeMessage(String message) throws IOException {
    JournalLogger.logDebugPlus(13, 142);

    // The 500 status is set before send() so the header written by send() carries it.
    state.setResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, HTTPMessages
        .getClientMessage(HTTPMessages.SERVICE_ERROR));

    state.gResponse.send();
    // Stops the request loop so no further requests are read on this connection after the error
    // response.
    state.setLoop(false);
  }
}
