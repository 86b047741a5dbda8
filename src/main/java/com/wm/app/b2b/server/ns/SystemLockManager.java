package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.app.repov4.IRepoDirectory;
import com.wm.app.repov4.IRepository;
import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.RepositoryNoEntryException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.RepositoryManager;
import com.wm.util.Values;

import java.util.Date;
import java.util.Enumeration;

/**
 * This class manages (insert/delete) locks on namespace nodes
 */
public class SystemLockManager implements LockManagerIf {

    private static final boolean  log = true;
    public  static final String KEY_ROOT_CONTEXT  =     "WMSERVER_SYSTEM_ONLY_NAMESPACE_LOCK";

    private static IRepoDirectory _rootCtx;
    /**
     * Both fields are static, so every instance shares one repository logon and lock directory,
     * and each constructor call replaces them for all instances.
     */
    private static IRepository    _repo;

    /**
     * This default constructor creates an  Context with the name
     * "WMSERVER_SYSTEM_ONLY_NAMESPACE_LOCK" if one does not exist.
     *
     * @exception Exception
     */
    public SystemLockManager() throws Exception {
        // get default repository
        _repo = RepositoryManager.getCurrent().getDefaultRepoLogon();
        // see if rootCtx already exists
        IRepoDirectory root = _repo.getRootDirectory();
        // The lock directory is created only on first use. Later constructions reuse it, so locks
        // stored earlier stay visible.
        if (root.containsKey(KEY_ROOT_CONTEXT)) {
            _rootCtx = root.getDirectory(KEY_ROOT_CONTEXT);
        } else {
            // create the root context
            _rootCtx = root.createDirectory(KEY_ROOT_CONTEXT);
        }
        // This releases only the root directory handle. _rootCtx stays open for the life of the
        // manager.
        root.destroy();
        _repo.commit();
    }

    /**
     * Requests for lock by the given user on supplied NSNode name. If lock cannot
     * be issued, this method returns false.  If someone else has
     * locked the same node and it is owned by the requesting user, allow
     * this request to succeed. In case of success, method returns true.
     *
     * @param name Namespace Node name
     * @param owner user owner for the lock (for lock admin reports)
     * @param host  host from where this request was sent
     *
     *
     * @return true if lock was issued
     */
    public synchronized boolean lock(String name, String owner, String host) {
        boolean returnStatus = false;

        try {
            // We only allow lock/unlock operations by WM_NS_SYSTEM_USER
            if (!"WM_NS_SYSTEM_USER".equals(owner))
                return true;

            // we allow reentrant locking
            // first check to see if the entry is already locked
            Values lockInfo = null;
            try {
                // A missing entry may come back as null or as RepositoryNoEntryException. Both
                // lead to the same "not locked" path.
                lockInfo = (Values) _rootCtx.get(name);
            } catch (RepositoryNoEntryException e) {
            }
            if (lockInfo == null) {
                // insert the relevant data as an ability tag
                lockInfo = new Values(3);
                lockInfo.put("OWNER", owner);
                lockInfo.put("HOST", host);
                lockInfo.put("LOCK_TIME", new Date());
                if (log) {
                    System.out.println("SystemLockManager.D--->locking Node " + name + " for user=" + owner);
                }
                // The stored Values holds OWNER, HOST and LOCK_TIME. unLock and systemUnLock read
                // only OWNER.
                _rootCtx.insert(name, lockInfo);
                returnStatus = true;
            } else {
                String currentOwner = (String) lockInfo.get("OWNER");
                // A repeat lock by the same owner succeeds without updating HOST or LOCK_TIME, and
                // it stores no count. One unlock therefore releases it however many times it was
                // locked.
                if (!currentOwner.equals(owner)) {
                    // locked by someone else: the guy will not get his lock
                    returnStatus = false;
                } else {
                    if (log) {
                        System.out.println("SystemLockManager.D--->locking previously locked Node " + name + " user=" + owner);
                    }
                    // locked by the same guy: so return true
                    returnStatus = true;
                }
            }
            // The commit runs on every path through the try, including the refused one, so the
            // read never leaves a transaction open.
            _repo.commit();
        } catch (RepositoryException re) {
            // Any repository failure rolls back and is reported as a refused lock. Callers cannot
            // tell an error from contention.
            cleanup();
            System.out.println("RepositoryException in SystemLockManager.lock" + re + " NSNode=" + name);
            returnStatus = false;
        }
        return returnStatus;
    }

    /**
     * This is the lock method with single arg. The userId and Host are extracted by the
     * method implementation. This method does not allow to specifiy either user or host
     * info for the lock.
     *
     * @param name
     * @return
     */
    public boolean lock(String name) {
        InvokeState is = InvokeState.getCurrentState();
        User u = InvokeState.getCurrentUser();
        // The current user's name is passed as the lock owner. Only a user named WM_NS_SYSTEM_USER
        // actually stores a lock.
        String server = u.getName();
        String hostName = "localhost";
        // When the request has no socket, as with an internal invoke, the host is recorded as
        // "localhost".
        if (is.getSocket() != null && is.getSocket().getInetAddress() != null) {
            hostName = is.getSocket().getInetAddress().getHostName();
        }

        return lock(name, server, hostName);
    }

    /**
     * This method returns the data stored as lock of the Nsnode. If the node is not
     * locked, it returns null;
     *
     * @param  name
     * @return details stored in the lock as IData
     */
    public synchronized IData getLockDetails(String name) {
        Values lockInfo = null;
        try {
            lockInfo = (Values) _rootCtx.get(name);
            _repo.commit();
        } catch (RepositoryException re) {
            cleanup();
        }
        // After a repository error this returns null, the same value as for an unlocked node.
        return lockInfo;
    }

    /**
     * This method returns all lock details in the lock area.
     *
     * @return locks for all currently locked entries
     */
    public synchronized IData getAllLockDetails() {
        IData returnData = IDataFactory.create();
        IDataCursor cursor = returnData.getCursor();

        try {
            Enumeration keys = _rootCtx.keys();
            while (keys.hasMoreElements()) {
                String rcEntryKey = (String) keys.nextElement();
                Values value = (Values) _rootCtx.get(rcEntryKey);
                // Entries are keyed by node name and hold the stored lock Values. If any read
                // fails, the entries added so far are still returned.
                cursor.insertAfter(rcEntryKey, value);
            }
            _repo.commit();
        } catch (RepositoryException re) {
            cleanup();
        }

        return returnData;
    }

    /**
     * Checks to see if there is an entry for the given Node in the
     * lock area.
     *
     * @param name  Namespace Node name
     * @return  true if locked, false otherwise
     */
    public synchronized boolean isLocked(String name) {
        boolean isLocked = false;
        try {
            isLocked =  _rootCtx.containsKey(name);
            _repo.commit();
        } catch (RepositoryException re) {
            cleanup();
        }
        return isLocked;
    }

    /**
     * Remove a lock of the previously requested Node (NSName). Uses
     * current state to identify the user from whom this request has been
     * received.
     *
     * @param nsName Namespace Node name
     * @return true if the lock was removed
     */
    public boolean unLock(String nsName) {
        InvokeState is = InvokeState.getCurrentState();
        User u = InvokeState.getCurrentUser();
        String user = u.getName();
        // Only the Administrators group check is passed on. unLock(String, String, boolean) never
        // reads isAdminUser.
        boolean isAdminUser = ACLManager.allow("Administrators", u);
        return unLock(nsName, user, isAdminUser);
    }

    /**
     * Remove a lock of the previously requested Node (NSName)
     *
     * @param name Namespace Node name
     * @param user user whose request is trying to unlock this node
     * @param isAdminUser whether the requesting user belongs to the
     * Administrators group
     *
     * @return true if the lock was removed
     */
    public synchronized boolean unLock(String name, String user, boolean isAdminUser) {
        try {
            // first check to see if the entry  is already locked
            Values lockInfo = null;
            try {
                lockInfo = (Values) _rootCtx.get(name);
            } catch (RepositoryNoEntryException e) {
                // do nothing
            }
            // The commit comes before the decision, so the early returns below leave no
            // transaction open.
            _repo.commit();
            // Unlocking a node that holds no lock counts as success.
            if (lockInfo == null) {
                // The node is not locked: So unlock is free
                return true;
            } else {
                // We only allow lock/unlock operations by WM_NS_SYSTEM_USER
                if (!"WM_NS_SYSTEM_USER".equals(user))
                    return true;

                String currentOwner = (String) lockInfo.get("OWNER");
                // A lock whose OWNER is anyone but the system user is never removed through this
                // path. Use systemUnLock with forceLock for that.
                if (!currentOwner.equals("WM_NS_SYSTEM_USER")) {
                    // The node has been locked by someone else:
                    // the system user may not remove a user lock.
                    return false;
                } else {
                    if (log) {
                        System.out.println("SystemLockManager.D--->unlocking locked Node " + name + " for user=" + user);
                    }

                    // otherwise: the system user has locked this node: so unlock it
                    _rootCtx.delete(name);
                    _repo.commit();
                    return true;
                }
            }
        } catch (RepositoryException re) {
            cleanup();
            return false;
        }
    }
    
    /***
     * This method unlocks a lock held by the system user, or any lock
     * if forceLock is set, regardless of who is requesting it.
     * 
     */
    public synchronized boolean systemUnLock(String name, boolean forceLock) {
        try {
            // first check to see if the entry  is already locked
            Values lockInfo = null;
            try {
                lockInfo = (Values) _rootCtx.get(name);
            } catch (RepositoryNoEntryException e) {
                // do nothing
            }
            _repo.commit();
            // Unlocking a node that holds no lock counts as success, whatever forceLock is.
            if (lockInfo == null) {
                // The node is not locked: So unlock is free
                return true;
            } else {
                String currentOwner = (String) lockInfo.get("OWNER");
                if (!currentOwner.equals("WM_NS_SYSTEM_USER")) {
                    // Some user has locked this node
                    // So can force this call only if need be so.
                    if ( !forceLock) {
                        return false;
                    }
                }
                _rootCtx.delete(name);
                _repo.commit();
                return true;
            }
        } catch (Exception re) {
            cleanup();
            return false;
        }    	
    }

    private void cleanup() {
        // The rollback's own failure is swallowed, so cleanup never throws from a catch block.
        try { _repo.rollback(); } catch (Exception ex) { };
    }
}
