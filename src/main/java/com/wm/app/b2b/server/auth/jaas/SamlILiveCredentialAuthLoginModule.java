/*
 * Authenticates a user name and password by fetching a SAML assertion from a REST endpoint whose
 * URL is read from a system property, then parses the assertion into a security token. The token
 * is kept in an instance field, not shared state, so commit depends on authenticate having run on
 * the same instance. Commit registers the user through SamlILiveAuthUtil.addUser, which also sets
 * the tenant and stage IDs on the current thread's InvokeState. The module does nothing outside
 * ILive mode, and the nested RESTClient performs the HTTP exchange and returns null on any
 * failure.
 */
package com.wm.app.b2b.server.auth.jaas;

import com.zallador.security.identity.SagSecurityToken;
import com.zallador.security.jaas.login.SagCredentials;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.auth.saml.SAMLOSGiManager;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.net.HttpContext;
import com.wm.net.HttpHeader;
import com.wm.util.JournalLogger;
import com.wm.util.Streams;
import com.wm.util.Values;
import com.wm.util.coder.IDataJSONCoder;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.login.LoginException;

public class SamlILiveCredentialAuthLoginModule extends AbstractLoginModule {

    protected static final String IS_SAML_ILIVE_CREDENTIAL_AUTH_LM_SUCCESS = "IS_SamlILiveCredentialAuthLoginModule_Success";

    /**
     * System property that names the REST endpoint; when it is unset or blank, authenticate
     * returns false.
     */
    public static final String ILIVE_AUTH_SAML_REST_URL = "watt.server.ilive.auth.saml.RESTURL";
    
    /**
     * Assigned as soon as an assertion parses, before the tenant and user checks, so it can be
     * non-null even when authenticate returned false.
     */
    private SagSecurityToken token = null;
    
    /**
     * This method adds the user to WM and it will be called by JAAS subsystem during login attempt
     * using this login module.
     * @return true if user is added by this LoginModule successfully and false otherwise
     */
   @Override
    public boolean commit() throws LoginException {
        
        if ( token != null ) {
            // addUser returns null when the token has no non-empty tenantID attribute or when
            // registration throws, and commit then returns false.
            User user = SamlILiveAuthUtil.addUser(token);
            if ( user != null ) {
                this.userId = user.getName();
                SagCredentials sagCreds =
                    (SagCredentials) super.sharedState.get("com.zallador.security.jaas.sagcredentials");
                sagCreds.setUserName(this.userId);
                return super.commit();
            }
        }
        return false;
    }

    protected boolean authenticate(SagCredentials userCreds) throws LoginException {
        // Only for ILIVE processing
        if ( !Server.inILive() ) {
            return false;
        }

        boolean retVal = false;
        
        // Either the basic module's or the delegated SAML module's success key is passed to
        // continueWithAuthentication.
        if(!continueWithAuthentication(new String[]{"IS_BasicLoginModule_Success",
                "IS_SamlILiveDelegatedAuthLoginModule_Success"})) {
            return false;
          }
        
        boolean userPresent = true;
        boolean passwordPresent = true;
        String userName = null;
        String tenantId = null;
	// A null or empty user name, or a null or empty password, ends in false before any network
	// call.
	String username = userCreds.getUserName();
        if ( username == null || username.length() == 0 ) {
            userPresent = false;
        }
        String password = null;
        if ( userCreds.getPassword() == null ) {
            passwordPresent = false;
        } else {
            // The password char array becomes a String because RESTClient takes it as one.
            password = new String(userCreds.getPassword());
        }
        if ( password == null || password.length() == 0 ) {
            passwordPresent = false;
        }
        
        if ( !userPresent || !passwordPresent ) {
            return false;
        }
        
        // A property set only to spaces, such as "   ", trims to empty and is treated like an
        // unset URL.
        String url = getILiveSAMLRESTURL();
        if (url == null || url.isEmpty() || url.trim().isEmpty() ) {
			return false;
        }
        // A null assertion, from any request failure or non-OK status, leaves retVal false without
        // throwing.
        String samlAssertion = RESTClient.getSAMLAssertion(url, username, password);
        if (samlAssertion != null) {
            try {
                SAMLOSGiManager manager = SAMLOSGiManager.instance();
                
                token = manager.getSagSecurityToken(samlAssertion);
                tenantId = SamlILiveAuthUtil.getTenantID(token);
                userName = SamlILiveAuthUtil.getUserPrincipalName(token);
                
                // The tenant ID must be non-empty, while the user name only has to be non-null.
                if ( tenantId != null && !tenantId.isEmpty() ) {
                    if ( userName != null ) {
                        retVal = true;
                        JournalLogger.log(9, 12, 6, userName);
                        super.sharedState.put(IS_SAML_ILIVE_CREDENTIAL_AUTH_LM_SUCCESS, "true");
                    }
                }
            }
            catch (Exception e) {
                // Parse failures abort the login with LoginException rather than returning false.
                this.userId = null;
                JournalLogger.logError(12, 12, this.userId, e);
                throw new LoginException(e.getLocalizedMessage());
            }
        }
        
        return retVal;
    }
    
    /**
     * The property is read on every call, so a changed value applies to the next login.
     */
    private static String getILiveSAMLRESTURL() {
	return System.getProperty(ILIVE_AUTH_SAML_REST_URL);
    }
    
    /**
     * Fetches an assertion from the endpoint using an HttpContext built from the caller's user
     * name and password, asking for JSON.
     */
    public static class RESTClient {
        private static final String ASSERTION = "assertion";
        private static final String APPLICATION_JSON = "application/json";
        /**
         * Status is compared as a string, so for example "204" or a redirect status is logged as
         * an error and yields null.
         */
        private static final List<String> HTTP_STATUS_OK_LIST = Arrays.asList("200", "201", "202");
        
        public static String getSAMLAssertion(String url, String username, String password) {
            HttpContext ctx = new HttpContext(username, password);
            ctx.setRequestHeader("Accept", APPLICATION_JSON);
            final Values connectionContext = new Values();
            // Names the trust store the connection context uses for this request.
            connectionContext.put("trustStore", "DEFAULT_WMCLOUD_TRUSTSTORE");
            ctx.setConnectionContext(connectionContext);
            
            String assertion = null;
            try {
                IDataJSONCoder jsonCoder = new IDataJSONCoder();
                InputStream is = ctx.get(url);
                
                // The body is read fully before the response header is checked; the status then
                // decides whether the bytes are decoded.
                byte[] outArray = Streams.readFully(is);
                HttpHeader httpHeader = ctx.getResponseHeader();
                if (httpHeader == null) {
                    // Without a response header there is no status to check, so null is returned.
                    return assertion;
                } else {
                    Values header = httpHeader.getValues();
                    String responseStatus = header.getString("status");
                    String statusMessage = header.getString("statusMessage");
                    // Get assertion if okay response
                    if (HTTP_STATUS_OK_LIST.contains(responseStatus)) {
                        // The body is decoded as JSON and the "assertion" value is taken as a
                        // string; a missing key gives null.
                        IData outParams = jsonCoder.decodeFromBytes(outArray);
                        assertion = ValuesEmulator.getString(outParams, ASSERTION);
                    } else {
                        JournalLogger.logError(44, 12, url, statusMessage);
                    }
                }
            } catch (Exception e) {
                // Every exception is logged and swallowed, so callers only ever see null.
                JournalLogger.logError(44, 12, url, e.getLocalizedMessage());
            } finally {
                if (ctx != null) {
                    // Closing runs on every path, including the early return when no header is
                    // present.
                    ctx.close();
                }
            }
            
            return assertion;
        }
    }
}
