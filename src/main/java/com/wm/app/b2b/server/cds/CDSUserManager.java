/*
 * Connects the server's user management to a central directory. initialize reads the JDBC pool
 * named by the CentralUsers function alias, copies its settings into system properties, starts the
 * directory library and keeps one directory system and session in static fields. Lookups,
 * membership checks and searches all go through getSession() and turn directory principals into
 * CDSUser and CDSGroup objects, IData records or name arrays. A semaphore that starts with no
 * permits orders the calls: initialize releases a permit, getInstance and getSession borrow one,
 * and shutdown takes one and keeps it before tearing the session down.
 */
package com.wm.app.b2b.server.cds;

import com.webmethods.sc.directory.DirectoryException;
import com.webmethods.sc.directory.DirectorySearchQuery;
import com.webmethods.sc.directory.DirectorySystemFactory;
import com.webmethods.sc.directory.IDirectoryGroup;
import com.webmethods.sc.directory.IDirectoryPagingCookie;
import com.webmethods.sc.directory.IDirectoryPrincipal;
import com.webmethods.sc.directory.IDirectoryRole;
import com.webmethods.sc.directory.IDirectoryService;
import com.webmethods.sc.directory.IDirectorySession;
import com.webmethods.sc.directory.IDirectorySystem;
import com.webmethods.sc.directory.IDirectoryUser;
import com.webmethods.sc.mws.MWSLibrary;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.JNDIManagerIf;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import javax.naming.directory.DirContext;

public class CDSUserManager implements JNDIManagerIf
{
   /**
    * Shared by all callers; checkState treats the manager as running only while this, session and
    * _instance are all non-null.
    */
   static IDirectorySystem ds			= null;
   static IDirectorySession session		= null;
   static CDSUserManager _instance		= null;
   public  static final String CDS_UM	= "com.wm.app.b2b.server.cds.CDSUserManager";
   public  static final String CDS_JDBC_FNALIAS	= "CentralUsers";

   public static final int DEBUG_PLUS	= 5;
   /**
    * Starts at zero permits, so getInstance and getSession block until initialize has released one
    * in its finally block.
    */
   private static Semaphore available	= new Semaphore(0);



/**
* Returns the active <code>CDSUserManager</code>.
* The instance is reset to null on shutdown or a failed initialization,
* so callers should always check the result for null.
*/
public static synchronized CDSUserManager getInstance()
{
	try
	{
		// Waits for a permit and hands it back in the finally block, so the call only blocks while
		// no initialize has run or a shutdown holds the permit.
		available.acquire();
		return _instance;
	}
	catch (Exception e) { JournalLogger.logError(3, 24, e.getMessage());}
	finally { available.release(); }
	// Reached only when acquire throws, for example on interrupt; the current value is returned
	// without waiting.
	return _instance;
}

@Override
public Group getGroup(String groupName)
{
	IDirectoryPrincipal principal = null;

	principal = getSession().lookupPrincipalByName(groupName, 2);
	/* look up roles before groups. 
	*  If a group and a role have the same name, getGroup will always return the role 
	*/
	if (principal != null)
	{
		String dirid = null;
		String dirname = null;
		// A principal without a directory service still yields a group, with null directory id and
		// name.
		IDirectoryService dir = principal.getDirectoryService();
		if (dir != null)
		{
			dirid = dir.getID();
			dirname = dir.getName();
		}
		CDSGroup role = new CDSGroup(principal.getName(), principal.getID(), "ROLE", dirid, dirname );
		JournalLogger.logDebugPlus(DEBUG_PLUS, 23, 24, new Object[]{groupName, Integer.valueOf(2), role.getName()});
		return role;
	}
		
	// Falls back to type 1, which is labelled "GROUP", only when no type 2 principal matched.
	principal = getSession().lookupPrincipalByName(groupName, 1);
	if (principal != null)
	{
		String dirid = null;
		String dirname = null;
		IDirectoryService dir = principal.getDirectoryService();
		if (dir != null)
		{
			dirid = dir.getID();
			dirname = dir.getName();
		}
		CDSGroup group = new CDSGroup(principal.getName(), principal.getID(), "GROUP",  dirid, dirname );
		JournalLogger.logDebugPlus(DEBUG_PLUS, 23, 24, new Object[]{groupName, Integer.valueOf(1), group.getName()});
		return group;
	}

	// Builds the text "1 & 2" so the miss is logged with both principal types that were tried.
	StringBuilder builder = new StringBuilder(); builder.append(1).append(" & ").append(2);
	JournalLogger.logDebugPlus(DEBUG_PLUS, 23, 24, new Object[]{groupName, builder.toString(), null});

	return null;
}


/* Note Subtle behaviors between getGroup and getRole. getRole will really look for ROLES only
*  whereas getGroup will look for groups and roles.
*/
public Group getRole(String roleName)
{
   // Only type 2 is queried, so a name that exists only as a group returns null here.
   IDirectoryPrincipal principal = getSession().lookupPrincipalByName(roleName, 2);
   if (principal == null)
   {
      JournalLogger.logDebugPlus(DEBUG_PLUS, 23, 24, new Object[]{roleName, Integer.valueOf(2), null});
      return null;
   }
	String dirId = null;
	String dirName = null;
	IDirectoryService dir = principal.getDirectoryService();
	if (dir != null)
	{
		dirId = dir.getID();
		dirName = dir.getName();
	}


   CDSGroup role = new CDSGroup(principal.getName(), principal.getID(), "ROLE", dirId, dirName);
	JournalLogger.logDebugPlus(DEBUG_PLUS, 23, 24, new Object[]{roleName, Integer.valueOf(2), role.getName()});
   return role;
}

@Override
public User getUser(String userDNorName)
{
	// A null name is logged and rejected before any directory call.
	if (userDNorName == null)
	{
		JournalLogger.logDebugPlus(DEBUG_PLUS, 24, 24, new Object[]{userDNorName, null});
		return null;
	}

	IDirectoryPrincipal principal = null;


	if (userDNorName.indexOf("=") >= 0)
	{
		//passed name contains '=' (uid=, dc=, ou= etc) hence it could well be a DN
		principal = getSession().lookupPrincipalByDN(userDNorName, 0);
	}
	else
	{
		//Look up by User Name
		principal = getSession().lookupPrincipalByName(userDNorName, 0);		
	}
	if(principal == null)
	{
		JournalLogger.logDebugPlus(DEBUG_PLUS, 24, 24, new Object[]{userDNorName, null});
		return null;
	}
	IDirectoryService dir = principal.getDirectoryService();

	// Unlike getGroup, the directory service is read without a null check before building the
	// user.
	CDSUser user = new CDSUser(principal.getName(), principal.getID(), dir.getID(), dir.getName());

	JournalLogger.logDebugPlus(DEBUG_PLUS, 24, 24, new Object[]{userDNorName, user.getName()});
	return user;
}




@Override
public boolean initialize()
{
	// A second call while an instance exists returns false before the try block, so it releases no
	// permit.
	if(_instance != null) return false;

	IJDBCConnPoolAdmin admin	= null;
	IJDBCConnPoolConfig pc		= null;
	IJDBCDriverConfig dc		= null;
	IJDBCFunctionConfig fc		= null;
	String jdbcpool			= null;

	// The finally block releases a permit on every path past the guard above, whether
	// initialization succeeds, returns false early or throws.
	try
	{
		admin = JDBCConnectionManager.getConnPoolAdmin(); /* create / get pool admin */
		fc = admin.getFunctionConfig(CDS_JDBC_FNALIAS);
		// Without the CentralUsers function alias or a pool alias on it there is no database to
		// point the directory at.
		if (fc == null || fc.getConnPoolAlias() == null) return false;
		// check that the CDS pool alias points to an existing pool
		jdbcpool = fc.getConnPoolAlias(); 
		pc = admin.getConnPoolConfig(jdbcpool);
		if (pc == null) {
					JournalLogger.logError(7, 24, jdbcpool);
					return false; 
		}
		// The driver is found through the pool's driver alias; a missing driver config ends
		// initialization with false.
		dc = admin.getDriverConfig(pc.getDriverAlias());
		if (dc == null) return false;
		// Pool settings are copied into system properties before MWSLibrary.init() so they are in
		// place when the library starts.
		System.setProperty("com.webmethods.sc.mws.db.driver",dc.getDriverClass());
		System.setProperty("com.webmethods.sc.mws.db.url",pc.getURL());
		System.setProperty("com.webmethods.sc.mws.db.user",pc.getUserid());
		System.setProperty("com.webmethods.sc.mws.db.password",pc.getPassword());
		System.setProperty("com.webmethods.sc.mws.db.connections.min", Integer.toString(pc.getMinConn()));
		System.setProperty("com.webmethods.sc.mws.db.connections.max", Integer.toString(pc.getMaxConn()));
		System.setProperty("com.webmethods.sc.mws.db.idle.timeout", Integer.toString(pc.getIdleTimeout()));
		
		// The library is initialized with the server class loader set as the thread's context
		// class loader.
		Thread.currentThread().setContextClassLoader(ServerClassLoader.getCurrent());
		MWSLibrary.init();
		ds = DirectorySystemFactory.getDirectorySystem();
		session = ds.createSession();
		// Set only after the session exists, so checkState reports running only after every step
		// succeeded.
		_instance = this;
		JournalLogger.logInfo(12,24);
		return true;
	}
	catch (Throwable t) {
		// Any Throwable, errors included, is logged and leaves _instance null so the manager
		// counts as not running.
		JournalLogger.logCritical(10,24,t.getLocalizedMessage());
		Server.logError(t);
		_instance = null;
		return false; 
	}
	finally { available.release(); }
}






@Override
public void shutdown()
{
	// The permit taken here is not released, so later getSession and getInstance calls wait until
	// another initialize releases one; on interrupt the teardown still proceeds.
	try { available.acquire();}
	catch (Exception e) { JournalLogger.logError(3, 24, e.getMessage()); }

	// Clearing the statics makes checkState false, so the search and authentication methods return
	// null afterwards.
	if (session != null && ds != null)
	{
		ds.destroySession(session);
		MWSLibrary.shutdown();
		_instance = null;
		session = null;
		ds = null;
	}
}


public String authenticateUser(String userName, String password)
{
	// Returns null when the manager is not running, the same value as a failed login.
	if (!checkState()) return null;
	String username = null;

	try
	{
		// A null result and a DirectoryException both lead to a null name.
		IDirectoryUser diruser = getSession().authenticateUser(userName, password );
		if (diruser != null) username = diruser.getName();
	}
	catch (DirectoryException de) 
	{ 
		JournalLogger.logError(9, 24, de.getMessage());
		Server.logError (de);
		username = null; 
	}
	
	return username;
}

/**
* Checks whether the user is a member of the given group or role,
* refreshing the user's cached groups and roles along the way.
*/
public boolean hasMember (CDSUser user, CDSGroup groupMember)
{
	// Null arguments return false without any directory call.
	if (user == null || groupMember == null) return false;

	debugLog(10,"CDSUM.hasMember fetching groups/roles for (user=" + user.getName() + ") (group=" + groupMember.getName() + ")");
	boolean isMem = false;

	//Start by updating the cache
	List<IDirectoryRole> roles =  getSession().getRoleMembership(user.getID());
	// Every role is added to the user's cache whether or not it matches, so the loop never stops
	// at the first match.
	if (roles != null) 
	{
		Iterator<IDirectoryRole> i = roles.iterator();
		while (i.hasNext()) 
		{
			IDirectoryRole role = i.next();
			if (role == null) continue;
			if (groupMember.getName().equals(role.getName())) 
			{
				isMem = true;
				JournalLogger.logDebugPlus(DEBUG_PLUS, 26, 24, new Object[]{user.getName(), groupMember.getName(), Integer.valueOf(2)});
			}
			user.add(CDSGroup.createFromRole(role)); //update cache....for next time ....
		}
	}

	List<IDirectoryGroup> groups = getSession().getGroupMembership(user.getID());
	if (groups != null) 
	{
		Iterator<IDirectoryGroup> i = groups.iterator();
		while (i.hasNext()) 
		{
			IDirectoryGroup group = i.next();
			if (group == null) continue;
			// Once a role matched, groups are no longer compared or logged, but each is still
			// added to the cache.
			if (!isMem && groupMember.getName().equals(group.getName())) 
			{
				isMem = true;
				JournalLogger.logDebugPlus(DEBUG_PLUS, 26, 24, new Object[]{user.getName(), groupMember.getName(), Integer.valueOf(1)});
			}
			user.add(CDSGroup.createFromGroup(group)); //update cache....
		}
	}
	// The final log records the outcome as "is" or "is not".
	JournalLogger.logDebugPlus(DEBUG_PLUS, 25, 24, new Object[]{user.getName(), isMem?"is":"is not", groupMember.getName()});
	return isMem;
}



@Override
public Vector<IData> searchGroups(String searchString)
{
	if (!checkState()) return null;
	// Null, empty and "*" all become a null query, which the role filter below treats as match
	// all.
	if (searchString == null || searchString.length() == 0 || searchString.equals("*")) searchString = null;

	String dirID = null;
	String dirName = null;
	IDirectoryPagingCookie pgCookie = null;

	// The query asks for at most 200 entries per directory.
	DirectorySearchQuery query = new DirectorySearchQuery(searchString, 200, null);
	List<IDirectoryService> dirServices = getSession().listDirectoryServices();
	TreeMap<String, IData> results = new TreeMap<String, IData>();
	int maxLimit = Config.getIntProperty(0,"watt.server.jndi.searchresult.maxlimit");
	// A configured limit of 0 is replaced by -1 before being used as the page size.
	if (maxLimit == 0) maxLimit = -1;
	
	Iterator<IDirectoryService> services = dirServices.iterator();
	while (services.hasNext()) 
	{
		IDirectoryService service = services.next();
		dirID = service.getID();
		dirName = service.getName();

		// roles are listed from the system directory only
		if (dirName.equalsIgnoreCase("system"))
		{
			// Roles come from the session as a whole and are added only while visiting the
			// directory named "system", in any letter case.
			List<IDirectoryRole> roles = getSession().listRoles();
			for (int i=0 ; i < roles.size() ; i++)
			{
				IDirectoryRole role = roles.get(i);
				if (searchString == null)
					results.put(role.getName(), UserManager.makeIData(dirID, dirName, UserManager.getMessage(UserManager.Role),  role.getName()));
				else
				{
					// Case-insensitive substring match: "adm" matches "Administrators".
					if (role.getName().toUpperCase().indexOf(searchString.toUpperCase()) >= 0) {
						results.put(role.getName(), UserManager.makeIData(dirID, dirName, UserManager.getMessage(UserManager.Role),  role.getName()));
					}
				}
			}	
		}
		// Each directory gets its own paging cookie, destroyed after its results are read.
		pgCookie = getSession().createPagingCookie(service.getID());
		pgCookie.setPageSize(maxLimit);
		// Type 1 principals, labelled as groups in the result records.
		List<IDirectoryPrincipal> list = getSession().searchDirectory(service.getID(), 1, query, pgCookie);
		Iterator<IDirectoryPrincipal> listItr = list.iterator();
		while (listItr.hasNext()) 
		{
			IDirectoryPrincipal principal = listItr.next();
			// The map is keyed by name, so a group put after a same-named role replaces that
			// role's record, and results come out sorted by name.
			results.put(principal.getName(), UserManager.makeIData(dirID, dirName, UserManager.getMessage(UserManager.Group), principal.getName()));
		}
		getSession().destroyPagingCookie(pgCookie);
	}

	//convert map to vector
	Vector<IData> results2 = new Vector<IData>();
	results2.addAll(results.values());
	Iterator<String> nameIterator = results.keySet().iterator();
	StringBuilder builder = new StringBuilder();
	// Names are joined with a trailing comma only for the debug log.
	while (nameIterator.hasNext()) { builder.append(nameIterator.next()).append(","); }
	JournalLogger.logDebugPlus(DEBUG_PLUS, 27, 24, new Object[]{searchString, builder.toString()});
	builder = null;
	return results2;
}


/* Unimplemented or unsupported*/
@Override public Values getConfiguration(){ return null; }
@Override public DirContext getDirContext() { return null; }
@Override public Enumeration listGroups() { return null; }
@Override public Enumeration listUsers() { return null; }

/**
* Returns the names of the roles of the current user.
* @return role names, an empty array if the current user is not a CDS user,
* or null if the manager is not running
*/
public static String[] getRoles() 
{
	// Returns null when not running, unlike the empty array for a non-CDS user.
	if (!checkState()) return null;
	User theUser = InvokeState.getCurrentUser();
	if (!(theUser instanceof CDSUser)) return new String[0];
	// The roles are read fresh from the directory by user id; the user's cached groups are not
	// used.
	List<IDirectoryRole> rolesList = getSession().getRoleMembership(((CDSUser) theUser).getID());
	String[] roles = new String[rolesList.size()];
	for (int i=0 ; i < rolesList.size() ; i++)
	{
		IDirectoryRole role = rolesList.get(i);
		roles[i] = role.getName();
	}
	return roles;
}

public static boolean isRunning()
{
	return checkState();
}

private static boolean checkState()
{
	// All three statics must be set; initialize sets them together and shutdown clears them
	// together.
	if (_instance == null || ds == null || session == null) return false;
	return true;
}


public static IDirectorySession getSession() 
{
	try { 
		// Borrows and returns a permit like getInstance, so every directory call waits until
		// initialize has run.
		available.acquire(); 
		return session; 
	}
	catch (Exception e) { JournalLogger.logError(3, 24, e.getMessage());}
	finally { available.release(); }
	return session;
}

/*
* The update takes place only once. Once the config key is set to true, it never sets it 
* back to false.
*/
public static void autoConfigAcls()
{
	// Once the property is true the ACL update never runs again.
	boolean init = Config.getBooleanProperty(false, "watt.server.auth.cds.init");
	if (! init)
	{
		//START CDS ACLs update
		String ROLE_MWS_ADMINISTRATORS = "My webMethods Administrators";
		String ROLE_MWS_USERS = "My webMethods Users";
		// Anonymous and Default ACLs gain the users role; Administrators, Internal, Developers and
		// Replicators gain the administrators role.
		UserManager.addGroupToISAcl("Anonymous", ROLE_MWS_USERS);
		UserManager.addGroupToISAcl("Default", ROLE_MWS_USERS);
		UserManager.addGroupToISAcl("Administrators", ROLE_MWS_ADMINISTRATORS);
		UserManager.addGroupToISAcl("Internal", ROLE_MWS_ADMINISTRATORS);
		UserManager.addGroupToISAcl("Developers", ROLE_MWS_ADMINISTRATORS);
		UserManager.addGroupToISAcl("Replicators", ROLE_MWS_ADMINISTRATORS);
		// Written only after all six ACL updates were made, marking the update as done.
		Config.setProperty("watt.server.auth.cds.init", "true");
	}
}



public static String[] searchUsers(String searchString)
{
	if (!checkState()) return null;
	// Null, empty and "*" all become a null query.
	if (searchString == null || searchString.length() == 0 || searchString.equals("*")) searchString = null;
	IDirectoryPagingCookie pgCookie = null;

	// Asks for at most 500 entries per directory, more than the group search.
	DirectorySearchQuery query = new DirectorySearchQuery(searchString, 500, null);
	List<IDirectoryService> dirServices = getSession().listDirectoryServices();
	// The sorted set drops a user name found in more than one directory.
	TreeSet<String> results = new TreeSet<String>();
	int maxLimit = Config.getIntProperty(0,"watt.server.jndi.searchresult.maxlimit");
	if (maxLimit == 0) maxLimit = -1;
	
	Iterator<IDirectoryService> services = dirServices.iterator();
	while (services.hasNext()) 
	{
		IDirectoryService service = services.next();
		pgCookie = getSession().createPagingCookie(service.getID());
		pgCookie.setPageSize(maxLimit);
		// Type 0 principals, the same type getUser looks up.
		List<IDirectoryPrincipal> list = getSession().searchDirectory(service.getID(), 0, query, pgCookie);
		Iterator<IDirectoryPrincipal> listItr = list.iterator();
		while (listItr.hasNext())
		{
			IDirectoryPrincipal principal = listItr.next();
			results.add(principal.getName());
		}
		getSession().destroyPagingCookie(pgCookie);
	}

	//convert set to string array
	String[] list = null;
	// The array stays null when nothing was found, so callers get null rather than an empty array.
	if (results != null && results.size() > 0)
	{
		list = new String[results.size()];
		int i=0;
		Iterator<String> resultsIterator = results.iterator(); 
		while(resultsIterator.hasNext()) 
		{
			String result = resultsIterator.next();
			list[i++] = result;
		}
	}
	// The whole name set is logged with the normalized search string, which is null for match all.
	JournalLogger.logDebugPlus(DEBUG_PLUS, 28, 24, new Object[]{searchString, results.toString()});
	return list;
}

protected static void debugLog(int level, String message)
{
	// Prefixes the thread id, so "loaded" becomes "(jtid=42) loaded", then logs at the given
	// level.
	StringBuilder sb = new StringBuilder();
	sb.append("(jtid=");
	sb.append(Thread.currentThread().getId());
	sb.append(") ");
	sb.append(message);
	JournalLogger.log(9999, 12, level, sb.toString());
}


}
