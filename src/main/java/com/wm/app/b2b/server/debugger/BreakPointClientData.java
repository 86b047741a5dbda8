package com.wm.app.b2b.server.debugger;

/**
 * Where the debugging client listens for the debugger's stops: its host and port.
 */
public class BreakPointClientData {

    private final String hostName;
    private final int port;

    /**
     * Both values are stored as given, with no check on the host name or the port range.
     */
    public BreakPointClientData(String hostName, int port) {
        this.hostName = hostName;
        this.port = port;
    }

    public String getHostName() { return hostName; }
    public int getPort() { return port; }
}
