package com.zallador.is.oauth.cache.db;

import com.zallador.is.oauth.ConfigStore;
import com.zallador.is.oauth.config.AccessToken;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.RefreshToken;
import com.zallador.is.oauth.config.Scope;
import com.zallador.is.oauth.config.Token;
import com.zallador.is.resources.OAuthErrorBundle;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.ServiceException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

/**
 * This class contains all the static methods to interact with OAuth DB tables
 *
 * All the methods throw SQLException but the calling methods must catch them
 * and handle appropriately
 */
public class DBUtil {
    private static final String JDBC_FN_NAME = "ISInternal"; //$NON-NLS-1$

    // SQL prefixes
    private static final String OPERATION_INSERT = "INSERT"; //$NON-NLS-1$
    private static final String OPERATION_UPDATE = "UPDATE"; //$NON-NLS-1$
    private static final String OPERATION_SELECT = "SELECT"; //$NON-NLS-1$
    private static final String OPERATION_SELECT_WITH_WHERE = "SELECTwithWHERE"; //$NON-NLS-1$
    private static final String OPERATION_DELETE = "DELETE"; //$NON-NLS-1$

    
    /**
     * Method to get a connection from the connection pool
     * 
     * @return Connection object
     */
    static Connection getConnection() throws SQLException {
        return JDBCConnectionManager.getConnection(JDBC_FN_NAME);
    }
    
    
    /**
     * Method to release the connection back into the connection pool
     * 
     * @param conn connection to release
     */
    static void releaseConnection(Connection conn) throws SQLException {
        JDBCConnectionManager.releaseConnection(JDBC_FN_NAME, conn);
    }
    
    
    /**
     * Method to remove the connection from the connection pool
     * 
     * @param conn connection to remove
     */
    static void removeConnection(Connection conn) throws SQLException {
        JDBCConnectionManager.removeConnection(JDBC_FN_NAME, conn);
    }
    
    
    /**
     * Method to check if IS OAuth tables already created in the database
     * 
     * @throws SQLException, ServiceException
     */
    public static void checkOAuthTablesExist() throws Exception {
        
        // If any of these throw an exception, the check fails
        // meaning the tables are not available
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = getConnection();
            // Checks for a null connection from the pool and reports it with a bundled message
            // instead of a NullPointerException.
            if (conn == null) {
                String msg = new OAuthErrorBundle().getString("ISS.0010.9014"); //$NON-NLS-1$
                throw new ServiceException(msg);
            }
            
            stmt = conn.createStatement();
            stmt.execute("SELECT COUNT(*) FROM IS_OAUTH_SCOPE"); //$NON-NLS-1$
        } finally {
            if (stmt != null)
                closeStatement(stmt);
            
            if (conn != null)
                releaseConnection(conn);
        }
    }
    
    
    /**
     * Method to delete Client Registration info from the DB tables
     * 
     * @param clientId client id of the client registration to delete
     * @throws SQLException
     */
    static void deleteClientRegistration(String clientId) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        
        // Children are removed before the client row, each on the same connection. This runs in
        // auto-commit mode, so a failure midway leaves the earlier deletes already committed.
        try {
            conn = getConnection();

            // Token rows are matched on CLIENT_ID only, and their IS_OAUTH_TOKEN_SCOPE rows are
            // not deleted here.
            deleteClientTokens(clientId, conn);
            deleteClientRedirUrls(clientId, conn);
            deleteClientScopes(clientId, conn);
            
            // Now delete the client reg itself
            stmt = conn.prepareStatement(getSQL(OPERATION_DELETE, "IS_OAUTH_CLIENTS", //$NON-NLS-1$
                                                ClientRegistration.CLIENT_REG_COLUMNS));
            // The client id is bound to column 0 of CLIENT_REG_COLUMNS, which getSQL uses as the
            // key in DELETE.
            stmt.setString(1, clientId); // clientId is the PK

            stmt.executeUpdate();
        } finally {
            closeStatement(stmt);
            releaseConnection(conn);
        }
    }
    
    
    /**
     * Method to delete ClientRegistration redir uris from DB table
     * 
     * @param clientId under which the redir uris are stored
     * @param conn connection to be used to delete the redir uris
     * @throws SQLException
     */
    static void deleteClientRedirUrls(String clientId, Connection conn) throws SQLException {
        PreparedStatement stmt = null;
        
        try {
            stmt = conn.prepareStatement(getSQL(OPERATION_DELETE, "IS_OAUTH_CLIENT_REDIR", //$NON-NLS-1$
                                                ClientRegistration.CLIENT_REDIR_COLUMNS));
            // Column 0 of the redirect table holds the client id, so this deletes every redirect
            // row of that client, not a single row.
            stmt.setString(1, clientId);  // clientId is the PK
            
            stmt.executeUpdate();
        } finally {
            closeStatement(stmt);
        }
    }
    
    
    /**
     * Method to delete ClientRegistration scopes from DB table
     * 
     * @param clientId under which the scopes are stored
     * @param conn connection to be used to delete the scopes
     * @throws SQLException
     */
    static void deleteClientScopes(String clientId, Connection conn) throws SQLException {
        PreparedStatement stmt = null;
        
        try {
            stmt = conn.prepareStatement(getSQL(OPERATION_DELETE, "IS_OAUTH_CLIENT_SCOPE", //$NON-NLS-1$
                                                ClientRegistration.CLIENT_SCOPE_COLUMNS));
            // As with the redirect table, this removes all scope rows of the client in one
            // statement.
            stmt.setString(1, clientId);  // clientId is the PK
            
            stmt.executeUpdate();
        } finally {
            closeStatement(stmt);
        }
    }
    
    
    /**
     * Method to delete token from the DB tables
     * 
     * @param token Token to delete
     * @throws SQLException
     */
    public static void deleteToken(com.zallador.is.oauth.config.Token token) throws SQLException {
        // A null token does nothing, and no connection is taken from the pool.
        if (token == null) return;
        
        Connection conn = null;
        try {
            conn = getConnection();
            deleteToken(token.getTokenId(), conn);
        } finally {
            releaseConnection(conn);
        }
    }
    
    
    /**
     * Method to delete token from the DB tables
     * 
     * @param tokenId tokenId of the Token to delete
     * @param conn connection to be used to delete the token
     * @throws SQLException
     */
    static void deleteToken(String tokenId, Connection conn) throws SQLException {
        PreparedStatement stmt = null;
        
        try {
            // First delete its scopes
            deleteTokenScopes(tokenId, conn);
            
            // Then delete the Token itself
            stmt = conn.prepareStatement(getSQL(OPERATION_DELETE, "IS_OAUTH_TOKEN", //$NON-NLS-1$
                                                Token.TOKEN_COLUMNS));
            stmt.setString(1, tokenId);  // tokenId is the PK
            
            stmt.executeUpdate();
        } finally {
            closeStatement(stmt);
        }
    }
    
    
    /**
     * Method to delete token scopes from DB table
     * 
     * @param tokenId tokenId of the Token whose scopes to delete
     * @param conn connection to be used to delete the scopes
     * @throws SQLException
     */
    static void deleteTokenScopes(String tokenId, Connection conn) throws SQLException {
        PreparedStatement stmt = null;
        
        try {
            stmt = conn.prepareStatement(getSQL(OPERATION_DELETE, "IS_OAUTH_TOKEN_SCOPE", //$NON-NLS-1$
                                                Token.TOKEN_SCOPE_COLUMNS));
            // Column 0 of the token scope table holds the token id, so all scope rows of the token
            // go at once.
            stmt.setString(1, tokenId);  // tokenId is the PK
            
            stmt.executeUpdate();
        } finally {
            closeStatement(stmt);
        }
    }
    
    
    /**
     * Method to delete AccessToken from the DB table
     * 
     * @param accessToken to delete
     * @param deleteToken whether the underlying Token is deleted too
     * @throws SQLException
     */
    public static void deleteAccessToken(AccessToken accessToken, boolean deleteToken) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        
        try {
            conn = getConnection();
            
            stmt = conn.prepareStatement(getSQL(OPERATION_DELETE, "IS_OAUTH_ACCESSTOKEN", //$NON-NLS-1$
                                                AccessToken.ACCESSTOKEN_COLUMNS));
            stmt.setString(1, accessToken.getAccessTokenId()); // PK
            stmt.executeUpdate();
            // The statement is closed here because the finally block only closes whatever stmt
            // refers to last. closeStatement ignores a second close.
            closeStatement(stmt);
            
            // The base token and its scopes are removed on the same connection. In auto-commit
            // mode the access token row is already gone if this step fails.
            if (deleteToken) {
                deleteToken(accessToken.getTokenId(), conn);
            }
        }
        finally {
            closeStatement(stmt);
            releaseConnection(conn);
        }
    }
    
    
    /**
     * Method to delete RefreshToken from the DB tables
     * 
     * @param refreshToken to delete
     * @throws SQLException
     */
    public static void deleteRefreshToken(RefreshToken refreshToken) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        
        try {
            conn = getConnection();
            
            stmt = conn.prepareStatement(getSQL(OPERATION_DELETE, "IS_OAUTH_REFRESHTOKEN", //$NON-NLS-1$
                                                RefreshToken.REFRESHTOKEN_COLUMNS));
            stmt.setString(1, refreshToken.getRefreshTokenId()); // PK
            stmt.executeUpdate();
        } finally {
            closeStatement(stmt);
            
            releaseConnection(conn);
        }
    }
    
    
    /**
     * Method to delete all AccessTokens, RefreshTokens and Tokens
     * 
     * @throws SQLException
     */
    public static void deleteAllTokens() throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        
        try
        {
            conn = getConnection();
            // The table name is appended after " FROM ", so each statement becomes "DELETE FROM
            // <table>" with no WHERE clause and clears the whole table.
            StringBuilder sb = new StringBuilder();
            sb.append(OPERATION_DELETE);
            sb.append(" FROM ");//$NON-NLS-1$
            
            // Access and refresh token rows go first and token scope rows before token rows, so no
            // dependent row outlives its token row.
            stmt = conn.prepareStatement(sb.toString() + "IS_OAUTH_ACCESSTOKEN"); //$NON-NLS-1$
            stmt.executeUpdate();
            closeStatement(stmt);
            
            stmt = conn.prepareStatement(sb.toString() + "IS_OAUTH_REFRESHTOKEN"); //$NON-NLS-1$
            stmt.executeUpdate();
            closeStatement(stmt);
            
            stmt = conn.prepareStatement(sb.toString() + "IS_OAUTH_TOKEN_SCOPE"); //$NON-NLS-1$
            stmt.executeUpdate();
            closeStatement(stmt);

            stmt = conn.prepareStatement(sb.toString() + "IS_OAUTH_TOKEN"); //$NON-NLS-1$
            stmt.executeUpdate();
        }
        finally
        {
            closeStatement(stmt);
            
            releaseConnection(conn);
        }
    }
    
    
    /**
     * Method to delete all tokens of a client
     * 
     * @param clientId
     * @param conn
     * @throws SQLException
     */
    public static void deleteClientTokens(String clientId, Connection conn) throws SQLException {
        PreparedStatement stmt = null;
        
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(OPERATION_DELETE);
            sb.append(" FROM ");//$NON-NLS-1$
            sb.append("IS_OAUTH_TOKEN");//$NON-NLS-1$
            sb.append(" WHERE CLIENT_ID=?");//$NON-NLS-1$
            
            stmt = conn.prepareStatement(sb.toString());
            stmt.setString(1, clientId);
            stmt.executeUpdate();
        } finally {
            closeStatement(stmt);
        }
    }
    
    
    /**
     * Method to insert scope data to the DB table
     * 
     * @param scope object whose scope data is to be inserted
     * @throws SQLException
     * @throws IOException
     */
    static void insertScopeData(Scope scope) throws SQLException, IOException {
        Connection conn = null;
        PreparedStatement stmt = null;
        
        try {
            conn = getConnection();
            
            stmt = conn.prepareStatement(getSQL(OPERATION_INSERT, "IS_OAUTH_SCOPE", Scope.SCOPE_COLUMNS)); //$NON-NLS-1$
            
            stmt.setString(1, scope.getName());   // Set name
            
            // Set scope components
            stmt.setBytes(2, scope.getValuesAsBytes());

            stmt.executeUpdate();
        } finally {
            closeStatement(stmt);
            
            releaseConnection(conn);
        }
    }
    
    
    /**
     * Method to update scope data in the DB table
     * 
     * @param scope object to update its scope data
     * @throws SQLException
     * @throws IOException
     */
    static void updateScopeData(Scope scope) throws SQLException, IOException {
        Connection conn = null;
        PreparedStatement stmt = null;
        
        try {
            conn = getConnection();
            
            stmt = conn.prepareStatement(getSQL(OPERATION_UPDATE, "IS_OAUTH_SCOPE", Scope.SCOPE_COLUMNS)); //$NON-NLS-1$
            
            // Set scope components
            stmt.setBytes(1, scope.getValuesAsBytes());
    
            stmt.setString(2, scope.getName()); // name is PK
            
            stmt.executeUpdate();
        } finally {
            closeStatement(stmt);
            
            releaseConnection(conn);
        }
    }
    
    
    /**
     * Method to delete scope from the DB table
     * 
     * @param scopeName name of the Scope to delete
     * @throws SQLException
     */
    static void deleteScopeData(String scopeName) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        
        try {
            conn = getConnection();
            stmt = conn.prepareStatement(getSQL(OPERATION_DELETE, "IS_OAUTH_SCOPE", Scope.SCOPE_COLUMNS)); //$NON-NLS-1$
            stmt.setString(1, scopeName);  // Name is PK
            
            stmt.executeUpdate();
        } finally {
            closeStatement(stmt);
            
            releaseConnection(conn);
        }
    }
    
    
    /**
     * Method to insert token to the DB tables
     * 
     * @param token object to insert
     * @throws SQLException
     */
    static void insertToken(Token token, Connection conn) throws SQLException {
        PreparedStatement stmt = null;
        
        try {
            stmt = conn.prepareStatement(getSQL(OPERATION_INSERT, "IS_OAUTH_TOKEN", Token.TOKEN_COLUMNS)); //$NON-NLS-1$
            
            stmt.setString(1, token.getTokenId());         // Set token id
            stmt.setString(2, token.getClientId());        // Set client id
            stmt.setString(3, token.getOwnerId());         // Set owner id
            stmt.setString(4, token.getGrantType());       // Set grant type
            stmt.setString(5, token.getAuthCode());       // Set auth code
            stmt.setString(6, token.getTokenType());       // Set token type
            stmt.setString(7, token.getAccessTokenId());   // Set access token id
            stmt.setString(8, token.getRefreshTokenId());  // Set refresh token id
   
            stmt.executeUpdate();
            // Closed before insertTokenScopes opens its own statement on the same connection.
            closeStatement(stmt);
            
            // Store the token scopes, if any
            insertTokenScopes(token, conn);
        } finally {
            closeStatement(stmt);
        }
    }


    /**
     * Method to update token in the DB tables
     * 
     * @param token object to update
     * @throws SQLException
     */
    static void updateToken(Token token, Connection conn) throws SQLException {
        PreparedStatement stmt = null;
        
        try {
            stmt = conn.prepareStatement(getSQL(OPERATION_UPDATE, "IS_OAUTH_TOKEN", Token.TOKEN_COLUMNS)); //$NON-NLS-1$
            
            stmt.setString(1, token.getClientId());        // Set client id
            stmt.setString(2, token.getOwnerId());         // Set owner id
            stmt.setString(3, token.getGrantType());       // Set grant type
            stmt.setString(4, token.getAuthCode());       // Set auth code
            stmt.setString(5, token.getTokenType());       // Set token type
            stmt.setString(6, token.getAccessTokenId());   // Set access token id
            stmt.setString(7, token.getRefreshTokenId());  // Set refresh token id
            stmt.setString(8, token.getTokenId());         // tokenid is PK
   
            stmt.executeUpdate();
            closeStatement(stmt);
            
            // Delete old scopes (if any) and then store the new ones (which could be none)
            deleteTokenScopes(token.getTokenId(), conn);
            insertTokenScopes(token, conn);
        } finally {
            closeStatement(stmt);
        }
    }


    /**
     * Method to clear the access token id or refresh token id of a token in the DB tables
     * 
     * @param tokenId to update
     * @throws SQLException
     */
    public static void removeSubTokenIdFromToken(String tokenId, boolean removeAccessTokenid, boolean removeRefreshTokenId) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        
        try {
            conn = getConnection();
            
            StringBuilder sb = new StringBuilder("UPDATE IS_OAUTH_TOKEN SET "); //$NON-NLS-1$
            // If both flags are true, only the access token id is cleared. If both are false, the
            // SQL has no SET column and fails to run, while still binding two parameters.
            if (removeAccessTokenid)
                sb.append("ACCESSTOKEN_ID = ?");
            else if (removeRefreshTokenId)
                sb.append("REFRESHTOKEN_ID = ?");
            
            sb.append(" WHERE TOKEN_ID = ?");
            
            stmt = conn.prepareStatement(sb.toString());
            // Parameter 1 is the chosen id column, set to SQL NULL. Parameter 2 is the token key.
            stmt.setNull(1, Types.VARCHAR);
            stmt.setString(2, tokenId);  // PK
            
            stmt.executeUpdate();
        } finally {
            closeStatement(stmt);
            
            releaseConnection(conn);
        }
    }

    
    /**
     * Method to load tokens from the DB tables
     * 
     * @throws SQLException
     */
    static void loadTokens() throws SQLException {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        // The cache is fetched before any connection is taken, and rows are put into it one by
        // one, so a failure midway leaves the rows read so far cached.
        Ehcache cache = ConfigStore.getInstance().getCacheHelper().getTokenCache();
        try {
            conn = getConnection();
            
            stmt = conn.createStatement();
            rs = stmt.executeQuery(getSQL(OPERATION_SELECT, "IS_OAUTH_TOKEN", //$NON-NLS-1$
                                          Token.TOKEN_COLUMNS));
            
            String tokenId = null;
            
            // Read each token from the DB and store it in cache
            while (rs.next()) {
                com.zallador.is.oauth.config.Token token = new com.zallador.is.oauth.config.Token();
                
                // Mark that this is an update (not first create)
                token.setUpdate(true);
                
                tokenId = rs.getString(1);  // Set tokenId
                token.setTokenId(tokenId);
                
                token.setClientId(rs.getString(2)); // Set client id
                token.setOwnerId(rs.getString(3)); // Set owner id
                token.setGrantType(rs.getString(4)); // Set grant type
                token.setAuthCode(rs.getString(5)); // Set authCode
                token.setTokenType(rs.getString(6)); // Set token type
                token.setAccessTokenId(rs.getString(7)); // Set access token id
                token.setRefreshTokenId(rs.getString(8)); // Set refresh token id
                
                // Set scopes
                loadTokenScopes(token, conn);
                
                Element element = new Element(tokenId, token);
                cache.put(element);
            }
        } finally {
            // The outer ResultSet is not closed separately; closing the statement closes it under
            // JDBC rules.
            closeStatement(stmt);
            
            releaseConnection(conn);
        }
    }
    
    
    /**
     * Method to insert accesstoken to the DB tables
     * 
     * @param accesstok object to insert
     * @throws SQLException
     */
    static void insertAccessToken(AccessToken accesstok) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        boolean success = false;
        com.zallador.is.oauth.config.Token token = null;
        
        try {
            conn = getConnection();
            
            // Starting a transaction
            conn.setAutoCommit(false);
            
            // Also check if the underlying token is associated
            token = accesstok.getBaseToken();
            
            if (token != null) {
                // Add accesstoken id to token
                token.setAccessTokenId(accesstok.getAccessTokenId());
                
                // An existing token is updated only when its DB copy is stale. A new token is
                // inserted, and an existing token already in sync is left as it is.
                if (token.isUpdate() && token.isDbUpdatePending()) { // Need to save only if DB data is not in sync with memory data
                    updateToken(token, conn);
                } else if (!token.isUpdate()) {
                    insertToken(token, conn);
                }
            }
            
            stmt = conn.prepareStatement(getSQL(OPERATION_INSERT, "IS_OAUTH_ACCESSTOKEN", //$NON-NLS-1$
                                                AccessToken.ACCESSTOKEN_COLUMNS));
            stmt.setString(1, accesstok.getAccessTokenId());    // Set accessTokenId
            stmt.setString(2, accesstok.getTokenId());   // Set tokenId
            stmt.setLong(3, accesstok.getCreatedTime());         // Set createdTime
            stmt.setLong(4, accesstok.getExpireTime());         // Set expires
   
            stmt.executeUpdate();
            // success is set only after the last write, so any exception above leads to rollback
            // in finally.
            success = true;
        } finally {
            // The pending flag is cleared only on the success path, so after a rollback the
            // in-memory token still counts as unsaved.
            if (success) {
                if (token != null)
                    token.setDbUpdatePending(false);
                
                // If getConnection itself threw, conn is null here and the commit or rollback call
                // throws a NullPointerException, which hides the first error.
                conn.commit();
            }
            else {
                conn.rollback();
            }
            
            conn.setAutoCommit(true);
            
            closeStatement(stmt);
            
            releaseConnection(conn);
        }
    }

    
    /**
     * Method to update accesstoken in the DB tables
     * 
     * @param accesstok object to update
     * @throws SQLException
     */
    static void updateAccessToken(AccessToken accesstok) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        boolean success = false;
        com.zallador.is.oauth.config.Token token = null;
        
        try {
            conn = getConnection();
            
            // Starting a transaction
            conn.setAutoCommit(false);
            
            // Also check if the underlying token is associated
            token = accesstok.getBaseToken();
            
            if (token != null) {
                // Add accesstoken id to token
                token.setAccessTokenId(accesstok.getAccessTokenId());
                
                if (token.isUpdate() && token.isDbUpdatePending()) { // Need to save only if DB data is not in sync with memory data
                    updateToken(token, conn);
                } else if (!token.isUpdate()) {
                    insertToken(token, conn);
                }
            }
            
            stmt = conn.prepareStatement(getSQL(OPERATION_UPDATE, "IS_OAUTH_ACCESSTOKEN", //$NON-NLS-1$
                                                AccessToken.ACCESSTOKEN_COLUMNS));
            // Key column accessTokenId is bound last, as parameter 4, to match the UPDATE SQL that
            // getSQL produces.
            stmt.setString(1, accesstok.getTokenId());   // Set tokenId
            stmt.setLong(2, accesstok.getCreatedTime());         // Set createdTime
            stmt.setLong(3, accesstok.getExpireTime());         // Set expires
            stmt.setString(4, accesstok.getAccessTokenId());  // accessTokenid is PK
   
            stmt.executeUpdate();
            success = true;
        } finally {
            if (success) {
                if (token != null)
                    token.setDbUpdatePending(false);
                
                conn.commit();
            }
            else {
                conn.rollback();
            }
            
            conn.setAutoCommit(true);
            
            closeStatement(stmt);
            
            releaseConnection(conn);
        }
    }
    
    
    /**
     * Method to load accesstokens from the DB tables
     * 
     * @throws SQLException
     */
    static void loadAccessTokens() throws SQLException {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        Ehcache cache = ConfigStore.getInstance().getCacheHelper().getAccessTokenCache();
        try {
            conn = getConnection();
            
            stmt = conn.createStatement();
            rs = stmt.executeQuery(getSQL(OPERATION_SELECT, "IS_OAUTH_ACCESSTOKEN", //$NON-NLS-1$
                                          AccessToken.ACCESSTOKEN_COLUMNS));
            
            String accessTokenId = null;
            AccessToken token = null;
            // Read each accesstoken from the DB and store it in cache
            while (rs.next()) {
                token = new AccessToken();
                
                // Mark that this is an update (and not new)
                token.setUpdate(true);
                
                accessTokenId = rs.getString(1);  // Set accessTokenId
                token.setAccessTokenId(accessTokenId);
                token.setTokenId(rs.getString(2));  // Set TokenId
                
                token.setCreatedTime(rs.getLong(3));         // Set createdTime
                token.setExpireTime(rs.getLong(4));         // Set expires
                // Set token
                com.zallador.is.oauth.config.Token baseToken = ConfigStore.getInstance().getToken(token.getTokenId());
                token.setBaseToken(baseToken);
                
                Element element = new Element(accessTokenId, token);
                // A negative TTL leaves the element with the cache's default expiry. Zero or more
                // overrides it for this entry.
                int ttl = ConfigStore.getInstance().getAccessTokenTTL(token);
                if (ttl >= 0)
                    element.setTimeToLive(ttl);
                cache.put(element);
            }
        } finally {
            closeStatement(stmt);
            
            releaseConnection(conn);
        }
    }

    
    /**
     * Method to insert refreshtoken to the DB table
     * 
     * @param refreshtok object to insert
     * @throws SQLException
     */
    static void insertRefreshToken(RefreshToken refreshtok) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        boolean success = false;
        
        try {
            conn = getConnection();
            
            // Start transaction
            conn.setAutoCommit(false);
            
            stmt = conn.prepareStatement(
                                         getSQL(OPERATION_INSERT, "IS_OAUTH_REFRESHTOKEN", //$NON-NLS-1$
                                                RefreshToken.REFRESHTOKEN_COLUMNS));
            
            stmt.setString(1, refreshtok.getRefreshTokenId()); // Set refreshTokenId
            stmt.setString(2, refreshtok.getTokenId()); // Set tokenId
            stmt.setInt(3, refreshtok.getRemainingRefreshes());   // Set remainingRefreshes
            stmt.setLong(4, refreshtok.getCreatedTime());       // Set Created time
            stmt.setLong(5, refreshtok.getLastRefreshedTime());       // Set last refreshed time

            stmt.executeUpdate();
            success = true;
        } finally {
            if (success) {
                conn.commit();
            }
            else {
                conn.rollback();
            }
            
            conn.setAutoCommit(true);
            closeStatement(stmt);
            
            releaseConnection(conn);
        }
    }
    

    /**
     * Method to update refreshtoken in the DB tables
     * 
     * @param refreshtok object to update
     * @throws SQLException
     */
    static void updateRefreshToken(RefreshToken refreshtok) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        boolean success = false;
        
        try {
            conn = getConnection();
            
            // Start transaction
            conn.setAutoCommit(false);
            
            stmt = conn.prepareStatement(
                                         getSQL(OPERATION_UPDATE, "IS_OAUTH_REFRESHTOKEN", //$NON-NLS-1$
                                                RefreshToken.REFRESHTOKEN_COLUMNS));
            stmt.setString(1, refreshtok.getTokenId());   // Set tokenId
            stmt.setInt(2, refreshtok.getRemainingRefreshes());   // Set remainingRefreshes
            stmt.setLong(3, refreshtok.getCreatedTime());       // Set Created time
            stmt.setLong(4, refreshtok.getLastRefreshedTime());       // Set last refreshed time
            // The refresh token id is the key and is bound last, after the four non-key columns.
            stmt.setString(5, refreshtok.getRefreshTokenId());  // refreshTokenid is PK

            stmt.executeUpdate();
            success = true;
        } finally {
            if (success) {
                conn.commit();
            }
            else {
                conn.rollback();
            }
            
            conn.setAutoCommit(true);
            
            closeStatement(stmt);
            
            releaseConnection(conn);
        }
    }


    /**
     * Method to load refreshtokens from the DB tables
     * 
     * @throws SQLException
     */
    static void loadRefreshTokens() throws SQLException {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        Ehcache cache = ConfigStore.getInstance().getCacheHelper().getRefreshTokenCache();
        try {
            conn = getConnection();
            
            stmt = conn.createStatement();
            rs = stmt.executeQuery(getSQL(OPERATION_SELECT, "IS_OAUTH_REFRESHTOKEN", //$NON-NLS-1$
                                          RefreshToken.REFRESHTOKEN_COLUMNS));
            
            String refreshTokenId = null;
            RefreshToken token = null;
            // Read each refreshToken from the DB and store it in cache
            while (rs.next()) {
                token = new RefreshToken();
                
                // Mark that this is an update (and not new)
                token.setUpdate(true);
                
                refreshTokenId = rs.getString(1);  // Set refreshTokenId
                token.setRefreshTokenId(refreshTokenId);
                token.setTokenId(rs.getString(2));
                token.setRemainingRefreshes(rs.getInt(3));         // Set remainingRefreshes
                token.setCreatedTime(rs.getLong(4));         // Set Created time
                token.setLastRefreshedTime(rs.getLong(5));         // Set last refreshed time
 
                // Refresh tokens get no per-element TTL and no base token link here, unlike access
                // tokens.
                Element element = new Element(refreshTokenId, token);
                cache.put(element);
            }
        } finally {
            closeStatement(stmt);
            
            releaseConnection(conn);
        }
    }
    
    
    /**
     * Method to insert token scopes to the DB table
     * 
     * @param token token whose scopes to insert
     * @param conn connection to be used to insert the scopes
     * @throws SQLException
     */
    static void insertTokenScopes(Token token, Connection conn) throws SQLException {
        // Add scopes, if any
        String[] scopes = token.getScopes();
        // A null or empty scope list writes nothing and opens no statement.
        if ( (scopes == null) || (scopes.length == 0) )
            return;
        
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(getSQL(OPERATION_INSERT, "IS_OAUTH_TOKEN_SCOPE", //$NON-NLS-1$
                                                Token.TOKEN_SCOPE_COLUMNS));
            
            // One prepared statement is reused for every scope, with one row written per
            // execution. A duplicate scope in the array produces a duplicate row.
            for (String scope : scopes) {
                stmt.setString(1, token.getTokenId());
                stmt.setString(2, scope);
                
                stmt.executeUpdate();
                stmt.clearParameters(); // Clear parameters for this execution
            }
        } finally {
            closeStatement(stmt);
        }
    }
    
    
    /**
     * Method to insert clientregistration data to the DB tables
     * 
     * @param clientReg clientregistration object whose data to insert
     * @throws SQLException
     */
    static void insertClientRegistration(ClientRegistration clientReg) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        boolean success = false;
        
        try {
            conn = getConnection();
            
            // Start transaction
            conn.setAutoCommit(false);
            
            stmt = conn.prepareStatement(getSQL(OPERATION_INSERT, "IS_OAUTH_CLIENTS", //$NON-NLS-1$
                                                ClientRegistration.CLIENT_REG_COLUMNS));
            
            // Set clientreg components
            stmt.setString(1, clientReg.getClientId());   // Set client id 
            stmt.setString(2, clientReg.getName());   // Set client name
            stmt.setString(3, clientReg.getVersion());   // Set client version
            stmt.setInt(4, clientReg.getTypeAsInt());   // Set client type
            stmt.setInt(5, clientReg.getTokenLifetime());       // Set token lifetime
            stmt.setInt(6, clientReg.getTokenRefreshLimit());    // Set token refresh limit
            stmt.setString(7, clientReg.getClientSecret());   // Set client secret
            stmt.setInt(8, clientReg.getEnabledAsInt());   // Set client enabled
            stmt.setString(9, clientReg.getNotes());   // Set client notes
            stmt.setString(10, clientReg.getApprovalPageTitle());   // Set approval page title
            stmt.setString(11, clientReg.getApprovalPageHeading());   // Set approval page heading
            stmt.setString(12, clientReg.getApprovalPageLogoFilename());   // Set approval page logo filename
            stmt.setString(13, clientReg.getApprovalPageFooter());   // Set approval page footer
            stmt.setString(14, clientReg.getApprovalPageFilename());   // Set approval page filename

            stmt.executeUpdate();
            // Closed early so the helpers can open their own statements. The finally block's
            // second close does no harm.
            closeStatement(stmt);
            
            // Insert components (e.g. redir urls), if any
            insertClientRedirUrls(clientReg, conn);
            insertClientScopes(clientReg, conn);
            
            success = true;
        } finally {
            if (success) {
                conn.commit();
            }
            else {
                conn.rollback();
            }
            
            conn.setAutoCommit(true);
            closeStatement(stmt);
            
            releaseConnection(conn);
        }
    }
    

    /**
     * Method to update clientregistration data in the DB tables
     * 
     * @param clientReg clientregistration object to update
     * @throws SQLException
     */
    static void updateClientRegistration(ClientRegistration clientReg) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        boolean success = false;
        
        try {
            conn = getConnection();
            
            // Start transaction
            conn.setAutoCommit(false);
            
            stmt = conn.prepareStatement(getSQL(OPERATION_UPDATE, "IS_OAUTH_CLIENTS", //$NON-NLS-1$
                                                ClientRegistration.CLIENT_REG_COLUMNS));
            
            // Set clientreg components
            stmt.setString(1, clientReg.getName());   // Set client name
            stmt.setString(2, clientReg.getVersion());   // Set client version
            stmt.setInt(3, clientReg.getTypeAsInt());   // Set client type
            stmt.setInt(4, clientReg.getTokenLifetime());       // Set token lifetime
            stmt.setInt(5, clientReg.getTokenRefreshLimit());    // Set token refresh limit
            stmt.setString(6, clientReg.getClientSecret());   // Set client secret
            stmt.setInt(7, clientReg.getEnabledAsInt());   // Set client enabled
            stmt.setString(8, clientReg.getNotes());   // Set client notes
            stmt.setString(9, clientReg.getApprovalPageTitle());   // Set approval page title
            stmt.setString(10, clientReg.getApprovalPageHeading());   // Set approval page heading
            stmt.setString(11, clientReg.getApprovalPageLogoFilename());   // Set approval page logo filename
            stmt.setString(12, clientReg.getApprovalPageFooter());   // Set approval page footer
            stmt.setString(13, clientReg.getApprovalPageFilename());   // Set approval page filename
            
            // The client id is the key and is bound last, as parameter 14, after the 13 non-key
            // columns.
            stmt.setString(14, clientReg.getClientId());  // clientid is PK

            stmt.executeUpdate();
            closeStatement(stmt);
            
            // Remove old components (e.g. redir urls), if any
            // And then insert new data
            deleteClientRedirUrls(clientReg.getClientId(), conn);
            deleteClientScopes(clientReg.getClientId(), conn);
            insertClientRedirUrls(clientReg, conn);
            insertClientScopes(clientReg, conn);
            
            success = true;
        } finally {
            if (success) {
                conn.commit();
            }
            else {
                conn.rollback();
            }
            
            conn.setAutoCommit(true);
            
            closeStatement(stmt);
            
            releaseConnection(conn);
        }
    }
    

    /**
     * Method to load clientregistrations from the DB tables
     * 
     * @throws SQLException
     */
    static void loadClientRegistrations() throws SQLException {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        Ehcache cache = ConfigStore.getInstance().getCacheHelper().getClientRegistrationCache();
        try {
            conn = getConnection();
            
            stmt = conn.createStatement();
            rs = stmt.executeQuery(getSQL(OPERATION_SELECT, "IS_OAUTH_CLIENTS", //$NON-NLS-1$
                                          ClientRegistration.CLIENT_REG_COLUMNS));
            
            String clientId = null;
            ClientRegistration clientreg = null;
            
            // Read each clientreg from the DB and store it in cache
            while (rs.next()) {
                clientreg = new ClientRegistration();
                
                // Mark that this is an update (not first create)
                clientreg.setUpdate(true);
    
                clientId = rs.getString(1);  // Set clientId
                clientreg.setClientId(clientId);
                
                clientreg.setName(rs.getString(2));  // Set name
                clientreg.setVersion(rs.getString(3));  // Set version
                clientreg.setTypeFromInt(rs.getInt(4));  // Set type
                clientreg.setTokenLifetime(rs.getInt(5));  // Set token lifetime
                clientreg.setTokenRefreshLimit(rs.getInt(6));  // Set token refresh limit
                clientreg.setClientSecret(rs.getString(7));  // Set client secret
                clientreg.setEnabledFromInt(rs.getInt(8));  // Set enabled info
                clientreg.setNotes(rs.getString(9));  // Set notes data
                
                // Approval page data
                clientreg.setApprovalPageTitle(rs.getString(10));
                clientreg.setApprovalPageHeading(rs.getString(11));
                clientreg.setApprovalPageLogoFilename(rs.getString(12));
                clientreg.setApprovalPageFooter(rs.getString(13));
                clientreg.setApprovalPageFilename(rs.getString(14));
                
                // Load redir urls
                loadClientRedirUris(clientreg, conn);
                // Load client scopes
                loadClientScopes(clientreg, conn);
                
                Element element = new Element(clientId, clientreg);
                cache.put(element);
            }
        } finally {
            closeStatement(stmt);
            releaseConnection(conn);
        }
    }
    
    
    /**
     * Method to insert clientreg redir urls to the DB table
     * 
     * @param clientReg clientreg whose redir urls to store
     * @param conn connection to use for storing the redir urls
     * @throws SQLException
     */
    static void insertClientRedirUrls(ClientRegistration clientReg, Connection conn) throws SQLException {
        // Add redir urls, if any
        String[] redirUrls = clientReg.getRedirectURIs();
        // A null or empty redirect list writes nothing.
        if ( (redirUrls == null) || (redirUrls.length == 0) ) return;
        
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(getSQL(OPERATION_INSERT, "IS_OAUTH_CLIENT_REDIR", //$NON-NLS-1$
                                                  ClientRegistration.CLIENT_REDIR_COLUMNS));
            
            for (String redirUrl : redirUrls) {
                stmt.setString(1, clientReg.getClientId());
                stmt.setString(2, redirUrl);
                
                stmt.executeUpdate();
                stmt.clearParameters(); // Clear parameters for this execution
            }
        } finally {
            closeStatement(stmt);
        }
    }
    
    
    /**
     * Method to insert clientscopes to the DB table
     * 
     * @param clientReg whose scopes to insert
     * @param conn connection to use for inserting the scopes
     * @throws SQLException
     */
    static void insertClientScopes(ClientRegistration clientReg, Connection conn) throws SQLException {
        // Add scopes, if any
        String[] scopes = clientReg.getScopes();
        if ( (scopes == null) || (scopes.length == 0) )
            return;
        
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(getSQL(OPERATION_INSERT, "IS_OAUTH_CLIENT_SCOPE", //$NON-NLS-1$
                                                ClientRegistration.CLIENT_SCOPE_COLUMNS));
            
            for (String scope : scopes) {
                stmt.setString(1, clientReg.getClientId());
                stmt.setString(2, scope);
                
                stmt.executeUpdate();
                stmt.clearParameters(); // Clear parameters for this execution
            }
        } finally {
            closeStatement(stmt);
        }
    }
    
    
    /**
     * Method to load clientreg redir urls from the DB table
     * 
     * @param clientreg whose redir urls to load
     * @param conn connection to use for loading the redir urls
     * @throws SQLException
     */
    static void loadClientRedirUris(ClientRegistration clientreg, Connection conn) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
    
        try {
            stmt = conn.prepareStatement(getSQL(OPERATION_SELECT_WITH_WHERE, "IS_OAUTH_CLIENT_REDIR", //$NON-NLS-1$
                                                ClientRegistration.CLIENT_REDIR_COLUMNS));
            stmt.setString(1, clientreg.getClientId());
    
            rs = stmt.executeQuery();
            List<String> urls = new ArrayList<String>();
            while (rs.next()) {
                // Column 2 holds the value. Column 1 is the client id that was used in the WHERE
                // clause.
                urls.add(rs.getString(2));
            }
    
            // When there are no rows, the registration's existing array is left untouched rather
            // than set to an empty one.
            if (urls.size() > 0) {
                String[] values = new String[urls.size()];
                urls.toArray(values);
                
                clientreg.setRedirectURIs(values);
            }
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
        }
    }
    
    
    /**
     * Method to load clientreg scopes from the DB table
     * 
     * @param clientreg whose scopes to load
     * @param conn connection to use for loading the scopes
     * @throws SQLException
     */
    static void loadClientScopes(ClientRegistration clientreg, Connection conn) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
    
        try {
            stmt = conn.prepareStatement(getSQL(OPERATION_SELECT_WITH_WHERE, "IS_OAUTH_CLIENT_SCOPE", //$NON-NLS-1$
                                                ClientRegistration.CLIENT_SCOPE_COLUMNS));
            stmt.setString(1, clientreg.getClientId());
    
            rs = stmt.executeQuery();
            List<String> list = new ArrayList<String>();
            while (rs.next()) {
                list.add(rs.getString(2));
            }
    
            // As with redirect URIs, no matching rows leaves the scopes field unset.
            if (list.size() > 0) {
                String[] values = new String[list.size()];
                list.toArray(values);
                
                clientreg.setScopes(values);
            }
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
        }
    }
    

    /**
     * Method to load scope data from the DB tables
     * 
     * @throws SQLException
     * @throws IOException 
     */
    static void loadScopeData() throws SQLException, IOException {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        Ehcache cache = ConfigStore.getInstance().getCacheHelper().getScopeCache();
        try {
            conn = getConnection();
            
            stmt = conn.createStatement();
            rs = stmt.executeQuery(getSQL(OPERATION_SELECT, "IS_OAUTH_SCOPE", Scope.SCOPE_COLUMNS)); //$NON-NLS-1$
            
            String scopeName = null;
            // Read each scope from the DB and store it in cache
            while (rs.next()) {
                Scope scope = new Scope();
                
                // Mark that this is an update (and not first creation)
                scope.setUpdate(true);
                
                scopeName = rs.getString(1);  // Set name
                scope.setName(scopeName);
                
                // Set scope components
                byte[] scopeData = rs.getBytes(2);
                scope.setValuesFromBytes(scopeData);
                
                Element element = new Element(scopeName, scope);
                cache.put(element);
            }
        } finally {
            closeStatement(stmt);
            
            releaseConnection(conn);
        }
    }
    
    
    /**
     * Method to load token scopes from the DB table
     * 
     * @param token whose scopes to load
     * @param conn connection to use for loading the scopes
     * @throws SQLException
     */
    static void loadTokenScopes(Token token, Connection conn) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
    
        try {
            stmt = conn.prepareStatement(getSQL(OPERATION_SELECT_WITH_WHERE, "IS_OAUTH_TOKEN_SCOPE", //$NON-NLS-1$
                                                Token.TOKEN_SCOPE_COLUMNS));
            stmt.setString(1, token.getTokenId());
    
            rs = stmt.executeQuery();
            List<String> list = new ArrayList<String>();
            while (rs.next()) {
                list.add(rs.getString(2));
            }
    
            // A token with no scope rows keeps whatever scopes it already had, which is none for a
            // freshly built token.
            if (list.size() > 0) {
                String[] values = new String[list.size()];
                list.toArray(values);
                
                token.setScopes(values);
            }
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
        }
    }
    
    
    /**
     * Method to create the SQL string for database operation
     * 
     * @param operation operation to perform - insert, update, select or delete
     * @param TABLENAME name of the table
     * @param COLUMNS array of column names for the table
     * @return SQL string
     */
    private static String getSQL(String operation, String TABLENAME, String[] COLUMNS) {
        StringBuilder sb = new StringBuilder();
        
        boolean insert = false;
        boolean update = false;
        boolean select = false;
        boolean selectwWhere = false;
        
        if (OPERATION_INSERT.equals(operation)) {
            sb.append(OPERATION_INSERT);
            sb.append(" INTO");//$NON-NLS-1$
            insert = true;
        } else if (OPERATION_UPDATE.equals(operation)) {
            sb.append(OPERATION_UPDATE);
            update = true;
        } else if (OPERATION_SELECT.equals(operation) || OPERATION_SELECT_WITH_WHERE.equals(operation)) {
            sb.append(OPERATION_SELECT);
            sb.append(" ");//$NON-NLS-1$
            select = true;
            if (OPERATION_SELECT_WITH_WHERE.equals(operation))
                selectwWhere = true;
        } else if (OPERATION_DELETE.equals(operation)) {
            // DELETE returns early because it needs only the table and key column, so the column
            // loop below is never run for it.
            sb.append(OPERATION_DELETE);
            sb.append(" FROM ");//$NON-NLS-1$
            
            sb.append(TABLENAME);
            sb.append(" WHERE ");   //$NON-NLS-1$
            sb.append(COLUMNS[0]);  // column 0 is the PK
            sb.append(" = ?");//$NON-NLS-1$
            
            return sb.toString();
        }
        
        if (insert) {
            sb.append(" ");//$NON-NLS-1$
            sb.append(TABLENAME);
            sb.append(" (");//$NON-NLS-1$
        }
        else if (update) {
            sb.append(" ");//$NON-NLS-1$
            sb.append(TABLENAME);
            sb.append(" SET ");//$NON-NLS-1$
        }

        StringBuilder sb_values = new StringBuilder("VALUES(");//$NON-NLS-1$
        // In case of update, do not add the PK - the first column would be PK
        int startIndex = update ? 1 : 0;
        for (int i = startIndex; i < COLUMNS.length; i++) {
            // Compares against startIndex rather than 0 so UPDATE, which starts at 1, also gets no
            // leading comma.
            if (i != startIndex) {  // first time no comma needed
                sb.append(',');//$NON-NLS-1$
                if (insert)
                    sb_values.append(',');//$NON-NLS-1$
            }
            
            sb.append(COLUMNS[i]);
            if (insert)
                sb_values.append('?');//$NON-NLS-1$
            
            if (update) {
                sb.append("=?");//$NON-NLS-1$
            }
        }
        
        if (select) {
            sb.append(" FROM ");//$NON-NLS-1$
            sb.append(TABLENAME);
        }
        else if (insert) {
            sb.append(") ");//$NON-NLS-1$
            sb.append(sb_values.toString());
            sb.append(")");
        }
        
        // For SELECTwithWHERE the key column is column 0 of the child table, which the callers
        // fill with the parent id, so every child row for that parent matches.
        if (update || selectwWhere) {
            sb.append(" WHERE ");   //$NON-NLS-1$
            sb.append(COLUMNS[0]);  // column 0 is the PK
            sb.append(" = ?");//$NON-NLS-1$
        }

        return sb.toString();
    }
    
    
    /**
     * Method to close a database ResultSet
     * 
     * @param rs ResultSet to close
     */
    private static void closeResultSet(ResultSet rs) {
        if (rs == null)
            return;
        
        // Close failures are ignored so cleanup in finally never replaces an exception that is
        // already propagating.
        try {
            rs.close();
        } catch (SQLException e) {
        }
    }
    
    
    /**
     * Method to close a database Statement
     * 
     * @param stmt Statement to close
     */
    private static void closeStatement(Statement stmt) {
        if (stmt == null)
            return;
        
        try {
            stmt.close();
        } catch (SQLException e) { }
    }
}
