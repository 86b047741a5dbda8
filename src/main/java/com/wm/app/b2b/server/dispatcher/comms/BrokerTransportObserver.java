package com.wm.app.b2b.server.dispatcher.comms;

/**
 * BrokerTransportObserver is notified when the connection to the broker changes.
 *
 */
public interface BrokerTransportObserver {

    /**
     * These codes are not used by update, which takes a boolean. true means the connection was
     * gained.
     */
    public final static int CONNECTION_GAINED = 0;
    public final static int CONNECTION_LOST   = 1;

    /**
     * The connection to the broker has been impacted
     *
     * @param connected -- the connection state
     */
    public void update(boolean connected);
}
