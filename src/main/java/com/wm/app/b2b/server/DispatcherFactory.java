/*
 * Picks the Dispatch subclass for an accepted socket by listener type; only reverse-invoke gets
 * the socket pool.
 */
package com.wm.app.b2b.server;

import com.wm.net.socket.pool.SocketPoolManager;
import com.wm.util.Values;

import java.net.Socket;

/**
 * Creates dispatch classes based on listener type.
 */
public class DispatcherFactory {
    private static final String REVINVOKE_LISTENER = "revinvoke";

    public static final String REGULAR_INTERNAL_LISTENER = "regularinternal";

    public static Dispatch create(Socket socket,
				  String key,
				  String listenerType,
				  Values context,
				  SocketPoolManager socketPool) {
	Dispatch d = null;
	try {
	    if(listenerType.equals(REVINVOKE_LISTENER))
		d = new HTTPRevInvokeDispatch(socket, key, context,socketPool);
	    else if(listenerType.equals(REGULAR_INTERNAL_LISTENER))
		d = new HTTPDispatch(socket, key, context) {
			// Unlike the base version, this leaves gLoop set, so the request loop keeps reading
			// from this socket; only forceConnectionClose ends it.
			protected void requestConnectionClose()
			{
				addConnectionCloseHeader();
			}
		};
	    else
		d = new HTTPDispatch(socket, key, context);
	} catch (Exception e) {
	}
	// Null if a constructor threw, since the exception is swallowed.
	return d;
    }
}
