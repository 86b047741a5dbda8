package com.wm.app.b2b.server;

import com.wm.util.Values;

/**
 * A ListenerFactory is responsible for creating a single ServerListener
 * instance from the configuration data provided from the ListenerManager.
 *
 * @see com.wm.app.b2b.server.ServerListenerIf
 * @see com.wm.app.b2b.server.ListenerManager
 */
public interface ListenerFactory {
    /**
     * Creates a listener instance.
     *
     * @param props a Values object containing configuration for a specific
     * listening port
     * @return a single ServerListenerIf object
     * @throws ServerListenerException if an error occurs during object creation
     * @see com.wm.util.Values
     */
    public ServerListenerIf createListener(Values props) throws ServerListenerException;

    /**
     * Returns the unique key representing this factory in the server.
     *
     * @return the String key for this factory
     */
    public String getKey();

    /**
     * Returns the human-friendly name representing this factory.
     *
     * @return the String display name for this factory
     */
    public String getName();

    /**
     * Returns the relative URL that the listener configuration page will
     * reside.
     * @return the String URL for this listener's configuration page
     */
    public String getConfigURL();
} // end ListenerFactory
