package com.pcbsys.nirvana.nAdminAPI;

/**
 * Stand-in for the messaging admin API's nRealmACLEntry: the realm rights of one subject such as
 * "Everyone".
 */
public class nRealmACLEntry {

    private final String subject;
    private boolean fullPrivileges;

    public nRealmACLEntry(String subject) {
        this.subject = subject;
    }

    public String getName() {
        return subject;
    }

    public void setFullPrivileges(boolean b) {
        fullPrivileges = b;
    }

    nRealmACLEntry copy() {
        nRealmACLEntry c = new nRealmACLEntry(subject);
        c.fullPrivileges = fullPrivileges;
        return c;
    }
}
