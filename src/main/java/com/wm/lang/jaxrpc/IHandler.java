package com.wm.lang.jaxrpc;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.HandlerInfo;

/**
 * A handler of a web service descriptor's handler chain, run on the request, the response and
 * faults; it answers false to stop the chain.
 */
public interface IHandler
{
    /**
     * The registry calls this at registration, and only when handler information is given.
     */
    public void init(HandlerInfo info);

    /** The SOAP headers the handler processes. */
    public QName[] getHeaders();

    /**
     * Returning false stops the chain. The context's type is left open as Object.
     */
    public boolean handleRequest(Object context);

    public boolean handleResponse(Object context);

    public boolean handleFault(Object context);

    public void destroy();
}
