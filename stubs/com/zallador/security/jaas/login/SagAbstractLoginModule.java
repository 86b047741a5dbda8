package com.zallador.security.jaas.login;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import com.zallador.security.jaas.principals.SagUserPrincipal;

/**
 * Stand-in for the base of the security framework's JAAS login modules. login()
 * takes the credentials from the shared state (key SagCredentials.SHARED_STATE_KEY)
 * or, for the first module, from the callback handler, keeps them in the shared
 * state for the modules after it, and asks the subclass to authenticate them.
 * commit() adds a user principal for the credentials' user when the option
 * "create_user_principal" (or the subclass) says "true".
 */
public abstract class SagAbstractLoginModule implements LoginModule
{
    protected Subject subject;
    protected CallbackHandler callbackHandler;
    protected Map sharedState = new HashMap();
    protected Map options = new HashMap();
    protected String createUserPrincipal;
    protected boolean succeeded;

    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState,
            Map<String, ?> options)
    {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState == null ? new HashMap() : sharedState;
        this.options = options == null ? new HashMap() : options;
        Object cup = this.options.get("create_user_principal");
        this.createUserPrincipal = cup == null ? null : cup.toString();
        initConfiguration();
    }

    /** Reads the module's options; called at the end of initialize. */
    protected void initConfiguration()
    {
    }

    /**
     * @return true when the credentials are authenticated, false when this module
     *         does not apply to them
     */
    protected abstract boolean authenticate(SagCredentials credentials) throws LoginException;

    protected SagCredentials getCredentials() throws LoginException
    {
        SagCredentials creds = (SagCredentials) sharedState.get(SagCredentials.SHARED_STATE_KEY);
        if (creds != null) {
            return creds;
        }
        if (callbackHandler == null) {
            throw new LoginException("No callback handler to obtain the credentials");
        }
        SagCredentialsCallback cc = new SagCredentialsCallback();
        try {
            callbackHandler.handle(new Callback[] { cc });
            creds = cc.getCredentials();
        } catch (UnsupportedCallbackException e) {
            NameCallback nc = new NameCallback("user name: ");
            PasswordCallback pc = new PasswordCallback("password: ", false);
            try {
                callbackHandler.handle(new Callback[] { nc, pc });
            } catch (UnsupportedCallbackException | IOException e2) {
                throw (LoginException) new LoginException("Cannot obtain the credentials: " + e2.getMessage()).initCause(e2);
            }
            creds = new SagCredentials();
            creds.setUserName(nc.getName());
            creds.setPassword(pc.getPassword());
            pc.clearPassword();
        } catch (IOException e) {
            throw (LoginException) new LoginException("Cannot obtain the credentials: " + e.getMessage()).initCause(e);
        }
        if (creds == null) {
            creds = new SagCredentials();
        }
        sharedState.put(SagCredentials.SHARED_STATE_KEY, creds);
        return creds;
    }

    public boolean login() throws LoginException
    {
        succeeded = authenticate(getCredentials());
        return succeeded;
    }

    public boolean commit() throws LoginException
    {
        if ("true".equalsIgnoreCase(createUserPrincipal) && subject != null
                && subject.getPrincipals(SagUserPrincipal.class).isEmpty()) {
            SagCredentials creds = (SagCredentials) sharedState.get(SagCredentials.SHARED_STATE_KEY);
            if (creds != null && creds.getUserName() != null) {
                SagUserPrincipal p = new SagUserPrincipal(creds.getUserName(), creds.getDomainName());
                p.setAuthenticated(true);
                subject.getPrincipals().add(p);
            }
        }
        return succeeded;
    }

    public boolean abort() throws LoginException
    {
        succeeded = false;
        return true;
    }

    public boolean logout() throws LoginException
    {
        if (subject != null) {
            subject.getPrincipals().removeAll(subject.getPrincipals(SagUserPrincipal.class));
        }
        succeeded = false;
        return true;
    }
}
