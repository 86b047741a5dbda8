package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceManager;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.util.RepoStorageService;
import com.wm.app.repov4.RepositoryConnFailedException;
import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.RepositoryNoEntryException;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.Values;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * A class containing various common helper functions for the mon package.
 */
public class Util
{
	/**
	 * A String constant to represent a system health status of OPERATIONAL.
	 */
	public static final String OBJECT_STATUS_OPERATIONAL = "OPERATIONAL";
	
	/**
	 * A String constant to represent a system health status of INACTIVE.
	 */
	public static final String OBJECT_STATUS_INACTIVE = "INACTIVE";
	
	/**
	 * A String constant to represent a system health status of FAILED.
	 */
	public static final String OBJECT_STATUS_FAILED = "FAILED";

	/**
	 * A String constant to represent a system health status of UNKNOWN.
	 */
	public static final String OBJECT_STATUS_UNKNOWN = "UNKNOWN";
	
	public static final String[] EMPTY_STRING_ARRAY = new String[0];
	public static final MessageKey[] EMPTY_MSGKEY_ARRAY = new MessageKey[0];
	public static final LString[] EMPTY_LSTRING_ARRAY = new LString[0];
	public static final String[][] EMPTY_STRING_2DIMARRAY = new String[0][0];

	static final String ATTRIBUTE_VALUE = "AttributeValue";
	static final String ATTRIBUTE_LOCALE_LANGUAGE = "AttributeLocaleLanguage";
	static final String ATTRIBUTE_LOCALE_COUNTRY = "AttributeLocaleCountry";

	static final String WM_MANAGER_CTX = "WM_MANAGER_";
	
	static boolean useSecureMode;
	static boolean auditPerCall;

	static void init() {
		// Both flags default to false when the property is unset or not "true"; Boolean.valueOf
		// treats any other text, including null, as false.
		useSecureMode = (Boolean.valueOf(Config.getProperty("false","watt.server.mon.auth"))).booleanValue();
		auditPerCall = (Boolean.valueOf(Config.getProperty("false","watt.server.mbean.auditPerCall"))).booleanValue();
	}

	/**
	 * Safe variant of Service.getSession().getLocale().
	 *
	 * Returns the default Locale of the Integration Server when the execution
	 * thread does not have a valid session.
	 *
	 * @return Locale of the executing thread or default Locale
	 */
	public static Locale getLocale ()
	{

		// Threads without a session, such as background tasks, get the JVM default locale instead
		// of failing.
		Session s = Service.getSession ();
		
		return (s == null) ? 
			Locale.getDefault () : 
			s.getLocale ();
	}

	static boolean permitInvoke(NSName svc)
	{
			InvokeState is = InvokeState.getCurrentState();
			// Calls from outside a service thread, before the server is running, or from a session
			// with no user are always permitted.
			if ( is == null ||  !Server.isRunning() || 
							InvokeState.getCurrentSession().getUser() == null )
					return true;
			User u = Service.getUser();
			BaseService bs = Namespace.getService(svc);
			return ServiceManager.permitInvoke(u, bs);
	}

	static void auditLog( NSName svc)
	{
		// Per-call auditing is off unless watt.server.mbean.auditPerCall is "true"; read once in
		// init().
		if ( !auditPerCall )
			return;
		InvokeState is = InvokeState.getCurrentState();
		if (is ==null)
			return;
		IData pipeline = is.getPipeline();
		BaseService bs=Namespace.getService(svc);
		if (pipeline!=null) {
			// The entry is logged twice with levels 1 and 2 against the same pipeline, and only
			// when a pipeline exists.
			AuditLogManager.auditLog (bs, pipeline, 1);  
			AuditLogManager.auditLog (bs, pipeline, 2);  
		}
	}
			
			
	static IData serviceInvoke (
		NSName svc, IData input) 
		throws ResourceAccessException, ISMException
	{
		InvokeState is = InvokeState.getCurrentState();
		// Without secure mode, calls from a non-service thread run as an administrator; with
		// secure mode, every call goes through the caller's session and its access checks.
		if (!useSecureMode && is == null)
			return adminServiceInvoke (svc, input);
		else
			return sessionServiceInvoke (svc, input);
	}

	static IData sessionServiceInvoke (NSName svc, IData input)
		throws ResourceAccessException, ISMException
	{
		try {
			InvokeState is = InvokeState.getCurrentState();
			// Forces the access check on the current invoke, so a caller without rights gets
			// AccessException, reported as ResourceAccessException.
			if(is != null)
				is.setCheckAccess(true);
			return Service.doInvoke (svc, input);
		}
		catch (AccessException ae) {
			throw new ResourceAccessException (svc.toString());
		}
		catch (Exception e) {
			// Any other failure is wrapped with only its localized message, so the original
			// exception type and stack are lost.
			throw new ISMException (ISMExceptionBundle.SERVICE_EXCEPTION,
									new Object[] {e.getLocalizedMessage ()}); 
		}
	}
	
	static IData adminServiceInvoke (NSName svc, IData input)
		throws ResourceAccessException, ISMException
	{
		try {
			// The first member of the admin group is used; if the group is missing, empty or that
			// user cannot be found, the "Administrator" user is tried.
			Group adminGroup = UserManager.getAdminGroup ();
			User admin = null;

			if (adminGroup != null) {
				Vector membershipNameVector = adminGroup.membershipNames ();

				if (membershipNameVector != null && !membershipNameVector.isEmpty ()) {
					String firstMemberOfGroup = (String) membershipNameVector.firstElement ();
					if (firstMemberOfGroup != null)
						admin = UserManager.getUser (firstMemberOfGroup);
				}
			}
			if (admin == null)
				admin = UserManager.getUser ("Administrator");
			
			// A fresh session is created for every call, so no state carries over between admin
			// invocations.
			Session ssn = new Session ("system", 0, "ism");
			return ssn.invoke (admin, svc, Values.use (input));
		}
		catch (AccessException ae) {
			throw new ResourceAccessException (svc.toString());
		}
		catch (Exception e) {
			throw new ISMException (ISMExceptionBundle.SERVICE_EXCEPTION,
									new Object[] {e.getLocalizedMessage ()}); 
		}
	}
		
	/**
	 * Returns the localized string from the default ISMExceptionBundle resource
	 * bundle in the default language. If no resource can be found for the
	 * specified key the key is returned. The IS Thread's ISBundle.locale
	 * is used to determine the language.
	 */
	public static String getStringFromBundle (String key)
	{
		return getStringFromBundle ("com.wm.app.b2b.server.mon.resources.ISMExceptionBundle", key);
	}

	/**
	 * Returns the localized string from the specified resource
	 * bundle in the default language. If no resource can be found for the
	 * specified key the key is returned. The IS Thread's ISBundle.locale
	 * is used to determine the language.
	 */
	public static String getStringFromBundle (String bundleId, String key)
	{
		return getStringFromBundle (bundleId, key, getLocale ());
	}

	/**
	 * Returns the string from the specified resource bundle and locale.
	 * If no resource can be found for the specified key the key is returned. 
	 * Typically getLocale() exists to retrieve the Locale default.
	 */
	public static String getStringFromBundle (
		String bundleId, String key, Locale locale)
	{
		// Never throws: a missing bundle, a missing key or any other error yields the key itself.
		try {
			// Get resource bundle from classloader
			ResourceBundle bundle = ResourceBundle.getBundle (
				bundleId, locale);

			if (bundle == null)
				return key;

			try {
				return bundle.getString(key);
			} catch (MissingResourceException mre) {}

			return key;
		} catch (Exception e) { return key; }
	}

	/**
	 * Returns the formatted localized string from the default ISMExceptionBundle 
	 * resource bundle in the default language. If no resource can be found for 
	 * the specified key the key is returned. The IS Thread's ISBundle.locale
	 * is used to determine the language.
	 */
	public static String formatStringFromBundle (
		String key, Object[] args)
	{
		return formatStringFromBundle (
			"com.wm.app.b2b.server.mon.resources.ISMExceptionBundle", key, getLocale (), args);
	}

	/**
	 * Returns the formatted localized string from the specified resource bundle 
	 * in the default language. If no resource can be found for the specified 
	 * key the key is returned. The IS Thread's ISBundle.locale
	 * is used to determine the language.
	 */
	public static String formatStringFromBundle (
		String bundleId, String key, Object[] args)
	{
		return formatStringFromBundle (bundleId, key, getLocale (), args);
	}

	/**
	 * Returns the string from the specified resource bundle and locale.
	 * If no resource can be found for the specified key the key is returned. 
	 * Typically getLocale() exists to retrieve the Locale default.
	 */
	public static String formatStringFromBundle (
		String bundleId, String key, Locale locale, Object[] args)
	{
		// Any failure, including a missing key or a malformed pattern, returns the unformatted key
		// rather than throwing.
		try {
			// Get resource bundle from classloader
			ResourceBundle bundle = ResourceBundle.getBundle (
				bundleId, locale);

			if (bundle == null)
				return key;

			// Replace tokens in string from bundle
			String value = bundle.getString (key);

			if (value == null)
				return key;

			// With null args the raw pattern is returned, so quote characters and {n} placeholders
			// stay as written.
			if (args == null)
				return value;
			
			// Use MessageFormat to make the provided substitutions
			MessageFormat mf = new MessageFormat (value);
			mf.applyPattern (value);

			// For example the pattern "Service {0} failed" with args {"a.b:c"} gives "Service
			// a.b:c failed".
			return mf.format (args).toString ();
		} catch (Exception e) { return key; }
	}

	static void saveAttributeToStore (
		String subCtx, String key, LString value)
	{
		// The store context is per server, e.g. subCtx "Alias" on location "host:5555" gives
		// "WM_MANAGER__Alias_host:5555" (note the double underscore).
		String systemName = ISServer.getServerLocation().getValue ();

		while (true) {
			RepoStorageService rh = null;

			try {
				rh = new RepoStorageService (
					WM_MANAGER_CTX + "_" + subCtx + "_" + systemName);

				Values v = new Values ();

				v.put (ATTRIBUTE_VALUE, value.toString ());

				// Locale fields are written only when set; getAttributeFromStore relies on a
				// missing language to build an LString without a locale.
				if (value.getLocale () != null) {
					v.put (
						ATTRIBUTE_LOCALE_LANGUAGE, value.getLocale ().getLanguage ());
					v.put (
						ATTRIBUTE_LOCALE_COUNTRY, value.getLocale ().getCountry ());
				}

				rh.put (key, v);
				rh.commit ();
			} catch (RepositoryConnFailedException rcfe) {
				rcfe.printStackTrace ();
				// A lost connection gives up after the stack trace, so the attribute is not
				// saved.
				break;  
			} catch (RepositoryException re) {
				// Other repository errors roll back and give up after the stack trace, so the
				// attribute is silently not saved.
				if (rh != null) 
					rh.rollback (true);
				re.printStackTrace ();
			}
			break;
		}
	}

	static LString getAttributeFromStore (
		String subCtx, String key)
	{
		String systemName = ISServer.getServerLocation().getValue ();

		while (true) {
			RepoStorageService rh = null;

			try {
				rh = new RepoStorageService (
					WM_MANAGER_CTX + "_" + subCtx + "_" + systemName);

				Values v = null;

				// A missing entry is not an error; v stays null and the method returns null after
				// committing.
				try {
					v = (Values) rh.get (key);
				} catch (RepositoryNoEntryException rnee) {}

				rh.commit ();

				if (v == null)
					return null;

				String defaultValue = (String) v.get (ATTRIBUTE_VALUE);
				String defaultLocaleLanguage = 
					(String) v.get (ATTRIBUTE_LOCALE_LANGUAGE);
				String defaultLocaleCountry = 
					(String) v.get (ATTRIBUTE_LOCALE_COUNTRY);

				LString result;

				// The country is only read alongside the language; a null country with a language
				// present would be passed straight to the Locale constructor.
				if (defaultLocaleLanguage == null)
					result = new LString (defaultValue);
				else
					result = new LString (
						defaultValue,
						new Locale (defaultLocaleLanguage, defaultLocaleCountry));

				return result;
			} catch (RepositoryConnFailedException rcfe) {
				rcfe.printStackTrace ();
				// Connection failures give up after the stack trace, as in saveAttributeToStore.
				break;  
			} catch (RepositoryException re) {
				if (rh != null) 
					rh.rollback (true);
				re.printStackTrace ();
			}
			break;
		}

		// Reached only after a repository error.
		return null;
	}
}
