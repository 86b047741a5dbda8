package com.zallador.security.jaas.login;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Stand-in for the security framework's JAAS callback handler: answers
 * SagCredentialsCallback with the credentials, NameCallback with the user name and
 * PasswordCallback with the password.
 */
public class SagCallbackHandler implements CallbackHandler
{
    private final SagCredentials credentials;

    public SagCallbackHandler(SagCredentials credentials)
    {
        this.credentials = credentials;
    }

    public void handle(Callback[] callbacks) throws UnsupportedCallbackException
    {
        for (Callback cb : callbacks) {
            if (cb instanceof SagCredentialsCallback) {
                ((SagCredentialsCallback) cb).setCredentials(credentials);
            } else if (cb instanceof NameCallback) {
                ((NameCallback) cb).setName(credentials == null ? null : credentials.getUserName());
            } else if (cb instanceof PasswordCallback) {
                char[] pw = credentials == null ? null : credentials.getPassword();
                ((PasswordCallback) cb).setPassword(pw);
            } else {
                throw new UnsupportedCallbackException(cb);
            }
        }
    }
}
