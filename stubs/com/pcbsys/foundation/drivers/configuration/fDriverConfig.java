package com.pcbsys.foundation.drivers.configuration;

/**
 * Stand-in for the messaging foundation library's fDriverConfig: one network interface of a
 * messaging server, as read from its adapter file by fStreamHelper.
 */
public class fDriverConfig {

    private final String protocol;
    private final String name;
    private final String adapter;
    private final int port;
    private final boolean allowClientConnections;

    public fDriverConfig(String protocol, String name, String adapter, int port, boolean allowClientConnections) {
        this.protocol = protocol;
        this.name = name;
        this.adapter = adapter;
        this.port = port;
        this.allowClientConnections = allowClientConnections;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getName() {
        return name;
    }

    public String getAdapter() {
        return adapter;
    }

    public int getPort() {
        return port;
    }

    public boolean isAllowClientConnections() {
        return allowClientConnections;
    }
}
