package com.wm.app.b2b.server;

import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.app.b2b.server.audit.AbstractAuditLogger;
import com.wm.app.b2b.server.audit.ErrorAuditLogger;
import com.wm.app.b2b.server.audit.GDInAuditLogger;
import com.wm.app.b2b.server.audit.GDOutAuditLogger;
import com.wm.app.b2b.server.audit.SecurityAuditLogger;
import com.wm.app.b2b.server.audit.ServiceAssocAuditLogger;
import com.wm.app.b2b.server.audit.SessionAuditLogger;
import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.app.audit.impl.AuditFieldType;
import com.webmethods.sc.auditing.api.IWmAuditFieldType;
import com.webmethods.sc.auditing.api.IWmAuditRecordType;
import com.webmethods.sc.auditing.api.WmAuditingComponent;
import com.webmethods.sc.auditing.api.logger.IWmAuditLogger;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.lang.ns.AuditSettings;
import com.wm.util.Config;
import com.wm.util.ServerException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Holds the server's audit loggers (error, security, session, guaranteed delivery in/out,
 * service and the others by name), the licence flags that switch security and GD auditing on,
 * and the audit runtime that carries the audit context stack of each call path. As a step of
 * the invoke chain it records the start, end and error of each service that asks for auditing.
 */
public class AuditLogManager implements InvokeChainProcessor
{
    public static final String ERROR_LOGGER = "Error Logger";
    public static final String SECURITY_LOGGER = "Security Logger";
    public static final String SESSION_LOGGER = "Session Logger";
    public static final String SERVICE_LOGGER = "Service Logger";
    public static final String GD_IN_LOGGER = "Guaranteed Delivery Inbound Logger";
    public static final String GD_OUT_LOGGER = "Guaranteed Delivery Outbound Logger";
    public static final String ASSOC_LOGGER = "ServiceAssoc Logger";
    public static final String DOCUMENT_LOGGER = "Document Logger";

    /**
     * The 'Z' is literal text. It marks UTC only while the time zone is GMT, the default below.
     */
    private static final String FILE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    private static AuditLogManager gInstance;
    /**
     * Gates every write. It is set only at the end of init and cleared by stop.
     */
    private static boolean gRunning;
    /**
     * Volatile because licence code may set these on any thread at any time.
     */
    private static volatile boolean gSecurityLicensed;
    private static volatile boolean gGDLicensed;
    private static String gServerId;

    /**
     * A logger stays null when it could not be made, and every use checks for null first.
     */
    private static ErrorAuditLogger gErrorLogger;
    private static SecurityAuditLogger gSecurityLogger;
    private static SessionAuditLogger gSessionLogger;
    private static GDInAuditLogger gTxInLogger;
    private static GDOutAuditLogger gTxOutLogger;
    private static ServiceAssocAuditLogger gAssocLogger;

    /**
     * Guarded by its own monitor. An alias never set reads as false.
     */
    private final Map<String, Boolean> umQueueFailFast = new HashMap<String, Boolean>();

    private AuditLogManager()
    {
    }

    public static synchronized AuditLogManager getInstance()
    {
        if (gInstance == null)
            gInstance = new AuditLogManager();
        return gInstance;
    }

    /**
     * Makes the loggers; a logger that cannot be made is left out and its entries are dropped.
     */
    public static synchronized void init() throws AuditException
    {
        getInstance();
        // Fixed at init, so a port changed later is not seen in records.
        gServerId = getHostAndPort();
        // the audit configuration (AuditConfig.xml, auditing.cnf, written with defaults when
        // absent) decides which loggers are enabled and where they write
        com.wm.app.b2b.server.audit.config.AuditConfigurator cfg = com.wm.app.b2b.server.audit.config.AuditConfigurator.instance();
        com.wm.app.audit.impl.AuditConfigUtil.setAuditConfigurator(cfg);
        // A configuration failure ends init before gRunning is set, so nothing is written.
        try {
            com.wm.app.audit.impl.AuditConfigUtil.ensureConfigFilesExist();
            cfg.init();
        } catch (IOException e) {
            throw new AuditException(e);
        }
        // Each logger is made on its own, so one failing nulls only its own field.
        gErrorLogger = make(ErrorAuditLogger.class);
        gSecurityLogger = make(SecurityAuditLogger.class);
        gSessionLogger = make(SessionAuditLogger.class);
        gTxInLogger = make(GDInAuditLogger.class);
        gTxOutLogger = make(GDOutAuditLogger.class);
        gAssocLogger = make(ServiceAssocAuditLogger.class);
        try {
            // A failure to set the file date format is logged and init goes on. The loggers keep
            // their previous format.
            WmAuditingComponent.getAdministrator().setFileDateFormat(getAuditingFileDateFormatString(),
                    getAuditingFileDateFormatTimeZone());
        } catch (RuntimeException e) {
            Server.logError(e);
        }
        // Set last, so writing starts only after every logger exists.
        gRunning = true;
    }

    private static <T extends AbstractAuditLogger> T make(Class<T> c)
    {
        try {
            // Needs a no-argument constructor. Throwable is caught so that errors such as a class
            // that will not load also give null instead of stopping init. Non-Exceptions are
            // wrapped so they can be logged.
            return c.getDeclaredConstructor().newInstance();
        } catch (Throwable t) {
            Server.logError(t instanceof Exception ? (Exception) t : new Exception(t));
            return null;
        }
    }

    public static synchronized void stop()
    {
        // Only stops writing. The loggers stay, and the read methods still return entries.
        gRunning = false;
    }

    public static boolean isRunning()
    {
        return gRunning;
    }

    // ---------------------------------------------------------------- licence flags

    public static void setSecurityLogLicensed(boolean b)
    {
        gSecurityLicensed = b;
    }

    public static boolean isSecurityLogLicensed()
    {
        return gSecurityLicensed;
    }

    public static void setGDLogLicensed(boolean b)
    {
        gGDLicensed = b;
    }

    public static boolean isGDLogLicensed()
    {
        return gGDLicensed;
    }

    public static boolean isSecurityLogEnabled()
    {
        // All four must hold: running, licensed, logger made, and enabled by the audit
        // configuration.
        return gRunning && gSecurityLicensed && gSecurityLogger != null && gSecurityLogger.isLoggerEnabled();
    }

    public void setUMQueueFailFast(String alias, boolean failFast)
    {
        synchronized (umQueueFailFast) {
            umQueueFailFast.put(alias, Boolean.valueOf(failFast));
        }
    }

    public boolean isUMQueueFailFast(String alias)
    {
        synchronized (umQueueFailFast) {
            return Boolean.TRUE.equals(umQueueFailFast.get(alias));
        }
    }

    // ---------------------------------------------------------------- server id

    /** host:port of this server, as the audit records name it. */
    public static String getHostAndPort()
    {
        String host;
        try {
            // If the host name cannot be resolved, "localhost" is used. The port comes from
            // watt.server.port, default 5555, e.g. "myhost:5555".
            host = InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            host = "localhost";
        }
        String port = System.getProperty("watt.server.port", "5555");
        return host + ":" + port;
    }

    public static String getAuditServerId()
    {
        // Computed on first use when init has not run.
        if (gServerId == null)
            gServerId = getHostAndPort();
        return gServerId;
    }

    public static String getAuditingFileDateFormatString()
    {
        return Config.getProperty(FILE_DATE_FORMAT, "watt.server.audit.logFileDateFormat");
    }

    public static TimeZone getAuditingFileDateFormatTimeZone()
    {
        String tz = Config.getProperty(null, "watt.server.audit.logFileTimeZone");
        // TimeZone.getTimeZone returns GMT for an id it does not know, so a bad value also gives
        // GMT.
        return tz == null ? GMT : TimeZone.getTimeZone(tz);
    }

    // ---------------------------------------------------------------- writing

    public static void errorLog(Throwable t)
    {
        if (t == null)
            return;
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        String msg = t.getLocalizedMessage();
        // Uses the localized message, falling back to the throwable's toString when there is none.
        errorLog(sw.toString(), msg == null ? t.toString() : msg);
    }

    public static void errorLog(String message, Throwable t)
    {
        if (t == null) {
            // Without a throwable there is no stack trace, only the message.
            errorLog(null, message);
            return;
        }
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        errorLog(sw.toString(), message == null ? t.toString() : message);
    }

    public static void errorLog(String stackTrace, String message)
    {
        // The node name is the current service, or null outside a service invocation.
        errorLog(stackTrace, message, currentServiceName());
    }

    public static void errorLog(String stackTrace, String message, String nodeName)
    {
        // Dropped silently when the logger is missing or the manager is stopped.
        if (gErrorLogger != null && gRunning)
            gErrorLogger.writeLog(stackTrace, message, nodeName);
    }

    private static String currentServiceName()
    {
        InvokeState st = InvokeState.getCurrentState();
        if (st == null)
            return null;
        Object svc = InvokeState.getCurrentService();
        return svc == null ? null : svc.toString();
    }

    /**
     * Writes a security event: the type (AUTHENTICATION, AUTHORIZATION...), the message number
     * with its arguments, and the result (SUCCESS or FAILURE).
     */
    public static void securityLog(String type, String msgKey, String result, Object[] args)
    {
        // Checked first, so no text is built while security logging is off.
        if (!isSecurityLogEnabled())
            return;
        StringBuilder sb = new StringBuilder();
        // Produces "[key] a, b", e.g. key 42 with args {x, y} gives "[42] x, y". Null args give
        // just "[42]".
        sb.append('[').append(msgKey).append(']');
        if (args != null) {
            for (int i = 0; i < args.length; i++)
                sb.append(i == 0 ? " " : ", ").append(args[i]);
        }
        gSecurityLogger.writeLog(type, sb.toString(), result);
    }

    public static void securityLog(String type, String msgKey, String result)
    {
        securityLog(type, msgKey, result, null);
    }

    public static void sessionLog(int status, String ssnid, String user, String name, int rpcs, long age)
    {
        if (gSessionLogger != null && gRunning)
            gSessionLogger.writeLog(status, ssnid, user, name, rpcs, age);
    }

    public static void txInLog(int status, String msg, String emsg)
    {
        if (gTxInLogger != null && gRunning)
            gTxInLogger.writeLog(status, msg, emsg, true);
    }

    public static void txOutLog(int status, String msg, String emsg)
    {
        if (gTxOutLogger != null && gRunning)
            gTxOutLogger.writeLog(status, msg, emsg, false);
    }

    /**
     * Publishes a document audit record (status as the document audit codes give it), with the
     * client, destination or transport that handled it as its external server id.
     */
    public static void auditLogDocument(IData document, String externalServerId, int status)
    {
        auditLogDocument(document, null, null, externalServerId, status);
    }

    /** As above, with the message's id and its document type's name. */
    public static void auditLogDocument(IData document, String documentId, String documentName, String externalServerId, int status)
    {
        if (!gRunning)
            return;
        // Publishing failures are logged and never reach the caller.
        try {
            IData rec = IDataFactory.create();
            IDataCursor c = rec.getCursor();
            // The record type is named by class name, which the runtime loads to find the fields
            // and the logger.
            IDataUtil.put(c, IAuditRuntime.RECORDTYPE_NAME, "com.wm.app.b2b.server.audit.type.DocumentRecordType");
            if (documentId != null)
                IDataUtil.put(c, "DocumentID", documentId);
            if (documentName != null)
                IDataUtil.put(c, "DocumentName", documentName);
            if (externalServerId != null)
                IDataUtil.put(c, "ExternalServerID", externalServerId);
            // Status is stored as text.
            IDataUtil.put(c, "Status", String.valueOf(status));
            IDataUtil.put(c, "EnqueueTimestamp", new Date());
            IDataUtil.put(c, "Document", document);
            c.destroy();
            currentRuntime().publishAudit(rec);
        } catch (Exception e) {
            Server.logError(e);
        }
    }

    /**
     * Publishes a service audit record for the service with the given status (1 started,
     * 2 completed, 4 failed...).
     */
    public static void auditLog(BaseService se, IData pipeline, int status)
    {
        auditLog(se, pipeline, status, null);
    }

    public static void auditLog(BaseService se, IData pipeline, int status, String errMsg)
    {
        // A null service writes nothing.
        if (!gRunning || se == null)
            return;
        try {
            IData rec = IDataFactory.create();
            IDataCursor c = rec.getCursor();
            IDataUtil.put(c, IAuditRuntime.RECORDTYPE_NAME, "com.wm.app.b2b.server.audit.type.ServiceRecordType");
            IDataUtil.put(c, "ServiceName", se.getNSName() == null ? null : se.getNSName().getFullName());
            IDataUtil.put(c, "Status", String.valueOf(status));
            Session s = InvokeState.getCurrentSession();
            if (s != null && s.getUser() != null)
                IDataUtil.put(c, "UserID", s.getUser().getName());
            if (errMsg != null)
                IDataUtil.put(c, "ErrorMessage", errMsg);
            AuditSettings as = se.getAuditSettings();
            // The pipeline goes in only for ALWAYS, or for ON_ERROR when an error message is
            // given. A service without settings counts as NEVER.
            int doc = as == null ? AuditSettings.DOCUMENT_NEVER : as.isDocumentAuditEnabled();
            if (pipeline != null && (doc == AuditSettings.DOCUMENT_ALWAYS
                    || (doc == AuditSettings.DOCUMENT_ON_ERROR && errMsg != null)))
                IDataUtil.put(c, "Pipeline", pipeline);
            c.destroy();
            currentRuntime().publishAudit(rec);
        } catch (Exception e) {
            Server.logError(e);
        }
    }

    private static IAuditRuntime currentRuntime() throws AuditException
    {
        InvokeState st = InvokeState.getCurrentState();
        IAuditRuntime rt = st == null ? null : st.getAuditRuntime();
        // With no runtime on the thread, or an empty stack, a new runtime with one new context is
        // used. It is not stored, so each such record has a root context of its own.
        if (rt == null || rt.getContextStack().length < 1) {
            rt = getAuditRuntime();
            rt.pushContext();
        }
        return rt;
    }

    // ---------------------------------------------------------------- invoke chain

    /**
     * Audits the service when it asks for it (its audit option), then lets the chain run.
     */
    public void process(Iterator chain, BaseService service, IData pipeline, ServiceStatus status)
        throws ServerException
    {
        // An audit option of 0 means the service is not audited.
        boolean audit = gRunning && service != null && service.getAuditOption() != 0;
        AuditSettings as = audit ? service.getAuditSettings() : null;
        // The start record is written before the rest of the chain runs.
        if (as != null && as.isStartAuditEnabled())
            auditLog(service, pipeline, 1, null);
        try {
            // The chain continues only through this call. Not calling next would skip every later
            // processor.
            if (chain.hasNext())
                ((InvokeChainProcessor) chain.next()).process(chain, service, pipeline, status);
        } finally {
            // In finally, so an end record is written even when the chain throws. The outcome is
            // read from the status, so an error record needs the exception set on the status.
            if (as != null) {
                Exception e = status.getException();
                if (e != null) {
                    // Error and completion records are exclusive: a failed call never gets both.
                    if (as.isErrorAuditEnabled())
                        auditLog(service, pipeline, 4, e.getLocalizedMessage());
                } else if (as.isCompleteAuditEnabled()) {
                    auditLog(service, pipeline, 2, null);
                }
            }
        }
    }

    // ---------------------------------------------------------------- reading

    public static IData[] getErrorLog(int numLines, boolean reverse, String start, String end) throws AuditException
    {
        return read(gErrorLogger, numLines, reverse, start, end);
    }

    public static IData[] getSecurityLog(int numLines, boolean reverse, String start, String end) throws AuditException
    {
        return read(gSecurityLogger, numLines, reverse, start, end);
    }

    public static IData[] getSessionLog(int numLines, boolean reverse, String start, String end) throws AuditException
    {
        return read(gSessionLogger, numLines, reverse, start, end);
    }

    public static IData[] getTxInLog(int numLines, boolean reverse, String start, String end) throws AuditException
    {
        return read(gTxInLogger, numLines, reverse, start, end);
    }

    public static IData[] getTxOutLog(int numLines, boolean reverse, String start, String end) throws AuditException
    {
        return read(gTxOutLogger, numLines, reverse, start, end);
    }

    public static IData[] getAuditAssocLog(int numLines, boolean reverse, String start, String end) throws AuditException
    {
        return read(gAssocLogger, numLines, reverse, start, end);
    }

    public static IData[] getAuditLog(int numLines, boolean reverse, String start, String end) throws AuditException
    {
        // The service log is read by logger name through an audit reader, not through a held
        // logger.
        return getLog(SERVICE_LOGGER, numLines, reverse, start, end);
    }

    /**
     * Reads the log of the named logger through its audit reader; a logger with no reader has no entries.
     */
    public static IData[] getLog(String loggerName, int numLines, boolean reverse, String start, String end)
        throws AuditException
    {
        com.wm.app.b2b.server.audit.reader.AuditLogReader reader =
                com.wm.app.b2b.server.audit.reader.AuditLogReader.create(loggerName);
        // A logger without a reader has an empty log, never null.
        return reader == null ? new IData[0] : reader.readAuditEntries(numLines, reverse, start, end);
    }

    private static IData[] read(AbstractAuditLogger l, int numLines, boolean reverse, String start, String end)
        throws AuditException
    {
        // A logger that was never made reads as empty.
        if (l == null)
            return new IData[0];
        return l.getLogEntries(numLines, reverse, start, end);
    }

    // ---------------------------------------------------------------- runtime

    /**
     * A runtime for a new call path: its own context stacks, publishing to the audit files.
     */
    public static IAuditRuntime getAuditRuntime() throws AuditException
    {
        // A new runtime on every call. Nothing is shared between call paths.
        return new Runtime();
    }

    /**
     * The audit runtime of one call path: the stack of context ids (root first) and the stack
     * of audited context ids. Published records get the context ids, the server id and a
     * timestamp, and go to the auditing logger of their record type.
     */
    static class Runtime implements IAuditRuntime, Cloneable
    {
        /**
         * Index 0 is the root context and the last entry is the current one.
         */
        private List<String> stack = new ArrayList<String>();
        private List<String> audited = new ArrayList<String>();

        public void publishAudit(IData auditElem) throws AuditException
        {
            publishAudit(auditElem, false);
        }

        public void publishAudit(IData auditElem, boolean srcAudited) throws AuditException
        {
            if (auditElem == null)
                return;
            IDataCursor c = auditElem.getCursor();
            String type = IDataUtil.getString(c, RECORDTYPE_NAME);
            c.destroy();
            String[] s = getContextStack();
            // For stack [a, b, c]: root a, parent b, context c. With one entry, root and context
            // are the same and parent is null.
            String root = s.length > 0 ? s[0] : null;
            String ctx = s.length > 0 ? s[s.length - 1] : null;
            String parent = s.length > 1 ? s[s.length - 2] : null;
            // Each call with srcAudited pushes the current context again. Nothing here pops it.
            if (srcAudited && ctx != null)
                pushAuditedContext(ctx);
            IWmAuditRecordType rt = recordType(type);
            // Only a record type that loads is looked up. Others go to the plain file.
            IWmAuditLogger logger = rt == null ? null : loggerFor(type);
            if (logger == null) {
                // The file is named after the simple class name, so ...DocumentRecordType goes to
                // DocumentRecordType.log. A record without a type goes to Audit.log.
                write(type == null ? "Audit" : type.substring(type.lastIndexOf('.') + 1), auditElem, root, parent, ctx);
                return;
            }
            IWmAuditFieldType[] fields = rt.getFieldTypes();
            // Values line up with the type's fields by index. A field of another type stays null.
            Object[] values = new Object[fields == null ? 0 : fields.length];
            for (int i = 0; i < values.length; i++) {
                if (fields[i] instanceof AuditFieldType)
                    values[i] = value(auditElem, ((AuditFieldType) fields[i]).getSourceKey());
            }
            try {
                logger.log(rt, root, parent, ctx, null, new Date(), values);
            } catch (IOException e) {
                throw new AuditException(e);
            }
        }

        /** A record value as the loggers take it: text, number, date or bytes. */
        private static Object value(IData rec, String key)
        {
            if (key == null)
                return null;
            IDataCursor c = rec.getCursor();
            Object v = c.first(key) ? c.getValue() : null;
            c.destroy();
            // These pass through unchanged. Everything else is turned into one of them.
            if (v == null || v instanceof String || v instanceof Number || v instanceof Date || v instanceof byte[])
                return v;
            if (v instanceof Boolean)
                return ((Boolean) v).booleanValue() ? "true" : "false";
            if (v instanceof IData) {
                try {
                    // An IData becomes XML bytes. If it fails to encode, the value is dropped.
                    return new IDataXMLCoder().encodeToBytes((IData) v);
                } catch (IOException e) {
                    return null;
                }
            }
            return v.toString();
        }

        /**
         * Also caches failures as null, so a class that will not load is tried only once.
         */
        private static final Map<String, IWmAuditRecordType> gTypes = new HashMap<String, IWmAuditRecordType>();

        /** The record type class the record names, or null. */
        private static IWmAuditRecordType recordType(String className)
        {
            if (className == null)
                return null;
            synchronized (gTypes) {
                IWmAuditRecordType t = gTypes.get(className);
                // containsKey tells a cached failure apart from a type not yet tried.
                if (t == null && !gTypes.containsKey(className)) {
                    try {
                        t = (IWmAuditRecordType) Class.forName(className).getDeclaredConstructor().newInstance();
                    } catch (Throwable e) {
                        t = null;
                    }
                    gTypes.put(className, t);
                }
                return t;
            }
        }

        /** The auditing logger that takes records of the type. */
        private static IWmAuditLogger loggerFor(String className)
        {
            // Matched on the simple name only, so the package is ignored.
            String simple = className.substring(className.lastIndexOf('.') + 1);
            String name = null;
            if (simple.equals("ErrorRecordType")) name = ERROR_LOGGER;
            else if (simple.equals("SecurityRecordType")) name = SECURITY_LOGGER;
            else if (simple.equals("SessionRecordType")) name = SESSION_LOGGER;
            else if (simple.equals("ServiceRecordType")) name = SERVICE_LOGGER;
            else if (simple.equals("ServiceAssocRecordType")) name = ASSOC_LOGGER;
            else if (simple.equals("DocumentRecordType")) name = DOCUMENT_LOGGER;
            else if (simple.equals("TxInRecordType")) name = GD_IN_LOGGER;
            else if (simple.equals("TxOutRecordType")) name = GD_OUT_LOGGER;
            if (name == null)
                return null;
            try {
                return WmAuditingComponent.getLoggerProvider().getAuditLogger(name);
            } catch (RuntimeException e) {
                return null;
            }
        }

        public void publishAudit(IData[] elems) throws AuditException
        {
            publishAudit(elems, false);
        }

        public void publishAudit(IData[] elems, boolean srcAudited) throws AuditException
        {
            if (elems != null)
                for (int i = 0; i < elems.length; i++)
                    publishAudit(elems[i], srcAudited);
        }

        public void publishAudit(IData basic, IData[] assoc) throws AuditException
        {
            publishAudit(basic, assoc, false);
        }

        public void publishAudit(IData basic, IData[] assoc, boolean srcAudited) throws AuditException
        {
            // The basic record goes before the associated ones, with the same srcAudited.
            publishAudit(basic, srcAudited);
            publishAudit(assoc, srcAudited);
        }

        /**
         * Appends a record no auditing logger takes to logs/audit/<type>.log, one record a line.
         */
        private static synchronized void write(String type, IData rec, String root, String parent, String ctx)
            throws AuditException
        {
            IDataCursor rc = rec.getCursor();
            // These keys are added to the caller's record itself.
            IDataUtil.put(rc, ROOTCTX_ID, root);
            IDataUtil.put(rc, PARENT_ID, parent);
            IDataUtil.put(rc, CONTEXT_ID, ctx);
            IDataUtil.put(rc, "ServerID", getAuditServerId());
            // The format and zone are read on every write, so configuration changes apply at once.
            SimpleDateFormat df = new SimpleDateFormat(getAuditingFileDateFormatString());
            df.setTimeZone(getAuditingFileDateFormatTimeZone());
            IDataUtil.put(rc, TIMESTAMP, df.format(new Date()));
            rc.destroy();
            File dir = new File(Server.getLogDir(), "audit");
            dir.mkdirs();
            Writer w = null;
            try {
                // Opened in append mode and written as UTF-8.
                w = new OutputStreamWriter(new FileOutputStream(new File(dir, type + ".log"), true), "UTF-8");
                StringBuilder sb = new StringBuilder();
                IDataCursor c = rec.getCursor();
                while (c.next()) {
                    if (sb.length() > 0)
                        sb.append('\t');
                    Object v = c.getValue();
                    // Newlines and tabs become spaces, keeping one record per line as key=value
                    // pairs split by tabs. Null is written as empty.
                    sb.append(c.getKey()).append('=').append(v == null ? "" : String.valueOf(v).replace('\n', ' ').replace('\t', ' '));
                }
                c.destroy();
                w.write(sb.toString());
                w.write(System.getProperty("line.separator"));
            } catch (IOException e) {
                throw new AuditException(e);
            } finally {
                if (w != null)
                    try { w.close(); } catch (IOException e) { }
            }
        }

        public synchronized String pushContext()
        {
            String id = generateContextId();
            stack.add(id);
            return id;
        }

        public synchronized void pushContext(String contextId)
        {
            stack.add(contextId);
        }

        public synchronized String popContext()
        {
            // Popping an empty stack returns null.
            return stack.isEmpty() ? null : stack.remove(stack.size() - 1);
        }

        public synchronized String[] getContextStack()
        {
            // A copy: changes by the caller do not reach the stack.
            return stack.toArray(new String[stack.size()]);
        }

        public synchronized UUID[] getContextStackAsUUIDs()
        {
            UUID[] u = new UUID[stack.size()];
            for (int i = 0; i < u.length; i++)
                u[i] = UUID.fromString(convertContextId(stack.get(i)));
            return u;
        }

        public synchronized void setContextStack(String[] cstack)
        {
            // Copied from the array. Null gives an empty stack.
            stack = new ArrayList<String>(cstack == null ? new ArrayList<String>() : Arrays.asList(cstack));
        }

        public synchronized String[] getAuditedContextStack()
        {
            return audited.toArray(new String[audited.size()]);
        }

        public synchronized void setAuditedContextStack(String[] cstack)
        {
            audited = new ArrayList<String>(cstack == null ? new ArrayList<String>() : Arrays.asList(cstack));
        }

        /** Context ids are UUIDs; a 32-digit form without dashes is given its dashes back. */
        public String convertContextId(String enc)
        {
            // Only a 32-character id is changed, split 8-4-4-4-12.
            // "0123456789abcdef0123456789abcdef" becomes "01234567-89ab-cdef-0123-456789abcdef".
            if (enc == null || enc.length() != 32)
                return enc;
            return enc.substring(0, 8) + "-" + enc.substring(8, 12) + "-" + enc.substring(12, 16) + "-"
                    + enc.substring(16, 20) + "-" + enc.substring(20);
        }

        public String generateContextId()
        {
            // Already in the dashed 36-character form.
            return UUID.randomUUID().toString();
        }

        public synchronized String getCurrentAuditedContextId()
        {
            return audited.isEmpty() ? null : audited.get(audited.size() - 1);
        }

        public synchronized void pushAuditedContext(String newId)
        {
            audited.add(newId);
        }

        public synchronized String popAuditedContext()
        {
            return audited.isEmpty() ? null : audited.remove(audited.size() - 1);
        }

        public synchronized Object clone()
        {
            // Both stacks are copied, so pushes and pops on the clone leave this runtime
            // unchanged.
            Runtime r = new Runtime();
            r.stack = new ArrayList<String>(stack);
            r.audited = new ArrayList<String>(audited);
            return r;
        }
    }
}
