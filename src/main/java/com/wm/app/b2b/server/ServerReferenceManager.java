/*
 * Stores and looks up references in the invoking thread's IS session. The session is captured once
 * from InvokeState when the object is built, so put and get both act on that session; either one
 * throws a localized IOException if no session was current then.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.resources.ServerExceptionBundle;
import com.wm.util.LocalizedIOException;
import com.wm.util.coder.ReferenceManager;

import java.io.IOException;

/**
 * <code>ServerReferenceManager</code> implements the {@link ReferenceManager} interface
 * and stores references in the current IS session.
 */
public class ServerReferenceManager implements ReferenceManager {

	
	/**
	 * Set only in the constructor, so later session changes on the thread are not seen; null means
	 * every call fails.
	 */
	Session session;

	public ServerReferenceManager() {
		session = InvokeState.getCurrentSession();
	}

	/**
	 * @see com.wm.util.coder.ReferenceManager#put
	 */
	@Override
	public void put(String key, Object val) throws IOException {
		if(session != null) {
			session.putClean(key, val);
		} else {
			throw new LocalizedIOException(ServerExceptionBundle.class,ServerExceptionBundle.CANNOT_GET_SESSION,"");
		}
	}

	/**
	 * @see com.wm.util.coder.ReferenceManager#get
	 */
	@Override
	public Object get(String key) throws IOException {
		// Returns whatever the session holds for the key, including null.
		if(session != null) {
			return session.get(key);
		} else {
			throw new LocalizedIOException(ServerExceptionBundle.class,ServerExceptionBundle.CANNOT_GET_SESSION,"");
		}
	}
	
}
