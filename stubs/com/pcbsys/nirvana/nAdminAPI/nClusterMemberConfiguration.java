package com.pcbsys.nirvana.nAdminAPI;

/**
 * Stand-in for the messaging admin API's nClusterMemberConfiguration: a realm and whether it may
 * become the cluster master.
 */
public class nClusterMemberConfiguration {

    final nRealmNode node;
    final boolean canBeMaster;

    public nClusterMemberConfiguration(nRealmNode node, boolean canBeMaster) {
        this.node = node;
        this.canBeMaster = canBeMaster;
    }
}
