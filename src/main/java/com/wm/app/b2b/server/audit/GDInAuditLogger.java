/*
 * Records guaranteed-delivery transaction outcomes and reads them back for display. Writing
 * requires both the license and an enabled logger. The record type is inbound or outbound
 * depending on txin, and it uses the invocation's audit runtime or falls back to the manager's
 * runtime with a new context. On read, numeric transaction statuses become text, and empty parent
 * IDs and error messages get the placeholder text.
 */
package com.wm.app.b2b.server.audit;

import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

public class GDInAuditLogger extends AbstractAuditLogger {

    /**
     * Protected so that a subclass can reuse this logic under its own logger name.
     */
    protected GDInAuditLogger(String loggerName) throws AuditException {
        super(loggerName);
    }

    public GDInAuditLogger() throws AuditException {
        this("Guaranteed Delivery Inbound Logger");
    }

    @Override
    public IData[] getLogEntries(int numLines, boolean reverse, String startDate, String endDate) throws AuditException {
        IData[] entries = auditReader.readAuditEntries(numLines, reverse, startDate, endDate);
        IDataCursor cursor;
        for (IData entry : entries) {
            cursor = entry.getCursor();
            // Converts, for example, a stored "2" into the text under the bundle key "TXSTATUS2".
            AuditUtils.replaceValue(cursor, "TxStatus", "TXSTATUS");
            AuditUtils.replaceNullValue(cursor, "ParentContextID");
            AuditUtils.replaceNullValue(cursor, "TxErrMsg");
            cursor.destroy();
        }
        return entries;
    }

    public void writeLog(int status, String msg, String emsg, boolean txin) {

        // The license check comes before the enablement check; either one alone is enough to skip
        // the write.
        if (!AuditLogManager.isGDLogLicensed()) {
            return;
        }

        if (!isLoggerEnabled()) {
            return;
        }

        IAuditRuntime auditRt = null;
        try {
            InvokeState invokeState = InvokeState.getCurrentState();
            if (invokeState != null) {
                auditRt = invokeState.getAuditRuntime();
            }
            // A runtime with an empty context stack is replaced by the manager's runtime with a
            // fresh context pushed.
            if (auditRt == null || auditRt.getContextStack().length < 1) {
                auditRt = AuditLogManager.getAuditRuntime();
                auditRt.pushContext();
            }

            IData audit = IDataFactory.create();
            IDataCursor cursor = audit.getCursor();
            cursor.insertAfter("AuditRecordType", txin ? "com.wm.app.b2b.server.audit.type.TxInRecordType" : "com.wm.app.b2b.server.audit.type.TxOutRecordType");
            // The status is stored as an int; getLogEntries later turns it into text.
            cursor.insertAfter("TxStatus", status);
            if (msg != null) {
                cursor.insertAfter("TxMsg", msg);
            }
            if (emsg != null) {
                cursor.insertAfter("TxErrMsg", emsg);
            }
            cursor.destroy();
            auditRt.publishAudit(audit);
        } catch (Exception e) {
            Server.logError(e);
        }

    }

}
