package com.pcbsys.nirvana.nAdminAPI;

import com.pcbsys.nirvana.client.nSessionAttributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the messaging admin API's nRealmNode: an admin connection to the in-process realm
 * at the given address, with its realm ACL (which starts with an "Everyone" entry) and the name
 * of the cluster it belongs to.
 */
public class nRealmNode {

    private static final Map<String, List<nRealmACLEntry>> ACLS = new HashMap<String, List<nRealmACLEntry>>();
    private static final Map<String, String> CLUSTERS = new HashMap<String, String>();

    private final String address;
    private boolean closed;

    public nRealmNode(nSessionAttributes attributes) throws nBaseAdminException {
        if (attributes == null) {
            throw new nBaseAdminException("Session attributes are required");
        }
        address = attributes.getRealmDetails().split(",")[0].trim().toLowerCase();
        synchronized (ACLS) {
            if (!ACLS.containsKey(address)) {
                List<nRealmACLEntry> acl = new ArrayList<nRealmACLEntry>();
                acl.add(new nRealmACLEntry("Everyone"));
                ACLS.put(address, acl);
            }
        }
    }

    public nACL getACLs() throws nBaseAdminException {
        check();
        synchronized (ACLS) {
            List<nRealmACLEntry> copies = new ArrayList<nRealmACLEntry>();
            for (nRealmACLEntry e : ACLS.get(address)) {
                copies.add(e.copy());
            }
            return new nACL(copies);
        }
    }

    /** Replaces the entry of the same subject. */
    public void modRealmACLEntry(nRealmACLEntry entry) throws nBaseAdminException {
        check();
        synchronized (ACLS) {
            List<nRealmACLEntry> acl = ACLS.get(address);
            for (int i = 0; i < acl.size(); i++) {
                if (acl.get(i).getName().equals(entry.getName())) {
                    acl.set(i, entry.copy());
                    return;
                }
            }
            throw new nBaseAdminException("No ACL entry for " + entry.getName());
        }
    }

    void joinCluster(String clusterName) throws nBaseAdminException {
        check();
        synchronized (ACLS) {
            String current = CLUSTERS.get(address);
            if (current != null && !current.equals(clusterName)) {
                throw new nBaseAdminException("Realm " + address + " is already in cluster " + current);
            }
            CLUSTERS.put(address, clusterName);
        }
    }

    public void close() {
        closed = true;
    }

    private void check() throws nBaseAdminException {
        if (closed) {
            throw new nBaseAdminException("Realm node is closed");
        }
    }
}
