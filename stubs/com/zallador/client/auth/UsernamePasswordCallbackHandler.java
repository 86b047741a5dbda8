package com.zallador.client.auth;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Stand-in for the client library's JAAS callback handler that answers the name
 * and password callbacks (e.g. of the JDK's Krb5LoginModule) with fixed values.
 */
public class UsernamePasswordCallbackHandler implements CallbackHandler
{
    private final String username;
    private final String password;

    public UsernamePasswordCallbackHandler(String username, String password)
    {
        this.username = username;
        this.password = password;
    }

    public void handle(Callback[] callbacks) throws UnsupportedCallbackException
    {
        for (Callback cb : callbacks) {
            if (cb instanceof NameCallback) {
                ((NameCallback) cb).setName(username);
            } else if (cb instanceof PasswordCallback) {
                ((PasswordCallback) cb).setPassword(password == null ? null : password.toCharArray());
            } else if (!(cb instanceof TextOutputCallback)) {
                throw new UnsupportedCallbackException(cb);
            }
        }
    }
}
