package com.pcbsys.nirvana.nAdminAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the messaging admin API's nACL: a copy of a realm's ACL entries.
 */
public class nACL {

    private final List<nRealmACLEntry> entries;

    nACL(List<nRealmACLEntry> entries) {
        this.entries = new ArrayList<nRealmACLEntry>(entries);
    }

    /** The entry of the subject, or null. */
    public Object find(String subject) {
        for (nRealmACLEntry e : entries) {
            if (e.getName().equals(subject)) {
                return e;
            }
        }
        return null;
    }
}
