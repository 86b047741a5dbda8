package com.zallador.security.jaas.login;

import javax.security.auth.callback.Callback;

/**
 * Stand-in for the security framework's JAAS callback that carries the whole
 * credentials object to a login module.
 */
public class SagCredentialsCallback implements Callback
{
    private SagCredentials credentials;

    public SagCredentials getCredentials()
    {
        return credentials;
    }

    public void setCredentials(SagCredentials credentials)
    {
        this.credentials = credentials;
    }
}
