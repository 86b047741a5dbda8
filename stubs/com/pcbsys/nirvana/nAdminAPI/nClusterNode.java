package com.pcbsys.nirvana.nAdminAPI;

/**
 * Stand-in for the messaging admin API's nClusterNode: forms a named cluster of realms; a realm
 * can belong to one cluster only.
 */
public class nClusterNode {

    public static void create(String clusterName, nClusterMemberConfiguration[] members) throws nBaseAdminException {
        if (clusterName == null || members == null || members.length == 0) {
            throw new nBaseAdminException("A cluster needs a name and members");
        }
        boolean master = false;
        for (int i = 0; i < members.length; i++) {
            master |= members[i].canBeMaster;
        }
        if (!master) {
            throw new nBaseAdminException("No member may be master");
        }
        for (int i = 0; i < members.length; i++) {
            members[i].node.joinCluster(clusterName);
        }
    }
}
