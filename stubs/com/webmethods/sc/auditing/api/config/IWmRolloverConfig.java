package com.webmethods.sc.auditing.api.config;

/**
 * Stand-in for the rollover setting of a file destination: a new file at each period
 * start, and also when the current one passes the threshold in bytes (0: no threshold).
 */
public interface IWmRolloverConfig
{
    enum RolloverFreq { HOURLY, DAILY, WEEKLY, MONTHLY }

    RolloverFreq getFrequency();

    void setFrequency(RolloverFreq frequency);

    long getThreshold();

    void setThreshold(long threshold);
}
