package com.zallador.is.oauth.cache;

import com.wm.app.b2b.server.cache.CacheManagerUtil;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;

/**
 * The caches that hold the OAuth client registrations, scopes, grants (tokens), access tokens,
 * refresh tokens and authorization codes. They live in the server's "Core" cache manager, so a
 * clustered server shares them; a cache the manager does not define is added to it as an
 * in-memory cache whose entries never expire unless given their own time to live. Without the
 * cache manager the caches are kept in a private one.
 */
public class ISCacheHelper {

	private static final String CLIENT_REGISTRATION_CACHE = "OAuthClientRegistrationCache";
	private static final String SCOPE_CACHE = "OAuthScopeCache";
	private static final String TOKEN_CACHE = "OAuthTokenCache";
	private static final String ACCESS_TOKEN_CACHE = "OAuthAccessTokenCache";
	private static final String REFRESH_TOKEN_CACHE = "OAuthRefreshTokenCache";
	private static final String AUTH_CODE_CACHE = "OAuthAuthCodeCache";

	/**
	 * One manager for the whole class, shared by every helper that finds no Core manager; it is
	 * created on first need.
	 */
	private static CacheManager privateManager;

	private final CacheManager manager;

	public ISCacheHelper() {
		CacheManager cm = null;
		try {
			// A lookup that throws is treated like a missing manager.
			cm = CacheManagerUtil.getCacheManager(CacheManagerUtil.generateCacheManagerName("Core"));
		} catch (RuntimeException e) {
			cm = null;
		}
		manager = cm != null ? cm : privateManager();
	}

	private static synchronized CacheManager privateManager() {
		if (privateManager == null) {
			Configuration cfg = new Configuration();
			cfg.setName("IS_OAuth");
			// Turns off the Ehcache update check, so creating the manager makes no network call.
			cfg.setUpdateCheck(false);
			privateManager = new CacheManager(cfg);
		}
		return privateManager;
	}

	public Ehcache getClientRegistrationCache() {
		return getCache(CLIENT_REGISTRATION_CACHE);
	}

	public Ehcache getScopeCache() {
		return getCache(SCOPE_CACHE);
	}

	public Ehcache getTokenCache() {
		return getCache(TOKEN_CACHE);
	}

	public Ehcache getAccessTokenCache() {
		return getCache(ACCESS_TOKEN_CACHE);
	}

	public Ehcache getRefreshTokenCache() {
		return getCache(REFRESH_TOKEN_CACHE);
	}

	public Ehcache getAuthCodeCache() {
		return getCache(AUTH_CODE_CACHE);
	}

	private Ehcache getCache(String name) {
		// Locks on the manager so two helpers cannot both add the same missing cache; addCache
		// rejects a name that already exists.
		synchronized (manager) {
			Ehcache cache = manager.getEhcache(name);
			if (cache == null) {
				// A size of 0 sets no entry limit. With time to live and time to idle at 0,
				// entries do not expire, but an element's own time to live still applies.
				CacheConfiguration cc = new CacheConfiguration(name, 0);
				cc.setEternal(false);
				cc.setTimeToLiveSeconds(0);
				cc.setTimeToIdleSeconds(0);
				manager.addCache(new Cache(cc));
				cache = manager.getEhcache(name);
			}
			return cache;
		}
	}
}
