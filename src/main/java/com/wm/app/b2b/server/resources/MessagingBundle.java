/*
 * Supplies a resource bundle of message templates for a messaging subsystem, identified by product
 * component "S" and facility 153. Messages are addressed in two ways. Integer constants hold a
 * number N that matches a literal key "153.N" in the contents table. String constants hold decimal
 * text such as "9001" that appears unchanged as a key. Each template uses positional placeholders
 * {0}, {1} and so on, which the caller fills with arguments. getContents exposes the one static
 * table, and getProdComponent and getFacility report the identifiers that go with it.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Keeps no instance state; every instance returns the same component letter, facility number and
 * static table, so instances differ only in identity.
 */
public class MessagingBundle
  extends B2BListResourceBundle
{
  /**
   * Returns the fixed one-letter component "S" on every call, with no branching or state.
   */
  public String getProdComponent()
  {
    return "S";
  }
  
  /**
   * Returns FAC, the 153 that prefixes every integer-style key in contents. The keys are written
   * as literals such as "153.0" rather than built from FAC, so changing FAC alone would leave the
   * table's keys unchanged and out of step with this method.
   */
  public int getFacility() {
    return FAC;
  }
  
  /**
   * The facility number that getFacility() returns.
   */
  private static final int FAC = 153;
  /**
   * Each integer constant from here to LOG_UNEXPECTED_ERROR is only the number after the dot in a
   * contents key. For example, STARTED is 0 and pairs with the row "153.0", and SHUTDOWN is 1 and
   * pairs with "153.1". A new integer message needs both a constant and a row whose key is "153."
   * followed by that value.
   */
  public static final int STARTED = 0;
  public static final int SHUTDOWN = 1;
  /**
   * Value 2 maps to "153.2", whose template has one placeholder, {0}, for the thread pool maximum
   * that could not be set.
   */
  public static final int UNABLE_TO_SET_THREAD_MAX = 2;
  public static final int ERROR_LOADING_CONFIG = 3;
  public static final int ERROR_STARTING_CONNECTION_ALIAS = 4;
  /**
   * Codes 4 and 5 both take {0} for the alias and {1} for the error text; the text for 5 adds that
   * the alias is now disabled. Code 94 further down is a three-argument variant whose {1} is a
   * retry interval in seconds.
   */
  public static final int ERROR_STARTING_CONNECTION_ALIAS_DISABLING = 5;
  public static final int CONNECTION_ALIAS_STOPPED = 6;
  public static final int CONNECTION_ALIAS_STARTED = 7;
  /**
   * Row "153.8" takes {0} for the alias and {1} for a wait in milliseconds. With arguments "a1"
   * and 5000, the text reads "...attempting to publish... waiting up to 5000 milliseconds for
   * reconnect."
   */
  public static final int PUBLISH_WAIT = 8;
  public static final int MESSAGING_CONFIG_FILE_NOT_FOUND = 9;
  public static final int WM_MESSAGING_NOT_CONFIGURED = 10;
  public static final int UNABLE_TO_LOAD_CONFIG = 11;
  public static final int UNABLE_TO_LOAD_CONFIG_FNF = 12;
  /**
   * Codes 13 through 15 all carry the alias in {0}; only 15 also takes {1} for the failure detail,
   * while 14 has no placeholders at all.
   */
  public static final int REGISTERING_NEW_ALIAS = 13;
  public static final int NO_DATA_IN_CONFIG = 14;
  public static final int UNABLE_TO_LOAD_ALIAS_CONFIG = 15;
  public static final int COULD_NOT_START_EXECUTION_TASK = 16;
  public static final int UNABLE_TO_DESTROY_CSQ = 17;
  

  /**
   * Row "153.19" takes a single argument, the cause, placed after a fixed sentence saying the CSQ
   * feature will not work for any alias.
   */
  public static final int UNABLE_TO_START_CSQ_FACTORY = 19;
  
  /**
   * Row "153.22" takes three arguments in this order: session type {0}, alias {1} and error {2}.
   */
  public static final int ERROR_CLOSING_SESSION = 22;
  public static final int ERROR_SHUTTING_DOWN_CSQ_FAC = 23;
  public static final int CSQ_UNABLE_TO_RETRIEVE_PRODUCER = 24;
  public static final int CSQ_DISPATCHER_FAILURE = 25;
  /**
   * Code 26 takes four arguments: dispatcher name {0}, destination {1}, retry count {2} and error
   * {3}. Code 27 has the same shape without the count, so its error moves to {2}.
   */
  public static final int CSQ_UNABLE_TO_SEND_AFTER_RETRY = 26;
  public static final int CSQ_UNABLE_TO_SEND = 27;
  /**
   * Codes 28 and 29 form a pair, as do 31 and 32: the first of each reports an out-of-memory
   * failure and the retry, and the second reports a successful reprocess. Only 28 has a
   * placeholder, {0} for the CSQ name.
   */
  public static final int CSQ_OOM_DURING_ACK = 28;
  public static final int CSQ_OOM_DURING_ACK_SUCCESS = 29;
  public static final int CSQ_UNABLE_TO_ACK = 30;
  public static final int CSQ_OOM_DURING_SEND = 31;
  public static final int CSQ_OOM_DURING_SEND_SUCCESS = 32;
  
  /**
   * Codes 40 through 43 all put the trigger name in {0} and the detail, either the principal or
   * the failure text, in {1}.
   */
  public static final int ADDED_SUBSCRIPTION_PRINCIPAL = 40;
  public static final int PREPROCESSING_FAILURE = 41;
  public static final int PROCESSING_FAILURE = 42;
  public static final int POSTPROCESSING_FAILURE = 43;
  public static final int ERROR_RELOADING_TRIGGER = 44;
  /**
   * Codes 45 and 46 take only the trigger name in {0}. Code 47 has no placeholders.
   */
  public static final int ACKNOWLEDGED_MESSAGES = 45;
  public static final int RECOVERED_MESSAGES = 46;
  public static final int WARNING_INITIALIZING_SESSION = 47;
  /**
   * Code 48 takes only the alias. Code 49 takes the alias in {0} and a reconnect count in {1};
   * with 3, the text reads "...attempt to reconnect 3 time(s)...".
   */
  public static final int DISCONNECTED_FROM_UM_INACTIVE = 48;
  public static final int DISCONNECTED_FROM_UM = 49;
  public static final int RECONNECTED_TO_UM = 50;
  /**
   * Code 51 takes the maximum thread count in {0}. Codes 52 and 54 take the alias, and 53 takes
   * the trigger name plus error.
   */
  public static final int CREATED_TRIGGER_THREAD_POOL = 51;
  public static final int STARTING_ALL_TRIGGERS = 52;
  public static final int UNABLE_TO_START_TRIGGER = 53;
  public static final int STOPPING_ALL_TRIGGERS = 54;
  /**
   * Codes 55 and 56 both take the trigger in {0}; {1} is the document type list for 55 and the
   * alias for 56. Code 57 uses {1} for a timeout in seconds.
   */
  public static final int RELOAD_TRIGGER_BC_DEPENDENCY = 55;
  public static final int RELOAD_TRIGGER_BC_ALIAS_DEPENDENY = 56;
  public static final int FORCING_TRIGGER_TO_STOP = 57;
  public static final int TRIGGER_STOPPING_BC_ERROR = 58;
  /**
   * Row "153.59" takes three arguments: alias {0}, current attempt {1} and total attempts {2}.
   * With 2 and 5, the text reads "[attempt 2 of 5]". Row "153.60" reuses {1} as the number of
   * attempts made.
   */
  public static final int TRY_AGAIN_TO_UM = 59;
  public static final int TRY_AGAIN_TO_UM_ENDED = 60;
  public static final int TRIGGER_DISCONNECTED_FROM_UM = 61;
  public static final int TRIGGER_RECONNECTED_TO_UM = 62;
  /**
   * Code 63 takes the trigger in {0} and a wait time in {1}. Codes 61, 62 and 64 take only the
   * trigger name.
   */
  public static final int TRIGGER_TRY_AGAIN_TO_UM = 63;
  public static final int TRIGGER_TRY_AGAIN_TO_UM_ENDED = 64;
  public static final int RELOAD_TRIGGER_IN_ERROR_STATE = 65;
  /**
   * Codes 66 through 69 each take only the trigger name in {0}, one for each lifecycle change:
   * started, stopped, suspended and resumed.
   */
  public static final int TRIGGER_STARTED = 66;
  public static final int TRIGGER_STOPPED = 67;
  public static final int TRIGGER_SUSPENDED = 68;
  public static final int TRIGGER_RESUMED = 69;
  /**
   * Code 70 takes the trigger in {0} and the rejected message in {1}. Code 71 covers a batch and
   * takes only the trigger.
   */
  public static final int TRIGGER_NO_ROUTING_RULE_FOUND = 70;
  public static final int TRIGGER_NO_ROUTING_RULE_FOUND_BATCH = 71;
  
  /**
   * Codes 72 and 73 have no placeholders. Codes 74 and 77 take a trigger name. Code 75 takes a
   * service name and the resource status it returned. Codes 76 and 78 add an exception as {1}.
   */
  public static final int RESOURCE_MONITOR_SCHEDULED_NEW_TASK = 72;
  public static final int RESOURCE_MONITOR_RESUMED_LAST_TRIGGER = 73;
  public static final int RESOURCE_MONITOR_MONITORING_TRIGGER = 74;
  public static final int RESOURCE_MONITOR_CHECKING_RESOURCE = 75;
  public static final int RESOURCE_MONITOR_CHECKING_RESOURCE_EXCEPTION = 76;
  public static final int RESOURCE_MONITOR_RESUMED_TRIGGER = 77;
  public static final int RESOURCE_MONITOR_RESUMED_TRIGGER_EXCEPTION = 78;
  /**
   * Row "153.79" takes one argument, the exception, appended after a fixed explanation that the
   * ack/recover API is unavailable.
   */
  public static final int INVALID_UM_API_ACK = 79;
  
  /**
   * Codes 80 and 81 each take only the alias in {0}, for starting and stopping the request-reply
   * handler.
   */
  public static final int REQ_REPLY_STARTING_HANDLER = 80;
  public static final int REQ_REPLY_STOPPING_HANDLER = 81;
  
  /**
   * Row "153.82" takes the alias in {0} and the package name in {1}.
   */
  public static final int PKG_NOT_READY = 82;
  
  /**
   * Code 83 takes the alias and a wait in milliseconds. Codes 84 and 85 take one error argument.
   * Codes 86 and 87 take the trigger and failure text, and their fixed wording differs in whether
   * the trigger must be restarted by hand.
   */
  public static final int WAITING_TO_RECONNECT = 83;
  public static final int HISTORY_DB_UNABLE_TO_ACK = 84;
  public static final int HISTORY_DB_UNABLE_TO_DELETE = 85;
  public static final int HISTORY_DB_NOT_CONFIGURED = 86;
  public static final int HISTORY_DB_NOT_AVAILABLE = 87;
  
  
  /**
   * Row "153.88" takes three arguments: trigger {0}, document ID {1} and the delivery attempt
   * limit {2}. With a limit of 5, the text reads "Delivery Count has exceeded 5 attempts."
   */
  public static final int TRIGGER_EXCEEDED_DELIVERY_COUNT = 88;
  public static final int DECODING_FAILURE = 89;
  /**
   * Codes 90 and 91 take the password key in {0} and the error in {1}. Code 89 takes the trigger
   * and the decoding failure.
   */
  public static final int CANT_RETRIEVE_PASS = 90;
  public static final int CANT_SET_PASS = 91;
  
  /**
   * Codes 93 and 95 take three arguments in the same order, trigger {0}, named object {1} and
   * channel {2}; they differ only in the word "Priority".
   */
  public static final int CREATED_PRIORITY_NAMED_OBJECT = 93;
  public static final int ERROR_STARTING_CONNECTION_ALIAS_RETRY = 94;
  public static final int CREATED_NAMED_OBJECT = 95;
  /**
   * Codes 96 through 103 all put the channel in {0} and the alias in {1}. Only 98 and 101 add an
   * error as {2}.
   */
  public static final int CHANNEL_CREATED = 96;
  public static final int CHANNEL_ALREADY_EXISTS = 97;
  public static final int CHANNEL_NOT_CREATED = 98;
  public static final int CHANNEL_NOT_CREATED_NOT_CONNECTED = 99;
  public static final int CHANNEL_DELETED = 100;
  public static final int CHANNEL_NOT_DELETED = 101;
  public static final int CHANNEL_NOT_DELETED_NOT_CONNECTED = 102;
  public static final int CHANNEL_NOT_DELETED_NOT_EXIST = 103;
  /**
   * Codes 104 through 106 shift one place compared with the channel codes: named object {0},
   * channel {1}, alias {2}. Code 105 adds the error as {3}.
   */
  public static final int REMOVED_NAMED_OBJ = 104;
  public static final int CANNOT_REMOVE_NAMED_OBJ = 105;
  public static final int CANNOT_REMOVE_NAMED_OBJ_NOT_CONNECTED = 106;
  /**
   * Row "153.107" has no placeholders. Code 108 takes the trigger and the subscribe failure.
   */
  public static final int NO_ADMIN_ON_UM_PREFIX_SHARED = 107;
  public static final int UNABLE_TO_SUBSCRIBE = 108;
  public static final int TRANSACTION_COMMIT_FAILED = 109;
  /**
   * Codes 401 and 402 take three arguments: the failing component {0}, the password handle {1} and
   * the exception {2}. Code 403 takes only the handle, and 404 takes only the alias whose
   * authentication type was reset.
   */
  public static final int UM_BA_PWD_SAVE_EXCEP = 401;
  public static final int UM_BA_PWD_RET_EXCEP = 402;
  public static final int UM_BA_NO_PWD_RET = 403;
  public static final int UM_AUTH_TYPE_RESET_TO_NONE = 404;
  
  /**
   * Row "153.998" is the bare template "{0}", so the formatted text is exactly the first argument.
   * Row "153.999" wraps that argument in a fixed unexpected-error prefix.
   */
  public static final int LOG_MSG = 998;
  public static final int LOG_UNEXPECTED_ERROR = 999;
  /**
   * From here on the constants are Strings. String.valueOf(9001) yields "9001", and the contents
   * rows use these constants directly as keys with no "153." prefix. These messages are therefore
   * looked up by plain text such as "9001", not by facility plus number.
   */
  public static final String MISSING_REQUIRED_PARAMETER = String.valueOf(9001);
  public static final String INVALID_PARAMETER = String.valueOf(9002);
  /**
   * Codes 9003 and 9004 take the alias name; 9005 and 9008 take only the underlying error.
   */
  public static final String CONNECTION_ALIAS_ALREADY_EXISTS = String.valueOf(9003);
  public static final String NO_CSQ_FOUND = String.valueOf(9004);
  public static final String UNABLE_TO_PERSIST_TO_CSQ = String.valueOf(9005);
  /**
   * Code 9006 takes one error. Code 9007 takes the retry-queue error in {0} and the earlier CSQ
   * processing error in {1}.
   */
  public static final String UNABLE_TO_WRITE_TO_CSQ_RETRY_QUEUE = String.valueOf(9006);
  public static final String UNABLE_TO_WRITE_TO_CSQ_RETRY_QUEUE_BC_EX = String.valueOf(9007);
  public static final String CSQ_UNABLE_TO_RETRIEVE_MSG = String.valueOf(9008);
  /**
   * Code 9009 takes the alias and error. Codes 9010 and 9011 take the trigger name and the
   * listener error.
   */
  public static final String UNABLE_TO_SEND = String.valueOf(9009);
  public static final String UNABLE_TO_STOP_LISTENER = String.valueOf(9010);
  public static final String UNABLE_TO_RESUME_LISTENER = String.valueOf(9011);
  /**
   * Codes 9012 through 9014 have no placeholders and read as complete sentences. Code 9017 takes
   * the alias name that was not found.
   */
  public static final String SUBSYSTEM_NOT_INITIALIZED = String.valueOf(9012);
  public static final String CANNOT_CHANGE_ENABLED_ALIASES = String.valueOf(9013);
  public static final String CANNOT_DELETE_ENABLED_ALIASES = String.valueOf(9014);
  

  public static final String NO_ALIAS_FOUND = String.valueOf(9017);
  
  /**
   * Codes 9020 through 9022 have no placeholders; each refuses a CSQ pop, peek or clear while the
   * connection is active.
   */
  public static final String CANNOT_POP_CSQ_WHILE_ACTIVE = String.valueOf(9020);
  public static final String CANNOT_PEEK_CSQ_WHILE_ACTIVE = String.valueOf(9021);
  public static final String CANNOT_CLEAR_CSQ_WHILE_ACTIVE = String.valueOf(9022);
  

  /**
   * Code 9029 takes the trigger name. Code 9030 has no placeholders.
   */
  public static final String TRIGGER_ALREADY_RUNNING = String.valueOf(9029);
  public static final String REQ_REP_FAILED_NO_ENV = String.valueOf(9030);
  public static final String REQ_REP_FAILED_NO_TAG = String.valueOf(9031);
  public static final String REQ_REP_FAILED_NO_REPLY = String.valueOf(9031);
  
  /**
   * Codes 9032 through 9034 take the reply channel in {0} and the error in {1}. Codes 9035 and
   * 9036 take only the alias.
   */
  public static final String REQ_REP_CANNOT_CREATE_CHANNEL = String.valueOf(9032);
  public static final String REQ_REP_CANNOT_START_LISTENER = String.valueOf(9033);
  public static final String REQ_REP_CANNOT_STOP_LISTENER = String.valueOf(9034);
  public static final String REQ_REP_HANDLER_NOT_CONFIGURED = String.valueOf(9035);
  public static final String REQ_REP_HANDLER_NULL = String.valueOf(9036);
  
  /**
   * Code 9043 has no placeholders. Codes 9044 through 9048 all put the trigger name in {0}, and
   * 9046 also takes the missing package in {1}.
   */
  public static final String CANNOT_UPDATE_TRIGGER = String.valueOf(9043);
  public static final String CANNOT_CREATE_TRIGGER_INVALID_NAME = String.valueOf(9044);
  public static final String CANNOT_CREATE_TRIGGER_INVALID_NSNAME = String.valueOf(9045);
  public static final String CANNOT_CREATE_TRIGGER_INVALID_PACKAGE = String.valueOf(9046);
  public static final String CANNOT_CREATE_TRIGGER_INSUFFICIENT_PERMISSION = String.valueOf(9047);
  public static final String CANNOT_CREATE_DUP_TRIGGER = String.valueOf(9048);
  
  /**
   * Codes 9049 through 9051 and 9053 through 9056 each take one argument: an alias, error,
   * reconnect count or trigger. Code 9050 takes the alias and the error. Code 9052 has none.
   */
  public static final String CONNECTION_ALIAS_DISABLED = String.valueOf(9049);
  public static final String ERROR_CREATING_UM_SESSION_ATTRIBUTES = String.valueOf(9050);
  public static final String ERROR_CREATING_UM_SESSION = String.valueOf(9051);
  public static final String CANNOT_CREATE_MP_SESSION_NULL = String.valueOf(9052);
  public static final String ERROR_CREATING_SESSION = String.valueOf(9053);
  public static final String DISCONNECTED_FROM_UM_EX = String.valueOf(9054);
  public static final String CONNECTION_ALIAS_NOT_CONNECTED = String.valueOf(9055);
  public static final String TRIGGER_DISCONNECTED = String.valueOf(9056);
  
  /**
   * Codes 9057, 9058, 9059 and 9060 are fixed sentences with no placeholders.
   */
  public static final String BROKER_ALIAS_EXISTS = String.valueOf(9057);
  
  public static final String DES_PROVIDER_DISCONNECTED = String.valueOf(9058);
  
  public static final String CANNOT_DELETE_DEFAULT_ALIAS = String.valueOf(9059);
  
  public static final String CANNOT_DELETE_AUDIT_UM_ALIAS = String.valueOf(9060);
  

  /**
   * Code 9200 takes the trigger in {0} and the reason it is invalid in {1}.
   */
  public static final String INVALID_TRIGGER_GENERIC_ERROR = String.valueOf(9200);
  
  /**
   * Code 9300 puts {0} inside square brackets ahead of the failure text in {1}.
   */
  public static final String UM_ADMIN_OP_FAILED = String.valueOf(9300);
  
  /**
   * Codes 9301 and 9302 take the document type name; 9303 has no placeholders.
   */
  public static final String UM_PROTOBUF_CODER_NO_NSRECORD = String.valueOf(9301);
  public static final String UM_PROTOBUF_CODER_NO_DESCRIPTOR = String.valueOf(9302);
  public static final String UM_PROTOBUF_CODER_NO_PDTNAME = String.valueOf(9303);
  
  /**
   * Codes 9450 through 9453 are fixed validation sentences about authentication fields. Only 9454
   * takes arguments: the key alias in {0} and the keystore alias in {1}.
   */
  public static final String UM_BA_NO_USER_PWD_FND = String.valueOf(9450);
  public static final String UM_SSL_NO_KS_OR_TS_FND = String.valueOf(9451);
  public static final String UM_SSL_NO_KEY_ALIAS_FND = String.valueOf(9452);
  public static final String UM_SSL_NO_KS_FOR_KEY = String.valueOf(9453);
  public static final String UM_SSL_INVALID_KEY_ALIAS = String.valueOf(9454);
  
  /**
   * Codes 9800 through 9802 map to short labels, "Concurrent", "Serial" and "Not Connected",
   * rather than sentences, and have no placeholders.
   */
  public static final String CONCURRENT = String.valueOf(9800);
  public static final String SERIAL = String.valueOf(9801);
  public static final String NOT_CONNECTED = String.valueOf(9802);
  
  
  /**
   * Code 9998 takes the trigger and the error. Code 9999 takes only the error.
   */
  public static final String TRIGGER_UNEXPECTED_ERROR = String.valueOf(9998);
  public static final String UNEXPECTED_ERROR = String.valueOf(9999);
  





  /**
   * Each row holds two elements, a String key and a String template, stored in an Object array.
   * Integer-coded rows spell out the "153." prefix in the literal key, while String-coded rows use
   * the constant's value as the key. The field is static and final, so one array is shared by all
   * instances. It has package access, so code in the same package can read it directly.
   */
  static final Object[][] contents = {
  {
    "153.0", "webMethods Messaging subsystem started" },
  {
    "153.1", "webMethods Messaging subsystem shutdown completed" },
  {
    "153.2", "webMethods Messaging Runtime Configuration Internal Error. Unable to set thread pool max: {0}" },
  {
    "153.3", "An error occurred while loading webMethods Messaging configuration file: {0}" },
  {
    "153.4", "Unable to start webMethods Messaging connection alias {0}: {1}" },
  {
    "153.5", "Unable to start webMethods Messaging connection alias {0}. The alias is now disabled: {1}" },
  {
    "153.6", "webMethods Messaging connection alias {0} stopped" },
  {
    "153.7", "webMethods Messaging connection alias {0} started" },
  {
    "153.8", "UM connection alias {0} is attempting to publish but the primary UM session is down. Now waiting up to {1} milliseconds for reconnect." },
  {
    "153.9", "webMethods Messaging configuration file not found: {0}" },
  {
    "153.10", "webMethods Messaging subsystem is not configured. The default webMethods Messaging connection aliases are being created." },
  {
    "153.11", "Unable to load webMethods Messaging configuration file \"{0}\": {1}" },
  {
    "153.12", "Unable to load webMethods Messaging configuration file \"{0}\": File not found." },
  {
    "153.13", "Registering webMethods Messaging connection alias {0}" },
  {
    "153.14", "\"messaging.cnf\" file contains no configuration data." },
  {
    "153.15", "Unable to load configuration for webMethods Messaging connection alias {0}: {1}" },
  {
    "153.16", "Trigger {0} was unable to process message: Unable to start Execution Task: {1}" },
  {
    "153.17", "Unable to destroy CSQ for connection alias {0}: {1}" },
  {
    "153.19", "Unable to start CSQ Factory. The CSQ feature will not be functional for any webMethods Messaging connection aliases: {0}" },
  {
    "153.22", "Error closing Session [type = {0}] for alias {1}: {2}" },
  {
    "153.23", "Error shutting down CSQ Factory: {0}" },
  {
    "153.24", "CSQ Dispatcher \"{0}\" unable to retrieve producer. CSQ Dispatcher is now stopping: {1}" },
  {
    "153.25", "CSQ Dispatcher \"{0}\" is stopping because of exception: {1}" },
  {
    "153.26", "CSQ Dispatcher \"{0}\" was unable to send message to \"{1}\" after {2} retries: {3}" },
  {
    "153.27", "CSQ Dispatcher \"{0}\" was unable to send message to \"{1}\": {2}" },
  {
    "153.28", "Out of memory error while acking message from CSQ \"{0}\". Attempting two retries" },
  {
    "153.29", "Failed CSQ acknowledgment successfully reprocessed" },
  {
    "153.30", "CSQ Dispatcher \"{0}\" was unable to acknowledge message: {1}" },
  {
    "153.31", "Out of memory error while sending message from CSQ. Attempting two retries" },
  {
    "153.32", "Failed CSQ send successfully reprocessed" },
  {
    "153.40", "webMethods Messaging Trigger {0} added subscription principal: {1}" },
  {
    "153.41", "webMethods Messaging Trigger {0} failed preprocessing: {1}" },
  {
    "153.42", "webMethods Messaging Trigger {0} failed: {1}" },
  {
    "153.43", "webMethods Messaging Trigger {0} failed post-processing: {1}" },
  {
    "153.44", "Error occurred while reloading webMethods Messaging trigger {0}: {1}" },
  {
    "153.45", "Trigger {0} has acknowledged the message(s)." },
  {
    "153.46", "Trigger {0} has recovered the message(s)." },
  {
    "153.47", "Cannot initialize session. The session object has already been initialized." },
  {
    "153.48", "UM connection alias {0} was unable to connect to its primary UM session." },
  {
    "153.49", "UM connection alias {0} was disconnected from its primary UM session. The primary UM session will automatically attempt to reconnect {1} time(s) before stopping the UM connection alias." },
  {
    "153.50", "UM connection alias {0} is now reconnected to its primary session." },
  {
    "153.51", "Created webMethods Messaging Trigger Thread Pool with a maximum of {0} threads." },
  {
    "153.52", "Starting all triggers associated with webMethods Messaging connection alias {0}." },
  {
    "153.53", "Unable to start webMethods Messaging Trigger {0}: {1}" },
  {
    "153.54", "Stopping all triggers associated with webMethods Messaging connection alias {0}." },
  {
    "153.55", "Reloading trigger {0} because it has a dependency on document type(s) {1}." },
  {
    "153.56", "Reloading trigger {0} because it has a dependency on connection alias {1}." },
  {
    "153.57", "Trigger {0} did not shutdown in the allotted time ({1} seconds). It is now being forced to shutdown." },
  {
    "153.58", "Trigger {0} is shutting down because of exception: {1}" },
  {
    "153.59", "UM connection alias {0} is attempting to reconnect its primary UM session [attempt {1} of {2}]." },
  {
    "153.60", "UM connection alias {0} was unable to reconnect its primary UM session after {1} reconnect attempt(s). The UM connection alias will now be stopped. IS will continue to attempt to restart the UM connection alias." },
  {
    "153.61", "Trigger {0} was disconnected from UM. The trigger will automatically attempt to reconnect." },
  {
    "153.62", "Trigger {0} is now reconnected to UM." },
  {
    "153.63", "Trigger {0} is attempting to reconnect to UM - Now waiting for primary UM session to reconnect (wait time = {1}." },
  {
    "153.64", "Trigger {0} was unable to reconnect to UM. The Trigger now be stopped." },
  {
    "153.65", "Reloading trigger {0}. Trigger was not loaded initially because of error type: {1}." },
  {
    "153.66", "webMethods Messaging Trigger {0} has started." },
  {
    "153.67", "webMethods Messaging Trigger {0} has been stopped." },
  {
    "153.68", "webMethods Messaging Trigger {0} has been suspended." },
  {
    "153.69", "webMethods Messaging Trigger {0} has been resumed." },
  {
    "153.70", "Trigger {0} is rejecting message {1}. No matching Routing Rule found." },
  {
    "153.71", "Trigger {0} is rejecting batch of messages. Not matching Rouging Rule found." },
  {
    "153.72", "Trigger Resource Monitor scheduled new system task." },
  {
    "153.73", "Trigger Resource Monitor has resumed the last trigger. Its system task will now be canceled." },
  {
    "153.74", "Trigger Resource Monitor is now monitoring the resource availability of trigger {0}." },
  {
    "153.75", "Trigger Resource Monitor invoked service {0}. Status of resource is \"{1}\"." },
  {
    "153.76", "Trigger Resource Monitor received an exception while invoking service {0}: {1}" },
  {
    "153.77", "Trigger Resource Monitor has resumed trigger {0}." },
  {
    "153.78", "Trigger Resource Monitor received an exception while attempting to resume trigger {0}: {1}" },
  {
    "153.79", "Unable to ack/recover message back to UM. The required API does not exist. It is likely that you are using a version of UM that is not supported by the webMethods Messaging feature. Exception: {0}" },
  {
    "153.80", "Starting RequestReplyHandler for Universal Messaging connection alias {0}." },
  {
    "153.81", "Stopping RequestReplyHandler for Universal Messaging connection alias {0}." },
  {
    "153.82", "Not starting webMethods Messaging connection alias {0} because package {1} is not loaded/enabled yet." },
  {
    "153.83", "Listener for UM connection alias {0} is waiting up to {1} milliseconds for reconnect." },
  {
    "153.84", "Unable to acknowledge InDoubtResolver: {0}" },
  {
    "153.85", "Unable to remove InDoubtResolver entry: {0}" },
  {
    "153.86", "Trigger Preprocessing Failure occurred for trigger {0}: {1}. The DocumentHistory JDBC alias may not be configured correctly. The trigger will be automatically suspended. You must restart it manually." },
  {
    "153.87", "Trigger Preprocessing Failure occurred for trigger {0}: {1}. The trigger will be automatically suspended and IS will monitor the DocumentHistory JDBC resource." },
  {
    "153.88", "Rejecting incoming message for trigger: {0}, documentID: {1}. Delivery Count has exceeded {2} attempts." },
  {
    "153.89", "Trigger {0} failed decoding: {1}" },
  {
    "153.90", "Unable to retrieve password from Password Manager with key {0}: {1}" },
  {
    "153.91", "Unable to set password in Password Manager with key {0}: {1}" },
  {
    "153.93", "Trigger {0} created new Priority Named Object {1} on channel {2}." },
  {
    "153.94", "Unable to start webMethods Messaging connection alias {0}. The server will attempt to reconnect every {1} seconds: {2}" },
  {
    "153.95", "Trigger {0} created new Named Object {1} on channel {2}." },
  {
    "153.96", "Channel {0} created on alias {1}." },
  {
    "153.97", "Channel {0} not created on alias {1}: Channel already exists." },
  {
    "153.98", "Channel {0} not created on alias {1}: {2}" },
  {
    "153.99", "Channel {0} not created on alias {1} because alias is disconnected." },
  {
    "153.100", "Channel {0} deleted on alias {1}." },
  {
    "153.101", "Unable to delete channel {0} on alias {1}: {2}" },
  {
    "153.102", "Unable to delete channel {0} on alias {1} because alias is disconnected. User should manually remove channel from Universal Messaging realm." },
  {
    "153.103", "No admin operation was performed on UM because no channel exists with name {0} on alias {1}" },
  {
    "153.104", "Named Object {0} removed from channel {1} on alias {2}." },
  {
    "153.105", "Unable to delete Named Object {0} from channel {1} on alias {2}: {3}" },
  {
    "153.106", "Unable to delete Named Object {0} from channel {1} on alias {2} because alias is disconnected. User should manually remove Named Object from UM." },
  {
    "153.107", "No delete/unsubscribe operation performed on Universal Messaging realm because the Connection Alias' Share Client Prefix setting is turned on. User may need to manually perfrom operation on realm." },
  {
    "153.108", "webMethods Messaging trigger {0} was unable to subscribe to UM channel: {1}" },
  {
    "153.401", "{0} failed to save password for handle {1}. Exception: {2}" },
  {
    "153.402", "{0} failed to retrieve password for handle {1}. Exception: {2} " },
  {
    "153.403", "No password was retrieved for handle {0}." },
  {
    "153.404", "Client authentication type for Universal Messaging connection alias {0} is not valid. Therefore, no authentication will be performed for this connection. Supported types: basic, none." },
  {
	"153.998", "{0}" },
  {
	"153.999", "webMethods Messaging Unexpected Error: {0}" },
  {
	"153.109","Transaction(TXID: {0}) commit failed with exception {1}"},
  {
    MISSING_REQUIRED_PARAMETER, "Missing required parameter: \"{0}\"." },
  {
    INVALID_PARAMETER, "Illegal value for parameter \"{0}\". Value = {1}." },
  {
    CONNECTION_ALIAS_ALREADY_EXISTS, "webMethods Messaging connection alias name {0} already exists." },
  {
    NO_CSQ_FOUND, "No CSQ found for webMethods Messaging connection alias {0}." },
  {
    UNABLE_TO_PERSIST_TO_CSQ, "Unable to persist to Outbound CSQ: {0}" },
  {
    CSQ_UNABLE_TO_RETRIEVE_MSG, "CSQ Dispatcher unable to retrieve message from store: {0}" },
  {
    UNABLE_TO_WRITE_TO_CSQ_RETRY_QUEUE, "Unable to write to CSQ Retry Queue: {0}" },
  {
    UNABLE_TO_WRITE_TO_CSQ_RETRY_QUEUE_BC_EX, "Unable to write to CSQ Retry Queue: {0}. The original CSQ processing error was: {1}" },
  {
    UNABLE_TO_SEND, "Unable to send message to webMethods Messaging alias {0}: {1}" },
  {
    UNABLE_TO_STOP_LISTENER, "webMethods Messaging Trigger {0} is unable to stop listener: {1}" },
  {
    UNABLE_TO_RESUME_LISTENER, "webMethods Messaging Trigger {0} is unable to resume listener: {1}" },
  {
    SUBSYSTEM_NOT_INITIALIZED, "The webMethods Messaging subsystem was not initialized. No webMethods Messaging features are available. See server log for more details." },
  {
    CANNOT_CHANGE_ENABLED_ALIASES, "Cannot modify Universal Messaging connection aliases that are enabled." },
  {
    CANNOT_DELETE_ENABLED_ALIASES, "Cannot delete webMethods Messaging connection aliases that are enabled." },
  {
    NO_ALIAS_FOUND, "No webMethods Messaging connection alias found with name {0}" },
  {
    CANNOT_POP_CSQ_WHILE_ACTIVE, "Can not pop message from CSQ while the connection is active." },
  {
    CANNOT_PEEK_CSQ_WHILE_ACTIVE, "Can not peek at message of CSQ while the connection is active." },
  {
    CANNOT_CLEAR_CSQ_WHILE_ACTIVE, "Can not clear the CSQ while the connection is active." },
  {
    TRIGGER_ALREADY_RUNNING, "Cannot start webMethods Messaging Trigger {0} because an instance of the trigger's consumer is already running." },
  {
    REQ_REP_FAILED_NO_ENV, "Cannot send reply message. No request envelope document found." },
  {
    REQ_REP_FAILED_NO_TAG, "Cannot send reply message. Request envelope does not contain the tag field, which is needed to correlate the response message." },
  {
    REQ_REP_FAILED_NO_REPLY, "Cannot send reply message. Request envelope does not contain a replyTo or pubId field." },
  {
    REQ_REP_CANNOT_CREATE_CHANNEL, "Unable to create request reply channel {0}: {1}" },
  {
    REQ_REP_CANNOT_START_LISTENER, "Unable to start request reply listener on reply channel {0}: {1}" },
  {
    REQ_REP_CANNOT_STOP_LISTENER, "Unable to stop request reply listener on reply channel {0}: {1}" },
  {
    REQ_REP_HANDLER_NOT_CONFIGURED, "The Request-Reply feature is not enabled for Universal Messaging connection alias {0}." },
  {
    REQ_REP_HANDLER_NULL, "RequestReplyHandler unavailable for Universal Messaging connection alias {0}." },
  {
    CANNOT_UPDATE_TRIGGER, "Cannot perform update. No trigger was initialized." },
  {
    CANNOT_CREATE_TRIGGER_INVALID_NAME, "Unable to create trigger \"{0}\". Invalid Trigger Name." },
  {
    CANNOT_CREATE_TRIGGER_INVALID_NSNAME, "Unable to create trigger \"{0}\". Invalid or non-ascii characters in NSName.  " },
  {
    CANNOT_CREATE_TRIGGER_INVALID_PACKAGE, "Unable to create trigger \"{0}\". Package \"{1}\" does not exist." },
  {
    CANNOT_CREATE_TRIGGER_INSUFFICIENT_PERMISSION, "Unable to create trigger \"{0}\": Insufficient Write ACL privileges." },
  {
    CANNOT_CREATE_DUP_TRIGGER, "Unable to create trigger \"{0}\". A trigger with this name already exists." },
  {
    CONNECTION_ALIAS_DISABLED, "webMethods Messaging connection alias \"{0}\" is disabled." },
  {
    ERROR_CREATING_UM_SESSION_ATTRIBUTES, "Error creating Session Attributes for alias {0}. Please check your RNAME: {1}" },
  {
    ERROR_CREATING_UM_SESSION, "Error initializing UM session: {0}" },
  {
    CANNOT_CREATE_MP_SESSION_NULL, "Unable to create producer session: Primary Session is null." },
  {
    ERROR_CREATING_SESSION, "Error creating session: {0}" },
  {
    DISCONNECTED_FROM_UM_EX, "The UM connection was disconnected from its primary UM session. The primary UM session will now attempt to reconnect {0} time(s) before stopping the UM connection alias." },
  {
    CONNECTION_ALIAS_NOT_CONNECTED, "webMethods Messaging connection alias {0} is not connected to realm." },
  {
    TRIGGER_DISCONNECTED, "Trigger {0} has been disconnected from UM. The trigger is now attempting to reconnect." },
  {
    BROKER_ALIAS_EXISTS, "Messaging Connection Alias cannot be created: Only one Broker alias can exist at a time." },
  {
    DES_PROVIDER_DISCONNECTED, "Digital Event Services provider is disconnected." },
  {
    CANNOT_DELETE_DEFAULT_ALIAS, "Cannot delete default connection alias." },
  {
    CANNOT_DELETE_AUDIT_UM_ALIAS, "Cannot delete a webMethods messaging connection alias used by one or more audit loggers." },
  {
    INVALID_TRIGGER_GENERIC_ERROR, "WM Messaging trigger {0} is invalid: {1}" },
  {
    UM_ADMIN_OP_FAILED, "UM admin operation failed [{0}]: {1}" },
  {
    UM_PROTOBUF_CODER_NO_NSRECORD, "Protocol buffer coder cannot find document type: {0}" },
  {
    UM_PROTOBUF_CODER_NO_DESCRIPTOR, "Protocol buffer coder cannot find descriptor in document type: {0}" },
  {
    UM_PROTOBUF_CODER_NO_PDTNAME, "Protocol buffer coder cannot find publishable document type name for trigger" },
  {
    UM_BA_NO_USER_PWD_FND, "Username and password cannot be blank when \"Username/Password\" is selected as the client authentication type." },
  {
    UM_SSL_NO_KS_OR_TS_FND, "When Client Authentication is set to SSL, depending on whether authentication is one-way or two-way, Truststore Alias and/or Keystore Alias must be provided." },
  {
    UM_SSL_NO_KEY_ALIAS_FND, "Key Alias cannot be blank when Client Authentication is set to SSL and a Keystore Alias is provided." },
  {
    UM_SSL_NO_KS_FOR_KEY, "Keystore Alias must be specified if Key Alias is specified." },
  {
    UM_SSL_INVALID_KEY_ALIAS, "Key Alias \"{0}\" not found in the specified Keystore Alias \"{1}\"." },
  {
    CONCURRENT, "Concurrent" },
  {
    SERIAL, "Serial" },
  {
    NOT_CONNECTED, "Not Connected" },
  {
    TRIGGER_UNEXPECTED_ERROR, "webMethods Messaging Trigger {0} experienced an unexpected error: {1}" },
  {
    UNEXPECTED_ERROR, "webMethods Messaging subsystem experienced an unexpected error: {0}"} };
  
  /**
   * Returns the static contents array itself, not a copy, so every call and every instance gets
   * the same object.
   */
  public Object[][] getContents() {
    return contents;
  }
}
