package com.wm.app.b2b.server.comm;

import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.CertificateManager;
import com.wm.app.b2b.server.Credential;
import com.wm.app.b2b.server.InvalidSessionException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.StateManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.security.ssl.wmChainVerifier;

import java.security.cert.X509Certificate;

/**
 * Checks who sent a message of the server's message protocol (over a socket or reverse-invoke
 * link). The message header may name a session ("sessionID"), which must be a live one, or
 * carry credentials: "user" with "password", or a certificate chain ("certChain") that maps to a
 * user.
 */
public class WmMessageChecker {

    public static final String SESSION_ID = "sessionID";
    public static final String USER = "user";
    public static final String PASSWORD = "password";
    public static final String CERT_CHAIN = "certChain";

    private WmMessageChecker() {
    }

    /**
     * Binds the session or user the message presents to the current invoke state; a stale session
     * id gives InvalidSessionException, credentials that do not check out AccessException.
     */
    public static void checkMessage(WmMessage msg) throws InvalidSessionException, AccessException {
        InvokeState state = InvokeState.getCurrentState();
        // Without an invoke state there is nothing to bind the session or user to.
        if (state == null)
            throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.INTERNAL_SERVER_ERROR, "");
        IData hdr = msg.getHeader();
        String ssnid = hdr == null ? null : string(hdr, SESSION_ID);
        // A session id wins: credentials in the same header are then not checked.
        if (ssnid != null) {
            Session s = StateManager.getSession(ssnid);
            // An unknown or expired id is refused outright; there is no fallback to credentials.
            if (s == null)
                throw new InvalidSessionException(ssnid);
            state.setSession(s);
            return;
        }
        User u = getPresentedUser(hdr, null, false);
        // Without credentials the invoke state is left as it is.
        if (u == null)
            return;
        Session s = state.getSession();
        // An existing session keeps its identity but gets the presented user; otherwise a new
        // "wm-message" context is made.
        if (s == null) {
            s = StateManager.createContext("wm-message", u);
            state.setSession(s);
        } else {
            s.setUser(u);
        }
    }

    /**
     * The user the header's credentials name: by password, or by a certificate chain the verifier
     * accepts. Null when the header has no credentials (or, with requireCerts, no certificate);
     * AccessException when they do not check out.
     */
    public static User getPresentedUser(IData hdr, wmChainVerifier verifier, boolean requireCerts) throws AccessException {
        if (hdr == null)
            return null;
        IDataCursor c = hdr.getCursor();
        Object chain = c.first(CERT_CHAIN) ? c.getValue() : null;
        c.destroy();
        // A chain wins over user and password. An empty array, or a value of another type, counts
        // as no chain.
        if (chain instanceof X509Certificate[] && ((X509Certificate[]) chain).length > 0) {
            X509Certificate[] certs = (X509Certificate[]) chain;
            try {
                // Without a verifier every chain is refused; checkMessage passes none.
                if (verifier == null || !verifier.verifyChain(certs))
                    throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.NON_TRUSTED_CERT, "");
            } catch (java.security.cert.CertificateException e) {
                throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.NON_TRUSTED_CERT, "");
            }
            // The user is found by the first, the client's own, certificate.
            User u = CertificateManager.getMapping(certs[0]);
            if (u == null)
                throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.INVALID_SECURE_CREDENTIALS, "");
            return u;
        }
        if (requireCerts)
            return null;
        String name = string(hdr, USER);
        if (name == null)
            return null;
        String pass = string(hdr, PASSWORD);
        // A missing password is checked as the empty one.
        User u = UserManager.getUser(name, new Credential(Credential.PASSWORD, pass == null ? "" : pass));
        // The user found must carry exactly the presented name; the comparison is case-sensitive.
        if (u == null || !name.equals(u.getName()))
            throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.INVALID_CREDENTIALS, "");
        return u;
    }

    /**
     * Any value is read through its text form; an absent key gives null.
     */
    private static String string(IData d, String key) {
        IDataCursor c = d.getCursor();
        Object v = c.first(key) ? c.getValue() : null;
        c.destroy();
        return v == null ? null : v.toString();
    }
}
