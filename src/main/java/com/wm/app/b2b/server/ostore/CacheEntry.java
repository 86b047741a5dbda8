package com.wm.app.b2b.server.ostore;

import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.io.IOException;
import java.rmi.server.UID;

/**
 * An entry in the server cache.  An entry can be updated in place.
 */
public class CacheEntry
{
    private Values in;
    private Values out;
    private long loadTime;
    private long expireTime;
    private String id;

    private static final String CE_IN    = "in";
    private static final String CE_OUT   = "out";
    private static final String CE_LOADED = "loadTime";
    private static final String CE_EXPIRES = "expireTime";

    private static final String CE_ID         = "id";

    public CacheEntry(Values v)
    {
        setValues(v);
    }
    public CacheEntry(String id)
    {
        this.id = id;
    }

    /**
     * A fresh UID gives each entry an id that CacheEntryList.removeCacheEntry and the store keys
     * rely on to find it again.
     */
    public CacheEntry(Values in, Values out, long ttl) 
        throws NotPersistenceCapableException
    {
        this.in = in;
        this.id = new UID().toString();
        reset(out, ttl);
    }
    
    public String getId()
    {
        return id;
    }

    /**
     * The output is deep-cloned so later changes to the caller's pipeline do not alter the cached
     * result; a failed clone is reported as NotPersistenceCapableException.
     */
    public final void reset(Values out, long ttl)
        throws NotPersistenceCapableException
    {
        try {
            this.out = (Values)IDataUtil.deepClone(out);
        }
        catch (IOException ioe) {
            throw new NotPersistenceCapableException("Error in deep clone.");
        }

        // set new load and expiration time
        this.loadTime = System.currentTimeMillis();
        // A ttl of 60000 loaded at time 1000 expires at 61000; a very large ttl can overflow into
        // a negative time, which isExpired treats as already expired.
        this.expireTime = loadTime + ttl;
    }

    /**
     * Returns the input pipeline.
     * @return input pipeline.
     */
    public Values getInput()
    {
        return this.in;
    }

    /**
     * Returns the output pipeline.
     * @return output pipeline.
     */
    public Values getOutput()
    {
        return this.out;
        
    }

    /**
     * Determines whether the input of this cache entry equals that
     * of another.
     * @return true if the parameter equals the input pipeline of this mapping.
     */
    public boolean equals(Values in)
    {
        return IDataUtil.equals(this.in, in);
    }

    /**
     * Returns true if the entry should be removed from the cache.
     * @return true if expired.
     */
    public boolean isExpired()
    {
        // The comparison is inclusive, so an entry is expired at exactly expireTime and a ttl of
        // zero expires at once.
        return System.currentTimeMillis() >= this.expireTime;
    }

    public boolean triggerPrefetch(int prefetchThreshold,
        long invokes)
    {
  	    // Only the invoke count is compared; the entry's own state plays no part.
  	    return (invokes >= prefetchThreshold);
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        if (in != null) {
            sb.append("in=").append(in);
        }
        if (out != null) {
            sb.append(" out=").append(out);
        }
        return sb.toString();
    }

    /**
     * Times are stored as strings and read back through getLong, so getValues and setValues must
     * use the same keys to round-trip.
     */
    public Values getValues()
    {
        Object[][] o = 
        {{CE_IN, in},
         {CE_OUT, out},
         {CE_LOADED, Long.toString(loadTime)},
         {CE_EXPIRES, Long.toString(expireTime)},
         {CE_ID, id}
        };
        return new Values(o);
    }

    public final void setValues(Values v)
    {
        this.in = v.getValues(CE_IN);
        this.out = v.getValues(CE_OUT);
        this.loadTime = v.getLong(CE_LOADED);
        this.expireTime = v.getLong(CE_EXPIRES);
        this.id    = v.getString(CE_ID);
    }

}
