package com.wm.util;

/**
 * A TimedMap of objects to objects, e.g. a cache of prepared statements that drops what has not
 * been used for the timeout.
 */
public class TimedHash extends TimedMap<Object, Object>
{
    public TimedHash(Cron cron, long timeout)
    {
        super(cron, timeout);
    }

    /** Stops the sweeps and empties the table. */
    public void stopHash()
    {
        stop();
        clear();
    }
}
