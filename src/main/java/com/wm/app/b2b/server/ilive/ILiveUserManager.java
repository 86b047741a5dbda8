package com.wm.app.b2b.server.ilive;

import com.zallador.security.identity.SagSecurityToken;
import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.jaas.principals.SagRolePrincipal;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps the users that log in to a tenant and stage of the hosted service with a security token.
 * A user is known while it has sessions; its groups are the token's groups and roles, named for the
 * tenant and stage ("TENANT_STAGE_GROUP"), so the same role of two tenants gives different groups.
 * These groups and their ACLs exist only in memory and are never written to users.cnf or acls.cnf.
 */
public class ILiveUserManager {

    /** The roles of the hosted service, each of which becomes a tenant and stage specific group. */
    private static final String[] ILIVE_GROUPS = {
        "IntegrationLiveAdministrators", "IntegrationLiveDevelopers", "IntegrationLiveUsers"
    };

    /** The ACLs of those groups. */
    private static final String[] ILIVE_ACLS = {
        "IntegrationLiveAdministrators", "IntegrationLiveDevelopers", "IntegrationLiveUsers"
    };

    /** The sessions of a user name, and its user in each tenant and stage it logged in to. */
    private static class UserNode {
        final AtomicInteger activeSessions = new AtomicInteger(1);
        final Map<String, ILiveUser> users = new ConcurrentHashMap<String, ILiveUser>();
    }

    private static final Map<String, UserNode> _users = new ConcurrentHashMap<String, UserNode>();
    private static final Map<String, Group> _groups = new ConcurrentHashMap<String, Group>();

    private ILiveUserManager() {
    }

    public static String[] getILiveGroupsList() {
        return ILIVE_GROUPS.clone();
    }

    public static String[] getILiveACLsList() {
        return ILIVE_ACLS.clone();
    }

    /** The ID of a tenant's stage: "TENANT_STAGE". */
    public static String getTenantStageID(String tenantID, String stageID) {
        return tenantID + "_" + stageID;
    }

    /** The name of a group within a tenant's stage: "TENANTSTAGEID_GROUP". */
    public static String getTenantStageSpecificGroup(String tenantStageID, String groupName) {
        return tenantStageID + "_" + groupName;
    }

    /**
     * Adds (or counts one more session of) the user of the token, in the tenant and stage of the
     * current invoke state.
     */
    public static synchronized User addUser(SagSecurityToken token) {
        if (token == null || token.getSagUserPrincipal() == null || token.getSagUserPrincipal().getName() == null) {
            return null;
        }
        String name = token.getSagUserPrincipal().getName();
        InvokeState state = InvokeState.getCurrentState();
        String tenantStage = state == null ? null : getTenantStageID(state.getTenantID(), state.getStageID());
        ILiveUser user = new ILiveUser(name);
        for (String g : groupNames(token)) {
            user.add(group(tenantStage == null ? g : getTenantStageSpecificGroup(tenantStage, g)));
        }
        if (user.membershipNames().isEmpty()) {
            Group anonymous = UserManager.getGroup("Anonymous");
            if (anonymous != null) {
                user.add(anonymous);
            }
        }
        UserNode node = _users.get(name);
        if (node != null) {
            node.activeSessions.incrementAndGet();
        } else {
            node = new UserNode();
            _users.put(name, node);
        }
        node.users.put(String.valueOf(tenantStage), user);
        JournalLogger.logDebugPlus(48, 24, new Object[] { name });
        return user;
    }

    private static Group group(String name) {
        Group g = UserManager.getGroup(name);
        if (g != null) {
            return g;
        }
        g = _groups.get(name);
        if (g == null) {
            g = new Group(name);
            _groups.put(name, g);
        }
        return g;
    }

    private static List<String> groupNames(SagSecurityToken token) {
        List<String> names = new ArrayList<String>();
        SagGroupPrincipal[] groups = token.getSagGroupPrincipals();
        for (int i = 0; groups != null && i < groups.length; i++) {
            StringTokenizer st = new StringTokenizer(groups[i].getName(), ",");
            while (st.hasMoreTokens()) {
                names.add(st.nextToken().trim());
            }
        }
        SagRolePrincipal[] roles = token.getSagRolePrincipals();
        for (int i = 0; roles != null && i < roles.length; i++) {
            names.add(roles[i].getName());
        }
        return names;
    }

    /** A session of the user ended; the user is forgotten with its last session. */
    public static void removeUser(User user) {
        if (user == null || user.getSource() != 6) {
            return;
        }
        synchronized (ILiveUserManager.class) {
            UserNode node = _users.get(user.getName());
            if (node != null && node.activeSessions.decrementAndGet() < 1) {
                _users.remove(user.getName());
            }
        }
    }

    /** The user of that name in the tenant and stage of the current invoke state. */
    public static User getUser(String name) {
        UserNode node = name == null ? null : _users.get(name);
        InvokeState state = InvokeState.getCurrentState();
        String tenantStage = state == null ? null : getTenantStageID(state.getTenantID(), state.getStageID());
        return node == null ? null : node.users.get(String.valueOf(tenantStage));
    }
}
