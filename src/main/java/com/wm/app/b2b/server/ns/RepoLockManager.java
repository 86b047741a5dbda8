/*
 * Keeps namespace locks as entries of one repository context, keyed by the locked name, with each
 * entry holding OWNER, HOST and LOCK_TIME values. The constructor opens or creates the context and
 * stores it in a static field, so every instance shares whichever context was opened last. Lock
 * and unlock methods read an entry with get(name, 2) and call unlockEntry in a finally block,
 * which releases any repository entry lock held on that name. Locks owned by WM_NS_SYSTEM_USER
 * follow separate rules: user unlocks never remove them, and they are managed by systemUnLock and
 * the system-locking switch.
 */
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.app.repo.Repository;
import com.wm.app.repo.RepositoryContext;
import com.wm.app.repo.RepositoryException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Values;

import java.util.Date;
import java.util.Enumeration;

/**
 * Implements LockManagerIf using the Repository class.
 * 
 *
 */
public class RepoLockManager implements LockManagerIf {

    public static final String  KEY_ROOT_CONTEXT    = "WMSERVER_NAMESPACE_LOCK";
    private final static boolean log                = false;
    /**
     * This field is static but is assigned by each constructor call, and all methods go through
     * it.
     */
    private static RepositoryContext _rootCtx;
    private boolean             _systemLockingEnabled = true; 

    /**
     * Opens the lock context in the repository, creating it if needed.
     *
     */
    public RepoLockManager() 
            throws Exception
    { 
        // An existing lock context is reused, so locks stored earlier in the repository stay
        // visible.
        Repository repo = Repository.getCurrent();
        
        if (repo.contextExists (KEY_ROOT_CONTEXT))
            _rootCtx = repo.getContext (KEY_ROOT_CONTEXT);
        else            
            _rootCtx = repo.createContext (KEY_ROOT_CONTEXT);
    }

    /**
     * Turning system locking off removes every entry owned by WM_NS_SYSTEM_USER, while turning it
     * on removes nothing. A repository error stops the sweep silently and leaves the remaining
     * entries in place.
     */
    public void setSystemLockingEnabled( boolean isEnabled )
    {
        _systemLockingEnabled=isEnabled;
        if ( !_systemLockingEnabled ) 
        {            
            try {
                Enumeration en   = _rootCtx.keys();
                while(en.hasMoreElements()){
                    String name      = (String) en.nextElement();
                    Values lockInfo  = _rootCtx.get(name);
                    String owner     = (String)lockInfo.get("OWNER");
                    if (owner.equals("WM_NS_SYSTEM_USER")){
                        _rootCtx.remove(name);
                        unlockEntry(name);
                    }
                }
            }
            catch (RepositoryException re) {}    
        }
    }
    

    public boolean lock(String name, String user, String host) {

        // With system locking off, lock requests from the system user report success without
        // storing an entry.
        if(_systemLockingEnabled == false &&
           "WM_NS_SYSTEM_USER".equals(user) ) {   
            return true;   // pretend we locked an item            
        }

        String          currentOwner;
        boolean         returnStatus = false;

        try {
            // A new entry gets the owner, the host and the current time. An existing entry
            // succeeds only for the same owner and keeps its original host and time, so relocking
            // is idempotent. Repository errors yield false.
            Values lockInfo = _rootCtx.get(name,2);

            if (lockInfo == null){
              lockInfo = new Values(3);
              lockInfo.put("OWNER",user);
              lockInfo.put("HOST",host);
              lockInfo.put("LOCK_TIME",new Date());

              returnStatus = _rootCtx.add(name,lockInfo);
            }
            else{
                currentOwner = (String)lockInfo.get("OWNER");
                
                if (currentOwner.equals(user))
                    returnStatus = true;
                else
                    returnStatus = false;
            }           
        }
        catch (RepositoryException re) {
            returnStatus = false;
        }  
        finally{  
            unlockEntry(name);
        }
        
        return returnStatus;
    }



    public boolean lock(String name) {
        InvokeState state = InvokeState.getCurrentState();
        String user = InvokeState.getCurrentUser().getName();
        // The user is the current invoking user. The host is the caller's socket IP address, or an
        // empty string when the invocation has no socket.
        String host = null;
        if (state.getSocket() == null)
            host = "";
        else
            host = state.getSocket().getInetAddress().getHostAddress();
 
        return lock(name, user, host);
    }
    
    public IData getLockDetails(String name) {
        Values lockInfo = null;

        try {
            // Returns null when there is no lock or the read fails.
            lockInfo = _rootCtx.get(name,2);
        }
        catch (RepositoryException re) {
        }
        finally{
            unlockEntry(name);
        }
        
        return lockInfo;
    }
    
    
    /**
     * @return An IData which maps each locked name to its lock details
     * (OWNER, HOST, LOCK_TIME)
     */
    public IData getAllLockDetails() {

    IData details = IDataFactory.create();
    IDataCursor cr = details.getCursor();
    String rcEntryKey = null;

        try {
            // Builds one IData that maps each locked name to its Values. If a repository error
            // interrupts, the names read so far are still returned.
            Enumeration en    = _rootCtx.keys();
            while(en.hasMoreElements()){
                rcEntryKey        = (String) en.nextElement();
                Values value      = _rootCtx.get(rcEntryKey);
                cr.insertAfter(rcEntryKey,value);
            }
        }
        catch (RepositoryException re) {
        }
        
        return details;
    }
    

    public boolean isLocked(String name) {

        boolean isLocked = false;

        try {
            // Checks key presence only, and a repository error reports the name as not locked.
            isLocked = _rootCtx.containsKey(name);           
        }
        catch (RepositoryException re) {
        }
        return isLocked;
    }


    public boolean unLock(String name) {
        InvokeState.getCurrentState();
        User user = InvokeState.getCurrentUser();
        String userName = user.getName();
        
        // Membership in the Administrators ACL lets this caller remove another user's lock.
        boolean isAdminUser = ACLManager.allow("Administrators", user);

        return unLock(name, userName, isAdminUser);
    }


    public boolean unLock(String name, String user, boolean isAdminUser) {

        String currentOwner;
        boolean returnStatus = false;

        try {
            // First get the current lock from the repository.
            Values lockInfo;
            lockInfo = _rootCtx.get(name,2);


            // No lock counts as success. A system-owned lock is never removed here, even by an
            // administrator. Another user's lock without admin rights leaves returnStatus false.
            if (lockInfo == null) // There is no current lock on the data so return true.
            {
                    returnStatus = true;
            }
            else { // There is a lock here.
                currentOwner = (String)lockInfo.get("OWNER");
                if (currentOwner.equals("WM_NS_SYSTEM_USER")) {
                    returnStatus = false; // System owned lock, unlock failed.
                }
                else if (isAdminUser || currentOwner.equals(user)) // Current user can remove the lock.
                {
                    _rootCtx.remove(name);
                    returnStatus=true;
                }
            }

        }

        catch (RepositoryException re) {
            returnStatus = false;
        }
        finally{
            unlockEntry(name);
        }
        return returnStatus;      

    }


    public boolean systemUnLock(String name, boolean forceUnlock) {

        // With system locking off, this always reports success without touching the repository.
        if(_systemLockingEnabled == false) 
            return true;   // pretend we unlocked the item            

        String currentOwner;
        boolean returnStatus = false;

        try {

            // First get the current lock from the repository.
            Values lockInfo;
            lockInfo = _rootCtx.get(name,2);

            if (lockInfo == null) // There is no current lock on the data so return true.
            {
                returnStatus = true;
            }
            else { // There is a lock here.
                currentOwner = (String)lockInfo.get("OWNER");
                // Without forceUnlock, only system-owned locks are removed, whereas forceUnlock
                // removes a lock whatever its owner. Any exception, not only a repository one,
                // yields false.
                if (!currentOwner.equals("WM_NS_SYSTEM_USER") && !forceUnlock) {
                    returnStatus = false; // Lock not owned by the system, unlock failed.
                }
                else { // System owned or forced, remove the lock.
                    _rootCtx.remove(name);
                    returnStatus=true;
                }
            }
        }

        catch (Exception re) {
            returnStatus = false;

        }
        finally{
            unlockEntry(name);
        }
        return returnStatus;   
    }

    /**
     * unlock a particular lock in the repository
     * @param name The name of the lock to be unlocked
     */
    protected void unlockEntry(String name) {
        try {
          // Releases the repository's own entry lock only if one is held. Failures are ignored, so
          // callers' finally blocks never throw from here.
          if ( _rootCtx.isEntryLocked(name))
             _rootCtx.unlockEntry(name);

        }
        catch (Exception e) {}        
    }
}
