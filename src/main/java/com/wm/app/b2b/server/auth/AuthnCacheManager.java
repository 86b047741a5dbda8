package com.wm.app.b2b.server.auth;

import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache of successful username/password authentications.
 */
public class AuthnCacheManager {

    private static final String PROP_AUTHN_CACHE_ENABLED = "watt.server.auth.cache.enabled";
    private static final String PROP_AUTHN_CACHE_CAPACITY = "watt.server.auth.cache.capacity";
    private static final String PROP_AUTHN_CACHE_TIMEOUT = "watt.server.auth.cache.timeout";

    public static final int DEFAULT_CACHE_CAPACITY = 250;
    public static final int DEFAULT_CACHE_TIMEOUT = 300000;
    // amount of time (ms) between every sweep of the cache for expired entries
    public static final int CACHE_SWEEPER_INTERVAL = 60000;

    // singleton
    private static AuthnCacheManager _instance = null;

    private static CacheMonitor _monitor = null;

    private static Object sync = new Object();

    // currently the cache stores a Map of sha256 hashed hashkeys to AuthnRecords.
    // Since this Hashmap can be modified by other threads concurrently use the
    // ConcurrentHashMap.
    private ConcurrentHashMap<HashKey, AuthnRecord> authnCache = new ConcurrentHashMap<>();

    /**
     * Read once when the class loads, so a later change to these properties is not seen by this
     * class.
     */
    static boolean cachingEnabled = Config.getBooleanProperty(true, PROP_AUTHN_CACHE_ENABLED);

    static int cacheCapacity = Config.getIntProperty(DEFAULT_CACHE_CAPACITY, PROP_AUTHN_CACHE_CAPACITY);

    /**
     * Idle timeout in milliseconds, compared against each record's last access time. The default
     * 300000 is five minutes.
     */
    static int cacheTimeout = Config.getIntProperty(DEFAULT_CACHE_TIMEOUT, PROP_AUTHN_CACHE_TIMEOUT);

    // hash key bytes for map lookup
    static class HashKey {
        // keys hashed
        private byte[] keys = null;

        /**
         * The array is kept as passed, not copied. It must not change after the key is built, or
         * the entry in the map can no longer be found.
         */
        public HashKey(byte[] keys) {
            this.keys = keys;
        }

        @Override
        public int hashCode() {
            // Hash and equality go by the array contents, so two keys built from the same digest
            // bytes find the same entry.
            final int prime = 31;
            int result = 1;
            result = prime * result + Arrays.hashCode(keys);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            HashKey other = (HashKey) obj;
            if (!Arrays.equals(keys, other.keys)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Builds the single instance on the first call and starts the sweeper only if caching was
     * enabled at that time. Later calls return the same instance.
     */
    public static AuthnCacheManager getInstance() {
        synchronized (sync) {
            if (_instance == null) {
                _instance = new AuthnCacheManager();

                if (cachingEnabled) {
                    _monitor = new CacheMonitor();
                    // Daemon, so the sweeper never keeps the JVM from exiting.
                    _monitor.setDaemon(true);
                    _monitor.start();
                }
            }

            return _instance;
        }
    }

    /**
     * @return true if user credential caching is enabled.
     */
    public static boolean isCachingEnabled() {
        return cachingEnabled;
    }

    /**
     * Stops the sweeper only. The instance stays, and getInstance does not start a new sweeper
     * afterwards.
     */
    public void shutdown() {
        if (_monitor != null) {
            _monitor.interrupt();
        }
    }

    /**
     * If there is a cache entry for the user/password return the resolved userID.
     * 
     * @param username
     *            the username to lookup
     * @param password
     *            the password submitted
     * @return a resolved User ID (or internal account identifier).
     * @throws NoSuchAlgorithmException
     */
    public String getCached(String username, String password) throws NoSuchAlgorithmException {

        if (!isCachingEnabled()) {
            return null;
        }

        HashKey key = makeKey(username, password);

        // There is no age check here. An entry past its timeout is still returned until the next
        // sweep removes it, and each hit restarts its timeout.
        AuthnRecord record = authnCache.get(key);

        if (record == null) {
            return null;
        }

        // update the last accessed time
        record.touch();

        if (JournalLogger.isLogEnabled(12, 7)) {
            JournalLogger.log(9999, 12, 7,
                    "AuthnCacheManager returning cached result for user " + record.getUsername());
        }

        return record.getResolvedUser();
    }

    /**
     * Cache the submitted username/password and resolved user ID.
     * 
     * @param username
     *            the name used to authenticate
     * @param password
     *            the submitted password
     * @param resolvedUserId
     *            the user ID the username/password were mapped to
     * @throws NoSuchAlgorithmException
     */
    public void cache(String username, String password, String resolvedUserId) throws NoSuchAlgorithmException {


        // a user id may have changed, so clear any existing cache entries for this
        // username.
        clearCache(username);

        // Old entries for the user are cleared even when caching is off or the cache is full. A
        // full cache drops the new entry rather than evicting one, so this user stays uncached
        // until sweeps make room.
        if (!isCachingEnabled() || authnCache.size() >= cacheCapacity) {
            return;
        }


        HashKey key = makeKey(username, password);

        AuthnRecord record = new AuthnRecord(username, key, resolvedUserId);

        authnCache.put(key, record);

        if (JournalLogger.isLogEnabled(12, 7)) {
            JournalLogger.log(9999, 12, 7,
                    "AuthnCacheManager caching record for user " + record.getUsername());
        }
    }

    /**
     * remove expired elements from the cache since the last sweep.
     */
    public void removeExpiredElements() {

        // The values view walks the live map without locking. Entries added or removed by other
        // threads during the walk may or may not be seen.
        Collection<AuthnRecord> values = authnCache.values();

        Iterator<AuthnRecord> iterator = values.iterator();

        boolean log = JournalLogger.isLogEnabled(12, 7);

        while (iterator.hasNext()) {

            AuthnRecord record = iterator.next();

            // Example: with the default 300000 ms timeout, an entry last used at time 1,000,000 is
            // removed by the first sweep after 1,300,000. With one sweep a minute it can stay up
            // to 60 s past that.
            if (System.currentTimeMillis() > record.getLastAccessed() + cacheTimeout) {
                iterator.remove();

                if (log) {
                    JournalLogger.log(9999, 12, 7,
                            "AuthnCacheManager removed expired entry for user " + record.getUsername());
                }
            }
        }
    }

    /**
     * remove any cached authn entries for this user.
     * 
     * @param userName
     */
    public void clearCache(String userName) {

        // Matches on the username stored in each record, so this walks the whole cache. A null
        // userName matches nothing.
        Collection<AuthnRecord> values = authnCache.values();

        Iterator<AuthnRecord> iterator = values.iterator();

        boolean log = JournalLogger.isLogEnabled(12, 7);

        while (iterator.hasNext()) {

            AuthnRecord record = iterator.next();

            if (record.getUsername().equals(userName)) {
                iterator.remove();
                if (log) {
                    JournalLogger.log(9999, 12, 7,
                            "AuthnCacheManager removed entry for user " + record.getUsername());
                }
            }
        }
    }

    /**
     * Create a hashkey for use as a map lookup.
     * 
     * @param username
     * @param password
     * @return the SHA-256 hash of username and password
     * @throws NoSuchAlgorithmException
     */
    private HashKey makeKey(String username, String password) throws NoSuchAlgorithmException {

        // A new MessageDigest on every call, because an instance keeps internal state and must not
        // be used by two threads at once.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");

        return new HashKey(digest.digest((username + password).getBytes()));
    }

    /**
     * Thread run to sweep the cache looking for expired entries to remove.
     */
    static class CacheMonitor extends Thread {

        public void run() {

            // Checked on every round, so an interrupt that arrives outside sleep also ends the
            // loop on the next pass.
            while (!isInterrupted()) {
                try {

                    AuthnCacheManager.getInstance().removeExpiredElements();

                    sleep(CACHE_SWEEPER_INTERVAL);
                } catch (InterruptedException ire) {
                    // An interrupt during sleep ends the thread. Any other error is dropped, so
                    // one failed sweep does not stop later ones.
                    break;
                } catch (Throwable t) {
                }
            }
        }
    }
}
