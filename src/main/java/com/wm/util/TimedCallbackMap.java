package com.wm.util;

/**
 * A TimedMap that hands each expired entry to a TimedCallback (setRemovedItem, then run), e.g. to
 * close a connection nobody has used for the timeout.
 */
public class TimedCallbackMap<K, V> extends TimedMap<K, V>
{
    private final TimedCallback<K, V> callback;

    public TimedCallbackMap(TimedCallback<K, V> callback, Cron cron, long timeout)
    {
        super(cron, timeout);
        this.callback = callback;
    }

    protected void expired(K key, V value)
    {
        if (callback == null)
            return;
        synchronized (callback) {
            callback.setRemovedItem(key, value);
            try {
                callback.run();
            } catch (RuntimeException e) {
                JournalLogger.log(9999, 25, 3, "Expiry callback failed for " + key + ": " + e);
            }
        }
    }
}
