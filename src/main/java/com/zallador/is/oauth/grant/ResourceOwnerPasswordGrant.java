package com.zallador.is.oauth.grant;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;

/**
 * The Resource Owner Password Credentials (i.e. Password) grant type is used when the user trusts
 * the client application and can simply send his/her user name and password to the client.
 */
public class ResourceOwnerPasswordGrant extends OAuthGrant {
	@Override
	public void approve(IDataMap pipe) throws ServiceException {
		// Authentication credentials are sent directly to the client application so there is no need
		// for authorization.
	}

	@Override
	public void getAccessToken(IDataMap pipe) throws ServiceException {
		// Intentionally empty.
	}
}
