package pub;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.zallador.is.oauth.OAuthUtil;
import com.zallador.is.oauth.grant.OAuthGrant;
import com.zallador.util.IDataMap;

/**
 * The endpoints of the OAuth 2.0 authorization server: each hands the request to the grant type
 * that its response_type or grant_type names.
 */
public final class oauth
{
    private static OAuthGrant grant(IDataMap pipe, String field) throws ServiceException
    {
        // The value may be null; that case picks the missing-field message below.
        String value = pipe.getAsNonEmptyString(field);
        try {
            // An unknown type shows up as IllegalArgumentException. It is answered as a 400 error
            // whose code depends on whether the value was missing and on the field.
            return OAuthGrant.getOAuthGrant(value, field, pipe);
        } catch (IllegalArgumentException e) {
            // answered as the grants answer a bad request: no grant of that type
            OAuthUtil.setOAuthErrorResponse("400", "Invalid request", "unsupported_" + field, value == null ? "ISS.0010.8001"
                    : "grant_type".equals(field) ? "ISS.0010.8007" : "ISS.0010.8010", new Object[] { value == null ? field : value });
            // null tells the caller that the error response is already set and nothing more is to
            // be done.
            return null;
        }
    }

    /** Checks the request of a client and returns the approval page to the resource owner. */
    public static final void authorize(IData pipeline) throws ServiceException
    {
        IDataMap pipe = new IDataMap(pipeline);
        // A null grant means the error response is already in place.
        OAuthGrant g = grant(pipe, "response_type");
        if (g != null) {
            g.authorize(pipe);
        }
    }

    /** The resource owner's answer from the approval page; redirects to the client. */
    public static final void approve(IData pipeline) throws ServiceException
    {
        IDataMap pipe = new IDataMap(pipeline);
        OAuthGrant g = grant(pipe, "response_type");
        if (g != null) {
            g.approve(pipe);
        }
    }

    /** The token endpoint. */
    public static final void getAccessToken(IData pipeline) throws ServiceException
    {
        IDataMap pipe = new IDataMap(pipeline);
        OAuthGrant g = grant(pipe, "grant_type");
        if (g != null) {
            g.getAccessToken(pipe);
        }
    }

    /** Gives a new access token for a refresh token. */
    public static final void refreshAccessToken(IData pipeline) throws ServiceException
    {
        IDataMap pipe = new IDataMap(pipeline);
        // The grant type is always refresh token; the pipeline's grant_type is not consulted.
        OAuthGrant.getOAuthGrant(OAuthGrant.REFRESH_TOKEN, "grant_type", pipe).refreshAccessToken(pipe);
    }
}
