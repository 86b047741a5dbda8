/*
 * Shared constants for audit configuration: property keys, logger names, keys for one logger's
 * settings map, default queue and retry numbers, destination and function aliases, default file
 * locations, log level strings, a default time zone and queue provider types. Because this is an
 * interface, implementers such as AuditLoggerConfigExt use these names unqualified.
 */
package com.wm.app.audit.config;

/**
 * Iface to define common constants for use in Audit config.
 * 
 *
 */
public interface AuditConfigConstants {
    
    public static final String SERVICE_LOG_PROP         = "watt.server.auditLog";
    public static final String SESSION_LOG_PROP         = "watt.server.auditlog.session";
    public static final String SECURITY_LOG_PROP        = "watt.server.auditlog.security";
    public static final String ERROR_LOG_PROP           = "watt.server.auditlog.error";
    public static final String TX_LOG_PROP              = "watt.server.auditlog.gd";
    public static final String PROCESS_LOG_PROP         = "watt.server.auditlog.process";

    /**
     * Logger names; AuditLoggerConfigExt stores a logger name as given and never checks it against
     * this list.
     */
    public static final String SERVICE_LOGGER           = "Service Logger";
    public static final String SERVICEASSOC_LOGGER      = "ServiceAssoc Logger";
    public static final String SERVICECUSTFLD_LOGGER    = "Service Custom Field Logger";
    public static final String SESSION_LOGGER           = "Session Logger";
    public static final String ERROR_LOGGER	            = "Error Logger";
    public static final String DOCUMENT_LOGGER          = "Document Logger";
    public static final String SECURITY_LOGGER          = "Security Logger";
    public static final String TXIN_LOGGER	            = "Guaranteed Delivery Inbound Logger";
    public static final String TXOUT_LOGGER             = "Guaranteed Delivery Outbound Logger";
    public static final String PROCESS_LOGGER           = "Process Logger";
    /**
     * These keys are exactly what AuditLoggerConfigExt writes in getAsData and matches in its
     * IData constructor, so renaming one changes both sides at once and maps stored under the old
     * key would no longer be read back.
     */
    public static final String KEY_ISENABLED            = "enabled";
    public static final String KEY_LEVEL                = "level";
    public static final String KEY_DEFAULT_DB_NAME      = "defaultDBName";
    public static final String KEY_DEFAULT_DB_URI       = "defaultDBUri";
    public static final String KEY_DEFAULT_FS_NAME      = "defaultFSName";
    public static final String KEY_DEFAULT_FS_URI       = "defaultFSUri";
    
    /**
     * Default retry count, back-off, maximum queue size and read timeout; the read timeout is a
     * long while the others are int.
     */
    public static final int DFLT_RETRIES                = 3;
    public static final int DFLT_RETRY_BACKOFF          = 5000;
    public static final int DFLT_MAX_Q_SIZE             = 100000;
    public static final long DFLT_READ_TIMEOUT          = 1000L;
    
    public static final String FS_DESTINATION           = "AuditFSDest";
    public static final String COREDB_DESTINATION       = "CoreAuditDBDest";
    public static final String SVCDB_DESTINATION        = "ServiceDBDest";
    public static final String SSNDB_DESTINATION        = "SessionDBDest";
    public static final String ERRDB_DESTINATION        = "ErrorDBDest";
    public static final String ISCOREAUDIT_FUNC_ALIAS   = "ISCoreAudit";
    public static final String PROCESSAUDIT_FUNC_ALIAS  = "ProcessAudit";
    
    /**
     * Default file-system destination URI and the name of the defaults file for audit
     * configuration.
     */
    public static final String DEFAULT_FS_URI           = "dir:./logs";
    public static final String AUDIT_CFG_DEFAULTS_FILE  = "auditing.cnf";
    
    /**
     * Level strings; AuditLoggerConfigExt treats a level as free text and only tests it for null
     * or blank, so these values are not enforced there.
     */
    public static final String LOGLEVEL_OFF             = "off";
    public static final String LOGLEVEL_BRIEF           = "brief";
    public static final String LOGLEVEL_VERBOSE         = "verbose";
    public static final String LOGLEVEL_PERSVC          = "perSvc";
    
    public static final String DEFAULT_TIMEZONE         = "GMT";
    
    public static final String QUEUE_PROVIDER_TYPE_LWQ  = "lwq";
    public static final String QUEUE_PROVIDER_TYPE_UM   = "um";
}
