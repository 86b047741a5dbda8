package com.webmethods.sc.auditing.api;

import java.util.TimeZone;

import com.webmethods.sc.auditing.api.config.IWmAuditingConfig;
import com.webmethods.sc.auditing.api.destination.IWmAuditDatabaseDestinationListener;
import com.webmethods.sc.auditing.api.destination.IWmAuditDestinationAdmin;
import com.webmethods.sc.auditing.api.queue.IWmAuditQueueAdmin;

/**
 * Stand-in for the auditing framework's administrator: applies a configuration to
 * the running loggers, queues and destinations and gives access to each of them.
 */
public interface IWmAuditingAdministrator
{
    /** True once a configuration has been applied and loggers run on it. */
    boolean isAuditingStarted();

    /** Applies the configuration: loggers, queues and destinations are rebuilt from it. */
    void configure(IWmAuditingConfig config);

    /** The configuration in force (read from AuditConfig.xml when none was applied yet). */
    IWmAuditingConfig getConfiguration();

    /** Sets the date pattern and time zone of the timestamps written to log files. */
    void setFileDateFormat(String pattern, TimeZone timeZone);

    /** @return the admin of the named queue, or null when there is none */
    IWmAuditQueueAdmin getAuditQueueAdmin(String queueName);

    /** @return the admin of the named destination, or null when there is none */
    IWmAuditDestinationAdmin getAuditDestinationAdmin(String destinationName);

    /** Sets the listener told of SQL errors of database destinations. */
    void setDatabaseDestinationListener(IWmAuditDatabaseDestinationListener listener);
}
