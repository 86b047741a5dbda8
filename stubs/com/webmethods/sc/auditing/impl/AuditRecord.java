package com.webmethods.sc.auditing.impl;

import java.util.Date;

import com.webmethods.sc.auditing.api.IWmAuditRecordType;

/**
 * Stand-in for one audit record on its way from a logger to a destination.
 */
class AuditRecord
{
    final IWmAuditRecordType type;
    final String rootContextId;
    final String parentContextId;
    final String contextId;
    final String messageId;
    final Date auditTimestamp;
    final Object[] values;
    final String serverId;

    AuditRecord(IWmAuditRecordType type, String rootContextId, String parentContextId, String contextId,
            String messageId, Date auditTimestamp, Object[] values, String serverId)
    {
        this.type = type;
        this.rootContextId = rootContextId;
        this.parentContextId = parentContextId;
        this.contextId = contextId;
        this.messageId = messageId;
        this.auditTimestamp = auditTimestamp == null ? new Date() : auditTimestamp;
        this.values = values == null ? new Object[0] : values;
        this.serverId = serverId;
    }
}
