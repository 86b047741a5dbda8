/*
 * Maps a policy constant to a concrete PCache, LRUCache or LFUCache; the two-argument form
 * defaults to LRU.
 */
package com.wm.app.b2b.server.ldap;

public class PCacheFactory
{
    public static final int POLICY_LRU = 0;
    public static final int POLICY_LFU = 1;

    public static final PCache create(int c, long ttl)
    {
        return create(POLICY_LRU, c, ttl);
    }
    
    public static final PCache create(int policy, int c, long ttl)
    {
        switch (policy)
        {
            case POLICY_LRU: return new LRUCache(c, ttl);
            case POLICY_LFU: return new LFUCache(c, ttl);
            // Any other policy value is rejected.
            default: throw new IllegalArgumentException();
        }
    }
}
