/*
 * Defines the message catalogue for the server's JMS subsystem: each int or String constant names
 * one entry, and the static contents table pairs that entry's key with its text. Informational
 * codes are ints turned into keys by prefixing the facility number, so JMS_STARTED becomes the key
 * "134.0". Error codes are already strings computed as 9000 plus an offset, so
 * MISSING_REQUIRED_PARAMETER is the key "9001". getContents hands the table to the base class,
 * while getFacility and getProdComponent report the facility number and a fixed component letter.
 * Adding a message means adding both a constant and a matching row whose key no other row uses.
 */
package com.wm.app.b2b.server.jms.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Each table row is built from the constant itself, so changing a constant's value moves its row
 * with it. The code that callers compare against, and that appears with the message, changes too.
 */
public class JMSBundle extends B2BListResourceBundle {

	/*
	 * Server WebMethodsException facility
	 */
	private static final int FAC = 134;

	/*
	 * JMS INFO messages
	 */
	public static final int JMS_STARTED = 0;
	/**
	 * Row key is "134.1"; the text has no placeholders, so callers pass no arguments.
	 */
	public static final int JMS_SHUTDOWN = 1;
	/**
	 * The row text takes one argument, {0}, placed after the fixed prefix about the thread pool
	 * maximum.
	 */
	public static final int UNABLE_TO_SET_THREAD_MAX = 2;
	/**
	 * Takes {0}, the error met while loading the configuration file.
	 */
	public static final int ERROR_LOADING_JMS_CONFIG = 3;
	/**
	 * Takes two arguments in order: {0} the connection alias name, shown in quotes, then {1} the
	 * error detail.
	 */
	public static final int ERROR_STARTING_CONNECTION_ALIAS = 4;
	/**
	 * Same two arguments as ERROR_STARTING_CONNECTION_ALIAS, {0} alias then {1} error, but the
	 * text also states that the alias has been disabled.
	 */
	public static final int ERROR_STARTING_CONNECTION_ALIAS_DISABLING = 5;
	/**
	 * Argument order is property first, {0}, and alias second, {1}, the reverse of most alias
	 * messages here.
	 */
	public static final int JNDI_NOT_FOUND = 6;
	/**
	 * Takes only {0}, the alias name.
	 */
	public static final int CONNECTION_ALIAS_STARTED = 7;
	/**
	 * {0} is inserted before the word Consumer and {1} is the trigger name.
	 */
	public static final int CREATING_CONSUMER = 8;
	/**
	 * Takes {0}, the configuration file that was not found.
	 */
	public static final int JMS_CONFIG_FILE_NOT_FOUND = 9;
	/**
	 * Text takes no arguments; it says the default connection alias is being created.
	 */
	public static final int JMS_NOT_CONFIGURED = 10;
	/**
	 * Takes {0} file name and {1} error.
	 */
	public static final int UNABLE_TO_LOAD_JMS_CONFIG = 11;
	/**
	 * Variant of UNABLE_TO_LOAD_JMS_CONFIG with only the file name, {0}; the cause is fixed as
	 * file not found in the text.
	 */
	public static final int UNABLE_TO_LOAD_JMS_CONFIG_FNF = 12;
	public static final int REGISTERING_NEW_ALIAS = 13;
	/**
	 * The text names the file jms.cnf literally, so it takes no arguments.
	 */
	public static final int NO_DATA_IN_JMS_CONFIG = 14;
	/**
	 * Takes {0} alias and {1} error.
	 */
	public static final int UNABLE_TO_LOAD_ALIAS_CONFIG = 15;
	public static final int JMS_CONNECTION_ERROR = 16;
	/**
	 * Key "134.17"; {0} is the connection and {1} the error.
	 */
	public static final int UNABLE_TO_DESTROY_CSQ = 17;
	public static final int UNABLE_TO_PING_JNDI = 18;
	public static final int UNABLE_TO_START_CSQ_FACTORY = 19;
	/**
	 * Takes {0} provider name and {1} exception text.
	 */
	public static final int ERROR_PINGING_JMS = 20;
	public static final int ERROR_DELISTING_RESOURCE = 21;
	public static final int ERROR_CLOSING_JMS_SESSION = 22;
	public static final int ERROR_SHUTTING_DOWN_CSQ_FAC = 23;
	/**
	 * Takes {0} dispatcher name and {1} the cause; the text states the dispatcher is stopping.
	 */
	public static final int CSQ_UNABLE_TO_RETRIEVE_PRODUCER = 24;
	/**
	 * Key "134.25"; {0} dispatcher, {1} exception.
	 */
	public static final int CSQ_DISPATCHER_FAILURE = 25;
	/**
	 * Four arguments in order: {0} dispatcher, {1} destination, {2} retry count, {3} error.
	 */
	public static final int CSQ_UNABLE_TO_SEND_AFTER_RETRY = 26;
	public static final int CSQ_UNABLE_TO_SEND = 27;
	/**
	 * Takes {0}, the CSQ name; the text announces two retries, and CSQ_OOM_DURING_ACK_SUCCESS, key
	 * "134.29", is its follow-up text with no arguments.
	 */
	public static final int CSQ_OOM_DURING_ACK = 28;
	public static final int CSQ_OOM_DURING_ACK_SUCCESS = 29;
	/**
	 * Takes {0} dispatcher and {1} error.
	 */
	public static final int CSQ_UNABLE_TO_ACK = 30;
	/**
	 * Unlike the acknowledge variant, this text takes no arguments; CSQ_OOM_DURING_SEND_SUCCESS is
	 * its argument-free follow-up.
	 */
	public static final int CSQ_OOM_DURING_SEND = 31;
	public static final int CSQ_OOM_DURING_SEND_SUCCESS = 32;
	public static final int METADATA_NOT_FOUND = 33;
	/**
	 * Same as METADATA_NOT_FOUND with a second argument, {1}, for the exception detail.
	 */
	public static final int METADATA_NOT_FOUND_EX = 34;
	/**
	 * The text starts with a space, which is kept in the output; {0} is the alias.
	 */
	public static final int UNSUPPORTED_PROVIDER = 35;
	/**
	 * Serial trace rows 36 and 37 begin with a [TRACE] tag and take {0} trigger and {1} consumer.
	 */
	public static final int SERIAL_CONSUMER_ACTIVE = 36;
	public static final int SERIAL_CONSUMER_INACTIVE = 37;
	/**
	 * Same two arguments as the other serial trace rows, plus {2}, the number of messages being
	 * processed.
	 */
	public static final int SERIAL_CONSUMER_PROCESSING_MSG = 38;
	/**
	 * Rows 39 and 40 start with {0}, the consumer; only 39 adds {1}, the exception detail.
	 */
	public static final int CONSUMER_ILLEGAL_STATE_EX = 39;
	public static final int CONSUMER_OUT_OF_MEMORY = 40;
	/**
	 * Preprocessing, processing and postprocessing failure rows, 41 to 43, all take {0} trigger
	 * and {1} error.
	 */
	public static final int PREPROCESSING_FAILURE = 41;
	public static final int PROCESSING_FAILURE = 42;
	public static final int POSTPROCESSING_FAILURE = 43;
	/**
	 * Takes {0} trigger and {1} error.
	 */
	public static final int UNABLE_TO_SETUP_JMS_REPLYTO_CONTEXT = 44;
	/**
	 * Key "134.45"; takes only {0}, the trigger.
	 */
	public static final int ACKNOWLEDGED_MESSAGES = 45;
	public static final int RECOVERED_MESSAGES = 46;
	/**
	 * Concurrent trace rows 47 to 49 add a session argument: {0} trigger, {1} consumer, {2}
	 * session, then {3} sessions available or, for row 49, the message count.
	 */
	public static final int CONCURRENT_CONSUMER_ACTIVE = 47;
	public static final int CONCURRENT_CONSUMER_INACTIVE = 48;
	public static final int CONCURRENT_CONSUMER_PROCESSING_MSG = 49;
	/**
	 * Takes {0} trigger, {1} old maximum, {2} new maximum, in that order.
	 */
	public static final int CHANGING_MAXIMUM_THREADS_SETTING = 50;
	public static final int CREATED_JMS_TRIGGER_THREAD_POOL = 51;
	public static final int STARTING_ALL_TRIGGERS = 52;
	public static final int UNABLE_TO_START_TRIGGER = 53;
	public static final int STOPPING_ALL_TRIGGERS = 54;
	public static final int STARTING_TX_FOR_TRIGGER = 55;
	/**
	 * Takes {0}, the error.
	 */
	public static final int ERROR_CLOSING_CONNECTION_HANDLE = 56;
	/**
	 * Takes {0} trigger and {1} the time allowed, which the text labels as seconds.
	 */
	public static final int FORCING_TRIGGER_TO_STOP = 57;
	public static final int TRIGGER_STOPPING_BC_ERROR = 58;
	public static final int ERROR_DESTROYING_CONSUMER_CONTEXT = 59;
	/**
	 * Takes {0}, the error.
	 */
	public static final int UNABLE_TO_FILL_POOL_AFTER_RELEASE = 60;
	/**
	 * Text takes no arguments.
	 */
	public static final int CONTEXT_POOL_SHUTDOWN_TO = 61;
	public static final int CONTEXT_POOL_RETURNING_UNUSED_OBJ = 62;
	public static final int REJECTING_FAILED_TRANSACTION = 63;
	/**
	 * Rows 64 and 65 take {0} trigger and {1} error.
	 */
	public static final int UNABLE_TO_REGISTER_JMSTRIGGER = 64;
	public static final int UNABLE_TO_UNREGISTER_JMSTRIGGER = 65;
	/**
	 * Trigger state rows 66 to 69 each take only {0}, the trigger name, and differ only in the
	 * verb.
	 */
	public static final int JMS_TRIGGER_STARTED = 66;
	public static final int JMS_TRIGGER_STOPPED = 67;
	public static final int JMS_TRIGGER_SUSPENDED = 68;
	public static final int JMS_TRIGGER_RESUMED = 69;
	/**
	 * Takes {0} trigger and {1} message identifier; the batch variant on the next constant takes
	 * only {0}.
	 */
	public static final int JMS_TRIGGER_NO_ROUTING_RULE_FOUND = 70;
	public static final int JMS_TRIGGER_NO_ROUTING_RULE_FOUND_BATCH = 71;
	/**
	 * Resource monitor rows 72 to 78 share a prefix; 72 and 73 take no arguments, the rest take a
	 * trigger or service in {0}, and 75, 76 and 78 add a second value in {1}.
	 */
	public static final int RESOURCE_MONITOR_SCHEDULED_NEW_TASK = 72;
	public static final int RESOURCE_MONITOR_RESUMED_LAST_TRIGGER = 73;
	public static final int RESOURCE_MONITOR_MONITORING_TRIGGER = 74;
	public static final int RESOURCE_MONITOR_CHECKING_RESOURCE = 75;
	public static final int RESOURCE_MONITOR_CHECKING_RESOURCE_EXCEPTION = 76;
	public static final int RESOURCE_MONITOR_RESUMED_TRIGGER = 77;
	public static final int RESOURCE_MONITOR_RESUMED_TRIGGER_EXCEPTION = 78;
	public static final int RELEASING_CONSUMER_CONTEXT_FROM_POOL = 79;
	/**
	 * Takes {0}, the maximum prefetch size.
	 */
	public static final int CREATING_WM_MESSAGE_CONSUMER = 80;
	/**
	 * Text takes no arguments; it says an empty Message is created when no body type matches.
	 */
	public static final int DECODING_NO_DATA = 81;
	public static final int CLASS_LOADER_NOT_READY = 82;
	/**
	 * Takes {0} trigger; the text states that the max batch messages size is set to 1.
	 */
	public static final int TX_AND_BATCH_MODE_NOT_SUPPORTED = 83;
	public static final int HISTORY_DB_UNABLE_TO_ACK = 84;
	public static final int HISTORY_DB_UNABLE_TO_DELETE = 85;
	/**
	 * Rows 86 and 87 both take {0} trigger and {1} cause; 86 says the trigger must be restarted
	 * manually, 87 that the resource will be monitored.
	 */
	public static final int HISTORY_DB_NOT_CONFIGURED = 86;
	public static final int HISTORY_DB_NOT_AVAILABLE = 87;
	/**
	 * Three arguments: {0} trigger, {1} document identifier, {2} the delivery count limit.
	 */
	public static final int TRIGGER_EXCEEDED_DELIVERY_COUNT = 88;
	/**
	 * Key "134.89"; {0} trigger, {1} error.
	 */
	public static final int DECODING_FAILURE = 89;
	/**
	 * Rows 90 and 91 take {0} the password key and {1} the error.
	 */
	public static final int CANT_RETRIEVE_PASS = 90;
	public static final int CANT_SET_PASS = 91;
	/**
	 * Key "134.94"; three arguments: {0} alias, {1} reconnect interval in seconds, {2} error.
	 */
	public static final int ERROR_STARTING_CONNECTION_ALIAS_RETRY = 94;
	public static final int JMS_TRIGGER_AUTO_ACKNOWLEDGE_MESSAGES = 95;
	public static final int CANT_CREATE_PING_DESTINATION = 96;
	/**
	 * Rows 97 to 100 take {0} alias and {1} connection factory; 98 and 100 add the error in {2}.
	 */
	public static final int CONNECTION_ALIAS_CHECKING_FOR_UPDATES = 97;
	public static final int CONNECTION_ALIAS_UNABLE_TO_CHECK_FOR_UPDATES = 98;
	public static final int CONNECTION_ALIAS_UPDATING = 99;
	public static final int UNABLE_TO_START_CONNECTION_ALIAS_AFTER_UPDATE = 100;
	/**
	 * Takes {0} trigger and {1} error.
	 */
	public static final int UNABLE_TO_RESTART_TRIGGER = 101;
	/**
	 * Takes {0}, the error.
	 */
	public static final int UNABLE_TO_REGISTER_JNDI_LISTENER = 102;
	/**
	 * Takes {0}, the alias name.
	 */
	public static final int JNDI_LISTENER_FAILED = 103;
	/**
	 * Takes {0} alias and {1} interval, which the text labels milliseconds, while the error
	 * variant on the next constant labels its default {1} in minutes.
	 */
	public static final int POLLING_INTERVAL_RETRIEVED = 104;
	public static final int UNABLE_TO_RETRIEVE_POLLING_INTERVAL_ERROR = 105;
	/**
	 * Takes {0} broker list and {1} multisend broker count.
	 */
	public static final int STARTING_GUARANTEED_MULTISEND_POLICY = 106;
	/**
	 * Three arguments: {0} policy, {1} broker list, {2} multisend broker count; LOOKED_UP_COM_CCF
	 * takes only the parent policy.
	 */
	public static final int LOOKED_UP_CCF = 107;
	public static final int LOOKED_UP_COM_CCF = 108;
	public static final int FIRST_MULTISEND_ATTEMPT_FAILED = 109;
	/**
	 * Rows 110 and 111 take only the error, {0}; row 112 takes the failover URL.
	 */
	public static final int PRIMARY_JNDI_LOOKUP_FAILED = 110;
	public static final int FAILOVER_JNDI_LOOKUP_FAILED = 111;
	public static final int ATTEMPTING_TO_CONNECT_TO_FAILOVER_JNDI = 112;
	/**
	 * Three arguments: {0} destination, {1} alias, {2} error.
	 */
	public static final int JNDI_LOOKUP_FAILED_AFTER_REFRESH = 113;
	/**
	 * The text begins with a space; {0} is the consumer.
	 */
	public static final int REFRESHED_CONSUMER_SESSION = 114;
	/**
	 * Takes {0} alias and {1} maximum size, both printed inside quotes.
	 */
	public static final int DEFAULT_SESSION_POOL_INIT_SUCCESS = 115;
	public static final int MESSAGE_PRODUCER_POOL_INIT_SUCCESS = 116;
	/**
	 * Takes {0} alias, {1} destination, {2} error.
	 */
	public static final int MESSAGE_PRODUCER_POOL_INIT_FAIL = 117;
	/**
	 * Producer retry rows 118 to 127 all start with {0} destination and {1} alias; the not-run
	 * rows 118 to 120 add {2} error, and the interrupt rows 122 to 124 add nothing.
	 */
	public static final int PRODUCER_RETRY_NOTRUN_DISABLED = 118;
	public static final int PRODUCER_RETRY_NOTRUN_SHUTDOWN = 119;
	public static final int PRODUCER_RETRY_NOTRUN_DISCONNECTED = 120;
	/**
	 * Five arguments: {0} destination, {1} alias, {2} maximum retry attempts, {3} retry interval,
	 * {4} error.
	 */
	public static final int PRODUCER_RETRY_STARTED = 121;
	public static final int PRODUCER_RETRY_INTERRUPT_DISABLED = 122;
	public static final int PRODUCER_RETRY_INTERRUPT_SHUTDOWN = 123;
	public static final int PRODUCER_RETRY_INTERRUPT_DISCONNECTED = 124;
	/**
	 * Rows 125 and 126 add {2}, the attempt number or count, and {3}, the error; row 127 adds only
	 * the attempt count.
	 */
	public static final int PRODUCER_RETRY_FAILED_ATTEMPT = 125;
	public static final int PRODUCER_RETRY_FAILED = 126;
	public static final int PRODUCER_RETRY_SUCCESS = 127;
	
	
	/**
	 * Key "134.128"; the text has no arguments.
	 */
	public static final int JMS_STARTING = 128;
	/**
	 * Shares its text with UNABLE_TO_START_TRIGGER but has its own key, "134.129", so code can
	 * tell the two cases apart while the messages read the same.
	 */
	public static final int UNABLE_TO_START_TRIGGER_FIRST_TIME = 129;
	/**
	 * Keys "134.501" and "134.502"; each takes {0}, the source the lookup read from.
	 */
	public static final int ERROR_READING_SJO_FILE_FOR_DESTINATION = 501;
	public static final int ERROR_READING_SJO_FILE_FOR_CONNECTIONFACTORY = 502;
	/**
	 * The row text is just {0}, so the whole message comes from the caller's single argument.
	 */
	public static final int LOG_MSG = 998;
	/**
	 * Key "134.999"; takes {0}, the error. It differs from the string key "9999" used by
	 * JMS_UNEXPECTED_ERROR, so both rows coexist.
	 */
	public static final int LOG_UNEXPECTED_ERROR = 999;
	
	/*Messages for Trigger Hot Deployment*/
	public static final int SUSPENDING_TRIGGER_ON_HOT_DEPLOYMENT_START = 400;
	/**
	 * Hot deployment rows 400 to 404 take {0}, the trigger; 401 and 402 share the same text under
	 * different keys.
	 */
	public static final int RESUMING_TRIGGER_ON_HOT_DEPLOYMENT_END = 401;
	public static final int RESUMING_TRIGGER_ON_HOT_DEPLOYMENT_CANCEL = 402;
	public static final int REGISTER_TRIGGER_FOR_HOT_DEPLOYMENT = 403;
	public static final int UN_REGISTER_TRIGGER_FOR_HOT_DEPLOYMENT = 404;
	/**
	 * Argument order is exception first, {0}, then trigger, {1}.
	 */
	public static final int EXCEPTION_DURING_HOT_DEPLOYMENT = 405;

	/*
	 * JMS ERROR messages
	 */
	public static final String MISSING_REQUIRED_PARAMETER = String.valueOf((9 * 1000) + 1);
	/**
	 * Error keys are the decimal strings of 9000 plus an offset, for example 9000 + 2 gives
	 * "9002"; lacking the "134." prefix, they cannot collide with the info keys. This row takes
	 * {0} parameter and {1} value.
	 */
	public static final String INVALID_PARAMETER = String.valueOf((9 * 1000) + 2);
	/**
	 * Key "9003"; takes {0}, the alias.
	 */
	public static final String CONNECTION_ALIAS_ALREADY_EXISTS = String.valueOf((9 * 1000) + 3);
	/**
	 * Key "9004"; {0} alias.
	 */
	public static final String NO_CSQ_FOUND = String.valueOf((9 * 1000) + 4);
	/**
	 * Key "9005"; takes {0}, the persistence error.
	 */
	public static final String UNABLE_TO_PERSIST_TO_CSQ = String.valueOf((9 * 1000) + 5);
	public static final String UNABLE_TO_WRITE_TO_CSQ_RETRY_QUEUE = String.valueOf((9 * 1000) + 6);
	/**
	 * Takes {0}, the retry queue error, and {1}, the original CSQ processing error.
	 */
	public static final String UNABLE_TO_WRITE_TO_CSQ_RETRY_QUEUE_BC_EX = String.valueOf((9 * 1000) + 7);
	public static final String CSQ_UNABLE_TO_RETRIEVE_MSG = String.valueOf((9 * 1000) + 8);
	/**
	 * Key "9009"; {0} provider, {1} error.
	 */
	public static final String UNABLE_TO_SEND = String.valueOf((9 * 1000) + 9);
	/**
	 * Offsets 10 to 12 take no arguments; each states a combination of send mode, queueing or
	 * transactions that is refused.
	 */
	public static final String TRANSACTIONS_UNSUPPORTED_WITH_CSQ = String.valueOf((9 * 1000) + 10);
	public static final String SEND_AND_WAIT_UNSUPPORTED_WITH_CSQ = String.valueOf((9 * 1000) + 11);
	public static final String SEND_AND_WAIT_UNSUPPORTED_WITH_TRANSACTION = String.valueOf((9 * 1000) + 12);
	/**
	 * Rows 9013 and 9014 take no arguments and refer to enabled aliases.
	 */
	public static final String CANNOT_CHANGE_ENABLED_ALIASES = String.valueOf((9 * 1000) + 13);
	public static final String CANNOT_DELETE_ENABLED_ALIASES = String.valueOf((9 * 1000) + 14);
	/**
	 * Rows 9015 and 9016 take {0}, the error.
	 */
	public static final String ERROR_CREATING_AO_CONTEXT = String.valueOf((9 * 1000) + 15);
	public static final String ERROR_CREATING_CONNECTION_FAC = String.valueOf((9 * 1000) + 16);
	/**
	 * Key "9017"; {0} alias name.
	 */
	public static final String NO_ALIAS_FOUND = String.valueOf((9 * 1000) + 17);
	public static final String SESSION_ALREADY_ENLISTED = String.valueOf((9 * 1000) + 18);
	/**
	 * Key "9019"; no arguments, and the text lists the three required broker settings.
	 */
	public static final String UNABLE_TO_RETRIEVE_BROKER_CONFIG = String.valueOf((9 * 1000) + 19);
	/**
	 * Offsets 20 to 22 take no arguments and cover pop, peek and clear on the CSQ while connected.
	 */
	public static final String CANNOT_POP_CSQ_WHILE_ACTIVE = String.valueOf((9 * 1000) + 20);
	public static final String CANNOT_PEEK_CSQ_WHILE_ACTIVE = String.valueOf((9 * 1000) + 21);
	public static final String CANNOT_CLEAR_CSQ_WHILE_ACTIVE = String.valueOf((9 * 1000) + 22);
	/**
	 * Rows 9023 and 9024 take {0}, the JNDI alias.
	 */
	public static final String UNABLE_TO_LOAD_JNDI_PROPERTIES = String.valueOf((9 * 1000) + 23);
	public static final String UNABLE_TO_CONNECT_TO_JNDI = String.valueOf((9 * 1000) + 24);
	/**
	 * Key "9025"; three arguments: {0} alias, {1} lookup name, {2} the object returned by the
	 * lookup.
	 */
	public static final String UNABLE_TO_RETRIEVE_CONNECTION_FACTORY = String.valueOf((9 * 1000) + 25);
	/**
	 * Takes {0} alias and {1} destination lookup name.
	 */
	public static final String UNABLE_TO_RETRIEVE_DESTINATION = String.valueOf((9 * 1000) + 26);
	/**
	 * Key "9027"; {0} trigger name.
	 */
	public static final String JMS_TRIGGER_NOT_FOUND = String.valueOf((9 * 1000) + 27);
	public static final String CANNOT_CREATE_NONTX_CONSUMER = String.valueOf((9 * 1000) + 28);
	/**
	 * Key "9029"; {0} trigger.
	 */
	public static final String JMS_TRIGGER_ALREADY_RUNNING = String.valueOf((9 * 1000) + 29);
	/**
	 * Offsets 30 to 34 take no arguments; each names one body field and the type it must hold,
	 * from body.string to body.message.
	 */
	public static final String DECODING_ERROR_STRING = String.valueOf((9 * 1000) + 30);
	public static final String DECODING_ERROR_BYTES = String.valueOf((9 * 1000) + 31);
	public static final String DECODING_ERROR_OBJECT = String.valueOf((9 * 1000) + 32);
	public static final String DECODING_ERROR_IDATA = String.valueOf((9 * 1000) + 33);
	public static final String DECODING_ERROR_MESSAGE = String.valueOf((9 * 1000) + 34);
	/**
	 * Key "9035"; takes {0}, the error; the next constant, "9036", covers failure to read the
	 * request's message identifier.
	 */
	public static final String UNABLE_TO_RECEIVE_REPLY = String.valueOf((9 * 1000) + 35);
	public static final String UNABLE_TO_RECEIVE_REPLY_NO_ID = String.valueOf((9 * 1000) + 36);
	public static final String UNABLE_TO_ENLIST_RESOURCE = String.valueOf((9 * 1000) + 37);
	/**
	 * Key "9038"; takes {0}, the rejected property name.
	 */
	public static final String INVALID_JMS_PROPERTY_NAME = String.valueOf((9 * 1000) + 38);
	public static final String CLASS_LOADER_NOT_ENABLED_AFTER_STARTUP = String.valueOf((9 * 1000) + 39);
	/**
	 * Rows 9040 and 9041 take no arguments and state both directions of the XA pairing rule
	 * between transaction type and connection factory.
	 */
	public static final String TX_TYPE_MUST_BE_XA = String.valueOf((9 * 1000) + 40);
	public static final String TX_TYPE_CANT_BE_XA = String.valueOf((9 * 1000) + 41);
	/**
	 * Key "9042"; {0} trigger.
	 */
	public static final String JMSTRIGGER_IS_LOCKED = String.valueOf((9 * 1000) + 42);
	/**
	 * Key "9043"; no arguments.
	 */
	public static final String CANNOT_UPDATE_TRIGGER = String.valueOf((9 * 1000) + 43);
	/**
	 * Offsets 44 to 48 all take {0}, the trigger; only 46 adds {1}, the package name.
	 */
	public static final String CANNOT_CREATE_TRIGGER_INVALID_NAME = String.valueOf((9 * 1000) + 44);
	public static final String CANNOT_CREATE_TRIGGER_INVALID_NSNAME = String.valueOf((9 * 1000) + 45);
	public static final String CANNOT_CREATE_TRIGGER_INVALID_PACKAGE = String.valueOf((9 * 1000) + 46);
	public static final String CANNOT_CREATE_TRIGGER_INSUFFICIENT_PERMISSION = String.valueOf((9 * 1000) + 47);
	public static final String CANNOT_CREATE_DUP_TRIGGER = String.valueOf((9 * 1000) + 48);
	/**
	 * Key "9049"; no arguments.
	 */
	public static final String TX_NOT_SUPPORTED_FOR_ACTIVE_CONSUMER = String.valueOf((9 * 1000) + 49);
	/**
	 * Key "9050"; takes {0}, the error.
	 */
	public static final String UNABLE_TO_CREATE_JNDI_CONTEXT = String.valueOf((9 * 1000) + 50);
	/**
	 * Offsets 51 to 55 cover direct lookups: 51 and 52 take the name, 53 takes nothing, and 54 and
	 * 55 add {1}, the error.
	 */
	public static final String UNABLE_TO_DIRECTLY_RETRIEVE_CF = String.valueOf((9 * 1000) + 51);
	public static final String UNABLE_TO_DIRECTLY_RETRIEVE_DEST = String.valueOf((9 * 1000) + 52);
	public static final String UNABLE_TO_DIRECTLY_RETRIEVE_DEST_NULL = String.valueOf((9 * 1000) + 53);
	public static final String UNABLE_TO_DIRECTLY_RETRIEVE_CF_EX = String.valueOf((9 * 1000) + 54);
	public static final String UNABLE_TO_DIRECTLY_RETRIEVE_DEST_EX = String.valueOf((9 * 1000) + 55);
	/**
	 * Key "9056"; {0} the error.
	 */
	public static final String UNABLE_TO_CREATE_PRODUCER = String.valueOf((9 * 1000) + 56);
	/**
	 * Key "9057"; no arguments.
	 */
	public static final String CANNOT_USE_TEMP_QUEUE = String.valueOf((9 * 1000) + 57);
	public static final String UNABLE_TO_UNSUBSCRIBE = String.valueOf((9 * 1000) + 58);
	/**
	 * Takes {0} subscription name and {1} alias.
	 */
	public static final String UNSUBSCRIBE_NOT_SUPPORTED = String.valueOf((9 * 1000) + 59);
	/**
	 * Rows 9060 and 9061 take no arguments; 9062 takes {0}, the name placed before "does not
	 * implement EventContext".
	 */
	public static final String JNDI_MONITOR_MUST_USE_WM = String.valueOf((9 * 1000) + 60);
	public static final String JNDI_MONITOR_MUST_USE_CORRECT_JMSAPI = String.valueOf((9 * 1000) + 61);
	public static final String JNDI_EVENT_NOTIFICATION_NOT_SUPPORTED = String.valueOf((9 * 1000) + 62);
	public static final String UNABLE_TO_RETRIEVE_CONTEXT = String.valueOf((9 * 1000) + 63);
	/**
	 * Key "9064"; {0} the error.
	 */
	public static final String ERROR_CREATING_CONNECTION = String.valueOf((9 * 1000) + 64);
	/**
	 * Key "9065"; no arguments.
	 */
	public static final String CANNOT_USE_BEST_EFFORT_AND_TX = String.valueOf((9 * 1000) + 65);
	/**
	 * Key "9066" takes {0}, the connection type; "9067" takes none.
	 */
	public static final String GUARANTEED_MULTISEND_NOT_SUPPORTED = String.valueOf((9 * 1000) + 66);
	public static final String GUARANTEED_MULTISEND_UNAVAILABLE = String.valueOf((9 * 1000) + 67);
	/**
	 * Written without spaces around the plus sign, but it still evaluates to 9068.
	 */
	public static final String UNABLE_BROKER_CLUSTER_TXN_ON_NON_CLUSTER_SETUP = String.valueOf((9 * 1000)+68);
	/**
	 * Offsets 69 and 70 take {0} destination and {1} alias; 71 takes only the alias.
	 */
	public static final String UNSUPPORTED_ACTION_CREATE_QUEUE = String.valueOf((9 * 1000) + 69);
	public static final String UNSUPPORTED_ACTION_CREATE_TOPIC = String.valueOf((9 * 1000) + 70);
	public static final String UNSUPPORTED_ACTION_LIST_DESTINATIONS = String.valueOf((9 * 1000) + 71);
	/**
	 * Key "9072"; takes {0}, the topic.
	 */
	public static final String TOPIC_DOES_NOT_EXIST = String.valueOf((9 * 1000) + 72);
	/**
	 * Key "9073"; {0} alias.
	 */
	public static final String JMS_CONNECTION_ALIAS_DISABLED = String.valueOf((9 * 1000) + 73);
	/**
	 * Key "9074"; takes {0}, the error.
	 */
	public static final String GUARANTEED_MULTISEND_FAILED_AND_UNAVAILABLE = String.valueOf((9 * 1000) + 74);
	/**
	 * Rows 9075 and 9076 take no arguments.
	 */
	public static final String GUARANTEED_MULTISEND_UNSUPPORTED_WITH_CSQ = String.valueOf((9 * 1000) + 75);
	public static final String GUARANTEED_MULTISEND_UNSUPPORTED_WITH_ODC = String.valueOf((9 * 1000) + 76);
	/**
	 * Key "9077"; {0} destination name, {1} alias.
	 */
	public static final String DESTINATION_ALREADY_EXISTS = String.valueOf((9 * 1000) + 77);
	/**
	 * Rows 9078 and 9079 mirror the create-queue and create-topic rows: {0} destination, {1}
	 * alias.
	 */
	public static final String UNSUPPORTED_ACTION_DELETE_QUEUE = String.valueOf((9 * 1000) + 78);
	public static final String UNSUPPORTED_ACTION_DELETE_TOPIC = String.valueOf((9 * 1000) + 79);
	/**
	 * Key "9080"; no arguments.
	 */
	public static final String TEMP_Q_CREATE_OPT_RESET = String.valueOf((9 * 1000) + 80);
	/**
	 * Takes {0}, the queue or durable subscriber name, and {1}, the alias.
	 */
	public static final String UNSUPPORTED_ACTION_DELETE_DEST_ACTIVESESS = String.valueOf((9 * 1000) + 81);
	public static final String TEMP_QUEUE_UNSUPPORTED_WITH_CSQ = String.valueOf((9 * 1000) + 82);
	/**
	 * Rows 9083 and 9084 take no arguments and refer to the pub.jms:sendBatch service.
	 */
	public static final String SEND_BATCH_NOT_SUPPORTED_BY_PROVIDER = String.valueOf((9 * 1000) + 83);
	public static final String SEND_BATCH_NOT_SUPPORTED_WITH_MULTISEND = String.valueOf((9 * 1000) + 84);
	/**
	 * Key "9085"; no arguments.
	 */
	public static final String JNDI_CONTEXT_NOT_INITIALIZED = String.valueOf((9 * 1000) + 85);
	/**
	 * Key "9086"; {0} durable subscriber, {1} alias.
	 */
	public static final String UNSUPPORTED_ACTION_DELETE_DEST_NULL = String.valueOf((9 * 1000) + 86);

	/**
	 * Trigger definition errors start at offset 200, giving keys "9200" upward; 9200 and 9201 take
	 * no arguments.
	 */
	public static final String MISSING_DESTINATION = String.valueOf((9 * 1000) + 200);
	public static final String MISSING_DESTINATION_NAME = String.valueOf((9 * 1000) + 201);
	/**
	 * No arguments; the text requires selectors when one destination name appears more than once.
	 */
	public static final String MISSING_MESSAGE_SELECTORS = String.valueOf((9 * 1000) + 202);
	public static final String INVALID_MESSAGE_SELECTOR = String.valueOf((9 * 1000) + 203);
	/**
	 * Same as INVALID_MESSAGE_SELECTOR plus {0}, the parser detail.
	 */
	public static final String INVALID_MESSAGE_SELECTOR_EX = String.valueOf((9 * 1000) + 204);
	/**
	 * Rows 9205 and 9206 take no arguments.
	 */
	public static final String MISSING_ROUTING_RULE = String.valueOf((9 * 1000) + 205);
	public static final String MISSING_ROUTING_RULE_SERVICE = String.valueOf((9 * 1000) + 206);
	/**
	 * Key "9207"; {0} routing rule.
	 */
	public static final String UNREACHABLE_ROUTING_RULE = String.valueOf((9 * 1000) + 207);
	/**
	 * Offsets 208 to 211 place the parameter name first, in {0}; 209 and 210 add a reason in {1},
	 * and 211 adds the lower bound.
	 */
	public static final String MISSING_REQUIRED_TRIGGER_PARAMETER = String.valueOf((9 * 1000) + 208);
	public static final String INVALID_TRIGGER_PARAMETER = String.valueOf((9 * 1000) + 209);
	public static final String INVALID_TRIGGER_SERVICE_NAME = String.valueOf((9 * 1000) + 210);
	public static final String TRIGGER_VALUE_CANNOT_BE_LT = String.valueOf((9 * 1000) + 211);
	/**
	 * Rows 9212 and 9213 take no arguments and apply to transacted triggers.
	 */
	public static final String TX_AND_JOIN_NOT_SUPPORTED = String.valueOf((9 * 1000) + 212);
	public static final String TX_AND_BATCH_NOT_SUPPORTED = String.valueOf((9 * 1000) + 213);
	/**
	 * Key "9214"; {0} is the largest allowed connection count.
	 */
	public static final String INVALID_CONNECTION_COUNT = String.valueOf((9 * 1000) + 214);
	/**
	 * Rows 9215 and 9216 take no arguments.
	 */
	public static final String MAX_THREADS_LT_CONNECTION_COUNT = String.valueOf((9 * 1000) + 215);
	public static final String CONNECTION_COUNT_NO_TOPICS = String.valueOf((9 * 1000) + 216);
	/**
	 * Key "9220"; no arguments.
	 */
	public static final String SOAPJMS_TRIGGER_NO_BATCH = String.valueOf((9 * 1000) + 220);

	/**
	 * Offsets 300 to 302 take no arguments.
	 */
	public static final String WM_FEATURE_NOT_SUPPORTED = String.valueOf((9 * 1000) + 300);
	public static final String WM_NO_TX_FOR_LMS = String.valueOf((9 * 1000) + 301);
	public static final String WM_NO_TX_FOR_CLUSTER_POLICY = String.valueOf((9 * 1000) + 302);
	/**
	 * Key "9350"; {0} operation, {1} error.
	 */
	public static final String NIRVANA_ADMIN_OP_FAILED = String.valueOf((9 * 1000) + 350);

	/**
	 * Offsets 400 to 402 take {0}, the trigger; 403, 404 and 406 take none; 405 takes {0}, the
	 * error.
	 */
	public static final String SOAPJMS_TRIGGER_FAILED_NO_BATCH = String.valueOf((9 * 1000) + 400);
	public static final String SOAPJMS_TRIGGER_DOES_NOT_HAVE_MESSAGE = String.valueOf((9 * 1000) + 401);
	public static final String SOAPJMS_TRANSPORT_LISTENER_NOT_INIT = String.valueOf((9 * 1000) + 402);
	public static final String CANNOT_UPDATE_NON_SOAPJMS_TRIGGER = String.valueOf((9 * 1000) + 403);
	public static final String WSE_TRIGGER_MUST_BE_SOAPJMS = String.valueOf((9 * 1000) + 404);
	public static final String WSE_CANNOT_CREATE_ENDPOINT_TRIGGER = String.valueOf((9 * 1000) + 405);
	public static final String WSE_INVALID_TRIGGER = String.valueOf((9 * 1000) + 406);
	
	/**
	 * Keys "9800" to "9802" hold short display words, Concurrent, Serial and Not Connected, with
	 * no arguments.
	 */
	public static final String CONCURRENT = String.valueOf((9 * 1000) + 800);
	public static final String SERIAL = String.valueOf((9 * 1000) + 801);
	public static final String NOT_CONNECTED = String.valueOf((9 * 1000) + 802);
	

	/**
	 * Key "9998"; {0} trigger, {1} error.
	 */
	public static final String JMS_TRIGGER_UNEXPECTED_ERROR = String.valueOf((9 * 1000) + 998);
	/**
	 * Key "9999"; {0} error.
	 */
	public static final String JMS_UNEXPECTED_ERROR = String.valueOf((9 * 1000) + 999);

	/**
	 * Returns the fixed component string "S" with no state involved.
	 */
	public String getProdComponent() {
		return "S";
	}

	/**
	 * Returns FAC, 134, the same number that prefixes every informational key in contents.
	 */
	public int getFacility() {
		return FAC;
	}

	/*
	 * See base class
	 */
	public Object[][] getContents()
	{
		// Returns the shared static table itself, not a copy, so a caller that changes its rows
		// changes them for every instance.
		return contents;
	}

	/*
	 * Info messages are keyed "134.<number>", error messages by their string constant.
	 */
	static final Object[][] contents = {
		{
			"134." + JMS_STARTED,
			"JMS subsystem started"
		},
		{
			"134." + JMS_SHUTDOWN,
			"JMS subsystem shutdown completed"
		},
		{
			"134." + UNABLE_TO_SET_THREAD_MAX,
			"JMS Runtime Configuration Internal Error. Unable to set thread pool max: {0}"
		},
		{
			"134." + ERROR_LOADING_JMS_CONFIG,
			"An error occurred while loading JMS configuration file: {0}"
		},
		{
			"134." + ERROR_STARTING_CONNECTION_ALIAS,
			"Unable to start JMS connection alias \"{0}\": {1}"
		},
		{
			"134." + ERROR_STARTING_CONNECTION_ALIAS_DISABLING,
			"Unable to start JMS connection alias \"{0}\". The alias is now disabled: {1}"
		},
		{
			"134." + JNDI_NOT_FOUND,
			"JNDI Propery \"{0}\" not found.  Setting JMS connection alias \"{1}\" to disabled."
		},
		{
			"134." + CONNECTION_ALIAS_STARTED,
			"JMS connection alias \"{0}\" started"
		},
		{
			"134." + CREATING_CONSUMER,
			"Creating {0} Consumer for trigger {1}"
		},
		{
			"134." + JMS_CONFIG_FILE_NOT_FOUND,
			"JMS configuration file not found: {0}"
		},
		{
			"134." + JMS_NOT_CONFIGURED,
			"JMS subsystem is not configured. The default JMS connection alias is being created."
		},
		{
			"134." + UNABLE_TO_LOAD_JMS_CONFIG,
			"Unable to load JMS configuration file \"{0}\": {1}"
		},
		{
			"134." + UNABLE_TO_LOAD_JMS_CONFIG_FNF,
			"Unable to load JMS configuration file \"{0}\": File not found."
		},
		{
			"134." + REGISTERING_NEW_ALIAS,
			"Registering JMS connection alias \"{0}\""
		},
		{
			"134." + NO_DATA_IN_JMS_CONFIG,
			"\"jms.cnf\" file contains no configuration data."
		},
		{
			"134." + UNABLE_TO_LOAD_ALIAS_CONFIG,
			"Unable to load configuration for JMS connection alias \"{0}\": {1}"
		},
		{
			"134." + JMS_CONNECTION_ERROR,
			"JMS Connection Error on connection \"{0}\": {1}"
		},
		{
			"134." + UNABLE_TO_DESTROY_CSQ,
			"Unable to destroy CSQ for connection \"{0}\": {1}"
		},
		{
			"134." + UNABLE_TO_PING_JNDI,
			"Unable to ping JNDI provider \"{0}\": {1}"
		},
		{
			"134." + UNABLE_TO_START_CSQ_FACTORY,
			"Unable to start CSQ Factory. The CSQ feature will not be functional for any JMS connection aliases: {0}"
		},
		{
			"134." + ERROR_PINGING_JMS,
			"Exception occured while pinging JMS provider \"{0}\": {1}"
		},
		{
			"134." + ERROR_DELISTING_RESOURCE,
			"Error delisting resource from transaction: {0}"
		},
		{
			"134." + ERROR_CLOSING_JMS_SESSION,
			"Error closing JMSSession: {0}"
		},
		{
			"134." + ERROR_SHUTTING_DOWN_CSQ_FAC,
			"Error shutting down CSQ Factory: {0}"
		},
		{
			"134." + CSQ_UNABLE_TO_RETRIEVE_PRODUCER,
			"CSQ Dispatcher \"{0}\" unable to retrieve producer. CSQ Dispatcher is now stopping: {1}"
		},
		{
			"134." + CSQ_DISPATCHER_FAILURE,
			"CSQ Dispatcher \"{0}\" is stopping because of exception: {1}"
		},
		{
			"134." + CSQ_UNABLE_TO_SEND_AFTER_RETRY,
			"CSQ Dispatcher \"{0}\" was unable to send message to \"{1}\" after {2} retries: {3}"
		},
		{
			"134." + CSQ_UNABLE_TO_SEND,
			"CSQ Dispatcher \"{0}\" was unable to send message to \"{1}\": {2}"
		},
		{
			"134." + CSQ_OOM_DURING_ACK,
			"Out of memory error while acking message from CSQ \"{0}\". Attempting two retries"
		},
		{
			"134." + CSQ_OOM_DURING_ACK_SUCCESS,
			"Failed CSQ acknowledgment successfully reprocessed"
		},
		{
			"134." + CSQ_UNABLE_TO_ACK,
			"CSQ Dispatcher \"{0}\" was unable to acknowledge message: {1}"
		},
		{
			"134." + CSQ_OOM_DURING_SEND,
			"Out of memory error while sending message from CSQ. Attempting two retries"
		},
		{
			"134." + CSQ_OOM_DURING_SEND_SUCCESS,
			"Failed CSQ send successfully reprocessed"
		},
		{
			"134." + METADATA_NOT_FOUND,
			"No metadata found for JMS connection alias {0}"
		},
		{
			"134." + METADATA_NOT_FOUND_EX,
			"No metadata found for JMS connection alias {0}: {1}"
		},
		{
			"134." + UNSUPPORTED_PROVIDER,
			" The JMS provider and version associated with JMS connection alias {0} is not officially supported."
		},
		{
			"134." + SERIAL_CONSUMER_ACTIVE,
			"[TRACE]: JMS serial trigger {0}, consumer {1} is active"
		},
		{
			"134." + SERIAL_CONSUMER_INACTIVE,
			"[TRACE]: JMS serial trigger {0}, consumer {1} is inactive"
		},
		{
			"134." + SERIAL_CONSUMER_PROCESSING_MSG,
			"[TRACE]: JMS serial trigger {0}, consumer {1} is processing {2} message(s)"
		},
		{
			"134." + CONSUMER_ILLEGAL_STATE_EX,
			"IllegalStateException occured in Consumer {0}: {1}"
		},
		{
			"134." + CONSUMER_OUT_OF_MEMORY,
			"OutOfMemoryError occured in Consumer {0}"
		},
		{
			"134." + PREPROCESSING_FAILURE,
			"JMS Trigger {0} failed preprocessing: {1}"
		},
		{
			"134." + PROCESSING_FAILURE,
			"JMS Trigger {0} failed: {1}"
		},
		{
			"134." + POSTPROCESSING_FAILURE,
			"JMS Trigger {0} failed post-processing: {1}"
		},
		{
			"134." + UNABLE_TO_SETUP_JMS_REPLYTO_CONTEXT,
			"JMS Trigger {0} was unable to set JMS Reply To Context: {1}"
		},
		{
			"134." + ACKNOWLEDGED_MESSAGES,
			"JMS Trigger {0} has acknowledged the message(s)."
		},
		{
			"134." + RECOVERED_MESSAGES,
			"JMS Trigger {0} has recovered the message(s)."
		},
		{
			"134." + CONCURRENT_CONSUMER_ACTIVE,
			"[TRACE]: JMS Trigger {0}, consumer {1}, session {2} is active - {3} session(s) available"
		},
		{
			"134." + CONCURRENT_CONSUMER_INACTIVE,
			"[TRACE]: JMS Trigger {0}, consumer {1}, session {2} is inactive - {3} session(s) available"
		},
		{
			"134." + CONCURRENT_CONSUMER_PROCESSING_MSG,
			"[TRACE]: JMS Trigger {0}, consumer {1}, session {2} is processing {3} message(s)"
		},
		{
			"134." + CHANGING_MAXIMUM_THREADS_SETTING,
			"Changing the Maximum Threads setting for JMS Trigger {0} from {1} to {2}"
		},
		{
			"134." + CREATED_JMS_TRIGGER_THREAD_POOL,
			"Created JMS Trigger Thread Pool with a maximum of {0} threads."
		},
		{
			"134." + STARTING_ALL_TRIGGERS,
			"Starting all triggers associated with JMS connection alias {0}."
		},
		{
			"134." + UNABLE_TO_START_TRIGGER,
			"Unable to start JMS Trigger {0}: {1}"
		},
		{
			"134." + STOPPING_ALL_TRIGGERS,
			"Stopping all triggers associated with JMS connection alias {0}."
		},
		{
			"134." + STARTING_TX_FOR_TRIGGER,
			"Starting transaction for JMS Trigger {0}."
		},
		{
			"134." + ERROR_CLOSING_CONNECTION_HANDLE,
			"Error closing Connection Handle: {0}."
		},
		{
			"134." + FORCING_TRIGGER_TO_STOP,
			"JMS Trigger {0} did not shutdown in the allotted time ({1} seconds). It is now being forced to shutdown."
		},
		{
			"134." + TRIGGER_STOPPING_BC_ERROR,
			"JMS Trigger {0} is shutting down because of exception: {1}"
		},
		{
			"134." + ERROR_DESTROYING_CONSUMER_CONTEXT,
			"Error destroying Consumer Context: {0}."
		},
		{
			"134." + UNABLE_TO_FILL_POOL_AFTER_RELEASE,
			"Unable to refill Shared Session Pool after release: {0}"
		},
		{
			"134." + CONTEXT_POOL_SHUTDOWN_TO,
			"Consumer Context Pool shutodwn timeout: Freeing up active entries."
		},
		{
			"134." + CONTEXT_POOL_RETURNING_UNUSED_OBJ,
			"Internal Error: returning unused object to Consumer Context Pool!"
		},
		{
			"134." + REJECTING_FAILED_TRANSACTION,
			"JMS transaction failed with $errorType {0}."
		},
		{
			"134." + UNABLE_TO_REGISTER_JMSTRIGGER,
			"Unable to register JMS Trigger {0}: {1}"
		},
		{
			"134." + UNABLE_TO_UNREGISTER_JMSTRIGGER,
			"Unable to unregister JMS Trigger {0}: {1}"
		},
		{
			"134." + JMS_TRIGGER_STARTED,
			"JMSTrigger {0} has started."
		},
		{
			"134." + JMS_TRIGGER_STOPPED,
			"JMSTrigger {0} has been stopped."
		},
		{
			"134." + JMS_TRIGGER_SUSPENDED,
			"JMSTrigger {0} has been suspended."
		},
		{
			"134." + JMS_TRIGGER_RESUMED,
			"JMSTrigger {0} has been resumed."
		},
		{
			"134." + JMS_TRIGGER_NO_ROUTING_RULE_FOUND,
			"JMS Trigger {0} is rejecting message {1}. No matching Routing Rule found."
		},
		{
			"134." + JMS_TRIGGER_NO_ROUTING_RULE_FOUND_BATCH,
			"JMS Trigger {0} is rejecting batch of messages. Not matching Rouging Rule found."
		},
		{
			"134." + RESOURCE_MONITOR_SCHEDULED_NEW_TASK,
			"JMS Trigger Resource Monitor scheduled new system task."
		},
		{
			"134." + RESOURCE_MONITOR_RESUMED_LAST_TRIGGER,
			"JMS Trigger Resource Monitor has resumed the last trigger. Its system task will now be canceled."
		},
		{
			"134." + RESOURCE_MONITOR_MONITORING_TRIGGER,
			"JMS Trigger Resource Monitor is now monitoring the resource availability of trigger {0}."
		},
		{
			"134." + RESOURCE_MONITOR_CHECKING_RESOURCE,
			"JMS Trigger Resource Monitor invoked service {0}. Status of resource is \"{1}\"."
		},
		{
			"134." + RESOURCE_MONITOR_CHECKING_RESOURCE_EXCEPTION,
			"JMS Trigger Resource Monitor received an exception while invoking service {0}: {1}"
		},
		{
			"134." + RESOURCE_MONITOR_RESUMED_TRIGGER,
			"JMSTrigger Resource Monitor has resumed trigger {0}."
		},
		{
			"134." + RESOURCE_MONITOR_RESUMED_TRIGGER_EXCEPTION,
			"JMS Trigger Resource Monitor received an exception while attempting to resume trigger {0}: {1}"
		},
		{
			"134." + RELEASING_CONSUMER_CONTEXT_FROM_POOL,
			"Releasing Consumer Context from pool."
		},
		{
			"134." + CREATING_WM_MESSAGE_CONSUMER,
			"Creating WmMessageConsumer with a max prefetch size of {0}."
		},
		{
			"134." + DECODING_NO_DATA,
			"No suitable data type was found in the message body so an empty Message is being created."
		},
		{
			"134." + CLASS_LOADER_NOT_READY,
			"Not starting JMS connection alias {0} because package {1} is not loaded/enabled yet."
		},
		{
			"134." + TX_AND_BATCH_MODE_NOT_SUPPORTED,
			"Trigger {0} cannot receive messages in a batch while using a transacted connection. The \"max batch messages\" size will be set to 1."
		},
		{
			"134." + HISTORY_DB_UNABLE_TO_ACK,
			"Unable to acknowledge InDoubtResolver: {0}"
		},
		{
			"134." + HISTORY_DB_UNABLE_TO_DELETE,
			"Unable to remove InDoubtResolver entry: {0}"
		},
		{
			"134." + HISTORY_DB_NOT_CONFIGURED,
			"Trigger Preprocessing Failure occurred for trigger {0}: {1}. The DocumentHistory JDBC alias may not be configured correctly. The trigger will be automatically suspended. You must restart it manually."
		},
		{
			"134." + HISTORY_DB_NOT_AVAILABLE,
			"Trigger Preprocessing Failure occurred for trigger {0}: {1}. The trigger will be automatically suspended and IS will monitor the DocumentHistory JDBC resource."
		},
		{
			"134." + TRIGGER_EXCEEDED_DELIVERY_COUNT,
			"Rejecting incoming message for trigger: {0}, documentID: {1}. Delivery Count has exceeded {2} attempts."
		},
		{
			"134." + DECODING_FAILURE,
			"JMS Trigger {0} failed decoding: {1}"
		},
		{
			"134." + CANT_RETRIEVE_PASS,
			"Unable to retrieve password from Password Manager with key {0}: {1}"
		},
		{
			"134." + CANT_SET_PASS,
			"Unable to set password in Password Manager with key {0}: {1}"
		},
		{
			"134." + ERROR_STARTING_CONNECTION_ALIAS_RETRY,
			"Unable to start JMS connection alias \"{0}\". The server will attempt to reconnect every {1} seconds: {2}"
		},
		{
			"134." + JMS_TRIGGER_AUTO_ACKNOWLEDGE_MESSAGES,
			"JMS Trigger {0} has received and acknowledged the message(s)."
		},
		{
			"134." + CANT_CREATE_PING_DESTINATION,
			"Could not create Destination to Ping Connection Alias :{0}."
		},
		{
			"134." + CONNECTION_ALIAS_CHECKING_FOR_UPDATES,
			"JMS connection alias \"{0}\" is checking the JNDI namespace for updates to the ConnectionFactory \"{1}\"."
		},
		{
			"134." + CONNECTION_ALIAS_UNABLE_TO_CHECK_FOR_UPDATES,
			"JMS connection alias \"{0}\" is unable to check the JNDI namespace for updates to the ConnectionFactory \"{1}\": {2}"
		},
		{
			"134." + CONNECTION_ALIAS_UPDATING,
			"JMS connection alias \"{0}\" is updating because of changes made to ConnectionFactory \"{1}\" in the JNDI namespace."
		},
		{
			"134." + UNABLE_TO_START_CONNECTION_ALIAS_AFTER_UPDATE,
			"Unable to restart JMS connection alias \"{0}\" after updating ConnectionFactory \"{1}\": {2}"
		},
		{
			"134." + UNABLE_TO_RESTART_TRIGGER,
			"Unable to re-start JMS Trigger {0}: {1}"
		},
		{
			"134." + UNABLE_TO_REGISTER_JNDI_LISTENER,
			"Unable to register event listener. Update functionality not available for this JNDI provider: {0}"
		},
		{
			"134." + JNDI_LISTENER_FAILED,
			"The JNDI event listener for JMS connection alias \"{0}\" has been disconnected. The system will try to reconnect."
		},
		{
			"134." + POLLING_INTERVAL_RETRIEVED,
			"JMS connection alias \"{0}\" is dynamically setting polling interval to {1} milliseconds."
		},
		{
			"134." + UNABLE_TO_RETRIEVE_POLLING_INTERVAL_ERROR,
			"JMS connection alias \"{0}\" is unable to retrieve polling interval, so the default value of {1} minutes will be used instead: {2}"
		},
		{
			"134." + STARTING_GUARANTEED_MULTISEND_POLICY,
			"Starting JMS connection alias with Guaranteed Multisend policy. Broker list = {0}; Multisend Broker count = {1}."
		},
		{
			"134." + LOOKED_UP_CCF,
			"Discovered clustered connection factory. Policy = {0}; Broker list = {1}; Multisend Broker count = {2}."
		},
		{
			"134." + LOOKED_UP_COM_CCF,
			"Discovered composite clustered connection factory. Parent policy = {0}."
		},
		{
			"134." + FIRST_MULTISEND_ATTEMPT_FAILED,
			"Guaranteed multisend failed first attempt. Retrying with different combinations of Brokers."
		},
		{
			"134." + PRIMARY_JNDI_LOOKUP_FAILED,
			"Primary JNDI lookup failed: {0}"
		},
		{
			"134." + FAILOVER_JNDI_LOOKUP_FAILED,
			"Failover JNDI lookup failed: {0}"
		},
		{
			"134." + ATTEMPTING_TO_CONNECT_TO_FAILOVER_JNDI,
			"Attempting to connect to failover JNDI URL \"{0}\""
		},
		{
			"134." + JNDI_LOOKUP_FAILED_AFTER_REFRESH,
			"Context refreshed successfully, but destination \"{0}\" can still not be found for alias \"{1}\": {2}"
		},
		{
			"134." + REFRESHED_CONSUMER_SESSION,
			" Refreshed session for consumer: {0}"
		},
		{
			"134." + DEFAULT_SESSION_POOL_INIT_SUCCESS,
			"Initialized default Session pool for alias \"{0}\"; max size \"{1}\""
		},
		{
			"134." + MESSAGE_PRODUCER_POOL_INIT_SUCCESS,
			"Initialized MessageProducer pool for alias \"{0}\"; destination \"{1}\"; max size \"{2}\""
		},
		{
			"134." + MESSAGE_PRODUCER_POOL_INIT_FAIL,
			"Unable to initialize MessageProducer pool for alias \"{0}\"; destination \"{1}\": {2}"
		},
		{
			"134." + PRODUCER_RETRY_NOTRUN_DISABLED,
			"Producer Retry not attempted for destination {0} alias {1} because the alias is disabled: {2}"
		},
		{
			"134." + PRODUCER_RETRY_NOTRUN_SHUTDOWN,
			"Producer Retry not attempted for destination {0} alias {1} because the server is shutting down: {2}"
		},
		{
			"134." + PRODUCER_RETRY_NOTRUN_DISCONNECTED,
			"Producer Retry not attempted for destination {0} alias {1} because the connection is closed: {2}"
		},
		{
			"134." + PRODUCER_RETRY_STARTED,
			"Attempting Producer Retry for destination {0} alias {1}. Max Retry Attempts: {2}, Retry Interval: {3}, Error: {4}"
		},
		{
			"134." + PRODUCER_RETRY_INTERRUPT_DISABLED,
			"Producer Retry for destination {0} alias {1} has been interrupted because the alias is now disabled."
		},
		{
			"134." + PRODUCER_RETRY_INTERRUPT_SHUTDOWN,
			"Producer Retry for destination {0} alias {1} has been interrupted because the server is shutting down."
		},
		{
			"134." + PRODUCER_RETRY_INTERRUPT_DISCONNECTED,
			"Producer Retry for destination {0} alias {1} has been interrupted because the connection is closed."
		},
		{
			"134." + PRODUCER_RETRY_FAILED_ATTEMPT,
			"Producer Retry for destination {0} alias {1} failed retry attempt {2}: {3}"
		},
		{
			"134." + PRODUCER_RETRY_FAILED,
			"Producer Retry for destination {0} alias {1} failed after {2} attempt(s): {3}"
		},
		{
			"134." + PRODUCER_RETRY_SUCCESS,
			"Producer Retry for destination {0} alias {1} was successful after {2} attempt(s)."
		},
		{
			"134." + JMS_STARTING,
			"JMS subsystem is starting."
		},
		{
			"134." + UNABLE_TO_START_TRIGGER_FIRST_TIME,
			"Unable to start JMS Trigger {0}: {1}"
		},
		{
			"134." + ERROR_READING_SJO_FILE_FOR_DESTINATION,
			"Error occurred during lookup for SonicMQ Destination object from \"{0}\"."
		},
		{
			"134." + ERROR_READING_SJO_FILE_FOR_CONNECTIONFACTORY,
			"Error occurred during lookup for SonicMQ ConnectionFactory object from \"{0}\"."
		},
		{
			"134." + LOG_MSG,
			"{0}"
		},
		{
			"134." + LOG_UNEXPECTED_ERROR,
			"JMS subsystem unexpected error: {0}"
		},

		{
			"134." + SUSPENDING_TRIGGER_ON_HOT_DEPLOYMENT_START,
			"Suspending trigger {0} as the dependent package is under Hot Deployment"
		},
		{
			"134." + RESUMING_TRIGGER_ON_HOT_DEPLOYMENT_END,
			"Resuming trigger {0} as the Hot Deployment of dependent package ended"
		},
		{
			"134." + RESUMING_TRIGGER_ON_HOT_DEPLOYMENT_CANCEL,
			"Resuming trigger {0} as the Hot Deployment of dependent package ended"
		},
		{
			"134." + REGISTER_TRIGGER_FOR_HOT_DEPLOYMENT,
			"Registering trigger {0} for updates on Hot Deployment of dependent package"
		},
		{
			"134." + UN_REGISTER_TRIGGER_FOR_HOT_DEPLOYMENT,
			"Unregistering trigger {0} for updates on Hot Deployment of dependent package"
		},
		{
			"134." + EXCEPTION_DURING_HOT_DEPLOYMENT,
			"Exception {0} occured while handling Hot Deployment notification for trigger {1}"
		},
		/*
		 * JMS ERROR messages
		 */
		{
			MISSING_REQUIRED_PARAMETER,
			"Missing required parameter: \"{0}\"."
		},
		{
			INVALID_PARAMETER,
			"Illegal value for parameter \"{0}\". Value = {1}."
		},
		{
			CONNECTION_ALIAS_ALREADY_EXISTS,
			"JMS connection alias name \"{0}\" already exists."
		},
		{
			NO_CSQ_FOUND,
			"No CSQ found for JMS connection alias \"{0}\"."
		},
		{
			UNABLE_TO_PERSIST_TO_CSQ,
			"Unable to persist to Outbound CSQ: {0}"
		},
		{
			CSQ_UNABLE_TO_RETRIEVE_MSG,
			"CSQ Dispatcher unable to retrieve message from store: {0}"
		},
		{
			UNABLE_TO_WRITE_TO_CSQ_RETRY_QUEUE,
			"Unable to write to CSQ Retry Queue: {0}"
		},
		{
			UNABLE_TO_WRITE_TO_CSQ_RETRY_QUEUE_BC_EX,
			"Unable to write to CSQ Retry Queue: {0}. The original CSQ processing error was: {1}"
		},
		{
			UNABLE_TO_SEND,
			"Unable to send message to JMS provider \"{0}\": {1}"
		},
		{
			TRANSACTIONS_UNSUPPORTED_WITH_CSQ,
			"JMS Send does not support transactions when Client Side Queuing is turned on."
		},
		{
			SEND_AND_WAIT_UNSUPPORTED_WITH_CSQ,
			"Synchronous Send And Wait does not support Client Side Queuing."
		},
		{
			SEND_AND_WAIT_UNSUPPORTED_WITH_TRANSACTION,
			"Synchronous Send And Wait can not run with a transacted JMS connection alias."
		},
		{
			CANNOT_CHANGE_ENABLED_ALIASES,
			"Cannot modify JMS connection aliases that are enabled."
		},
		{
			CANNOT_DELETE_ENABLED_ALIASES,
			"Cannot delete JMS connection aliases that are enabled."
		},
		{
			ERROR_CREATING_AO_CONTEXT,
			"Error occured while creating Administered Object context: {0}"
		},
		{
			ERROR_CREATING_CONNECTION_FAC,
			"Error creating connection factory: {0}"
		},
		{
			NO_ALIAS_FOUND,
			"No JMS connection alias found with name \"{0}\""
		},
		{
			SESSION_ALREADY_ENLISTED,
			"JMS Session has already been enlisted in a different transaction."
		},
		{
			UNABLE_TO_RETRIEVE_BROKER_CONFIG,
			"Unable to retrieve Broker configuration; Broker Name, Broker Host, and Client Group are all required."
		},
		{
			CANNOT_POP_CSQ_WHILE_ACTIVE,
			"Can not pop message from CSQ while the connection is active."
		},
		{
			CANNOT_PEEK_CSQ_WHILE_ACTIVE,
			"Can not peek at message of CSQ while the connection is active."
		},
		{
			CANNOT_CLEAR_CSQ_WHILE_ACTIVE,
			"Can not clear the CSQ while the connection is active."
		},
		{
			UNABLE_TO_LOAD_JNDI_PROPERTIES,
			"Unable to load JNDI Alias {0}: No properties found."
		},
		{
			UNABLE_TO_CONNECT_TO_JNDI,
			"Unable to connect to JNDI Alias {0}."
		},
		{
			UNABLE_TO_RETRIEVE_CONNECTION_FACTORY,
			"Unable to retrieve Connection Factory for JMS connection alias {0} (lookup name = {1}, returned object = {2})"
		},
		{
			UNABLE_TO_RETRIEVE_DESTINATION,
			"Unable to retrieve Destination using JMS connection alias {0} (Destination lookup name = {1})"
		},
		{
			JMS_TRIGGER_NOT_FOUND,
			"Trigger not found for triggerName: \"{0}\"."
		},
		{
			CANNOT_CREATE_NONTX_CONSUMER,
			"Cannot create a non-transacted Consumer using an XAConnection."
		},
		{
			JMS_TRIGGER_ALREADY_RUNNING,
			"Cannot start JMS Trigger {0} because an instance of the trigger's consumer is already running."
		},
		{
			DECODING_ERROR_STRING,
			"Error converting IData to JMSMessage: \"body.string\" must be a String."
		},
		{
			DECODING_ERROR_BYTES,
			"Error converting IData to JMSMessage: \"body.bytes\" must be a byte array."
		},
		{
			DECODING_ERROR_OBJECT,
			"Error converting IData to JMSMessage: \"body.object\" must be Serializable."
		},
		{
			DECODING_ERROR_IDATA,
			"Error converting IData to JMSMessage: \"body.data\" must be IData."
		},
		{
			DECODING_ERROR_MESSAGE,
			"Error converting IData to JMSMessage: \"body.message\" must be a javax.jms.Message."
		},
		{
			UNABLE_TO_RECEIVE_REPLY,
			"Unable to receive reply message: {0}"
		},
		{
			UNABLE_TO_RECEIVE_REPLY_NO_ID,
			"Unable to receive reply message. An error occurred while retrieving the JMSMessageID from the request Message: {0}"
		},
		{
			UNABLE_TO_ENLIST_RESOURCE,
			"Unable to enlist JMS resource in transaction"
		},
		{
			INVALID_JMS_PROPERTY_NAME,
			"Invalid property name: {0}"
		},
		{
			CLASS_LOADER_NOT_ENABLED_AFTER_STARTUP,
			"Package {0} does not exist or is not enabled. Disabling JMS connection alias."
		},
		{
			TX_TYPE_MUST_BE_XA,
			"Transaction Type must be XA when using an XA Connection Factory."
		},
		{
			TX_TYPE_CANT_BE_XA,
			"Transaction Type can not be XA unless the Connection Factory is XA."
		},
		{
			JMSTRIGGER_IS_LOCKED,
			"JMS Trigger \"{0}\" is locked. Change not permitted."
		},
		{
			CANNOT_UPDATE_TRIGGER,
			"Cannot perform update. No trigger was initialized."
		},
		{
			CANNOT_CREATE_TRIGGER_INVALID_NAME,
			"Unable to create trigger \"{0}\". Invalid Trigger Name."
		},
		{
			CANNOT_CREATE_TRIGGER_INVALID_NSNAME,
			"Unable to create trigger \"{0}\". Invalid or non-ascii characters in NSName.  "
		},
		{
			CANNOT_CREATE_TRIGGER_INVALID_PACKAGE,
			"Unable to create trigger \"{0}\". Package \"{1}\" does not exist."
		},
		{
			CANNOT_CREATE_TRIGGER_INSUFFICIENT_PERMISSION,
			"Unable to create trigger \"{0}\": Insufficient Write ACL privileges."
		},
		{
			CANNOT_CREATE_DUP_TRIGGER,
			"Unable to create trigger \"{0}\". A trigger with this name already exists."
		},
		{
			TX_NOT_SUPPORTED_FOR_ACTIVE_CONSUMER,
			"Active Consumer services do not support transactions at this time."
		},
		{
			UNABLE_TO_CREATE_JNDI_CONTEXT,
			"Unable to create Initial Context: {0}"
		},
		{
			UNABLE_TO_DIRECTLY_RETRIEVE_CF,
			"Unable to directly lookup Connection Factory \"{0}\""
		},
		{
			UNABLE_TO_DIRECTLY_RETRIEVE_DEST,
			"Unable to directly lookup Destination \"{0}\""
		},
		{
			UNABLE_TO_DIRECTLY_RETRIEVE_DEST_NULL,
			"Unable to directly lookup Destination. No lookup name specifyed."
		},
		{
			UNABLE_TO_DIRECTLY_RETRIEVE_CF_EX,
			"Unable to directly lookup Connection Factory \"{0}\": {1}"
		},
		{
			UNABLE_TO_DIRECTLY_RETRIEVE_DEST_EX,
			"Unable to directly lookup Destination \"{0}\": {1}"
		},
		{
			UNABLE_TO_CREATE_PRODUCER,
			"Unable to create Message Producer: {0}"
		},
		{
			CANNOT_USE_TEMP_QUEUE,
			"The default temporary queue cannot be used as a reply to destination when the connection is an instance of TopicConnection."
		},
		{
			UNABLE_TO_UNSUBSCRIBE,
			"Cannot unsubscribe durable subscription: {0}"
		},
		{
			UNSUBSCRIBE_NOT_SUPPORTED,
			"Cannot unsubscribe durable subscription: \"{0}\"; This feature may not be supported for this provider, or is not supported on the alias: \"{1}\""
		},
		{
			JNDI_MONITOR_MUST_USE_WM,
			"The Monitor webMethods Connection Factory feature can only be used when connecting to the webMethods JMS provider."
		},
		{
			JNDI_MONITOR_MUST_USE_CORRECT_JMSAPI,
			"The Monitor webMethods Connection Factory feature is unsupported with this version/fix level of wm-jmsclient.jar."
		},
		{
			JNDI_EVENT_NOTIFICATION_NOT_SUPPORTED,
			"JNDI provider does not support change event notifications: {0} does not implement EventContext"
		},
		{
			UNABLE_TO_RETRIEVE_CONTEXT,
			"Error retrieving JNDI context: {0}"
		},
		{
			ERROR_CREATING_CONNECTION,
			"Error creating connection: {0}"
		},
		{
			CANNOT_USE_BEST_EFFORT_AND_TX,
			"WmConnectionFactory with a policy of Best Effort Multisend cannot be used with a transaction."
		},
		{
			GUARANTEED_MULTISEND_NOT_SUPPORTED,
			"Invalid connection type for Guaranteed Multisend: {0}"
		},
		{
			GUARANTEED_MULTISEND_UNAVAILABLE,
			"Unable to perform Guaranteed Multisend because minimum number for Brokers are not available."
		}, 
		{
		UNABLE_BROKER_CLUSTER_TXN_ON_NON_CLUSTER_SETUP,
		"Unable to perform recovery of a transaction carried over a broker cluster on a non clustered broker configuration"
		}, 
		{
			UNSUPPORTED_ACTION_CREATE_QUEUE,
			"Unsupported action Create Queue \"{0}\" : alias  \"{1}\""
		},
		{
			UNSUPPORTED_ACTION_CREATE_TOPIC,
			"Unsupported action Create Topic \"{0}\" : alias  \"{1}\""
		},
		{
			UNSUPPORTED_ACTION_LIST_DESTINATIONS,
			"Unsupported action List Destinations : alias \"{0}\""
		},
		{
			TOPIC_DOES_NOT_EXIST,
			"Topic \"{0}\" does not exist."
		},
		{
			JMS_CONNECTION_ALIAS_DISABLED,
			"JMS connection alias \"{0}\" is disabled"
		},
		{
			GUARANTEED_MULTISEND_FAILED_AND_UNAVAILABLE,
			"Guaranteed Multisend failed during processing and cannot be retried because the minimum number of Brokers is no longer available: {0}"
		},
		{
			GUARANTEED_MULTISEND_UNSUPPORTED_WITH_CSQ,
			"JMS Send does not support a guaranteed multisend connection factory when Client Side Queuing is turned on."
		},
		{
			GUARANTEED_MULTISEND_UNSUPPORTED_WITH_ODC,
			"JMS On Demand Consumer can not be used with a guaranteed multisend connection factory."
		},
		{
			DESTINATION_ALREADY_EXISTS,
			"Cannot create destination as the destination with the same name already exists: \"{0}\" on connection alias: \"{1}\""
		},
		{
			UNSUPPORTED_ACTION_DELETE_QUEUE,
			"Unsupported action Delete Queue \"{0}\" : alias  \"{1}\""
		},
		{
			UNSUPPORTED_ACTION_DELETE_TOPIC,
			"Unsupported action Delete Topic \"{0}\" : alias  \"{1}\""
		},		
		{
			TEMP_Q_CREATE_OPT_RESET,
			"The default temporary queue cannot be used as a reply to destination when the property to create Temporary Queue is not set in the Connection Alias."
		},
		{
			UNSUPPORTED_ACTION_DELETE_DEST_ACTIVESESS,
			"Can't delete Queue/DurableSubscriber \"{0}\" on alias  \"{1}\" as the queue/durable subscriber has active sessions."
		},
		{
			TEMP_QUEUE_UNSUPPORTED_WITH_CSQ,
			"The client side queue cannot be used with a send and wait request if the reply destination is a temporary queue."
		},
		{
			SEND_BATCH_NOT_SUPPORTED_BY_PROVIDER,
			"The pub.jms:sendBatch service is not supported with this provider."
		},
		{
			SEND_BATCH_NOT_SUPPORTED_WITH_MULTISEND,
			"The pub.jms:sendBatch service is not supported with connection factories that use the multisend guaranteed or multisend best effort Broker cluster policies."
		},
		{
			JNDI_CONTEXT_NOT_INITIALIZED,
			"Cannot perform JNDI operation: JNDI context is not initialized."
		},
		{
			UNSUPPORTED_ACTION_DELETE_DEST_NULL,
			"Cannot delete durable subscriber {0} for alias {1}. The durable subscriber cannot be accessed. You may need to delete the durable subscriber from the JMS provider manually."
		},
		{
			MISSING_DESTINATION,
			"At least one Destination must be specified."
		},
		{
			MISSING_DESTINATION_NAME,
			"Destination Name is required."
		},
		{
			MISSING_MESSAGE_SELECTORS,
			"Message Selectors are required when using the same Destination Name multiple times."
		},
		{
			INVALID_MESSAGE_SELECTOR,
			"Message Selector syntax is invalid."
		},
		{
			INVALID_MESSAGE_SELECTOR_EX,
			"Message Selector syntax is invalid: {0}"
		},
		{
			MISSING_ROUTING_RULE,
			"At least one Service must be specified."
		},
		{
			MISSING_ROUTING_RULE_SERVICE,
			"A valid Service is required."
		},
		{
			UNREACHABLE_ROUTING_RULE,
			"Routing Rule \"{0}\" is unreachable."
		},
		{
			MISSING_REQUIRED_TRIGGER_PARAMETER,
			"{0} is a required parameter."
		},
		{
			INVALID_TRIGGER_PARAMETER,
			"{0} is not valid: {1}"
		},
		{
			INVALID_TRIGGER_SERVICE_NAME,
			"{0} is not a valid service: {1}"
		},
		{
			TRIGGER_VALUE_CANNOT_BE_LT,
			"{0} cannot be less than {1}"
		},
		{
			TX_AND_JOIN_NOT_SUPPORTED,
			"Transacted JMS triggers do not support AND joins or XOR joins."
		},
		{
			TX_AND_BATCH_NOT_SUPPORTED,
			"Transacted JMS triggers must have a batch size of 1."
		},
		{
			INVALID_CONNECTION_COUNT,
			"Connection Count must be a positive integer, and it must not exceed {0}."
		},
		{
			MAX_THREADS_LT_CONNECTION_COUNT,
			"Maximum Execution Threads cannot be less than Connection Count."
		},
		{
			CONNECTION_COUNT_NO_TOPICS,
			"The Multiple Connection feature is not supported when using non-durable Topics."
		},
		{
			SOAPJMS_TRIGGER_NO_BATCH,
			"SOAP-JMS triggers must have a batch size of 1."
		},
		{
			WM_FEATURE_NOT_SUPPORTED,
			"Feature not supported on non-webMethdos JMS provider."
		},
		{
			WM_NO_TX_FOR_LMS,
			"Transacted sessions are not supported when sending/receiving webMethods Large Message Streams."
		},
		{
			WM_NO_TX_FOR_CLUSTER_POLICY,
			"Invalid configuration: JMS triggers do not support transaction modes LOCAL TRANSACTION or XA TRANSACTION when using a connection factory with a cluster policy."
		},
		{
			NIRVANA_ADMIN_OP_FAILED,
			"UM admin operation failed [{0}]: {1}"
		},
		{
			SOAPJMS_TRIGGER_FAILED_NO_BATCH,
			"SOAP-JMS trigger {0} failed. SOAP-JMS triggers do not support batch processing."
		},
		{
			SOAPJMS_TRIGGER_DOES_NOT_HAVE_MESSAGE,
			"Internal error: SOAP-JMS trigger {0} cannot access original Message."
		},
		{
			SOAPJMS_TRANSPORT_LISTENER_NOT_INIT,
			"Unable to process message with SOAP-JMS trigger {0}. SOAP-JMS Transport Listener has not been initialized!"
		},
		{
			CANNOT_UPDATE_NON_SOAPJMS_TRIGGER,
			"Only SOAP-JMS triggers can be updated with this service."
		},
		{
			WSE_TRIGGER_MUST_BE_SOAPJMS,
			"WS Endpoint triggers must have a type of SOAP-JMS."
		},
		{
			WSE_CANNOT_CREATE_ENDPOINT_TRIGGER,
			"The Web Service Endpoint cannot be saved because the WS Endpoint Trigger could not be created: {0}"
		},
		{
			WSE_INVALID_TRIGGER,
			"Each WS Endpoint Trigger can only be assigned to a single WSE."
		},		
		{
			CONCURRENT,
			"Concurrent"
		},
		{
			SERIAL,
			"Serial"
		},
		{
			NOT_CONNECTED,
			"Not Connected"
		},
		{
			JMS_TRIGGER_UNEXPECTED_ERROR,
			"JMS Trigger {0} experienced an unexpected error: {1}"
		},
		{
			JMS_UNEXPECTED_ERROR,
			"JMS subsystem experienced an unexpected error: {0}"
		}
	};

}
