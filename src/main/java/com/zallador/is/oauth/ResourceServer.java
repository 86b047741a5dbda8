/*
 * Decides whether an OAuth access token may reach a requested URI, either against the local
 * ConfigStore or by invoking the validation service on a remote authorization server alias. On
 * rejection, setError stores an error IData (code, reason, error, msgKey, msgArgs) on the current
 * InvokeState and a LoginException is thrown. setOAuthError turns such an IData into the HTTP
 * status, an optional WWW-Authenticate challenge and an HTML body. On success, the owner and
 * client id are written into the invocation's OAuthRuntimeData, where OAuthUtil reads them back.
 */
package com.zallador.is.oauth;

import com.zallador.is.oauth.config.AccessToken;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.Scope;
import com.zallador.is.oauth.config.Token;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.HTTPResponse;
import com.wm.app.b2b.server.HTTPServerUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSService;
import com.wm.net.HttpHeader;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.login.LoginException;

public class ResourceServer {

    /**
     * Created on the first getInstance call; the class keeps no per-instance state.
     */
    private static ResourceServer _instance;
    
    /**
     * Service invoked on a remote authorization server. validateToken also compares against it to
     * skip its own security log entry when running inside this service.
     */
    private static final String VALIDATION_SVC = "wm.server.oauth:validateAccessToken";
    private static final String secEventType = "AUTHENTICATION";
    private static final String SUCCESS = "SUCCESS";
    private static final String FAILURE = "FAILURE";
    
    private ResourceServer() {
        
    }
    
    public static ResourceServer getInstance() {        
        if (_instance == null) {
            _instance = new ResourceServer();
        }
        return _instance;
    }
    
    /**
     * Checks if the supplied access token is valid
     * @param accessTokenId
     * @param requestUri 
     * @throws LoginException   If the token is unknown, its client is disabled
     *                          or the request is outside the token's scopes
     * @return Token            Information about the OAuth token
     */
    public Token validateToken(String accessTokenId, String requestUri) 
    throws LoginException {       
        //check if the token exists
        String errMsgKey = null;
        // The access token only links to the token record: owner, client and scopes come from
        // getToken using its tokenId. An unknown id is rejected with 401 invalid_token.
        AccessToken accessToken = ConfigStore.getInstance().getAccessToken(accessTokenId);
        Token tokenInfo = null;
        if (accessToken == null) {
            setError("401", null, "invalid_token", "ISS.0010.8044", null);
            errMsgKey = "ISS.0010.8044";
        } else {
            //check the token 
            tokenInfo = ConfigStore.getInstance().getToken(accessToken.getTokenId());
            //check that the client is active         
            ClientRegistration client = ConfigStore.getInstance()
                                        .getClientRegistration(tokenInfo.getClientId());            
            // Checks run in order, and the first failure wins: a disabled client gives 400,
            // otherwise a URI outside every scope gives 403. A disabled client's scopes are never
            // checked.
            if (!client.isEnabled()) {
                setError("400", null, "invalid_request", "ISS.0010.8045", null);
                errMsgKey = "ISS.0010.8045";
            }
            
            //check that the request is within the scopes in the token
            else if (!isRequestInScope(tokenInfo.getScopes(), requestUri)) {
                setError("403", null, "insufficient_scope", "ISS.0010.8046", null);
                errMsgKey = "ISS.0010.8046";
            }
        }
        // On any rejection the error IData is already stored. The security log entry carries the
        // text without the key prefix, while the exception message includes "[key] ".
        if (errMsgKey != null) {
            if (AuditLogManager.isSecurityLogEnabled()) {
                NSService svc = InvokeState.getCurrentService();
                if (svc == null || !svc.toString().equals(VALIDATION_SVC)) {
                    String msg = OAuthUtil.formatMessage(errMsgKey, null); // no args expected
                    AuditLogManager.securityLog(secEventType, msg, FAILURE);
                }
            }   
            throw new LoginException(OAuthUtil.formatMessage(errMsgKey, null, true));       
        }
        // Non-null only when every check passed; every failure path throws instead.
        return tokenInfo;
    }
    
    /**
     * 
     * @param scopes
     * @param requestURI
     * @return True if the URI matches any value of any of the specified scopes  
     * @throws LoginException 
     */
    private boolean isRequestInScope(String[] scopes, String requestURI) 
                                throws LoginException {
        for (String scopeName : scopes) {
            Scope scope = ConfigStore.getInstance().getScopeMapping(scopeName);            
            for (String scopeValue : scope.getValues()) {
                if (scopeValue.indexOf(':')>0) {
                    //it's a full URL
                    if (scopeValue.equals(requestURI)) {
                        //request is in scope
                        return true;
                    }
                } else {
                    //it's just a resource path
                    if (scopeMatchesStartOfRequest(requestURI, scopeValue)) {
                        return true;
                    }
                }
            }
        }
        //request is not in any scope
        return false;
    }
    
    /**
     * Turns the scope into a regex by replacing "/" and ":" with ".", which matches any character.
     * lookingAt requires a match starting at the first character of the URI but not covering all
     * of it. So ".rest.orders" matches "/rest/orders/42" but not "/api/rest/orders". Other regex
     * metacharacters in the scope keep their regex meaning.
     */
    private boolean scopeMatchesStartOfRequest(String requestURI, String scope) {
        //request is in scope if it starts with the resource path
        //replace / and : with . before using the scope as a pattern
        String toMatch = scope.replaceAll("/", ".");
        toMatch = toMatch.replaceAll(":", ".");
        Pattern pattern = Pattern.compile(toMatch);
        Matcher matcher = pattern.matcher(requestURI);
        return matcher.lookingAt();
    }
    
    /**
     * Reformat the error data into an HTML formatted response.
     * @param respHdr     The response header
     * @param response    The response the HTML body is written to
     * @param oauthError  IData the error data
     * @param sagNoAuth   If true, no WWW-Authenticate header is set
     */
    public void setOAuthError(HttpHeader respHdr, HTTPResponse response, IData oauthError, boolean sagNoAuth) {
        // Reads the fields written by setError, or by a remote server's oauth_error; msgArgs must
        // be an Object[] or absent.
        IDataMap pipe = new IDataMap(oauthError);
        int code = pipe.getAsInteger("code");
        String reason = pipe.getAsString("reason");
        String error = pipe.getAsString("error");
        Object args = pipe.get("msgArgs");
        String msg = OAuthUtil.formatMessage(pipe.getAsString("msgKey"), args == null ? null : (Object[])args, true);

        respHdr.setResponse(code, reason);
        // For codes other than 400 and 500 a Bearer challenge is built, e.g. Bearer realm="R"
        // encoding="E", error="invalid_token", error_description="[K] text". It is sent only when
        // sagNoAuth is false, but the protocol cookie id is cleared either way.
        if (code != 400 && code != 500) {
            StringBuilder sb = new StringBuilder("Bearer");
            sb.append(" realm=\"").append(Config.getHttpSecurityRealm());
            sb.append("\" encoding=\"").append(Config.getHttpAuthEncoding());
            sb.append("\", error=\"").append(error);
            sb.append("\", error_description=\"").append(msg).append("\"");
            if (!sagNoAuth) {
                respHdr.setField("WWW-Authenticate", sb.toString());
            }
            if (InvokeState.getCurrentState().getProtocolInfoIf() instanceof ProtocolState)
            {
                ((ProtocolState)InvokeState.getCurrentState().getProtocolInfoIf()).clearCookieID();
            }
        }        
        
        // Independent of the code; set only when the system property equals "true" in any case.
        if ("true".equalsIgnoreCase(System.getProperty("watt.server.oauth.custom.responseHeader"))) {
            respHdr.setField("X-OAuth-Error", msg);
        }
        
        respHdr.addField("Content-Type", "text/html; charset=" + EncodingNames.getIANAName("UTF-8"));
        // The HTML body shows the status line, then the error and, when present, the description,
        // all inserted as given.
        StringBuffer body = new StringBuffer();
        
        body.append("<!DOCTYPE HTML PUBLIC>\n");
        body.append("<html><body>");

        body.append("<h3>").append(code).append(" ").append(reason).append("</h3>");
        
        body.append("<br>error=");
        body.append(error);
        if (msg != null) {
            body.append("<br><br>error_description=");
            body.append(msg);
        }
        body.append("</body></html>");

        try {
            response.write(EncUtil.getNetBytes(body.toString()));
        } catch (IOException e) {
        }
    }
    
    /**
     * A null reason is replaced by the recommended phrase for the code; args may be null and are
     * stored as msgArgs for later formatting.
     */
    private static void setError(String code, String reason, String error, String msgKey,
                                 String[] args) {
        if (reason == null) {
            reason = HTTPServerUtil.getRecomendedReason(code);
        }
        InvokeState.getCurrentState().setOAuthError(
                IDataFactory.create(new Object[][] {
                        { "code",code },
                        { "reason", reason },
                        { "error", error },
                        { "msgKey", msgKey },
                        { "msgArgs", args }
        }));
    }
    
    /**
     * Checks if the specified token is allowed to access the specified request URI
     * @param accessToken                       token id
     * @param requestUri                        the request
     * @return String                           the value of the resource_owner property
     * @throws LoginException                   If an error occurs and the request is denied
     */
    public static String handleToken(String accessToken, String requestUri) throws LoginException {
        
        // The alias defaults to "local", which validates in this server. Any other value is the
        // remote server alias passed to pub.remote:invoke.
        String authServer = Config.getProperty("local", "watt.server.oauth.authServer.alias");
        if ("local".equals(authServer)) {
             // validateToken either returns a token or throws, so a successful return records the
             // owner and client before returning the owner.
             Token token = ResourceServer.getInstance().validateToken(accessToken, requestUri);
            if (token != null) {
                updateOAuthRuntimeData(token.getOwnerId(), token.getClientId());
                return token.getOwnerId();
            } else {
                return null;
            }
        } else {
            IData input = IDataFactory.create(
                    new Object[][] {
                            { "token", accessToken },
                            { "request_uri", requestUri } }
            );
            IDataMap  pipe = new IDataMap(input);
            
            // As in OAuthUtil.checkAndCreateOAuthClientUser, both users are switched to
            // Administrator when they are not administrators, and restored in the finally block.
            User stateUser = null;
            User sessionUser = null;        
            Session session = InvokeState.getCurrentSession();
            if (session != null) {
                sessionUser = session.getUser();
                if (sessionUser == null || !sessionUser.isAdministrator()) {
                    session.setUser(UserManager.getUser("Administrator"));
                }
            }       
            stateUser = InvokeState.getCurrentUser();
            if (stateUser == null || !stateUser.isAdministrator()) {
                InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
            } 
            // $close, $alias, $service and $scope are control fields for pub.remote:invoke, placed
            // in the same pipeline as the token and request_uri inputs.
            pipe.put("$close", "true");
            pipe.put("$alias", authServer);
            pipe.put("$service", VALIDATION_SVC);
            pipe.put("$scope", "SESSION");
            IData output = null;
            try {
                output = Service.doInvoke("pub.remote", "invoke", pipe.getIData());
            } catch (Throwable t) {
                // Any failure of the remote call is recorded as a 500 error naming the alias and
                // the cause. It is also logged, then thrown as OAuthLoginException with the same
                // prefixed text.
                setError("500", null, "28", "ISS.0010.8050", new String[] {authServer, t.getLocalizedMessage()});
                String message = OAuthUtil.formatMessage("ISS.0010.8050", 
                        new String[] {authServer, t.getLocalizedMessage()}, true);
                Server.logError(Server.getErrorText(t), message);
                throw new OAuthLoginException(message);
            } finally {
                if (session != null) {
                    session.setUser(sessionUser);
                }
                InvokeState.setCurrentUser(stateUser);
            }
            
            // An oauth_error in the remote output is copied onto this invocation, so setOAuthError
            // can report it here, then security-logged and thrown. A null output returns null and
            // leaves the runtime data untouched.
            if (output != null) {
                IDataMap outpipe = new IDataMap(output);
                
                IData oauthError = outpipe.getAsIData("oauth_error");
                if (oauthError != null) {
                    InvokeState.getCurrentState().setOAuthError(oauthError);
                    IDataMap err = new IDataMap(oauthError);
                    Object args = err.get("msgArgs");
                    String msg = OAuthUtil.formatMessage(err.getAsString("msgKey"), 
                                        (args == null ? null : (Object[])args), true);
                    AuditLogManager.securityLog(secEventType, msg, FAILURE);
                    throw new LoginException(msg);
                }
                String ownerId = outpipe.getAsString("resource_owner");
                String clientId = outpipe.getAsString("client_id");
                updateOAuthRuntimeData(ownerId, clientId);
                return ownerId;
            }
            return null;            
        } 
    }
    
    /**
     * Reuses the invocation's runtime data when present and overwrites only its owner and client.
     * The protocol cookie id is cleared for ProtocolState requests before the data is stored back.
     */
    private static void updateOAuthRuntimeData(String ownerId, String clientId) {       
        InvokeState state = InvokeState.getCurrentState();
        OAuthRuntimeData oauthData = state.getOAuthRuntimeData();
        if (oauthData == null) {
            oauthData = new OAuthRuntimeData();
        }       
  
        oauthData.setResourceOwnerId(ownerId);
        oauthData.setClientId(clientId);
        if (state.getProtocolInfoIf() instanceof ProtocolState) {
            ((ProtocolState)state.getProtocolInfoIf()).clearCookieID();
        }
        state.setOAuthRuntimeData(oauthData);    
    }
    
}
