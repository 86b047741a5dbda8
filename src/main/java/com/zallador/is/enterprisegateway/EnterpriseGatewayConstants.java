/*
 * Gathers the gateway's shared string keys, configuration file names, action and type codes, and
 * numeric defaults as public static final fields, with no methods and no state. Because these
 * String and int fields are compile-time constants, Java copies their values into each class that
 * uses them at compile time, so changing one means recompiling those classes too.
 */
package com.zallador.is.enterprisegateway;

/**
 * This class holds the constants used by Enterprise Gateway.
 *
 */
public class EnterpriseGatewayConstants {

    public static final String EMAIL_ID_LIST = "emailIDs";

    /**
     * The lower-case value "success" differs from EVT_SUCCESS ("SUCCESS") below, so the two do not
     * match in case-sensitive comparisons.
     */
    public static final String SUCCESS = "success";
    public static final String MESSAGE = "message";
    public static final String STATUS = "status";

    //constants for security events
    public static final String SECURITY_EVENT_TYPE = "ENTERPRISE GATEWAY";
    public static final String EVT_SUCCESS = "SUCCESS";
    public static final String EVT_FAILURE = "FAILURE";

    //constant for alert configurations
    public static final String ALERT_CONFIG_FILENAME = "alertOptions.cnf";
    /**
     * Unlike the camel-case keys elsewhere, this value is a readable label containing spaces and a
     * period.
     */
    public static final String NUM_OF_REQUESTS = "No. of requests";
    /**
     * These defaults are bare ints, and no unit is fixed here; each caller decides how to read the
     * number.
     */
    public static final int DEFAULT_INTERVAL = 60;
    public static final int DEFAULT_NUM_REQUESTS = 1;


    public static final String RULE_NAME = "ruleName";
    public static final String RULE_TYPE = "ruleType";
    public static final String RULE = "rule";
    public static final String RULE_DESCRIPTION = "ruleDescription";
    public static final String IS_RULE_ENABLED = "isRuleEnabled";
    public static final String APPLIES_TO = "appliesTo";
    public static final String REQUEST_TYPE = "requestType";
    public static final String RESOURCE_PATH = "resourcePath";
    public static final String ACTION = "action";
    /**
     * The field is named ERROR_MESSAGE, but the stored key is "customErrorMessage". Lookups match
     * on the value, not the field name.
     */
    public static final String ERROR_MESSAGE = "customErrorMessage";
    public static final String IS_OAUTH_ENABLED = "isOAuthEnabled";
    public static final String IS_REQUIRE_OAUTH_CREDENTIALS = "isRequireOAuthCredentials";
    public static final String IS_DOS_ENABLED = "isDOSEnabled";
    public static final String LIMIT_BY = "limitBy";
    public static final String OPERATION = "operation";
	public static final String COPYRULEOPERATION = "copyRule";
    public static final String REQUESTS_PER_SECONDS = "requestsPerSeconds";
    public static final String IN_PROGRESS_REQUESTS = "inProgressRequests";
    public static final int DEFAULT_IN_PROGRESS_REQUESTS = 10;
    public static final String WHEN_LIMIT_EXCEEDS = "whenLimitExceeds";
    public static final String IS_MESSAGE_SIZE_ENABLED = "isMessageSizeEnabled";
    public static final String MAX_MESSAGE_SIZE = "maximumMessageSize";
    public static final String MAX_CHUNK_SIZE = "maximumChunkSize";
    /**
     * Both size defaults are 1, so a fallback limit is one unit of whatever measure the reader
     * applies.
     */
    public static final int DEFAULT_MAX_MESSAGE_SIZE = 1;
    public static final int DEFAULT_MAX_CHUNK_SIZE = 1;
    public static final String CREATED_BY = "createdBy";
    public static final String RULE_SET_CONFIG_FILENAME = "enterpriseGatewayRules.cnf";
    public static final String DOS_CONFIG_FILENAME = "deniedIPAddressList.cnf";

    // Constants for the filters
    public static final String FILTER_NAME = "filterName";
    public static final String FILTERS = "Filters";
    public static final String OAUTH_FILTER = "OAuthFilter";
    public static final String DOS_FILTER = "DoSFilter";
    public static final String MSG_SIZE_LIMIT_FILTER = "MsgSizeLimitFilter";
    public static final String MOBILE_APP_FILTER = "mobileAppProtectionFilter";
    public static final String SQL_INJECTION_FILTER = "sqlInjectionFilter";
    public static final String ANTI_VIRUS_FILTER = "antiVirusFilter";
    public static final String CUSTOM_FILTER = "customFilter";
    public static final String FILTER_PARENT_RULE_NAME = "parentRuleName";
    /**
     * The value is the generic "isEnabled", not a filter-specific key, so it can collide with
     * other maps that use the same word.
     */
    public static final String IS_FILTER_ENABLED = "isEnabled";
    public static final String DENY_RULE_LIST = "denyRuleList";
    public static final String ALERT_RULE_LIST = "alertRuleList";
    public static final String DOS_RULE_LIST = "dosRuleList";
    public static final String DENIED_IP_LIST = "deniedIPList";
    /**
     * Action codes are upper case, while the alert types below use mixed case ("Email", "None").
     * NONE_ACTION and NONE_ALERT_TYPE therefore hold different strings.
     */
    public static final String DENY_ACTION = "DENY";
    public static final String ALERT_ACTION = "ALERT";
    public static final String NONE_ACTION = "NONE";
    /**
     * The escapes leave one backslash and one double quote in the runtime value. The result is a
     * single space-separated string that starts with the words "(blank space)", not a set of
     * individual characters.
     */
    public static final String SPECIAL_CHAR_LIST = "(blank space) ? ~ ` ! @ # $ % ^ & * ( ) - + = { } | [ ] \\ : \" ; ' < > , /";

    public static final String MAX_REQUESTS = "maximumRequests";
    public static final String BLOCK_INTERVAL = "blockInterval";
    public static final String BLOCK = "Block";
    public static final String INDEX = "index";

    // Constants for Alerts
    public static final String ALERT_OPTION = "alertOption";
    public static final String ALERT_ON_EVERY = "alertOnEvery";
    public static final String ALERT_INTERVAL = "alertInterval";
    public static final String ALERT_SETTINGS = "alertSettings";
    public static final String ALERT_TYPE = "alertType";
    /**
     * The field name says EMAIL_TO, but the stored key is "emailTo". Keep the value unchanged
     * wherever it is already persisted.
     */
    public static final String ALERT_EMAIL_TO = "emailTo";
    public static final String FLOW_SERVICE_NAME = "flowServiceName";
    /**
     * This holds the same value, "runAsUser", as RUN_AS_USER at the end of the class, so the two
     * constants name one key, and editing either alone splits them.
     */
    public static final String USER_NAME = "runAsUser";

    public static final String  EMAIL_ALERT_TYPE = "Email";
    public static final String  FLOW_SERVICE_ALERT_TYPE = "flowService";
    public static final String  NONE_ALERT_TYPE = "None";

    // Constants for supported request types for the URI
    public static final String REQ_TYPE_INVOKE = "INVOKE";
    public static final String REQ_TYPE_REST = "REST";
    public static final String REQ_TYPE_SOAP = "SOAP";
    public static final String REQ_TYPE_ALL = "ALL";

    // Constants for DoS attacks
    public static final String GLOBALIP = "GLOBALIP";
    public static final String IP = "IP";
    public static final String DOS_RULE_NAME_GLOBAL = "GlobalDoSRule";
    public static final String DOS_RULE_NAME_IP = "DoSRuleByIP";
    // Applies to for a IP address in IP rule
    public static final String TRUSTED_IP_RANGE = "trustedIPRange";

    // Constants for mobile app protection filter
    public static final String MOBILE_APP_DEVICE_TYPES = "mobileAppDeviceTypes";
    public static final String MOBILE_APP_NAME = "applicationName";
    public static final String NO_OF_PROPERTIES = "noOfProperties";
    public static final String MOBILE_DEVICE_TYPE = "deviceType";
    public static final String CONDITION = "condition";
    public static final String MOBILE_APP_VERSION = "applicationVersion";
    public static final String MOBILE_APPLICATIONS = "mobileApplications";
    public static final String IS_MOBILE_APP_PROTECTION_ENABLED = "isMobileAppProtectionEnabled";

    /**
     * Declaration order fixes ordinal() and the order of values(), with NONE at ordinal 0.
     * Inserting or reordering constants shifts those ordinals.
     */
    public static enum SQLInjectionDBList {

        NONE, ORACLE, DB2, MYSQL, SQL_SERVER
    };

    // Constants for SQL Injection
    public static final String IS_SQL_INJECTION_FILTER_ENABLED = "isSQLInjectionFilterEnabled";
    public static final String IS_DB_SQL_INJECTION_FILTER_ENABLED = "isDBSQLInjectionEnabled";
    public static final String IS_STD_SQL_INJECTION_FILTER_ENABLED = "isStdSQLInjectionEnabled";
    /**
     * The value happens to equal the enum's simple name above, but it is only a string and is not
     * tied to the enum by the compiler.
     */
    public static final String SQL_INJECTION_DB_LIST = "SQLInjectionDBList";
    public static final String SQL_INJECTION_PARAMETERS = "SQLInjectionParameters";

    // Constants for Anti virus Scan Filter
    public static final String IS_ANTIVIRUS_SCAN_FILTER_ENABLED = "isAntiVirusScanEnabled";
    public static final String ICAP_ENGINE_NAME = "icapEngineName";
    public static final String ICAP_HOST = "icapHost";
    /**
     * Like the other ICAP fields, this holds a key name, not a port number or host value.
     */
    public static final String ICAP_PORT = "icapPort";
    public static final String ICAP_SERVICE = "icapService";

    // Constants for custom filter and IS service contains flow or java code
    public static final String IS_CUSTOM_FILTER_ENABLED = "isCustomFilterEnabled";
    public static final String CUSTOM_SERVICE_NAME = "customServiceName";
    public static final String RUN_AS_USER = "runAsUser";
}
