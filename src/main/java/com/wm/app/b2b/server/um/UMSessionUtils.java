/*
 * Builds and initialises a UM session from a connection alias, taking the realm string, reconnect
 * attempt limit and SSL settings from the alias.
 */
package com.wm.app.b2b.server.um;

import com.pcbsys.nirvana.client.nReconnectHandler;
import com.pcbsys.nirvana.client.nSession;
import com.pcbsys.nirvana.client.nSessionAttributes;
import com.pcbsys.nirvana.client.nSessionFactory;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;

/**
 * Utility class for creating UMSession instances
 */
public class UMSessionUtils
{
	/** 
	 * @param umConnectionAlias
	 * @param reconnectHandler
	 */
	private static nSession createSession(UMConnectionAlias umConnectionAlias, nReconnectHandler reconnectHandler)
		throws RuntimeException
	{
		String realmDetails = umConnectionAlias.getRnameString();
		// A null or empty realm string fails at once with IllegalArgumentException, outside the
		// wrapping try.
		if (realmDetails == null || realmDetails.length() < 1)
		{
			throw new IllegalArgumentException("realmDetails");
		}
		try
		{
			long reconnect = umConnectionAlias.getTryAgainMaxAttempts();
			nSessionAttributes sessionAttributes = new nSessionAttributes(realmDetails, reconnect);
			umConnectionAlias.setSessionAttributesForSSL(sessionAttributes);
			nSession session = nSessionFactory.create(sessionAttributes);
			// A null handler, as passed by the public overload, skips this step.
			if (reconnectHandler != null)
				session.addReconnectHandler(reconnectHandler);			
			session.init();
			
			return session;
		}
		catch (Exception ex)
		{
			// Any checked or runtime failure during session setup is rethrown wrapped in a
			// RuntimeException.
			throw new RuntimeException(ex);
		}
	}

	public static nSession createSession(UMConnectionAlias umConnectionAlias) throws RuntimeException {
		return createSession(umConnectionAlias, null);
	}

}
