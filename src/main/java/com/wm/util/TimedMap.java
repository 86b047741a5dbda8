package com.wm.util;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A map whose entries expire: an entry not read or written for the timeout (in milliseconds) is
 * removed by a sweep that the given Cron runs every timeout/2 (and by reads that find it
 * expired). Subclasses are told of each expired entry through expired.
 */
public class TimedMap<K, V>
{
    private final ConcurrentHashMap<K, Object[]> map = new ConcurrentHashMap<K, Object[]>();
    private final long timeout;
    private final Cron cron;
    private CronJob sweeper;

    public TimedMap(Cron cron, long timeout)
    {
        this.cron = cron;
        this.timeout = timeout;
        if (cron != null && timeout > 0) {
            long every = Math.max(1000L, timeout / 2);
            sweeper = new CronJob("TimedMap Sweeper", new Runnable() {
                public void run()
                {
                    sweep();
                }
            }, System.currentTimeMillis() + every, every);
            cron.scheduleTask(sweeper);
        }
    }

    public long getTimeout()
    {
        return timeout;
    }

    @SuppressWarnings("unchecked")
    public V get(K key)
    {
        if (key == null)
            return null;
        Object[] e = map.get(key);
        if (e == null)
            return null;
        long now = System.currentTimeMillis();
        if (timeout > 0 && now - ((Long) e[1]).longValue() > timeout) {
            if (map.remove(key, e))
                expired(key, (V) e[0]);
            return null;
        }
        e[1] = Long.valueOf(now);
        return (V) e[0];
    }

    @SuppressWarnings("unchecked")
    public V put(K key, V value)
    {
        if (key == null)
            return null;
        if (value == null)
            return remove(key);
        Object[] old = map.put(key, new Object[] { value, Long.valueOf(System.currentTimeMillis()) });
        return old == null ? null : (V) old[0];
    }

    @SuppressWarnings("unchecked")
    public V remove(K key)
    {
        if (key == null)
            return null;
        Object[] old = map.remove(key);
        return old == null ? null : (V) old[0];
    }

    public boolean containsKey(K key)
    {
        return key != null && map.containsKey(key);
    }

    public int size()
    {
        return map.size();
    }

    /** The keys at this moment. */
    public Set<K> keySet()
    {
        return new LinkedHashSet<K>(map.keySet());
    }

    public void clear()
    {
        map.clear();
    }

    /** Removes the entries that have not been used for the timeout. */
    @SuppressWarnings("unchecked")
    public void sweep()
    {
        if (timeout <= 0)
            return;
        long now = System.currentTimeMillis();
        for (Iterator<Map.Entry<K, Object[]>> it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry<K, Object[]> me = it.next();
            Object[] e = me.getValue();
            if (now - ((Long) e[1]).longValue() > timeout && map.remove(me.getKey(), e))
                expired(me.getKey(), (V) e[0]);
        }
    }

    /** Stops the sweeps; the entries stay. */
    public void stop()
    {
        if (sweeper != null && cron != null)
            cron.cancelTask(sweeper);
        sweeper = null;
    }

    /** Called for each entry removed because it expired. */
    protected void expired(K key, V value)
    {
    }
}
