/*
 * Keeps the server's in-memory registry of local users and groups, loads it from and saves it to a
 * configuration file, and resolves names and passwords against it and against an optional external
 * directory manager. load fills the static maps, seeding built-in users and groups when the file
 * is missing or empty, and save writes them back without certain groups. init runs loading,
 * authentication setup and directory setup in that order, and it must run before any lookup
 * because the maps start out null. Lookups try the local maps first, then the directory manager
 * held in gJNDIManager; directory failures are logged and may shut that manager down.
 * authenticateUser sends a login down one of three paths by its user name: an access token, a SAML
 * artifact, or a cached, local, central or LDAP check chosen by the user's source.
 */
package com.wm.app.b2b.server;

import com.zallador.is.oauth.OAuthUtil;
import com.zallador.is.oauth.ResourceServer;
import com.zallador.security.jaas.login.SagCredentials;
import com.wm.app.b2b.server.auth.AuthnCacheManager;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.auth.saml.SamlUtils;
import com.wm.app.b2b.server.cds.CDSUserManager;
import com.wm.app.b2b.server.ilive.ILiveContainerUserManager;
import com.wm.app.b2b.server.ilive.ILiveUserManager;
import com.wm.app.b2b.server.ldap.LDAPUserManagerV2;
import com.wm.app.b2b.server.ldap.LUser;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.ValuesUtil;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.security.auth.login.LoginException;

//--------------------------------------------------------------------------------
/**
 * UserManager is a hashtable of all of the users/groups on the server.  It contains
 * methods for creation and deletion of a user/group.
 *
 */
public class UserManager
{
	public static final String NOT_LOADED_GROUP = "@--@";
	/**
	 * Event type and the two outcome labels passed with every security audit entry that this class
	 * writes.
	 */
	private static final String secEventType = "AUTHENTICATION";
	private static final String SUCCESS = "SUCCESS";
	private static final String FAILURE = "FAILURE";		

    /**
     * Message code that searchGroups resolves through getMessage to fill the type label of local
     * group results.
     */
    public static String Group = "50";
    public static String Role = "51";


    /**
     * Both init and initOffline set this to true before loading.
     */
    protected static boolean useHash = false;
    protected static void setUseHash(boolean b){ useHash = b; }

    /**
     * Class names that add instantiates by reflection through a single-String constructor: the
     * local user class, the identity-provider user class and the group class.
     */
    static final String uname = "com.wm.app.b2b.server.User";
	static final String uprovidername = "com.wm.app.b2b.server.IDProviderUser";
    static final String gname = "com.wm.app.b2b.server.Group";

    /**
     * Both maps are keyed by the trimmed name cut at its first space, as add stores it; they stay
     * null until load runs.
     */
    static HashMap users;
    static HashMap groups;
    /**
     * Built-in accounts and groups cached by load. deleteUser refuses to remove any of these four
     * user references. Loading from an existing file restores only allusers, defUser, adminUser,
     * adminGroup and replicateGroup.
     */
    static User repUser;
    static User devUser;
    static User defUser;
    static User adminUser;
    static Group adminGroup;
    static Group replicateGroup;
    /**
     * Group that addUser and addProviderUser add each new user to; deleteGroup refuses to remove
     * it.
     */
    static Group allusers;
    /**
     * Target of save; set by load(File) and by initOffline.
     */
    static File file;
	/**
	 * Optional external directory. While it is null, lookups and listings stay local. Several
	 * error paths reset it to null.
	 */
	static JNDIManagerIf gJNDIManager = null;
	static final String gJNDIMgrName = "com.wm.app.b2b.server.JNDIManagerIf";
	/**
	 * Defaults to true; init overrides it from the WMONLY_PROP setting when that setting is not
	 * blank.
	 */
	static boolean listUsersWmOnly = true;
    static final String WMONLY_PROP = "watt.server.users.listWmOnly";
	/**
	 * initOffline does nothing once this is set.
	 */
	static boolean initialized = false;       

    
    

    /**
     * Builds a local user through add, enrolls it in allusers and returns whatever Group.add hands
     * back for it. Any exception is audited as a failure and rethrown wrapped in a new Exception,
     * with the original as its cause.
     */
    public static User addUser(String name) throws Exception
    {
    	User u = null;
    	User user = null;
		try{
	    	// add returns null for a blank or duplicate name, or when the class cannot be
	    	// constructed.
	    	u = (User)add(name, users, uname);
	    	user = allusers.add(u);
	    	if(AuditLogManager.isSecurityLogEnabled())
	    	{
	    		AuditLogManager.securityLog(secEventType,"4", SUCCESS, new Object[]{name});
	    	}
	    	return user;
	    }
	    catch(Exception e)
	    {
	    	if(AuditLogManager.isSecurityLogEnabled())
	    	{
	    		AuditLogManager.securityLog(secEventType,"30", FAILURE, new Object[]{name,e.getLocalizedMessage()});
	    	}
	    	throw new Exception(e);
	    }    	
    }

  		
  	/**
  	 * Same flow as addUser, but it instantiates the identity-provider user class.
  	 * getAllProviderUsers picks these up, and authenticateUser never accepts a password for them.
  	 */
  	public static User addProviderUser(String name) throws Exception
  	{
  		User u = null;
  		User user = null;
		try{
	    	u = (User)add(name, users, uprovidername);
	    	user = allusers.add(u);
	    	if(AuditLogManager.isSecurityLogEnabled())
	    	{
	    		AuditLogManager.securityLog(secEventType,"4", SUCCESS, new Object[]{name});
	    	}
	    	return user;
	    }
	    catch(Exception e)
	    {
	    	if(AuditLogManager.isSecurityLogEnabled())
	    	{
	    		AuditLogManager.securityLog(secEventType,"30", FAILURE, new Object[]{name,e.getLocalizedMessage()});
	    	}
	    	throw new Exception(e);	    	
	    }  		
  	}    


    /**
     * A null name yields the default user, not null. Otherwise the first hit wins in this order:
     * local map, directory manager, ILiveUserManager, ILiveContainerUserManager.
     */
    public static User getUser(String name)
    {
        if(name==null) return defUser;
        User u = (User)get(name, users);

		// if we didn't find the user in the primary location, check
		// for an alternate location
		if (u == null && gJNDIManager != null) {
			// If the directory throws, gJNDIManager is cleared even when jndiShutdown declines to
			// shut it down. Later lookups then skip the directory until jndiInit installs one
			// again.
			try {
				u = gJNDIManager.getUser(name);
			}
			catch(Throwable t) {						
				JournalLogger.logError(4, 24);
				Server.logError(t);
				jndiShutdown();
				gJNDIManager = null;					
				u = null;
			}						
		}

		if (u == null) {
			u = ILiveUserManager.getUser(name);
		}

		if (u == null) {
			u = ILiveContainerUserManager.getUser(name);
		}
		
	return u;
    }

	/**
	 * Falls back to the exception's class name when it carries no message, so log entries never
	 * show null.
	 */
	private static String getErrorMessage (Throwable t)
	{
		if(t.getMessage()==null)
			return t.getClass().getName();
		else
			return (t.getMessage());
	}

    /**
     * Authenticates through the two-argument authenticateUser, which has no request credentials,
     * so access-token names always fail here. The user is then looked up by the returned id, which
     * can differ from name, as with a SAML artifact login. A LoginException counts as failure and
     * yields null.
     */
    public static User getUser(String name, String pass)
    {
    	String id;
		try {
			id = authenticateUser(name,pass);
		}
		catch (LoginException e) {
			id = null;
		}
		
    	User u = null;
    	if (id!=null)
    		u = getUser(id);
    	
        return u;
    }

    /**
     * An unknown user, or one whose check(cred) fails, yields the default user rather than null.
     * Callers can tell that result apart only by comparing it with getDefaultUser.
     */
    public static User getUser(String name, Credential cred)
    {
    	User u = getUser(name);
        if(u==null) return defUser;
        return u.check(cred) ? u : defUser;
    }

    /**
     * Resolves the name through getUser, so directory users are found too, but it removes entries
     * only from the local map. The default, administrator, developer and replicator accounts are
     * never deleted.
     */
    public static User deleteUser(String name)
    {
    	User u = getUser(name);
    	if(u!=null && u != defUser && u != adminUser && u != devUser && u != repUser)
		{
			// Takes the user out of the local map and out of allusers, then detaches it from every
			// group listed in its membership.
			allusers.remove((User)delete(name, users));
			if(u != null){
				Enumeration e = u.membership();
				while(e.hasMoreElements()){
					String gname = (String)e.nextElement();
					u.remove(UserManager.getGroup(gname));
				}
			}
			if(AuditLogManager.isSecurityLogEnabled())
			{
				AuditLogManager.securityLog(secEventType,"34", SUCCESS, new Object[]{name});
			}
			return u;
    	}
    	
    	// Reached for unknown names and for the protected accounts. This path audits a separate
    	// code, still with the SUCCESS outcome, and returns null.
    	if(AuditLogManager.isSecurityLogEnabled())
    	{
    		AuditLogManager.securityLog(secEventType,"35", SUCCESS, new Object[]{name});
    	}
    	return null;
    }

	/**
	 * Returns the map's keys sorted in a TreeSet. With wmonly each key is resolved through
	 * getUser. For example, keys {a, b} where b has source 4 give {a}.
	 */
	public static TreeSet listUsers(Map map, boolean wmonly)
	{

		TreeSet      set = null;

		if (wmonly)
		{
			Iterator     i;
			i = map.keySet().iterator();
			set = new TreeSet();

			while (i.hasNext())
			{
				String key = (String)i.next();
				User   u = UserManager.getUser(key);

				// keep unknown users and users of source 1 only
				if (u == null || u.getSource() == 1)
					set.add(key);
			}
		}
		else
			set = new TreeSet(map.keySet());

		return set;
	}


    /**
     * List all users, including external users.
     * Internal users only if watt.server.users.listWmOnly
     * set to true.
     */
    public static Set listUsers(Map map)
    {
		return listUsers(map, listUsersWmOnly);
	}

    /**
     * List users.
     * If wmonly == true only internal users are listed;
     * else the local users and the users of the alternate
     * directory are listed.
     */
    public static Enumeration listUsers(boolean wmonly)
    {
    	
		// Directory users are merged in only when wmonly is false, and the TreeSet collapses names
		// found in both places. A failure here calls jndiShutdown but does not clear gJNDIManager
		// itself, unlike getUser. The local names gathered so far are still returned.
		TreeSet      set = listUsers(users, wmonly);

		if (!wmonly && gJNDIManager != null)
		{
			try {
				Enumeration e = gJNDIManager.listUsers();

				if (e != null)
				{
					while (e.hasMoreElements())
					{
						set.add(((User)e.nextElement()).getName());
					}
				}
			}
			catch(Throwable t) {	    	
				JournalLogger.logError(4, 24);
				Server.logError(t);
	            JournalLogger.logError(20, 24, getErrorMessage (t));	            
	            jndiShutdown();				
		    }
		}

		return Collections.enumeration(set);
    }
    
    /**
     * List all users, including external users.
     * Internal users only if watt.server.users.listWmOnly
     * set to true.
     */
    public static Enumeration listUsers()
    {
		return listUsers(listUsersWmOnly);
	}	

    public static final Group getAdminGroup(){ return adminGroup; }

    public static final Group getReplicatorGroup(){ return replicateGroup; }

    public static final User getDefaultUser(){ return defUser; }

    /**
     * Creates and registers a group through add and audits the outcome. Exceptions are audited and
     * rethrown wrapped, as in addUser.
     */
    public static Group addGroup(String name) throws Exception
    {
    	Group group = null;
    	try{
    		group = (Group)add(name, groups, gname);

    		if(AuditLogManager.isSecurityLogEnabled())
    		{
    			AuditLogManager.securityLog(secEventType,"38", SUCCESS, new Object[]{name});
    		}
   	 	}
    	catch(Exception e)
    	{
        	if(AuditLogManager.isSecurityLogEnabled())
        	{
        		AuditLogManager.securityLog(secEventType,"23", FAILURE, new Object[]{name,e.getLocalizedMessage()});
        	}
        	throw new Exception(e);
    	}
    	return group;
    }

    /**
     * Drops any prefix up to the first '/', but only when the slash is not the first character.
     * For example, "dir/Admins" looks up "Admins", while "/Admins" is looked up unchanged. The
     * local map is tried before the directory.
     */
    public static Group getGroup(String name)
    {
        if(name == null)return null;
        
        String name1 = name;
        if(name.indexOf('/') > 0)
        	name1 = name.substring(name.indexOf('/') + 1);
        
        Group g = (Group)get(name1, groups);

		// if we didn't find the group in the primary location, check
		// for an alternate location
		if (g == null && gJNDIManager != null) {
			try {
				g = gJNDIManager.getGroup(name1);
			}
		    catch(Throwable t) {	    	
				JournalLogger.logError(4, 24);
				Server.logError(t);
	            // Unlike getUser, this path leaves gJNDIManager to whatever jndiShutdown decides.
	            JournalLogger.logError(21, 24,
	            		name1, getErrorMessage (t));	            
				jndiShutdown();
				g = null;
		    }				
		}

	return g;
    }

	/**
	 * Same resolution as getGroup(String). It uses the LDAP manager's two-argument lookup only
	 * when that manager is the active directory and mapGroup is true.
	 */
	public static Group getGroup(String name, boolean mapGroup)
    {
        if(name == null)return null;
        
        String name1 = name;
        if(name.indexOf('/') > 0)
        	name1 = name.substring(name.indexOf('/') + 1);
        
        Group g = (Group)get(name1, groups);

		// if we didn't find the group in the primary location, check
		// for an alternate location
		if (g == null && gJNDIManager != null) {
			try {
				if(gJNDIManager instanceof com.wm.app.b2b.server.ldap.LDAPUserManagerV2 && mapGroup) {
					g = ((com.wm.app.b2b.server.ldap.LDAPUserManagerV2)gJNDIManager).getGroup(name1,mapGroup);
				}
				else 
					g = gJNDIManager.getGroup(name1);
			}
		    catch(Throwable t) {	    	
				JournalLogger.logError(4, 24);
				Server.logError(t);
	            JournalLogger.logError(21, 24,
	            		name1, getErrorMessage (t));	            
				jndiShutdown();
				g = null;
		    }				
		}

	return g;
    }


    /**
     * name must not be null, or the first equals call throws. The five built-in group names are
     * refused with a failure audit.
     */
    public static Group deleteGroup(String name)
    {
    	if(name.equals("Administrators") || name.equals("Replicators") || name.equals("Developers")
    			|| name.equals("Anonymous") || name.equals("Everybody"))
    	{
        	if(AuditLogManager.isSecurityLogEnabled())
        	{
        		AuditLogManager.securityLog(secEventType,"37", FAILURE, new Object[]{name});
        	}
           	return null;
       	}
    	
    	//Don't allow delete of 'allusers' group
    	if(getGroup(name) == allusers)
    	{
    		return null;
    	}

    	// The removal uses the unstripped name, so a prefixed name removes nothing. It still logs
    	// the success audit and returns null.
    	Group g = (Group)delete(name, groups);
        if(g != null){
			// Detaches every member user from the removed group.
			Enumeration e = g.membership();
			while(e.hasMoreElements()){
				String uname = (String)e.nextElement();
				g.remove(UserManager.getUser(uname));
			}
        }
    	if(AuditLogManager.isSecurityLogEnabled())
    	{
    		AuditLogManager.securityLog(secEventType,"14", SUCCESS, new Object[]{name});
    	}
        return g;
    }

	public static Enumeration listGroups()
	{
		return listGroups(false);
	}

	/**
	 * Returns the sorted group names. When wmOnly is false, directory groups are merged by name,
	 * so a name held both locally and in the directory appears once.
	 */
	public static Enumeration listGroups(boolean wmOnly)
    {
        Values v = ValuesUtil.getValues(groups);
        Enumeration eGroups = v.sortedKeys();

        if (!wmOnly && gJNDIManager != null) {
            // list groups both from wm and from gJNDIManager
            try {
                Enumeration e = gJNDIManager.listGroups();

                if (e != null) {
                    while (e.hasMoreElements()) {
                        Group g = (Group)e.nextElement();
                        v.put(g.getName(), g);
                    }
                }

                eGroups = v.sortedKeys();
            }
            catch(Throwable t) {
                JournalLogger.logError(4, 24);
                Server.logError(t);
                JournalLogger.logError(22, 24, getErrorMessage (t));
                jndiShutdown();
                // After a directory error, the names collected up to that point are still
                // returned.
                eGroups = v.sortedKeys();
            }
        }

        return eGroups;
    }

    /**
     * Normalizes the name by trimming it and cutting it at the first space, so "  bob smith " is
     * stored as "bob". Returns null for a null or blank name, an existing key, or a failed
     * construction, which is reported only on standard error.
     */
    static Object add(String name, HashMap target, String className) throws Exception
    {
        if(name==null)return null;
        name = name.trim();
        if(name.length()==0)return null;
        int index = name.indexOf(" ");
        if(index!=-1)name = name.substring(0, index);
        Object o = target.get(name);
        if(o!=null) return null;

    	try  {
    		Class[] c = {Class.forName("java.lang.String")};
        	Object[] no = {new String(name)};
    		o = ServerClassLoader.getCurrent().forName(className).getConstructor(c).newInstance(no);
    	}
    	catch (Exception e) {
    		System.err.println("unable to create class: " + e);
    		return null;
    	}
        target.put(name, o);
        return o;
    }

    /**
     * Trims but does not cut at a space, so "bob smith" misses an entry that add stored as "bob".
     */
    static Object get(String name, HashMap target)
    {
        if(name==null)return null;
        name = name.trim();
        if(name.length()==0)return null;
        return target.get(name);
    }

    /**
     * Uses the name as given, without trimming, so " bob" removes nothing.
     */
    static Object delete(String name, HashMap target)
    {
    	if(name == null) return null;
    	return target.remove(name);
    }

	/**
	 * Looks up display text for a message code in the LDAP resource bundle.
	 */
	public static String getMessage(String code) 
	{
		ResourceBundle bundle = BundleUtil.getBundle("com.wm.app.b2b.server.ldap.resources.LDAPBundle");
		return BundleUtil.getString(bundle, code);
	}

    /**
     * The order matters. The file path must be set before load, and the directory is set up only
     * after the local maps exist. Boolean.valueOf is true only for "true" in any case, so a value
     * such as "yes" turns the wmOnly listing off.
     */
    public static void init() throws Exception
    {
        file = new File(Server.getConfDir(), "users.cnf");
        setUseHash(true);
        load();
        AuthenticationManager.init();
		jndiInit();
	    String luwo = Config.getProperty(WMONLY_PROP);

	    if (luwo != null && luwo.trim().length() != 0)
		listUsersWmOnly = Boolean.valueOf(luwo);
		
		initialized = true;
    }
    
    /**
     * Loads from the given file without setting up authentication or the directory. It does
     * nothing if initialization already ran.
     */
    public static void initOffline(File file) throws Exception {
    	if (!initialized) {
    		UserManager.file = file;
    		setUseHash(true);
    		load();
    		initialized = true;
    	}
    }

	public static boolean isInit () {
		return initialized;
	}

	public static boolean isJndiInitialized() {
		return gJNDIManager != null;
	}

	/**
	 * Does nothing to the choice of manager if one is already installed. A leftover legacy LDAP
	 * class name is mapped to the V2 class in memory only; the stored property is not changed.
	 */
	public static void jndiInit ()
	{
    	if (gJNDIManager == null) {
			String s = Config.getProperty("watt.server.jndi.provider");

			// a configured CentralUsers connection pool forces the CDS
			// user manager; without that pool a CDS provider setting
			// is cleared.
			boolean cds = false;
			// An error while looking up the pool counts as no pool.
			try {
				if(JDBCConnectionManager.getConnPool("CentralUsers") != null) {												
					cds = true;
					if (!com.wm.app.b2b.server.cds.CDSUserManager.class.getName().equals(s)) {
						s = com.wm.app.b2b.server.cds.CDSUserManager.class.getName();
						Config.setProperty("watt.server.jndi.provider", s);
					}
				}
			}
			catch(Exception e) {
				cds = false;
			}

			if(!cds) {
				if (com.wm.app.b2b.server.cds.CDSUserManager.class.getName().equals(s)) {
					s = null;
					Config.setProperty("watt.server.jndi.provider", "");
				}
			}

			// set default to new ldap manager if old LDAP user manager was set
			if ("com.wm.app.b2b.server.LDAPUserManager".equals(s))
				s = com.wm.app.b2b.server.ldap.LDAPUserManagerV2.class.getName();
	    	// A missing or empty provider leaves the directory off.
	    	if (s != null && s.length() != 0) {
    	    	setJNDIManager(s);
    		}
    	}

    	if (gJNDIManager != null) {
			try {
				// initialize runs on every call, including when a manager was already installed. A
				// false result or an exception removes the manager.
				if (!gJNDIManager.initialize()) {
					JournalLogger.logError(1, 24);
					gJNDIManager = null;
				}
			}
			catch(Throwable t) {									
				JournalLogger.logError(4, 24);
				Server.logError(t);
				jndiShutdown();
				gJNDIManager = null;				
			}						
		}
	}

	/**
	 * Reads a JVM system property, not server config. When it is absent or exactly "false",
	 * nothing is shut down and false is returned. Any other value, even "FALSE", shuts down and
	 * clears the manager, and true is returned even when there was no manager or shutdown threw.
	 */
	public static boolean jndiShutdown ()
	{
		// ignore a crash of LDAP unless this has been explicitly requested
        String value = System.getProperty("watt.server.centralusers.shutdownOnError", "false");
        if("false".equals(value))
        {
           // we chose to continue in spite of the JNDI or LDAP error
           return false;        
        }
       if (gJNDIManager != null) {
			try {
				gJNDIManager.shutdown();
				return true;					
			}
			catch(Throwable t) {	
				Server.logError(t);	            				
			}	
			finally {
				gJNDIManager = null;
			}								
		}
	
		return true;
	}

	/**
	 * Unconditional shutdown; gJNDIManager is cleared in the finally block even if shutdown
	 * throws.
	 */
	public static void shutdown ()
	{
		if (gJNDIManager != null) {
			try {
				gJNDIManager.shutdown();
			}
			catch(Throwable t) {	
				t.printStackTrace ();						
	  		}						
			finally {
				gJNDIManager = null;
			}						
		}
    }
	
    public static boolean load() throws Exception { return load(file); }
	
    /**
     * An absent or zero-length file triggers seeding, and the result of save is returned.
     * Otherwise the file is decoded. Decoding errors are logged as critical and return false, and
     * the maps may then be partly replaced.
     */
    public static boolean load(File lfile) throws Exception
    {
        file = lfile;
        if(file.exists()==false || file.length()==0)
        {
            // The maps must exist before addGroup and addUser, which store into them.
            users = new HashMap();
            groups = new HashMap();
        	// allusers is assigned first because every later addUser call enrolls into it.
        	allusers = UserManager.addGroup("Everybody");
        	replicateGroup = UserManager.addGroup("Replicators");
        	Group anonymousGroup = UserManager.addGroup("Anonymous");
        	defUser = UserManager.addUser("Default");
    		defUser.add(anonymousGroup);
    		defUser.setEnabled(true);
            // Each built-in account gets an initial password, its groups and the enabled flag. The
            // Default user has no password and joins only Anonymous.
            adminGroup = addGroup("Administrators");
            adminUser = addUser("Administrator");
            adminUser.setPassword("manage");
            adminUser.add(adminGroup);
            adminUser.add(replicateGroup);
			adminUser.setEnabled(true);
            repUser = addUser("Replicator");
            repUser.setPassword("iscopy");
            repUser.add(replicateGroup);
            repUser.setEnabled(true);
            Group developersGroup = UserManager.addGroup("Developers");
        	devUser = UserManager.addUser("Developer");
    		devUser.setPassword("isdev");
    		devUser.add(developersGroup);
    		devUser.setEnabled(true);
            return save();
        }
        try
        {
	        // Uses the same coder settings as save so that the file it writes can be read back.
	        XMLCoder coder = new XMLCoder(true);
	        coder.setUseOIDs(true);
            Values v = coder.readFromFile(file);
            users = ValuesUtil.getHashMap(v.getValues("users"));
            groups = ValuesUtil.getHashMap(v.getValues("groups"));
            allusers = (Group)v.get("allusers");
            defUser = (User)v.get("defUser");
            adminUser = (User)v.get("adminUser");
            // During init, jndiInit has not run yet, so these lookups can only hit the local map.
            adminGroup = getGroup("Administrators");
            replicateGroup = getGroup("Replicators");
            // Files that lack an Anonymous group get one, attached to the default user. The file
            // is saved again after every successful read.
            if(!groups.containsKey("Anonymous")){
            	Group anonymousGroup = UserManager.addGroup("Anonymous");
            	defUser.add(anonymousGroup);
            }
        	save();
        	return true;
        } catch(Exception e) {
            Server.logError(e);
			JournalLogger.logCritical(5, 24);
            return false;
        }
    }

    /**
     * Loads the named class and instantiates it only if it implements the directory interface. Any
     * other class leaves gJNDIManager unchanged without logging. The context class loader is
     * switched while the class is instantiated and is restored in finally.
     */
    public static void setJNDIManager(String className)
    {
    	ClassLoader loader = null;
		try {
			Class c = ServerClassLoader.getCurrent().forName(className);
			Class dirMgr = ServerClassLoader.getCurrent().forName(gJNDIMgrName);  

			// Captured only after both classes resolved, so an early ClassNotFoundException leaves
			// loader null and nothing needs restoring.
			loader = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(ServerClassLoader.getCurrent());

			if (dirMgr.isAssignableFrom (c)) {
				gJNDIManager = (JNDIManagerIf)c.newInstance();
			}
		}
		catch (java.lang.ClassNotFoundException e) {
			JournalLogger.logError(2, 24, className);
		}
    	catch (java.lang.InstantiationException e) {
			JournalLogger.logError(3, 24, e.getMessage ());
    	}
	    catch(IllegalAccessException e) {
			JournalLogger.logError(3, 24, e.getMessage ());
		}
    	finally {
    		if(loader!=null) Thread.currentThread().setContextClassLoader(loader);
    	}
    }

    /**
     * Returns null when no directory manager is installed.
     */
    public static Object getAlternateDirectory()
    {
		return gJNDIManager == null ? null : gJNDIManager.getDirContext();
    }

    /**
     * Returns an empty configuration when no directory manager is installed.
     */
    public static Values getConfiguration()
    {
	    return gJNDIManager == null ? new Values() : gJNDIManager.getConfiguration();
    }
    
    /**
     * Writes users, the filtered groups, allusers, adminUser and defUser. Errors are logged as
     * critical and return false instead of throwing.
     */
    public static boolean save()
    {
    	try
    	{
    		Map tempGroups = removeILiveGroups();
    		XMLCoder coder = new XMLCoder(true);
    		coder.setUseOIDs(true);
    		Object[][] o = { {"users", ValuesUtil.getValues(users)},
    				{"groups", ValuesUtil.getValues(tempGroups)},
    				{"allusers", allusers},{"adminUser", adminUser},
    				{"defUser", defUser} };
    		coder.writeToFile(file, new Values(o));
    		return true;
    	} catch(Exception e) {
    		Server.logError(e);
    		JournalLogger.logCritical(6, 24);
    		return false;
    	}
    }
    
    /*
     Returns a copy of the groups map without the iLive groups,
     so that those groups are not saved to the users.cnf file.
    */
    
    private static Map removeILiveGroups(){
    	Map localGroups = null;
    	// Returns null when groups was never loaded.
    	if(groups == null){
    		return localGroups;
    	} else {
    		localGroups = new HashMap();
    	}
    	
    	// Holds the groups map's monitor while copying so the iteration sees one consistent key
    	// set.
    	synchronized(groups){
    		Iterator i = groups.keySet().iterator();
    		
    		String groupName = null; 
            while(i.hasNext()){
            	groupName = (String)i.next();
            	// A group is left out if its name contains any listed entry as a substring. For
            	// example, an entry "X" excludes "aXb".
            	String[] excludeGroupsList = ILiveUserManager.getILiveGroupsList();
            	boolean isLiveGroupFound = false;
            	for(String group : excludeGroupsList){
            		if(groupName.indexOf(group) >= 0){
            			isLiveGroupFound = true;
            		}
            	}
            	if(!isLiveGroupFound){
            		localGroups.put(groupName, groups.get(groupName));
            	}
            }
    	}
    	
    	return localGroups;
    			
    	
    }
    
    /**
     * The provider "local", or a null or empty provider, searches listGroups(), which also
     * includes directory groups. A blank search string returns every name. Any other provider
     * searches only the installed directory manager.
     */
    public static Vector<IData> searchGroups(String provider, String searchString) {
    	Vector results = new Vector();

		if (provider == null || "local".equals(provider) || provider.length()==0) {
			// Compiles the search text as a Perl5 regex. The local branch then matches anywhere in
			// the name, so "Admin" matches "SysAdmins". Text that fails to compile falls back to a
			// plain prefix match.
			Object searchStr = getPattern(searchString);
			Enumeration grps = UserManager.listGroups();
			while(grps.hasMoreElements()) {
				String name = (String)grps.nextElement();
				if (searchString == null || searchString.trim().length()==0)
					results.add(makeIData("local", "local", UserManager.getMessage(UserManager.Group), name));
				else if (match(searchStr, name))
					results.add(makeIData("local", "local", UserManager.getMessage(UserManager.Group), name));
			}
		}
		else {
			// if the search string was not specified make sure to
			// set it to null so that the results are not filtered
			// in any way
            if (searchString == null || searchString.length()==0) {
                searchString = null;
            } else {
                // A lone "*" also means no filter.
                if (searchString.equals("*"))
                    searchString = null;
            }
			if (com.wm.app.b2b.server.UserManager.gJNDIManager != null) {
			   if( com.wm.app.b2b.server.UserManager.gJNDIManager instanceof	com.wm.app.b2b.server.ldap.LDAPUserManagerV2)  {
				  // For LDAP a bare term becomes a prefix search, so "dev" becomes "dev*".
				  if (searchString != null && searchString.indexOf('*')<0)
	                  searchString += "*";  
				  Vector<IData> groups;
				  groups =  com.wm.app.b2b.server.UserManager.gJNDIManager.searchGroups(searchString);
				  
				  long fCount=0;
				  Iterator<IData> iterator=groups.iterator();
				  String groupname = "";
				
				  while(iterator.hasNext())
				  {
					  IData iData = iterator.next();
					  IDataCursor pcp=iData.getCursor();
					  groupname=	IDataUtil.getString(pcp,"name");
					  // Only results whose name carries both '[' and ']' are kept. The part before
					  // '[' must pass isValidGroupName, so "Devs[x]" is checked as "Devs", but the
					  // record keeps its full name.
					  if (groupname!=null && groupname.length()>0 && groupname.indexOf("[")!=-1 && groupname.indexOf("]")!=-1) {
						   groupname = groupname.substring(0, groupname.indexOf("["));
						   if(isValidGroupName(groupname))
						      results.add(iData);
					  }
				  }				   
			   }
			   else if (com.wm.app.b2b.server.UserManager.gJNDIManager instanceof com.wm.app.b2b.server.cds.CDSUserManager) {						 
				  // Central-directory results are kept when the name has no apostrophe. Any other
				  // manager type yields no results.
				  Vector<IData> groups =  com.wm.app.b2b.server.UserManager.gJNDIManager.searchGroups(searchString);				  				  
				  long fCount=0;
				  Iterator<IData> iterator=groups.iterator();
				  String groupname = "";
			
				  while(iterator.hasNext())
				  {												
					  IData iData = iterator.next();					
					  IDataCursor pcp=iData.getCursor();					
					  groupname=	IDataUtil.getString(pcp,"name");	
					  if(isValidGroupName(groupname))
					      results.add(iData);					  	
				  }									
			   }
			}
		}
		
		return results;
	}
	
    /**
     * Rejects null and any name containing an apostrophe.
     */
    private static boolean isValidGroupName(String groupname) {
    	boolean isValid=true;
    	if ( groupname==null ||  groupname.indexOf("'") !=-1) {
    		isValid=false;
    	} else {
    		isValid=true;
    	}
    	return isValid;
    }
    
	private static Object getPattern(String searchString) {
		if (searchString == null || searchString.trim().length()==0)
			return searchString;
		org.apache.oro.text.regex.PatternCompiler compiler= new org.apache.oro.text.regex.Perl5Compiler();
		try {
			return compiler.compile(searchString.trim());
		} catch(Throwable e) {
			return searchString.trim();
		}
	}
	
	private static boolean match(Object searchString, String name) {
		if (searchString instanceof org.apache.oro.text.regex.Pattern) {
			org.apache.oro.text.regex.Perl5Matcher matcher = new org.apache.oro.text.regex.Perl5Matcher();
			return matcher.contains (name, (org.apache.oro.text.regex.Pattern)searchString);
		}
		else	
			return name.startsWith((String)searchString);
	}
	
	/**
	 * Builds one search result record with the keys dirId, dirName, type and name.
	 */
	public static IData makeIData(String dirId, String dirName, String type, String name) {
		IData data = IDataFactory.create();
		
		ValuesEmulator.put(data, "dirId", dirId);
		ValuesEmulator.put(data, "dirName", dirName);
		ValuesEmulator.put(data, "type", type);
		ValuesEmulator.put(data, "name", name);
		
		return data;
	}
	
	/***
	 * getRoles - gets a list of all the roles in the default Role Database
	 * 
	 */
	public static String[] getRoles(){
		// Returns null unless the central user manager is running.
		String[] roles = null;
		if(CDSUserManager.isRunning()){
			roles = CDSUserManager.getRoles();
		}
		return roles;
	}

	/**
	 * Returns the first provider user whose defined claim checks pass. Order follows
	 * getAllProviderUsers, which walks a HashMap and so has no fixed order. Users that define no
	 * claims are set aside, and the first of them is returned only if no claim-bearing user
	 * qualifies. Null claim sets are replaced with empty ones.
	 */
	public static User getIdentityProviderUser (String providername, IData idTokenClaims, IData userInfoClaims)
	{
		User providerUser = null ;
		IData tokenClaims = idTokenClaims;
		IData userClaims = userInfoClaims;
		if (tokenClaims== null)
			tokenClaims = IDataFactory.create();
		if (userClaims== null)
			userClaims = IDataFactory.create();
		ArrayList<IDProviderUser> noClaimsUsers = new ArrayList<IDProviderUser>();
		// The match lists are cleared for each user, so the counts only reflect that user's
		// claims.
		ArrayList<String> tokenMatch = new ArrayList<String>();
		ArrayList<String> infoMatch = new ArrayList<String>();
		IDProviderUser[] allUsers = getAllProviderUsers(providername);
		if (allUsers.length == 0)
			return null;

		IDataCursor tokens = tokenClaims.getCursor();
		IDataCursor infos = userClaims.getCursor();

		for (IDProviderUser u: allUsers)
		{
			if (!u.hasIdTokenClaims()&& !u.hasUserInfoClaims())
				noClaimsUsers.add(u);
			else{
				// For example, if a user defines token claims role=ops and dept=it and the token
				// carries only role=ops, tokenMatch holds one key and tokenMatchAll receives 1.
				tokenMatch.clear();
				infoMatch.clear();
				String key;
				String value;
				boolean more = false;
				// if the provider user defines token claims evaluate those tokens to see if there is a match for the user.
				if (u.hasIdTokenClaims()){
					more = tokens.first();
					while (more){
						key = tokens.getKey();
						value= tokens.getValue().toString();
						if (u.hasIdTokenClaim(key, value))
						{
							// add matching tokenClaims to matching token list
							tokenMatch.add(key);
						}
						more = tokens.next();
					}
				}
				// if the ipv provider user defines user info claims, check the match.
				if (u.hasUserInfoClaims()){
					more = infos.first();
					while (more){
						key = infos.getKey();
						value= infos.getValue().toString();
						if (u.hasUserInfoClaim(key, value))
						{
							// add matching user claims to list
							infoMatch.add(key);
						}
						more = infos.next();
					}
				}
				if (tokenClaims == null) //user has no tokens 
				{
					if (userClaims == null)
						providerUser= null;//user has no info
					else{
						if (u.userInfoMatchAll(infoMatch.size())){
							providerUser = u;
							break;
						}
					}
				}
				else
				{
					if (userClaims == null)//user has no info
					{
						if (u.tokenMatchAll(tokenMatch.size())){
							providerUser = u;
							break;
						}
					}
					else
					{
						if (u.tokenMatchAll(tokenMatch.size()))
							if (u.userInfoMatchAll(infoMatch.size())){
								providerUser = u;
								break;
							}
					}							
				}
			}
		}
		// A break exits only the loop, so the cursors are still released.
		tokens.destroy();
		infos.destroy();
		if (providerUser == null && noClaimsUsers.size()>0)
			providerUser = noClaimsUsers.get(0);
		return providerUser;
	}

	/**
	 * Scans the local map and resolves each key through getUser. It keeps identity-provider users
	 * whose provider equals the argument, so a null provider yields an empty array.
	 */
	public static IDProviderUser[] getAllProviderUsers(String provider)
	{
		List<IDProviderUser> pusers = new ArrayList<IDProviderUser>();
		Iterator i = users.keySet().iterator();
		while(i.hasNext()) {
			String k = (String)i.next();
			User u = UserManager.getUser(k);
			if(u instanceof IDProviderUser) {
				// Users whose provider is not set belong to no provider.
				if(provider != null && provider.equals(((IDProviderUser)u).getIdentityProvider()))
					pusers.add((IDProviderUser)u);
			}
		}
		IDProviderUser[] users = new IDProviderUser[pusers.size()];
		pusers.toArray(users);
		return users;
	}

    /**
     * Passes no request credentials, so the access-token path returns null.
     */
    public static String authenticateUser(String username, String password) throws
    		LoginException {
		return authenticateUser(username, password, null);
    }
    

    /**
     * Authenticate a user. Handles OAuth access tokens, SAML artifacts and
     * cached, internal, central and LDAP users.
     * Will return the username of the authenticated user, null if the user
     * is invalid.
     *
     * @param  username
     * @param  password
     * @param  userCreds         credentials of the request, used for access tokens
     */
    public static String authenticateUser(String username, String password, SagCredentials userCreds) throws LoginException {
        
        String id = null;

		// The user names "access_token" and "Bearer", in any case, mean the password holds an
		// OAuth token.
		if (!"access_token".equalsIgnoreCase(username) && !"Bearer".equalsIgnoreCase(username)) {
		if (SamlUtils.SAMLART_STRING.equals(username)) {
			
			// The password holds the SAML artifact. Resolution errors are only logged as warnings,
			// and id stays null.
			if ((password != null && password.length()>0)) {
				try {
					id = SamlUtils.getLoginName(password);
			    	JournalLogger.log(10, 12, 6, password, id);						
				}
				catch(Exception e) {
					JournalLogger.logWarning(11, 12, password, e.getLocalizedMessage());					
				}
			}
		}
		else{
	    	String cachedId;
			try {
				// A cache hit returns at once, without checking the user's source or whether the
				// user still exists. A hashing error counts as a miss.
				cachedId = AuthnCacheManager.getInstance().getCached(username, password);
			} catch (NoSuchAlgorithmException e) {
				// Ignore
				cachedId = null;
			}
			if (cachedId != null) return cachedId;
			
			User user = UserManager.getUser(username);
			if(user==null) {
				// An unknown name may belong to an OAuth client. When the helper reports success,
				// the user is looked up again.
				if (OAuthUtil.checkAndCreateOAuthClientUser(username,password)) {
					user = UserManager.getUser(username);
				}
			}
			// Source 1 checks the stored password and source 4 asks the central user manager. Any
			// other source goes to LDAP, and fails if no LDAP manager instance exists.
			if (user != null && !(user instanceof IDProviderUser)) {
				if (user.getSource() == 1) {
					if (user.checkPassword(password))
			 			id = username;
				}
				else if (user.getSource() == 4) {
					if (CDSUserManager.getInstance().authenticateUser(username, password) != null)						
						id=username;
				}
				else {
					LDAPUserManagerV2 lum = LDAPUserManagerV2.getInstance();
					if (lum != null) {
						LUser ldapUser = lum.authenticateUser(username, password);		
									
						if (ldapUser != null) {										
							id = username;
						}
					}
				}
			}
			
			// With caching on, success is cached and failure clears any cached entry for that
			// name.
			if (id != null && AuthnCacheManager.isCachingEnabled()) {
				try {
					AuthnCacheManager.getInstance().cache(username, password, id);				
				} catch (NoSuchAlgorithmException e) {
					Server.logError(e);
				}
			} else if (AuthnCacheManager.isCachingEnabled()) {
				AuthnCacheManager.getInstance().clearCache(username);
			}
		}
		}
		else {
			// OAuth access token: resolve the user for the requested resource
			if (userCreds == null)
				return null;
			// Strips everything up to and including the first '/', then turns the remaining
			// slashes into colons. For example, "/invoke/pkg/svc" becomes "invoke:pkg:svc" before
			// the token is checked against it.
			String url = ((ISCredentials)userCreds).getHttpReqUrl();
			String uri = url;
			int idx = url.indexOf('/');
			if (idx == 0)
				uri = url.substring(1);
			else if (idx > 0)
				uri = url.substring(idx + 1);
			id = ResourceServer.handleToken(password, uri.replace('/', ':'));
		}

        return id;
    }

	/**
	 * Also finds directory groups, since it uses getGroup. Returns true both when the group was
	 * already allowed, in which case nothing is saved, and when it was added and the ACLs were
	 * saved. Any Throwable is logged and yields false.
	 */
	public static boolean addGroupToISAcl(String aclName, String groupName)
	{
		//DESCRIPTION: Will find the ACL and if the group is not part of the ACL then add the group and save it.
		//EXITS: -Logs error or info and returns
		if (aclName == null || aclName.length() == 0)
		{
		    JournalLogger.logError(13, 24, "aclName");            
			return false;
		}
		if (groupName == null || groupName.length() == 0)
		{
		    JournalLogger.logError(13, 24, "groupName");            
			return false;
		}
		try
		{
			//get the ISACL
		    ACLGroup aclgroup = ACLManager.getGroup(aclName);			    
			
			if (aclgroup == null)
			{
				JournalLogger.logError(14, 24, groupName, aclName);   
				return false;						
			}
			//get the group that is not in the ACl
			Group group = getGroup(groupName);
			
			if (group == null)
			{
				JournalLogger.logError(15, 24, groupName, aclName);                
				return false;						
			}
			
			//Add group if allows returns false           
			if (aclgroup.allows(group))
			{
			    JournalLogger.log(16, 24, 6, groupName, aclName);
                return true;						
			}
			else     	
			{
				//add group to this ACL and save it
                aclgroup.addAllow(group); 
                ACLManager.save();
                JournalLogger.logInfo(17, 24, 
					groupName, aclName);	           
				return true;						
			}			
		}    
		catch (Throwable t)
		{
		    JournalLogger.logError(18, 24, 
				new Object [] 
				{
					groupName, aclName,
					t.getLocalizedMessage()
				});	           
	            
			Server.logError(t);						
			return false;						
		}		
	}     
}
