package com.wm.app.b2b.server.ns;

import com.wm.data.IData;

/**
 * Interface implemented by LockManager service, intended for external clients of LockManager service.
 */
public interface LockManagerIf
{

    /**
     * Assign a lock to this element (IntegrationServer component).
     *
     * @param nsService The NS service to undertake on this
     * operation.
     * @param userName The user performing the action
     * @param component The component being edited
     * @return False if the action was not performed and was bound to
     * cause an error.
     */
    boolean lock(String nsService, String userName, String component);

    /**
     * Assign a lock to this element (IS component).
     *
     * @param nsService The NS service to undertake on this
     * operation.
     * @return False if the action was not performed and was bound to
     * cause an error.
     */
    boolean lock(String nsService);

    /**
     * Retrieves the lock details for the lock associated with
     * the supplied nsService
     *
     * @param nsService The NS service to undertake on this
     * operation.
     * @return the details about the lock
     */    
    IData getLockDetails(String nsService);
    
    /**
     * Retrieves the lock details for the locks on all IS component objects
     * 
     * @return lock infomation of locks being held
     */
    IData getAllLockDetails();
   
    /**
     * Checks whether the supplied nsService is locked.
     *
     * @param nsService The NS service to undertake on this
     * operation.
     * @return true if already locked, false otherwise
     */
    boolean isLocked(String nsService);
    
    /**
     * Remove the current user's lock(s) from this element (IS component).
     *
     * @param nsService The NS service to undertake on this
     * operation.
     * @return False if the action was not performed and was bound to
     * cause an error.
     */
    boolean unLock(String nsService);

    /**
	 * Remove the lock from this element.
     * @param nsService The NS service to undertake on this object
     * @param userName The user performing the action
     * @param allLocks boolean value
     *        true indicates all locks are to be removed.
     *        false indicates only this user's locks to be revoked. 
     * @return False if the action was not performed 
     */
    boolean unLock(String nsService, String userName, boolean allLocks);

    /**
     * Remove the lock from this element without restrictions.
     * @param nsService The NS service to undertake on this
     * operation.
     * @return False if the action was not performed and was bound to
     * cause an error.
     */
    boolean systemUnLock(String nsService, boolean isRepair);

}
