package com.wm.app.b2b.server;

import java.io.IOException;

/**
 * Handles the HTTP requests of one URL directive (invoke, rest, soap, ws, wm-message...); the
 * dispatcher picks the handler by the first part of the URL.
 */
public interface HTTPHandler {

    /**
     * Handles the request held by the state and writes the response; returns false when the
     * request is not one this handler takes, so another handler may try it.
     */
    public boolean process(ProtocolState state) throws IOException, AccessException;
}
