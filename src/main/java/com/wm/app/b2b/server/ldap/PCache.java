/*
 * Keeps a string-keyed cache whose eviction order is delegated to subclass policy hooks, while
 * this base class owns the HashMap, the timing statistics and the optional time-based expiry. put,
 * get and remove each lock gMap, update the map and then call policyPut, policyAccess or
 * policyRemove, so the subclass's ordering tracks the map. A daemon Sweeper thread, created only
 * for a positive TTL, periodically calls expireStaleEntries, which drops entries not put or read
 * within the TTL. Source and main form a driver that feeds synthetic key streams through a cache
 * built by PCacheFactory and prints hit and timing statistics.
 */
package com.wm.app.b2b.server.ldap;

import com.wm.util.JournalLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;

public abstract class PCache
{
    /**
     * Nodes order by name, since compareTo compares toString() results and toString returns name;
     * lastAccess starts at creation time and is refreshed by get hits.
     */
    protected static abstract class PNode implements Comparable
    {
        String name;
        Object data;
        long lastAccess;

        protected PNode(String name, Object data)
        {
            this.name = name;
            this.data = data;
            lastAccess = System.currentTimeMillis();
        }

        public String toString()
        {
            return name;
        }

        public int compareTo(Object o)
        {
            return toString().compareTo(o.toString());
        }
    }

    /**
     * Counters read by toString; gGets, gPuts and gDels start at 1 in the constructor so the
     * average-time divisions there never divide by zero.
     */
    protected int gHits;
    protected int gMisses;
    protected int gReplacements;
    protected int gExpirations;
    protected int gGets;
    protected long gGetTime;
    protected int gPuts;
    protected long gPutTime;
    protected int gDels;
    protected long gDelTime;
    /**
     * Null until a positive TTL is given, either to the constructor or to setTTL.
     */
    private Sweeper gSweeper;
    protected HashMap gMap;

    /**
     * The sweeper's own monitor guards ttl and gEnabled, and setTTL and shutdown notify it so a
     * waiting sweeper re-reads them.
     */
    private static final class Sweeper extends Thread
    {
        long ttl;
        PCache cache;
        boolean gEnabled = true;

        public Sweeper(PCache cache, long ttl)
        {
            this.ttl = ttl;

            this.cache = cache;
            setDaemon(true);
        }

        /**
         * Each round waits while ttl is zero or negative, copies ttl, sleeps that long, then
         * expires entries older than ttl; an interrupt only ends the current round. A sweeper
         * already sleeping when shutdown is called finishes its sleep and one more expiry pass
         * before the loop condition stops it.
         */
        public void run()
        {
            while (gEnabled)
            {
                if (JournalLogger.isLogEnabled(2, 9)) 
                    JournalLogger.log(0, 2, 9,
                                      "PCache: " + cache.toString());
                try
                {
                    long t;
                    synchronized (this)
                    {
                        for (;;)
                        {
                            while (ttl <= 0) wait();
                            // Reached only once ttl is positive; a disabled sweeper returns here
                            // instead of sleeping.
                            if (!gEnabled) return;

                            t = ttl;
                            break;
                        }
                    }
                    sleep(t);
                    // Uses the current ttl, which setTTL may have changed during the sleep.
                    cache.expireStaleEntries(ttl);
                }
                catch (InterruptedException e) { }
            }
        }

        public void setTTL(long ttl)
        {
            synchronized (this)
            {
                this.ttl = ttl;
                notify();
            }
        }

        public long getTTL() { return ttl; }

        public void shutdown()
        {
            synchronized (this) { gEnabled = false; notify(); }
        }
    }

    /**
     * A capacity of 0 is accepted and the map is sized capacity + 1; a TTL of 0 or less starts no
     * sweeper, so entries never expire by time.
     */
    protected PCache (int capacity, long ttl) throws IllegalArgumentException
    {
        gHits = 0;
        gMisses = 0;
        gReplacements = 0;
        gExpirations = 0;
        gGets = 1;
        gGetTime = 0;
        gPuts = 1;
        gPutTime = 0;
        gDels = 1;
        gDelTime = 0;

        if (capacity < 0) throw new IllegalArgumentException();
        gMap =  new HashMap(capacity + 1);
        if (ttl > 0)
        {
            gSweeper = new PCache.Sweeper(this, ttl);
            gSweeper.start();
        }
    }

    public abstract void setCapacity(int capacity);
    public abstract int getCapacity();

    /**
     * An existing sweeper accepts any value, and a zero or negative one leaves it waiting; without
     * a sweeper only a positive value starts one.
     */
    public void setTTL(long ttl)
    {
        synchronized (this)
        {
            if (gSweeper != null)
            {
                gSweeper.setTTL(ttl);
            }
            else if (ttl > 0)
            {
                gSweeper = new PCache.Sweeper(this, ttl);
                gSweeper.start();
            }
        }
    }

    /**
     * Reports 0 when no sweeper has been started.
     */
    public long getTTL()
    {
        return gSweeper == null ? 0 : gSweeper.getTTL();
    }

    protected abstract PNode newPNode(String name, Object data);
    protected abstract void policyPut(PNode p, boolean replacement);
    protected abstract void policyAccess(PNode p);
    protected abstract void policyRemove(PNode p);

    public void put(String name, Object data)
    {
        // Null names are ignored; the elapsed time is added whether the name was new or replaced.
        if (name == null) return;

        long start = System.currentTimeMillis();
        synchronized (gMap)
        {
            PNode p = newPNode(name, data);
            // The map is updated before the policy hooks run; a replaced node is first removed
            // from the policy, so the new node is always inserted. Only new names increase the
            // put count.
            Object rt = gMap.put(name, p);

            if (rt != null) policyRemove((PNode)rt);
            policyPut(p, true);
            if (rt == null) ++gPuts;
            gPutTime += System.currentTimeMillis() - start;
        }
    }

    public Object get(String name)
    {
        // A null name returns before the try, so it is not counted; hits and misses both reach the
        // finally block.
        if (name == null) return null;
        long start = System.currentTimeMillis();

        try
        {
            synchronized (gMap)
            {
                PNode p = (PNode)gMap.get(name);
                if (p == null) { ++gMisses; return null; }

                ++gHits;
                // update access time
                p.lastAccess = System.currentTimeMillis();
                policyAccess(p);
                return p.data;
            }
        }
        finally
        {
            ++gGets;
            gGetTime += System.currentTimeMillis() - start;
        }
    }

    public Object remove(String name)
    {
        // Deletes are counted and timed even when the name is absent; a null name returns before
        // counting.
        if (name == null) return null;
        long start = System.currentTimeMillis();
        try
        {
            synchronized (gMap)
            {
                PNode p = (PNode)gMap.get(name);
                if (p == null) return null;
                Object o = p.data;
                // Map removal and policy removal happen under the same lock, so a concurrent sweep
                // cannot see one without the other.
                gMap.remove(p.name);
                policyRemove(p);
                return o;
            }
        }
        finally
        {
            ++gDels;
            gDelTime += System.currentTimeMillis() - start;
        }
    }

    public int size() { return gMap.size(); }
    /**
     * Removes through the iterator so each node is also handed to policyRemove; the counters are
     * left unchanged.
     */
    public void clear()
    {
        synchronized (gMap)
        {
            Iterator iter = gMap.entrySet().iterator();
            PNode p;
            while (iter.hasNext())
            {
                p = (PNode)((Map.Entry)iter.next()).getValue();
                iter.remove();
                policyRemove(p);
            }
        }
    }

    /**
     * An entry expires when its last put or hit is more than ttl milliseconds old: with ttl 2000,
     * a node last touched at 10000 is dropped by a sweep at 12500, since 10000 < 10500. Removing
     * through the iterator keeps the iteration valid.
     */
    protected void expireStaleEntries(long ttl)
    {
        synchronized (gMap)
        {
            PNode p;
            for (Iterator iter = gMap.entrySet().iterator(); iter.hasNext();)
            {
                p = (PNode)((Map.Entry)iter.next()).getValue();
                if (p.lastAccess < (System.currentTimeMillis() - ttl))
                {
                    ++gExpirations;
                    iter.remove();
                    policyRemove(p);
                }
            }
        }
    }

    /**
     * Stops the sweeper, then empties both the map and the policy.
     */
    public void finalize()
    {
        if (gSweeper != null) gSweeper.shutdown();
        gSweeper = null;
        clear();
    }

    /**
     * The hit rate adds 1 to the divisor, so 3 hits and 1 miss show 300 / 5 = 60%. Averages
     * multiply millisecond totals by 1000 to give microseconds: 5 ms over gGets 11 shows 454.
     */
    public String toString()
    {
        return "Hits: " + gHits + " (" + (100 * gHits / (1 + gHits + gMisses )) + "%) Misses: "
                + gMisses + " Replacements: " + gReplacements
                + " Expirations: " + gExpirations + "\n"
                + " Gets: " + gGets + " Time: " + gGetTime + " avg: " + ((1000 * gGetTime) / gGets) + "\\mu s\n"
                + " Puts: " + gPuts + " Time: " + gPutTime + " avg: " + ((1000 * gPutTime) / gPuts) + "\\mu s\n"
                + " Dels: " + gDels + " Time: " + gDelTime + " avg: " + ((1000 * gDelTime) / gDels) + "\\mu s\n";
    }

    /**
     * Synthetic key stream for main; readLine never reads the wrapped reader and returns null
     * after count lines.
     */
    static final class Source extends BufferedReader
    {
        public static final int GAUSSIAN = 0;
        public static final int RANDOM = 1;
        public static final int SINE = 2;
        public static final int DECAY = 3;
        public static final int MOD = 4;

        int type;
        int count;
        int size;
        Random rand = new Random();
        int i = 0;

        public Source(int type, int count, int size)
        {
            super(new StringReader("fooo"));
            this.type = type;
            this.count = count;
            this.size = size;
        }

        public String readLine()
        {
            if (i >= count) return null;

            // GAUSSIAN, RANDOM and SINE are folded into 0..size-1 by % and the sign flip below;
            // DECAY's amplitude shrinks from size toward 0 as i nears count; MOD cycles, so with
            // size 4000, i = 4005 yields 5.
            int x = 0;
            switch (type)
            {
                case GAUSSIAN:
                    x = (int)(size * rand.nextGaussian()) % size;
                    break;
                case RANDOM:
                    x = (int)(size * rand.nextDouble()) % size;
                    break;
                case SINE:
                    x = (int)(size * Math.sin(i)) % size;
                    break;
                case DECAY:
                    x = (int)(size * (1.0 - ((double)i/(double)count)) * Math.sin(i));
                    break;
                case MOD:
                    x = i % size;
            }
            // Negative Gaussian or sine values are mirrored rather than discarded.
            if (x < 0) x = -x;
            ++i;
            return Integer.toString(x);
        }
    }

    /**
     * Flags -t, -s, -c and -z consume the next argument as timeout, cache size, key count and key
     * range; -lfu selects the LFU policy, - reads keys from standard input, and any other argument
     * picks the source by its first letter.
     */
    public static void main(String s[]) throws Exception
    {
        HashMap map = new HashMap();

        PCache pc = null;
        int size = 255;
        long timeout = 2000;
        boolean lfu = false;
        int t = Source.GAUSSIAN;
        int c = 100000;
        int z = 4000;
        BufferedReader source = null;

        for (int i = 0; i < s.length; ++i)
        {
            if (s[i].startsWith("-lfu")) lfu = true;
            else if (s[i].startsWith("-t")) timeout = Long.parseLong(s[++i]);
            else if (s[i].startsWith("-s")) size = Integer.parseInt(s[++i]);
            else if (s[i].startsWith("-c")) c = Integer.parseInt(s[++i]);
            else if (s[i].startsWith("-z")) z = Integer.parseInt(s[++i]);
            else if (s[i].equals("-")) source = new BufferedReader(new InputStreamReader(System.in));
            else
            {
                switch (s[i].charAt(0))
                {
                    case 'g': t = Source.GAUSSIAN; break;
                    case 'r': t = Source.RANDOM; break;
                    case 's': t = Source.SINE; break;
                    case 'd': t = Source.DECAY; break;
                    case 'm': t = Source.MOD; break;
                }
            }
        }

        if (source == null) source = new Source(t, c, z);
        if (lfu) pc = PCacheFactory.create(PCacheFactory.POLICY_LFU, size, timeout);
        else
             pc = PCacheFactory.create(PCacheFactory.POLICY_LRU, size, timeout);

        System.out.println(pc.toString());
        String s1; long i = 0;
        // Each key is recorded in map to count distinct keys and is put into the cache only on a
        // miss; stats print at most every 5 seconds, starting with the first key because i starts
        // at 0.
        while ((s1 = source.readLine()) != null)
        {
            map.put(s1, s1);
            if (pc.get(s1) == null) pc.put(s1, s1);
            if (System.currentTimeMillis() - 5000 > i)
            {
                System.out.println(pc.toString());
                i = System.currentTimeMillis();
            }
        }
        System.out.println(pc.toString());

        System.out.println(map.size());
        new TreeSet(map.values());
    }
}
