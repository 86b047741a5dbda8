/*
 * Supplies the English text of the transaction manager's log messages through the standard
 * ListResourceBundle lookup. Each message has an int id constant, and its bundle key is the
 * decimal string of TRAN_MSG, a dot, then the decimal id, so ENLISTED becomes "121.3" and
 * XA_LOGGING_MSG becomes "121.990". The values are patterns with positional placeholders such as
 * {0} and {1}, which a caller fills with xids, resource names, statuses, counts or exceptions.
 * ResourceBundle gets the key/value pairs by calling getContents, which returns the one static
 * table built when the class is initialised.
 */
package com.wm.app.b2b.server.jca.transactions.resources;

import java.util.ListResourceBundle;

/**
 * ListResourceBundle asks a subclass only for getContents, then answers getString and getObject
 * from those pairs. A key that is found neither here nor in a parent bundle raises
 * MissingResourceException. The ids 2 through 120 and 990 each have exactly one row in contents,
 * so every constant below resolves. A new constant needs a matching row, or lookups with its key
 * fail. Two rows with the same key would leave only one of them reachable.
 */
public class TranLogBundle extends ListResourceBundle {

 //	static log constants
 public static final int TRAN_MSG = 121;

 /**
  * Ids 2 to 7 pair with enlist and delist patterns. The in-progress forms take xid as {0}, rxid as
  * {1} and flag as {2}. The done forms take only xid and rxid. The failure forms put the error
  * first as {0} and move xid and rxid to {1} and {2}, so arguments must be passed in that shifted
  * order.
  */
 public static final int ENLISTING = 2;
 public static final int ENLISTED = 3;
 public static final int ENLIST_FAILED = 4;
 public static final int DELISTING = 5;
 public static final int DELISTED = 6;
 public static final int DELIST_FAILED = 7;
 
 /**
  * The committing and committed patterns print {2}, the resource, before {0} and {1}. Arguments
  * are therefore still passed as xid, rxid, resource even though the text reads resource first.
  * Commit failed instead expects error, xid, resource.
  */
 public static final int COMMITTING = 8;
 public static final int COMMITTED = 9;
 public static final int COMMIT_FAILED = 10;
 /**
  * Preparing takes xid and resource. Prepared takes xid, rxid and the vote. Prepare failed takes
  * four arguments: the error as {0}, then xid, rxid and vote as {1} to {3}.
  */
 public static final int PREPARING = 11;
 public static final int PREPARED = 12;
 public static final int PREPARE_FAILED = 13;
 /**
  * Marked-for-rollback prints only the xid. The rolling-back and rolled-back patterns take xid
  * then resource, and the failure pattern puts the error first, shifting xid and resource to {1}
  * and {2}.
  */
 public static final int MARKED_FOR_ROLLBACK = 14;
 public static final int ROLLING_BACK = 15;
 public static final int ROLLED_BACK = 16;
 public static final int ROLLBACK_FAILED = 17;
 /**
  * Ids 18 to 23 cover end and start on a resource and follow the enlist layout: xid and rxid, with
  * the error prepended as {0} in the failure forms.
  */
 public static final int ENDING = 18;
 public static final int ENDED = 19;
 public static final int END_FAILED = 20;
 public static final int STARTING = 21;
 public static final int STARTED = 22;
 public static final int START_FAILED = 23;
 /**
  * The delist-commit patterns work per transaction rather than per resource, so they take only the
  * xid. The failure form adds the error as {0} and moves the xid to {1}.
  */
 public static final int DELIST_COMMITTING = 24;
 public static final int DELIST_COMMITTED = 25;
 public static final int DELIST_COMMIT_FAILED = 26;
 /**
  * One-phase commit patterns take xid and resource. On failure the error comes first, the same
  * layout as the rollback failure row.
  */
 public static final int ONEPHASE_COMMITTING = 27;
 public static final int ONEPHASE_COMMITTED = 28;
 public static final int ONEPHASE_FAILED = 29;
 /**
  * Synchronization callback patterns take one value at {0} describing what ran. The error variants
  * add the error as {1}.
  */
 public static final int B4_COMPLETION = 30;
 public static final int B4_COMPLETION_ERROR = 31;
 public static final int AFTER_COMPLETION = 32;
 public static final int AFTER_COMPLETION_ERROR = 33;
 /**
  * The pattern for this id refers only to {1} for the xid and {2} for the rxid, so the value at
  * index 0 is not printed and callers need to pass three arguments for both to appear.
  */
 public static final int MORE_THAN_1_LOCAL_TX = 34;
 /**
  * The row for this id sits beside the delist rows in contents rather than in numeric order.
  * ListResourceBundle builds a keyed lookup, so the order of rows has no effect on retrieval.
  */
 public static final int DELISTED_WITH_TMFAIL = 35;
 /**
  * Both timeout and processing-timeout take the xid at {0}. Timeout error also prints a status at
  * {1}.
  */
 public static final int TIMED_OUT = 36;
 public static final int TIMING_OUT = 37;
 public static final int TIMEOUT_ERROR = 38;
 /**
  * Ids 39 to 42 map to fixed texts with no placeholders, so the logged text is the same whatever
  * arguments are supplied.
  */
 public static final int LOCK_CONTENTION = 39;
 public static final int ALREADY_UNLOCKED = 40;
 public static final int BEGINING_TRAN = 41;
 public static final int BEGIN_FAILED = 42;
 /**
  * Suspend and resume patterns take the xid at {0}. Their failure forms take the error at {0} and
  * the xid at {1}.
  */
 public static final int SUSPENDING = 43;
 public static final int SUSPENDED = 44;
 public static final int SUSPEND_FAILED = 45;
 public static final int RESUMING = 46;
 public static final int RESUMED = 47;
 public static final int RESUME_FAILED = 48;
 /**
  * The pattern prints a single value, the timeout, at {0}.
  */
 public static final int SET_TIMEOUT = 49;
 public static final int ROLLBACK_ONLY = 50;
 /**
  * The patterns for ids 51 to 54 start with a space, and that space stays in the logged text.
  * Unable-to-persist also ends with a space and takes the xid at {0} and the exception at {1}.
  */
 public static final int COMMIT_BEGIN = 51;
 public static final int UNABLE_TO_PERSIST = 52;
 public static final int ROLLBACK_BEGIN = 53;
 public static final int PREPARE_BEGIN = 54;      
  
 //Recovery Manager
 public static final int UNABLE_TO_GET_TRANSACTIONS = 55;
 /**
  * Recovery-manager ids run from 55 to 69 and resume at 105, and most of their texts begin with a
  * space. Found-unrecovered takes a count at {0}, while recovery-started takes the xid and the
  * recorded status.
  */
 public static final int GOT_UNRECOVERD_TX = 56;
 public static final int TX_RECOVERY_STARTED = 57;
 public static final int TX_ERASE = 58;
 public static final int TX_END = 59;
 /**
  * The per-resource recovery patterns put the resource at {0} and the xid at {1}, the reverse of
  * the runtime rollback rows. The rollback error row takes xid, resource, exception and an error
  * code as {0} to {3}.
  */
 public static final int TX_ROLLBACK = 60;
 public static final int TX_ROLLBACK_RESOURCE = 61;
 public static final int TX_ROLLBACK_ERROR = 62;
 public static final int TX_MATCHING_XID = 63;
 public static final int TX_COMMIT = 64;
 /**
  * Takes the total resource count at {0}, the number that committed at {1} and the xid at {2}. For
  * example, arguments 3, 2 and an xid read as out of 3 resources, 2 committed that xid.
  */
 public static final int TX_SOME_COMMITED = 65;
 public static final int TX_COMMIT_RESOURCE = 66;
 /**
  * Uses the same layout as the recovery rollback error but has no error code, so it takes three
  * arguments: xid, resource and exception.
  */
 public static final int TX_COMMIT_ERROR = 67;
 public static final int TX_ERASE_ERROR = 68;
 public static final int TX_FORGET_RESOURCE = 69;  
  
 /**
  * Declared among the recovery ids but numbered 103, which falls between the store block and 104.
  * When adding a new id, check against every used value, not just the neighbouring constants.
  */
 public static final int XA_SHUTDOWN = 103;    
  
 //Store messages
 public static final int STORE_CHECK_DATADEVICE = 70;
 public static final int STORE_RESIZED_RECOVER = 71;
 /**
  * This id and STORE_RESTORE_ORG_ERR carry identical text under different keys, so the printed
  * line alone does not tell the two apart.
  */
 public static final int STORE_RESTORE_DATA = 72;
 public static final int STORE_RECOVER_ERR_SKIP = 73;
 /**
  * Shares its Db and error arguments with the skip variant above. The two texts differ only in
  * naming the warnonopen value as fail or continue.
  */
 public static final int STORE_RECOVER_ERR_FAIL = 74;
 public static final int STORE_DAMAGED_DATA = 75; 
 public static final int STORE_REQUIRE_RESIZE = 76;
 public static final int STORE_RESIZE_CLEAN_ERR = 77; 
 public static final int STORE_RESIZE_CREATE_ERR = 78;
 public static final int STORE_CLOSE_ORG_ERR = 79; 
 public static final int STORE_CLOSE_RESIZE_ERR = 80;
 public static final int STORE_COPY_CLEAN_ERR = 81; 
 public static final int STORE_RENAME_ORG_ERR = 82;
 public static final int STORE_FILE_RESIZE = 83; 
 public static final int STORE_RENAME_RESIZE_ERR = 84;
 public static final int STORE_RESTORE_ORG_ERR = 85; 
 /**
  * Unlike the other error ids in the store block, this pattern has no {1}, so only the Db argument
  * appears even if an error is passed.
  */
 public static final int STORE_COPY_RESIZE_ERR = 86;
 /**
  * Takes the original Db at {0} and the name it was renamed to at {1}.
  */
 public static final int STORE_DAMAGE_RENAME = 87; 
 public static final int STORE_DAMAGE_RENAME_ERR = 88;
 public static final int STORE_DAMAGE_DELETE = 89;
 public static final int STORE_DAMAGE_DELETE_ERR = 90;
 /**
  * The recreate pair is numbered error first (91) and success second (92), the opposite of the
  * rename and delete pairs above.
  */
 public static final int STORE_DAMAGE_RECREATE_ERR = 91; 
 public static final int STORE_DAMAGE_RECREATE = 92; 
  
 /**
  * Store lifecycle ids run from 93 to 102. Init takes no argument, init failure takes the
  * exception at {0}, and store-null is fixed text.
  */
 public static final int INIT_XA = 93; 
 public static final int INIT_XA_FAILURE = 94; 
 public static final int INIT_XA_STORE_NULL = 95; 
 public static final int XASTORE_STARTTX = 96; 
 /**
  * Takes the status first and the xid second. The resource variant at 100 inserts the resource
  * between them, as status, resource, xid.
  */
 public static final int XASTORE_STATUS = 97; 
 public static final int XASTORE_STATUS_NOXID = 98;   
 /**
  * Takes only the xid whose start was repeated.
  */
 public static final int DUP_XID_START = 99; 
 public static final int XASTORE_RESOURCE_STATUS = 100; 
 /**
  * Takes xid, resource and status in that order, the reverse of the XASTORE_RESOURCE_STATUS
  * layout.
  */
 public static final int DUP_XID_RESOURCE_UPDT = 101;
 public static final int XASTORE_ERASE_TXN = 102;
 
  /**
   * Takes the resource name at {0} and the error at {1}. Its row sits among the recovery rows in
   * contents.
   */
  public static final int UNABLE_TO_GET_RESOURCE = 104; 
 //Recovery Manager
 public static final int TX_ABORTING_RECOVERY = 105; 
 /**
  * The pattern prints {1} twice and contains a newline, so one call produces text on two lines,
  * and a single resource argument is named in both places.
  */
 public static final int UNABLE_TO_ROLLBACK = 106; 
 public static final int INVALID_GLBL_TX_STATUS = 107; 
 /**
  * Both the invalid-state and abandon-timeout patterns take only the xid.
  */
 public static final int ABANDON_TIME_EXCEEDED = 108; 
  
 /**
  * Ids 109 to 111 describe three outcomes after a status write fails: roll back, proceed, or
  * proceed while partly committed. Each takes only the xid. Their texts are split across
  * concatenated literals that join into one string.
  */
 public static final int ROLLBACK_ON_WRITE_FAILURE = 109; 
 public static final int WARNING_ON_WRITE_FAILURE = 110; 
 public static final int PANIC_ON_WRITE_FAILURE = 111; 
  
 /**
  * Takes the shutdown error at {0}.
  */
 public static final int XA_SHUTDOWN_ERROR = 112; 
 /**
  * Takes the XAResource at {0}, the exception at {1} and the error code at {2}.
  */
 public static final int XA_XARESOURCE_RECOVER_ERROR = 113; 
  
 /**
  * Takes the exception at {0}.
  */
 public static final int UNABLE_TO_GET_XASTORE = 114; 
  
 /**
  * Takes the xid at {0} and the error at {1}.
  */
 public static final int TX_STORING_UNRESOLVED = 115; 
  
 /**
  * Ids 116 to 120 each take only a service name at {0}. The no-close variants describe rolling
  * back pending operations, and the no-resource variants describe an empty transaction context.
  */
 public static final int TX_ACTIVE_NO_CLOSE = 116; 
 public static final int TX_ACTIVE_NO_RESOURCE = 117;
  
public static final int TX_ACTIVE_NO_CLOSE_CLEAN_TOPTRAN = 118; 
public static final int TX_ACTIVE_NO_RESOURCE_CLEAN_TOPTRAN = 119;  
/**
 * This row comes before the row for 119 in contents. As with the other rows, that order does not
 * affect lookup.
 */
public static final int TX_ACTIVE_AFTER_CLEANUP = 120;
  
 /**
  * Stands apart from the other ids with key "121.990". Its pattern wraps whatever text the caller
  * supplies at {0} after a fixed prefix.
  */
 public static final int XA_LOGGING_MSG = 990;

/**
 * Each row is a two-element array of key and pattern, the shape ListResourceBundle requires. Keys
 * are built with String.valueOf on the constants, so renumbering a constant moves its key too.
 * Keys must be Strings and values non-null, because ListResourceBundle rejects a null key or value
 * when it loads the table.
 */
static final Object[][] contents = new Object[][] {

      {String.valueOf(TRAN_MSG)+"."+String.valueOf(ENLISTING), 
        "enlisting resource. xid = {0} rxid = {1} flag = {2}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(ENLISTED), 
        "enlisted. xid = {0} rxid = {1}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(ENLIST_FAILED), 
        "enlist failed: {0} xid = {1} rxid = {2}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(DELISTING), 
        "delisting resource. xid = {0} rxid = {1} flag = {2}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(DELISTED), 
        "delisted. xid = {0} rxid = {1}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(DELIST_FAILED), 
        "delist failed: {0} xid = {1} rxid = {2}"},
       {String.valueOf(TRAN_MSG)+"."+String.valueOf(DELISTED_WITH_TMFAIL), 
        "resource delisted with TMFAIL flag, transaction marked for rollback. xid = {0} rxid = {1}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(COMMITTING), 
        "committing resource:{2}. xid = {0} rxid = {1}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(COMMITTED), 
        "committed resource:{2}. xid = {0} rxid = {1}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(COMMIT_FAILED), 
        "commit failed: {0} xid = {1} resource = {2}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(PREPARING), 
        "preparing resource. xid = {0} resource = {1}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(PREPARED), 
        "prepared. xid = {0} rxid = {1} vote = {2}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(PREPARE_FAILED), 
        "prepare failed: {0} xid = {1} rxid = {2} vote = {3}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(MARKED_FOR_ROLLBACK), 
        "marked for rollback. xid = {0}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(ROLLING_BACK), 
        "rolling back resource. xid = {0} resource = {1}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(ROLLED_BACK), 
        "rolled back. xid = {0} resource = {1}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(ROLLBACK_FAILED), 
        "rollback failed: {0} xid = {1} resource = {2}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(ROLLBACK_ONLY), 
        "rollback-only flag is set.  rolling back transaction, xid = {0}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(ENDING), 
        "ending resource. xid = {0} rxid = {1}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(ENDED), 
        "ended. xid = {0} rxid = {1}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(END_FAILED), 
        "end failed: {0} xid = {1} rxid = {2}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(STARTING), 
        "starting resource. xid = {0} rxid = {1}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(STARTED), 
        "started. xid = {0} rxid = {1}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(START_FAILED), 
        "start failed: {0} xid = {1} rxid = {2}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(DELIST_COMMITTING), 
        "committing delisted transactions. xid = {0}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(DELIST_COMMITTED), 
        "committed delisted transactions. xid = {0}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(DELIST_COMMIT_FAILED), 
        "delisted transaction commit failed: {0} xid = {1}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(ONEPHASE_COMMITTING), 
        "one phase committing resource. xid = {0} resource = {1}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(ONEPHASE_COMMITTED), 
        "one phase committed. xid = {0} resource = {1}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(ONEPHASE_FAILED), 
        "one phase commit failed: {0} xid = {1} resource = {2}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(B4_COMPLETION), 
        "sync beforeCompletion ran: {0}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(B4_COMPLETION_ERROR),
        "sync beforeCompletion ran: {0} error: {1}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(AFTER_COMPLETION), 
        "sync afterCompletion ran: {0}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(AFTER_COMPLETION_ERROR), 
        "sync afterCompletion ran: {0} error: {1}"},     
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(TIMED_OUT), 
        "transaction timeout. xid = {0}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(TIMING_OUT), 
        "processing timeout. xid = {0}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(TIMEOUT_ERROR), 
        "timeout error. xid = {0} status: {1}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(ALREADY_UNLOCKED), 
        "unlocking an already unlocked lock"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(LOCK_CONTENTION), 
        "lock contention"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(BEGINING_TRAN), 
        "beginning transaction"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(BEGIN_FAILED),
        "begin failed"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(SUSPENDING), 
        "suspending transaction. xid = {0}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(SUSPENDED), 
        "suspended transaction. xid = {0}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(SUSPEND_FAILED), 
        "suspend failed: {0} xid = {1}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(RESUMING), 
        "resuming transaction. xid = {0}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(RESUMED), 
        "resumed transaction. xid = {0}"},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(RESUME_FAILED), 
        "resume failed: {0} xid = {1}"},   
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(SET_TIMEOUT), 
          "timeout set: {0}"},           
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(MORE_THAN_1_LOCAL_TX), 
          "commit failed: more than 1 local trans enlisted. xid = {1} rxid = {2}"},
      { String.valueOf(TRAN_MSG)+"."+String.valueOf(COMMIT_BEGIN), 
        " Starting commit for xid = {0}"}, 
      { String.valueOf(TRAN_MSG)+"."+String.valueOf(UNABLE_TO_PERSIST), 
        " Unable to persist transaction status for xid = {0}: Exception: {1} "},         
      { String.valueOf(TRAN_MSG)+"."+String.valueOf(ROLLBACK_BEGIN), 
        " Starting rollback for xid = {0}"},
      { String.valueOf(TRAN_MSG)+"."+String.valueOf(PREPARE_BEGIN), 
        " Starting prepare for xid = {0}"},      
      //Recovery Manager
      { String.valueOf(TRAN_MSG)+"."+String.valueOf(UNABLE_TO_GET_TRANSACTIONS), 
        " Unable to get unrecovered transactions from persistent store. Exception:{0}"},
      { String.valueOf(TRAN_MSG)+"."+String.valueOf(GOT_UNRECOVERD_TX), 
        " RecoveryManager found {0} unrecovered Transactions. Starting recovery."},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(TX_RECOVERY_STARTED), 
        " Recovery process started for Transaction Xid:{0}, Status: {1}."},      
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(TX_ERASE), 
            " Transaction Xid:{0} does not need recovery. Erasing from persistent store."},      
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(TX_END), 
                "  Recovery completed for Transaction Xid:{0}."},  
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(TX_ROLLBACK), 
                " Transaction Xid:{0} starting rollback during recovery."},              
      { String.valueOf(TRAN_MSG)+"."+String.valueOf(TX_ROLLBACK_RESOURCE), 
                " Resource:{0} successfully rolled back during recovery for Xid:{1}."},   
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(TX_ROLLBACK_ERROR), 
                " Unable to rollback Xid:{0} during recovery for resource:{1}, transaction might been heuristically rolled back/commited by resource. Manual intervention might be required. Exception:{2}: Error Code:{3}."},      
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(TX_MATCHING_XID), 
                " Xid:{0} found in resource:{1} persisted data."}, 
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(TX_COMMIT), 
                " Transaction Xid:{0} starting commit during recovery."},
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(TX_SOME_COMMITED), 
                " Out of {0} resources, {1} commited Transaction Xid:{2}."},   
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(TX_COMMIT_RESOURCE), 
                " Resource:{0} successfully commited during recovery for Xid:{1}."}, 
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(TX_COMMIT_ERROR), 
                " Unable to commit Xid:{0} during recovery for resource:{1}, transaction might been heuristically rolled back/commited by resource. Manual intervention might be required. Exception:{2}."},               
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(TX_ERASE_ERROR), 
                " Unable to erase Xid:{0} during recovery. Manual intervention might be required. Exception:{1}."},      
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(TX_FORGET_RESOURCE), 
                " Forget successfully called for Xid:{0} on resource:{1}."},               
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(UNABLE_TO_GET_RESOURCE), 
                " Unable to gain access to resource:{0} Error:{1}. Please verify that the Connection exists and is correctly configured."},      
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(TX_ABORTING_RECOVERY), 
                " Aborting recovery for Xid:{0}."},                         
      {String.valueOf(TRAN_MSG)+"."+String.valueOf(UNABLE_TO_ROLLBACK), 
                " No transaction record found for Xid:{0} in resource:{1}. Transaction might have been commited or erased on resource:{1}.\nUnable to resolve as transaction might be in mixed state, requires manual intervention. "},
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(INVALID_GLBL_TX_STATUS),
                " Invalid global transaction state for Xid:{0}. Unable to auto-resolve transaction, aborting recovery." },
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(ABANDON_TIME_EXCEEDED),
                " Transaction Xid:{0} exceeded abandon timeout setting, aborting recovery." },
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(ROLLBACK_ON_WRITE_FAILURE),
            " Setting transaction status to roll back for xid = {0} because recovery is "
            + "not possible " },
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(WARNING_ON_WRITE_FAILURE),
            " Transaction is complete or being rolled back for xid = {0} "
            + "and will be allowed to proceed " },
            
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(PANIC_ON_WRITE_FAILURE),
            " Transaction is partially committed "
            + "and cannot be rolled back for xid = {0} and must be allowed to proceed " },            
            
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(UNABLE_TO_GET_XASTORE), 
                        " Unable to get to XA Recovery Store. Transaction Manager will not be able to support Transaction Recovery if the server crashes in the middle of a 2PC commit phase. Exception:{0}. " }, 
            
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(STORE_CHECK_DATADEVICE), 
                        "XARecoveryStore: Error during checkDataDevice. Db:{0} Error:{1}"}, 
                          
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(STORE_RESIZED_RECOVER), 
                        "XARecoveryStore: Resized Data file recovered. Db:{0}"},
                          
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(STORE_RESTORE_DATA), 
                        "XARecoveryStore: Error restoring original data file. Db:{0} Error:{1}"}, 
                        
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(STORE_RECOVER_ERR_SKIP), 
                        "XARecoveryStore: Recoverable Error Skipped - warnonopen = continue. Db:{0} Error:{1}"}, 
                        
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(STORE_RECOVER_ERR_FAIL), 
                        "XARecoveryStore: Recoverable Error Encountered but warnonopen = fail. Db:{0} Error:{1}"}, 
                        
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(STORE_DAMAGED_DATA), 
                        "XARecoveryStore: Damaged data file detected. Db:{0} Error:{1}"}, 
                        
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(STORE_REQUIRE_RESIZE), 
                        "XARecoveryStore: Data file resize required. Db:{0}"},    
                          
       { String.valueOf(TRAN_MSG)+"."+String.valueOf(STORE_RESIZE_CLEAN_ERR), 
                        "XARecoveryStore: Error cleaning up resized Data file. Db:{0} Error:{1}"},                   
                          
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(STORE_RESIZE_CREATE_ERR), 
                        "XARecoveryStore: Error creating resized Data file. Db:{0} Error:{1}"},
                          
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(STORE_CLOSE_ORG_ERR), 
                        "XARecoveryStore: Error closing original Data file. Db:{0} Error:{1}"},
                        
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(STORE_CLOSE_RESIZE_ERR), 
                        "XARecoveryStore: Error closing resized data file. Db:{0} Error:{1}"},
                        
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(STORE_COPY_CLEAN_ERR), 
                        "XARecoveryStore: Error cleaning up copied Data file. Db:{0} Error:{1}"},
                        
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(STORE_RENAME_ORG_ERR), 
                        "XARecoveryStore: Error renaming original data file. Db:{0} Error:{1}"},
                        
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(STORE_FILE_RESIZE), 
                        "XARecoveryStore: Data file resize completed. Db:{0}"},                  
                                   
       { String.valueOf(TRAN_MSG)+"."+String.valueOf(STORE_RENAME_RESIZE_ERR), 
                        "XARecoveryStore: Error renaming resized data file. Db:{0} Error:{1}"}, 
                          
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(STORE_RESTORE_ORG_ERR), 
                        "XARecoveryStore: Error restoring original data file. Db:{0} Error:{1}"},
                          
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(STORE_COPY_RESIZE_ERR), 
                        "XARecoveryStore: Error copying resized Data file. Db:{0}"},                
                          
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(STORE_DAMAGE_RENAME), 
                        "XARecoveryStore: Damaged data file renamed. Db:{0} renamed:{1}"},
                        
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(STORE_DAMAGE_RENAME_ERR), 
                        "XARecoveryStore: Error renaming damaged data file. Db:{0} Error:{1}"},   
                          
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(STORE_DAMAGE_DELETE), 
                        "XARecoveryStore: Damaged data file deleted. Db:{0}"},  
                          
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(STORE_DAMAGE_DELETE_ERR), 
                        "XARecoveryStore: Error deleting damaged data file. Db:{0} Error:{1}"},     
                        
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(STORE_DAMAGE_RECREATE_ERR), 
                        "XARecoveryStore: Error re-creating damaged data file. Db:{0} Error:{1}"},
                          
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(STORE_DAMAGE_RECREATE), 
                        "XARecoveryStore: Damaged data file re-created. Db:{0}"}, 
          
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(INIT_XA), 
                  "XA Recovery Store initialized"}, 
          
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(INIT_XA_FAILURE), 
                  "Unrecoverable Exception while initializing the XA Recovery Store: {0}"}, 
          
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(INIT_XA_STORE_NULL), 
                  "XA Recovery Store could not be created."}, 
          
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(XASTORE_STARTTX), 
                  "XARecoveryStore: Start tx for xid={0}"},
          
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(XASTORE_STATUS), 
                  "XARecoveryStore: Storing status={0} for global xid={1}"}, 
          
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(XASTORE_STATUS_NOXID), 
                  "XARecoveryStore: Global xid={0} not found. Failed attempt to store status={1}"}, 
          
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(DUP_XID_START), 
                  "XARecoveryStore: Transaction start for xid={0} failed. Transaction for this xid has already been started."}, 
          
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(XASTORE_RESOURCE_STATUS), 
                    "XARecoveryStore: Storing status={0} for resource={1} for global xid={2}"}, 
          
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(DUP_XID_RESOURCE_UPDT), 
                    "XARecoveryStore: Global xid={0} not found. Staus update for resource={1} failed, status={2}."}, 
          
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(XASTORE_ERASE_TXN), 
                    "XARecoveryStore: erasing Transaction: Xid={0}"}, 
          
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(XA_SHUTDOWN), 
                      "XA Recovery Store shutdown completed."}, 
          
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(XA_SHUTDOWN_ERROR), 
                      "Error while shutting down XA Recovery Store:{0}."},
          
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(XA_XARESOURCE_RECOVER_ERROR), 
                      "Recover call on XAResource:{0} failed. Exception:{1}, Error Code:{2}"},
          
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(TX_STORING_UNRESOLVED), 
                      "Unable to auto-resolve xid:{0}. Manual resolution required Error:{1}"},                
          
        { String.valueOf(TRAN_MSG)+"."+String.valueOf(TX_ACTIVE_NO_CLOSE), 
                      "Active transaction detected while completing service {0}. Rolling back pending operations."},
        { String.valueOf(TRAN_MSG)+"."+String.valueOf( TX_ACTIVE_NO_RESOURCE ),
                      "Transaction context with no enlisted resources " +
                      "detected while completing service {0}"}, 
          
       { String.valueOf(TRAN_MSG)+"."+String.valueOf( TX_ACTIVE_NO_CLOSE_CLEAN_TOPTRAN ),
                  "Active transaction detected while cleaning Top Transaction "+
                  "for service {0}. Rolling back pending operations." },
        { String.valueOf(TRAN_MSG)+"."+String.valueOf( TX_ACTIVE_AFTER_CLEANUP ),
                "Active transaction found with the thread after cleanup "+
                "while completing service {0}. Check the cleanup process."},
        { String.valueOf(TRAN_MSG)+"."+String.valueOf( TX_ACTIVE_NO_RESOURCE_CLEAN_TOPTRAN ),
          "Transaction context with no enlisted resources " +
          "detected while cleaning Top Transaction for service {0}"},
        { String.valueOf(TRAN_MSG)+"."+String.valueOf( XA_LOGGING_MSG), 
                      "XA Transaction Logging: {0}"}, 
          
                
    };
    
/**
 * Returns the same static array on every call, not a copy. ListResourceBundle calls this the first
 * time an instance needs its lookup and copies the pairs into its own map, so later changes to the
 * array are not seen by that instance.
 */
public Object[][] getContents() {
        return contents;
    }
  
}
