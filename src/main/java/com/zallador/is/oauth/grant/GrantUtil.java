package com.zallador.is.oauth.grant;

import com.zallador.is.oauth.ConfigStore;
import com.zallador.is.oauth.OAuthUtil;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for Grant types.
 */
public class GrantUtil {
    /**
     * Used to indicate a type of URI, query parameter.
     */
    public static int TYPE_QUERY = 0;
    /**
     * Used to indicate a type of URI, fragment.
     */
    public static int TYPE_FRAGMENT = 1;

    protected static String appendFragment(String uri, String[][] params) throws ServiceException {
        return appendToURI(uri, params, TYPE_FRAGMENT);
    }

    protected static String appendFragment(String uri, List<String[]> params) throws ServiceException {
        return appendToURI(uri, params, TYPE_FRAGMENT);
    }


    protected static String appendQueryParams(String uri, String[][] params) throws ServiceException {
        return appendToURI(uri, params, TYPE_QUERY);
    }

    protected static String appendQueryParams(String uri, List<String[]> params) throws ServiceException {
        return appendToURI(uri, params, TYPE_QUERY);
    }

    /**
     * A null params array returns null, not the unchanged uri, unlike the List overload.
     */
    protected static String appendToURI(String uri, String[][] params, int type) throws ServiceException {
        if (params != null) {
            ArrayList<String[]> paramList = new ArrayList<String[]>(params.length);
            for (String[] param : params) paramList.add(param);
            return appendToURI(uri, paramList, type);
        }
        return null;
    }

    protected static String appendToURI(String uri, List<String[]> params, int type) throws ServiceException {
        // The uri must be non-null, because the StringBuffer constructor throws on null.
        StringBuffer uriBuffer = new StringBuffer(uri);

        if (params != null && params.size() > 0) {
            // The separator is added before filtering, so if every pair is skipped, trimming the
            // last character removes only that separator; {"a","1"},{"b",null} gives "uri?a=1".
            if (type == TYPE_QUERY) uriBuffer.append('?');
            else uriBuffer.append('#');
            try {
                for (String[] param : params) {
                    // A pair with a null or empty name or value is silently omitted.
                    if (param[0] == null || param[0].isEmpty()) continue;
                    if (param[1] == null || param[1].isEmpty()) continue;
                    uriBuffer.append(URLEncoder.encode(param[0], "UTF-8"));
                    uriBuffer.append('=');
                    uriBuffer.append(URLEncoder.encode(param[1], "UTF-8"));
                    uriBuffer.append('&');
                }
            } catch (Exception e) {
                throw new ServiceException(e);
            }
            // remove last ampersand
            uriBuffer.setLength(uriBuffer.length() - 1);
        }

        return uriBuffer.toString();
    }

    /**
     * Sets the error response with a single argument.
     *
     * @throws ServiceException
     */
    protected static void setErrorResponse(IDataMap pipe, String code, String reason, String msgKey, String arg) throws ServiceException {
        OAuthUtil.setErrorResponse(pipe, code, reason, msgKey, new Object[] {arg});
    }


    /**
     * Sets the OAuth error response with a single argument.
     *
     * @throws ServiceException
     */
    protected static void setAccessTokenErrorResponse(String code, String reason, String error, String msgKey, String arg)throws ServiceException {
        OAuthUtil.setOAuthErrorResponse(code, reason, error, msgKey, new Object[] {arg});
    }

    /**
     * Sets the OAuth error response with a set of arguments.
     *
     * @throws ServiceException
     */
    protected static void setAccessTokenErrorResponse(String code, String reason, String error, String msgKey, Object [] args) throws ServiceException {
        OAuthUtil.setOAuthErrorResponse(code, reason, error, msgKey, args);
    }

    /**
     * Redirect the client to the specified location.
     *
     * @throws ServiceException
     */
    protected static void redirectClient(String location, IDataMap pipe) throws ServiceException{
        try {
            // set response header to 302 FOUND
            IData responseCode = IDataFactory.create(new Object[][] {{"responseCode", "302"}, {"reasonPhrase", "Found"}});
            // The status is set before the Location header; both go through pub.flow services on
            // the current HTTP response.
            Service.doInvoke("pub.flow", "setResponseCode", responseCode);

            // send redirect URI in response header; the client code will send the user straight to the client's redirect URI
            IData header = IDataFactory.create(new Object[][] {{"fieldName", "Location"}, {"fieldValue", location}});
            Service.doInvoke("pub.flow", "setResponseHeader", header);
            // remove all pipeline entries to avoid returning bad data
            pipe.clear();
        } catch (Exception e) {
            OAuthUtil.throwServiceException(e);
        }
    }

    /**
     * Return the client's "official" registered redirection uri or return null if there's none.
     * The client is looked up by client_id in the pipeline and must have a single registered redirect uri.
     */
    protected static String getRegisteredRedirectionUri(IDataMap pipe) {
        String clientId = pipe.getAsNonEmptyString("client_id");
        if (clientId == null) return null;

        ClientRegistration client = ConfigStore.getInstance().getClientRegistration(clientId);
        if (client == null) return null;

        String[] uris = client.getRedirectURIs();
        // Only a single registered URI is treated as a default; zero or several yield null.
        if (uris.length == 1) return uris[0];

        return null;
    }

    /**
     * Returns the redirection uri to use, or null if there is a configuration error.
     * If an error occurs, then setErrorResponse is called to handle it.
     *
     * @param pipe pipeline, optionally holding redirect_uri=&lt;URI&gt;.
     * @return The redirect_uri to use or null if there's a problem; handled by setErrorResponse.
     * @throws ServiceException generic exception
     */
    protected static String getRedirectionUriOrSetErrorResponse(IDataMap pipe, ClientRegistration client)
            throws ServiceException {
        String redirectUri = pipe.getAsNonEmptyString("redirect_uri");
        String[] uris = client.getRedirectURIs();

        // With no redirect_uri, a client with exactly one registered URI uses it. Several URIs are
        // ambiguous and give an error. Null or empty URIs return null with no error response set.
        if (redirectUri == null || redirectUri.isEmpty()) {
            if (uris != null) {
                if (uris.length == 1) redirectUri = uris[0];
                else if (uris.length > 1) {
                    setErrorResponse(pipe, "400", "Invalid request", "ISS.0010.8003", "redirect_uri");
                    redirectUri = null;
                }
            }
        } else {
            boolean match = false;
            try {
                // Both sides are normalized, so "a/./b" matches "a/b"; the comparison is otherwise
                // exact URI equality.
                URI inputURI = new URI(redirectUri).normalize();
                if (uris != null) {
                    for (String uri : uris) {
                        URI registeredURI = new URI(uri).normalize();
                        if (inputURI.equals(registeredURI)) {
                            match = true;
                            break;
                        }
                    }
                }
            } catch (URISyntaxException e) {
                String msg = OAuthUtil.formatMessage("ISS.0010.8011", new Object[]{redirectUri, e.getLocalizedMessage()});
                OAuthUtil.securityLog(client.getClientId(), msg);
                OAuthUtil.setErrorResponse(pipe, "400", "Invalid request", "ISS.0010.8011", new Object[]{redirectUri, e.getLocalizedMessage()});
                pipe.remove("redirect_uri");
                redirectUri = null;
            }
            // After a syntax error, match is still false, so this overwrites the 8011 response
            // with 8004 and redirectUri is null in both cases.
            if (!match) {
                OAuthUtil.setErrorResponse(pipe, "400", "Invalid request",	"ISS.0010.8004", new Object[] {"redirectUri", redirectUri});
                pipe.remove("redirect_uri");
                redirectUri = null;
            }
        }
        return redirectUri;
    }

    /**
     * Checks that space-separated scopes consists of valid values for client.
     * Each individual scope is checked that it is registered (was allowed) for client.
     * If there is a problem, an error response is set (see setErrorResponse and
     * setAccessTokenErrorResponse) and a ServiceException is thrown.
     *
     * @return true if all scopes are allowed
     * @throws ServiceException generic exception
     */
    protected static boolean validateScopes(String scopes, ClientRegistration client, IDataMap pipe) throws ServiceException {
        if (scopes == null) {
            // did not specify any scope
            setErrorResponse(pipe, "400", "Invalid request", "ISS.0010.8001", "scope");
            String msg = OAuthUtil.formatMessage("ISS.0010.8001", new String[] {"scope"});
            throw new ServiceException(msg);
        }

        // scope separator is an unencoded space
        String decodedScope = OAuthUtil.decodeUrlUTF8(scopes);
        // Scopes are decoded first so that "%20" or "+" separators become spaces; repeated spaces
        // produce empty entries, which are checked like any other scope.
        String[] scopeArray = decodedScope.split(" ");

        for (String scope: scopeArray) {
            if ( !client.isScopeAllowed(scope)) {
                // errorCode is more specific if scope is not in registered list
                OAuthUtil.securityLog(client.getClientId(), "348", null);
                setAccessTokenErrorResponse("400", "Invalid request", "invalid_request",
                        "ISS.0010.8048", new Object[] {scope, client.getName(), client.getVersion()});
                String msg = OAuthUtil.formatMessage("ISS.0010.8048", new Object [] {scope, client.getName(), client.getVersion()});
                throw new ServiceException(msg);
            }
        }

        // The method never returns false; every failure throws.
        return true;
    }

}
