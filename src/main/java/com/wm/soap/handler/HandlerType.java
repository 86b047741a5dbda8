package com.wm.soap.handler;

/**
 * The kinds of SOAP message handlers: handlers written as services of the server, and standard
 * JAX-RPC handlers.
 */
public enum HandlerType {
    /**
     * Reordering these constants changes their ordinal() values and their natural order.
     */
    SERVICE_HANDLER,
    JAXRPC_HANDLER
}
