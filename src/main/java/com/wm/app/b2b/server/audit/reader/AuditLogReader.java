/*
 * Serves audit entries for one named logger, choosing a reader by where that logger writes. create
 * maps each of eight known logger names to its record type. The constructor resolves the logger's
 * destination from the auditing configuration once, and that instance keeps using it.
 * readAuditEntries turns its optional date strings into Dates. It then passes the count, direction
 * and range to AuditLogFileReader for a file or directory destination, or to AuditLogJDBCReader
 * with the pooled connection for a data source. Any failure is wrapped in AuditException.
 */
package com.wm.app.b2b.server.audit.reader;

import com.webmethods.sc.auditing.api.IWmAuditRecordType;
import com.webmethods.sc.auditing.api.WmAuditingComponent;
import com.webmethods.sc.auditing.api.config.IWmAuditingConfig;
import com.webmethods.sc.auditing.api.config.IWmDestinationConfig;
import com.webmethods.sc.auditing.api.config.IWmLoggerConfig;
import com.webmethods.sc.auditing.api.config.IWmQueueConfig;
import com.webmethods.sc.auditing.api.logger.IWmAuditLogger;
import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditReader;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.audit.type.DocumentRecordType;
import com.wm.app.b2b.server.audit.type.ErrorRecordType;
import com.wm.app.b2b.server.audit.type.SecurityRecordType;
import com.wm.app.b2b.server.audit.type.ServiceAssocRecordType;
import com.wm.app.b2b.server.audit.type.ServiceRecordType;
import com.wm.app.b2b.server.audit.type.SessionRecordType;
import com.wm.app.b2b.server.audit.type.TxInRecordType;
import com.wm.app.b2b.server.audit.type.TxOutRecordType;
import com.wm.data.IData;
import com.wm.jdbc.IJDBCConnPool;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A class to read some number of records from an audit log.
 */
public class AuditLogReader implements IAuditReader {
    /**
     * Key names of the internal fields in each returned entry; AuditLogRecordComparator uses
     * AUDIT_TIMESTAMP to decide which records it keeps for sorting.
     */
    public static final String ROOT_CONTEXT_ID = "RootContextID";
    public static final String PARENT_CONTEXT_ID = "ParentContextID";
    public static final String CONTEXT_ID = "ContextID";

    public static final String SERVER_ID = "ServerID";
    public static final String AUDIT_TIMESTAMP = "AuditTimestamp";
    public static final String TIMESTAMP = "Timestamp";


    private final String _name;
    private final IWmAuditRecordType _recordType;
    /**
     * May be null when no destination resolves; readAuditEntries then returns null and
     * isDestinationDatabase returns false.
     */
    private IWmDestinationConfig _destConfig;

    /**
     * Any name other than the eight listed returns null rather than throwing, so callers must
     * check the result. A known name can still throw from the constructor if the logger is not
     * registered.
     */
    public static final AuditLogReader create(String loggerName) throws AuditException {
        if ("Service Logger".equals(loggerName)) {
            return new AuditLogReader("Service Logger", new ServiceRecordType());
        }
        if ("ServiceAssoc Logger".equals(loggerName)) {
            return new AuditLogReader("ServiceAssoc Logger", new ServiceAssocRecordType());
        }
        if ("Session Logger".equals(loggerName)) {
            return new AuditLogReader("Session Logger", new SessionRecordType());
        }
        if ("Error Logger".equals(loggerName)) {
            return new AuditLogReader("Error Logger", new ErrorRecordType());
        }
        if ("Document Logger".equals(loggerName)) {
            return new AuditLogReader("Document Logger", new DocumentRecordType());
        }
        if ("Security Logger".equals(loggerName)) {
            return new AuditLogReader("Security Logger", new SecurityRecordType());
        }
        if ("Guaranteed Delivery Inbound Logger".equals(loggerName)) {
            return new AuditLogReader("Guaranteed Delivery Inbound Logger", new TxInRecordType());
        }
        if ("Guaranteed Delivery Outbound Logger".equals(loggerName)) {
            return new AuditLogReader("Guaranteed Delivery Outbound Logger", new TxOutRecordType());
        }
        return null;
    }
    
    public AuditLogReader(String name, IWmAuditRecordType recordType) throws AuditException {
        _name = name;
        _recordType = recordType;
        _destConfig = getDestination(_name);
    }
    
    public IData[] readAuditEntries(int numEntries, boolean reverse) throws AuditException {
        return readAuditEntries(numEntries, reverse, null, null);
    }
    
    public IData[] readAuditEntries(int numEntries, boolean reverse, String startDateStr, String endDateStr)
            throws AuditException {
        
        // A null start string means the start of today, local time, while a null end means no
        // upper bound. A string that fails to parse also becomes null, so a malformed start
        // removes the lower bound instead of defaulting to today.
        Date startDate = startDateStr == null ? today() : toDate(startDateStr);
        Date endDate = toDate(endDateStr);
        IWmDestinationConfig dest = _destConfig;
        
        if (dest != null) {
            // Destination kinds are tested in this order: single file, directory of rotated files,
            // data source. A destination that is none of these falls through to the null return.
            if (dest.isFile()) {
                AuditLogFileReader rdr = new AuditLogFileReader(_name, _recordType);
                String fileName = dest.getUriPath();
                try {
                    List<IData> entries = rdr.readFile(new File(fileName), numEntries, reverse, startDate, endDate);
                    return entries.toArray(new IData[0]);
                }catch (Exception e) {
                    throw new AuditException(e);
                }
            }else if (dest.isDirectory()) {
                AuditLogFileReader rdr = new AuditLogFileReader(_name, _recordType);
                try {
                    List<IData> entries = rdr.readDirectory(new File(dest.getUriPath()), numEntries, reverse, startDate, endDate);
                    return entries.toArray(new IData[0]);
                }catch (Exception e) {
                    throw new AuditException(e);
                }
            }else if (dest.isDataSource()) {
                IJDBCConnPool pool = null;
                try {
                    // A failure to obtain the pool is wrapped in AuditException before any reader
                    // is built.
                    pool = JDBCConnectionManager.getConnPool(AuditLogJDBCReader.JDBC_POOL_NAME);
                } catch (Exception e) {
                    throw new AuditException(e);
                }
                AuditLogJDBCReader rdr = new AuditLogJDBCReader(pool, _name, _recordType);
                try {
                    List<IData> entries = rdr.read(numEntries, reverse, startDate, endDate);
                    return entries.toArray(new IData[0]);
                }catch (Exception e) {
                    throw new AuditException(e);
                }
            }
        }
        return null;
    }
    
    /**
     * Parses yyyy-MM-dd HH:mm:ss in the default time zone with leniency off, so an out-of-range
     * value such as month 13 or hour 25 returns null instead of rolling over.
     */
    public Date toDate(String dateStr) {
        if (dateStr == null) {
            return null;
        }
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sd.setLenient(false);
        Date date;
        try {
            date = sd.parse(dateStr);
            return date;
        }catch (ParseException pe) {
        }
        return null;
    }

    /**
     * Midnight at the start of the current day in the default time zone: clear() zeroes every
     * field and only year, month and day are copied back, so a call at 15:42 yields 00:00:00.000
     * of the same day.
     */
    public Date today() {
        Calendar now = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        today.clear();
        int[] fields = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH};
        for (int field  : fields) {
            today.set(field, now.get(field));
        }
        return today.getTime();
    }

    public boolean isDestinationDatabase() throws AuditException {
        IWmDestinationConfig destConfig = _destConfig;
        if (destConfig != null && destConfig.isDataSource()) {
            return true;
        }
        return false;
    }

    /**
     * Resolves the destination in three steps. It matches the logger config by name and takes its
     * destination name, or, if that is empty, the destination of the queue it names. It then finds
     * the destination config with that name. Throws if the provider does not know the logger or
     * the configuration has no loggers; returns null if no name resolves.
     */
    protected IWmDestinationConfig getDestination(String loggerName) throws AuditException {
        IWmAuditLogger logger = WmAuditingComponent.getLoggerProvider().getAuditLogger(loggerName);
        if (logger == null) {
            throw new AuditException(loggerName+" could not be found.");
        }
        IWmAuditingConfig config = WmAuditingComponent.getAdministrator().getConfiguration();
        IWmLoggerConfig[] lgrCfgs = config.getLoggers();
        if (lgrCfgs == null) {
            throw new AuditException("no loggers for "+loggerName);
        }
        for (IWmLoggerConfig lcfg : lgrCfgs) {
            if (loggerName.equals(lcfg.getName())) {
                String destName = lcfg.getDestination();
                if (destName == null || destName.length() <= 0) {
                    String queueName = lcfg.getQueue();
                    IWmQueueConfig[] queues = config.getQueues();
                    if (queues != null) {
                        for (IWmQueueConfig queue : queues) {
                            // A logger with neither a destination nor a matching queue leaves
                            // destName empty, and the check below skips the destination search.
                            if (queue.getName().equals(queueName)) {
                                destName = queue.getDestination();
                                break;
                            }
                        }
                    }
                }
                if (destName != null && destName.length() > 0) {
                    IWmDestinationConfig[] destinations = config.getDestinations();
                    if (destinations != null) {
                        for (IWmDestinationConfig destination : destinations) {
                            if (destination.getName().equals(destName)) {
                                return destination;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

}
