/*
 * Maps numeric message codes from 9001 to 9109, held as decimal strings, to English message
 * templates for dispatcher, trigger, broker filter and migration errors, in the form of a
 * list-style resource bundle. Each public constant is the key under which its template sits in the
 * static contents table. getContents hands that table to the B2BListResourceBundle base, and
 * getProdComponent and getFacility supply a fixed component string and facility number next to it.
 * Templates carry numbered placeholders such as {0}, so whoever formats a message must supply
 * arguments up to the highest index its template names.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Every key is built with String.valueOf from an int, so the keys are ordinary static fields
 * filled in at class initialization rather than compile-time constants; their textual order
 * relative to contents therefore matters.
 */
public class DispatchExceptionBundle extends B2BListResourceBundle {
    /**
     * Key "9001"; its template takes one argument in {0}, the missing file, and the keys that
     * follow count upward from here.
     */
    public static final String CONFIG_FILE_NOT_EXIST = String.valueOf(9001);

    public static final String INCOMPLETE_TRANSPORT_PROPERTIES = String.valueOf(9002);

    public static final String INVALID_PRODUCER_ID = String.valueOf(9003);

    public static final String INVALID_ENDPOINT_ID = String.valueOf(9004);

    public static final String INVALID_CONNECTION_PROPERTIES = String.valueOf(9005);

    /**
     * Key "9006"; its template ends with a trailing space after {0}, which stays in the formatted
     * text.
     */
    public static final String NO_PUBRECORD = String.valueOf(9006);

    public static final String INVALID_DOCUMENT = String.valueOf(9007);

    /**
     * Key "9008"; like most entries here, its template takes a single argument in {0}, here the
     * transport id that was looked up.
     */
    public static final String NO_TRANSPORT_FOR_ID = String.valueOf(9008);

    public static final String CERTFILE_REQUIRED_FOR_SSL = String.valueOf(9009);

    /**
     * Key "9010"; {0} is the document id for which no waiting thread was found.
     */
    public static final String REQUEST_REPLY_ERROR = String.valueOf(9010);

    public static final String NOT_PUB_RECORD = String.valueOf(9011);

    public static final String EXCEPTION_INITIALIZING_CONFIGURATOR = String.valueOf(9012);

    public static final String DISPATCHER_NOT_INITIALIZED = String.valueOf(9013);

    public static final String BROKER_EXCEPTION = String.valueOf(9014);

    public static final String MSG_EXCEEDED_DELIVERY_COUNT = String.valueOf(9015);

    public static final String UNABLE_TO_SUBSCRIBE = String.valueOf(9016);

    /**
     * Key "9017"; its template ends in ": " but has no placeholder, so any argument passed with it
     * does not appear in the formatted text.
     */
    public static final String NO_TRIGGER_FOR_EVENT = String.valueOf(9017);

    public static final String UNABLE_TO_INIT_DISPATCHER = String.valueOf(9018);

    public static final String REQUEST_REPLY_TIMED_OUT = String.valueOf(9019);

    /**
     * Key "9021" follows "9019" directly, so 9020 has no constant in this class; a new code must
     * be checked against every existing constant rather than inferred from a neighbour.
     */
    public static final String REQUEST_REPLY_INCORRECT_REPLY_TYPE = String.valueOf(9021);

    public static final String INVALID_DISPATCHER_MESSAGE = String.valueOf(9022);

    public static final String UNABLE_TO_REGISTER_FACTORY = String.valueOf(9023);

    public static final String UNKNOWN_TRANSPORT_TYPE = String.valueOf(9024);

    /**
     * Key "9025"; its template uses {0} twice and {1} once, so two arguments fill three slots, for
     * example "Broker" and "Publish" give "Broker not configured. Publish operation can only be
     * done after a Broker is configured.".
     */
    public static final String UNABLE_TO_DELIVER = String.valueOf(9025);

    /**
     * Key "9027" follows "9025", so 9026 also has no constant here.
     */
    public static final String BROKER_VERSION_UNKNOWN = String.valueOf(9027);

    public static final String BROKER_VERSION_NOT_SUPPORT = String.valueOf(9028);

    public static final String REDELIVERY_COUNT_EXCEEDED = String.valueOf(9029);

    public static final String REJECTING = String.valueOf(9030);

    public static final String TIMING_OUT = String.valueOf(9031);

    public static final String RESUBMITTING = String.valueOf(9032);

    /**
     * Key "9033"; its template prints {1}, the condition name, before {0}, the trigger name, so
     * argument order differs from reading order.
     */
    public static final String INVALID_TRIGGER_DUPLICATE_CONDITION_NAMES = String.valueOf(9033);

    public static final String INVALID_TRIGGER_INVALID_TRIGGER_INVALID_JOIN_CONDITION = String.valueOf(9034);

    public static final String INVALID_TRIGGER_FILTER_MISMATCH = String.valueOf(9035);

    public static final String UNABLE_TO_ACK = String.valueOf(9036);

    /**
     * Key "9037" begins the run of filter messages up to "9055"; in each of them {0} is the
     * offending filter text and later indices carry detail such as the field, token or value.
     */
    public static final String EXP_COMP = String.valueOf(9037);

    public static final String EXP_TOKEN = String.valueOf(9038);

    /**
     * Key "9039" needs three arguments: the filter, the field name and a reason in {2}.
     */
    public static final String EXP_FIELD = String.valueOf(9039);

    public static final String EXP_PATTERN = String.valueOf(9040);

    public static final String EXP_REGEX_BRACKET = String.valueOf(9041);

    public static final String EXP_REGEX_TRAILING_BACKSLASH = String.valueOf(9042);

    public static final String EXP_REGEX_UNSUPPORTED_EXTENSION = String.valueOf(9043);

    public static final String EXP_REGEX_UNSUPPORTED_CHARCLASS = String.valueOf(9044);

    public static final String EXP_INVALID_CHAR_FIELD = String.valueOf(9045);

    public static final String EXP_INVALID_DATE_FIELD = String.valueOf(9046);

    public static final String EXP_INVALID_BOOLEAN = String.valueOf(9047);

    public static final String EXP_REGEX_BACKREF = String.valueOf(9048);

    public static final String EXP_ARRAY = String.valueOf(9049);

    /**
     * Key "9050"; in contents its entry sits after the filter entries whose keys run to 9055, so
     * table order need not follow numeric order.
     */
    public static final String BROKER_NOT_CONNECTED = String.valueOf(9050);

    //CREATE JOIN TRIGGER
    public static final String JOIN_NULL_ACTIVATION = String.valueOf(9051);

    public static final String EXP_NUMBER_TYPE = String.valueOf(9052);

    public static final String EXP_NUMBER_VALUE = String.valueOf(9053);

    public static final String EXP_INCOMPATIBLE_TYPE = String.valueOf(9054);

    public static final String EXP_STRCMP = String.valueOf(9055);

    /**
     * Keys "9056" and "9057" have templates without placeholders, so their text is fixed.
     */
    public static final String CMDS_NOT_ALL_SAME = String.valueOf(9056);

    public static final String DESTS_NOT_ALL_SAME = String.valueOf(9057);

    public static final String CPOS_SUSPENDED = String.valueOf(9058);

    public static final String CPOS_EXCEEDED = String.valueOf(9059);

    /** Document Queueing Feature Changes */
    public static final String TRIGGER_EXECUTION_THREADS = String.valueOf(9060);

    public static final String DOCUMENT_STORE_CAPACITY = String.valueOf(9061);

    /**
     * Key "9062"; its template refers only to {2}, so the argument array must have at least three
     * elements even though indices 0 and 1 are not printed.
     */
    public static final String STORE_MISSING = String.valueOf(9062);

    /**
     * Key "9063"; its template uses {2} for the store name and {3} for the rejected value, so at
     * least four arguments are needed, for example with index 2 "queue" and index 3 "0" the text
     * reads "Step size for queue must be positive and no greater than 100: 0".
     */
    public static final String STEP_SIZE_POSITIVE = String.valueOf(9063);

    public static final String UNABLE_TO_REMOVE_FROM_IDR = String.valueOf(9064);

    /**
     * Key "9065"; its template consumes five arguments, {0} to {4}, the most of any entry in this
     * table.
     */
    public static final String REQUEST_REPLY_ERROR_REPLY = String.valueOf(9065);

    /**
     * Key "9066"; from here on several templates wrap {0} in escaped double quotes rather than the
     * doubled single quotes used by the filter messages.
     */
    public static final String MISSING_REQUIRED_PARAMETER = String.valueOf(9066);

    public static final String TRIGGER_NOT_FOUND = String.valueOf(9067);

    public static final String UNABLE_TO_GET_TRIGGER_STATUS = String.valueOf(9068);

    public static final String UNABLE_TO_GET_TRIGGER_STATUS_EX = String.valueOf(9069);

    public static final String UNABLE_TO_GET_TRIGGER_MSG_EX = String.valueOf(9070);

    public static final String INVALID_TRIGGER_MIXED_ALIASES = String.valueOf(9071);

    /**
     * Key "9072"; {0} is the locked trigger name.
     */
    public static final String TRIGGER_IS_LOCKED = String.valueOf(9072);

    /**
     * Keys "9073" to "9076" come in pairs: the plain form reports a missing IControlObject with
     * two arguments, and the _EX form adds the cause as {2}.
     */
    public static final String UNABLE_TO_SUSPEND = String.valueOf(9073);

    public static final String UNABLE_TO_SUSPEND_EX = String.valueOf(9074);

    public static final String UNABLE_TO_RESUME = String.valueOf(9075);

    public static final String UNABLE_TO_RESUME_EX = String.valueOf(9076);

    public static final String UNABLE_TO_PERSIST_CHANGE = String.valueOf(9077);

    /**
     * Keys "9078" and "9079" have fixed text naming the queueCapacity limit that the other two
     * settings must not exceed.
     */
    public static final String EXTHREADS_CANT_EXCEED_CAP = String.valueOf(9078);

    public static final String REFILL_CANT_EXCEED_CAP = String.valueOf(9079);

    public static final String NUMBER_MUST_BE_POSITIVE = String.valueOf(9080);

    public static final String BROKER_NOT_CONNECTED_GENERAL = String.valueOf(9081);

    /**
     * Key "9082"; {1} carries the underlying cause, while the entries after it up to "9087" use
     * fixed reasons and take only the trigger name, apart from "9085", which also names the
     * package in {1}.
     */
    public static final String UNABLE_TO_CREATE_TRIGGER_EX = String.valueOf(9082);

    public static final String UNABLE_TO_CREATE_TRIGGER_INVALID_NAME = String.valueOf(9083);

    public static final String UNABLE_TO_CREATE_TRIGGER_INVALID_NSNAME = String.valueOf(9084);

    public static final String UNABLE_TO_CREATE_TRIGGER_INVALID_PACKAGE = String.valueOf(9085);

    public static final String UNABLE_TO_CREATE_TRIGGER_INSUFFICIENT_PERMISSION = String.valueOf(9086);

    public static final String UNABLE_TO_CREATE_DUP_TRIGGER = String.valueOf(9087);

    /**
     * Key "9088"; its template states that the value, named in {0}, must be greater than 0 or
     * equal to -1.
     */
    public static final String NUMBER_MUST_BE_GT_0_OR_EQ_NEG1 = String.valueOf(9088);

    /**
     * Key "9089"; its template states that the value named in {0} must be greater than or equal to
     * 0.
     */
    public static final String NUMBER_MUST_BE_GT_OR_EQ_0 = String.valueOf(9089);

    //publish suspect
    public static final String SUSPECT_NEED_TO_SYNC_DOC_TO_BROKER = String.valueOf(9090);

    //archive retrieve
    public static final String BROKER_NOT_REACHABLE = String.valueOf(9091);

    //Unable to migrate webMethods Messaging to UM
    public static final String UM_MIGRATE_NOT_MIGRATABLE_FILTER = String.valueOf(9092);

    public static final String UM_MIGRATE_NOT_MIGRATABLE_FILTER_DUPLICATE_FIELDNAME = String.valueOf(9093);

    public static final String UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_FIELDNAME = String.valueOf(9094);

    public static final String UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_FIELDTYPE = String.valueOf(9095);

    public static final String UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_AND = String.valueOf(9096);

    public static final String UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_FUNCTION = String.valueOf(9097);

    public static final String UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_COMPARATOR = String.valueOf(9098);

    public static final String UM_MIGRATE_NOT_MIGRATABLE_FILTER_NULL_COMPARATOR = String.valueOf(9099);

    public static final String UM_MIGRATE_NOT_MIGRATABLE_FILTER_REGEX = String.valueOf(9100);

    public static final String UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_BOOLEAN_VALUE = String.valueOf(9101);

    public static final String UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_OR = String.valueOf(9102);

    public static final String UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_NOT = String.valueOf(9103);

    /**
     * Key "9104"; {0} is the name of the operation that a Local connection alias cannot perform.
     */
    public static final String OPERATION_NOT_SUPPORTED_WITH_LOCAL_ALIAS = String.valueOf(9104);

    /**
     * UM TRIGGER. Cannot specify different filters for document type ''{0}'' within a single trigger.
     */
    public static final String INVALID_UM_TRIGGER_FILTER_MISMATCH = String.valueOf(9105);

    /**
     * DES Trigger cannot specify more than one condition or document type
     */
    public static final String INVALID_DES_TRIGGER_MULTI_DEST = String.valueOf(9106);

    /**
     * DES Trigger Serial Processing Mode
     */
    public static final String INVALID_DES_TRIGGER_SERIAL = String.valueOf(9107);

    /**
     * DES Trigger Duplicate Detection
     */
    public static final String INVALID_DES_TRIGGER_DUP_DETECTION = String.valueOf(9108);

    /**
     * Key "9109" is the highest code in this class; {0} is the operation refused for a DES
     * connection alias, matching the Local form under "9104".
     */
    public static final String OPERATION_NOT_SUPPORTED_WITH_DES_ALIAS = String.valueOf(9109);


	/**
	 * Returns the same fixed component code on every call, independent of which message is looked
	 * up.
	 */
	@Override
    public String getProdComponent() {
		return "S";
	}

	@Override
    public int getFacility() {
		// The facility number is fixed at 98 for every message in this bundle.
		return 98;
	}

    @Override
	public Object[][] getContents() {
		// Returns the shared static array itself, so every call sees the same object and any
		// change made to it through this reference is visible to all later lookups.
		return contents;
	}

	/**
	 * Each row is a two-element pair of key and template, and the array must stay declared after
	 * all the key constants, because static fields initialize in textual order and moving it above
	 * them would store null keys.
	 */
	static final Object[][] contents = { 
		{CONFIG_FILE_NOT_EXIST, "Config file does not exist: {0}"},
		{INCOMPLETE_TRANSPORT_PROPERTIES, "Required property missing for creating {0} transport: {1}"}, 
		{INVALID_PRODUCER_ID, "Invalid Producer ID: {0}"}, 
		{INVALID_ENDPOINT_ID, "Invalid EndPoint ID: {0}"}, 
		{INVALID_CONNECTION_PROPERTIES, "Invalid connections properties for creating {0}"}, 
		{NO_PUBRECORD, "No matching Document Type exists for {0} "}, 
		{INVALID_DOCUMENT, "Data does not conform to the Publishable Document Type {0} errors: {1}"},
		{NO_TRANSPORT_FOR_ID, "No registered Transport for the given id: {0}"},
		{CERTFILE_REQUIRED_FOR_SSL, "Certificate file require for using SSL encryption"},
		{REQUEST_REPLY_ERROR, "No waiting thread for Document Id: {0}. Requestor might have timed out."},
		{NOT_PUB_RECORD, "{0} is not a Publishable Document Type. "},
		{EXCEPTION_INITIALIZING_CONFIGURATOR, "Error initializing Configurator: {0}"},
		{DISPATCHER_NOT_INITIALIZED, "Dispatcher is not initialized"},
		{BROKER_EXCEPTION, "BrokerException: {0}"},
		{MSG_EXCEEDED_DELIVERY_COUNT, "Rejected document because Dispatcher was unable to deliver document after {0} attempts"},
		{UNABLE_TO_SUBSCRIBE, "Broker Transport unable to subscribe to Publishable Document Type:{0}  BrokerEvent Type:{1} "},
		{NO_TRIGGER_FOR_EVENT, "Rejecting document as there is no enabled Trigger registered: "},
        {UNABLE_TO_INIT_DISPATCHER,
            "Unrecoverable Error while initializing the webMethods Messaging Subsystem (Dispatcher): {0}. No webMethods Messaging features "
                    + "will be available until this issue is resolved and the server is restarted."},
		{REQUEST_REPLY_TIMED_OUT, "Request timed out while waiting for reply"},
		{REQUEST_REPLY_INCORRECT_REPLY_TYPE, "Received incorrect document as Reply. Expecting {0} and received {1}"},
		{INVALID_DISPATCHER_MESSAGE, "Invalid DispatcherMessage {0}"},
		{UNABLE_TO_REGISTER_FACTORY," Transport Factory: {0} not found."},
        {UNKNOWN_TRANSPORT_TYPE,
            " {0} Unknown Transport Type specified. Unable to create transport."},
		{UNABLE_TO_DELIVER, "{0} not configured. {1} operation can only be done after a {0} is configured."},
		{BROKER_VERSION_UNKNOWN, "Unknown broker version."},
		{BROKER_VERSION_NOT_SUPPORT, "Incompatible Broker version. The minimum Broker version required is 6.0."},
		{REDELIVERY_COUNT_EXCEEDED, "Redelivery count exceeded"},
		{REJECTING, "Rejecting"},
		{TIMING_OUT, "Timing out"},
		{RESUBMITTING, "Submitting for Redelivery"},
		{INVALID_TRIGGER_DUPLICATE_CONDITION_NAMES, "Duplicate condition name ''{1}'' in Trigger ''{0}''"},
		{INVALID_TRIGGER_INVALID_TRIGGER_INVALID_JOIN_CONDITION, "Condition name ''{0}'' - Cannot have duplicate document types in AND join."},
		{INVALID_TRIGGER_FILTER_MISMATCH, "Cannot specify different filters for document type ''{0}'' within a single trigger"},
		{UNABLE_TO_ACK, "Unable to ack"},
		{EXP_COMP, "Bad filter: ''{0}'': Broker filters must contain a comparator."},
		{EXP_TOKEN, "Bad filter: ''{0}'': Illegal token $null."},
		{EXP_FIELD, "Bad filter: ''{0}'': No such field ''{1}'': {2}"},
		{EXP_PATTERN, "Bad filter: ''{0}'': Pattern follows an invalid comparator."},
		{EXP_REGEX_BRACKET, "Bad filter: ''{0}'': Extended regular expression counting function ''{1}'' is not supported."},
		{EXP_REGEX_TRAILING_BACKSLASH, "Bad filter: ''{0}'': Regular expression has trailing backslash."},
        {EXP_REGEX_UNSUPPORTED_EXTENSION,
            "Bad filter: ''{0}'': Extended regular expression metacharacter ''{1}'' not supported."},
        {EXP_REGEX_UNSUPPORTED_CHARCLASS,
            "Bad filter: ''{0}'': Extended regular expression character class ''{1}'' not supported."},
		{EXP_INVALID_CHAR_FIELD, "Bad filter: ''{0}'': {1} is not valid for comparing to a Character field."},
		{EXP_INVALID_DATE_FIELD, "Bad filter: ''{0}'': {1} is not a valid date."},
		{EXP_INVALID_BOOLEAN, "Bad filter: ''{0}'': {1} is not a boolean expression."},
        {EXP_REGEX_BACKREF,
            "Bad filter: ''{0}'': Backreferences are not supported: ''{1}''"},
        {EXP_ARRAY,
            "Bad filter: ''{0}'': Array indices cannot be converted to broker syntax: ''{1}''"},
        {EXP_NUMBER_TYPE,
            "Bad filter: ''{0}'': Cannot compare a numeric type broker field to a non-numeric value: {1}"},
        {EXP_NUMBER_VALUE,
            "Bad filter: ''{0}'': Cannot compare a non-numeric type broker field to a numeric value: {1}"},
        {EXP_INCOMPATIBLE_TYPE,
            "Bad filter: ''{0}'': Cannot compare numeric broker field to a non-numeric broker field: {1}"},
        {EXP_STRCMP,
            "Bad filter: ''{0}'': String comparison behaviour is incompatible with the broker: {1}"},
			{BROKER_NOT_CONNECTED,"Unable to publish volatile Document: {0}. Broker not connected."},
			{JOIN_NULL_ACTIVATION, "No activation specified for Join Document:{0}."},
			{CMDS_NOT_ALL_SAME, "cmd for msgs all not the same or null"},
			{DESTS_NOT_ALL_SAME, "destination for msgs all not the same or null"},
			{CPOS_SUSPENDED, "publish-on-success is suspended"},
			{CPOS_EXCEEDED, "max concurrent publish-on-success is exceeded"},
			/** Document queueing related exception messages */
			{TRIGGER_EXECUTION_THREADS, "Trigger execution threads"},
			{DOCUMENT_STORE_CAPACITY, "Document store runtime capacity"},
			{STORE_MISSING, "Document store is missing for {2}"},
			{STEP_SIZE_POSITIVE, "Step size for {2} must be positive and no greater than 100: {3}"},
			{UNABLE_TO_REMOVE_FROM_IDR, "Unable to mark as complete to the Document History"},
			{REQUEST_REPLY_ERROR_REPLY, "Error reply {0} received. adapterType:{1}, errorCategory:{2},errorText:{3},eventId:{4}"},
			{MISSING_REQUIRED_PARAMETER, "Missing required parameter: \"{0}\"."},
			{TRIGGER_NOT_FOUND, "Trigger not found for triggerName: \"{0}\"."},
			{UNABLE_TO_GET_TRIGGER_STATUS, "Unable to get status for Trigger \"{0}\": No IControlObject found."},
			{UNABLE_TO_GET_TRIGGER_STATUS_EX, "Unable to get status for Trigger \"{0}\": {1}"},
			{UNABLE_TO_GET_TRIGGER_MSG_EX, "Unable to get Trigger document \"{0}\": {1}"},
			{INVALID_TRIGGER_MIXED_ALIASES, "webMethods Messaging trigger {0} is invalid. All document types in the trigger must use the same alias."},
			{TRIGGER_IS_LOCKED, "Trigger \"{0}\" is locked. Change not permitted."},
			{UNABLE_TO_SUSPEND, "Unable to suspend document {0} for Trigger \"{1}\": No IControlObject found."},
			{UNABLE_TO_SUSPEND_EX, "Unable to suspend document {0} for Trigger \"{1}\": {2}"},
			{UNABLE_TO_RESUME, "Unable to resume document {0} for Trigger \"{1}\": No IControlObject found."},
			{UNABLE_TO_RESUME_EX, "Unable to resume document {0} for Trigger \"{1}\": {2}"},
			{UNABLE_TO_PERSIST_CHANGE, "Unable to persist the change made to Trigger \"{0}\": {1}"},
            {EXTHREADS_CANT_EXCEED_CAP,
				"maxExecutionThreads cannot exceed queueCapacity"},
            {REFILL_CANT_EXCEED_CAP,
				"queueRefillLevel cannot exceed queueCapacity"},
			{NUMBER_MUST_BE_POSITIVE, "{0} must be a positive number."},
			{BROKER_NOT_CONNECTED_GENERAL, "Unable to publish Document: {0}. Broker not connected."},
			{UNABLE_TO_CREATE_TRIGGER_EX, "Unable to create trigger \"{0}\": {1}"},
			{UNABLE_TO_CREATE_TRIGGER_INVALID_NAME, "Unable to create trigger \"{0}\". Invalid Trigger Name."},
			{UNABLE_TO_CREATE_TRIGGER_INVALID_NSNAME, "Unable to create trigger \"{0}\". Invalid NSName."},
			{UNABLE_TO_CREATE_TRIGGER_INVALID_PACKAGE, "Unable to create trigger \"{0}\". Package \"{1}\" does not exist."},
            {UNABLE_TO_CREATE_TRIGGER_INSUFFICIENT_PERMISSION,
                "Unable to create trigger \"{0}\": Insufficient Write ACL privileges."},
            {UNABLE_TO_CREATE_DUP_TRIGGER,
                "Unable to create trigger \"{0}\". A trigger with this name already exists."},
			{NUMBER_MUST_BE_GT_0_OR_EQ_NEG1, "{0} must me greater than 0 or -1."},
			{NUMBER_MUST_BE_GT_OR_EQ_0, "{0} must me greater than or equal to 0."},
            {SUSPECT_NEED_TO_SYNC_DOC_TO_BROKER,
                "Unable to publish to the broker the Document: {0}. Sync the document with the broker."},
			{BROKER_NOT_REACHABLE, "Broker not connected."},
            {UM_MIGRATE_NOT_MIGRATABLE_FILTER,
                "Filter cannot be completely migrated to Provider Filter (UM). Contains an unsupported construct:{0} {1} {2}."},
            {UM_MIGRATE_NOT_MIGRATABLE_FILTER_DUPLICATE_FIELDNAME,
                "Filter cannot be completely migrated to Provider Filter (UM). Contains duplicate field name:{0}."},
            {UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_FIELDNAME,
                "Filter cannot be completely migrated to Provider Filter (UM). Contains field with an invalid name:{0}."},
            {UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_FIELDTYPE,
                "Filter cannot be completely migrated to Provider Filter (UM). Contains an Object or Object List field:{0}."},
            {UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_AND,
                "Filter cannot be completely migrated to Provider Filter (UM). Contains an invalid AND condition:{0} - {1}."},
            {UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_FUNCTION,
                "Filter cannot be completely migrated to Provider Filter (UM). Contains an invalid FUNCTION."},
            {UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_COMPARATOR,
                "Filter cannot be completely migrated to Provider Filter (UM). Contains an invalid comparator value:{0} - {1}."},
            {UM_MIGRATE_NOT_MIGRATABLE_FILTER_NULL_COMPARATOR,
                "Filter cannot be completely migrated to Provider Filter (UM). Contains a NULL comparator value:{0} - {1}."},
            {UM_MIGRATE_NOT_MIGRATABLE_FILTER_REGEX,
               "Filter cannot be completely migrated to Provider Filter (UM). Contains a REGEX value:{0} {1}."},
            {UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_BOOLEAN_VALUE,
                "Filter cannot be completely migrated to Provider Filter (UM). Contains an invalid Boolean value:{0}."},
            {UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_OR,
                "Filter cannot be completely migrated to Provider Filter (UM). Contains an invalid OR condition:{0} - {1}."},
            {UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_NOT,
                "Filter cannot be completely migrated to Provider Filter (UM). Contains an invalid NOT condition:{0}."},
            {OPERATION_NOT_SUPPORTED_WITH_LOCAL_ALIAS,
                "{0} operation is not supported when connection alias type is Local."},
            {INVALID_UM_TRIGGER_FILTER_MISMATCH,
                "Cannot specify different provider filters for document type ''{0}'' within a single UM trigger"},
            {INVALID_DES_TRIGGER_MULTI_DEST,
                "DES triggers cannot specify more than one condition or "
                        + "more than one document type within a condition."},
            {INVALID_DES_TRIGGER_SERIAL,
                "DES triggers do not support serial processing mode in this release."},
            {INVALID_DES_TRIGGER_DUP_DETECTION,
                "DES triggers do not support the duplicate document detection "
                        + "feature in this release."},
            {OPERATION_NOT_SUPPORTED_WITH_DES_ALIAS,
                "{0} operation is not supported when connection alias type is DES."}
    };
}
