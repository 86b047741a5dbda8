package com.pcbsys.nirvana.client;

/**
 * Stand-in for the messaging client library's nChannelStorePermission: the rights a channel ACL
 * entry can grant.
 */
public enum nChannelStorePermission {
    MANAGE_ACL,
    FULL_PRIVILEGES,
    PURGE,
    SUBSCRIBE,
    PUBLISH,
    NAMED,
    LIST
}
