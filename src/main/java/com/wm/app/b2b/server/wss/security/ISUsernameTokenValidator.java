package com.wm.app.b2b.server.wss.security;

import com.wm.app.b2b.server.UserManager;
import com.wm.util.JournalLogger;

import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.handler.RequestData;
import org.apache.ws.security.message.token.UsernameToken;
import org.apache.ws.security.validate.UsernameTokenValidator;

/**
 * Checks the clear text password of a WS-Security user name token against the server's users.
 * Digest passwords are checked by the standard validator with the password that the password
 * callback resolves.
 */
public class ISUsernameTokenValidator extends UsernameTokenValidator {

    /**
     * Replaces the standard clear text check; a null id from the user manager means rejection.
     */
    protected void verifyPlaintextPassword(UsernameToken usernameToken, RequestData data) throws WSSecurityException {
        String user = usernameToken.getName();
        String password = usernameToken.getPassword();
        // A token without a name or a clear password is rejected before authentication is tried.
        if (user == null || password == null) {
            throw new WSSecurityException(WSSecurityException.FAILED_AUTHENTICATION);
        }
        String id;
        try {
            id = UserManager.authenticateUser(user, password);
        } catch (Exception e) {
            JournalLogger.logDebug(998, 88, "User name token of " + user + " not accepted: " + e);
            id = null;
        }
        if (id == null) {
            throw new WSSecurityException(WSSecurityException.FAILED_AUTHENTICATION);
        }
    }
}
