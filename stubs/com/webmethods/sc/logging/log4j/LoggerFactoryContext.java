package com.webmethods.sc.logging.log4j;

/**
 * Stand-in for the logging framework's process-wide settings: the event source id
 * and type written with each event, the base logger name under which components
 * log, and the timestamp pattern of the layouts.
 */
public class LoggerFactoryContext
{
    private static final LoggerFactoryContext INSTANCE = new LoggerFactoryContext();

    private volatile String eventSourceId;
    private volatile String eventSourceType;
    private volatile String baseLoggerName = "";
    private volatile String timestampFormat = "yyyy-MM-dd HH:mm:ss z";

    public static LoggerFactoryContext getInstance()
    {
        return INSTANCE;
    }

    private LoggerFactoryContext()
    {
    }

    public String getEventSourceId()
    {
        return eventSourceId;
    }

    public void setEventSourceId(String eventSourceId)
    {
        this.eventSourceId = eventSourceId;
    }

    public String getEventSourceType()
    {
        return eventSourceType;
    }

    public void setEventSourceType(String eventSourceType)
    {
        this.eventSourceType = eventSourceType;
    }

    public void setBaseLoggerName(String baseLoggerName)
    {
        this.baseLoggerName = baseLoggerName == null ? "" : baseLoggerName;
    }

    public String getTimestampFormat()
    {
        return timestampFormat;
    }

    public void setTimestampFormat(String timestampFormat)
    {
        if (timestampFormat != null && timestampFormat.length() > 0) {
            this.timestampFormat = timestampFormat;
        }
    }
}
