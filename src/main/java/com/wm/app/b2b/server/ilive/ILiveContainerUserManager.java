/*
 * Keeps an in-memory, reference-counted registry of container-authenticated users, keyed by user
 * name. addUser builds an ILiveContainerUser from a security token and gives it each server Group
 * whose name matches a token group or role. It then either starts a count of one or raises the
 * existing count and swaps in the new user. removeUser lowers that count and drops the entry at
 * zero, and getUser returns the user the entry currently holds, so each addUser for a session
 * should be matched by one removeUser.
 */
package com.wm.app.b2b.server.ilive;

import com.zallador.security.identity.SagSecurityToken;
import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.jaas.principals.SagRolePrincipal;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ILiveContainerUserManager {


    /**
     * Pairs the latest user object for a name with the number of addUser calls not yet matched by
     * removeUser. The count starts at one because addUser creates a node only for a name it has
     * not stored.
     */
    private static class UserNode {

        AtomicInteger activeSessions = new AtomicInteger(0);
        ILiveContainerUser iLiveContainerUser = null;
                        
        public UserNode(ILiveContainerUser user) {
            iLiveContainerUser = user;
            activeSessions.addAndGet(1);
        }     
        
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("User: " + iLiveContainerUser.toString()).append(", ").append("Count: " + activeSessions.get());
            return sb.toString();
        }        

        /**
         * @param user the user to set
         */
        public void setUser(ILiveContainerUser user) {
            iLiveContainerUser = user;
        }

        public ILiveContainerUser getUser() {
            return iLiveContainerUser;
        }                  
    }

    /**
     * The map is concurrent, and addUser and removeUser are both synchronized, so add and
     * remove do not interleave.
     */
    static Map<String, UserNode> containerUsers = new ConcurrentHashMap<String, UserNode>(1);
            

    /**
     * Returns null and registers nothing when the token or its user principal is missing; a null
     * principal name is not registered either.
     */
    public static synchronized ILiveContainerUser addUser(SagSecurityToken token) {        
        if (token == null || token.getSagUserPrincipal() == null) {
            JournalLogger.logDebugPlus(45, 24, new Object[]{"null"});
            return null;   
        }     
        String userName = token.getSagUserPrincipal().getName();
        JournalLogger.logDebugPlus(45, 24, new Object[]{getTokenString(token)});
        ILiveContainerUser iLiveContainerUser = null;
        if (userName != null) {
            // A fresh user is built on every call, even for a known name, so the stored user's
            // groups reflect the most recent token.
            iLiveContainerUser = createUser(userName,token);
            UserNode userNode = containerUsers.get(userName);
            // Example: a second session for bob raises the count from 1 to 2 and replaces the
            // stored user, so getUser then returns the newer group set.
            if (userNode != null)  {
                userNode.activeSessions.incrementAndGet();
                userNode.setUser(iLiveContainerUser);
                JournalLogger.logDebugPlus(47,  24, new Object[]{userName});
            } else {
                userNode = new UserNode(iLiveContainerUser);                
            }
            containerUsers.put(userName, userNode);
        } 
        JournalLogger.logDebugPlus(48, 24, new Object[]{userName});
        return iLiveContainerUser;
    }



    /**
     * Group and role names that match no server group are logged and skipped, so the user may end
     * up with fewer groups than the token lists, or with none.
     */
    private static ILiveContainerUser createUser(String userName,SagSecurityToken token) {
                
        ILiveContainerUser user = new ILiveContainerUser(userName);

        SagGroupPrincipal[] saggroups = token.getSagGroupPrincipals();
        ArrayList<String> groups = convertGroupsToArray(saggroups);

        // map user to groups
        if (groups != null && groups.size() > 0) {
            for (String saggroup:groups) {
                Group group = UserManager.getGroup(saggroup);
                if (group != null) {
                    JournalLogger.logDebugPlus(52, 24, new Object[]{group.getName()});
                    user.add(group);
                    JournalLogger.logDebugPlus(53, 24, new Object[]{userName, group.getName()});
                } else {
                    JournalLogger.logDebugPlus(54, 24, new Object[]{saggroup, userName});
                }
            }

        }
        
        
        SagRolePrincipal[] roles = token.getSagRolePrincipals();

        // map user to roles
        if (roles != null && roles.length > 0) {
            for (SagRolePrincipal role : roles) {

                Group group = UserManager.getGroup(role.getName());
                if (group != null) {
                    JournalLogger.logDebugPlus(55, 24, new Object[]{group.getName()});
                    user.add(group);
                    JournalLogger.logDebugPlus(56, 24, new Object[]{userName, group.getName()});
                } else {
                    JournalLogger.logDebugPlus(57, 24, new Object[]{role.getName(), userName});
                }
            }
        } 

        
        // in the case that either groups or role specified are anonymous (both null)
        if (saggroups == null && roles == null) {
            // Anonymous is granted only when both principal arrays are null. An empty array, or
            // names that all fail to match, leave the user without any group.
            Group group = UserManager.getGroup("Anonymous");
            user.add(group);
        }

        return user;
    }



    /**
     * Splits comma-joined names, so a principal named sales,ops yields sales and ops, and
     * StringTokenizer skips empty pieces, so a,,b yields a and b. A name whose first comma is at
     * index 0 is kept whole. Null or empty input gives an empty list.
     */
    private static ArrayList<String> convertGroupsToArray(SagGroupPrincipal[] saggroups) {

        ArrayList<String> groups = new ArrayList<String>();
        
        // map user to groups
        if (saggroups != null && saggroups.length > 0) {
            for (SagGroupPrincipal saggroup : saggroups) {
                // tokenise if comma seperated
                if (saggroup.getName().indexOf(",") > 0) {
                    StringTokenizer grps = new StringTokenizer(saggroup.getName(), ",");
                    while (grps.hasMoreTokens()) {
                        groups.add(grps.nextToken());
                    }
                } else {
                    groups.add(saggroup.getName());
                }
            }
        }
        return groups;
    }
    


    /**
     *   Remove the user from containerUsers.    */
    public static synchronized void removeUser(User user) {
        
        // Ignores null users and users whose source is not 7, so users created elsewhere never
        // change the counts.
        if (user == null) {
            return;
        }

        if (user.getSource() != 7) {
            return;
        }
        
        UserNode userNode = containerUsers.get(user.getName());
        if (userNode != null) {
            JournalLogger.logDebugPlus(49, 24, new Object[]{user.getName()});
            // Example: after two addUser calls the count is 2. The first removal leaves 1 and
            // keeps the entry, and the second reaches 0 and removes it. A name not in the map is
            // left alone.
            int activeSessions = userNode.activeSessions.decrementAndGet();
            if (activeSessions < 1) {
                containerUsers.remove(user.getName());
                JournalLogger.logDebugPlus(50, 24, new Object[]{user.getName()});
            }
        }   
        
    }

    /**
     * Reads the concurrent map without the class lock and returns null for an unknown name.
     */
    public static User getUser(String name) {
        
        JournalLogger.logDebugPlus(58, 24, new Object[]{name});
        UserNode userNode = containerUsers.get(name);
        if (userNode != null)  {
            JournalLogger.logDebugPlus(59, 24, new Object[]{userNode.getUser().getName()});
            return userNode.getUser();            
        }
        JournalLogger.logDebugPlus(51, 24, new Object[]{name});
        return null;
    }

    /**
     * Builds the debug text for addUser: the token's own string, then the role names and group
     * names, each followed by a comma and a space.
     */
    private static String getTokenString(SagSecurityToken token) {
        if (token == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(token.toString());
        SagRolePrincipal[] rolePrincipals = token.getSagRolePrincipals();
        if (rolePrincipals != null && rolePrincipals.length > 0) {
            sb.append("Roles: ");
            for (int i = 0 ; i < rolePrincipals.length; i++) {
                sb.append(rolePrincipals[i].getName());
                sb.append(", ");
            }
        }
        SagGroupPrincipal[] groups = token.getSagGroupPrincipals();
        if (groups != null && groups.length > 0) {
            sb.append("\nGroups: ");
            for (int i = 0 ; i < groups.length; i++) {
                sb.append(groups[i].getName());
                sb.append(", ");
            }
        }
        return sb.toString();
    }
        

}
