/*
 * Stores NonceInfo objects by key in the NonceCache of the Core Ehcache manager, giving each entry
 * an idle timeout. One instance is created lazily with double-checked locking, and its constructor
 * looks up the cache and fixes the timeout. A cluster-aware server registers replication and
 * remote session listeners on the cache and reads the timeout from
 * watt.server.cluster.SessTimeout. Otherwise the timeout comes from watt.server.clientTimeout, and
 * both are given in minutes.
 */
package com.wm.app.b2b.server.auth;

import com.wm.app.b2b.server.SessionCacheEventListener;
import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.app.b2b.server.cluster.ClusterManager;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.NotificationScope;
import net.sf.ehcache.event.TerracottaCacheEventReplication;

public class NonceCacheManager {

  private static NonceCacheManager instance = null;

  private final String NONCE_CACHE_NAME = "NonceCache";
  
  private Ehcache nonceCache;
  /**
   * Holds seconds once the constructor finishes, because the minute value is multiplied by 60, so
   * a clientTimeout of 10 gives 600. The 600 here is always overwritten.
   */
  private int timeToIdle = 600; // default: 10 mins

  private NonceCacheManager() {
    String cmName = CacheManagerUtil.generateCacheManagerName("Core");
    CacheManager cm = CacheManagerUtil.getCacheManager(cmName);
    nonceCache = cm.getEhcache(NONCE_CACHE_NAME);
    if (ClusterManager.isClusterAware()) {
      timeToIdle = Integer.getInteger("watt.server.cluster.SessTimeout", 60); // default: 60 mins
      if (nonceCache != null) {
        nonceCache.getCacheEventNotificationService().registerListener(new TerracottaCacheEventReplication());
        nonceCache.getCacheEventNotificationService().registerListener(new SessionCacheEventListener(), NotificationScope.REMOTE);
      }
    } else {
      timeToIdle = Integer.getInteger("watt.server.clientTimeout", 10); // default: 10 mins
    }
    timeToIdle *= 60;
  }

  public static NonceCacheManager getInstance() {
    if (null == instance) {
      synchronized (NonceCacheManager.class) {
        if (null == instance) {
          instance = new NonceCacheManager();
        }
      }
    }
    return instance;
  }
  
  public void put(String key, NonceInfo nonceInfo) {
    Element elmnt = new Element(key, nonceInfo);
    elmnt.setTimeToIdle(timeToIdle);
    nonceCache.put(elmnt);
  }
  
  public boolean remove(String key) {
    return nonceCache.remove(key);
  }

  public NonceInfo get(String key) {
    NonceInfo nonceInfo = null;
    Element e = nonceCache.get(key);
    if (e != null)
      nonceInfo = (NonceInfo) e.getObjectValue();

    return nonceInfo;
  }

}
