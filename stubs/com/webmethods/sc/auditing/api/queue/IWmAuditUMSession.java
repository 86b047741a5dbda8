package com.webmethods.sc.auditing.api.queue;

/**
 * Stand-in for a messaging server session lent to an audit queue; implementations
 * return their client library's session object.
 */
public interface IWmAuditUMSession
{
    Object getSession();
}
