package com.zallador.is.oauth.cache.db;

import com.zallador.is.oauth.config.AccessToken;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.RefreshToken;
import com.zallador.is.oauth.config.Scope;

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
		// Runs first, so missing tables fail before any cache is filled.
		DBUtil.checkOAuthTablesExist();
		DBUtil.loadScopeData();
		DBUtil.loadClientRegistrations();
		// Grants are loaded before the access and refresh tokens that refer to them.
		DBUtil.loadTokens();
		DBUtil.loadAccessTokens();
		DBUtil.loadRefreshTokens();
	}

	/** Writes the access token, and its grant when that is new or changed. */
	public static void saveAccessToken(AccessToken token) throws SQLException {
		// A token with the update flag set is written as an update, otherwise as an insert.
		// ConfigStore sets the flag after each store, so only the first store inserts.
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

	/** Writes the client registration with its redirect URIs and scopes, new or changed. */
	public static void saveClientRegistration(ClientRegistration client) throws SQLException {
		if (client.isUpdate()) {
			DBUtil.updateClientRegistration(client);
		} else {
			DBUtil.insertClientRegistration(client);
		}
	}

	public static void saveScope(Scope scope) throws SQLException, IOException {
		// The same update-or-insert choice as for tokens, driven by the flag ConfigStore sets.
		if (scope.isUpdate()) {
			DBUtil.updateScopeData(scope);
		} else {
			DBUtil.insertScopeData(scope);
		}
	}

	public static void deleteScope(String scopeName) throws SQLException, IOException {
		DBUtil.deleteScopeData(scopeName);
	}
}
