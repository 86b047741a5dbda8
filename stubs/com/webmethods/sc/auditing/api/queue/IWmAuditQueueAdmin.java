package com.webmethods.sc.auditing.api.queue;

/**
 * Stand-in for the admin of one running audit queue.
 */
public interface IWmAuditQueueAdmin
{
    int getReaderThreadsCount();

    void setReaderThreadsCount(int count);
}
