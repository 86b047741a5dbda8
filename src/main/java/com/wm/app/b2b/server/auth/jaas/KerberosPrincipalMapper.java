package com.wm.app.b2b.server.auth.jaas;

import com.zallador.security.jaas.login.SagCredentials;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.util.JournalLogger;

import java.security.Principal;
import java.util.Map;

import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.LoginException;

/** 
 * KerberosPrincipalMapper :
 * 		This is a basic login module used for authentication. 
 *
 */

public class KerberosPrincipalMapper extends AbstractLoginModule {

	protected static final String IS_BASIC_LM_SUCCESS = "IS_BasicLoginModule_Success";        
	boolean parseKerberosPrincipal = false; 
	boolean useISKerberosPrincipal = false;
	 
	
	/**
	 * Map a Kerberos Principal to a server user.
	 * 
	 * Precondition: a KerberosPrincipal is in the shared state as "is.kerberos.principal"
	 * or in the header fields of the credentials.
	 * 
	 * Postcondition: the principal's (optionally parsed) name is set as the
	 * credentials' user name; if it matches a server user, that user's name
	 * becomes the user id.
	 * 
	 * @return true, if a Kerberos principal was found, otherwise, false.
	 */
	public boolean authenticate(SagCredentials userCreds) throws LoginException {
		
		KerberosPrincipal krbPrincipal = null;
		Object obj = sharedState.get("is.kerberos.principal");
		// The shared state set by KerberosLoginModule wins over the header fields.
		if( obj!=null && obj instanceof KerberosPrincipal ){
			krbPrincipal = (KerberosPrincipal)obj;
			log("KerberosPrincipalMapper.authenticate(), IS krbPrincipal is not null and Name= " + krbPrincipal.getName());
		}
		else {
			// otherwise take the Kerberos principal from the header fields
			Map headers = userCreds.getHeaderFields();
			if(headers != null){
				Principal prin = (Principal)headers.get("sin.jaas.binary.security.token.principal");
				if(prin != null && prin instanceof KerberosPrincipal){
					krbPrincipal = (KerberosPrincipal)prin;
					log("KerberosPrincipalMapper.authenticate(), sin.jaas krbPrincipal is not null and Name= " + krbPrincipal.getName());
				}
			}
		}
		if( krbPrincipal ==null ){
			return false;
		}
		String username = krbPrincipal.getName();
		
		String realmName = null;
		String userStr=null;

                if(parseKerberosPrincipal){
			// parse username and realmName from userStr
			int index = username.indexOf('@');
			if(index > 0){
				userStr = username;
	                	username = userStr.substring(0, index);
				realmName = userStr.substring(index + 1);
			}
			log("KerberosPrincipalMapper.authenticate(), parsed username= " + username + "; realmName="+realmName);
                } // if parseKerberosPrincipal

		// add username as the ISUser Principal
		userCreds.setUserName(username);
		
		// resolve "registered" server user from (already) pulled in username
                User user = UserManager.getUser(username);
                if (user != null) {
			// userId stays null when no server user matches, so commit then returns false although
			// this method returns true.
			userId = user.getName();
			log("KerberosPrincipalMapper.authenticate(), resolved to userId= "+userId);
			
			// check if delegation credential has been renewed
			// and update the server user if needed
			if(sharedState.get("is.kerberos.delegation.cred")!=null){
				JournalLogger.log(59, 12, 5, username);

				user.setProperty("kerberosDelegatedCredential", sharedState.get("is.kerberos.delegation.cred"));
			}
		}
		else {
			log("KerberosPrincipalMapper.authenticate(), cannot resolve username= "+username);
		}

		// True whenever a principal was found, whether or not it mapped to a server user.
		return true;

	}
	

	@Override
	public void initConfiguration() {
		String parseFlag = (String) options.get("parse_kerberos_principal");
		if ("false".equalsIgnoreCase(parseFlag)) {
			parseKerberosPrincipal = false;
		} else if ("true".equalsIgnoreCase(parseFlag)) {
			parseKerberosPrincipal = true;
		}
	}
	
	private void log(String msg){
		JournalLogger.log(9999, 12, 5, msg);
	}	

}
