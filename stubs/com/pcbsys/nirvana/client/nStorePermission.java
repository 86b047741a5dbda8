package com.pcbsys.nirvana.client;

/**
 * Stand-in for the messaging client library's nStorePermission: a permission mask for a user
 * pattern such as "*@*", kept with the channel it was given to.
 */
public class nStorePermission {

    private final String user;
    private final long mask;

    private nStorePermission(String user, long mask) {
        this.user = user;
        this.mask = mask;
    }

    public static nStorePermission createForUser(String user, long mask) {
        return new nStorePermission(user, mask);
    }

    public String getName() {
        return user;
    }
}
