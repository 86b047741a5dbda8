package com.webmethods.sc.auditing.api.config;

/**
 * Stand-in for the provider of an audit queue: the in-process lightweight queue
 * (LWQ) or a messaging server queue (UM), with its number of reader threads.
 */
public interface IWmQueueProvider
{
    enum QueueProviderType { LWQ, UM }

    QueueProviderType getProviderType();

    String getURI();

    int getNumReaderThreads();

    void setNumReaderThreads(int numReaderThreads);
}
