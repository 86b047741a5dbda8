package com.webmethods.sc.distributedlocking;

/**
 * Stand-in for the distributed locking component's lock types: shared (many
 * holders) and exclusive (one holder).
 */
public enum LockType
{
    SHARED("S"),
    EXCLUSIVE("X");

    private final String abbrev;

    LockType(String abbrev)
    {
        this.abbrev = abbrev;
    }

    public String getAbbrev()
    {
        return abbrev;
    }
}
