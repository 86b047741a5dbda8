package com.webmethods.sc.auditing.api.config;

/**
 * Stand-in for the configuration of one audit logger. A logger with a destination
 * writes synchronously and uses its queue for records the destination could not take
 * (composite); one without a destination only writes through its queue (asynchronous).
 */
public interface IWmLoggerConfig
{
    String getName();

    void setName(String name);

    String getQueue();

    void setQueue(String queue);

    String getDestination();

    void setDestination(String destination);

    boolean getValidate();

    void setValidate(boolean validate);

    boolean isAsynchronous();

    boolean isComposite();
}
