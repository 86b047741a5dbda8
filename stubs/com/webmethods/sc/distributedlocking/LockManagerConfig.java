package com.webmethods.sc.distributedlocking;

/**
 * Stand-in for the locking component's configuration: how long a request waits
 * when it gives no wait of its own (milliseconds, -1 for no limit) and how often
 * a waiting request looks again.
 */
public class LockManagerConfig
{
    private long defaultWait = -1;
    private long pollInterval = 50;

    public long getDefaultWait()
    {
        return defaultWait;
    }

    public void setDefaultWait(long defaultWait)
    {
        this.defaultWait = defaultWait;
    }

    public long getPollInterval()
    {
        return pollInterval;
    }

    public void setPollInterval(long pollInterval)
    {
        this.pollInterval = pollInterval > 0 ? pollInterval : 50;
    }
}
