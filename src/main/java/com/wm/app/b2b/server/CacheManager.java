/*
 * Computes cache keys from the values of the fields in a service's input signature, serves calls
 * from ServerCache when an entry exists, and stores fresh outputs otherwise, while a background
 * thread sweeps and garbage-collects the cache on a timer. init must come first: it reads the two
 * intervals, starts the thread and blocks until run has called ServerCache.init. startSweeper then
 * loads the cache, creates the shared session and enables sweeping, and terminate shuts the cache
 * down and wakes the thread so it exits. addCacheEntry, deleteCacheEntry and invoke all key
 * entries through getHashCode, which also returns the signature-filtered input through a
 * one-element array.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.ostore.CacheStore;
import com.wm.app.b2b.server.ostore.OStoreException;
import com.wm.app.b2b.server.ostore.ServerCache;
import com.wm.app.b2b.server.ostore.ServiceCache;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSignature;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The orchestration of caching.
 **/
public class CacheManager implements Runnable
{
  /**
   * Set by init once the cache store is initialized; startSweeper and terminate return at once
   * while it is false, and a second init call returns early.
   */
  static boolean running = false;

  /**
   * The thread sweeps only when both this and running are true.
   */
  static boolean doSweep = false;
  
  /**
   * Milliseconds between the starts of sweep cycles.
   */
  static long flushInterval;

  /**
   * Minimum number of milliseconds between two persistent GCs.
   */
  static long gcInterval;

  /**
   * Created by startSweeper; prefetchInvoke installs a clone of it for each call.
   */
  static Session session;

  /**
   * terminate also uses it as the lock it holds while shutting down.
   */
  static Thread myThread;

  /**
   * Time of the last persistent GC.
   */
  long lastGC = System.currentTimeMillis();

  /**
   * Cancellation flag.
   */
  private static boolean cancelled = false;

  /**
   * Constructor for this instance.
   */
  private CacheManager()
  {
  }

  /**
   * Initialize the cache manager. This starts the cache manager's thread,
   * which initializes the server's cache before this method returns.
   */
  public static void init()
  {
    if (running)
      return;
    
    String flushTime = System.getProperty("watt.server.cache.flushMins", "1");
    try
    {
      // The property is in minutes, so "5" gives 5*1000*60 = 300000 ms.
      flushInterval = Integer.parseInt(flushTime)*1000*60;
    }
    catch (NumberFormatException e)
    {
      flushInterval = 1000*60; // defaults to 1 min
    }

    String gcTime = System.getProperty("watt.server.cache.gcMins", "10");
    try
    {
      gcInterval = Integer.parseInt(gcTime)*1000*60;
    }
    catch (NumberFormatException e)
    {
      gcInterval = 10*1000*60; // defaults to 10 min
    }

    CacheManager cm = new CacheManager();
    myThread = new ServerThread(cm);
    myThread.setName("webM IS Cache Manager");
    myThread.setDaemon(true);
    // init takes the monitor before starting the thread, and run needs the same monitor to notify,
    // so the notify cannot arrive before wait begins.
    synchronized (cm)
    {
      myThread.start();
      try
      {
        cm.wait();
      }
      catch (Exception e) {}
    }
    JournalLogger.logInfo(12, 25);
    running = true;
  }

  /**
   * Starts the cache sweeper.
   */
  public static void startSweeper()
  {
    if (!running)
      return;

    // loads the server's cache
    ServerCache.load();

    // create session for cache operations
    session = new Session("(cachemgr)", 0, "(cachemgr)");

    doSweep = true;
    JournalLogger.logInfo(13, 25);
  }

  /**
   * Stops the cache manager.
   */
  public static void terminate()
  {
    if (!running)
      return;

    // cancelled is set before the interrupt, so a run that is sleeping wakes, fails the loop check
    // and ends.
    synchronized (myThread)
    {
      // terminate server's cache
      ServerCache.shutdown();
      running = false;
      cancelled = true;
      myThread.interrupt();
    }
  }

  /**
   * Add a cache entry.
   */
  public static void addCacheEntry(NSName name, IData input, IData output)
    throws Exception
  {
    IData placeHolder[] = new IData[1];
    BaseService bs = Namespace.getService(name);
    // The key and the value in placeHolder[0] are both built only from the input fields named in
    // the service signature.
    String hashID = getHashCode(bs, input, placeHolder);

    // The holder stays null when the service has no signature (key "1"), so an empty IData stands
    // in for the filtered input.
    IData svcSigData = placeHolder[0];
    IData inputClone = null;
    if (svcSigData != null)
    {
      inputClone = IDataUtil.deepClone(svcSigData);
    }
    else
    {
      inputClone = IDataFactory.create();
      svcSigData = inputClone;
    }

    // add to cache
    ServerCache.put(name, hashID, Values.use(inputClone), Values.use(output));
  }

  /**
   * Delete a cache entry.
   */
  public static void deleteCacheEntry(NSName name, IData input)
    throws Exception
  {
    IData placeHolder[] = new IData[1];
    BaseService bs = Namespace.getService(name);
    String hashID = getHashCode(bs, input, placeHolder);

    IData svcSigData = placeHolder[0];
    IData inputClone = null;
    if (svcSigData != null)
    {
      inputClone = IDataUtil.deepClone(svcSigData);
    }
    else
    {
      inputClone = IDataFactory.create();
      svcSigData = inputClone;
    }

    // delete from cache
    ServerCache.delete(name, hashID);
  }

  /**
   * Returns the cached output for the service input if present; otherwise
   * invokes the service and caches its output unless re-invoking.
   */
  public static IData invoke(BaseService se, IData input, boolean inReinvoke)
    throws Exception
  {
    IData placeHolder[] = new IData[1];
    String hashID = getHashCode(se, input, placeHolder);

    IData svcSigData = placeHolder[0];
    IData inputClone = null;
    if (svcSigData != null)
    {
      inputClone = IDataUtil.deepClone(svcSigData);
    }
    else
    {
      inputClone = IDataFactory.create();
      svcSigData = inputClone;
    }

    IData output = null;
    try
    {
      // The lookup passes the signature-filtered input along with the service name and key.
      output = ServerCache.get(se.getNSName(), hashID, Values.use(svcSigData));
      if (output != null)
      {
        // On a hit, the cached output is combined with the caller's input and the service is not
        // run.
        IDataUtil.merge(output, input);
      }
      else
      {
        output = se.baseInvoke(input);
        // A re-invoke returns fresh output without storing it in the cache.
        if (!inReinvoke)
          ServerCache.put(se.getNSName(), hashID, Values.use(inputClone), Values.use(output));
      }
    }
    catch (Exception e)
    {
      // Errors from the lookup or the service are logged and rethrown, so a failed call stores
      // nothing.
      JournalLogger.logCritical(9999, 16,
              "Not caching - service error");
      throw e;
    }
    return output;
  }

  /**
   * INTERNAL Cache Manager call. Invokes the service under the cache manager
   * session and the prefetch user.
   **/
  public static Values prefetchInvoke(BaseService svc, Values input)
  {
    // set session and user in case prefetch services call services from same package
    InvokeState.setCurrentSession((Session)session.clone());
    String userName = Config.getProperty("Administrator", "watt.server.cache.prefetchUser");
    InvokeState.setCurrentUser(new User(userName));
    try
    {
      return svc.baseInvoke(input);
    }
    catch (Exception e)
    {
      // Prefetch failures are logged at debug level and reported as a null result instead of an
      // exception.
      JournalLogger.logDebugPlus(3, 9998, 16, e);
      return null;
    }
  }

  /**
   * Return key for reference to cache.
   */
  public synchronized static String getHashCode(BaseService service, IData input, IData[] inputSigHolder)
  {
    // The key is the sum of calculateHashCode over every matched input value, so it does not
    // depend on the order in which the fields are visited.
    long h = 0;

    Hashtable<String, Integer> sigTable = null;
    NSSignature sig = service.getSignature();
    if (sig == null)
      return "1";

    // cache serviceSignatureTable for future invocations
    CacheStore cacheStore = null;
    ServiceCache sc = null;
    // The field-count table is cached on the ServiceCache, so later calls skip rebuilding it; if
    // the store fails, the error is logged and the table is rebuilt from the signature instead.
    try
    {
      cacheStore = ServerCache.getCacheStore();
      sc = cacheStore.getForRead(service.getNSName().toString());
      cacheStore.release();
    }
    catch (OStoreException e)
    {
      JournalLogger.logDebugPlus(3, 9998, 16, e);
      // it's OK to continue to execute without the cache
      if (cacheStore != null)
        cacheStore.release();
    }

    if (sc != null)
      sigTable = sc.getServiceInputModel();
    
    if (sigTable == null)
    {
      NSRecord record = sig.getInput();
      NSField[] fields = record.getFieldNodes();
      sigTable = createServiceSigTable(fields);
      if (sc != null)
        sc.setServiceInputModel(sigTable);
    } 

    IDataCursor cr = input.getCursor();

    IData svcIpData = IDataFactory.create();
    IDataCursor svcIpCr = svcIpData.getCursor();

    // For a name that appears twice in the signature, for example "item", cr.first finds the first
    // "item" and cr.next the second, and each value found is copied and hashed; names missing from
    // the input add nothing.
    Enumeration e = sigTable.keys();
    while (e.hasMoreElements())
    {
      String key = (String)e.nextElement();
      int count = sigTable.get(key).intValue();
      boolean foundKey = false;
      for (int i = 0; i < count; i++)
      {
        if (i == 0)
          foundKey = cr.first(key);
        else
          foundKey = cr.next(key);
        if (foundKey)
        {
          Object value = cr.getValue();
          svcIpCr.insertAfter(key, value);
          h += calculateHashCode(value);
        }
      }
    }

    inputSigHolder[0] = svcIpData;
    // The sum is returned as a decimal string.
    return String.valueOf(Math.abs(h) % Long.MAX_VALUE);
  }

  /**
   * Null counts as 1, arrays and IData add up the hashes of their elements, and other types use
   * hashCode. Because these are sums, ["a","b"] and ["b","a"] hash the same.
   */
  private static long calculateHashCode(Object o)
  {
    if (o == null)
      return 1L;

    long h = 0L;

    if (o instanceof Object[])
    {
      Object[] a = (Object[])o;
      for (int i = 0; i < a.length; i++)
        h += calculateHashCode(a[i]);
      return h;
    }
    else if (o instanceof IData)
    {
      IDataCursor cr = ((IData)o).getCursor();
      while(cr.next())
        h += calculateHashCode(cr.getValue());
     return h;
    }
    else if (o instanceof String)
    {
      String sVal = (String)o;
      int i = 0, len = sVal.length();
      while (i < len) 
        h = (127*h + sVal.charAt(i++)) % 8388593;
      return h;
    }
    else // cases for other datatypes
    {
      return (long)(o.hashCode());
    }
  }

  /**
   * Counts how many times each field name occurs: fields a, b, a give {a=2, b=1}, which
   * getHashCode uses as the number of values to read per name.
   */
  public static Hashtable<String, Integer> createServiceSigTable(NSField[] svcIpSig)
  {
    int fieldCount = svcIpSig.length;
    Hashtable<String, Integer> fieldHash = new Hashtable<String, Integer>(fieldCount);
    for (int i=0; i < fieldCount; i++)
    {
      String name = svcIpSig[i].getName();
      Integer count = fieldHash.get(name);
      fieldHash.put(name, count==null? 1 : count.intValue() + 1);
    }
    return fieldHash;
  }
   
  public static boolean isInitialized()
  {
    return ServerCache.isInitialized();
  }

  /**
   * Thread for processing cache sweeps.
   */
  public void run()
  {
    // initialize stores
    ServerCache.init();
    synchronized (this)
    {
      // Releases init, which is waiting on this instance, only after ServerCache.init has
      // finished.
      notify();
    }

    while (!cancelled)
    {
      // sweep, then sleep for the rest of the flush interval
      try
      {
        long delta = 0;
        if (doSweep && running)
        {
          long start = System.currentTimeMillis();
          ServerCache.sweep();
          
          long time = System.currentTimeMillis();
          long interval = time - lastGC;
          // GC is checked only after a sweep, so it runs at the first sweep after gcInterval has
          // passed.
          if (interval > gcInterval)
          {
            lastGC = time;
            ServerCache.gc();
            JournalLogger.logDebugPlus(3,
                                   9999,
                                   16,
                                   "Persistent GC ms=" + interval);            
          }

          delta = System.currentTimeMillis() - start;
        }
        // Time spent sweeping is taken off the sleep, keeping cycles about flushInterval apart:
        // with a 60000 ms interval and a 1500 ms sweep, the thread sleeps 58500 ms. A sweep that
        // runs longer than the interval is followed by no sleep at all.
        long sleepTime = flushInterval - delta;
        if (sleepTime > 0)
          Thread.sleep(sleepTime);
      }
      catch (InterruptedException e)
      {
        // ignore if we're not cancelled
      }
    }
  }
}
