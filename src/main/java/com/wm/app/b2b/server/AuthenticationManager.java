package com.wm.app.b2b.server;

import com.entrust.toolkit.security.provider.Initializer;
import com.zallador.is.oauth.OAuthLoginException;
import com.zallador.security.jaas.login.SagCallbackHandler;
import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.jaas.principals.SagRolePrincipal;
import com.zallador.security.jaas.principals.SagUserPrincipal;
import com.zallador.security.jaas.util.SINUtils;
import com.wm.app.b2b.server.auth.BasicToken;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.auth.UserNotFoundException;
import com.wm.app.b2b.server.auth.X509Token;
import com.wm.app.b2b.server.cds.CDSGroup;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.security.auth.Module;
import com.wm.security.auth.ModuleFactory;
import com.wm.security.auth.Token;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.ws.security.CustomTokenPrincipal;
import org.ietf.jgss.GSSCredential;

/**
 * Handles all the processing that turns some kind of credentials into a User
 * object. This handles multiple authentication modules.
 * 
 * Each module implements the {@link ModuleFactory} interface to create new
 * instances of itself.
 */

public class AuthenticationManager {
	/**
	 * Mechanism name to module factory. It is replaced by a new empty table whenever init() runs,
	 * so calling init() again drops every registration.
	 */
	private static Hashtable<String, ModuleFactory> Factories;

	private static final String PRIMARY_FACTORY_NULL_MSG = "Primary factory cannot be null";
	private static final String SECONDARY_FACTORY_NULL_MSG = "Secondary factory cannot be null";

	public static final String USE_JAAS_PROPERTY = "watt.server.security.useJAAS";

	public static final boolean USE_JAAS_DEFAULT = true;

	public static final String IS_TRANSPORT_LOGIN_CONTEXT = "IS_Transport";//$NON-NLS-1$
	public static final String IS_MSG_LOGIN_CONTEXT = "WSS_Message_IS";//$NON-NLS-1$

	/**
	 * Decides whether authenticate() and processToken() go through JAAS login contexts or the
	 * native token path.
	 */
	private static boolean useJAAS = USE_JAAS_DEFAULT;
	private static boolean refreshJAASConfig = false;

	/**
	 * Set to true by any successful registerMechanism() call; unregistering never sets it back to
	 * false.
	 */
	private static boolean isPAMused = false;

	/**
	 * The JAAS login context name used by the three-argument authenticate_JAAS() and by
	 * processToken().
	 */
	private static String currentContext = IS_TRANSPORT_LOGIN_CONTEXT;

	// Constants for gathering the State information and logging it

	private static final String secEventType = "AUTHENTICATION";//$NON-NLS-1$

	private static final String SUCCESS = "SUCCESS";//$NON-NLS-1$

	// guards the one-time dump of the system properties
	private static Object PROPS_LOCK = new Object();

	// Ensure init() is called when the class is loaded
	static {
		init();
	}

	/**
	 * Creates an empty collection of authentication modules. This is used to
	 * bootstrap the authentication search table. If more authenticate methods
	 * are available, use the <code>register()</code> methods to add them
	 * 
	 * JAAS mechanics are also setup
	 * 
	 */
	public static void init() {

		// Created before the JAAS settings are read, so the table exists even when reading the
		// configuration fails.
		Factories = new Hashtable<String, ModuleFactory>();
		useJAAS = Config.getBooleanProperty(USE_JAAS_DEFAULT, USE_JAAS_PROPERTY);
		if (useJAAS) {
			// The path is relative, so the JAAS configuration is looked up under the server's
			// working directory.
			System.setProperty("java.security.auth.login.config", "config" + File.separator + "is_jaas.cnf");//$NON-NLS-1$
			// Read only when JAAS is on; otherwise refreshConfig() stays a no-op unless
			// setRefreshJAASConfig() enables it.
			refreshJAASConfig = Boolean.getBoolean("watt.server.auth.jaas.refreshConfig");//$NON-NLS-1$
		}
	}

	/**
	 * Authenticate user information contained in an ISCredentials object with
	 * User information known by this server
	 * 
	 * @param userCreds
	 *            an object wrapping user name, password and other
	 *            authentication objects
	 * @return the User information fully populated from this server
	 * 		
	 * @throws AccessException
	 *             if authentication fails
	 */
	public static User authenticate(ISCredentials userCreds, Session session, ProtocolState state) throws AccessException {
		if (useJAAS) {
			return authenticate_JAAS(userCreds, session, state);
		} else {
			// build the Token object to be used for authentication
			Token token = null;
			// A certificate chain takes precedence over a user name. With neither present, the
			// result is null rather than an exception.
			if (userCreds.getX509CertChain() != null) {
				token = new X509Token(userCreds.getX509CertChain());
			} else if (userCreds.getUserName() != null) {
				token = new BasicToken(userCreds.getUserName(), new String(userCreds.getPassword()));
			}

			if (token == null) {
				return null;
			} else {
				return processToken_native(token);
			}
		}
	}

	/**
	 * Reloads the JAAS configuration before each login context is built, so edits to the config
	 * file take effect without a restart. Returns whether a reload happened.
	 */
	public static boolean refreshConfig() {
		if (refreshJAASConfig) {
			Configuration.getConfiguration().refresh();
			return true;
		}
		return false;
	}

	/**
	 * Authenticate user information contained in an ISCredentials object with
	 * User information known by this server
	 * 
	 * @param credentials
	 *            an object wrapping user name, password and other
	 *            authentication objects
	 * @return the User information fully populated from this server
	 * @throws AccessException
	 *             if authentication fails
	 */
	public static User authenticate_JAAS(ISCredentials credentials, Session session, ProtocolState state, String jaasContext) throws Exception {
		User u = null;
		String userId = null;
		// cache the current ClassLoader
		ClassLoader currentLoader = Thread.currentThread().getContextClassLoader();
		// Login modules named in the JAAS configuration are resolved through the server class
		// loader. The caller's loader is restored on every exit path below, but only when it was
		// not null.
		Thread.currentThread().setContextClassLoader(ServerClassLoader.getCurrent());

		// Create a CallbackHandler that will provide all of the credentials
		// supplied by
		// the user.
		SagCallbackHandler h = new SagCallbackHandler(credentials);

		// This subject will receive our principals
		Subject sub = new Subject();
		LoginContext lc = null;
		try {
			refreshConfig();
			lc = new LoginContext(jaasContext, sub, h);
		} catch (Throwable t) {
			Server.logError(t);
			JournalLogger.logCritical(14, 12, new String[] { System.getProperty("java.security.auth.login.config"), t.getLocalizedMessage(), Server.getErrorText(t) });
			// Serializes concurrent failures so that only the first one writes sysprops.txt. After
			// that, the file's existence stops further dumps.
			synchronized (PROPS_LOCK) {
				// if the dump file doesn't exist dump the props for debugging
				File dumpFile = new File("sysprops.txt");//$NON-NLS-1$
				if (!dumpFile.exists()) {
					FileOutputStream fos = null;
					try {
						Properties props = System.getProperties();
						fos = new FileOutputStream(dumpFile);
						props.store(fos, "System Props at : " + new Timestamp(System.currentTimeMillis()).toString());
					} catch (Throwable t2) {
						Server.logError(t2); // log it
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException ioe) {
							}
						}
					}
				}
			}
			if (currentLoader != null)
				Thread.currentThread().setContextClassLoader(currentLoader);
			throw new AccessException(t);
		}

		try {
			// If login throws, userId stays null. Every failure except OAuth and runtime errors
			// therefore ends as INVALID_CREDENTIALS below.
			lc.login();
			sub = lc.getSubject();
			/* add group info */

			if (session == null) {
				// Callers may pass no session, in which case the thread's current invoke session
				// receives the subject.
				session = InvokeState.getCurrentSession();
			}
			if (session != null) {
				session.setJaasSubject(sub); // this will set the groups and AuthenticationType info
			}

			userId = getUserFromSubject(sub);

			lc.logout();

		} catch (RuntimeException re) {
			Server.logError(re);
			JournalLogger.logCritical(14, 12, new String[] { System.getProperty("java.security.auth.login.config"), re.getLocalizedMessage(), Server.getErrorText(re) });
			throw new AccessException(re);
		} catch (LoginException le) {
			if (le instanceof OAuthLoginException) {
				if(state!= null){
					// auditing uses the user name for posting events, so bind a name
					// before the exception is thrown
					state.setUserName("access_token");
				}
				throw new AccessException(le);
			}
			Throwable cause = le.getCause();
			if (cause != null && cause instanceof ClassNotFoundException) {
				JournalLogger.logCritical(12, 12, credentials.getUserName(), le.getLocalizedMessage());
				Server.logError(le);
			}
			if (!Boolean.getBoolean("watt.security.fips.mode")) {
				// Skipped in FIPS mode.
				Initializer.getInstance().setProviders(4);
			}

			if (credentials != null && credentials.getUserName() != null) { // user sent in the username/password
				JournalLogger.logWarning(12, 12, credentials.getUserName(), le.getLocalizedMessage());
				userId = null;
			}
		} catch (Throwable t) {
			if (JournalLogger.isLogEnabled(12, 6)) {
				Server.logError(t);
				JournalLogger.log(12, 12, 6, credentials.getUserName(), t.getLocalizedMessage());
			}
			userId = null;
		} finally {
			// reset original ClassLoader
			if (currentLoader != null)
				Thread.currentThread().setContextClassLoader(currentLoader);
		}

		// if the name is null, authentication has failed somewhere
		if (userId == null)
			throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.INVALID_CREDENTIALS, "");

		// A subject can authenticate a user id that this server does not know or has disabled.
		// Both cases are rejected below.
		u = UserManager.getUser(userId);
		// ensure that user found, and is enabled
		if (u != null && u.isEnabled()) {
			addGroupsFromSubject(sub, u);
			JournalLogger.log(9, 12, 6, u.getSourceName());

			if (AuditLogManager.isSecurityLogEnabled() && state != null) {
				Object[] logVals = new Object[3];
				logVals[0] = u.getSourceName();
				logVals[1] = state.getLocalPort() + " -> '" + state.getHttpRequestUrl() + "'";
				logVals[2] = state.getRemoteAddr();
				AuditLogManager.securityLog(secEventType, "151", SUCCESS, logVals);
			}
			return u;
		} else {
			// bind the username for error handling
			if (state != null) {
				// The name is bound before either exception so that error handling and auditing
				// can refer to the user.
				state.setUserName(userId);
			}
			if (u == null) {
				JournalLogger.logCritical(22, 12, userId); // system unknown user audit event
				throw new UserNotFoundException(AccessExceptionBundle.class, AccessExceptionBundle.ACCESS_DENY, "");
			} else {
				// user is found but disabled
				throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.ACCESS_DENY, "");
			}
		}
	}
	
	/**
	* Extracts a GSSCredential object from the authentication subject if one exists. The GSSCredential credential instance
	* is used when a proxy will be acting on behalf of the authenticated subject. 
	* 
	* @param subject	the subject containing the optional SAG Token instance
	* @return the GSSCredential instance from the corresponding SAGToken instance
	*/
	@SuppressWarnings("unused")
    private static GSSCredential extractGSSCredentialFromSubject(Subject subject) throws LoginException {
		// An empty subject is an error here, not a null result.
		Set<Principal> principals = subject.getPrincipals();
		if (principals.size() < 1) {
			JournalLogger.logError(9999, 12, "Expected at least one principal as a result of the test login, but found " + principals.size());
			throw new LoginException("Expected at least one principal as a result of the test login, but found " + principals.size());
		}
 
		GSSCredential delegatedCredential = null;		
		StringBuilder availablePrincipalTypes = new StringBuilder(); 
		for (Iterator<Principal> iterator = principals.iterator(); iterator.hasNext();) {
			Principal cPrincipal = iterator.next();
			availablePrincipalTypes.append(cPrincipal.getClass().getName());
 
			if (iterator.hasNext()) {
				availablePrincipalTypes.append(',');
			}
			// If several token principals are present, the last one iterated wins. Its token
			// object must be a GSSCredential or the cast fails.
			if (cPrincipal instanceof CustomTokenPrincipal) {
				delegatedCredential = (GSSCredential) ((CustomTokenPrincipal) cPrincipal).getTokenObject();
			}
		}
		// Null when the subject holds no CustomTokenPrincipal.
		return delegatedCredential;
	}

	/**
	 * Authenticate user information contained in an ISCredentials object with
	 * User information known by this server
	 * 
	 * @param credentials
	 *            an object wrapping user name, password and other
	 *            authentication objects
	 * @return the User information fully populated from this server
	 * @throws AccessException
	 *             if authentication fails
	 */
	private static User authenticate_JAAS(ISCredentials credentials, Session session, ProtocolState state) throws AccessException {
		User u = null;
		String userId = null;
		// cache the current ClassLoader
		ClassLoader currentLoader = Thread.currentThread().getContextClassLoader();
		// See the public variant: the server loader is installed here and the caller's loader
		// restored on every exit.
		Thread.currentThread().setContextClassLoader(ServerClassLoader.getCurrent());

		// Create a CallbackHandler that will provide all of the credentials
		// supplied by
		// the user.
		SagCallbackHandler h = new SagCallbackHandler(credentials);

		// This subject will receive our principals
		Subject sub = new Subject();
		LoginContext lc = null;
		try {
			refreshConfig();
			// The context name is read at call time, so setCurrentContext() affects subsequent
			// logins immediately.
			lc = new LoginContext(getCurrentContext(), sub, h);
		} catch (Throwable t) {
			Server.logError(t);
			JournalLogger.logCritical(14, 12, new String[] { System.getProperty("java.security.auth.login.config"), t.getLocalizedMessage(), Server.getErrorText(t) });
			synchronized (PROPS_LOCK) {
				// if the dump file doesn't exist dump the props for debugging
				File dumpFile = new File("sysprops.txt");//$NON-NLS-1$
				if (!dumpFile.exists()) {
					FileOutputStream fos = null;
					try {
						Properties props = System.getProperties();
						fos = new FileOutputStream(dumpFile);
						props.store(fos, "System Props at : " + new Timestamp(System.currentTimeMillis()).toString());
					} catch (Throwable t2) {
						Server.logError(t2); // log it
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException ioe) {
							}
						}
					}
				}
			}
			if (currentLoader != null)
				Thread.currentThread().setContextClassLoader(currentLoader);
			throw new AccessException(t);
		}

		try {
			// Any LoginException other than OAuth leaves userId null, which yields
			// INVALID_CREDENTIALS below.
			lc.login();
			sub = lc.getSubject();
			/* add group info */

			if (session == null) {
				session = InvokeState.getCurrentSession();
			}
			if (session != null) {
				session.setJaasSubject(sub); // this will set the groups and AuthenticationType info
			}

			// Only the first SagUserPrincipal decides the user.
			userId = getUserFromSubject(sub);

			lc.logout();

		} catch (RuntimeException re) {
			Server.logError(re);
			JournalLogger.logCritical(14, 12, new String[] { System.getProperty("java.security.auth.login.config"), re.getLocalizedMessage(), Server.getErrorText(re) });
			throw new AccessException(re);
		} catch (LoginException le) {
			if (le instanceof OAuthLoginException) {
				// State is null when called from processToken(), so no name is bound then.
				if(state!= null){
					// auditing uses the user name for posting events, so bind a name
					// before the exception is thrown
					state.setUserName("access_token");
				}
				throw new AccessException(le);
			}
			Throwable cause = le.getCause();
			if (cause != null && cause instanceof ClassNotFoundException) {
				JournalLogger.logCritical(12, 12, credentials.getUserName(), le.getLocalizedMessage());
				Server.logError(le);
			}
			if (!Boolean.getBoolean("watt.security.fips.mode")) {
				Initializer.getInstance().setProviders(4);
			}

			if (credentials != null && credentials.getUserName() != null) { // user sent in the username/password
				JournalLogger.logWarning(12, 12, credentials.getUserName(), le.getLocalizedMessage());
				userId = null;
			}
		} catch (Throwable t) {
			if (JournalLogger.isLogEnabled(12, 6)) {
				Server.logError(t);
				JournalLogger.log(12, 12, 6, credentials.getUserName(), t.getLocalizedMessage());
			}
			userId = null;
		} finally {
			// reset original ClassLoader
			if (currentLoader != null)
				Thread.currentThread().setContextClassLoader(currentLoader);
		}

		// if the name is null, authentication has failed somewhere
		if (userId == null)
			throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.INVALID_CREDENTIALS, "");

		u = UserManager.getUser(userId);
		// ensure that user found, and is enabled
		if (u != null && u.isEnabled()) {
			addGroupsFromSubject(sub, u);
			JournalLogger.log(9, 12, 6, u.getSourceName());

			// Success is audited only when a protocol state is available.
			if (AuditLogManager.isSecurityLogEnabled() && state != null) {
				Object[] logVals = new Object[3];
				logVals[0] = u.getSourceName();
				logVals[1] = state.getLocalPort() + " -> '" + state.getHttpRequestUrl() + "'";
				logVals[2] = state.getRemoteAddr();
				AuditLogManager.securityLog(secEventType, "151", SUCCESS, logVals);
			}
			return u;
		} else {
			// bind the username for error handling
			if (state != null) {
				state.setUserName(userId);
			}
			if (u == null) {
				JournalLogger.logCritical(22, 12, userId); // system unknown user audit event
				throw new UserNotFoundException(AccessExceptionBundle.class, AccessExceptionBundle.ACCESS_DENY, "");
			} else {
				// user is found but disabled
				throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.ACCESS_DENY, "");
			}
		}
	}

	/**
	 * Returns the qualified name of the first SagUserPrincipal. A null subject or one without user
	 * principals yields null.
	 */
	public static String getUserFromSubject(Subject subject) {
		if (subject == null)
			return null;
		SagUserPrincipal[] sups = SINUtils.getSagUserPrincipals(subject);
		if (sups != null && sups.length > 0) {
			return sups[0].getQualifiedName();
		}
		return null;
	}

	/**
	 * Given a subject and a user, this will populate and synch the user and
	 * subject with groups after a successful login.
	 * 
	 * @param subject
	 *            the populated Subject instance (could be null)
	 * @param user
	 *            the User instance to update from the subject (cannot be null)
	 */
	public static void addGroupsFromSubject(Subject subject, User user) {
		// User may be null only when the subject is null or carries no group or role principals.
		if (subject == null)
			return;
		// populate the groups
		SagGroupPrincipal[] sgp = SINUtils.getSagGroupPrincipals(subject);
		if (sgp != null && sgp.length > 0) {
			for (SagGroupPrincipal g : sgp) {
				// Groups and roles both become CDSGroup entries, distinguished only by the
				// "GROUP"/"ROLE" type.
				user.add(new CDSGroup(g.getQualifiedName(), g.getName(), "GROUP", "Authn", "Authn*"));
			}
		}

		// add the roles
		SagRolePrincipal[] srp = SINUtils.getSagRolePrincipals(subject);
		if (srp != null && srp.length > 0) {
			for (SagRolePrincipal r : srp) {
				user.add(new CDSGroup(r.getQualifiedName(), r.getName(), "ROLE", "Authn", "Authn*"));
			}
		}
	}

	public static Subject createJaasSubject(User user) {
		Subject sub = null;
		if (user != null) {
			// The principal is marked authenticated without any login module having run. A null
			// user yields a null subject.
			sub = new Subject();
			SagUserPrincipal sup = new SagUserPrincipal();
			sup.setAuthenticated(true);
			sup.setName(user.getName());
			sub.getPrincipals().add(sup);
		}
		return sub;
	}

	public static boolean isJaasEnabled() {
		return useJAAS;
	}

	public static void setRefreshJAASConfig(boolean refreshJAASConfig) {
		AuthenticationManager.refreshJAASConfig = refreshJAASConfig;
	}

	public static boolean isPAMused() {
		return isPAMused;
	}

	public static void setPAMused(boolean isPAMused) {
		AuthenticationManager.isPAMused = isPAMused;
	}

	private static User processToken_native(Token token) throws AccessException {
		// does the token map to a User, and can that user authenticate the
		// token?
		String userId = null;
		if (token instanceof BasicToken) {
			BasicToken bt = (BasicToken) token;
			String name = bt.getName();
			// A BasicToken without a name yields null, not an AccessException.
			if (name == null) {
				return null;
			}
			try {
				userId = UserManager.authenticateUser(name, bt.getPassword());
			} catch (LoginException e) {
				throw new AccessException(e); // wrap and re-throw
			}
		} else if (token instanceof X509Token) {
			X509Token xt = (X509Token) token;
			X509Certificate[] chain = xt.getCertificateChain();
			// If we dont have certificates, then we cant map.
			if (chain != null && chain.length > 0) {
				// Only the first certificate in the chain is mapped to a user. An empty or null
				// chain ends as INVALID_CREDENTIALS.
				User user = CertificateManager.getMapping(chain[0]);
				if (user != null) {
					userId = user.getName();
				}
			}
		}

		if (userId == null) {
			throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.INVALID_CREDENTIALS, "");
		}

		User u = UserManager.getUser(userId);
		// ensure that user found, and is enabled
		if (u != null && u.isEnabled()) {
			JournalLogger.log(2, 12, 9, u.getName()); // successful login audit
			// event
			return u;
		} else {
			// user is not found or is disabled
			throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.ACCESS_DENY, "");
		}
	}

	public static String getCurrentContext() {
		return currentContext;
	}

	public static void setCurrentContext(String currentContext) {
		AuthenticationManager.currentContext = currentContext;
	}

	// writes a trace-level entry to the journal log
	public static void logTrace(String msg) {
		JournalLogger.log(9999, 12, 8, msg);
	}

	public static User processToken(Token token) throws AccessException {
		if (useJAAS) {
			ISCredentials creds = new ISCredentials();
			// A null password leaves the credentials without one. Token types other than Basic and
			// X509 reach JAAS with empty credentials.
			if (token instanceof BasicToken) {
				creds.setUserName(((BasicToken) token).getName());
				if (((BasicToken) token).getPassword() != null) {
					creds.setPassword(((BasicToken) token).getPassword().toCharArray());
				}
			} else if (token instanceof X509Token) {
				X509Certificate[] x509 = ((X509Token) token).getCertificateChain();
				if (x509 == null || x509.length == 0) {
					// An empty certificate chain returns null without attempting a login.
					return null;
				}
				creds.setX509CertChain(x509);
			}
			return authenticate_JAAS(creds, InvokeState.getCurrentSession(), null);
		} else {
			return processToken_native(token);
		}
	}

	/**
	 * Registers an authentication module factory with this server for the
	 * given <code>mechanism</code>, replacing any previous registration.
	 * Nothing is registered if either argument is null.
	 * 
	 * Use <code>unregister</code> to remove a module previously registered with
	 * a mechanism
	 * 
	 * @param mechanism
	 * @param factory
	 */
	public static void registerMechanism(String mechanism, ModuleFactory factory) {
		if (mechanism == null || factory == null)
			return;
		// A later registration for the same mechanism replaces the earlier one.
		Factories.put(mechanism, factory);
		setPAMused(true);
	}

	/**
	 * Non-destructively removes the authentication module for a mechanism. It
	 * is equivalent to <code>unregisterMechanism(mechanism, false)</code>.
	 * 
	 * @param mechanism
	 */
	public static void unregisterMechanism(String mechanism) {
		unregisterMechanism(mechanism, false);
	}

	/**
	 * Removes the authentication module registered for a mechanism.
	 * 
	 * If the registered factory is a glue factory, its primary factory is put
	 * back in its place. Otherwise the registration is only removed when
	 * <code>force</code> is set.
	 * 
	 * @param mechanism
	 *            the mech type to unregister
	 * @param force
	 *            <code>true</code> removes a plain (non-glue) registration,
	 *            <code>false</code> leaves it in place
	 */
	public static void unregisterMechanism(String mechanism, boolean force) {
		if (mechanism == null)
			return;
		// get rid of previous registration, if any
		ModuleFactory fac = Factories.remove(mechanism);
		// if no match, we are done here
		if (fac == null)
			return;

		// For a glue factory, only its primary is put back, which discards the secondary.
		if (fac instanceof GlueFactory) { // restore the primary of the glue factory
			GlueFactory gf = (GlueFactory) fac;
			Factories.put(mechanism, gf.getPrimary());
		} else { // put what we removed back unless forced
			// Without force, a plain factory is removed and then re-added, so the table ends
			// unchanged.
			if (!force) {
				Factories.put(mechanism, fac);
			}
		}
	}

	/**
	 * Retrieve the currently defined authentication module to be used for a
	 * given mechanism
	 * 
	 * @param mechanism
	 *            the tech tag for the mechanism
	 * @return an authentication module object, or null if none is registered
	 */
	public static Module getAuthenticationModule(String mechanism) {
		if (mechanism == null)
			return null;
		Module module = null;
		ModuleFactory factory = Factories.get(mechanism);
		if (factory != null) {
			// For a GlueFactory, this returns the same shared GlueModule on every call.
			module = factory.getInstance();
		}
		return module;
	}

	/**
	 * Special factory that combines a primary and a secondary factory for the
	 * same mechanism.
	 * 
	 * Only one level of nesting is kept: a glue factory given as primary is
	 * replaced by its own primary.
	 */
	static class GlueFactory implements ModuleFactory {
		ModuleFactory primary;
		ModuleFactory secondary;

		/**
		 * Built once in init(), so every getInstance() call returns the same module until a setter
		 * rebuilds it.
		 */
		Module module;

		public GlueFactory(ModuleFactory primary, ModuleFactory secondary) {
			this.primary = primary;
			this.secondary = secondary;
			init();
		}

		/**
		 * Obtain the authentication Factory that is assigned "first" for tokens
		 * that match the factory's mechanism
		 * 
		 * @return the top-level Authentication Factory instance
		 */
		public ModuleFactory getPrimary() {
			return primary;
		}

		public void setPrimary(ModuleFactory fac) {
			this.primary = fac;
			init();
		}

		public void setSecondary(ModuleFactory fac) {
			this.secondary = fac;
			init();
		}

		protected void init() {
			// Only the primary is flattened. A GlueFactory passed as secondary is kept as is.
			if (primary instanceof GlueFactory) {
				// ensure there is only one level of depth
				primary = ((GlueFactory) primary).getPrimary();
			}
			// create a module based on the primary. we assume that all
			// instances from a
			// factory
			// will share the same mechanism
			module = new GlueModule(primary, secondary, primary.getInstance().getMechanism());
		}

		@Override
		public Module getInstance() {
			return module;
		}
	}

	static class GlueModule implements Module {
		ModuleFactory primary;
		ModuleFactory secondary;
		String mechanism;

		/**
		 * 
		 * Note that we use the SAME mechanism for this glue module
		 * 
		 * @param primary
		 * @param secondary
		 * @param mechanism
		 */
		public GlueModule(ModuleFactory primary, ModuleFactory secondary, String mechanism) {
			if (primary == null) {
				throw new IllegalArgumentException(PRIMARY_FACTORY_NULL_MSG);
			}
			if (secondary == null) {
				throw new IllegalArgumentException(SECONDARY_FACTORY_NULL_MSG);
			}
			this.primary = primary;
			this.secondary = secondary;
			this.mechanism = mechanism;
		}

		@Override
		public String getMechanism() {
			return mechanism;
		}

		/**
		 * Tries the primary module first and falls back to the secondary
		 * module when the primary returns no user id.
		 */
		@Override
		public String processToken(Token token) {
			// Fresh instances are fetched on every call. The secondary runs only when the primary
			// returns null, and its null is passed through.
			Module mod = primary.getInstance();
			String id = mod.processToken(token);
			if (id == null) {
				mod = secondary.getInstance();
				id = mod.processToken(token);
			}
			return id;
		}
	}
}
