package com.wm.app.b2b.server;

import com.wm.data.IData;

/**
 * What a service can learn about the protocol that carried its request (HTTP, FTP, messaging),
 * kept in the InvokeState of the thread that runs it.
 */
public interface ProtocolInfoIf {

    /**
     * The named property of the request (a header, "Req_Header", "transport"...), or null.
     */
    public Object getProtocolProperty(String name);

    /**
     * Sets a property of the response; returns false when the protocol does not allow it.
     */
    public boolean setProtocolProperty(String name, String value);

    /**
     * The names of the request properties, or null when there are none.
     */
    public String[] getProtocolPropertyList();

    /**
     * The properties set for the response, or null.
     */
    public IData getResponseProtocolProperties();
}
