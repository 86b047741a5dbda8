package com.wm.app.b2b.server.ldap;

import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.pool.PooledObject;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.ldap.InitialLdapContext;

/**
 * One pooled connection to a configured LDAP directory. {@link #getContext()} gives the context
 * bound with the directory's configured principal (made again when it was closed or broke);
 * {@link #getContext(String, String)} binds as a user to check the user's password.
 */
public class PooledContext extends PooledObject {

    private final ConfiguredServer _server;
    private InitialLdapContext _context;

    public PooledContext(ConfiguredServer server) {
        super(server);
        _server = server;
    }

    private Hashtable<String, Object> env(String principal, String credentials) {
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, _server.getURL());
        // Referrals are followed unless watt.server.ldap.referral says otherwise.
        env.put(Context.REFERRAL, Config.getProperty("follow", "watt.server.ldap.referral"));
        // The same timeout is used for connect and read; the JDK LDAP provider reads these values
        // as milliseconds.
        env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(_server.getTimeout()));
        env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(_server.getTimeout()));
        // Without a principal the bind is anonymous.
        if (principal != null && principal.length() > 0) {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, principal);
            // Null credentials are sent as an empty string.
            env.put(Context.SECURITY_CREDENTIALS, credentials == null ? "" : credentials);
        } else {
            env.put(Context.SECURITY_AUTHENTICATION, "none");
        }
        return env;
    }

    /** The context bound with the configured principal, or null when the directory cannot be reached. */
    public synchronized DirContext getContext() {
        if (_context != null) {
            try {
                // Reading objectClass of the root entry checks that the connection is still alive.
                // On failure the context is closed and a new one is made.
                _context.getAttributes("", new String[] { "objectClass" });
                return _context;
            } catch (NamingException e) {
                close();
            }
        }
        try {
            _context = new InitialLdapContext(env(_server.getPrincipal(), _server.getCredentials()), null);
        } catch (AuthenticationException e) {
            JournalLogger.logError(34, 2, new Object[] { _server.getURL(), _server.getPrincipal() });
            LDAPUserManagerV2.debug(e);
            _context = null;
        } catch (NamingException e) {
            JournalLogger.logError(22, 2, new Object[] { _server.getURL(), e.getLocalizedMessage() });
            LDAPUserManagerV2.debug(e);
            _context = null;
        }
        return _context;
    }

    /**
     * A context bound as the given DN with the given password, or null when the bind fails; the
     * context is closed again, since only the bind matters.
     */
    public DirContext getContext(String dn, String credentials) {
        if (credentials == null || credentials.length() == 0) {
            // an empty password would be an anonymous bind, which proves nothing
            return null;
        }
        try {
            // Making the context with simple authentication performs the bind, so getting here
            // means the directory accepted the password. The returned context is already closed,
            // so callers may only test it for null.
            InitialLdapContext ctx = new InitialLdapContext(env(dn, credentials), null);
            try {
                ctx.close();
            } catch (NamingException e) {
                // the bind succeeded; closing is best effort
            }
            return ctx;
        } catch (NamingException e) {
            JournalLogger.log(11, 2, 5, dn);
            LDAPUserManagerV2.debug(e);
            return null;
        }
    }

    /**
     * Nothing is opened when the pool creates this object.
     */
    public void poolInit() {
        // the context is opened at first use
    }

    public void poolFree() {
        close();
    }

    private synchronized void close() {
        if (_context != null) {
            try {
                _context.close();
            } catch (NamingException e) {
                JournalLogger.logError(24, 2, new Object[] { _server.getURL(), e.getLocalizedMessage() });
            }
            // The context is cleared even when closing fails, so the next getContext opens a new
            // one.
            _context = null;
        }
    }
}
