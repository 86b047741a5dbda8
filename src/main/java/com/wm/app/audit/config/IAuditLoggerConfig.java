/*
 * Read-only view of one audit logger's settings: name, enabled flag, level, delivery and queue
 * options, back-off in two forms, and database and file-system destinations; AuditLoggerConfigExt
 * copies the name, enabled flag, level and destinations.
 */
package com.wm.app.audit.config;

public interface IAuditLoggerConfig {
	public String getLoggerName();
    public boolean isGuaranteed();
    public boolean isAsynchronous();
    public boolean isEnabled();
    public int getQueueSize();
    public int getRetries();
    public long getBackoff();
    public long getBackoffInSeconds();
    public String getLevel();
    public boolean isDestinationDatabase();
    public String getQueueName();
    public String getDBDestinationName();
    public String getDBDestinationUri();
    public String getFSDestinationName();
    public String getFSDestinationUri();
	public String getQueueProviderType();
	public String getConnectionAlias();
	public int getNumberOfReadersForQueue();
}
