package com.zallador.is.oauth.grant;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;

/**
 * Implement the client_credentials grant type used by OAuth flows.
 */
public class ClientCredentialsGrant extends OAuthGrant {
	/**
	 * This flow has no approval step, so the method intentionally does nothing.
	 */
	@Override
	public void approve(IDataMap pipe) throws ServiceException {
		/*
		 * approve service for client_credentials flow doesn't make sense.
		 * Either the user approves then the flow continues, or not.
		 */
	}

	/**
	 * This method currently issues no token and leaves the pipeline unchanged.
	 */
	@Override
	public void getAccessToken(IDataMap pipe) throws ServiceException {
	}

}
