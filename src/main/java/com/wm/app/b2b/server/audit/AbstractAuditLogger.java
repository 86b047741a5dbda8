/*
 * Base for the audit loggers: construction binds an audit reader and the shared configurator to
 * one logger name. Subclasses supply the date-ranged read, and the two-argument read passes null
 * for both dates. Enablement is asked of the configurator on every call rather than cached.
 */
package com.wm.app.b2b.server.audit;

import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditReader;
import com.wm.app.b2b.server.audit.config.AuditConfigurator;
import com.wm.app.b2b.server.audit.reader.AuditLogReader;
import com.wm.data.IData;

public abstract class AbstractAuditLogger {

    protected IAuditReader        auditReader;
    /**
     * Set only when the reader is an AuditLogReader; for any other reader it stays false.
     */
    private boolean               isDatabase;
    protected AuditConfigurator   auditConfigurator;
    private String                loggerName;

    protected AbstractAuditLogger(String loggerName) throws AuditException {
        this.loggerName = loggerName;
        auditReader = AuditLogReader.create(loggerName);
        if (auditReader instanceof AuditLogReader) {
            isDatabase = ((AuditLogReader) auditReader).isDestinationDatabase();
        }
        auditConfigurator = AuditConfigurator.instance();
    }

    public abstract IData[] getLogEntries(int numLines, boolean reverse, String startDate, String endDate) throws AuditException;

    public boolean isDestinationDatabase() throws AuditException {
        return isDatabase;
    }

    public IData[] getLogEntries(int numLines, boolean reverse) throws AuditException {
        return this.getLogEntries(numLines, reverse, null, null);
    }

    protected String getLoggerName() {
        return this.loggerName;
    }

    public boolean isLoggerEnabled() {
        return auditConfigurator.loggerEnabled(this.loggerName);
    }

}
