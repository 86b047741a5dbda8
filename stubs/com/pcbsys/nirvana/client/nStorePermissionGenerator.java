package com.pcbsys.nirvana.client;

import java.util.Set;

/**
 * Stand-in for the messaging client library's nStorePermissionGenerator: turns channel
 * permissions into a mask with one bit per permission (bit = ordinal); FULL_PRIVILEGES sets all.
 */
public class nStorePermissionGenerator {

    public static long getChannelPermissions(Set<nChannelStorePermission> permissions) {
        long mask = 0;
        for (nChannelStorePermission p : permissions) {
            if (p == nChannelStorePermission.FULL_PRIVILEGES) {
                return (1L << nChannelStorePermission.values().length) - 1;
            }
            mask |= 1L << p.ordinal();
        }
        return mask;
    }
}
