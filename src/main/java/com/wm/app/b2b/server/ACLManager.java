/*
 * Keeps the server's access-control state in static fields: named ACLs (ACLGroup objects with
 * allow and deny lists of user groups, plus a default-access flag) and four maps from node name to
 * ACL name, one each for execute, browse, read and write rights. Each is read from and written to
 * its own file under the config directory. init loads the four maps and then the ACL definitions,
 * adds built-in defaults where entries are missing, and sets running so later init calls return at
 * once. As an InvokeChainProcessor, process sits in the service invoke chain and checks port
 * reachability, the execute ACL and the tenant of the target package before passing control on.
 * Lookups resolve a node's effective ACL from its own entry, then from entries inherited from
 * enclosing folders, then from defaultSystemACL. The allow methods then test the current user
 * against the resolved ACLGroup.
 */
package com.wm.app.b2b.server;

import com.zallador.is.oauth.OAuthUtil;
import com.wm.app.b2b.server.cds.CDSUserManager;
import com.wm.app.b2b.server.ilive.ILiveUserManager;
import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.app.b2b.server.resources.PortAccessExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.flow.FlowState;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.ServerException;
import com.wm.util.Values;
import com.wm.util.ValuesUtil;
import com.wm.util.coder.XMLCoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * All state is static, so every instance shares it; the constructor only calls init, which does
 * nothing once running is set.
 */
public class ACLManager implements Serializable, InvokeChainProcessor {

	static final boolean debug = false;
	static final boolean debug1 = false;

	/**
	 * Event type passed with every security-audit entry written by this class.
	 */
	private static final String secEventType = "AUTHORIZATION";

	private static final String SUCCESS = "SUCCESS";

	private static final String FAILURE = "FAILURE";

	/**
	 * Set at the end of init and cleared by terminate; while it is true, init returns without
	 * reloading anything.
	 */
	static boolean running = false;

	/**
	 * File names resolved against the config directory: the ACL definitions here, the execute map
	 * in ACLMAP_FILE, and the browse, read and write maps in the three after it.
	 */
	public static final String ACL_FILE = "acls.cnf";

	public static final String ACLMAP_FILE = "aclmap_sm.cnf";

	public static final String ACLBROWSE_FILE = "acllist.cnf";

	public static final String ACLREAD_FILE = "aclread.cnf";

	public static final String ACLWRITE_FILE = "aclwrite.cnf";

	/**
	 * ACL returned when neither a node entry nor an inherited one is found. init reads it from the
	 * system property watt.server.defaultACL, with "Default" as the fallback; it is null until
	 * init has run.
	 */
	public static String defaultSystemACL;

	/**
	 * Values for defAccess; load assigns DENY when no ACL file exists yet.
	 */
	public static final boolean ALLOW = true;

	public static final boolean DENY = false;

	/**
	 * Execute ACLs, keyed by folder name or folder:service name and holding an ACL name.
	 * setAclGroup locks on it; after terminate it is null, and getAuthAclGroup and setAclGroup
	 * then return null.
	 */
	private static HashMap aclMap;

	/**
	 * The browse, read and write maps have the same keys and values as aclMap but are held as
	 * Values, each filled by its own load method.
	 */
	private static Values aclBrowse;

	private static Values aclRead;

	private static Values aclWrite;

	/**
	 * Selectors for the map that getAclGroupInh and getAclGroup(int, NSNode) consult; ACL_RAW
	 * selects the execute map.
	 */
	private static final int ACL_RAW = -1;

	private static final int ACL_WRITE = 0;
	
	private static final int ACL_READ = 1;
	
	private static final int ACL_BROWSE = 2;

	/**
	 * Services to invoke after each successful save of the ACL definitions, keyed by the name as
	 * registered and holding its NSName form.
	 */
	private static Hashtable changeCallbacks = new Hashtable();

	/**
	 * Answer that allow returns when the ACL or the user cannot be resolved, and the fallback
	 * handed to ACLGroup.allow; saved as the text "true" or "false".
	 */
	static boolean defAccess;

	/**
	 * ACL name to ACLGroup. load and initOffline replace the whole map, and add, delete and the
	 * iterations here lock on it. getAllGroups returns null while it is unset; the other accessors
	 * expect load to have run first.
	 */
	static HashMap groups;

	/**
	 * Built-in ACL names used by the default maps and by the load defaults.
	 */
	public static final String INTERNAL_ACL = "Internal";

	public static final String WEBM_INTERNALDEV_ACL = "WmPrivate";

	public static final String WEBM_DEVELOPERS_ACL = "Developers";

	public static final String WEBM_ADMINISTRATORS_ACL = "Administrators";

	public static final String WEBM_CENTRALADMINISTRATORS_ACL = "CentralAdministrators";
	
	public static final String WEBM_CENTRALUSERS_ACL = "CentralUsers";
	
	public static final String WEBM_WMPARTNERS_ACL = "WmPartnersUsers";

	private static final String ANONYMOUS = "Anonymous";

	public ACLManager() {
		init();
	}

	/**
	 * Uses the server's config directory and allows the CDS step.
	 */
	public static void init() {
		init(false);
	}

	public static void init(boolean skipCDS) {
		init(Server.getConfDir(), skipCDS);
	}

	/**
	 * The four node maps load before the ACL definitions. running is set before
	 * CDSUserManager.autoConfigAcls runs, so any init call made from there returns at once.
	 */
	public static void init(File configDir, boolean skipCDS) {
		if (ACLManager.running) {
			return;
		}

		// Each file loads in its own try, so one failure does not stop the rest. A read failure
		// leaves that field as it was (null on a first start). A write failure after a good read
		// keeps the loaded values. Either way the loader has already logged the error and it goes
		// no further.
		try {
			loadAclMap(new File(configDir, ACLMAP_FILE));
		} catch (IOException e) {

		}
		try {
			loadReadAcl(new File(configDir, ACLREAD_FILE));
		} catch (IOException e) {

		}
		try {
			loadBrowseAcl(new File(configDir, ACLBROWSE_FILE));
		} catch (IOException e) {

		}
		try {
			loadWriteAcl(new File(configDir, ACLWRITE_FILE));
		} catch (IOException e) {

		}

		// If acls.cnf is missing, load builds and saves the built-in ACLs; a read error leaves
		// groups and defAccess unchanged.
		File file = new File(configDir, ACL_FILE);
		try {
			load(file);
		} catch (IOException e) {

		}

		// Read on each real init, so a new property value takes effect only after terminate and
		// another init.
		defaultSystemACL = System.getProperty("watt.server.defaultACL",
				"Default");

		JournalLogger.logInfo(21, 25);

		ACLManager.running = true;

		// skipCDS lets a caller load ACLs without the CDS step, which also runs only when
		// CDSUserManager reports it is running.
		if (!skipCDS && CDSUserManager.isRunning()) {
			CDSUserManager.autoConfigAcls();
		}
	}

	/**
	 * Drops every loaded table and clears running so the next init reloads from disk;
	 * changeCallbacks, defAccess and defaultSystemACL keep their values.
	 */
	public static void terminate() {
		groups = null;
		aclMap = null;
		aclBrowse = null;
		aclRead = null;
		aclWrite = null;
		running = false;
	}

	/**
	 * Runs once per invoke. It switches off the thread's access-check flag before checking, so a
	 * nested invoke on the same thread sees needAccessCheck false and skips the ACL test unless
	 * its service checks ACLs internally. Every exit puts a value back: the caller's own flag on
	 * denial, or status.getNeedAccessCheck() after the downstream processors return or throw.
	 */
	@Override
	public void process(Iterator chain, BaseService se, IData pipeline,
			ServiceStatus status) throws ServerException {
		FlowState savedFlowState = null;
		// Stays true when there is no InvokeState, so such calls always get the execute-ACL test;
		// they get no port test, because they have no listener key.
		boolean needAccessCheck = true;
		// A service that checks ACLs internally is tested even when the caller has turned checking
		// off.
		boolean checkInternalAcls = se.checkAclsInternally();
		boolean isServerThread = false;

		InvokeState state = InvokeState.getCurrentState();
		if (state != null) {
			isServerThread = true;
			savedFlowState = state.getFlowState();

			needAccessCheck = state.needAccessCheck();
			// Cleared before any check runs; every path below sets it again.
			state.setCheckAccess(false);
		}

		//check for port reachability
		NSName svcName = se.getNSName();
		// Only server threads carry a listener key; without one the port test below is skipped.
		String listenerKey = null;
		if (isServerThread) {
			listenerKey = state.getListenerKey();
		}

		// The port test runs before the ACL test and ignores checkInternalAcls. A service that
		// cannot be reached through the listener the request came in on is refused, whoever the
		// user is.
		if (needAccessCheck && (listenerKey != null && !PortManager.hasAccess(listenerKey, svcName))) {
			if (state != null) {
				state.setCheckAccess(needAccessCheck);
			}
			if (AuditLogManager.isSecurityLogEnabled()) {
				AuditLogManager.securityLog(secEventType, "231", FAILURE,
						new Object[] {se.getNSName(), listenerKey});
			}

			JournalLogger.log(2, 7, 4, se.getNSName(), listenerKey);
			throw new PortAccessException(PortAccessExceptionBundle.class,
					PortAccessExceptionBundle.ACCESS_DENY, "", "");
		}

		// Example: a nested call (needAccessCheck false) to a service whose checkAclsInternally is
		// false passes straight on. The same call to a service that checks internally still goes
		// through permitInvoke.
		if ((!checkInternalAcls && !needAccessCheck)
				|| permitInvoke(InvokeState.getCurrentUser(), se)) {

				
			// Even after the ACL passes, a non-administrator is refused for a package tagged with
			// another tenant; when Server.inILive() is false this always passes.
			if (accessTenantSpecificAsset(InvokeState.getCurrentUser(), se)) {
				// The saved flow state and the check flag travel in status so later processors can
				// read them, and the finally block below restores the thread flag from status.
				status.setSavedFlowState(savedFlowState);
				status.setNeedAccessCheck(needAccessCheck);

				if (state != null) {
					// The interim 100 Continue reply is written straight to the client socket only
					// after the port, ACL and tenant checks have passed, so a refused request
					// never receives it.
					ProtocolInfoIf pii = state.getProtocolInfoIf();
					if (pii != null) {
						Object expectContinue = null;
						try {
							expectContinue = pii
									.getProtocolProperty("Expect_Continue");
						} catch (NullPointerException npe) {
							// Ignorable: the protocol property may not be available here
						}

						// The property is cast to Boolean, so when present it must be a Boolean.
						if (expectContinue != null
								&& ((Boolean) expectContinue).booleanValue()) {
							Socket socket = state.getSocket();
							if (socket != null) {
								BufferedOutputStream os;
								try {
									os = new BufferedOutputStream(socket
											.getOutputStream());
									os.write("HTTP/1.1 100 Continue\n\n"
											.getBytes());
									os.flush();
								} catch (IOException ioe) {
									// A failed write becomes a ServerException with the original
									// message and stack trace, and it ends this invoke before the
									// chain continues.
									ServerException svrEx = new ServerException(
											ioe.getLocalizedMessage());
									svrEx.setStackTrace(ioe.getStackTrace());
									throw svrEx;
								}
							}
						}
					}
				}

				// Hands control to the next processor; when this is the last one, nothing further
				// runs from here.
				try {
					if (chain.hasNext()) {
						((InvokeChainProcessor) chain.next()).process(chain,
								se, pipeline, status);
					}
				} finally {
					// Restores the flag from status, which downstream processors may have changed,
					// whether they return or throw.
					if (state != null) {
						state.setCheckAccess(status.getNeedAccessCheck());
					}
				}

			} else {
				if (state != null) {
					state.setCheckAccess(needAccessCheck);
				}
				throw new AccessException(AccessExceptionBundle.class,
						AccessExceptionBundle.ACCESS_DENY, "");
			}
		} else {
			// Denial restores the caller's original flag, so the caller's later invokes are
			// checked as before.
			if (state != null) {
				state.setCheckAccess(needAccessCheck);
			}
			if (AuditLogManager.isSecurityLogEnabled()) {
				// OAuth requests log only the service name; other requests also log the current
				// user.
				if (OAuthUtil.isOAuthRequest()) {
					state.getOAuthRuntimeData();
					AuditLogManager.securityLog(secEventType, "340", FAILURE,
							new Object[]{svcName});
				} else {
					AuditLogManager.securityLog(secEventType, "229", FAILURE,
							new Object[] { InvokeState.getCurrentUser(), svcName});
				}
			}

			// With no current user, the Default user's name is logged, matching how allow treats a
			// null user.
			String username = (InvokeState.getCurrentUser() != null) ? InvokeState.getCurrentUser().getSourceName() :
													UserManager.getUser("Default").getSourceName();
			JournalLogger.log(6, 7, 7, username , se.getNSName());
			throw new AccessException(AccessExceptionBundle.class,
					AccessExceptionBundle.ACCESS_DENY, "");
		}
	}

	/**
	 * Names of every ACL currently defined; groups must already be loaded.
	 */
	public static Enumeration groupKeys() {
		return Collections.enumeration(groups.keySet());
	}

	public static boolean getDefault() {
		return defAccess;
	}

	/**
	 * Changes memory only; the next save writes it out.
	 */
	public static void setDefault(boolean def) {
		defAccess = def;
	}

	/**
	 * Replaces any ACL of the same name and writes a security-audit entry; nothing is saved to
	 * disk here.
	 */
	public static ACLGroup addGroup(ACLGroup entry) {
		synchronized (groups) {
			groups.put(entry.getName(), entry);
		}

		if (AuditLogManager.isSecurityLogEnabled()) {
			AuditLogManager.securityLog(secEventType, "21", SUCCESS,
					new Object[] { entry.getName() });
		}
		return entry;
	}

	/**
	 * Same replace-by-name as above but with no audit entry; load uses it to build the built-in
	 * ACLs.
	 */
	public static ACLGroup addGroup(String group, Group allow[], Group deny[]) {
		ACLGroup e = new ACLGroup(group, allow, deny);

		synchronized (groups) {
			groups.put(group, e);
		}
		return e;
	}


	/**
	 * A null name resolves to the Default ACL; an unknown name gives null, which allow turns into
	 * defAccess.
	 */
	public static ACLGroup getGroup(String groupName) {
		if (groupName == null) {
			groupName = "Default";
		}

		return (ACLGroup) groups.get(groupName);
	}

	/**
	 * The built-in ACLs (Administrators, Replicators, Developers, Default, Anonymous, Internal)
	 * are left untouched. For any other ACL, it also clears every execute-map entry naming it and
	 * rewrites that file. Browse, read and write entries stay, and the ACL file itself is not
	 * saved here.
	 */
	public static void deleteGroup(String group) throws IOException {

		if (!group.equals("Administrators")
				&& !group.equals("Replicators")
				&& !group.equals("Developers")
				&& !group.equals("Default")
				&& !group.equals("Anonymous")
				&& !group.equals(ACLManager.INTERNAL_ACL)) {
			synchronized (groups) {
				groups.remove(group);
			}

			deleteAclFromMap(group);

			if (AuditLogManager.isSecurityLogEnabled()) {
				AuditLogManager.securityLog(secEventType, "25", SUCCESS,
						new Object[] { group });
			}
		}
	}

	/**
	 * Returns the union of the user-group entries in every ACL's allow and deny lists, not the ACL
	 * names; duplicates merge in the set. Returns null when nothing is loaded.
	 */
	public static HashSet getAllGroups() {
		if (groups == null) {
			return null;
		}

		HashSet ret = new HashSet();
		synchronized (groups) {
			Iterator i = groups.values().iterator();
			while (i.hasNext()) {
				ACLGroup ag = (ACLGroup) i.next();
				ret.addAll(ag.allow);
				ret.addAll(ag.deny);
			}
		}
		return ret;
	}

	/**
	 * Resolves the name through getGroup, so a null name checks against Default and an unknown
	 * name yields defAccess.
	 */
	public static boolean allow(String group, User user) {
		ACLGroup entry = getGroup(group);

		if (group != null && entry == null && !defAccess) {
		}

		return allow(entry, user);
	}

	/**
	 * A null user is checked as the Default user. A user whose source is 1 is fetched again from
	 * UserManager by name, and that copy is tested.
	 */
	public static boolean allow(ACLGroup entry, User user) {
		if (user == null) {
			user = UserManager.getUser("Default");
		} else if (user.source == 1) {
			user = UserManager.getUser(user.getName());
		}

		// When the ACL is unknown or the user lookup fails, the answer is defAccess and no journal
		// entry is written.
		if (entry == null || user == null) {
			return defAccess;
		}

		// ACLGroup.allow decides from its allow and deny lists, with defAccess as its fallback;
		// both outcomes are journaled with the user and ACL names.
		boolean ret = entry.allow(user, defAccess);

		if (!ret) {
			JournalLogger.log(3, 7, 7, user.getSourceName(),
					entry.getName());
		} else {
			JournalLogger.log(4, 7, 9, user.getSourceName(),
					entry.getName());
		}

		return ret;
	}

	/**
	 * Reloads the ACL definitions from the config directory, replacing the current map.
	 */
	public static boolean load() throws IOException {
		File file = new File(Server.getConfDir(), ACL_FILE);
		return load(file);
	}

	/**
	 * A missing file yields defAccess DENY and six built-in ACLs, which are written out at once,
	 * so the file exists after the first start.
	 */
	protected static boolean load(File file) throws IOException {
		if (!file.exists()) {
			defAccess = DENY;
			// A fresh map replaces any earlier one, so ACLs added before this point are lost.
			groups = new HashMap();

			// Default allows the Everybody user group and denies the Anonymous user group;
			// ACLGroup.allow decides how the two lists interact.
			Group[] default_allow = new Group[] { UserManager
					.getGroup("Everybody") };
			Group[] default_deny = new Group[] { UserManager
					.getGroup("Anonymous") };
			addGroup("Default", default_allow, default_deny);

			Group administrators_allow[] = new Group[1];
			administrators_allow[0] = UserManager
					.getGroup("Administrators");
			addGroup("Administrators", administrators_allow,
					null);

			Group replicators_allow[] = new Group[2];
			replicators_allow[0] = UserManager
					.getGroup("Administrators");
			replicators_allow[1] = UserManager
					.getGroup("Replicators");
			addGroup("Replicators", replicators_allow, null);

			Group developers_allow[] = new Group[2];
			developers_allow[0] = UserManager
					.getGroup("Administrators");
			developers_allow[1] = UserManager
					.getGroup("Developers");
			addGroup("Developers", developers_allow, null);

			Group anonymous_allow[] = new Group[1];
			anonymous_allow[0] = UserManager
					.getGroup("Everybody");
			addGroup("Anonymous", anonymous_allow, null);

			Group internal_acl_allow[] = new Group[2];
			internal_acl_allow[0] = UserManager
					.getGroup("Administrators");
			internal_acl_allow[1] = UserManager
					.getGroup("Developers");
			addGroup(INTERNAL_ACL, internal_acl_allow, null);

			return save(file);
		} else {
			try {
				XMLCoder coder = new XMLCoder(true);
				Values v = coder.readFromFile(file);

				// Boolean parsing makes "true" in any letter case true, and every other text or a
				// missing entry false.
				defAccess = (new Boolean((String) v.get("defAccess")))
						.booleanValue();
				// The stored groups replace the whole map; on a read failure the error is logged
				// and rethrown before either field changes.
				groups = ValuesUtil.getHashMap(((Values) v.get("groups")));
				return true;
			} catch (IOException e) {
				Object[] o = { e.toString(), file.toString() };
				JournalLogger.logDebug(17, 14, o);
				throw e;
			}
		}
	}

	public static boolean isRunning() {
		return running;
	}

	/**
	 * Reads ACL definitions from any file, with no built-in defaults and no save; the node maps
	 * and running are left alone. A read failure is logged and rethrown.
	 */
	public static void initOffline(File file) throws IOException {

		try {
			XMLCoder coder = new XMLCoder(true);
			Values v = coder.readFromFile(file);

			defAccess = (new Boolean((String) v.get("defAccess")))
					.booleanValue();
			groups = ValuesUtil.getHashMap(((Values) v.get("groups")));
			return;
		} catch (IOException e) {
			Object[] o = { e.toString(), file.toString() };
			JournalLogger.logDebug(17, 14, o);
			throw e;
		}

	}

	/**
	 * The browse, read and write maps are not written here; only the execute map, when loaded, and
	 * then the ACL definitions.
	 */
	public static boolean save() throws IOException {
		File file = new File(Server.getConfDir(), ACL_FILE);
		// the execute ACLs that nodes were given at run time go with the ACLs themselves
		if (aclMap != null)
			saveAclMap(new File(Server.getConfDir(), ACLMAP_FILE));
		return save(file);
	}

	/**
	 * Writes defAccess and the groups map, then calls every registered change callback; callbacks
	 * run only when the write succeeded. A failure is logged as critical and rethrown.
	 */
	protected static boolean save(File file) throws IOException {
		try {
			Map mapToSave = ACLManager.groups;

			// Remove all iLive specific Groups before saving them into the file system
			if (Server.inILive()) {
				// Under ILive a filtered copy is written, while the in-memory map keeps every ACL.
				mapToSave = removeILiveGroups(ACLManager.groups);
			}

			Object[][] o = {
					{ "defAccess", (new Boolean(ACLManager.defAccess))
							.toString() },
					{ "groups", ValuesUtil.getValues(mapToSave) } };

			new XMLCoder(true).writeToFile(file, new Values(o));

			notifyChange();
		} catch (IOException e) {
			Server.logError(e);
			Object[] o = { e.toString(), file.toString() };
			JournalLogger.logCritical(17, 14, o);
			throw e;
		}

		return true;
	}

	/**
	 * Copies each entry whose value is not on the ILive ACL list, so nodes mapped to those ACLs
	 * are left out of the saved file. Example: with X on the list, an entry folder to X is dropped
	 * and folder to Developers is kept. Values are cast to String, so the map must hold only
	 * strings.
	 */
	private static Values removeILiveACLs(Values input) {

		IData data = input.getIData();
		IDataCursor dc = data.getCursor();

		Values output = new Values();

		String[] excludeACLsList = ILiveUserManager.getILiveACLsList();
		HashSet<String> excludeACLs = new HashSet<>();
		for (String excludeACL: excludeACLsList) {
			excludeACLs.add(excludeACL);
		}

		while (dc.next()) {
			String key = dc.getKey();
			String value = (String) dc.getValue();

			if (value != null && excludeACLs.contains(value)) {
				continue;
			}
			output.put(key, value); 
		}
		return output;
	}

	/**
	 * Builds the ACL map to save. ACLs named on the ILive ACL list are left out. In the rest,
	 * allow and deny entries containing any ILive group name are dropped. Example: with excluded
	 * name abc, both abc and xabcy are removed. Each copy carries only the name and the filtered
	 * lists.
	 */
	private static Map removeILiveGroups(HashMap groups) {

		if (groups == null) {
			return null;
		}

		// These locals are declared outside the loop and are reset for each ACL. If an ACL's
		// allow or deny list is null, the saved copy keeps it null.
		ArrayList allow = null;
		ArrayList deny = null;
		ACLGroup aclGrp = null;
		Map localGroups = new HashMap();

		String[] excludeGroupsList = ILiveUserManager.getILiveGroupsList();
		String[] excludeACLsList = ILiveUserManager.getILiveACLsList();
		
		// Uses the same monitor as addGroup and deleteGroup while the source map is walked.
		synchronized (groups) {
			Iterator i = groups.values().iterator();
			while (i.hasNext()) {
				ACLGroup ag = (ACLGroup) i.next();

				boolean iLiveACLFound = false;

				// ACL names are matched exactly here, unlike the substring test on user groups
				// below.
				for (String acl: excludeACLsList) {
					if (acl.equals(ag.getName())) {
						iLiveACLFound = true;
						break;
					}
				}

				if (!iLiveACLFound) {
					allow = null;
					deny = null;
					if (ag.allow != null) {
						allow = new ArrayList();
						for (Iterator itr = ag.allow.iterator(); itr.hasNext();) {
							String grp = (String) itr.next();
							boolean iLiveAllowGrpFound = false;
							for (String group: excludeGroupsList) {
								if (grp.indexOf(group) >= 0) {
									iLiveAllowGrpFound = true;
								}
							}

							if (!iLiveAllowGrpFound) {
								allow.add(grp);
							}
						}
					}
					if (ag.deny != null) {
						deny = new ArrayList();
						for (Iterator itr = ag.deny.iterator(); itr.hasNext();) {
							String grp = (String) itr.next();
							boolean iLiveDenyGrpFound = false;
							for (String group: excludeGroupsList) {
								if (grp.indexOf(group) >= 0) {
									iLiveDenyGrpFound = true;
								}
							}

							if (!iLiveDenyGrpFound) {
								deny.add(grp);
							}
						}
					}

					// The copy is built from the name alone and then given the filtered lists, so
					// the live ACLGroup objects are not changed.
					aclGrp = new ACLGroup(ag.getName());
					aclGrp.allow = allow;
					aclGrp.deny = deny;

					localGroups.put(ag.getName(), aclGrp);
				}
			}

		}
		return localGroups;
	}

	/**
	 * Removes the deleted user group, by its source name, from the lists of every ACL and journals
	 * the number of entries removed; the ACL file is not saved.
	 */
	public static void groupDeleted(Group userGroup) {
		String userGroupName = userGroup.getSourceName();

		int count = 0;
		Enumeration allKeys = Collections.enumeration(groups.keySet());
		while (allKeys.hasMoreElements()) {
			String groupName = (String) allKeys.nextElement();
			ACLGroup group = (ACLGroup) groups.get(groupName);
			count += group.remove(userGroupName);
		}

		if (count > 0) {
			JournalLogger.logDebugPlus(2, 2, 18, new Object[] { userGroup,
					new Integer(count) });
		}
	}

	/**
	 * Resolves a node's execute ACL and fills result with acl, inhAcl and check_internal_acls.
	 * Services report their own settings. Folders use their mapping or else BaseService.getInhAcl.
	 * WSDL descriptors always check internally and inherit through getInhAcl. Other nodes use only
	 * their own mapping. Anything still unset gets defaultSystemACL, marked inherited. An unknown
	 * node gives null and leaves result untouched.
	 */
	public static String getAclGroup(String name, Values result) {
		NSNode node = Namespace.current().getNode(name);
		if (node == null) {
			return null;
		}
		boolean inh = false;
		boolean checkInternalAcls = false;

		String aclGrp = null;
		if (node instanceof BaseService) {
			aclGrp = ((BaseService) node).getAclGroup();
			inh = ((BaseService) node).isInhAcl();
			checkInternalAcls = ((BaseService) node).checkAclsInternally();
		} else if (node instanceof Interface) {
			aclGrp = getAuthAclGroup(name);
			if (aclGrp == null) {
				aclGrp = BaseService.getInhAcl(node);
				if (aclGrp != null && aclGrp.length() > 0) {
					inh = true;
				}
				// For a folder, check_internal_acls is true only when the ACL was inherited and
				// non-empty; a folder with its own mapping reports false.
				checkInternalAcls = inh;
			}
		} else if (node instanceof NSWSDescriptor) {
			checkInternalAcls = true;
			aclGrp = getAuthAclGroup(name);
			if (aclGrp == null) {
				aclGrp = getInhAcl(node);
				// inh is set even when no ancestor has an entry; the default step below then keeps
				// it true.
				inh = true;
			}
		} else {
			aclGrp = getAuthAclGroup(name);
		}
		if (aclGrp == null) {
			aclGrp = defaultSystemACL;
			inh = true;
		}
		if (result != null) {
			result.put("acl", aclGrp);
			result.put("inhAcl", Boolean.valueOf(inh));
			result.put("check_internal_acls", Boolean
					.valueOf(checkInternalAcls));
		}
		return aclGrp;
	}

	/**
	 * Walks from the node up through each parent and records every level's own entry in the
	 * selected map, keyed by full name, so the result lists all ACLs along the path, not just the
	 * nearest. An unknown name gives an empty map. Example: for a:b with only a mapped, the result
	 * is a mapped to that ACL.
	 */
	private static Map<String, String> getAclGroupInh(String name, int aclType) {

		HashMap<String, String> acls = new HashMap<String, String>();

		Namespace currentNamespace = Namespace.current();
		NSNode nsNode = currentNamespace.getNode(NSName.create(name));
		String acl = null;

		while (nsNode != null) {

			String namespaceNode = nsNode.getNSName().getFullName();

			switch (aclType) {

			case ACL_WRITE: {
				acl = getWriteAuthAclGroup(namespaceNode);
				break;
			}
			case ACL_READ: {
				acl = getReadAuthAclGroup(namespaceNode);
				break;
			}
			case ACL_BROWSE: {
				acl = getBrowseAuthAclGroup(namespaceNode);
				break;
			}

			case ACL_RAW: {
				acl = getAuthAclGroup(namespaceNode);
				break;
			}
			}
			if (acl != null) {
				acls.put(namespaceNode, acl);
			}

			nsNode = currentNamespace.getParentNode(nsNode);
		}

		return acls;
	}

	/**
	 * Exact-name lookup in the execute map with no inheritance; null when the entry is absent or
	 * the map is not loaded.
	 */
	public static String getAuthAclGroup(String name) {
		if (name == null || aclMap == null) {
			return null;
		}
		return (String) aclMap.get(name);
	}

	/**
	 * -1 is ACL_RAW, which selects the execute map.
	 */
	public static Map<String, String> getAuthAclGroupInh(String name) {
		return getAclGroupInh(name, -1);
	}

	public static String getAclGroup(String name) {
		return getAclGroup(name, null);
	}

	/**
	 * Updates the execute map under its lock (a null ACL removes the entry) and passes the change
	 * to BaseService. Nothing is written to disk; save or saveAclMap does that. Returns null
	 * without change when the name is null or the map is not loaded.
	 */
	public static String setAclGroup(String name, String aclgroup) {
		if (name == null || aclMap == null) {
			return null;
		}

		synchronized (aclMap) {
			if (aclgroup == null) {
				aclMap.remove(name);
			} else {
				aclMap.put(name, aclgroup);
			}
		}
		BaseService.setAclGroup(name, aclgroup, false);
		return aclgroup;
	}

	public static boolean aclInUse(String aclGroup) {
		return aclInUse(aclGroup, false);
	}

	/**
	 * Matches values in the execute map, and with checkAll also the read, write and browse maps;
	 * the browse check also looks at package manifests.
	 */
	public static boolean aclInUse(String aclGroup, boolean checkAll) {
		if (aclGroup == null) {
			return false;
		}

		Iterator it = aclMap.values().iterator();
		while (it.hasNext()) {
			Object mapacl = it.next();
			if (aclGroup.equals(mapacl)) {
				it = null;
				return true;
			}
		}
		it = null;

		if (checkAll) {
			if (aclReadInUse(aclGroup) || aclWriteInUse(aclGroup)
					|| aclBrowseInUse(aclGroup)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks the execute map as Values, clears each node mapped to the ACL through setAclGroup, and
	 * rewrites the map file after every match, so n matches mean n writes.
	 */
	public static void deleteAclFromMap(String aclGroup) throws IOException {
		if (aclGroup == null) {
			return;
		}
		IDataCursor ic = ValuesUtil.getValues(aclMap).getCursor();
		while (ic.next()) {
			Object mapacl = ic.getValue();
			if (aclGroup.equals(mapacl)) {
				String name = ic.getKey();
				if (name != null) {
					setAclGroup(name, null);
				}
				saveAclMap(new File(Server.getConfDir(), ACLMAP_FILE));
			}
		}
		ic.destroy();
	}

	/**
	 * Reads the map file if it exists, then adds each default whose key is missing, so saved
	 * entries, including changed ones, win over the built-in values. Example: a file mapping
	 * wm.server.ns to Administrators keeps that value although the default is Developers. A
	 * missing file yields just the defaults; a read error is logged and rethrown.
	 */
	private static Values loadGenericAclMap(File file, String[][] defaults)
			throws IOException {
		Values vals = null;
		if (file.exists()) {
			try {
				XMLCoder coder = new XMLCoder(true);
				vals = coder.readFromFile(file);
			} catch (IOException e) {
				Object[] o = { e.toString(), file.toString() };
				JournalLogger.logDebug(17, 14, o);
				throw e;
			}
		}
		if (vals == null) {
			vals = new Values();
		}
		for (int i = 0; i < defaults.length; i++) {
			if (vals.get(defaults[i][0]) == null) {
				vals.put(defaults[i][0], defaults[i][1]);
			}
		}
		return vals;
	}

	/**
	 * Default execute ACLs are keyed by folder or by folder:service, so a service can differ from
	 * its folder. Example: wm.server.query maps to Administrators while
	 * wm.server.query:getSettings maps to Developers.
	 */
	public static boolean loadAclMap(File file) throws IOException {
		String defaults[][] = {
				{ "wm", INTERNAL_ACL },
				{ "pub", INTERNAL_ACL },
				{ "pub.oauth:authorize", ANONYMOUS },
				{ "pub.oauth:approve", "Default" },
				{ "pub.oauth:getAccessToken", ANONYMOUS },
				{ "pub.oauth:refreshAccessToken", ANONYMOUS },
				{ "wm.server.admin", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.cache", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.cache:resetCache", WEBM_DEVELOPERS_ACL },
				{ "wm.server.cluster", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.jdbcpool", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.dispatcher.adminui", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.ns.adminui", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.query", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.query:getFeatures", WEBM_DEVELOPERS_ACL },
				{ "wm.server.query:getSettings", WEBM_DEVELOPERS_ACL },
				{ "wm.server.query:getSetting", WEBM_DEVELOPERS_ACL },
				{ "wm.server.packages", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.packages:packageCreate", WEBM_DEVELOPERS_ACL },
				{ "wm.server.packages:packageDelete", WEBM_DEVELOPERS_ACL },
				{ "wm.server.packages:packageReload", WEBM_DEVELOPERS_ACL },
				{ "wm.server.packages:packageReloadPartial",
						WEBM_DEVELOPERS_ACL },
				{ "wm.server.packages:packageActivate", WEBM_DEVELOPERS_ACL },
				{ "wm.server.packages:packageInfo", WEBM_DEVELOPERS_ACL },
				{ "wm.server.packages:getDependenciesList",
						WEBM_DEVELOPERS_ACL },
				{ "wm.server.packages:packageSettings", WEBM_DEVELOPERS_ACL },
				{ "wm.server.packages:setPackageInfo", WEBM_DEVELOPERS_ACL },
				{ "wm.server.services", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.access", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.portAccess", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.ldap", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.net.listeners", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.net.listeners:getPrimaryListener",
						WEBM_DEVELOPERS_ACL },
				{ "wm.server.net.ftp", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.net.http", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.net.https", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.security", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.security.openid:codeCallback",
						ANONYMOUS },
				{ "wm.server.security.openid:implicitCallback",
						ANONYMOUS },
				{ "wm.server.internalOutboundPasswords",
						WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.net:changeIPAccessType", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.net:ipRuleAdd", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.net:ipRuleDelete", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.net:ipRuleList", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.auditing", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.xarecovery", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.triggers", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.mimetypes", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.proxy", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.httpUrlAlias", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.httpUrlAlias:validate", WEBM_DEVELOPERS_ACL },
				{ "wm.server.services:serviceInfo", WEBM_DEVELOPERS_ACL },
				{ "wm.server.services:serviceInfoSet", WEBM_DEVELOPERS_ACL },
				{ "wm.server.access.adminui", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.cache.adminui", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.packages.adminui", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.query.adminui", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.replicator.adminui", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.services.adminui", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.xidl.adminui", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.ports:listListeners", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.quiesce:isDisableQuiescePort", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.quiesce:getCurrentMode", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.quiesce:getQuiescePort", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.quiesce:setQuiescePort", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.quiesce:setQuiesceMode", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.quiesce:setActiveMode", WEBM_ADMINISTRATORS_ACL },

				{ "wm.server:getSessionID", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.services:getTemplateEncoding", "Developers" },
				{ "wm.server.services:loadTemplate", WEBM_DEVELOPERS_ACL },
				{ "wm.server.services:saveTemplate", WEBM_DEVELOPERS_ACL },
				{ "wm.server.access:aclList", WEBM_DEVELOPERS_ACL },
				{ "wm.server.access:userAclList", WEBM_DEVELOPERS_ACL },
				{ "wm.server.ns", WEBM_DEVELOPERS_ACL },
				{ "wm.server.nsimpl", WEBM_DEVELOPERS_ACL },				
				{ "wm.dev.xservermanager", "Replicators" },
				{ "wm.server.codegen", WEBM_DEVELOPERS_ACL },
				{ "wm.server.flow", WEBM_DEVELOPERS_ACL },
				{ "wm.server.util", INTERNAL_ACL },
				{ "wm.server.util:remoteInvoke", "Default" },
				{ "wm.server.util:getPackageFile", "Replicators" },
				{ "wm.server.util:putPackageFile",	"Replicators" },
				{ "wm.server.replicator", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.replicator:subscriptionAdd", "Replicators" },
				{ "wm.server.replicator:subscriptionCancel", "Replicators" },
				{ "wm.server.replicator:queryPublisherForPackageInfo", "Replicators" },
				{ "wm.server.replicator:getReleasedPkgInfo", "Replicators" },
				{ "wm.server.replicator:queryPublisherForPackages", "Replicators" },
				{ "wm.server.replicator:queryAvailablePackages", "Replicators" },
				{ "wm.server.replicator:subscriberAdd", "Replicators" },
				{ "wm.server.replicator:subscriberCancel", "Replicators" },
				{ "wm.server.replicator:packageSendZip", "Replicators" },
				{ "wm.server.replicator:register", "Replicators" },
				{ "wm.server.replicator:unregister", "Replicators" },
				{ "wm.server.replicator:pullPackage", "Replicators" },
				{ "wm.server.remote", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.remote:connectAndStartTx", "Default" },
				{ "wm.server.remote:invoke", "Default" },
				{ "wm.server.remote:invokeGD", "Default" },
				{ "wm.server.remote:retrieve", "Default" },
				{ "wm.dev.util", WEBM_DEVELOPERS_ACL },
				{ "wm.dev.recording", WEBM_DEVELOPERS_ACL },
				
				
				{ "wm.server.query:getSystemAttributes", WEBM_DEVELOPERS_ACL },
				{ "wm.server.schema", WEBM_DEVELOPERS_ACL },
				{ "wm.server.jndi", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.jndi:getJNDIAliasData", WEBM_DEVELOPERS_ACL },
				{ "wm.server.event", WEBM_DEVELOPERS_ACL },
				{ "wm.server.flowGen", WEBM_DEVELOPERS_ACL },
				{ "wm.server.record", WEBM_DEVELOPERS_ACL },
				{ "wm.server:reflect", WEBM_DEVELOPERS_ACL},
				{ "wm.server.schema", WEBM_DEVELOPERS_ACL},
				{ "wm.server.schedule", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.ui", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.tx:init", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.tx:resetOutbound", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.tx:sendTxErrorMail", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.tx:shutdown", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.tx:start", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.tx:restart", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.tx:execute", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.tx:end", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.web", WEBM_DEVELOPERS_ACL },
				{ "wm.server.web:DocCacheClear", "Default" },
				{ "wm.server.xidl", WEBM_DEVELOPERS_ACL },
				{ "wm.server:connect", ANONYMOUS },
				{ "wm.server:disconnect", ANONYMOUS },
				{ "wm.server:noop", ANONYMOUS },
				{ "wm.server:ping", ANONYMOUS },
				{ "wm.server:getServerNodes", ANONYMOUS },
				{ "wm.server:getClusterNodes", ANONYMOUS },
				{ "wm.server.universalName", WEBM_DEVELOPERS_ACL },
				{ "wm.server.wsdl", WEBM_DEVELOPERS_ACL },
				{ "wm.server.wsdl:getWSDL", ANONYMOUS },
				{ "wm.server.publish", WEBM_DEVELOPERS_ACL },
				{ "wm.server.ed", WEBM_DEVELOPERS_ACL },
				{ "wm.server.dispatcher", WEBM_DEVELOPERS_ACL },
				{ "wm.server.dispatcher.adminui", WEBM_ADMINISTRATORS_ACL },
				{ "wm.broker.sync", WEBM_DEVELOPERS_ACL },
				{ "wm.broker.util", WEBM_DEVELOPERS_ACL },
				{ "pub.storage:listLocks", WEBM_ADMINISTRATORS_ACL },
				{ "pub.storage:releaseLocks", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.db", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.db:dataSourceGet", INTERNAL_ACL },
				{ "wm.server.db:validatePassword", INTERNAL_ACL },
				{ "wm.PartnerMgr.gateway.admin", WEBM_ADMINISTRATORS_ACL },
				{ "wm.PartnerMgr.xtn.admin", WEBM_ADMINISTRATORS_ACL },
				{ "wm.PartnerMgr.xtn:listAll", WEBM_ADMINISTRATORS_ACL },
				{ "wm.PartnerMgr.xtn:get", WEBM_ADMINISTRATORS_ACL },
				{ "wm.PartnerMgr.xtn:getAuditLog", WEBM_ADMINISTRATORS_ACL },
				{ "wm.PartnerMgr.xtn:delete", WEBM_ADMINISTRATORS_ACL },
				{ "wm.PartnerMgr.xtn:deleteAll", WEBM_ADMINISTRATORS_ACL },
				{ "sample", WEBM_DEVELOPERS_ACL },
				{ "tutorial", WEBM_DEVELOPERS_ACL },
				{ "win32", INTERNAL_ACL },
				{ "win32.COM", WEBM_DEVELOPERS_ACL },
				{ "win32.ntlm", WEBM_ADMINISTRATORS_ACL },
				{ "wm.xslt", WEBM_ADMINISTRATORS_ACL },
				{ "wm.xslt.File:read", "Developers" },
				{ "wm.xslt.File:save", "Developers" },
				{ "wm.xslt.Service:create", "Developers" },
				{ "wm.server.soap:envelope", ANONYMOUS },
				{ "wm.server.soap:rpc", ANONYMOUS },
				{ "wm.server.soap:list", WEBM_DEVELOPERS_ACL },
				{ "wm.administrator.admin", WEBM_CENTRALADMINISTRATORS_ACL },				
				{ "wm.administrator.user", WEBM_CENTRALUSERS_ACL }, 				
				{ "wm.administrator.repo", INTERNAL_ACL }, { "wm.administrator.docTypes", INTERNAL_ACL }, { "wm.administrator.util", INTERNAL_ACL },
				{ "wm.administrator.admin:initialize", INTERNAL_ACL },
				{ "wm.administrator.admin:removeUser", WEBM_ADMINISTRATORS_ACL },
				{ "wm.administrator.admin:removeUsers", WEBM_ADMINISTRATORS_ACL },
				{ "wm.administrator.admin:addAllUsers", WEBM_ADMINISTRATORS_ACL },
				{ "wm.administrator.util:getCurrentUser", WEBM_CENTRALUSERS_ACL }, 				
				
				{ "wm.administratorResource.admin", WEBM_CENTRALADMINISTRATORS_ACL },
				{ "wm.administratorResource.user", WEBM_CENTRALUSERS_ACL },
				{ "wm.administratorResource.docTypes", INTERNAL_ACL },
				{ "wm.administratorResource.admin:initialize", INTERNAL_ACL },
				
				
				
				{ "wm.art", WEBM_DEVELOPERS_ACL },
				{ "wm.art.adapter", INTERNAL_ACL },
				{ "wm.art.error", INTERNAL_ACL },
				{ "wm.Mainframe", WEBM_DEVELOPERS_ACL },
				{ "MainframeSampleServices", WEBM_DEVELOPERS_ACL },
				{ "wm.prt", WEBM_DEVELOPERS_ACL },
				{ "pub.prt", INTERNAL_ACL },
				{ "omi", WEBM_ADMINISTRATORS_ACL },
				{ "wm.ism", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.VCS:isEnabled", WEBM_DEVELOPERS_ACL },
				{ "wm.tomcat", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.deployer.spi", WEBM_ADMINISTRATORS_ACL },
				{ "pub.cache.admin", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.ehcache.admin", WEBM_ADMINISTRATORS_ACL },				
				{ "wm.server.csrfguard:getCSRFSecretToken", ANONYMOUS },
				{ "wm.server.csrfguard:isCSRFGuardEnabled", ANONYMOUS },
				{ "wm.server.sftpclient", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server:ntlmclient", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.globalvariables", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.integrationlive.admin", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.integrationlive.tenants", WEBM_ADMINISTRATORS_ACL }				
		};
		// The merged map is written back at once, so defaults missing from the file reach disk on
		// every load.
		Values vals = loadGenericAclMap(file, defaults);
		aclMap = ValuesUtil.getHashMap(vals);
		return saveAclMap(file);
	}

	/**
	 * Under ILive, entries whose ACL is on the ILive list are filtered out of what is written, and
	 * the in-memory map keeps them. Errors are logged and rethrown.
	 */
	public static boolean saveAclMap(File file) throws IOException {
		try {
			XMLCoder coder = new XMLCoder(true);
			Values vals = ValuesUtil.getValues(aclMap);
			Values valsToSave = vals; 
			
			if (Server.inILive()) {
				// Remove the ILive specific ACLs before saving them to the file system
				valsToSave = removeILiveACLs(vals);
			}
			
			coder.writeToFile(file, valsToSave);
		} catch (IOException e) {
			Object[] o = { e.toString(), file.toString() };
			JournalLogger.logDebug(17, 14, o);
			throw e;
		}
		return true;
	}

	/**
	 * Browse defaults open pub to Developers but restrict many pub subfolders and single services
	 * to WmPrivate; the merge-then-save steps match loadAclMap.
	 */
	public static boolean loadBrowseAcl(File file) throws IOException {
		String defaults[][] = {
				{ "pub", WEBM_DEVELOPERS_ACL },
				{ "pub.cluster", WEBM_INTERNALDEV_ACL },
				{ "pub.date:currentDate", WEBM_INTERNALDEV_ACL },
				{ "pub.list:appendToRecordList", WEBM_INTERNALDEV_ACL },
				{ "pub.list:appendToRecordListItem", WEBM_INTERNALDEV_ACL },
				{ "pub.list:copyListItem", WEBM_INTERNALDEV_ACL },
				{ "pub.list:getListItem", WEBM_INTERNALDEV_ACL },
				{ "pub.list:getRecordListItem", WEBM_INTERNALDEV_ACL },
				{ "pub.list:getStringListItem", WEBM_INTERNALDEV_ACL },
				{ "pub.list:setListItem", WEBM_INTERNALDEV_ACL },
				{ "pub.list:setRecordListItem", WEBM_INTERNALDEV_ACL },
				{ "pub.list:setStringListItem", WEBM_INTERNALDEV_ACL },
				{ "pub.list:stringListToRecordList", WEBM_INTERNALDEV_ACL },
				{ "pub.record", WEBM_INTERNALDEV_ACL },
				{ "pub.table", WEBM_INTERNALDEV_ACL },
				{ "pub.web", WEBM_INTERNALDEV_ACL },
				{ "pub.smime:getContentType", WEBM_INTERNALDEV_ACL },
				{ "pub.smime:createSignedData", WEBM_INTERNALDEV_ACL },
				{ "pub.smime:createSignedAndEncryptedData", WEBM_INTERNALDEV_ACL },
				{ "pub.smime:processEncryptedData", WEBM_INTERNALDEV_ACL },
				{ "pub.security:setKeyAndChain", WEBM_INTERNALDEV_ACL },
				{ "pub.security.pkcs7:sign", WEBM_INTERNALDEV_ACL },
				{ "pub.storage:startup", WEBM_INTERNALDEV_ACL },
				{
						"pub.storage:shutdown",
						WEBM_INTERNALDEV_ACL },
				{ "pub.sync:shutdown", WEBM_INTERNALDEV_ACL },
				{ "pub.client.sftp:shutdown", WEBM_INTERNALDEV_ACL },

				{ "sample", WEBM_DEVELOPERS_ACL },
				{ "tutorial", WEBM_DEVELOPERS_ACL },
				{ "win32", WEBM_DEVELOPERS_ACL },
				{ "wm.PartnerMgr", WEBM_DEVELOPERS_ACL },
				{ "wm.server", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.outboundPasswords", WEBM_INTERNALDEV_ACL },
				{ "wm.dev", WEBM_ADMINISTRATORS_ACL },
				{ "wm.broker", WEBM_ADMINISTRATORS_ACL },
				{ "wm.xslt", WEBM_ADMINISTRATORS_ACL },
				{ "pub.event.audit", WEBM_INTERNALDEV_ACL },
				{ "pub.event.exception", WEBM_INTERNALDEV_ACL },
				{ "pub.event.sessionEnd", WEBM_INTERNALDEV_ACL },
				{ "pub.event.sessionExpire", WEBM_INTERNALDEV_ACL },
				{ "pub.event.sessionStart", WEBM_INTERNALDEV_ACL },
				{ "pub.event.stats", WEBM_INTERNALDEV_ACL }, 
				{ "wm.administrator", WEBM_ADMINISTRATORS_ACL },
				{ "wm.administratorResource", WEBM_ADMINISTRATORS_ACL },
				
				{ "wm.art", WEBM_ADMINISTRATORS_ACL },
				{ "wm.Mainframe", WEBM_DEVELOPERS_ACL },
				{ "MainframeSampleServices", WEBM_DEVELOPERS_ACL },
				{ "pub.security.reverseInvoke", WEBM_INTERNALDEV_ACL },
				{ "wm.prt", WEBM_ADMINISTRATORS_ACL },
				{ "pub.prt", WEBM_DEVELOPERS_ACL },
				{ "pub.uddi", WEBM_DEVELOPERS_ACL },
				{ "pub.uddi.client.util", WEBM_INTERNALDEV_ACL },
				{ "pub.publish:syncToBroker", WEBM_INTERNALDEV_ACL },
				{ "omi", WEBM_ADMINISTRATORS_ACL },
				{ "wm.ism", WEBM_ADMINISTRATORS_ACL },
				{ "pub.soap.handler:addHeaderElement", WEBM_INTERNALDEV_ACL },
				{ "pub.soap.handler:getHeaderElement", WEBM_INTERNALDEV_ACL },
				{ "pub.soap.handler:removeHeaderElement", WEBM_INTERNALDEV_ACL },
				{ "pub.soap.handler:registerConsumer", WEBM_INTERNALDEV_ACL },
				{ "pub.soap.handler:registerProvider", WEBM_INTERNALDEV_ACL },
				{ "pub.soap.processor", WEBM_INTERNALDEV_ACL },
				{ "pub.client:soapRPC", WEBM_INTERNALDEV_ACL },
				{ "pub.client:soapHTTP", WEBM_INTERNALDEV_ACL },
				{ "pub.string:documentArrayToStringTable", WEBM_INTERNALDEV_ACL },
				{ "pub.string:stringTableToDocumentArray", WEBM_INTERNALDEV_ACL },
				{ "pub.utils:toObjectArray", WEBM_INTERNALDEV_ACL },
				{ "wm.server.deployer:export", WEBM_ADMINISTRATORS_ACL },
				{ "pub.cache.admin", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.ehcache.admin", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.csrfguard", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.sftpclient", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server:ntlmclient", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.globalvariables", WEBM_ADMINISTRATORS_ACL },
				{ "pub.event.eda:send", WEBM_INTERNALDEV_ACL }
		};
		aclBrowse = loadGenericAclMap(file, defaults);
		return saveBrowseAcl(file);
	}

	/**
	 * Same filtering and error handling as saveAclMap, but with the no-argument XMLCoder.
	 */
	public static boolean saveBrowseAcl(File file) throws IOException {
		try {
			XMLCoder coder = new XMLCoder();
			Values valsToSave = aclBrowse;
			if (Server.inILive()) {
				valsToSave = removeILiveACLs(aclBrowse);
			}
			
			coder.writeToFile(file, valsToSave);
		} catch (IOException e) {
			Object[] o = { e.toString(), file.toString() };
			JournalLogger.logDebug(17, 14, o);
			throw e;
		}
		return true;
	}

	/**
	 * Resolves the browse ACL. Services use their own setting. Folders use their entry or else
	 * BaseService.getBrowseInhAcl. Other nodes use their entry or else the nearest enclosing
	 * folder's entry. Anything still unset gets defaultSystemACL, marked inherited. Fills
	 * browseaclgroup and inhbrowseAcl in result; an unknown node gives null.
	 */
	public static String getBrowseAclGroup(String name, Values result) {
		NSNode node = Namespace.current().getNode(name);
		if (node == null) {
			return null;
		}
		boolean inh = false;

		String aclGrp = null;
		if (node instanceof BaseService) {
			aclGrp = ((BaseService) node).getBrowseAclGroup();
			inh = ((BaseService) node).isBrowseInhAcl();
		} else if (node instanceof Interface) {
			aclGrp = getBrowseAuthAclGroup(name);
			if (aclGrp == null) {
				aclGrp = BaseService.getBrowseInhAcl(node);
				if (aclGrp != null && aclGrp.length() > 0) {
					inh = true;
				}
			}
		} else {
			Values res = getBrowseAuthAclGroup(node);
			aclGrp = res.getString("browseaclgroup");
			inh = ((Boolean) res.get("inhbrowseAcl")).booleanValue();
		}
		if (aclGrp == null) {
			aclGrp = defaultSystemACL;
			inh = true;
		}
		if (result != null) {
			result.put("browseaclgroup", aclGrp);
			result.put("inhbrowseAcl", new Boolean(inh));
		}
		return aclGrp;
	}

	public static String getBrowseAuthAclGroup(String name) {
		if (name == null || aclBrowse == null) {
			return null;
		}
		return (String) aclBrowse.get(name);
	}

	public static Map<String, String> getBrowseAuthAclGroupInh(String name) {
		return getAclGroupInh(name, ACL_BROWSE);
	}

	/**
	 * Looks upward from the node: each pass checks the folder that getInterfaceName gives for the
	 * current node in the selected browse, read or write map, then moves to the node named by
	 * getParent. Stops at the first entry found, or returns null when there is no enclosing folder
	 * or parent left.
	 */
	private static String getAclGroup(int aclType, NSNode node) {

		String aclGrp = null;
		NSNode ifc = node;

		NSName parentName;
		while (ifc != null) {
			Name parent = ifc.getNSName().getInterfaceName();
			if (parent == null) {
				break;
			}
			String folder = parent.toString();

			switch (aclType) {
			case ACL_WRITE: {
				aclGrp = getWriteAuthAclGroup(folder);
				break;
			}
			case ACL_READ: {
				aclGrp = getReadAuthAclGroup(folder);
				break;
			}
			case ACL_BROWSE: {
				aclGrp = getBrowseAuthAclGroup(folder);
				break;
			}
			}

			if (aclGrp != null) {
				break;
			}

			parentName = ifc.getNSName().getParent();
			if (parentName == null) {
				break;
			}
			ifc = Namespace.current().getNode(parentName);
		}
		return aclGrp;
	}

	/**
	 * The node's own entry wins with inh false; otherwise the nearest folder entry from
	 * getAclGroup is used with inh true. A null ACL with inh false means nothing matched.
	 */
	private static Values getBrowseAuthAclGroup(NSNode node) {
		boolean inh = false;
		String aclGrp = getBrowseAuthAclGroup(node.getNSName().toString());
		if (aclGrp == null) {
			aclGrp = getAclGroup(ACL_BROWSE, node);
			if (aclGrp != null) {
				inh = true;
			}
		}
		Object[][] o = { { "browseaclgroup", aclGrp },
				{ "inhbrowseAcl", new Boolean(inh) } };
		return new Values(o);
	}

	public static String getBrowseAclGroup(String name) {
		return getBrowseAclGroup(name, null);
	}

	/**
	 * Same contract as setAclGroup for the browse map: a null ACL removes the entry, BaseService
	 * is updated, and nothing is saved.
	 */
	public static String setBrowseAclGroup(String name, String aclgroup) {
		if (name == null || aclBrowse == null) {
			return null;
		}

		if (aclgroup == null) {
			aclBrowse.remove(name);
		} else {
			aclBrowse.put(name, aclgroup);
		}

		BaseService.setBrowseAclGroup(name, aclgroup, false);
		return aclgroup;
	}

	/**
	 * Unlike the read and write checks, an ACL also counts as in use here when any package
	 * manifest names it as its browse ACL.
	 */
	public static boolean aclBrowseInUse(String aclGroup) {
		if (aclGroup == null) {
			return false;
		}
		IDataCursor ic = aclBrowse.getCursor();
		while (ic.next()) {
			Object mapacl = ic.getValue();
			if (aclGroup.equals(mapacl)) {
				ic.destroy();
				return true;
			}
		}
		ic.destroy();
		// Package manifests are read only after the map search finds nothing.
		Package[] pkgList = PackageManager.getAllPackages();
		Package currentPackage = null;
		for (int i = 0; i < pkgList.length; i++) {
			currentPackage = pkgList[i];
			if (aclGroup.equals(currentPackage.getManifest().getBrowseAcl())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears every browse entry naming the ACL and rewrites the browse file after each match;
	 * package manifests that name it stay as they are.
	 */
	public static void deleteBrowseAclFromMap(String aclGroup)
			throws IOException {
		if (aclGroup == null) {
			return;
		}
		IDataCursor ic = aclBrowse.getCursor();
		while (ic.next()) {
			Object mapacl = ic.getValue();
			if (aclGroup.equals(mapacl)) {
				String name = ic.getKey();
				if (name != null) {
					setBrowseAclGroup(name, null);
				}
				saveBrowseAcl(new File(Server.getConfDir(), ACLBROWSE_FILE));
			}
		}
		ic.destroy();
	}

	/**
	 * Read defaults open pub to Developers but restrict most pub subfolders to WmPrivate; the
	 * merge-then-save steps match the other maps.
	 */
	public static boolean loadReadAcl(File file) throws IOException {
		String defaults[][] = {
				{ "pub", WEBM_DEVELOPERS_ACL },
				{ "pub.broker", WEBM_INTERNALDEV_ACL },
				{ "pub.client", WEBM_INTERNALDEV_ACL },
				{ "pub.cluster", WEBM_INTERNALDEV_ACL },
				{ "pub.date", WEBM_INTERNALDEV_ACL },
				{ "pub.db", WEBM_INTERNALDEV_ACL },
				{ "pub.document", WEBM_INTERNALDEV_ACL },
				{ "pub.event", WEBM_INTERNALDEV_ACL },
				{ "pub.file", WEBM_INTERNALDEV_ACL },
				{ "pub.flow", WEBM_INTERNALDEV_ACL },
				{ "pub.io", WEBM_INTERNALDEV_ACL },
				{ "pub.list", WEBM_INTERNALDEV_ACL },
				{ "pub.math", WEBM_INTERNALDEV_ACL },
				{ "pub.mime", WEBM_INTERNALDEV_ACL },
				{ "pub.list", WEBM_INTERNALDEV_ACL },
				{ "pub.packages", WEBM_INTERNALDEV_ACL },
				{ "pub.publish", WEBM_INTERNALDEV_ACL },
				{ "pub.record", WEBM_INTERNALDEV_ACL },
				{ "pub.hashtable", WEBM_INTERNALDEV_ACL },
				{ "pub.remote", WEBM_INTERNALDEV_ACL },
				{ "pub.replicator", WEBM_INTERNALDEV_ACL },
				{ "pub.report", WEBM_INTERNALDEV_ACL },
				{ "pub.scheduler", WEBM_INTERNALDEV_ACL },
				{ "pub.schema", WEBM_INTERNALDEV_ACL },
				{ "pub.security", WEBM_INTERNALDEV_ACL },
				{ "pub.smime", WEBM_INTERNALDEV_ACL },
				{ "pub.soap", WEBM_INTERNALDEV_ACL },
				{ "pub.storage", WEBM_INTERNALDEV_ACL },
				{ "pub.string", WEBM_INTERNALDEV_ACL },
				{ "pub.sync", WEBM_INTERNALDEV_ACL },
				{ "pub.synchronization",
						WEBM_INTERNALDEV_ACL },
				{ "pub.table", WEBM_INTERNALDEV_ACL },
				{ "pub.universalName", WEBM_INTERNALDEV_ACL },

				{ "pub.web", WEBM_INTERNALDEV_ACL },
				{ "pub.xml", WEBM_INTERNALDEV_ACL },
				{ "pub.xslt", WEBM_INTERNALDEV_ACL },
				{ "sample", WEBM_DEVELOPERS_ACL },
				{ "tutorial", WEBM_DEVELOPERS_ACL },
				{ "win32", WEBM_INTERNALDEV_ACL },
				{ "wm.dev", WEBM_INTERNALDEV_ACL },
				{ "wm.PartnerMgr", WEBM_WMPARTNERS_ACL },
				{ "wm.PartnerMgr.gateway", WEBM_INTERNALDEV_ACL },
				{ "wm.PartnerMgr.xtn", WEBM_INTERNALDEV_ACL },
				{ "wm.server", WEBM_INTERNALDEV_ACL },
				{ "wm.broker", WEBM_INTERNALDEV_ACL },
				{ "wm.xslt", WEBM_INTERNALDEV_ACL },
				{ "wm.administrator", WEBM_INTERNALDEV_ACL }, 
				{ "wm.administratorResource", WEBM_INTERNALDEV_ACL }, 
				{ "pub.art", WEBM_INTERNALDEV_ACL },
				{ "wm.art", WEBM_INTERNALDEV_ACL },
				{ "wm.Mainframe", WEBM_DEVELOPERS_ACL },
				{ "MainframeSampleServices", WEBM_DEVELOPERS_ACL },
				{ "wm.prt", WEBM_INTERNALDEV_ACL },
				{ "pub.prt", WEBM_INTERNALDEV_ACL },
				{ "pub.uddi", WEBM_INTERNALDEV_ACL },
				{ "omi", WEBM_INTERNALDEV_ACL },
				{ "wm.ism", WEBM_INTERNALDEV_ACL },
				{ "wm.server.deployer.spi", WEBM_ADMINISTRATORS_ACL },
				{ "pub.cache.admin", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.ehcache.admin", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.csrfguard", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.sftpclient", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server:ntlmclient", WEBM_ADMINISTRATORS_ACL },
				{ "wm.server.globalvariables", WEBM_ADMINISTRATORS_ACL }
		};
		aclRead = loadGenericAclMap(file, defaults);
		return saveReadAcl(file);
	}

	public static boolean saveReadAcl(File file) throws IOException {
		try {
			XMLCoder coder = new XMLCoder();
			Values valsToSave = aclRead;
			if (Server.inILive()) {
				valsToSave = removeILiveACLs(aclRead);
			}
			
			coder.writeToFile(file, valsToSave);
		} catch (IOException e) {
			Object[] o = { e.toString(), file.toString() };
			JournalLogger.logDebug(17, 14, o);
			throw e;
		}
		return true;
	}

	/**
	 * Chooses by node type object. Spec services and records are readable by Anonymous and never
	 * inherit. A WSDL descriptor with no own entry is Anonymous too. One with an entry resolves it
	 * again through getReadAuthAclGroup(NSNode), which returns that same entry. Other services use
	 * their own read settings, folders their entry or BaseService.getReadInhAcl, anything else the
	 * nearest folder entry.
	 */
	public static String getReadAclGroup(String name, Values result) {
		NSNode node = Namespace.current().getNode(name);
		if (node == null) {
			return null;
		}

		NSType nodeType = node.getNodeTypeObj();
		boolean inh = false;
		String aclGrp = null;

		if (nodeType.equals(NSService.TYPE)) {
			// The cast expects every node of service type to be a BaseService.
			BaseService srv = (BaseService) node;
			NSServiceType stype = srv.getServiceType();
			if (stype.isSpecService()) {
				aclGrp = "Anonymous";
				inh = false;
			} else {
				aclGrp = srv.getReadAclGroup();
				inh = srv.isReadInhAcl();
			}
		}

		else if (nodeType.equals(NSInterface.TYPE)) {
			aclGrp = getReadAuthAclGroup(name);
			if (aclGrp == null) {
				aclGrp = BaseService.getReadInhAcl(node);
				if (aclGrp != null && aclGrp.length() > 0) {
					inh = true;
				}
			}
		} else if (nodeType.equals(NSRecord.TYPE)) {
			aclGrp = "Anonymous";
			inh = false;
		} else if (nodeType.equals(NSWSDescriptor.TYPE)) {
			aclGrp = getReadAuthAclGroup(node.getNSName().toString());
			if (aclGrp == null) {
				aclGrp = "Anonymous";
				inh = false;
			} else {
				Values res = getReadAuthAclGroup(node);
				aclGrp = res.getString("readaclgroup");
				inh = res.getBoolean("inhreadAcl");
			}
		} else {
			Values res = getReadAuthAclGroup(node);
			aclGrp = res.getString("readaclgroup");
			inh = res.getBoolean("inhreadAcl");
		}
		if (aclGrp == null) {
			aclGrp = defaultSystemACL;
			inh = true;
		}
		if (result != null) {
			result.put("readaclgroup", aclGrp);
			result.put("inhreadAcl", new Boolean(inh));
		}
		return aclGrp;
	}

	private static Values getReadAuthAclGroup(NSNode node) {
		boolean inh = false;
		String aclGrp = getReadAuthAclGroup(node.getNSName().toString());
		if (aclGrp == null) {
			aclGrp = getAclGroup(ACL_READ, node);
			if (aclGrp != null) {
				inh = true;
			}
		}
		Object[][] o = { { "readaclgroup", aclGrp },
				{ "inhreadAcl", new Boolean(inh) } };
		return new Values(o);
	}

	public static String getReadAuthAclGroup(String name) {
		if (name == null || aclRead == null) {
			return null;
		}
		return (String) aclRead.get(name);
	}

	public static Map<String, String> getReadAuthAclGroupInh(String name) {
		return getAclGroupInh(name, ACL_READ);
	}

	public static String getReadAclGroup(String name) {
		return getReadAclGroup(name, null);
	}

	public static String setReadAclGroup(String name, String aclgroup) {
		if (name == null || aclRead == null) {
			return null;
		}
		if (aclgroup == null) {
			aclRead.remove(name);
		} else {
			aclRead.put(name, aclgroup);
		}
		BaseService.setReadAclGroup(name, aclgroup, false);
		return aclgroup;
	}

	public static boolean aclReadInUse(String aclGroup) {
		if (aclGroup == null) {
			return false;
		}
		IDataCursor ic = aclRead.getCursor();
		while (ic.next()) {
			Object mapacl = ic.getValue();
			if (aclGroup.equals(mapacl)) {
				ic.destroy();
				return true;
			}
		}
		ic.destroy();
		return false;
	}

	/**
	 * Finds a package that uses the ACL. It takes the first node mapped to the ACL in the execute
	 * map and returns that node's package. Failing that, it tries the browse, read and write maps
	 * in that order. Only the first matching entry of each map is looked at, so if that node no
	 * longer exists the search moves on to the next map. Returns null if none resolves.
	 */
	public static String getAclInUsePackage(String aclGroup) {
		if (aclGroup == null) {
			return null;
		}

		String assetName = null;

		IDataCursor ic = ValuesUtil.getValues(aclMap).getCursor();
		while (ic.next()) {
			Object mapacl = ic.getValue();
			if (aclGroup.equals(mapacl)) {
				assetName = ic.getKey();
				break;
			}
		}
		ic.destroy();

		// Check for Acl in aclMap
		NSNode node;
		String pkg = null;
		if (assetName != null) {
			node = Namespace.current().getNode(assetName);
			if (node != null) {
				pkg = getPackageFromNode(node);
			}
		}

		if (pkg == null) {
			pkg = getPackageFromAclValues(aclBrowse, aclGroup);
		}

		if (pkg == null) {
			pkg = getPackageFromAclValues(aclRead, aclGroup);
		}

		if (pkg == null) {
			pkg = getPackageFromAclValues(aclWrite, aclGroup);
		}

		return pkg;
	}

	/**
	 * Uses the node's own package when it has one; otherwise it asks PackageManager which loaded
	 * package holds the node, in getAllPackages order. Returns null if none does.
	 */
	private static String getPackageFromNode(NSNode node) {
		if (node == null)
			return null;

		if (node.getPackage() != null)
			return node.getPackage().getName();
		else {
			Package pkg, allPackages[];
			allPackages = PackageManager.getAllPackages();
			for (int k = 0; k < allPackages.length; k++) {
				pkg = allPackages[k];
				if (PackageManager.isPkgNode(node, pkg)) {
					return pkg.getName();
				}
			}
		}
		return null;
	}

	private static String getPackageFromAclValues(Values aclmap, String aclGroup) {

		if (aclGroup == null) {
			return null;
		}

		IDataCursor ic = aclmap.getCursor();
		String assetName = null;

		while (ic.next()) {
			Object mapacl = ic.getValue();
			if (aclGroup.equals(mapacl)) {
				assetName = ic.getKey();
				break;
			}
		}

		NSNode node;
		String pkg = null;
		if (assetName != null) {
			node = Namespace.current().getNode(assetName);
			if (node != null) {
				pkg = getPackageFromNode(node);
			}
		}

		return pkg;
	}

	/**
	 * Clears each read entry naming the ACL and rewrites the read file after each cleared entry.
	 */
	public static void deleteReadAclFromMap(String aclGroup) throws IOException {
		if (aclGroup == null) {
			return;
		}
		IDataCursor ic = aclRead.getCursor();
		while (ic.next()) {
			Object mapacl = ic.getValue();
			if (aclGroup.equals(mapacl)) {
				String name = ic.getKey();
				if (name != null) {
					setReadAclGroup(name, null);
					saveReadAcl(new File(Server.getConfDir(), ACLREAD_FILE));
				}
			}
		}
		ic.destroy();
	}

	/**
	 * Write defaults follow the read defaults, except that wm.administrator needs Administrators
	 * here and pub.cache is restricted too.
	 */
	public static boolean loadWriteAcl(File file) throws IOException {
		String defaults[][] = {
				{ "pub", WEBM_DEVELOPERS_ACL },
				{ "pub.broker", WEBM_INTERNALDEV_ACL },
				{ "pub.cache", WEBM_INTERNALDEV_ACL },
				{ "pub.client", WEBM_INTERNALDEV_ACL },
				{ "pub.cluster", WEBM_INTERNALDEV_ACL },
				{ "pub.date", WEBM_INTERNALDEV_ACL },
				{ "pub.db", WEBM_INTERNALDEV_ACL },
				{ "pub.document", WEBM_INTERNALDEV_ACL },
				{ "pub.event", WEBM_INTERNALDEV_ACL },
				{ "pub.file", WEBM_INTERNALDEV_ACL },
				{ "pub.flow", WEBM_INTERNALDEV_ACL },
				{ "pub.io", WEBM_INTERNALDEV_ACL },
				{ "pub.list", WEBM_INTERNALDEV_ACL },
				{ "pub.math", WEBM_INTERNALDEV_ACL },
				{ "pub.mime", WEBM_INTERNALDEV_ACL },
				{ "pub.packages", WEBM_INTERNALDEV_ACL },
				{ "pub.publish", WEBM_INTERNALDEV_ACL },
				{ "pub.record", WEBM_INTERNALDEV_ACL },
				{ "pub.hashtable", WEBM_INTERNALDEV_ACL },
				{ "pub.remote", WEBM_INTERNALDEV_ACL },
				{ "pub.replicator", WEBM_INTERNALDEV_ACL },
				{ "pub.report", WEBM_INTERNALDEV_ACL },
				{ "pub.scheduler", WEBM_INTERNALDEV_ACL },
				{ "pub.schema", WEBM_INTERNALDEV_ACL },
				{ "pub.security", WEBM_INTERNALDEV_ACL },
				{ "pub.smime", WEBM_INTERNALDEV_ACL },
				{ "pub.soap", WEBM_INTERNALDEV_ACL },
				{ "pub.storage", WEBM_INTERNALDEV_ACL },
				{ "pub.string", WEBM_INTERNALDEV_ACL },
				{ "pub.sync", WEBM_INTERNALDEV_ACL },
				{ "pub.synchronization",
						WEBM_INTERNALDEV_ACL },
				{ "pub.table", WEBM_INTERNALDEV_ACL },
				{ "pub.universalName", WEBM_INTERNALDEV_ACL },
				{ "pub.web", WEBM_INTERNALDEV_ACL },
				{ "pub.xml", WEBM_INTERNALDEV_ACL },
				{ "pub.xslt", WEBM_INTERNALDEV_ACL },
				{ "sample", WEBM_DEVELOPERS_ACL },
				{ "tutorial", WEBM_DEVELOPERS_ACL },
				{ "win32", WEBM_INTERNALDEV_ACL },
				{ "wm.PartnerMgr", WEBM_WMPARTNERS_ACL },
				{ "wm.PartnerMgr.gateway", WEBM_INTERNALDEV_ACL },
				{ "wm.PartnerMgr.xtn", WEBM_INTERNALDEV_ACL },
				{ "wm.server", WEBM_INTERNALDEV_ACL },
				{ "wm.dev", WEBM_INTERNALDEV_ACL },
				{ "wm.broker", WEBM_INTERNALDEV_ACL },
				{ "wm.xslt", WEBM_INTERNALDEV_ACL },
				{ "wm.administrator", WEBM_ADMINISTRATORS_ACL }, 
				{ "wm.administratorResource", WEBM_INTERNALDEV_ACL }, 
				{ "pub.art", WEBM_INTERNALDEV_ACL },
				{ "wm.art", WEBM_INTERNALDEV_ACL },
				{ "wm.Mainframe", WEBM_DEVELOPERS_ACL },
				{ "MainframeSampleServices", WEBM_DEVELOPERS_ACL },
				{ "wm.prt", WEBM_INTERNALDEV_ACL },
				{ "pub.prt", WEBM_INTERNALDEV_ACL },
				{ "pub.uddi", WEBM_INTERNALDEV_ACL },
				{ "omi", WEBM_INTERNALDEV_ACL },
				{ "wm.ism", WEBM_INTERNALDEV_ACL },
				{ "wm.server.deployer.spi", WEBM_ADMINISTRATORS_ACL }
		};
		aclWrite = loadGenericAclMap(file, defaults);
		return saveWriteAcl(file);
	}

	public static boolean saveWriteAcl(File file) throws IOException {
		try {
			XMLCoder coder = new XMLCoder();
			Values valsToSave = aclWrite;
			if (Server.inILive()) {
				valsToSave = removeILiveACLs(aclWrite);
			}
			coder.writeToFile(file, valsToSave);
		} catch (IOException e) {
			Object[] o = { e.toString(), file.toString() };
			JournalLogger.logDebug(17, 14, o);
			throw e;
		}
		return true;
	}

	/**
	 * Resolves the write ACL the same way getWriteAclGroup's browse counterpart does: the
	 * service's own setting, a folder's entry or BaseService.getWriteInhAcl, or for other nodes
	 * the nearest folder entry, with defaultSystemACL marked inherited as the last fallback. Fills
	 * writeaclgroup and inhwriteAcl in result.
	 */
	public static String getWriteAclGroup(String name, Values result) {
		NSNode node = Namespace.current().getNode(name);
		if (node == null) {
			return null;
		}
		boolean inh = false;

		String aclGrp = null;
		if (node instanceof BaseService) {
			aclGrp = ((BaseService) node).getWriteAclGroup();
			inh = ((BaseService) node).isWriteInhAcl();
		}

		else if (node instanceof Interface) {
			aclGrp = getWriteAuthAclGroup(name);
			if (aclGrp == null) {
				aclGrp = BaseService.getWriteInhAcl(node);
				if (aclGrp != null && aclGrp.length() > 0) {
					inh = true;
				}
			}
		} else {
			Values res = getWriteAuthAclGroup(node);
			aclGrp = res.getString("writeaclgroup");
			inh = ((Boolean) res.get("inhwriteAcl")).booleanValue();
		}
		if (aclGrp == null) {
			aclGrp = defaultSystemACL;
			inh = true;
		}
		if (result != null) {
			result.put("writeaclgroup", aclGrp);
			result.put("inhwriteAcl", new Boolean(inh));
		}
		return aclGrp;
	}

	private static Values getWriteAuthAclGroup(NSNode node) {
		boolean inh = false;
		String aclGrp = getWriteAuthAclGroup(node.getNSName().toString());
		if (aclGrp == null) {
			aclGrp = getAclGroup(ACL_WRITE, node);
			if (aclGrp != null) {
				inh = true;
			}
		}
		Object[][] o = { { "writeaclgroup", aclGrp },
				{ "inhwriteAcl", new Boolean(inh) } };
		return new Values(o);
	}

	public static String getWriteAuthAclGroup(String name) {
		if (name == null || aclWrite == null) {
			return null;
		}
		return (String) aclWrite.get(name);
	}

	public static Map<String, String> getWriteAuthAclGroupInh(String name) {
		return getAclGroupInh(name, ACL_WRITE);
	}

	public static String getWriteAclGroup(String name) {
		return getWriteAclGroup(name, null);
	}

	/**
	 * Same contract as setAclGroup for the write map: a null ACL removes the entry, BaseService is
	 * updated, and nothing is saved.
	 */
	public static String setWriteAclGroup(String name, String aclgroup) {
		if (name == null || aclWrite == null) {
			return null;
		}
		if (aclgroup == null) {
			aclWrite.remove(name);
		} else {
			aclWrite.put(name, aclgroup);
		}
		BaseService.setWriteAclGroup(name, aclgroup, false);
		return aclgroup;
	}

	public static boolean aclWriteInUse(String aclGroup) {
		if (aclGroup == null) {
			return false;
		}
		IDataCursor ic = aclWrite.getCursor();
		while (ic.next()) {
			Object mapacl = ic.getValue();
			if (aclGroup.equals(mapacl)) {
				ic.destroy();
				return true;
			}
		}
		ic.destroy();
		return false;
	}

	/**
	 * Uses the service's own execute ACL. A null service, or one that is not a BaseService, passes
	 * a null name, which allow resolves to the Default ACL.
	 */
	public static boolean permitInvoke(User user, NSService se) {
		String aclGroup = null;

		if (se != null && se instanceof BaseService) {
			aclGroup = ((BaseService) se).getAclGroup();
		}
		return allow(aclGroup, user);
	}

	/**
	 * Tenant check used by process under ILive. A package name that splits on underscores into
	 * exactly three parts carries a tenant id in its middle part. Example: package P_t42_X gives
	 * t42, so a non-administrator whose InvokeState tenant is t7 is refused. A name with two or
	 * four parts, or a null tenant on either side, is allowed.
	 */
	public static boolean accessTenantSpecificAsset(User user, NSService se) {

		boolean isILive = Server.inILive();

		// No tenant concept when not in ILive
		if (!isILive)
			return true;

		user = (user != null) ? user : UserManager
				.getUser("Default");

		// Administrator is allowed to access any tenant specific packages
		if (user.isAdministrator()) {
			return true;
		}

		String pkgName = getPackageFromNode(se);
		String tenantIdInPkg = null;

		// Check if current user is not administrator and trying to access
		// tenant-specific assets which belong to some other tenant
		String[] tokens = pkgName.split("[_]+");
		if (tokens.length == 3) {
			tenantIdInPkg = tokens[1];
		}

		String tenantId = InvokeState.getCurrentState().getTenantID();

		// Tenant ids are compared exactly, case included.
		boolean accessTenantAsset = (tenantIdInPkg == null)
				|| (tenantId == null)
				|| tenantIdInPkg.equals(tenantId);

		// A refusal is journaled with user, tenant and package; process turns the false result
		// into an AccessException.
		if (!accessTenantAsset) {
			Object[] args = { user.getSourceName(), tenantId, pkgName };
			JournalLogger.log(5, 7, 7, args);
		}

		return accessTenantAsset;
	}

	/**
	 * Checks the current user against the node's execute ACL only when check_internal_acls comes
	 * back true, and grants otherwise. Example: a folder with its own execute mapping reports
	 * false there, so it always passes this check.
	 */
	public static boolean executeAcl(String nodeName) {
		boolean ret = true;
		Values acls = new Values();
		String acl = getAclGroup(nodeName, acls);
		if (acls.getBoolean("check_internal_acls")) {
			ACLGroup executeAclGroup = getGroup(acl);
			InvokeState.getCurrentState();

			User user = InvokeState.getCurrentUser();
			ret = allow(executeAclGroup, user);
		}
		return ret;
	}

	/**
	 * For an unknown node the ACL name is null, which getGroup turns into the Default ACL.
	 */
	public static boolean browseAcl(String nodeName) {
		InvokeState.getCurrentState();

		User user = InvokeState.getCurrentUser();
		String bAcl = getBrowseAclGroup(nodeName);
		ACLGroup browseAclGroup = getGroup(bAcl);
		return allow(browseAclGroup, user);
	}

	/**
	 * Unknown packages are allowed; otherwise the manifest's browse ACL is tested, and a null name
	 * means Default.
	 */
	public static boolean browsePackageAcl(String packageName) {
		boolean ret = true;
		Package pkgobj = PackageManager.getPackage(packageName);

		if (pkgobj != null) {
			String aclname = pkgobj.getManifest().getBrowseAcl();
			ACLGroup browseAclGroup = getGroup(aclname);
			InvokeState.getCurrentState();

			User user = InvokeState.getCurrentUser();
			ret = allow(browseAclGroup, user);
		}

		return ret;
	}

	/**
	 * Same resolution as browseAcl but against the read ACL, so spec services and records resolve
	 * to Anonymous.
	 */
	public static boolean readAcl(String nodeName) {
		InvokeState.getCurrentState();

		User user = InvokeState.getCurrentUser();
		String bAcl = getReadAclGroup(nodeName);
		ACLGroup readAclGroup = getGroup(bAcl);
		return allow(readAclGroup, user);
	}

	public static boolean writeAcl(String nodeName) {
		InvokeState.getCurrentState();

		User user = InvokeState.getCurrentUser();
		String bAcl = getWriteAclGroup(nodeName);
		ACLGroup writeAclGroup = getGroup(bAcl);
		return allow(writeAclGroup, user);
	}

	/**
	 * Moves up the name until getWriteAclGroup returns non-null and tests write access there. That
	 * lookup returns null only for names with no namespace node, so the first existing name
	 * decides. Returns false once the parent chain runs out.
	 */
	public static boolean writeAclExtendedCheck(NSName ifcName) {

		if (ifcName == null)
			return false;

		if (ACLManager.getWriteAclGroup(ifcName.toString()) != null) {
			return ACLManager.writeAcl(ifcName.toString());
		}

		return writeAclExtendedCheck(ifcName.getParent());
	}

	/**
	 * Registering a name twice keeps one entry; callbacks run in Hashtable enumeration order, not
	 * registration order.
	 */
	public static void registerChangeCallback(String name) {
		changeCallbacks.put(name, NSName.create(name));
	}

	public static void unregisterChangeCallback(String name) {
		changeCallbacks.remove(name);
	}

	/**
	 * Calls each callback with an empty pipeline; a failing callback is logged and the rest still
	 * run.
	 */
	protected static void notifyChange() {
		Enumeration c = changeCallbacks.elements();
		while (c.hasMoreElements()) {
			NSName service = (NSName) c.nextElement();
			try {
				ServiceManager.invoke(service, IDataFactory.create(),
						false);
			} catch (Exception e) {
				Object[] o = { service.getValue(), e.toString() };
				JournalLogger.logDebug(21, 14, o);
			}
		}
	}

	/**
	 * Returns the nearest ancestor's execute-map entry, never the node's own, by recursing through
	 * parent nodes; null when no ancestor has one. Example: for a.b:svc with only a mapped, a.b
	 * misses and the recursion returns a's entry.
	 */
	public static String getInhAcl(NSNode node) {
		Namespace ns = Namespace.current();
		NSNode psn = ns.getParentNode(node);
		if (psn == null) {
			return null;
		}
		String inhAcl = getAuthAclGroup(psn.getNSName().toString());
		if (inhAcl == null) {
			inhAcl = getInhAcl(psn);
		}

		return inhAcl;
	}
}
