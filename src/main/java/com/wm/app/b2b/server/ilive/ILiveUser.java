/*
 * A server User for iLive identities. The constructors set source 6, getSourceName prefixes the
 * name with iLive/, and isAdministrator decides admin rights per tenant and stage from the current
 * invocation rather than from a stored flag.
 */
package com.wm.app.b2b.server.ilive;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;

public class ILiveUser extends User {

    public ILiveUser() {
        super();
        setSource(6);
    }

    public ILiveUser(String name) {
        super(name);
        setSource(6);
    }

    /**
     * Indicates whether user is an administrator.
     * 
     * @return <code>true</code> if user is administrator of the current space.
     */
    public boolean isAdministrator() {
        String tenantId = null;
        String stageId = null;

        // Both IDs come from the current invoke state, and if there is no state or either ID is
        // null the result is false. Otherwise ILiveUserManager derives from them the
        // IntegrationLiveAdministrators group name, and the user counts as an administrator only
        // as a member of that group.
        InvokeState currentState =  InvokeState.getCurrentState();
        if (currentState != null) {
            tenantId = currentState.getTenantID();
            stageId = currentState.getStageID();
        }

        if (tenantId != null && stageId != null) {
            String tenantStageID = ILiveUserManager.getTenantStageID(tenantId, stageId);
            String AdminGroup = ILiveUserManager.getTenantStageSpecificGroup(tenantStageID, "IntegrationLiveAdministrators");
            if (hasMember(AdminGroup)) {
                return true;
            }  
        }

        return false;


    }

    /**
     * Return string name depicting this user's source
     */
    public String getSourceName() {
        return "iLive/" + getName();
    }
    
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("UID: " + getName()).append(", ").append("Members: " + members.keySet());

        return sb.toString();
    }
    
}
