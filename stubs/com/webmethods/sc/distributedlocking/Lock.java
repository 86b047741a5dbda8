package com.webmethods.sc.distributedlocking;

import java.util.Date;

/**
 * Stand-in for one lock held by one holder on one target.
 */
public interface Lock
{
    String getLockId();

    String getTargetId();

    String getLockHolder();

    LockType getType();

    /** Number of holders that hold the target at the moment. */
    int getShareCount();

    /** When the lock was granted (or promoted). */
    Date getLockTime();
}
