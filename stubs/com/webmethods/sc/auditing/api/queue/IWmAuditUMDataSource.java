package com.webmethods.sc.auditing.api.queue;

/**
 * Stand-in for the source of messaging server sessions for audit queues.
 */
public interface IWmAuditUMDataSource
{
    IWmAuditUMSession getAuditUMSession(boolean pooledSession) throws Exception;

    void returnAuditUMSession(IWmAuditUMSession session) throws Exception;
}
