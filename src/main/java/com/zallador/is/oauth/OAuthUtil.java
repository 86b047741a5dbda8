/*
 * Static helpers for the server's OAuth code: they copy OAuth and approval-page settings from
 * server configuration into a pipeline map, read and write the OAuthRuntimeData attached to the
 * current InvokeState, build HTTP error responses by invoking pub.flow services, and look up
 * localized messages in a resource bundle. The error helpers format their text through
 * formatMessage, which falls back to the bare key when the bundle lacks it. They pass any failure
 * through throwServiceException, so callers see only ServiceException.
 * checkAndCreateOAuthClientUser and the securityLog helpers read and change the current
 * invocation's user or runtime data, so they must run inside a service invocation.
 */
package com.zallador.is.oauth;

import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.HTTPServerUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.net.HttpHeader;
import com.wm.util.Config;
import com.wm.util.text.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.security.auth.login.LoginException;

public class OAuthUtil {

    /**
     * Event type and outcome passed to AuditLogManager.securityLog by both securityLog overloads;
     * this class writes only FAILURE entries.
     */
    private static final String secEventType = "AUTHENTICATION";
    private static final String FAILURE = "FAILURE";
    
    /**
     * Resolved through BundleUtil on every call; formatMessage is the only caller.
     */
    private static ResourceBundle getBundle() {
        return BundleUtil.getBundle("com.zallador.is.resources.OAuthErrorBundle");
    }
    
    /**
     * Copies the raw property strings so callers can display or edit them; no parsing or defaults
     * are applied except for the alias.
     */
    public static void getOAuthSettings(IDataMap pipe) {
        pipe.put("requireHTTPS", Config.getProperty("watt.server.oauth.requireHTTPS"));
        pipe.put("authCodeLifetime", Config.getProperty("watt.server.oauth.authCode.expirySeconds"));
        pipe.put("accessTokenLifetime", Config.getProperty("watt.server.oauth.token.defaultExpirySeconds"));
        // The two-argument form supplies "local" when the alias property is unset;
        // ResourceServer.handleToken reads the same property with the same default and treats
        // "local" as validating tokens in this server.
        pipe.put("remoteServerAlias", Config.getProperty("local", "watt.server.oauth.authServer.alias"));
    }
    
    public static int getGlobalAccessTokenLifetime() {
        // Falls back to 3600 seconds (one hour) when the property is unset.
        return Config.getIntProperty(3600, "watt.server.oauth.token.defaultExpirySeconds");
    }
       
    public static int getGlobalAuthCodeLifetime() {
        // Falls back to 10*60 = 600 seconds (ten minutes) when the property is unset.
        return Config.getIntProperty(10*60, "watt.server.oauth.authCode.expirySeconds");
    }
    
    public static void getApprovalPageSettings(IDataMap pipe) {
        pipe.put("approvalpg_title", Config.getProperty("watt.server.oauth.approvalpage.title"));
        // The logo value goes through makeAbsoluteURL, so a relative file name is prefixed with
        // the current request's host and port.
        pipe.put("approvalpg_logo_filename", makeAbsoluteURL(Config.getProperty("watt.server.oauth.approvalpage.logo")));
        pipe.put("approvalpg_heading", Config.getProperty("watt.server.oauth.approvalpage.header"));
        pipe.put("approvalpg_footer", Config.getProperty("watt.server.oauth.approvalpage.footer"));
        pipe.put("approvalpg_hostport", getHostAndPort());      
    }
    
    /**
     * Returns null when there is no current InvokeState or no runtime data is attached; the data
     * is filled by ResourceServer.updateOAuthRuntimeData or by securityLog.
     */
    public static String getCurrentClientId() {
        String clientId = null;
        InvokeState state = InvokeState.getCurrentState();
        if (state != null) {
            OAuthRuntimeData oauthData = state.getOAuthRuntimeData();
            if (oauthData != null) {
                clientId = oauthData.getClientId();
            }
        }
        return clientId;
    }
    
    public static String getCurrentResourceOwner() {
        String currentUser = null;
        InvokeState state = InvokeState.getCurrentState();
        if (state != null) {
            OAuthRuntimeData oauthData = state.getOAuthRuntimeData();
            if (oauthData != null) {
                currentUser = oauthData.getResourceOwnerId();
            }
        }
        return(currentUser);
    }
   
    /**
     * Counts as OAuth if the invocation already carries non-empty runtime data; otherwise it
     * inspects only the scheme of the HTTP Authorization header, without validating any token.
     */
    public static boolean isOAuthRequest() {
        boolean isOAuth = false;
        InvokeState state = InvokeState.getCurrentState();
        if (state != null) {
            OAuthRuntimeData oauthData = state.getOAuthRuntimeData();
            isOAuth = (oauthData != null && !oauthData.isEmpty());
        }
        if (!isOAuth) {
            InvokeState istate = InvokeState.getCurrentState();
            if(null != istate ){
                ProtocolInfoIf pi = istate.getProtocolInfoIf();
                if( pi instanceof ProtocolState ){
                    ProtocolState ps = (ProtocolState)pi;
                    HttpHeader reqHdr = ps.getReqHdr();
                    if(reqHdr != null){
                        String authHdr=reqHdr.getFieldValue("AUTHORIZATION");
                        if (null != authHdr) {
                            // Splits on a single space so the first element is the scheme: "Bearer
                            // abc123" gives "Bearer", which matches case-insensitively, while
                            // "Basic xyz" does not.
                            String[] authHdrTokens = authHdr.split(" ");
                            if(authHdrTokens[0].equalsIgnoreCase("Bearer") || authHdrTokens[0].equalsIgnoreCase("access_token")) {
                                isOAuth = true;
                            }
                        }
                    }
                }
            }
        }
        return(isOAuth);
    }
            
    /**
     * A null reason is replaced by the recommended phrase for the status code. The status is set
     * through pub.flow:setResponseCode, and an X-OAuth-Error header is added only when the system
     * property equals "true" in any case. The code, reason and message are then also copied into
     * the pipeline.
     */
    public static void setErrorResponse(IDataMap pipe, String code, String reason, 
                                             String msgKey, Object[] args) throws ServiceException {
        if (reason == null) {
            reason = HTTPServerUtil.getRecomendedReason(code);
        }
        // includeKey is true, so the text is prefixed with "[key] " for the response.
        String message = formatMessage(msgKey, args, true);         
        try {
            IData responseCode = IDataFactory.create(
                                    new Object[][] 
                                     { { "responseCode",code },
                                       { "reasonPhrase", reason }}
                                 );
            Service.doInvoke("pub.flow", "setResponseCode", responseCode);
            if ("true".equalsIgnoreCase(System.getProperty("watt.server.oauth.custom.responseHeader"))) {
                IData header = IDataFactory.create(
                        new Object[][] 
                         { { "fieldName", "X-OAuth-Error" },
                           { "fieldValue",  message } } );
                Service.doInvoke("pub.flow", "setResponseHeader", header);
            }
            pipe.put("code", code);
            pipe.put("reason", reason);
            if (message != null) {
                pipe.put("message", message);
            }   
        } catch (Exception e) {
            // Any failure from the invoked services surfaces as a ServiceException.
            throwServiceException(e);
        }
    }
    
    /**
     * Like setErrorResponse, but also writes a JSON body through pub.flow:setResponse and puts the
     * error code before the message in the X-OAuth-Error header. For example, error
     * "invalid_client" with message "[K] text" gives {"error" : "invalid_client",
     * "error_description" : "[K] text"}.
     */
    public static void setOAuthErrorResponse(String code, String reason, String error,
            String msgKey, Object[] args) throws ServiceException {
        if (reason == null) {
            reason = HTTPServerUtil.getRecomendedReason(code);
        }
        String message = formatMessage(msgKey, args, true);  
        try {
            IData responseCode = IDataFactory.create(new Object[][] {
                { "responseCode", code }, { "reasonPhrase", reason } } );
            Service.doInvoke("pub.flow", "setResponseCode", responseCode);
            if ("true".equalsIgnoreCase(System.getProperty("watt.server.oauth.custom.responseHeader"))) {
                IData header = IDataFactory.create(new Object[][] {
                    { "fieldName", "X-OAuth-Error" },
                    { "fieldValue",  error + " " + message } });
                Service.doInvoke("pub.flow", "setResponseHeader", header);
            }
            // The body is assembled by plain string concatenation; error and message are inserted
            // exactly as given.
            StringBuffer body = new StringBuffer();
            body.append("{\n");
            body.append("  \"error\" : \"").append(error).append("\",\n");
            if (message != null) {
                body.append("  \"error_description\" : \"").append(message).append("\"\n");
            }
            body.append("}");
            IData response = IDataFactory.create(new Object[][] {
                { "string", body.toString()}, {"contentType", "application/json"},
                {"encoding", "UTF-8" }});
            Service.doInvoke("pub.flow", "setResponse", response);
        } catch (Exception e) {
            throwServiceException(e);
        }
    }
        
    public static String formatMessage(String key, Object[] args) {
        return formatMessage(key, args, false);
    }
    
    /**
     * Looks up the key, optionally prefixes "[key] ", and runs MessageFormat only when args are
     * non-empty, so text used without args keeps its braces and quotes literally. A key missing
     * from the bundle returns the bare key with no prefix. Example: key K with text "Client {0}
     * disabled", args {"abc"} and includeKey true gives "[K] Client abc disabled".
     */
    public static String formatMessage(String key, Object[] args, boolean includeKey) {
        String resource = null;    
        try
        {
            resource = getBundle().getString(key);
            StringBuffer sb = new StringBuffer();
            if (includeKey) {
                sb.append('[');
                sb.append(key);
                sb.append("] ");
            }
            if (args != null && args.length > 0) {
                sb.append(MessageFormat.format(resource, args));
            } else {
                sb.append(resource);
            }
            resource = sb.toString();
        }
        catch (MissingResourceException mre)
        {
            resource = key;
        }
        return resource;
    }
    
    /**
     * Always throws: a ServiceException is rethrown unchanged; anything else is wrapped with its
     * localized message and its stack trace copied over.
     */
    public static void throwServiceException(Throwable t) throws ServiceException {     
        if (t instanceof ServiceException) {
            throw (ServiceException)t;
        } else {
            ServiceException e = new ServiceException(t.getLocalizedMessage());
            e.setStackTrace(t.getStackTrace());
            throw e;
        }
    }
    
    /**
     * Returns true only when the user names a registered client of type "confidential" whose
     * secret equals the password. In that case it registers a server user with the same name and
     * password through wm.server.access:addUsers. Empty input, an unknown or non-confidential
     * client, or a wrong secret return false without side effects.
     */
    public static boolean checkAndCreateOAuthClientUser(String user, String password) 
            throws LoginException 
    {
        if (Strings.isEmpty(user) || Strings.isEmpty(password)) {
            return false;
        }
        
        ClientRegistration clientreg = ConfigStore.getInstance().getClientRegistration(user);
        if (clientreg != null && "confidential".equals(clientreg.getType()) 
                && clientreg.getClientSecret().equals(password)) 
        {
            // addUsers takes "name;password" in its users field.
            IData userIn = IDataFactory.create(
                    new Object[][] 
                     { {"users",user + ';' + password } } );
            
            // Saves both the session user and the invocation user. Any of them that is not an
            // administrator is switched to Administrator for the addUsers call. The finally block
            // puts both originals back, null included, even when the call fails.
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
            try {
                Service.doInvoke("wm.server.access", "addUsers", userIn);
            } catch (Exception e) {
                // The failure is logged before being rethrown as a LoginException carrying only
                // its message.
                Server.logError(e);
                throw new LoginException(e.getMessage());
            } finally {
                if (session != null) {
                    session.setUser(sessionUser);
                }
                InvokeState.setCurrentUser(stateUser);
            }
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Uses the host-and-port info of the current HTTP request; any other protocol yields an empty
     * string.
     */
    private static String getHostAndPort() {
        ProtocolInfoIf proto = InvokeState.getCurrentState().getProtocolInfoIf();
        if (proto instanceof HTTPState) {
            return ((HTTPState)proto).getHostAndPortInfo();
        } else {
            return "";
        }
    }
    
    /**
     * Empty or null values and values starting with "http" or "file" (in any case) are returned
     * unchanged. Anything else is treated as relative and prefixed with getHostAndPort().
     */
    private static String makeAbsoluteURL(String url) {
        if (Strings.isEmpty(url)) {
            return url;
        } else if (!url.toLowerCase().startsWith("http") && !url.toLowerCase().startsWith("file")) {
            return getHostAndPort() + url;
        } else {
            return url;
        }
    }
    
    /**
     * Null gives null; otherwise form-encodes in UTF-8, so "a b&c" becomes "a+b%26c".
     */
    public static String encodeUrlUTF8(String url) {
        String encodedURL = null;
        if (url != null) {
            try {
                encodedURL = URLEncoder.encode(url, "UTF-8");
            } catch(UnsupportedEncodingException e) {
            }
        }
        return encodedURL;
    }

    /**
     * Reverse of encodeUrlUTF8: "a+b%26c" becomes "a b&c"; null gives null, and a malformed %
     * sequence makes URLDecoder throw IllegalArgumentException.
     */
    public static String decodeUrlUTF8(String url) {
        String decodedURL = null;
        if (url != null) {
            try {
                decodedURL = URLDecoder.decode(url, "UTF-8");
            } catch(UnsupportedEncodingException e) {
            }
        }
        return decodedURL;
    }
    
    public static void setStandardOAuthResponseHeaders() throws ServiceException
    {
        try {
            IData[] headers = 
                {
                    IDataFactory.create(new Object[][] {
                        {"fieldName", "Content-type"},
                        {"fieldValue", "application/json;charset=UTF-8"}
                    }),
                    IDataFactory.create(new Object[][] {
                        {"fieldName", "Cache-Control"},
                        {"fieldValue", "no-store"}
                    }),
                    IDataFactory.create(new Object[][] {
                        {"fieldName", "Pragma"},
                        {"fieldValue", "no-cache"}
                    })
                };
            
            IDataMap input = new IDataMap();
            input.put("headers", headers);
            
            Service.doInvoke("pub.flow", "setResponseHeaders", input.getIData());
        } catch (Exception e) {
            throwServiceException(e);
        }
    }
    
    /**
     * Both overloads first replace the invocation's runtime data with this client id and the
     * current user's name, so getCurrentClientId afterwards returns this id. This one passes a
     * bundle key and args; the other passes finished text.
     */
    public static void securityLog(String clientId, String bundleKey, Object[] args) {
        setOAuthRuntimeData(clientId);
        AuditLogManager.securityLog(secEventType, bundleKey, FAILURE, args);
    }
    
    public static void securityLog(String clientId, String message) {
        setOAuthRuntimeData(clientId);
        AuditLogManager.securityLog(secEventType, message, FAILURE);
    }
    
    /**
     * Always creates a fresh object, discarding any runtime data already attached; it requires a
     * current user because it dereferences getCurrentUser().
     */
    private static void setOAuthRuntimeData(String clientId) {
          OAuthRuntimeData data = new OAuthRuntimeData();
          data.setClientId(clientId);
          data.setResourceOwnerId(InvokeState.getCurrentUser().getName());
          InvokeState.getCurrentState().setOAuthRuntimeData(data);
      }
}
