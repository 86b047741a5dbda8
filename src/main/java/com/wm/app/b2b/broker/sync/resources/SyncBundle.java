/*
 * Supplies the Messaging Synchronizer's user-facing message texts as a Java ListResourceBundle,
 * keyed by short numeric strings from "0" to "24". Code loads it by base name with
 * ResourceBundle.getBundle and calls getString with a key. For example, SyncState fetches key "13"
 * when a deleted sync entry is still present, and SyncStateManager fetches key "12" when the
 * repository cannot be opened. The public constants give each numeric key a name, and the contents
 * table pairs each constant with its text.
 */
package com.wm.app.b2b.broker.sync.resources;

import java.util.ListResourceBundle;

/**
 * Serves as the base bundle; locale subclasses such as SyncBundle_en inherit its contents.
 */
public class SyncBundle extends ListResourceBundle {

	/* A key string indicating the synchronizer is already running */
	public final static String ALREADY_INITIALIZED    = "0";
	/* A key string indicating the broker transport cannot be obtained */
	public final static String CAN_NOT_GET_TRANSPORT  = "1";
	// A key string indicating a connection failure 
	public final static String CAN_NOT_GET_CLIENT     = "2";
	// A key string indicating an error
	public final static String ALREADY_SHUTDOWN       = "3";
	// A key string indicating an error
	public final static String NO_CLIENT              = "4";
	/**
	 * Keys 5 and 6 report that the synchronizer is disabled and that it has shut down.
	 */
	public final static String DISABLED               = "5";
	public final static String SHUTDOWN               = "6";
	// A key string indicating broker event definition has changed
	public final static String BROKER_EVENT_DEF_CHANGED        = "7";
	// A key string indicating an error
	public final static String SYNC_STATUS_CHANGE_ERROR        = "8";
	// A key string indicating an error
	public final static String SUBMIT_MANY_FAIL_AT             = "9";
	// A key string indicating an error
	public final static String SYNC_MANY_FAIL_AT               = "10";
	// A key string indicating an error
	public final static String SYNC_LOCK_FAILED                = "11";
	/**
	 * Key 12 is logged when the repository directory for sync state cannot be opened or created.
	 */
	public final static String CAN_NOT_OPEN_REPO               = "12";
	/**
	 * Key 13 is prepended to the document type name when its sync entry is still present after a
	 * delete.
	 */
	public final static String CAN_NOT_DESTROY                 = "13";
	/**
	 * Keys 14 and 15 cover a missing document type name and a name without a stored sync state.
	 */
	public final static String NSNAME_REQUIRED                 = "14";
	public final static String NSNAME_HAS_NO_SYNC_STATE        = "15";
	public final static String IS_NOT_CONNECTED_TO_BROKER      = "16";
	public final static String CAN_NOT_ADD_TO_CAN_PUB_LIST     = "17";
	public final static String CAN_NOT_ADD_TO_CAN_SUB_LIST     = "18";
	/**
	 * Key 19's text embeds newlines and a tab around the trigger list placed at {0}.
	 */
	public final static String HAS_SUBSCRIBERS                 = "19";
	public final static String BROKER_EVENT_DEF_INFOSET_CHANGED       = "20";
	public final static String SUBMIT_DOC_TYPE_NOT_EXIST       = "21";
	public final static String SUBMIT_NODE_NOT_DOC_TYPE        = "22";
	public final static String SUBMIT_NODE_NOT_PUBLISHABLE_DOC_TYPE        = "23";
	/**
	 * Key 24 is listed in contents ahead of key 12; row order has no effect because lookup goes by
	 * key.
	 */
	public final static String SYNC_IS_MODIFIABLE_FALSE        = "24";

	/**
	 * Texts with {0} or {1} hold placeholders in MessageFormat style; getString returns them
	 * unfilled, so callers that need the values must format the text themselves.
	 */
	static final Object[][] contents = {
			{ ALREADY_INITIALIZED,    "Messaging Synchronizer cannot be initialized; it is already running" },
			{ CAN_NOT_GET_TRANSPORT,  "Messaging Synchronizer cannot reach the Broker; cannot obtain an admin transport" },
			{ CAN_NOT_GET_CLIENT,     "Messaging Synchronizer cannot reach the Broker; cannot obtain an admin client" },
			{ ALREADY_SHUTDOWN,       "Messaging Synchronizer cannot be shutdown; it is not currently running" },
			{ NO_CLIENT,              "Messaging Synchronizer cannot reach provider; the admin client has not been initialized" },
			{ DISABLED,               "Messaging Synchronizer has been disabled" },
			{ SHUTDOWN,               "Messaging synchronizer shutdown" },
			{ BROKER_EVENT_DEF_CHANGED, "Document type {0} changed on provider" },
			{ SYNC_STATUS_CHANGE_ERROR, "Messaging Synchronizer cannot update status of document type {0}; an internal error occurred" },
			{ SUBMIT_MANY_FAIL_AT,      "Cannot submit document type {0}; the following error occurred: {1} " },
			{ SYNC_MANY_FAIL_AT,        "Cannot sync document type {0} to provider; the following error occurred: {1} " },
			{ SYNC_LOCK_FAILED,         "Unable to lock node {0}" },
			{ SYNC_IS_MODIFIABLE_FALSE, "Link to source is set to True for node [{0}]" },
			{ CAN_NOT_OPEN_REPO,                "Messaging Synchronizer cannot open repository for sync-state storage" },
			{ CAN_NOT_DESTROY,                  "Messaging Synchronizer cannot update sync state; cannot remove sync data from repository: {0}" },
			{ NSNAME_REQUIRED,                  "Messaging Synchronizer cannot update sync state; document type not specified" },
			{ NSNAME_HAS_NO_SYNC_STATE,         "Messaging Synchronizer cannot update sync state; document type {0} has no sync state" },
			{ IS_NOT_CONNECTED_TO_BROKER,       "Messaging Synchronizer cannot perform sync; Integration Server cannot connect to provider" },
			{ CAN_NOT_ADD_TO_CAN_PUB_LIST,      "Messaging Synchronizer cannot add document type {0} to client group {1} can-publish list" },
			{ CAN_NOT_ADD_TO_CAN_SUB_LIST,      "Messaging Synchronizer cannot add document type {0} to client group {1} can-subscribe list" },
			{ HAS_SUBSCRIBERS,                  "References to this document type found in the following Triggers:\n\n\t{0}\n\nDelete references before deleting document type." },
			{ BROKER_EVENT_DEF_INFOSET_CHANGED, "Document type Infoset {0} changed on provider" },
			{ SUBMIT_DOC_TYPE_NOT_EXIST,        "Cannot submit document type {0}; no such document type exists" },
			{ SUBMIT_NODE_NOT_DOC_TYPE,         "Cannot submit document type {0}; not a document type" },
			{ SUBMIT_NODE_NOT_PUBLISHABLE_DOC_TYPE, "Cannot submit document type {0}; not a publishable document type" },
	};

	/* (non-Javadoc)
	 * @see java.util.ResourceBundle#getContents()
	 */
	protected Object[][] getContents() {
		// Returns the shared static array; ListResourceBundle reads it to build the key lookup.
		return contents;
	}
}
