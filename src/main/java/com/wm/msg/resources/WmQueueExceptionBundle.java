/*
 * Holds the queue exception texts for the messaging layer, keyed by numeric error codes 9101 to
 * 9126 expressed as strings. Each public constant names one code and is paired with one message in
 * the contents table, so callers can raise or look up an error by constant rather than by literal
 * text. The bundle also reports a fixed component letter and facility number alongside the
 * messages, and locale subclasses inherit all of it. Messages with arguments use
 * MessageFormat-style placeholders starting at {0}.
 */
package com.wm.msg.resources;

import com.wm.util.B2BListResourceBundle;

/**
* All queue exception strings are defined here.
*
*/

public class WmQueueExceptionBundle extends B2BListResourceBundle {
    
    /**
     * String.valueOf turns each code into its decimal text, e.g. 9101 becomes "9101", because
     * resource bundle keys are looked up as strings. Codes run consecutively with one per
     * constant, and a new code must also get a row in the contents table or lookups for it will
     * fail.
     */
    public static final String WMQUEUE_MISSING_CON_OBJ				= String.valueOf(9101);
    public static final String WMQUEUE_MISSING_QUEUE_OBJ			= String.valueOf(9102);
    public static final String WMQUEUE_MISSING_LISTENER_OBJ			= String.valueOf(9103);
    public static final String WMQUEUE_SEMA_INTERRUPTED	    		= String.valueOf(9104);
    public static final String WMQUEUE_MISSING_CON_ID				= String.valueOf(9105);
    public static final String WMQUEUE_COMMIT_NONTRANS_CON			= String.valueOf(9106);
    public static final String WMQUEUE_ROLLBACK_NONTRANS_CON		= String.valueOf(9107);
    public static final String WMQUEUE_NOT_ACK_TRANS_CON	    	= String.valueOf(9108);
    public static final String WMQUEUE_NOT_ACK_AUTOACK_CON	    	= String.valueOf(9109);
    public static final String WMQUEUE_NOT_RECOVER_TRANS_CON		= String.valueOf(9110);
    public static final String WMQUEUE_SELECTORS_NOT_IMPL			= String.valueOf(9111);
    public static final String WMQUEUE_MISSING_CLASSNAME			= String.valueOf(9112);
    public static final String WMQUEUE_ERROR_CREATE					= String.valueOf(9113);
    public static final String WMQUEUE_QUEUE_NOTIN_REPO				= String.valueOf(9114);
    public static final String WMQUEUE_CON_FACT_NOTIN_REPO			= String.valueOf(9115);
    public static final String WMQUEUE_DUP_QUEUE					= String.valueOf(9116);
    public static final String WMQUEUE_QUEUE_NOT_ASSO_CONFAC		= String.valueOf(9117);
    public static final String WMQUEUE_PROV_NOT_SUPPORT_TEST		= String.valueOf(9118);
    public static final String WMQUEUE_NOT_FIND_REPO_CTX			= String.valueOf(9119);
    public static final String WMQUEUE_WAITING_INTERRUPTED      	= String.valueOf(9120);
    public static final String WMQUEUE_INVALID_POOL_HANDLE      	= String.valueOf(9121);      
    public static final String WMQUEUE_CANNOT_OBTAIN_QUEUE      	= String.valueOf(9122);
    public static final String WMQUEUE_CONN_IS_NULL					= String.valueOf(9123);
    public static final String WMQUEUE_TARGET_QUEUE_IS_NULL			= String.valueOf(9124);
    public static final String WMQUEUE_REPLY_QUEUE_IS_NULL			= String.valueOf(9125);   
    public static final String WMQUEUE_TIMEOUT_IS_ZERO				= String.valueOf(9126);    

    /**
     * Returns the constant component letter S for every locale, because subclasses such as the
     * English bundle do not override it.
     */
    public String getProdComponent()
    {
        return "S";
    }

    /**
     * Returns the constant facility number 89, which, like the component letter, is fixed per
     * bundle class rather than per message.
     */
    public int getFacility()
    {
        return 89;
    }

    /**
     * Hands back the static table itself, not a copy.
     */
    public Object[][] getContents()
    {
       return contents;
    }
    
    
    /**
     * Twenty-six rows, one for each code constant above and in the same order. The texts for
     * create errors, repository lookups, queue association and repository context take a {0}
     * argument, and the create and duplicate-association texts also take {1}. The remaining texts
     * take no arguments.
     */
    static final Object[][] contents = {
    	{WMQUEUE_MISSING_CON_OBJ,			"Required connection object, is null" 		},
    	{WMQUEUE_MISSING_QUEUE_OBJ,			"Required queue object, is null" 			},
    	{WMQUEUE_MISSING_LISTENER_OBJ,		"Required queue listener object, is null"	},
    	{WMQUEUE_SEMA_INTERRUPTED,        	"Semaphore interrupted" 					},
    	{WMQUEUE_MISSING_CON_ID,			"Connection id can not be null"				},
    	{WMQUEUE_COMMIT_NONTRANS_CON,       "Can not commit a non-transacted connection"},
    	{WMQUEUE_ROLLBACK_NONTRANS_CON,		"Can not rollback a non-transacted connection"},
    	{WMQUEUE_NOT_ACK_TRANS_CON,        	"Can not acknowledge a transacted connection" 			},  
    	{WMQUEUE_NOT_ACK_AUTOACK_CON,       "Can not acknowledge a AUTO_ACKNOWLEDGE connection" 	},  
    	{WMQUEUE_NOT_RECOVER_TRANS_CON,     "Can not recover a transacted connection" 				},     
    	{WMQUEUE_SELECTORS_NOT_IMPL,       	"Selectors not implemented by Message provider" 		},
    	{WMQUEUE_MISSING_CLASSNAME,        	"Class name missing from IData object" 					},
    	{WMQUEUE_ERROR_CREATE,             	"Error in create(): {0} : {1}" 							},
    	{WMQUEUE_QUEUE_NOTIN_REPO,         	"Queue {0} not in repository" 							},
    	{WMQUEUE_CON_FACT_NOTIN_REPO,      	"Connection factory {0} not in repository" 				},
    	{WMQUEUE_DUP_QUEUE,                	"Duplicate association of queue {0} to connection factory {1}" 	},
    	{WMQUEUE_QUEUE_NOT_ASSO_CONFAC,    	"Queue not associated with connection factory {0}" 		},
    	{WMQUEUE_PROV_NOT_SUPPORT_TEST,    	"Provider does not support Server Setting Test" 		},
    	{WMQUEUE_NOT_FIND_REPO_CTX,        	"Could not find repository context for: {0}" 			},
    	{WMQUEUE_WAITING_INTERRUPTED,      	"Interrupted while waiting for next available connection" },    
    	{WMQUEUE_INVALID_POOL_HANDLE,      	"Invalid Connection pool handle" 						},
    	{WMQUEUE_CANNOT_OBTAIN_QUEUE,      	"Could not obtain context WmQueue" 						},
    	{WMQUEUE_CONN_IS_NULL,			   	"Connection can not be null" 							},
    	{WMQUEUE_TARGET_QUEUE_IS_NULL,		"Target queue can not be null" 							},
    	{WMQUEUE_REPLY_QUEUE_IS_NULL,		"Reply queue can not be null" 							},
    	{WMQUEUE_TIMEOUT_IS_ZERO,		   	"timeout must be > 0" 									},
    };
}
