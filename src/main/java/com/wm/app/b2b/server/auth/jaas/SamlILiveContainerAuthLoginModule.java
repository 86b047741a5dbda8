/*
 * Turns a SAML assertion carried in IS credentials into a security token during authenticate and
 * registers the user through ILiveContainerUserManager during commit. The token travels between
 * the two phases in JAAS shared state under "SagSecurityToken", so commit only adds a user when
 * some module has put a token there earlier in the same login. On acceptance, authenticate records
 * a success flag in shared state.
 */
package com.wm.app.b2b.server.auth.jaas;

import com.zallador.security.identity.SagSecurityToken;
import com.zallador.security.jaas.login.SagCredentials;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.auth.saml.SAMLOSGiManager;
import com.wm.app.b2b.server.ilive.ILiveContainerUserManager;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import javax.security.auth.login.LoginException;

public class SamlILiveContainerAuthLoginModule extends AbstractLoginModule {

    /**
     * Shared-state key set to "true" once authenticate accepts a token with both a tenant ID and a
     * user name.
     */
    protected static final String IS_SAML_ILIVE_CONTAINER_AUTH_LM_SUCCESS = "IS_SamlILiveContainerAuthLoginModule_Success";

    /**
     * This method adds the user to WM and it will be called by JAAS subsystem during login attempt
     * using this login module.
     * @return true if user is added by this LoginModule successfully and false otherwise
     */
   @Override
    public boolean commit() throws LoginException {

        // The token is read from shared state rather than a field, so it may have been placed by
        // this module's authenticate or by another module sharing the state; with no token, commit
        // returns false.
        SagSecurityToken token = (SagSecurityToken) super.sharedState.get("SagSecurityToken");
        if ( token != null ) {
            User user = ILiveContainerUserManager.addUser(token);
            if ( user != null ) {
                // The name of the created user replaces the shared SagCredentials user name, so
                // later steps of the login see the registered name.
                this.userId = user.getName();
                SagCredentials sagCreds =
                    (SagCredentials) super.sharedState.get("com.zallador.security.jaas.sagcredentials");
                sagCreds.setUserName(this.userId);
                return super.commit();
            }
        }
        return false;
    }

    protected boolean authenticate(SagCredentials userCreds) throws LoginException {
        boolean retVal = false;
        
        // The basic login module's success key is passed to continueWithAuthentication, and a
        // false result ends authentication before any assertion is parsed.
        if(!continueWithAuthentication(new String[]{"IS_BasicLoginModule_Success"})) {
            return false;
          }
        
        String userName = null;
        String tenantId = null;
        
        // Only ISCredentials expose an assertion; any other credential type leaves tenantId and
        // userName null and yields false.
        if (userCreds instanceof ISCredentials) {
            String samlAssertion = (String) ((ISCredentials)userCreds).getSamlAssertion();
            if (samlAssertion != null) {
                try {
                    SAMLOSGiManager manager = SAMLOSGiManager.instance();
                    String assertion = samlAssertion;
                    
                    SagSecurityToken token = manager.getSagSecurityToken(assertion);
                    // The token is stored before the tenant and user checks, so it sits in shared
                    // state even when this method ends up returning false.
                    super.sharedState.put("SagSecurityToken", token);
                    tenantId = SamlILiveAuthUtil.getTenantID(token);
                    userName = SamlILiveAuthUtil.getUserPrincipalName(token);
                }
                catch (Exception e) {
                    // A parse failure aborts the login with LoginException instead of returning
                    // false.
                    this.userId = null;
                    JournalLogger.logError(12, 12, this.userId, e);
                    if (JournalLogger.isLogEnabled(12, 6)) {
                        e.printStackTrace();
                        Server.logError(e);
                    }
                    throw new LoginException(e.getLocalizedMessage());
                }
            }
        }
        // Both values must be non-empty for the module to accept the login.
        if ( !Strings.isEmpty(tenantId) && !Strings.isEmpty(userName) ) {
            retVal = true;
            JournalLogger.log(9, 12, 6, userName);
            super.sharedState.put(IS_SAML_ILIVE_CONTAINER_AUTH_LM_SUCCESS, "true");
        }
        return retVal;
    }
}
