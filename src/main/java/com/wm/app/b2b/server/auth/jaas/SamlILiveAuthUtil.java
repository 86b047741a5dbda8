package com.wm.app.b2b.server.auth.jaas;

import com.zallador.security.identity.SagSecurityToken;
import com.zallador.security.jaas.principals.SagUserPrincipal;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.ilive.ILiveUserManager;
import com.wm.util.JournalLogger;

import java.util.Map;

/**
 * Utility class for SAML helper methods.
 *  
 */
public class SamlILiveAuthUtil {
	
    private static final String TENANT_ID = "tenantID";
    private static final String STAGE_ID = "stageID";
    
	/** 
	 * Add WebM user from SagSecurityToken.
	 * 
	 * @param token The SagSecurityToken object
	 * @return The User object
	 */
	public static User addUser(final SagSecurityToken token) {
	
	    // A null token, a missing or empty tenant, or any failure gives null. Callers then fail
	    // commit.
	    if ( token == null ) {return null;}
	    
		try {
		    Map<String,String> attributes = token.getAttributes();
            String tenantID = attributes.get(TENANT_ID);
            
            // Tenant ID is required
            if ( tenantID == null || tenantID.isEmpty() ) { return null; }
            
            // Use stageID as the channel name or set to default
            String stageID = attributes.get(STAGE_ID);
            // Only a missing stage ID becomes "default". An empty string is kept as it is.
            if (stageID == null) {
                stageID = "default";
            }
            
            // Set the InvokeState tenantID and channel name for this thread
            InvokeState.getCurrentState().setTenantID(tenantID);
            // Tenant and stage are set on this thread's invoke state before the user is added, and
            // they stay set even if adding fails.
            InvokeState.getCurrentState().setStageID(stageID);
		    
		    return ILiveUserManager.addUser(token);
		} catch ( Exception e ) {
		    String userID = "null";
		    if ( token != null ) {
		        SagUserPrincipal userPrinciple = token.getSagUserPrincipal();
		        if ( userPrinciple != null ) {
		            userID = userPrinciple.getQualifiedName();
		        }			
		    }
		    
		    // The user is logged by qualified principal name, or "null" when the token has no
		    // principal.
		    JournalLogger.logCritical(42, 12, new String[] {
		            userID, 
		            e.getLocalizedMessage(),
		            Server.getErrorText(e)});
	        return null;
		}
	}
	
    /** 
     * Return tenantID from SagSecurityToken.
     * 
     * @param token The SagSecurityToken object
     * @return The tenantID
     */
    public static String getTenantID(final SagSecurityToken token) {
        // A null token gives null, as does a token without a tenant attribute.
        if (token != null) {
            Map<String, String> attributes = token.getAttributes();
            return attributes.get(TENANT_ID);
        }
        return null;
    }
    
    /** 
     * Return user principal name from SagSecurityToken.
     * 
     * @param token The SagSecurityToken object
     * @return The user principal name
     */
    public static String getUserPrincipalName(final SagSecurityToken token) {
        if (token != null) {
            return token.getSagUserPrincipal().getName();
        }
        return null;
    }
}
