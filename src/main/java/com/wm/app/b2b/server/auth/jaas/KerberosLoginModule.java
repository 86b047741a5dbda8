package com.wm.app.b2b.server.auth.jaas;

import com.zallador.security.jaas.login.SagCredentials;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.auth.KerberosValidator;
import com.wm.util.JournalLogger;

import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.LoginException;

/** 
 * KerberosLoginModule :
 * 		This is a basic login module used for authentication. 
 *
 */

public class KerberosLoginModule extends AbstractLoginModule {

	boolean parseKerberosPrincipal = false; 
	boolean useISKerberosPrincipal = false;


	/**
	 * Validate the Kerberos ticket and store the resolved principal for further authentication.
	 * Precondition: Kerberos ticket information is set.
	 * 
	 * Postcondition: if validation succeeds, the KerberosPrincipal is put into the
	 * shared state as "is.kerberos.principal".
	 * 
	 * @return true, if the ticket resolves to a principal, otherwise, false.
	 */
	public boolean authenticate(SagCredentials userCreds) throws LoginException {

		String username = userCreds.getUserName();
		if (null == username || username.length() == 0)
                   return false;

		
		// Only credentials whose user name is exactly "negotiate" carry a Kerberos ticket for this
		// module.
		if(!"negotiate".equals(username))
			return false;
		
		if( !(userCreds instanceof ISCredentials) )
			return false;
		
		ISCredentials isCreds = (ISCredentials)userCreds;
		byte[] ticket = isCreds.getKerberosTicket();
		if(ticket==null)
			return false;
		
		
		KerberosPrincipal principal = null;
		try {
			// The validator receives the shared state and may read or add entries there.
			principal = KerberosValidator.instance().validate(ticket, isCreds.getKerberosSettings(), sharedState);
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any validation failure ends the login with the cause's message rather than a false
			// result.
			throw new LoginException(ex.getMessage());
		}
		
		JournalLogger.log(9999, 12, "*** Kerberos ticket resolved to principal : " + (principal==null?"NULL":principal.getName()));
		
		if(principal !=null){
			// KerberosPrincipalMapper reads the principal under this key.
			sharedState.put("is.kerberos.principal", principal);
			return true;
		}
		
		return false;
	}

        @Override
        public void initConfiguration() {
                // Only "true" or "false", in any case, change the flag; other values keep its
                // current setting.
                String parseFlag = (String) options.get("parse_kerberos_principal");
                if ("false".equalsIgnoreCase(parseFlag)) {
                        parseKerberosPrincipal = false;
                } else if ("true".equalsIgnoreCase(parseFlag)) {
                        parseKerberosPrincipal = true;
                }
        }

        public static void log(String msg) {
                JournalLogger.log(9999, 12, 5, msg);
        }
	

}
