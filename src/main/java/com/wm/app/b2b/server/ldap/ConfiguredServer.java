/*
 * Represents one configured LDAP server and pools its directory contexts, answering user and group
 * questions for the LDAP user manager. Configuration arrives through setFromData or setIData,
 * which sets the fields and resizes the pool; the first such call also initializes the pool and
 * marks the server available. Until then, and after cleanup, each query returns false, null or an
 * empty result without touching the pool. Each query allocates a PooledContext, waiting up to
 * gTimeout milliseconds, runs its JNDI lookup or search, and returns the context to the pool in a
 * finally block. OutboundPasswordManager holds the credentials under a generated handle; only that
 * handle is kept here and written out by getAsData.
 */
package com.wm.app.b2b.server.ldap;

import com.wm.app.b2b.server.ACLGroup;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataCodable;
import com.wm.util.pool.ObjectPool;
import com.wm.util.pool.PooledObject;
import com.wm.util.security.WmSecureString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

/**
 *	ConfiguredServer represents the configured LDAP server. It also manages a pool of
 *	connections to be used with that server.
 */
public class ConfiguredServer extends ObjectPool implements IDataCodable, IDataPortable {
	// is this server active and in use?
	private boolean gAvailable = false;

	/**
	 * Connection and mapping settings, all filled from IData by setFromDataWithException. gTimeout
	 * is in milliseconds and bounds each pool allocation. gUseAffices chooses between building a
	 * user DN from gDNPrefix and gDNSuffix and searching under gUserRootDN for gUIDProperty.
	 */
	private String gURL = "ldap://localhost:389/";
	private String gPrin = null;
	private String gCredHandle = null;
	private long gTimeout = 5000L;
	private boolean gUseAffices = false;
	private String gUIDProperty = null; // Ex. uid
	private String gUserRootDN = null; // Ex. ou=Users,o=MyOrg
	private String gDNPrefix = null; // Ex. uid=
	private String gDNSuffix = null; // Ex. ou=Users,o=MyOrg
	private boolean gUseCaching = true;
	private String gDefaultGroup = null;
	private String gMemberAttribute = null;
	private String gGIDProperty = null;
	private String gGroupRootDN = null;
	/**
	 * Read from the watt.server.ldap.doNotBind server property on each setFromDataWithException
	 * call that has data; when true, bind refuses every call.
	 */
	private boolean gDoNotBind = false;

	public String getURL() {
		return(gURL);
	}

	/**
	 * A changed non-null URL is trimmed and the pool is rebuilt asynchronously, so pooled contexts
	 * opened against the old URL are released; null or an identical string leaves everything as it
	 * is.
	 */
	public synchronized void setURL(String url) {
		if (url != null && !url.equals(gURL)) {
			gURL = url.trim();
			resetPool();
		}
	}

	public String getPrincipal() {
		return(gPrin);
	}

	/**
	 * Unlike setURL, a new principal does not reset the pool.
	 */
	public void setPrincipal(String prin) {
		if (prin != null)
			prin = prin.trim();
		gPrin = prin;
	}

	/**
	 * Returns null both when no handle has been assigned and when the password manager fails, the
	 * failure being logged, so the result alone cannot tell missing setup from a lookup error.
	 */
	public String getCredentials() {
		if (gCredHandle == null)
			return(null);
		WmSecureString cred = null;
		try {
			cred = OutboundPasswordManager.retrievePassword(gCredHandle);
		} catch (PasswordManagerException e) {
			// The error message is already localized
			JournalLogger.logError(17, 2, new Object[] { gCredHandle, e.getLocalizedMessage() });
			LDAPUserManagerV2.debug(e);
			cred = null;
		}

		if(cred == null)
			return(null);
		else
			return(cred.toString());
	}

	/**
	 * Counter for credential handles, seeded from the clock when the class loads and advanced once
	 * per handle created.
	 */
	private static long nextHandle = System.currentTimeMillis();
	/**
	 * Prefix of every handle this class generates for the password manager.
	 */
	public static final String OPE_HANDLE_PREFIX = "wm.is.admin.ldap.ConfiguredServer.";

	
	private void setCredHandle(String s) {
		gCredHandle = s;
	}

	/**
	 * Returns a new handle ID and then increments the counter.
	 */
	private String getNextHandle() {
		// The post-increment returns the current counter and then advances it, so with nextHandle
		// at 500 the result ends in "500" and the next handle will end in "501".
		return OPE_HANDLE_PREFIX + (nextHandle++);
	}

	/**
	 * For callers that cannot handle the exception; the two-argument form still logs a failure,
	 * which is then dropped here.
	 */
	public synchronized void setCredentials(String cred) {
		try {
			setCredentials(cred, false);
		} catch (PasswordManagerException e) {
			// Error already logged...
		}
	}

	/**
	 * Null is stored as an empty string. The handle is created only on the first store and reused
	 * afterwards, so later calls overwrite the same password manager entry instead of creating new
	 * ones.
	 */
	public synchronized void setCredentials(String cred, boolean rethrow) throws PasswordManagerException {
		if(cred == null)
			cred = "";
		if (gCredHandle == null) {
			gCredHandle = getNextHandle();
			LDAPUserManagerV2.debug("CS.setCredentials: created secure password handle: " + gCredHandle);
		}
		try {
			OutboundPasswordManager.storePassword(gCredHandle, new WmSecureString(cred));
		} catch (PasswordManagerException e) {
			// Log it as an error and move on or...
			// The error message is already localized
			JournalLogger.logError(18, 2, new Object[] { gCredHandle, e.getLocalizedMessage() });
			LDAPUserManagerV2.debug(e);
			// ...rethrow it so it can be handled by the caller?
			if (rethrow)
				throw e;
		}
	}

	/**
	 * Availability is cleared first so that queries started after this point bail out; then pooled
	 * contexts are released and the stored password removed. Clearing the handle means a later
	 * setCredentials creates a fresh one.
	 */
	public synchronized void cleanup() {
		LDAPUserManagerV2.debug("CS.cleanup: removing " + this);
		gAvailable = false;
		gDefaultGroup = null;
		releaseAll();
		if(gCredHandle != null) {
			try {
				OutboundPasswordManager.removePassword(gCredHandle);
			} catch (PasswordManagerException e) {
				// The error message is already localized
				JournalLogger.logError(19, 2, new Object[] { gCredHandle, e.getLocalizedMessage() });
				LDAPUserManagerV2.debug(e);
			}
			gCredHandle = null;
		}
	}

	public long getTimeout() {
		return(gTimeout);
	}

	public void setTimeout(long millis) {
		gTimeout = millis;
	}

	public String getDefaultGroup() {
		return(gDefaultGroup);
	}

	public void setDefaultGroup(String s) {
		gDefaultGroup = s;
	}

	public String getMemberAttribute() {
		return(gMemberAttribute);
	}

	public void setMemberAttribute(String s) {
		gMemberAttribute = s;
	}
	
	
	/**
	 * Returns without doing anything while the server's thread pool does not exist. The flag is
	 * cleared before the task is queued, and the task checks it under this object's monitor, so
	 * when several resets are queued before any runs, the first to run rebuilds the pool and sets
	 * the flag and the rest skip the rebuild.
	 */
	public void resetPool() {
        if( ThreadManager.getThreadPool() == null )
            return;

		final Object lock = this;
		gPoolReset = false;

		// The rebuild runs as a ThreadManager task, given gTimeout along with it, and holds this
		// server's monitor through the release and reinitialization, which also makes allocate
		// wait until it finishes.
		ThreadManager.runTarget(new Runnable() {
			public void run() {
				synchronized(lock) {
					if(!gPoolReset) {				
						releaseAll();
						initPool();
						gPoolReset = true;
					}
				}
			}
		}, gTimeout);	
	}

	/**
	 * Set by a reset task after it rebuilds the pool; cleared by each resetPool call.
	 */
	private boolean gPoolReset = false;
    /**
     * Server property that picks where membership is recorded: true means group entries list their
     * members, otherwise user entries list their groups.
     */
    public static final String LDAP_MEMBER_PROP ="watt.server.ldap.memberInfoInGroups";
    public static final String LDAP_MEMBER_PROP_DEFAULT="true";
	private static boolean gsMemberInfoInGroups = true;
    static
    {
        // Read once when the class loads, with the default passed first. Only the exact string
        // "false" turns group-side membership off; any other value, including "FALSE", keeps it
        // on.
        String s = Config.getProperty(LDAP_MEMBER_PROP_DEFAULT,LDAP_MEMBER_PROP);
        if("false".equals(s))
        {
            gsMemberInfoInGroups = false;
        }
        else
        {
            gsMemberInfoInGroups = true;
        }
    }	
	
	/**
	 * The empty synchronized block waits until no other thread holds this server's monitor, for
	 * instance a reset task or setFromData in progress. The allocation itself runs outside the
	 * monitor, so a caller waiting on a busy pool does not block those writers.
	 */
	public PooledObject allocate(boolean wait, long timeoutExpiry) {
		// wait until no other thread holds this server's monitor
		synchronized(this) {
		}
		return(super.allocate(wait, timeoutExpiry));
	}
	
	/**
	 *	The pool starts empty; it is initialized once the configuration has been set.
	 */
	public ConfiguredServer() {
		// The bounds start at 0 and 10 and are replaced by setBounds once configuration is read;
		// no contexts exist until setFromDataWithException calls initPool.
		super(0, 10, "LDAP Context Pool", true);

		LDAPUserManagerV2.debug("CS: Creating new Configured Server (delaying pool init): " + this);
	}

	/**
	 *	Given a leaf name of a DN, get the full DN for that leaf name.
	 */
	public String getDNFromUid(String uid) {
        // The thread's context class loader is switched to the server's for the JNDI calls. Every
        // exit path restores the saved loader: the early returns do it by hand and the rest
        // through the finally block. A null or blank uid returns null without touching the pool.
        ClassLoader save = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(ServerClassLoader.getCurrent());
		if (uid == null || uid.trim().length() == 0) {
            Thread.currentThread().setContextClassLoader(save);
			return(null);
		}

		boolean db = LDAPUserManagerV2.debugEnabled();
		if (!gAvailable) {
			if (db) LDAPUserManagerV2.debug("CS.getDNFromUid: uid=" + uid + ": bailing out because this configured server is no longer available.");
            Thread.currentThread().setContextClassLoader(save);
			return(null);
		}

		if (db) LDAPUserManagerV2.debug("CS.getDNFromUid: uid=" + uid + ", timeout=" + gTimeout + ", " + allocatable() + " available / " + getMaxSize() + " max");

		// allocate waits up to gTimeout milliseconds and returns null when no context frees up in
		// time, which is logged and answered with null.
		PooledContext ctx = (PooledContext)allocate(gTimeout);
		if (ctx == null) {
			JournalLogger.logError(8, 2);
            Thread.currentThread().setContextClassLoader(save);
			return(null);
		}

		try {
			String dn = null;
			LdapContext context = (LdapContext)ctx.getContext();
			if (context == null) {
				JournalLogger.logError(9, 2, gURL);
                return(null);
			}

			// treat as affices if so configured
			if (gUseAffices) {
				try {
					// Affix mode builds the DN by plain concatenation: prefix "uid=", uid "user1"
					// and suffix ",ou=Users,o=MyOrg" give "uid=user1,ou=Users,o=MyOrg". The lookup
					// confirms the entry exists and yields its full name; a missing entry throws
					// NamingException and the result is null.
					dn = gDNPrefix + uid + gDNSuffix;
					if (db) LDAPUserManagerV2.debug("CS.getDNFromUID: synthesized: " + dn);
					DirContext dc = (DirContext)context.lookup(LDAPUtil.escapeDN(dn));
					if (dc != null) {
						try {
							return(dc.getNameInNamespace());
						}
						finally {
							dc.close();
						}
					}
					return(null);
				}
				catch(NamingException ne) {
					JournalLogger.log(6, 2, 5, new Object[] { dn, ne });
					if (db) LDAPUserManagerV2.debug(ne);
					return(null);
				}
			}
			else {
				try {
					// The filter holds placeholders, and the attribute name and uid are passed as
					// filter arguments, which JNDI escapes before substituting them for {0} and
					// {1}.
					String filter = "({0}={1})";
					SearchControls controls = new SearchControls();
					controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
					controls.setReturningObjFlag(true);
					if (db) LDAPUserManagerV2.debug("CS.getDNFromUID: querying from " + gUserRootDN + " with filter (" + gUIDProperty + "=" + uid + ")");
					NamingEnumeration ne = context.search(gUserRootDN, filter, new Object[]{gUIDProperty, uid}, controls);
					// No match gives null. With several matches the first is used and a warning
					// names the attribute and uid.
					if (!ne.hasMore()) {
						return(null);
					}
					SearchResult sr = (SearchResult)ne.next();
					if (ne.hasMore()) {
						JournalLogger.logWarning(7, 2, new Object[] { gUIDProperty, uid });
					}

					// A non-relative result, such as one reached through a referral, already
					// carries a full name. A relative one is resolved through its returned object,
					// which is then closed.
					if (!sr.isRelative()) {
						dn = sr.getName();
						if (db) LDAPUserManagerV2.debug("CS.getDNFromUID: queried(probably referral): " + dn);
					}
					else {
						DirContext dc = (DirContext)sr.getObject();
						dn = dc.getNameInNamespace();
						dc.close();
						if (db) LDAPUserManagerV2.debug("CS.getDNFromUID: queried: " + dn);
					}
					return(dn);
				}
				catch(NamingException e) {
					JournalLogger.logError(10, 2, new Object[] { uid, e.getLocalizedMessage()});
					if (db) LDAPUserManagerV2.debug(e);
					return(null);
				}
			}
		}
		finally {
			// Runs on every path after allocation, including the returns inside the try, so each
			// allocated context goes back to the pool.
			ctx.poolReturn();
			Thread.currentThread().setContextClassLoader(save);
		}
	}

	/**
	 *	Bind as the passed in DN. This may be called in many different cases, but generally it's
	 *	called to validate a user's entered handle or password.
	 */
	public boolean bind(String dn, String creds) {
		// this server is configured not to bind
		if (gDoNotBind) {
			// This check comes before every other, so with doNotBind set no credential check
			// through this server can succeed.
			return(false);
		}

		boolean db = LDAPUserManagerV2.debugEnabled();
		if (!gAvailable) {
			if (db) LDAPUserManagerV2.debug("CS.bind: dn=" + dn + ": bailing out because this configured server is no longer available.");
			return(false);
		}

		// The debug line records only the credential length, never its value.
		if (db) LDAPUserManagerV2.debug("CS.bind: dn=" + dn + ", creds" + (creds == null ? "=null" : ".length=" + creds.length()) + ", timeout=" + gTimeout + ", " + allocatable() + " available / " + getMaxSize() + " max");

		if (dn == null) {
			return(false);
		}

		PooledContext ctx = (PooledContext)allocate(gTimeout);
		if (ctx == null) {
			JournalLogger.logError(8, 2);
			return(false);
		}

		try {
			// The escaped DN and the credentials go to the pooled context. A null result is logged
			// and treated as a failed bind; only a non-null one lets the method reach true.
			LdapContext context = (LdapContext)ctx.getContext(LDAPUtil.escapeDN(dn), creds);
			if (context == null) {
				JournalLogger.log(11, 2, 5, dn);
				return(false);
			}
			else {
				if (db) LDAPUserManagerV2.debug("CS.bind: successful for " + dn);
			}
		}
		finally {
			ctx.poolReturn();
		}

		return(true);
	}

	/**
	 *	Is this user a member of this group?
	 */
	public boolean isMember(LUser user, LGroup group) {
		// Any failure in lookup, parsing or search, including non-naming exceptions, answers
		// false, and the context is returned in finally.
		boolean db = LDAPUserManagerV2.debugEnabled();
		if (!gAvailable) {
			if (db) LDAPUserManagerV2.debug("CS.isMember: user=" + user + ": bailing out because this configured server is no longer available.");
			return(false);
		}
		if (db) LDAPUserManagerV2.debug("CS.isMember: user=" + user + ", group=" + group + ", timeout=" + gTimeout + ", " + allocatable() + " available / " + getMaxSize() + " max");

		PooledContext ctx = (PooledContext)allocate(gTimeout);
		if (ctx == null) {
			JournalLogger.logError(8, 2);
			return(false);
		}

		try {
			LdapContext context = (LdapContext)ctx.getContext();
			if (context == null) {
				JournalLogger.logError(9, 2, gURL);
				return(false);
			}
			NameParser np = context.getNameParser("");
			Name lookupName = null;
			String attrValue = null;
            
            
            // The class-wide mode picks which entry is tested. In group mode the group's entry is
            // searched for the user's DN in gMemberAttribute; otherwise the user's entry is
            // searched for the group's DN.
            if(  isMemberInfoInGroups() )
            {
                // Look up the group DN and compare the user DN against its member attribute;
                // otherwise look up the user DN and compare the group DN against it.
            
                if (db) LDAPUserManagerV2.debug("CS.isMember: attempting lookup(" + group.getDN() + ")");
                lookupName = np.parse(LDAPUtil.escapeDN(group.getDN()));
                attrValue = user.getDN();
            }
            else
            {
                if (db) LDAPUserManagerV2.debug("CS.isMember: attempting lookup(" + user.getDN() + ")");
                lookupName = np.parse(LDAPUtil.escapeDN(user.getDN()));
                attrValue = group.getDN();
            }
            
			// The context's own name is the root, and names outside it are rejected. LDAP names
			// compare from their rightmost components, so with root "o=MyOrg" the name
			// "cn=Admins,ou=Groups,o=MyOrg" passes and "cn=Admins,o=Other" does not.
			Name root = np.parse(LDAPUtil.escapeDN(context.getNameInNamespace()));
			// We assume that users and groups are going to be below the root
			if (!lookupName.startsWith(root)) {
				if (db) LDAPUserManagerV2.debug("CS.isMember: " + lookupName + " is not under root " + root);
				return(false);
			}
			else {
				if (db) LDAPUserManagerV2.debug("CS.isMember: " + lookupName + " startsWith " + root);
			}
			// getSuffix(root.size()) drops the root components, turning
			// "cn=Admins,ou=Groups,o=MyOrg" into "cn=Admins,ou=Groups", which is relative to the
			// context as search requires.
			lookupName = lookupName.getSuffix(root.size());
			if (db) LDAPUserManagerV2.debug("CS.isMember: attempting lookup with " + lookupName);

			String filter = "({0}={1})";
			SearchControls controls = new SearchControls();
			// Object scope tests only the looked-up entry itself, so any returned result means its
			// member attribute holds the value.
			controls.setSearchScope(SearchControls.OBJECT_SCOPE);
			controls.setReturningObjFlag(true);
			NamingEnumeration ne = context.search(lookupName, filter, new Object[] { gMemberAttribute, attrValue }, controls);
			if (ne.hasMore()) {
				if (db) LDAPUserManagerV2.debug("CS.isMember: " + user + " found as member of " + group);
				return(true);
			}
			else {
				if (db) LDAPUserManagerV2.debug("CS.isMember: " + user + " not a member of " + group);
			}
		}
		catch(NamingException e) {
			if (db) LDAPUserManagerV2.debug("CS.isMember: " + user + " not a member of " + group);
			if (db) LDAPUserManagerV2.debug(e);
			return(false);
		}
		catch(Throwable e) {
			if (db) LDAPUserManagerV2.debug(e);
			return(false);
		}
		finally {
			if (db) LDAPUserManagerV2.debug("CS.isMember finally");
			ctx.poolReturn();
		}

		// Reached when the search returned nothing.
		return(false);
	}



	/**
	 * Lists users of a server based on a filter.
	 */
	public List<String> listUsers(String filter ) {

		// This list is returned on every path; it stays empty when the server is unavailable, no
		// context is free or the affix settings are incomplete.
		List<String> users = new ArrayList<String>();
		
		boolean db = LDAPUserManagerV2.debugEnabled();
		if (!gAvailable) {
			if (db) LDAPUserManagerV2.debug("CS.listUsers: bailing out because this configured server is no longer available.");
			return users;
		}

		PooledContext ctx = (PooledContext)allocate(gTimeout);
		if (ctx == null) {
			JournalLogger.logError(8, 2);
			return users;
		}

		String userIDAtt = null; 
		String searchRoot = null;
		try {
			LdapContext context = (LdapContext)ctx.getContext();
			if (context == null) {
				JournalLogger.logError(9, 2, gURL);
				return users;
			}
			SearchControls controls = new SearchControls();
			// The maximum result count comes from a server property and defaults to 0, which
			// SearchControls treats as no limit. When a limit is hit, iteration throws, the error
			// is logged and the names collected so far are returned.
			int maxLimit = Config.getIntProperty(0, "watt.server.jndi.searchresult.maxlimit");
			controls.setCountLimit(maxLimit);
			
			if( !gUseAffices )
			{
				userIDAtt = gUIDProperty;	// Ex. uid
				controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
				controls.setReturningObjFlag(true);
				searchRoot = gUserRootDN;
			}
			else
			{
				// After setFromDataWithException these are empty strings rather than null; an
				// empty prefix has no '=' and fails the next check.
				if(gDNPrefix == null || gDNSuffix == null)
				{
					JournalLogger.logWarning(42, 2, "[DN Prefix/Sufix]");
					return users;
				}
				// The attribute name is the part of the prefix before '=': "uid=" gives "uid". A
				// prefix without '=' or one that starts with it yields -1 or 0 and is rejected
				// with a warning.
				int index = gDNPrefix.indexOf('=');
				if(index <= 0)
				{
					JournalLogger.logWarning(42, 2, gDNPrefix);
					return users;
				}		
				userIDAtt = gDNPrefix.substring(0,index);
				controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);	// Only 1 level below base DN
				controls.setReturningObjFlag(true);
				// The suffix becomes the base of a one-level search. Its leading comma is needed
				// where getDNFromUid appends it after the uid but cannot start a base DN, so
				// ",ou=Users,o=MyOrg" becomes "ou=Users,o=MyOrg".
				searchRoot = gDNSuffix;	// Ex. ou=Users,o=MyOrg
				// strip the , from gDNSuffix
				if(searchRoot.startsWith(","))
				{
					searchRoot = searchRoot.substring(1);
				}
			}
			// The filter is attribute=pattern without parentheses. The caller's pattern is escaped
			// except for '*', so "ad*" searches "uid=ad*" while "a(b" becomes "uid=a\28b".
			NamingEnumeration ne = context.search(searchRoot, userIDAtt + "=" + escapeFilterPattern(filter), controls);
			
			if( ne == null )
			{
				return users;
			}
			
			// Non-relative results are skipped, so entries reached through referrals never appear.
			// Each relative entry adds the first value of its id attribute; an entry lacking it is
			// logged instead.
			while(ne.hasMore()) {
				SearchResult sr = (SearchResult)ne.next();
				DirContext dc = null;
				String dn;
				if (!sr.isRelative()) {
					dn = LDAPUtil.escapeDN(sr.getName());
					if (db) LDAPUserManagerV2.debug("CS.listUsers: queried(probably referral): " + dn);
					continue;
				}
				else {
					dc = (DirContext)sr.getObject();
					dn = dc.getNameInNamespace();
					if (db) LDAPUserManagerV2.debug("CS.listUsers: queried: " + dn);
				}

				Attributes attrs = dc.getAttributes("", new String[] { userIDAtt });
				Attribute attr = attrs.get(userIDAtt);
				if (attr == null) {
					JournalLogger.logWarning(13, 2, new Object[] { dn, userIDAtt });
				}
				else {
					String name = (String)attr.get();
					users.add(name);
				}
				dc.close();
			}

			if (db) LDAPUserManagerV2.debug("CS.listUsers: found " + users);
		}
		catch(Exception e) {
			JournalLogger.logError(44, 2, new Object[] { gURL, searchRoot, e.getLocalizedMessage()});
			if (db) LDAPUserManagerV2.debug(e);
			return users;
		}
		finally {
			ctx.poolReturn();
		}
		return users;
	}


	
	/**
	 *	List the users of the server using the main search root set for this server. In other words,
	 *	search the whole tree for users.
	 */
	public ArrayList listUsers() {
		// Same search as listUsers(String) but with the fixed pattern "*", matching every entry
		// that has the id attribute; the same count limit and partial-result behavior apply.
		boolean db = LDAPUserManagerV2.debugEnabled();

		ArrayList users = new ArrayList();

		if (!gAvailable) {
			if (db) LDAPUserManagerV2.debug("CS.listUsers: bailing out because this configured server is no longer available.");
			return users;
		}

		PooledContext ctx = (PooledContext)allocate(gTimeout);
		if (ctx == null) {
			JournalLogger.logError(8, 2);
			return(users);
		}

		String userIDAtt = null; 
		String searchRoot = null;
		try {
			LdapContext context = (LdapContext)ctx.getContext();
			if (context == null) {
				JournalLogger.logError(9, 2, gURL);
				return(users);
			}
			SearchControls controls = new SearchControls();
			int maxLimit = Config.getIntProperty(0, "watt.server.jndi.searchresult.maxlimit");
			controls.setCountLimit(maxLimit);
			
			if( !gUseAffices )
			{
				userIDAtt = gUIDProperty;	// Ex. uid
				controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
				controls.setReturningObjFlag(true);
				searchRoot = gUserRootDN;
			}
			else
			{
				if(gDNPrefix == null || gDNSuffix == null)
				{
					JournalLogger.logWarning(42, 2, "[DN Prefix/Sufix]");
					return(users);
				}
				int index = gDNPrefix.indexOf('=');
				if(index <= 0)
				{
					JournalLogger.logWarning(42, 2, gDNPrefix);
					return(users);
				}		
				userIDAtt = gDNPrefix.substring(0,index);
				controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);	// Only 1 level below base DN
				controls.setReturningObjFlag(true);
				searchRoot = gDNSuffix;	// Ex. ou=Users,o=MyOrg
				// strip the , from gDNSuffix
				if(searchRoot.startsWith(","))
				{
					searchRoot = searchRoot.substring(1);
				}
			}
			NamingEnumeration ne = context.search(searchRoot, userIDAtt + "=*", controls);
			
			if( ne == null )
			{
				return(users);
			}
			
			while(ne.hasMore()) {
				SearchResult sr = (SearchResult)ne.next();
				DirContext dc = null;
				String dn;
				if (!sr.isRelative()) {
					dn = LDAPUtil.escapeDN(sr.getName());
					if (db) LDAPUserManagerV2.debug("CS.listUsers: queried(probably referral): " + dn);
					continue;
				}
				else {
					dc = (DirContext)sr.getObject();
					dn = dc.getNameInNamespace();
					if (db) LDAPUserManagerV2.debug("CS.listUsers: queried: " + dn);
				}

				Attributes attrs = dc.getAttributes("", new String[] { userIDAtt });
				Attribute attr = attrs.get(userIDAtt);
				if (attr == null) {
					JournalLogger.logWarning(13, 2, new Object[] { dn, userIDAtt });
				}
				else {
					String name = (String)attr.get();
					users.add(name);
				}
				dc.close();
			}

			if (db) LDAPUserManagerV2.debug("CS.listUsers: found " + users);
		}
		catch(Exception e) {
			JournalLogger.logError(44, 2, new Object[] { gURL, searchRoot, e.getLocalizedMessage()});
			if (db) LDAPUserManagerV2.debug(e);
			return(users);
		}
		finally {
			ctx.poolReturn();
		}
		return(users);
	}


	/**
	 *	Under a particular group root, go find all the groups under that root that match
	 *	particular criteria. Return the result in an IData where the key will be the attribute
	 *	value, and the value will be the dn.
	 */
	public IData findGroups(String grouproot, String filter, String gnattr) {
		// The group root and filter go to the search unescaped, unlike searchGroups, which escapes
		// its pattern. Each relative entry adds its gnattr value as the key and its DN as the
		// value; referral entries are skipped and entries without gnattr are logged.
		boolean db = LDAPUserManagerV2.debugEnabled();
		IData map = IDataFactory.create();
		if (!gAvailable) {
			if (db) LDAPUserManagerV2.debug("CS.findGroups: grouproot=" + grouproot + ": bailing out because this configured server is no longer available.");
			return(map);
		}
		if (db) LDAPUserManagerV2.debug("CS.findGroups: grouproot=" + grouproot + ", filter=" + filter + ", gnattr=" + gnattr + ", timeout=" + gTimeout + ", " + allocatable() + " available / " + getMaxSize() + " max");

		PooledContext ctx = (PooledContext)allocate(gTimeout);
		if (ctx == null) {
			JournalLogger.logError(8, 2);
			return(map);
		}

		// The cursor is destroyed in finally along with returning the context; after a naming
		// error the map holds whatever was inserted before it.
		IDataCursor c = map.getCursor();
		try {
			LdapContext context = (LdapContext)ctx.getContext();
			if (context == null) {
				JournalLogger.logError(9, 2, gURL);
				return(map);
			}
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setReturningObjFlag(true);
			NamingEnumeration ne = context.search(grouproot, filter, controls);
			while(ne.hasMore()) {
				SearchResult sr = (SearchResult)ne.next();
				DirContext dc = null;
				String dn;
				if (!sr.isRelative()) {
					dn = LDAPUtil.escapeDN(sr.getName());
					if (db) LDAPUserManagerV2.debug("CS.findGroups: queried(probably referral): " + dn);
					continue;
				}
				else {
					dc = (DirContext)sr.getObject();
					dn = dc.getNameInNamespace();
					if (db) LDAPUserManagerV2.debug("CS.findGroups: queried: " + dn);
				}

				Attributes attrs = dc.getAttributes("", new String[] { gnattr });
				Attribute attr = attrs.get(gnattr);
				if (attr == null) {
					JournalLogger.logWarning(13, 2, new Object[] { dn, gnattr });
				}
				else {
					String name = (String)attr.get();
					c.insertAfter(name, dn);
				}
				dc.close();
			}

			if (db) LDAPUserManagerV2.debug("CS.findGroups: found " + map);
		}
		catch(NamingException e) {
			JournalLogger.logError(14, 2, new Object[] { gURL, grouproot, filter, e.getLocalizedMessage()});
			if (db) LDAPUserManagerV2.debug(e);
			return(map);
		}
		finally {
			c.destroy();
			ctx.poolReturn();
		}

		return(map);
	}

	
	public Vector<IData> searchGroups(String filter) {
		boolean db = LDAPUserManagerV2.debugEnabled();
		
		String userListattr = gMemberAttribute;
		String grouproot = gGroupRootDN;
		String gIDattr = gGIDProperty;
		
		Vector<IData> list = new Vector<IData>();

  		//using gMemberAttribute for group member attribute

		if((filter == null) ||  (filter.trim().equals(""))) 
			filter = "*";

		if((gIDattr == null) ||  (gIDattr.trim().equals(""))) {
			JournalLogger.logWarning(42, 2, "[Group ID Property]");
			return list;
		}
		if((grouproot == null) ||  (grouproot.trim().equals(""))) {
			JournalLogger.logWarning(42, 2, "[Group Root DN]");
			return list;
		}
		if((userListattr == null) ||  (userListattr.trim().equals(""))) {
			JournalLogger.logWarning(42, 2, "[Group Member Attribute]");
			return list;			
		}



		if (!gAvailable) {
			if (db) LDAPUserManagerV2.debug("CS.searchGroups: grouproot=" + grouproot + ": bailing out because this configured server is no longer available.");
			return list;
		}
		if (db) LDAPUserManagerV2.debug("CS.searchGroups: grouproot=" + grouproot + ", filter=" + filter + ", userListattr=" + userListattr + ", timeout=" + gTimeout + ", " + allocatable() + " available / " + getMaxSize() + " max");

		PooledContext ctx = (PooledContext)allocate(gTimeout);
		if (ctx == null) {
			JournalLogger.logError(8, 2);
			return list;
		}

		
		try {
			LdapContext context = (LdapContext)ctx.getContext();
			if (context == null) {
				JournalLogger.logError(9, 2, gURL);
				return list;
			}
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setReturningObjFlag(true);
			
			int maxLimit = Config.getIntProperty(0, "watt.server.jndi.searchresult.maxlimit");
			controls.setCountLimit(maxLimit);
			
			// the group ID property is combined with the passed in filter
			NamingEnumeration ne = context.search(grouproot, gIDattr + "=" + escapeFilterPattern(filter), controls);
			
			while(ne.hasMore()) {
				SearchResult sr = (SearchResult)ne.next();
				DirContext dc = null;
				String dn;
				if (!sr.isRelative()) {
					dn = LDAPUtil.escapeDN(sr.getName());
					if (db) LDAPUserManagerV2.debug("CS.searchGroups: queried(probably referral): " + dn);
					continue;
				}
				else {
					dc = (DirContext)sr.getObject();
					dn = dc.getNameInNamespace();
					if (db) LDAPUserManagerV2.debug("CS.searchGroups: queried: " + dn);
				}
				
				Attributes attrs = dc.getAttributes("", new String[] { gIDattr, userListattr });
				Attribute grpId = attrs.get(gIDattr);
				Attribute usersList = null;
				
				if (attrs != null)
					usersList = attrs.get(userListattr);
				
				// Based on the property "watt.server.ldap.includeOnlyActiveGroups" the inactive groups should be displayed or not
				boolean includeOnlyActiveGroups = Config.getBooleanProperty(true, "watt.server.ldap.includeOnlyActiveGroups"); // defaults to true

				if(includeOnlyActiveGroups){
					if((isMemberInfoInGroups() && (usersList == null)) || (!isMemberInfoInGroups() && (grpId == null)) ) {
						if (db) JournalLogger.logWarning(13, 2, new Object[] { dn, userListattr });
					}
					else {
						String groupName = (String)grpId.get();
						// Each entry shows the group name followed by its DN in brackets with
						// commas turned into '|': "Admins" at "cn=Admins,ou=Groups,o=MyOrg" shows
						// as "Admins[cn=Admins|ou=Groups|o=MyOrg]".
						list.add(UserManager.makeIData("ldap", "ldap", UserManager.getMessage( UserManager.Group ), groupName+"["+dn.toString().replace(',','|')+"]"));
					}
				}else{
					// the group will be added as active group even if the attribute contains no members
					String groupName = (String)grpId.get();
					list.add(UserManager.makeIData("ldap", "ldap", UserManager.getMessage( UserManager.Group ), groupName+"["+dn.toString().replace(',','|')+"]"));
				}				
				dc.close();
			}

			// The warning carries the filter as given, before escaping.
			if (list.isEmpty()) {
				JournalLogger.logWarning(45, 2, new Object[] { gURL, grouproot, gIDattr + "=" + filter});
			}
		}
		catch(NamingException e) {
			JournalLogger.logError(14, 2, new Object[] { gURL, grouproot, filter, e.getLocalizedMessage()});
			if (db) LDAPUserManagerV2.debug(e);
			return list;
		}
		finally {
			ctx.poolReturn();
		}

		return list;
	}

	
	
	/**
	 *	Create an ACL mapping based on a group. What I mean by that is: Add a group's DN as an allowable
	 *	member.
	 */
	public void createACLMapping(String aclgroup, String groupname, String dn) throws IOException {
		// Nothing changes when the server is unavailable, no user manager instance exists or the
		// ACL group is unknown; the last two cases are logged.
		boolean db = LDAPUserManagerV2.debugEnabled();
		if (!gAvailable) {
			if (db) LDAPUserManagerV2.debug("CS.createACLMapping: aclgroup=" + aclgroup + ": bailing out because this configured server is no longer available.");
			return;
		}
		if (db) LDAPUserManagerV2.debug("CS.createACLMappings: aclgroup=" + aclgroup + ", groupname=" + groupname + ", dn=" + dn);
		LDAPUserManagerV2 lum = LDAPUserManagerV2.getInstance();
		if (lum == null) {
			JournalLogger.logError(15, 2);
			return;
		}
		// Holding the user manager's monitor keeps the ACL change, its save and the group
		// registration together against other code locking the same instance. The ACL is saved
		// before the group is registered, so an exception from save skips the registration.
		synchronized(lum) {
			ACLGroup g = ACLManager.getGroup(aclgroup);
			if (g == null) {
				JournalLogger.logError(16, 2, aclgroup);
				return;
			}
			LGroup group = new LGroup(groupname, dn);
			g.addAllow(group);
			ACLManager.save();
			lum.addGroup(group);
		}
		if (db) LDAPUserManagerV2.debug("CS.createACLMapping: acl mapped okay and saved");
	}

	/**
	 *	Returns these properties as IData.
	 */
	public synchronized IData getAsData() {
		// The keys match those read by setFromDataWithException, and only the password handle is
		// written, never the password. Numbers go in as Long and booleans as "true" or "false"
		// strings, the forms the reader casts back.
		IData data = IDataFactory.create();
		IDataCursor c = data.getCursor();
		c.insertAfter("url", gURL);
		c.insertAfter("prin", gPrin);
		c.insertAfter("credhandle", gCredHandle);
		c.insertAfter("timeout", new Long(gTimeout));
		c.insertAfter("poolmin", new Long(getMinSize()));
		c.insertAfter("poolmax", new Long(getMaxSize()));
		c.insertAfter("useaf", String.valueOf(gUseAffices));
		c.insertAfter("dnprefix", gDNPrefix);
		c.insertAfter("dnsuffix", gDNSuffix);
		c.insertAfter("uidprop", gUIDProperty);
		c.insertAfter("userrootdn", gUserRootDN);
		c.insertAfter("usecaching", String.valueOf(gUseCaching));
		c.insertAfter("group", gDefaultGroup);
		c.insertAfter("mattr", gMemberAttribute);
		c.insertAfter("gidprop", gGIDProperty);
		c.insertAfter("grouprootdn", gGroupRootDN);
		c.destroy();
		return(data);
	}
	
	public synchronized void setFromData(IData data) {
		try {
			// Swallows password manager failures, which setCredentials has already logged. After
			// such a failure, keys handled after cred, the pool bounds and first initialization
			// are all skipped.
			setFromDataWithException(data);
		} catch (PasswordManagerException e) {
			// The password manager exception has already been logged
		}
	}

	
	/**
	 *	Reads the contents of an IData into our local properties.
	 */
	public synchronized void setFromDataWithException(IData data) throws PasswordManagerException {
		// It will reset the sizes after it's done setting everything.
		int min = getMinSize();
		// The current bounds act as defaults, so data without poolmin or poolmax keeps them.
		int max = getMaxSize();

		if (data != null) {
			IDataCursor c = data.getCursor();
			// setURL may queue a pool rebuild. The handle is applied before cred so that new
			// credentials are stored under the existing handle rather than a fresh one.
			if (c.first("url")) {
				setURL((String)c.getValue());
			}
			if (c.first("credhandle")) {
				setCredHandle((String)c.getValue());
			}
			if (c.first("prin")) {
				setPrincipal((String)c.getValue());
			}
			// Blank credentials with a non-empty principal keep the stored password. Blank
			// credentials with no principal store an empty password, and any non-empty value
			// replaces it; failures are rethrown.
			if (c.first("cred")) {
				// A principal may be set without new credentials; in that case the
				// last known credentials are kept.
				String prin = getPrincipal();
				String cred = (String)c.getValue();
				if (((cred == null) || (cred.length() <= 0)) && ((prin != null) && (prin.length() != 0))) {
					// no new credentials, use the old ones...
				}
				else {
					// Throw exceptions from here
					setCredentials((String)c.getValue(), true);
				}
			}
			if (c.first("timeout")) {
				setTimeout(((Long)c.getValue()).longValue());
			}
			if (c.first("poolmin")) {
				min = ((Long)c.getValue()).intValue();
			}
			if (c.first("poolmax")) {
				max = ((Long)c.getValue()).intValue();
			}
			if (c.first("useaf")) {
				gUseAffices = Boolean.valueOf((String)c.getValue()).booleanValue();
			}
			if (c.first("dnprefix")) {
				gDNPrefix = (String)c.getValue();
			}
			if (c.first("dnsuffix")) {
				gDNSuffix = (String)c.getValue();
			}
			if (c.first("uidprop")) {
				gUIDProperty = (String)c.getValue();
			}
			if (c.first("userrootdn")) {
				gUserRootDN = (String)c.getValue();
			}
			if (c.first("usecaching")) {
				gUseCaching = Boolean.valueOf((String)c.getValue()).booleanValue();
			}
			if (c.first("group")) {
				gDefaultGroup = (String)c.getValue();
			}
			if (c.first("mattr")) {
				gMemberAttribute = (String)c.getValue();
			}
			if (c.first("gidprop")) {
				gGIDProperty = (String)c.getValue();
			}
			if (c.first("grouprootdn")) {
				gGroupRootDN = (String)c.getValue();
			}
			c.destroy();

			// Re-read only when data is supplied; an absent property means false.
			gDoNotBind = "true".equals(Config.getProperty("watt.server.ldap.doNotBind"));
		}

		// {DNPrefix|DNSuffix} default to empty, otherwise they are trimmed
		if (gDNPrefix == null)
			gDNPrefix = "";
		else
			gDNPrefix = gDNPrefix.trim();
		if (gDNSuffix == null)
			gDNSuffix = "";
		else
			gDNSuffix = gDNSuffix.trim();
		
		if (gUIDProperty != null)
			gUIDProperty = gUIDProperty.trim();
		if (gUserRootDN != null)
			gUserRootDN = gUserRootDN.trim();
		if (gMemberAttribute != null)
			gMemberAttribute = gMemberAttribute.trim();

		// Bounds are applied after all keys are read, using the data's values or the earlier ones.
		setBounds(min, max);

		// create is inherited from ObjectPool. Only while it is 0 is the pool initialized here and
		// the server marked available, and this is the only place gAvailable becomes true; later
		// calls rely on setBounds and setURL's reset instead.
		if (create == 0L) {
			LDAPUserManagerV2.debug("CS initializing pool: " + this);
			initPool();
			gAvailable = true;
		}
	}

	public void setIData(IData idata) {
		// Entry point for IData decoding; password failures are swallowed as in setFromData.
		setFromData(idata);
	}

	public IData getIData() {
		return(getAsData());
	}

	/**
	 * Factory the pool calls to make each member, a PooledContext tied to this server.
	 */
	public PooledObject createObject() {
		return(new PooledContext(this));
	}
	
	/**
	 * Returns true if properties are set to take member attribute in the group, false if member attribute is in the user
	 * @return true or false
	 */
	private static boolean isMemberInfoInGroups() {
		// Fixed when the class loads; later changes to the property have no effect here.
		return gsMemberInfoInGroups;
	}

	/**
	 * Escapes the LDAP filter special characters of a search pattern (RFC 4515),
	 * keeping '*' so that wildcard patterns still work.
	 */
	private static String escapeFilterPattern(String value) {
		if (value == null)
			return value;
		// Each escaped character becomes a backslash and two hex digits, so "a(b)*" becomes
		// "a\28b\29*"; null comes back as null.
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			switch (ch) {
				case '\\': sb.append("\\5c"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	

    
	@SuppressWarnings("unchecked")
	public List<String> retrieveAllGroupsForUser(LUser user) {
		
		    // Returns null, not an empty list, when the server is unavailable, no context can be
		    // allocated or the context is null. After a failed search it returns the names
		    // gathered so far.
		    String grouproot = gGroupRootDN;
		    List<String> list = new ArrayList<String>();

		    boolean db = LDAPUserManagerV2.debugEnabled();
		    if (!gAvailable) {
		      if (db) LDAPUserManagerV2.debug("CS.isMember: user=" + user + ": bailing out because this configured server is no longer available.");
		      return null;
		    }

		    PooledContext ctx = (PooledContext)allocate(gTimeout);
		    if (ctx == null) {
		      JournalLogger.logError(8, 2);
		      return null;
		    }

		    try {
		      LdapContext context = (LdapContext)ctx.getContext();
		      if (context == null) {
		        JournalLogger.logError(9, 2, gURL);
		        return null;
		      }

		      String attrValue = null;

		      attrValue = user.getDN();
		      String filter = "({0}={1})";
		      SearchControls controls = new SearchControls();
		      controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		      controls.setReturningObjFlag(true);
		      // Subtree search under the group root for entries whose member attribute equals the
		      // user's DN, passed as filter arguments. Each match adds the string value of its
		      // group id attribute, or null when the result lacks that attribute.
		      NamingEnumeration results = context.search(grouproot, filter, new Object[] { gMemberAttribute, attrValue }, controls);
		      while(results.hasMore()) {
		    	  String grpName = null;
		          SearchResult searchResult  = (SearchResult) results.nextElement();		          
		          Attributes attrs = searchResult.getAttributes();
		          if ( attrs != null )
		          {
		        	  Attribute attr = attrs.get(gGIDProperty);
		        	  if ( attr != null )
		        	  {
		        		  grpName = attr.get().toString();
		        	  }
		          }
		          list.add(grpName);
		      }
		    }
		    catch(NamingException e) {
		      if (db) LDAPUserManagerV2.debug(e);
		      return list;
		    }
		    catch(Throwable e) {
		      if (db) LDAPUserManagerV2.debug(e);
		      return list;
		    }
		    finally {
		      if (db) LDAPUserManagerV2.debug("CS.isMember finally");
		      ctx.poolReturn();
		    }
		    return list;
	}

	    	    
}
