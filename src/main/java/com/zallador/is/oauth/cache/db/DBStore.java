package com.zallador.is.oauth.cache.db;

import com.zallador.is.oauth.config.AccessToken;
import com.zallador.is.oauth.config.RefreshToken;

import java.io.IOException;
import java.sql.SQLException;

/**
 * The operations of the OAuth store on the ISInternal database tables, for the configuration
 * store: loading everything into the caches, and writing the tokens and scopes it changes.
 */
public class DBStore {

	private DBStore() {
	}

	/**
	 * Fills the caches from the tables: scopes, client registrations, then the grants and the
	 * access and refresh tokens that refer to them. Throws when the tables are not there.
	 */
	public static void loadAll() throws Exception {
		DBUtil.checkOAuthTablesExist();
		DBUtil.loadScopeData();
		DBUtil.loadClientRegistrations();
		DBUtil.loadTokens();
		DBUtil.loadAccessTokens();
		DBUtil.loadRefreshTokens();
	}

	/** Writes the access token, and its grant when that is new or changed. */
	public static void saveAccessToken(AccessToken token) throws SQLException {
		if (token.isUpdate()) {
			DBUtil.updateAccessToken(token);
		} else {
			DBUtil.insertAccessToken(token);
		}
	}

	public static void saveRefreshToken(RefreshToken token) throws SQLException {
		if (token.isUpdate()) {
			DBUtil.updateRefreshToken(token);
		} else {
			DBUtil.insertRefreshToken(token);
		}
	}

	public static void deleteScope(String scopeName) throws SQLException, IOException {
		DBUtil.deleteScopeData(scopeName);
	}
}
