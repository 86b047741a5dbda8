package com.wm.app.b2b.client;

/**
 * What the client contexts share: whether they follow redirects from the server and whether
 * they are connected.
 */
public abstract class BaseContext {

    protected boolean allowRedir = true;
    protected volatile boolean connected;

    /** Whether the context follows an HTTP redirect to another server. */
    public void setAllowRedir(boolean allow) {
        allowRedir = allow;
    }

    public boolean isAllowRedir() {
        return allowRedir;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Ends the connection; a context that is not connected is left as it is. */
    public void disconnect() {
        connected = false;
    }
}
