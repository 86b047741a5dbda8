package com.wm.app.b2b.server.auth.jaas;

import com.zallador.security.identity.SagSecurityToken;
import com.zallador.security.jaas.login.SagCredentials;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.auth.saml.SAMLOSGiManager;
import com.wm.util.JournalLogger;

import javax.security.auth.login.LoginException;

/**
 * A JAAS LoginModule to authenticate user based on SAML Assertion and 
 * add user in the case where the SSO solution is setup in delegated credential mode.
 *  
 */
public class SamlILiveDelegatedAuthLoginModule extends AbstractLoginModule {

    /**
     * Delegated variant: it reuses a token already in shared state, or parses the assertion from
     * ISCredentials. Commit adds the user from that token.
     */
    protected static final String IS_SAML_ILIVE_DELEGATED_AUTH_LM_SUCCESS = "IS_SamlILiveDelegatedAuthLoginModule_Success";
    
    /**
     * This method adds the user to WM and it will be called by JAAS subsystem during login attempt
     * using this login module.
     * @return true if user is added by this LoginModule successfully and false otherwise
     */
   @Override
    public boolean commit() throws LoginException {
        
        SagSecurityToken token = (SagSecurityToken) super.sharedState.get("SagSecurityToken");
        if ( token != null ) {
            User user = SamlILiveAuthUtil.addUser(token);
            if ( user != null ) {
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
        
        if(!continueWithAuthentication(new String[]{"IS_BasicLoginModule_Success"})) {
            return false;
          }
        
        // A token already placed in shared state under this key, for example by the container
        // module, is reused. Parsing happens only when none is present.
        SagSecurityToken token = (SagSecurityToken) super.sharedState.get("SagSecurityToken");
        if ( token == null  && userCreds instanceof ISCredentials ) {
            String samlAssertion = (String) ((ISCredentials)userCreds).getSamlAssertion();
            if (samlAssertion != null) {
                try {
                    SAMLOSGiManager manager = SAMLOSGiManager.instance();
                    token = manager.getSagSecurityToken(samlAssertion);
                    super.sharedState.put("SagSecurityToken", token);
                }
                catch (Exception e) {
                    this.userId = null;
                    JournalLogger.logError(12, 12, this.userId, e);
                    throw new LoginException(e.getLocalizedMessage());
                }
            }
        }
        
        // With no token, both helpers return null, so authentication returns false.
        String tenantID = SamlILiveAuthUtil.getTenantID(token);
        String userName = SamlILiveAuthUtil.getUserPrincipalName(token);
        
        if ( tenantID != null && !tenantID.isEmpty() ) {
                // Only a null principal name is rejected. An empty name passes here, unlike the
                // container module.
                if ( userName != null ) {
                    retVal = true;
                    JournalLogger.log(9, 12, 6, userName);
                    super.sharedState.put(IS_SAML_ILIVE_DELEGATED_AUTH_LM_SUCCESS, "true");
                }
            }
        
        return retVal;
    }
}
