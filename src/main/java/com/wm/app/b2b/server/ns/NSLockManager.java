/*
 * Central static entry point for namespace node locking. A static initializer reads the
 * watt.server.ns.lockingMode property once and picks one LockManagerIf implementation, and the
 * thin static methods delegate to it. On top of that, lockNode and unLockNode check write ACLs
 * first. When the node is a Java service, they lock or unlock every Java service under the same
 * interface and package as one group, synchronizing on the interface NSName. getLockStatus and
 * getLockedNodesForUser sort lock records by their OWNER entry, compared with the invoking user,
 * and the owner "WM_NS_SYSTEM_USER" marks a system lock. Lock state lives in the chosen manager;
 * this class keeps only the mode and the manager reference.
 */
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.ns.resources.NSLockManagerBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSType;
import com.wm.util.Config;
import com.wm.util.LocalizedException;
import com.wm.util.Values;
import com.wm.util.sort.QuickSort;

import java.util.Hashtable;
import java.util.Vector;

/** 
 * This class provides the Locking mechanism for ServiceDev.
 */
public class NSLockManager {

    public static final String KEY_NS_LOCK_PROPERTY = "watt.server.ns.lockingMode";

    public static final String NO_LOCKING = "none";

    public static final String FULL_LOCKING = "full";

    public static final String SYSTEM_LOCKING = "system";
    
    public static final String VCS_LOCKING = "vcs";

    /**
     * Status codes returned by getLockStatus; lockNode compares them by intValue, not by
     * reference.
     */
    private static final Integer UNLOCKED = new Integer(2);

    private static final Integer USER_LOCKED = new Integer(3);

    private static final Integer OTHER_LOCKED = new Integer(4);
    
    private static final Integer SYSTEM_LOCKED = new Integer(5);

    /**
     * Every branch of the static initializer, including its catch, assigns a manager here, and
     * every static lock method below delegates to it.
     */
    private static LockManagerIf _lockManager = null;
    
    /**
     * Effective mode, which can differ from the configured property: "vcs" is reported as "full",
     * and an unrecognized value or a failed setup becomes "none".
     */
    private static String _lockingMode = FULL_LOCKING;
	/**
	 * True only when the property was "vcs"; getLockingMode then returns "full", so this flag is
	 * the only way to tell the two apart.
	 */
	private static boolean _isVCSLockingMode = false;
	
    static {
        // The comparisons below ignore case, so "FULL" and "full" select the same manager.
        _lockingMode = Config.getProperty(FULL_LOCKING, KEY_NS_LOCK_PROPERTY);
		try {
			// "vcs" is tested first and maps to a repository lock manager with system locking
			// switched off.
			if (VCS_LOCKING.equalsIgnoreCase(_lockingMode)) {	
				_lockingMode = FULL_LOCKING;
				_isVCSLockingMode = true;
				RepoLockManager rlm = new RepoLockManager();
				rlm.setSystemLockingEnabled(false);
				_lockManager = rlm;
			} else if (FULL_LOCKING.equalsIgnoreCase(_lockingMode)) {
                _lockManager = new RepoLockManager();
            } else if (SYSTEM_LOCKING.equalsIgnoreCase(_lockingMode)) {
                _lockManager = new SystemLockManager();
            } else if (NO_LOCKING.equalsIgnoreCase(_lockingMode)) {
                _lockManager = new DummyLockManager();
            } else {
                // Unknown mode: disable locking
                _lockManager = new DummyLockManager();
                _lockingMode = NO_LOCKING;
            }
        } catch (Exception e) {
            // Any exception while building a manager falls back to no locking instead of failing
            // class initialization; the message goes only to standard output.
            System.out.println("Exception while initializing the LockManager " + e);
            _lockingMode = NO_LOCKING;
            _lockManager = new DummyLockManager();
        }
    }

    public static String getLockingMode() {
        return _lockingMode;
    }
    
	public static boolean isVCSLockingMode() {
		return _isVCSLockingMode;
	}
    
    /**
     * Locks under an explicit owner and host; lockSiblingJavaSvcs uses this form with
     * "WM_NS_SYSTEM_USER" and the server name for system locks.
     */
    public static boolean lock(String name, String user, String host) {
        return _lockManager.lock(name, user, host);
    }

    /**
     * Takes no owner argument; lockNode and lockSiblingJavaSvcs use this form for user-initiated
     * locks.
     */
    public static boolean lock(String name) {
        return _lockManager.lock(name);
    }

    /**
     * Callers in this class treat a null result as "no lock on this node".
     */
    public static IData getLockDetails(String name) {
        return _lockManager.getLockDetails(name);
    }

    public static IData getAllLockDetails() {
        return _lockManager.getAllLockDetails();
    }

    public static boolean isLocked(String name) {
        return _lockManager.isLocked(name);
    }

    public static boolean unLock(String name) {
        return _lockManager.unLock(name);
    }

    public static boolean unLock(String name, String user, boolean isAdminUser) {
        return _lockManager.unLock(name, user, isAdminUser);
    }

    public static boolean systemUnLock(String name, boolean forceUnlock) {
        return _lockManager.systemUnLock(name, forceUnlock);
    }

    /**
     * Computes the status of a lock of a namespace node.
     * 
     * @param lockInfo  lock info of the node
     * 
     * @return lock status, one of UNLOCKED, SYSTEM_LOCKED, USER_LOCKED or OTHER_LOCKED
     */
    public static Integer getLockStatus(IData lockInfo){
        Integer returnCode = null;
        if(lockInfo == null){
            // Node is unlocked
            returnCode = UNLOCKED;
        } else{
            String currentOwner = null;
            IDataCursor cr = lockInfo.getCursor();
            // The OWNER entry alone decides the status, and the system owner is checked before the
            // current user. Example: OWNER "alice" while the thread runs as "alice" gives
            // USER_LOCKED, and as "bob" gives OTHER_LOCKED.
            if(cr.first("OWNER")){
                currentOwner = (String)cr.getValue();
            }
            cr.destroy();

            if(currentOwner.equals("WM_NS_SYSTEM_USER")){
                returnCode = SYSTEM_LOCKED;
            } else{
                InvokeState.getCurrentState();
                // The user comes from the invoking thread's state, so the same lock record yields
                // different statuses for different callers.
                User u = InvokeState.getCurrentUser();
                String user = u.getName();

                if (currentOwner.equals(user)) {
                    // User owns this node
                    returnCode = USER_LOCKED;
                } else {
                    // Someone else has locked this node
                    returnCode = OTHER_LOCKED;
                }
            }
        }
        return returnCode;
    }

    /**
     * Returns the full names of the Java services under interface ifcName that sit in nsSvc's
     * package. nsSvc itself is included when it is a child of that interface. Order follows
     * getNodesByType.
     */
    public static Vector getSiblingJavaServices(NSService nsSvc, NSName ifcName) {
        NSInterface parentNode = ((NSInterface) Namespace.current().getNode(ifcName));
        // Filters the interface's children by nsSvc's own node type, so only service nodes are
        // candidates.
        NSNode[] siblingSvcs = parentNode.getNodesByType(new NSType[]{nsSvc.getNodeTypeObj()});
        Vector siblingJSvcs = new Vector(siblingSvcs.length);

        String pkg = nsSvc.getPackage().getName();
        for (int i = 0; i < siblingSvcs.length; i++) {
            // A child whose cast, service type or package lookup throws is skipped silently, so
            // the vector can be shorter than the child count.
            try {
                 NSService sSvc = (NSService) siblingSvcs[i];
                 if (sSvc.getServiceType().isJavaService() && (pkg.equals(sSvc.getPackage().getName()))){
                    siblingJSvcs.addElement(siblingSvcs[i].getNSName().getFullName());
                 }
            } catch (Exception e) {
            }
        }
        return siblingJSvcs;

    }

    /**
     * All-or-nothing group lock. Siblings are locked in order, and on the first failure the ones
     * already locked are released and false is returned with diagnostics in returnData. Example:
     * with siblings [a, b, c], if b fails, a is unlocked, FAILED_SVC becomes b, OWNER comes from
     * b's lock if any, and c is never tried.
     */
    public static boolean lockSiblingJavaSvcs(NSService svc, NSName ifcName, Hashtable returnData, boolean systemLock) {

               Vector dependentNodes = getSiblingJavaServices(svc, ifcName);
            int siblingNo = dependentNodes.size();
            boolean acquiredLock = false;
            boolean canWrite = false;

            for (int i = 0; i < siblingNo; i++) {
                // The system path locks as "WM_NS_SYSTEM_USER" on this server with no ACL check;
                // canWrite keeps its initial false there.
                if (systemLock) {
                    acquiredLock = lock((String) dependentNodes.elementAt(i), "WM_NS_SYSTEM_USER", ServerAPI.getServerName());
                } else {
                    String nsn =  (String) dependentNodes.elementAt(i);
                    // The user path needs write ACL on each sibling, not just on the node that was
                    // asked for.
                    canWrite = ACLManager.writeAcl(nsn);
                    if (canWrite) {
                        acquiredLock = lock(nsn);
                    } else {
                        // If we cannot acquire a write lock for one service,
                        // the entire package cannot be locked by the caller.

                        for (int k = 0; k < i; k++) {
                            unLock((String) dependentNodes.elementAt(k));
                        }
                        acquiredLock = false;
                    }
                }

                // Releases siblings 0 to i-1, which this call locked, before reporting the
                // failure.
                if (!acquiredLock) {
                    for (int j = 0; j < i; j++) {
                        unLock((String) dependentNodes.elementAt(j));
                    }

                    // lockNode reads this flag to choose the no-write-privileges message over the
                    // unable-to-lock one.
                    if(!canWrite && returnData != null){
                        // We return this to the calling step.
                        returnData.put("canWrite", new Boolean(false));
                    }

                    // Populate this hashtable for the step.
                    // this data is used to throw a localized error message.
                    if(returnData != null){
                        returnData.put("FAILED_SVC",dependentNodes.elementAt(i));
                        // Reads the failing sibling's current lock so the caller can name who
                        // holds it.
                        IData lockDetails = getLockDetails((String)dependentNodes.elementAt(i));
                        String owner = null;
                        if(lockDetails != null){
                            IDataCursor detCr = lockDetails.getCursor();
                            if(detCr.first("OWNER")){
                                owner = (String)detCr.getValue();
                            }
                            detCr.destroy();
                        }

                        if(owner!= null){
                            returnData.put("OWNER", owner);
                        }
                    }
                    return false;
                }
            }
            if (dependentNodes != null && returnData != null){
                // On success the caller gets the whole sibling list, which tells it which nodes
                // were locked together.
                returnData.put("DEPENDENT_LOCKS", dependentNodes);
            }
            return true;
    }

    /**
     * Splits all lock records into USER_LOCKS, SYSTEM_LOCKS and OTHER_LOCKS maps keyed by node
     * name, plus USER_LOCKED_NODES holding the user's node objects. Names go in the sorted order
     * produced by QuickSort.
     */
    public static IData getLockedNodesForUser(String user) {
        IData allLocks = getAllLockDetails();
        IDataCursor lockCr = allLocks.getCursor();
        IData result = IDataFactory.create();

        IData userLocks = IDataFactory.create();
        IDataCursor userCr = userLocks.getCursor();

        IData otherLocks = IDataFactory.create();
        IDataCursor otherCr = otherLocks.getCursor();
        
        IData systemLocks = IDataFactory.create();
        IDataCursor systemCr = systemLocks.getCursor();

        IDataCursor dstCr = result.getCursor();

        Vector userLockedVector = new Vector();

        Namespace nSpace = Namespace.current();
        
        Vector keysVector = new Vector();

        //Gets the current User for this thread.
        InvokeState.getCurrentState();
        String currentUser = InvokeState.getCurrentUser().getName();

        // First pass keeps only names the caller may browse, plus non-browsable nodes when callers
        // ask about their own locks and hold them.
        while (lockCr.next()) {
            String nodeName = lockCr.getKey();

            // Include the node if the current user may browse it,
            // or if the current user requested this list and holds the lock.
            if (ACLManager.browseAcl(nodeName)) {

                keysVector.addElement(nodeName);
            } else{
                // A node the caller cannot browse is listed only when the caller is asking about
                // their own locks and holds the lock on that node.
                if (currentUser.equals(user) && user.equals(((Values) lockCr.getValue()).get("OWNER"))){
                // If the caller checking is the user, show the nodes they have locked.
                    keysVector.addElement(nodeName);
                }
            }
        }

        String[] keysArray = (String[]) keysVector.toArray(new String[]{});
        // Sorting the keys before the second pass fixes the insertion order of every result map.
        keysArray = QuickSort.sort(keysArray);

        NSNode node = null;
        for (int i = 0; i < keysArray.length; i++) {
            String nodeName = keysArray[i];
            // Repositions the shared cursor on each kept key to read that node's lock details.
            lockCr.first(nodeName);

            Values lockDetails = (Values) lockCr.getValue();
            String currentOwner = (String) lockDetails.get("OWNER");

            // The owner is compared with user before the system owner, so a request for
            // "WM_NS_SYSTEM_USER" puts system locks under USER_LOCKS.
            if (currentOwner.equals(user)) {
                // Node locked by user
                userCr.insertAfter(nodeName, lockDetails);

                // Only nodes still present in the namespace reach USER_LOCKED_NODES, so it can be
                // shorter than USER_LOCKS.
                node = nSpace.getNode(nodeName);
                if(node != null){
                    userLockedVector.addElement(node);
                }
            } else if (currentOwner.equals("WM_NS_SYSTEM_USER")) {
                // Node locked by system
                systemCr.insertAfter(nodeName, lockDetails);
            } else {
                otherCr.insertAfter(nodeName, lockDetails);
            }
        }

        otherCr.destroy();
        lockCr.destroy();
        systemCr.destroy();

        // USER_LOCKED_NODES is left out when empty, while the three maps are always inserted, even
        // when empty.
        if(userLockedVector.size() > 0){
            NSNode[] userLockedNodes = (NSNode[])userLockedVector.toArray(new NSNode[]{});
            dstCr.insertAfter("USER_LOCKED_NODES", userLockedNodes);
        }

        dstCr.insertAfter("USER_LOCKS", userLocks);
        dstCr.insertAfter("SYSTEM_LOCKS", systemLocks);
        dstCr.insertAfter("OTHER_LOCKS", otherLocks);
        dstCr.destroy();

        return result;
    }

    /**
     * Same as the two-argument form with no table for failure details.
     */
    public static final boolean lockNode(String nsn)
            throws LocalizedException {
          return lockNode(nsn, null);
      }

    /**
     * Returns false for a null name and throws NS_NODE_NOT_EXIST for an unknown node. It throws
     * NS_NO_WRITE_PRIVS when the caller lacks write ACL and does not already hold the lock. For a
     * Java service it locks every sibling as a group and throws with the failed sibling and its
     * owner if that fails.
     */
    public static final boolean lockNode(String nsn, Hashtable returnData)
        throws LocalizedException {
        if(nsn == null){
            return false;
        }

        NSName nsName = NSName.create(nsn);
        NSNode node = Namespace.current().getNode(nsName);
        if(node == null){
            throw new LocalizedException(NSLockManagerBundle.class,
                      NSLockManagerBundle.NS_NODE_NOT_EXIST, "", nsn);
        }

        // Read before any locking, so it shows the previous holder; it serves both the privilege
        // check and the owner in error messages.
        IData lockDetails = getLockDetails(nsn);

        if (!ACLManager.writeAcl(nsn)) {
            if (lockDetails == null) {
                throw new LocalizedException(
                        NSLockManagerBundle.class,  
                        NSLockManagerBundle.NS_NO_WRITE_PRIVS, "", nsn);
            } else {
                // If the current user holds the lock, do not throw
                Integer lockStatus = getLockStatus(lockDetails);
                // A caller without write ACL passes only by already holding the lock; a system
                // lock or another user's lock throws.
                if (lockStatus.intValue() != NSLockManager.USER_LOCKED.intValue()) {
                    throw new LocalizedException(
                            NSLockManagerBundle.class,
                            NSLockManagerBundle.NS_NO_WRITE_PRIVS, "", nsn);
                }
            }
        }

        boolean acquiredLock = false;

        if(node.getNodeTypeObj().equals(NSService.TYPE) && ((NSService)node).getServiceType().isJavaService()){
            NSService svc = (NSService) node;
            NSName ifcName = svc.getNSName().getInterfaceNSName();
            // A private table is created when none is passed, because the failure path below reads
            // FAILED_SVC, OWNER and canWrite from it.
            if(returnData == null){
                returnData = new Hashtable();
            }
            // Serializes group locking and group unlocking that synchronize on the same interface
            // NSName object.
            synchronized(ifcName){
                acquiredLock = lockSiblingJavaSvcs(svc, ifcName, returnData, false);


                //Throw a message if the lock was not acquired.
                //It could also be due to no write permissions to the Java Services.

                String owner = null;
                // The owner in the message comes from the prior lock on the requested node, or
                // else from the failing sibling.
                if(lockDetails != null){
                    IDataCursor detCr = lockDetails.getCursor();
                    if(detCr.first("OWNER")){
                        owner = (String)detCr.getValue();
                    }
                    detCr.destroy();
                } else{
                   owner = (String)returnData.get("OWNER");
                }

                if(!acquiredLock){
                    Object[] args = new Object[]{returnData.get("FAILED_SVC"), owner};
                    Boolean canWrite = (Boolean)returnData.get("canWrite");
                    // Boolean.FALSE here means a sibling lacked write ACL (or a system lock
                    // failed); otherwise the failure is reported as lock contention.
                    if(canWrite != null && !canWrite){
                        throw new LocalizedException(
                                NSLockManagerBundle.class, NSLockManagerBundle.NS_NO_WRITE_PRIVS, "", args);
                    } else{
                        throw new LocalizedException(
                                NSLockManagerBundle.class, NSLockManagerBundle.NS_UNABLE_TO_LOCK, "", args);
                    }
                }
            }
        } else{
            // A non-Java node is locked alone, and a failed lock is reported only through the
            // false return.
            acquiredLock = lock(nsName.getFullName());
        }
         
        return acquiredLock;
    }

   /**
    * Same as the two-argument form without collecting the sibling list.
    */
   public static final boolean unLockNode(String nsn)
            throws LocalizedException {
          return unLockNode(nsn, null);
     }

    /**
     * Unlocks a node, or for a Java service every Java service under its interface and package,
     * after the same existence and write-ACL checks as lockNode.
     */
    public static final boolean unLockNode(String nsn, Vector returnData)
        throws LocalizedException {
        if(nsn == null) {
            return false;
        }

        NSName nsName = NSName.create(nsn);
        NSNode node = Namespace.current().getNode(nsName);
        if(node == null){
            throw new LocalizedException(NSLockManagerBundle.class,
                      NSLockManagerBundle.NS_NODE_NOT_EXIST, "", nsn);
        }

        // Without write ACL the unlock goes ahead only if the lock's OWNER equals the current
        // user; when there is no lock or no OWNER entry, no exception is thrown.
        if (!ACLManager.writeAcl(nsn)) {
            IData lockDetails = getLockDetails(nsn);
            if(lockDetails != null){
                IDataCursor ldic = lockDetails.getCursor();
                if(ldic.first("OWNER")){
                    String currentUser = (com.wm.app.b2b.server.InvokeState.getCurrentUser()).getName();
                    String owner = (String)ldic.getValue();
                    if(!currentUser.equals(owner)){
                        ldic.destroy();
                        throw new LocalizedException(
                            NSLockManagerBundle.class, NSLockManagerBundle.NS_NO_WRITE_PRIVS, "", nsn);
                    }
                }
                ldic.destroy();
            }
        }

        boolean unLocked = false;
        Vector dependentNodes = null;

        // Siblings are unlocked in order and the loop stops at the first failure without
        // re-locking, so earlier siblings stay unlocked and later ones stay locked.
        if(node.getNodeTypeObj().equals(NSService.TYPE) && ((NSService)node).getServiceType().isJavaService()){
            NSService svc = (NSService) node;
            NSName ifcName = svc.getNSName().getInterfaceNSName();
            synchronized(ifcName){
                dependentNodes = getSiblingJavaServices(svc, ifcName);
                int siblingNo = dependentNodes.size();

                for (int i = 0; i < siblingNo; i++) {
                    String nodeName = (String)dependentNodes.elementAt(i);
                    unLocked = unLock(nodeName);
                    if(!unLocked){
                        // If the individual nodes cannot be unlocked, simply abort the
                        // whole process.
                        break;
                    }
                }
            }
        } else{

            // The non-Java path reports true whatever unLock returned.
            unLock(nsName.getFullName());
            unLocked = true;
        }
        //If this node was a Java service, send the list of dependent nodes to
        //the caller.
        if(returnData != null && dependentNodes != null){
            for(int i=0; i<dependentNodes.size(); i++){
                returnData.addElement(dependentNodes.elementAt(i));
            }
        }
        return unLocked;
    }
}
