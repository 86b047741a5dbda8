package com.webmethods.sc.auditing.api.logger;

/**
 * Stand-in for the provider of the running audit loggers, by logger name.
 */
public interface IWmAuditLoggerProvider
{
    /** @return the logger of that name in the configuration in force, or null */
    IWmAuditLogger getAuditLogger(String loggerName);
}
