package com.wm.util.comm;

import com.wm.io.comm.ILinkParameters;

/**
 * The settings a socket link is opened with: the host and port it connects to.
 */
public class LinkParameters implements ILinkParameters {

    private final String _host;
    private final int _port;

    public LinkParameters(String host, int port) {
        this._host = host;
        this._port = port;
    }

    public String getHost() {
        return this._host;
    }

    public int getPort() {
        return this._port;
    }

    public String toString() {
        // Host hostA and port 5555 give "hostA:5555"; neither value is checked.
        return this._host + ":" + this._port;
    }
}
