package wm.server.security;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.zallador.is.oidc.IdProvider;
import com.zallador.is.oidc.IdProviderCommunicator;
import com.zallador.is.oidc.IdProviderHelper;
import com.zallador.is.oidc.OpenIDRedirectionException;
import com.zallador.is.oidc.OpenIDRequest;
import com.zallador.is.oidc.store.IdProviderStore;
import com.zallador.util.IDataMap;

import java.nio.charset.StandardCharsets;

/**
 * The redirection endpoints of OpenID Connect login on a listener whose client authentication is
 * "idProvider": the provider sends the browser back here, the ID token is checked, the user it maps
 * to is logged in to the session that began the login, and the browser goes back to the page it
 * asked for. A refusal answers with the status and body of the OpenIDRedirectionException.
 */
public final class openid
{
    /** Code flow: exchanges "code" for the tokens at the provider's token endpoint. */
    public static final void codeCallback(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        String code = IDataUtil.getString(c, "code");
        String state = IDataUtil.getString(c, "state");
        String error = IDataUtil.getString(c, "error");
        String errorDesc = IDataUtil.getString(c, "error_description");
        c.destroy();
        try {
            // This runs before the code is looked at, so an error sent by the provider is answered
            // as the provider's own error.
            OpenIDRequest request = activeRequest(state, error, errorDesc);
            if (code == null || code.length() == 0) {
                throw refusal("invalid_request", "ISS.0019.7022");
            }
            IdProvider provider = provider(request);
            // The provider answers a bad code with an "error" field instead of failing the call,
            // so the answer is checked before the ID token is used.
            IDataMap tokens = new IDataMap(provider.getCommunicator().requestAccessAndIdTokens(code));
            if (tokens.getAsNonEmptyString("error") != null) {
                throw IdProviderCommunicator.createException("401", "Unauthorized", tokens.getAsNonEmptyString("error"),
                        tokens.getAsNonEmptyString("error_description"), null);
            }
            login(request, provider, tokens.getAsNonEmptyString("id_token"));
        } catch (OpenIDRedirectionException e) {
            refuse(e);
        } catch (Exception e) {
            // Anything other than a redirection refusal is answered as 500 with the error
            // "server_error".
            refuse(IdProviderCommunicator.createException(e, "500", "Internal Server Error", "server_error",
                    e.getLocalizedMessage(), null));
        }
    }

    /** The login that the state names; it must have begun in the session of this request. */
    private static OpenIDRequest activeRequest(String state, String error, String errorDesc) throws OpenIDRedirectionException
    {
        // An error from the provider is reported ahead of any check on state.
        if (error != null) {
            throw IdProviderCommunicator.createException("401", "Unauthorized", error, errorDesc, null);
        }
        if (state == null || state.length() == 0) {
            throw refusal("invalid_request", "ISS.0019.7023");
        }
        OpenIDRequest request = IdProviderCommunicator.getActiveRequest(state);
        Session session = InvokeState.getCurrentSession();
        // The state must name a pending login that began in this very session. A callback that
        // arrives in another session, or in none, is refused.
        if (request == null || session == null || !session.getSessionID().equals(request.getSessionId())) {
            throw refusal("invalid_request", "ISS.0019.7024");
        }
        return request;
    }

    private static IdProvider provider(OpenIDRequest request) throws OpenIDRedirectionException
    {
        // The provider may have been removed since the login began.
        IdProvider provider = IdProviderStore.getProvider(request.getProviderName());
        if (provider == null) {
            throw refusal("invalid_request", "ISS.0019.7024");
        }
        return provider;
    }

    /**
     * Checks the ID token (signature with the provider's key, then its claims), logs the user it
     * maps to into the session and redirects to the page first asked for.
     */
    private static void login(OpenIDRequest request, IdProvider provider, String idToken) throws OpenIDRedirectionException
    {
        IData claims = IdProviderHelper.processSalesforceIdToken(idToken, provider);
        // A valid token whose claims map to no user is refused with access_denied. Nothing is set
        // on the session in that case.
        User user = UserManager.getIdentityProviderUser(request.getProviderName(), claims, null);
        if (user == null) {
            throw IdProviderCommunicator.createException("401", "Unauthorized", "access_denied",
                    IdProviderHelper.formatMessage("ISS.0019.7021", provider.getName()), null);
        }
        InvokeState.setSessionUser(user);
        ProtocolState ps = ProtocolState.current();
        // Outside an HTTP request there is no response to redirect; the user is still logged in.
        if (ps != null) {
            ps.setResponse(302, "Found");
            ps.setResponseFieldValue("Location", request.getURI());
        }
    }

    private static OpenIDRedirectionException refusal(String error, String key)
    {
        return IdProviderCommunicator.createException("401", "Unauthorized", error,
                IdProviderHelper.formatMessage(key, (Object[]) null), null);
    }

    /** Answers the request with the status, header fields and body that the exception carries. */
    private static void refuse(OpenIDRedirectionException e)
    {
        // The error goes to the server log only when this property reads "true".
        if ("true".equalsIgnoreCase(Config.getProperty("true", "watt.security.openid.logExceptions"))) {
            Server.logError(e);
        }
        ProtocolState ps = ProtocolState.current();
        // Without an HTTP request there is nothing to answer, and the refusal is only logged, if
        // at all.
        if (ps == null) {
            return;
        }
        // The status must be a numeric string such as "401".
        ps.setResponse(Integer.parseInt(e.getStatusCode()), e.getReasonPhrase());
        for (String[] h : e.getHeaders() == null ? new String[0][] : e.getHeaders()) {
            ps.setResponseFieldValue(h[0], h[1]);
        }
        if (e.getBody() != null) {
            ps.setResponseFieldValue("Content-Type", e.getContentType());
            // The body is sent as UTF-8 bytes through $msgBytesOut, in place of any response the
            // service would build.
            InvokeState.getCurrentState().setPrivateData("$msgBytesOut", e.getBody().getBytes(StandardCharsets.UTF_8));
        }
    }
}
