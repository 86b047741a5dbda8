package com.webmethods.sc.auditing.api.config;

/**
 * Stand-in for the auditing framework's whole configuration (AuditConfig.xml):
 * server id, destinations, queues and loggers.
 */
public interface IWmAuditingConfig
{
    String getServerId();

    void setServerId(String serverId);

    /** Size used for queues whose own maximum size is 0. */
    int getDefaultMaxSize();

    IWmDestinationConfig[] getDestinations();

    IWmQueueConfig[] getQueues();

    IWmLoggerConfig[] getLoggers();

    void addDestination(IWmDestinationConfig destination);

    void addQueue(IWmQueueConfig queue);

    void addLogger(IWmLoggerConfig logger);

    void deleteLogger(IWmLoggerConfig logger);
}
