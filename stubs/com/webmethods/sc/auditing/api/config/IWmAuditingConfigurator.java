package com.webmethods.sc.auditing.api.config;

/**
 * Stand-in for the auditing framework's configurator: reads and writes the
 * configuration file and makes new configuration objects. A relative file name
 * is taken in the auditing configuration directory (config/auditing under the
 * server's home).
 */
public interface IWmAuditingConfigurator
{
    IWmAuditingConfig readAuditingConfig(String fileName);

    void writeAuditingConfig(IWmAuditingConfig config, String fileName);

    /**
     * Adds the given parts (each may be null) to the configuration in force, writes it
     * to the file and applies it to the running loggers.
     * @return the configuration now in force
     */
    IWmAuditingConfig addAndSaveNewConfig(String fileName, IWmLoggerConfig logger, IWmQueueConfig queue,
            IWmDestinationConfig destination);

    IWmLoggerConfig createLoggerConfig();

    IWmQueueConfig createQueueConfig();

    IWmDestinationConfig createDestinationConfig();

    IWmRolloverConfig createRolloverConfig();

    /** A provider of the in-process (lightweight) kind. */
    IWmQueueProvider createQueueProvider();

    IWmQueueProvider createQueueProvider(IWmQueueProvider.QueueProviderType type, String uri, int numReaderThreads);
}
