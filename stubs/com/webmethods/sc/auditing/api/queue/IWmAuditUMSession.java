package com.webmethods.sc.auditing.api.queue;

import com.pcbsys.nirvana.client.nSession;

/**
 * Stand-in for a messaging server session lent to an audit queue.
 */
public interface IWmAuditUMSession
{
    nSession getSession();
}
