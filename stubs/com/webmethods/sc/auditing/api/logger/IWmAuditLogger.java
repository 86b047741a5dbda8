package com.webmethods.sc.auditing.api.logger;

import java.io.IOException;
import java.util.Date;

import com.webmethods.sc.auditing.api.IWmAuditRecordType;

/**
 * Stand-in for a running audit logger: writes records of a record type to the
 * destination its configuration names, directly or through its queue.
 */
public interface IWmAuditLogger
{
    String getName();

    boolean isAsynchronous();

    /**
     * Writes one record.
     * @param values one value per field type of the record type, in order
     *        (String, Number, Date or byte[]; null where empty)
     * @throws IOException when a synchronous write fails and the record could not be queued
     */
    void log(IWmAuditRecordType recordType, String rootContextId, String parentContextId, String contextId,
            String messageId, Date auditTimestamp, Object[] values) throws IOException;
}
