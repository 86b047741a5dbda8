package com.wm.app.b2b.server.auth.jaas;

import com.zallador.security.jaas.login.SagCredentials;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.util.MediatorHelper;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSDServiceName;
import com.wm.net.HttpHeader;
import com.wm.util.JournalLogger;

import javax.security.auth.login.LoginException;

/** 
 * DefaultLoginModule :
 * 		This is a basic login module used for authentication. 
 *
 */

public class DefaultLoginModule extends AbstractLoginModule {
	

	
	public boolean commit()
		throws LoginException {
		if(userId!=null)
		{
		    // The credentials are read from the shared state under this key and must be present,
		    // or the cast result is dereferenced as null.
		    SagCredentials sagCreds = (SagCredentials)sharedState.get("com.zallador.security.jaas.sagcredentials");
		    if(sagCreds.getDomainName()!=null)
		    	sagCreds.setDomainName(null);
		    sagCreds.setUserName(userId);
			return super.commit();
		}
		else
			return false;
	}

	/**
	 * Authenticate a mediator request as the 'Default' user when no web
	 * service descriptor exists for the requested URL and no earlier login
	 * module succeeded.
	 * 
	 * @return true, if the user can be authenticated, otherwise, false.
	 */
	public boolean authenticate(SagCredentials userCreds)
		throws LoginException {
		
		
		// Steps aside when the basic or SAML login module already succeeded.
		if (!continueWithAuthentication(new String[]{
				BasicLoginModule.IS_BASIC_LM_SUCCESS,
				"IS_SamlOSGiLoginModule_Success"})) {
			return false;
		}
		
		
		if (userCreds instanceof ISCredentials) {
			
			
			HttpHeader header = ((ISCredentials) userCreds).getRequestHeader();
			if(header==null)
				return false;
			
			String url = header.getRequestUrl();
			if (url == null)
				return false;

			// Only mediator URLs qualify for the Default user.
			if (!MediatorHelper.isMediatorDirective(url))
				return false;

			WSDServiceName wsdSvcName = new WSDServiceName(url);

			NSWSDescriptor wsd = Namespace
					.getWebServiceDescriptor(wsdSvcName.getWsdNSName());

			// No web service descriptor means the request is mediated, so it runs as "Default".
			if (wsd == null) {
				userId = "Default";
				JournalLogger.log(28, 12, 6);
				return true;
			} else {
				// WSD found, return authentication failure
				// as this is no WS Mediation
				userId = null;
				JournalLogger.logDebugPlus(4, 52, 12);
				return false;
			}
		}
		
	
		return false;
		
		

	}

}
