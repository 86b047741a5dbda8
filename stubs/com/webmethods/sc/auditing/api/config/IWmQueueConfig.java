package com.webmethods.sc.auditing.api.config;

/**
 * Stand-in for the configuration of one audit queue, which hands records on to its
 * destination with retries and a back-off between them.
 */
public interface IWmQueueConfig
{
    enum QueueType { GUARANTEED, VOLATILE }

    String getName();

    void setName(String name);

    QueueType getType();

    void setType(QueueType type);

    boolean isGuaranteed();

    String getDestination();

    void setDestination(String destination);

    /** 0 means the configuration's default maximum size. */
    int getMaxSize();

    void setMaxSize(int maxSize);

    int getRetries();

    void setRetries(int retries);

    long getBackoff();

    void setBackoff(long backoffMillis);

    IWmQueueProvider getProvider();

    void setProvider(IWmQueueProvider provider);
}
