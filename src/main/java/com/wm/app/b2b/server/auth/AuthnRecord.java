package com.wm.app.b2b.server.auth;

/**
 * record of the cached username/password. It does not keep the clear text
 * password but an id that is the hash of the username and password.
 */
public class AuthnRecord {


    /**
     * clearCache matches on this value, so changing it changes which user's clear removes this
     * record.
     */
    private String username;

    /**
     * The same key object the record is stored under in the cache map.
     */
    private AuthnCacheManager.HashKey id;

    // the resolved user id for this username/password.
    private String resolvedUser;

    // the last time this entry was used. Set to current time upon creation
    private long lastAccessed;

    /**
     * record of a cached authentication
     * 
     * @param username
     * @param id
     */
    public AuthnRecord(String username, AuthnCacheManager.HashKey id, String resolvedUser) {
        super();
        this.username = username;
        this.id = id;
        this.resolvedUser = resolvedUser;
        // The timeout starts at creation, so a record that is never used again expires one timeout
        // later.
        lastAccessed = System.currentTimeMillis();
    }

    /**
     * update the last accessed time to now.
     */
    public void touch() {
        // Called on every cache hit, so an entry in steady use never expires.
        lastAccessed = System.currentTimeMillis();
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param username
     *            the username to set
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return the id
     */
    public AuthnCacheManager.HashKey getId() {
        return id;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(AuthnCacheManager.HashKey id) {
        // Setting a new id does not move the record in the cache map. The map stays keyed by the
        // key it was put under.
        this.id = id;
    }

    /**
     * @return the resolvedUser
     */
    public String getResolvedUser() {
        return resolvedUser;
    }

    /**
     * @param resolvedUser
     *            the resolvedUser to set
     */
    public void setResolvedUser(String resolvedUser) {
        this.resolvedUser = resolvedUser;
    }

    /**
     * @return the lastAccessed
     */
    public long getLastAccessed() {
        return lastAccessed;
    }

    /**
     * @param lastAccessed
     *            the lastAccessed to set
     */
    public void setLastAccessed(long lastAccessed) {
        this.lastAccessed = lastAccessed;
    }


}
