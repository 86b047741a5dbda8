/*
 * Supplies the transaction manager's message texts as a ListResourceBundle keyed by numeric
 * strings. Each key is BASE_NUM (9000) plus an offset, turned into a string, so
 * TRAN_NOT_FOR_THREAD is "9102", and a lookup must use that string, not the int. The constants
 * give callers symbolic names, and contents pairs each one with its text; getContents hands that
 * table to the ResourceBundle machinery. Offsets run from 101 to 108 and from 110 to 150, leaving
 * 109 free.
 */
package com.wm.app.b2b.server.jca.transactions.resources;

import java.util.ListResourceBundle;

public class TranBundle extends ListResourceBundle
{
    /**
     * Base number of the message resource keys.
     */
    protected static final int BASE_NUM = 9000;  
    
    // Exceptions
    public static final String INCOMPLETE_CHILDREN            = String.valueOf(BASE_NUM + 101);
    /**
     * A new key needs an offset no other constant uses. Two equal key strings in contents would
     * leave only one of their texts retrievable, with nothing reporting the clash.
     */
    public static final String TRAN_NOT_FOR_THREAD            = String.valueOf(BASE_NUM + 102);
    public static final String TRAN_NOT_ACTIVE                = String.valueOf(BASE_NUM + 103);
    public static final String NO_TRANS_FOR_THREAD 		      = String.valueOf(BASE_NUM + 104);
    public static final String TRAN_NOT_WMTRAN                = String.valueOf(BASE_NUM + 105);
    public static final String FORMATID		                  = String.valueOf(BASE_NUM + 106);
    public static final String GLOBALID		                  = String.valueOf(BASE_NUM + 107);
    public static final String BRANCHQUAL	                  = String.valueOf(BASE_NUM + 108);

    // Transaction Status
    public static final String STATUS_ACTIVE				  = String.valueOf(BASE_NUM + 110);
    /**
     * Status keys take offsets 110 to 119, one for each status text in contents.
     */
    public static final String STATUS_COMMITTED			      = String.valueOf(BASE_NUM + 111);
    public static final String STATUS_COMMITTING 		      = String.valueOf(BASE_NUM + 112);
    public static final String STATUS_MARKED_ROLLBACK 		  = String.valueOf(BASE_NUM + 113);
    public static final String STATUS_NO_TRANSACTION 		  = String.valueOf(BASE_NUM + 114);
    public static final String STATUS_PREPARED 				  = String.valueOf(BASE_NUM + 115);
    public static final String STATUS_PREPARING 			  = String.valueOf(BASE_NUM + 116);
    public static final String STATUS_ROLLEDBACK 			  = String.valueOf(BASE_NUM + 117);
    public static final String STATUS_ROLLING_BACK			  = String.valueOf(BASE_NUM + 118);
    public static final String STATUS_UNKNOWN 				  = String.valueOf(BASE_NUM + 119);
    
    public static final String ALREADY_MARKED_ROLLBACK 		  = String.valueOf(BASE_NUM + 120);
    public static final String ROLLBACK_FAILED_BAD_STATE 	  = String.valueOf(BASE_NUM + 121);
    public static final String LOG_CAN_NOT_BE_NULL 			  = String.valueOf(BASE_NUM + 122);
    public static final String XID_CAN_NOT_BE_NULL 		      = String.valueOf(BASE_NUM + 123);
    public static final String RESOURCE_CAN_NOT_BE_NULL 	  = String.valueOf(BASE_NUM + 124);
    public static final String THREAD_ALREADY_WITH_THIS_TX 	  = String.valueOf(BASE_NUM + 125);
    public static final String THREAD_WITH_ANOTHER_TX 		  = String.valueOf(BASE_NUM + 126);
    public static final String DEFAULT_LOG_MSG 				  = String.valueOf(BASE_NUM + 127);
    /**
     * These two texts end in ": " with no placeholder, so any appended detail follows the colon
     * directly.
     */
    public static final String CAN_NOT_SUSPEND 				  = String.valueOf(BASE_NUM + 128);
    public static final String CAN_NOT_RESUME 				  = String.valueOf(BASE_NUM + 129);
    public static final String NESTED_TRANS_NOT_SUPPORTED 	  = String.valueOf(BASE_NUM + 130);
    public static final String PROPERTIES_CAN_NOT_BE_NULL 	  = String.valueOf(BASE_NUM + 131);
    /**
     * For these keys the text is the XA return code or flag name itself, so the lookup turns a key
     * into a printable name.
     */
    public static final String XA_OK 						  = String.valueOf(BASE_NUM + 132);
    public static final String XA_RDONLY					  = String.valueOf(BASE_NUM + 133);
    public static final String TMSUSPEND 					  = String.valueOf(BASE_NUM + 134);
    public static final String TMSUCCESS 					  = String.valueOf(BASE_NUM + 135);
    public static final String TMSTARTRSCAN				   	  = String.valueOf(BASE_NUM + 136);
    public static final String TMRESUME 					  = String.valueOf(BASE_NUM + 137);
    public static final String TMONEPHASE 					  = String.valueOf(BASE_NUM + 138);
    public static final String TMNOFLAGS					  = String.valueOf(BASE_NUM + 139);
    public static final String TMJOIN 						  = String.valueOf(BASE_NUM + 140);
    public static final String TMFAIL 						  = String.valueOf(BASE_NUM + 141);
    public static final String TMENDRSCAN				   	  = String.valueOf(BASE_NUM + 142);
    public static final String SERIALIZE_ACTIVE_TRANS_ERR	  = String.valueOf(BASE_NUM + 143);
    public static final String IS_RUNTIME_EXCEPTION			  = String.valueOf(BASE_NUM + 144);
    /**
     * Several texts from here on carry {0}, {1} and {2} placeholders in java.text.MessageFormat
     * syntax. In that syntax a single quote starts a quoted section, so an apostrophe in new text
     * of this kind must be written twice.
     */
    public static final String UNABLE_TO_INIT_XASTORE       = String.valueOf(BASE_NUM + 145);
    public static final String INIT_XASTORE_NULL            = String.valueOf(BASE_NUM + 146);
    
    public static final String DUP_XID_START                = String.valueOf(BASE_NUM + 147);
    public static final String XID_NOT_FOUND                = String.valueOf(BASE_NUM + 148);
    public static final String DUP_XID_RESOURCE_UPDT        = String.valueOf(BASE_NUM + 149);
    public static final String STATUS_TWO_LOCAL_TX         = String.valueOf(BASE_NUM + 150);


    /**
     * Return a table of key-value pairs with associated localized messages.
     *
     * @return contents the java key value pairs
     */
    public Object [][] getContents() 
    {
        // Returns the static array itself, not a copy, so a caller that writes into it changes the
        // shared table.
        return(contents);
    }

    /**
     * This array must stay declared after all key constants. Static fields initialize in textual
     * order and the keys are computed at run time, so moving the array above them would store null
     * keys. ListResourceBundle rejects a null key or text with a NullPointerException when it
     * loads the table, so every key and every text must be non-null.
     */
    static final Object[][] contents = 
    {
        // Exceptions
        {INCOMPLETE_CHILDREN,              "transaction has incomplete child transactions"},
        {TRAN_NOT_FOR_THREAD,              "transaction is not with current thread"},
        {TRAN_NOT_ACTIVE,                  "transaction is not active"},
        {NO_TRANS_FOR_THREAD, 			   "current thread not with any transaction"},
        {TRAN_NOT_WMTRAN,                  "transaction not a Tran instance"},
        {FORMATID,                         "FormatId"},
        {GLOBALID,                         "GlobalId"},
        {BRANCHQUAL,                       "BranchQual"},

     	{STATUS_ACTIVE,				       "Transaction is active"},
     	{STATUS_COMMITTED, 			       "Transaction is committed"},
     	{STATUS_COMMITTING, 			   "Transaction is committing"},
     	{STATUS_MARKED_ROLLBACK, 	       "Transaction is marked for rollback"},
     	{STATUS_NO_TRANSACTION, 		   "No Transaction"},
     	{STATUS_PREPARED, 				   "Transaction is prepared"},
     	{STATUS_PREPARING, 			       "Transaction is preparing"},
     	{STATUS_ROLLEDBACK, 			   "Transaction is rolled back"},
     	{STATUS_ROLLING_BACK, 		       "Transaction is rolling back"},
     	{STATUS_UNKNOWN, 				   "Transaction status is unknown"},
     	
     	{ALREADY_MARKED_ROLLBACK, 		   "tran was rolled back because tran was marked for rollback"},
     	{ROLLBACK_FAILED_BAD_STATE, 	   "Rollback failed due to status"},
     	{LOG_CAN_NOT_BE_NULL, 			   "log can not be null"},
     	{XID_CAN_NOT_BE_NULL, 		       "XID can not be null"},
     	{RESOURCE_CAN_NOT_BE_NULL, 	       "resource can not be null"},
     	{THREAD_ALREADY_WITH_THIS_TX, 	   "thread already associated with this transaction"},
     	{THREAD_WITH_ANOTHER_TX,       	   "thread already associated with another transaction"},
     	{DEFAULT_LOG_MSG,    			   "missing message resource"},
     	{CAN_NOT_SUSPEND,        		   "can not suspend due to state: "},
     	{CAN_NOT_RESUME,        		   "can not resume due to state: "},
     	{NESTED_TRANS_NOT_SUPPORTED,  	   "another tran active. nested tran disabled in settings"},
     	{PROPERTIES_CAN_NOT_BE_NULL,  	   "properties can not be null"},
     	{XA_OK,  	                       "XA_OK"},
     	{XA_RDONLY, 	                   "XA_RDONLY"},
     	{TMSUSPEND,  	                   "TMSUSPEND"},
     	{TMSUCCESS, 	                   "TMSUCCESS"},
     	{TMSTARTRSCAN,  	               "TMSTARTRSCAN"},
     	{TMRESUME, 	                       "TMRESUME"},
     	{TMONEPHASE,  	                   "TMONEPHASE"},
     	{TMNOFLAGS, 	                   "TMNOFLAGS"},
     	{TMJOIN,  	                       "TMJOIN"},
     	{TMFAIL,  	                       "TMFAIL"},
     	{TMENDRSCAN,  	                   "TMENDRSCAN"},
     	{SERIALIZE_ACTIVE_TRANS_ERR,  	   "can not serialize when transactions are active"},
     	{IS_RUNTIME_EXCEPTION,             "runtime exception occured.  see error log for details."},

        {UNABLE_TO_INIT_XASTORE,           "Unrecoverable Error while initializing XA Store: {0}"},
        {INIT_XASTORE_NULL,                "The XA store could not be initialized."},
        {DUP_XID_START,                    "Transaction start for xid={0} failed. Transaction for this xid has already been started."},
        {XID_NOT_FOUND,                    "Failed attempt to store global status={0} for xid={1}. XID not found."},
        {DUP_XID_RESOURCE_UPDT,            "Failed attempt to store resource status={0} for xid={1}, resource={2}. XID not found."},
        
        {STATUS_TWO_LOCAL_TX,             "commit failed. more than one local transaction enlisted."},
        };
}
