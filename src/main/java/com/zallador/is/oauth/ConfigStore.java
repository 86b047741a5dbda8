package com.zallador.is.oauth;

import com.zallador.is.oauth.cache.ISCacheHelper;
import com.zallador.is.oauth.cache.db.DBStore;
import com.zallador.is.oauth.cache.db.DBUtil;
import com.zallador.is.oauth.config.AccessToken;
import com.zallador.is.oauth.config.AuthCode;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.RefreshToken;
import com.zallador.is.oauth.config.Scope;
import com.zallador.is.oauth.config.Token;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

/**
 * The OAuth authorization server's store: client registrations, scopes, grants (tokens), access
 * and refresh tokens, and authorization codes. Everything is held in the caches of an
 * ISCacheHelper; the caches are filled from the OAuth tables of the ISInternal database when the
 * store is set up, and token changes are written back to those tables. When the tables cannot be
 * reached the store works in memory only. Authorization codes are never written to the
 * database; they live in their cache for the configured authorization code lifetime.
 */
public class ConfigStore {

	/**
	 * Created lazily under the class lock in getInstance, so there is one store per class loader.
	 */
	private static ConfigStore instance;

	private volatile ISCacheHelper cacheHelper;
	private volatile boolean dbAvailable;

	private ConfigStore() {
	}

	public static synchronized ConfigStore getInstance() {
		if (instance == null) {
			instance = new ConfigStore();
		}
		return instance;
	}

	/**
	 * Sets up the store on the caches of the helper and fills them from the database. A database
	 * failure is logged and leaves the store in memory only.
	 */
	public synchronized void init(ISCacheHelper helper) {
		// Set before the tables are loaded; once it is non-null, getCacheHelper no longer calls
		// init, even when the load below fails.
		cacheHelper = helper;
		try {
			DBStore.loadAll();
			dbAvailable = true;
		} catch (Exception e) {
			// Any failure, including missing tables, turns off every database write for the life
			// of the store; the caches keep working.
			dbAvailable = false;
			Server.logError(e);
		}
	}

	/** The caches of the store; the store is set up on first use. */
	public ISCacheHelper getCacheHelper() {
		// The volatile read lets callers skip the lock once the store is set up. The second check
		// under the lock keeps two first callers from both running init.
		ISCacheHelper h = cacheHelper;
		if (h == null) {
			synchronized (this) {
				if (cacheHelper == null) {
					init(new ISCacheHelper());
				}
				h = cacheHelper;
			}
		}
		return h;
	}

	/**
	 * A null key gives null without asking the cache. A missing or expired element also gives
	 * null.
	 */
	private static Object value(Ehcache cache, String key) {
		if (key == null) {
			return null;
		}
		Element e = cache.get(key);
		return e == null ? null : e.getObjectValue();
	}

	// ----- clients and scopes -----

	/** The client registration with that client id; null when there is none. */
	public ClientRegistration getClientRegistration(String clientId) {
		return (ClientRegistration) value(getCacheHelper().getClientRegistrationCache(), clientId);
	}

	/** Keeps the client registration and writes it to the database. */
	public void storeClientRegistration(ClientRegistration client) throws ServiceException {
		Ehcache cache = getCacheHelper().getClientRegistrationCache(); // sets the store up first
		// A key already cached means the row exists, so the save below updates it instead of
		// inserting it.
		if (cache.isKeyInCache(client.getClientId())) {
			client.setUpdate(true); // registered again: its row is updated
		}
		if (dbAvailable) {
			try {
				DBStore.saveClientRegistration(client);
			} catch (Exception e) {
				OAuthUtil.throwServiceException(e);
			}
		}
		// From here on the object counts as stored, so storing it again updates its row.
		client.setUpdate(true);
		cache.put(new Element(client.getClientId(), client));
	}

	/** Keeps the scope and writes it to the database. */
	public void storeScopeMapping(Scope scope) throws ServiceException {
		Ehcache cache = getCacheHelper().getScopeCache(); // sets the store up first
		if (cache.isKeyInCache(scope.getName())) {
			scope.setUpdate(true); // registered again: its row is updated
		}
		if (dbAvailable) {
			try {
				DBStore.saveScope(scope);
			} catch (Exception e) {
				OAuthUtil.throwServiceException(e);
			}
		}
		scope.setUpdate(true);
		cache.put(new Element(scope.getName(), scope));
	}

	/** The scope of that name; null when there is none. */
	public Scope getScopeMapping(String scopeName) {
		return (Scope) value(getCacheHelper().getScopeCache(), scopeName);
	}

	public void removeScopeMapping(String scopeName) throws ServiceException {
		// The cache entry is removed before the database delete, so it is gone even when that
		// delete fails.
		getCacheHelper().getScopeCache().remove(scopeName);
		if (dbAvailable) {
			try {
				DBStore.deleteScope(scopeName);
			} catch (Exception e) {
				OAuthUtil.throwServiceException(e);
			}
		}
	}

	// ----- grants -----

	/** Keeps the grant; it is written to the database with its access token. */
	public void storeToken(String tokenId, Token token) {
		// Grants get no time to live of their own, so they stay until they are removed.
		getCacheHelper().getTokenCache().put(new Element(tokenId, token));
	}

	public Token getToken(String tokenId) {
		return (Token) value(getCacheHelper().getTokenCache(), tokenId);
	}

	// ----- access tokens -----

	/**
	 * Keeps the access token until it expires and writes it, with its grant, to the database.
	 */
	public void storeAccessToken(String accessTokenId, AccessToken token) {
		Element element = new Element(accessTokenId, token);
		int ttl = getAccessTokenTTL(token);
		// A token that does not expire gets no element time to live, and the caches of
		// ISCacheHelper do not expire entries otherwise.
		if (ttl >= 0) {
			element.setTimeToLive(ttl);
		}
		// A database failure is only logged, and the token is still cached, so it then lives in
		// memory only.
		if (dbAvailable) {
			try {
				DBStore.saveAccessToken(token);
			} catch (SQLException e) {
				Server.logError(e);
			}
		}
		token.setUpdate(true);
		getCacheHelper().getAccessTokenCache().put(element);
	}

	/** The access token with that id; null when it is unknown or has expired. */
	public AccessToken getAccessToken(String accessTokenId) {
		AccessToken token = (AccessToken) value(getCacheHelper().getAccessTokenCache(), accessTokenId);
		// A token that has already expired is still cached for the 1-second floor of
		// getAccessTokenTTL. This check drops it, along with its row.
		if (token != null && token.isExpired()) {
			removeAccessToken(accessTokenId);
			return null;
		}
		return token;
	}

	/** Forgets the access token; its grant stays. */
	public void removeAccessToken(String accessTokenId) {
		Ehcache cache = getCacheHelper().getAccessTokenCache();
		// Read before the removal so its row can still be deleted.
		AccessToken token = (AccessToken) value(cache, accessTokenId);
		if (accessTokenId != null) {
			cache.remove(accessTokenId);
		}
		if (token != null && dbAvailable) {
			try {
				DBUtil.deleteAccessToken(token, false);
			} catch (SQLException e) {
				Server.logError(e);
			}
		}
	}

	/**
	 * Seconds the access token has left, at least 1; -1 for a token that does not expire.
	 */
	public int getAccessTokenTTL(AccessToken token) {
		long expires = token.getExpireTime();
		if (expires <= 0) {
			return -1;
		}
		// Integer division rounds down: expiring 4500 ms from now gives 4. Expiring 10 s ago gives
		// -10, raised to 1. Anything beyond int range is capped at Integer.MAX_VALUE.
		long left = (expires - System.currentTimeMillis()) / 1000L;
		return (int) Math.max(1L, Math.min(Integer.MAX_VALUE, left));
	}

	// ----- refresh tokens -----

	/** Keeps and writes the refresh token; nothing happens for a null id (no refreshes allowed). */
	public void storeRefreshToken(String refreshTokenId, RefreshToken token) {
		// With either one null, nothing is cached or written.
		if (refreshTokenId == null || token == null) {
			return;
		}
		// A token without an id takes the cache key, so its row and its cache key agree.
		if (token.getRefreshTokenId() == null) {
			token.setRefreshTokenId(refreshTokenId);
		}
		if (dbAvailable) {
			try {
				DBStore.saveRefreshToken(token);
			} catch (SQLException e) {
				Server.logError(e);
			}
		}
		token.setUpdate(true);
		getCacheHelper().getRefreshTokenCache().put(new Element(refreshTokenId, token));
	}

	public RefreshToken getRefreshToken(String refreshTokenId) {
		return (RefreshToken) value(getCacheHelper().getRefreshTokenCache(), refreshTokenId);
	}

	/** Forgets the refresh token and clears it from its grant. */
	public void removeRefreshToken(String refreshTokenId) {
		Ehcache cache = getCacheHelper().getRefreshTokenCache();
		RefreshToken token = (RefreshToken) value(cache, refreshTokenId);
		if (refreshTokenId != null) {
			cache.remove(refreshTokenId);
		}
		if (token != null && dbAvailable) {
			try {
				DBUtil.deleteRefreshToken(token);
				// Also clears the refresh token from its grant's row, but only when the token
				// knows its grant.
				if (token.getTokenId() != null) {
					DBUtil.removeSubTokenIdFromToken(token.getTokenId(), false, true);
				}
			} catch (SQLException e) {
				Server.logError(e);
			}
		}
	}

	// ----- authorization codes -----

	/** Keeps the code for the authorization code lifetime. */
	public void storeAuthCode(String authCode, AuthCode authInfo) {
		Element element = new Element(authCode, authInfo);
		// A configured lifetime of 600 gives 600 seconds; 0 or a negative lifetime gives 1.
		element.setTimeToLive(Math.max(1, OAuthUtil.getGlobalAuthCodeLifetime()));
		getCacheHelper().getAuthCodeCache().put(element);
	}

	/** The code's request; null when the code is unknown, used or expired. */
	public AuthCode getAuthCode(String authCode) {
		return (AuthCode) value(getCacheHelper().getAuthCodeCache(), authCode);
	}

	public void removeAuthCode(String authCode) {
		if (authCode != null) {
			getCacheHelper().getAuthCodeCache().remove(authCode);
		}
	}

	/**
	 * Revokes every grant issued for the code, with its access and refresh tokens, as when a code
	 * is presented again after it was used.
	 */
	public void removeAllTokensForAuthCode(String authCode) throws SQLException {
		// A null code matches no grant, so nothing is revoked.
		if (authCode == null) {
			return;
		}
		Ehcache tokens = getCacheHelper().getTokenCache();
		// Matches are collected first and removed afterwards, so the token cache does not change
		// while its keys are walked.
		List<Token> matches = new ArrayList<Token>();
		for (Object key : tokens.getKeys()) {
			Object v = value(tokens, (String) key);
			// Entries that expire between getKeys and the lookup give null and are skipped.
			if (v instanceof Token && authCode.equals(((Token) v).getAuthCode())) {
				matches.add((Token) v);
			}
		}
		for (Token token : matches) {
			if (token.getAccessTokenId() != null) {
				// Removed from the cache directly, not through removeAccessToken; its row is
				// deleted below through an AccessToken built from the id alone.
				getCacheHelper().getAccessTokenCache().remove(token.getAccessTokenId());
			}
			if (token.getRefreshTokenId() != null) {
				RefreshToken rt = getRefreshToken(token.getRefreshTokenId());
				getCacheHelper().getRefreshTokenCache().remove(token.getRefreshTokenId());
				// A SQLException from any delete ends the loop. Grants already handled stay
				// removed, and the rest stay in place.
				if (rt != null && dbAvailable) {
					DBUtil.deleteRefreshToken(rt);
				}
			}
			if (dbAvailable) {
				AccessToken at = new AccessToken();
				at.setAccessTokenId(token.getAccessTokenId());
				if (token.getAccessTokenId() != null) {
					DBUtil.deleteAccessToken(at, false);
				}
				DBUtil.deleteToken(token);
			}
			// The grant leaves the cache last, after its tokens and their rows.
			tokens.remove(token.getTokenId());
		}
	}
}
