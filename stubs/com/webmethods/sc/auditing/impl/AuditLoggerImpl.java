package com.webmethods.sc.auditing.impl;

import java.io.IOException;
import java.util.Date;

import com.webmethods.sc.auditing.api.IWmAuditRecordType;
import com.webmethods.sc.auditing.api.config.IWmLoggerConfig;
import com.webmethods.sc.auditing.api.logger.IWmAuditLogger;

/**
 * Stand-in for a running audit logger: a synchronous logger writes to its destination
 * and queues what the destination refuses; an asynchronous one only queues.
 */
class AuditLoggerImpl implements IWmAuditLogger
{
    private final IWmLoggerConfig config;
    private final AuditingRuntime runtime;

    AuditLoggerImpl(IWmLoggerConfig config, AuditingRuntime runtime)
    {
        this.config = config;
        this.runtime = runtime;
    }

    public String getName()
    {
        return config.getName();
    }

    public boolean isAsynchronous()
    {
        return config.isAsynchronous();
    }

    public void log(IWmAuditRecordType recordType, String rootContextId, String parentContextId, String contextId,
            String messageId, Date auditTimestamp, Object[] values) throws IOException
    {
        AuditRecord rec = new AuditRecord(recordType, rootContextId, parentContextId, contextId, messageId,
                auditTimestamp, values, runtime.getConfiguration().getServerId());
        AuditQueue queue = runtime.queue(config.getQueue());
        if (!config.isAsynchronous()) {
            AuditDestination dest = runtime.destination(config.getDestination());
            IOException failure;
            if (dest == null) {
                failure = new IOException("Audit destination " + config.getDestination() + " is not configured");
            } else {
                try {
                    dest.write(rec);
                    return;
                } catch (IOException e) {
                    failure = e;
                }
            }
            if (queue == null) {
                throw failure;
            }
        }
        if (queue == null) {
            throw new IOException("Audit queue " + config.getQueue() + " of logger " + getName() + " is not configured");
        }
        queue.enqueue(rec);
    }
}
