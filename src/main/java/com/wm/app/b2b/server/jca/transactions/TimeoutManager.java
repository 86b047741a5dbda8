package com.wm.app.b2b.server.jca.transactions;

import java.util.Enumeration;
import java.util.Vector;

/**
 *  A general delayed events mechanism.
 */

/* Synchronization
 * Single thread running
 * add and remove, on Vector, are sufficiently synchronized
 */
public class TimeoutManager implements Runnable
{
  // Singleton
  /** Method used to allocate a new or fetch an existing object of this
   * class.
   * @param pollInterval A parameter used at object initialization
   * 	   time only and ignored otherwise.
   * @return A valid TimeoutManager object
   */
  public static TimeoutManager getInstance(long pollInterval)
  {
    // Only the first call's pollInterval is used; later values are ignored.
    synchronized (tomLock)
    {
      if (tom == null)
      {
        tom = new TimeoutManager(pollInterval);
        thread = new Thread (tom);
        thread.setName(NAME);
        // Daemon thread, so it does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
      }
      return tom;
    }
  }

  //Singleton
  private static TimeoutManager tom = null;

  private static Object tomLock = new Object();

  public static final String NAME = "SCC TX Timeout Manager";
  public static final long DEFAULT_POLL_INTERVAL = 2000;

  public static final long DEFAULT_TIMEOUT = -1;


  //The polling interval in ms.
  private long pollInterval = -1;

  protected TimeoutManager(long pollInterval)
  {
    this.pollInterval = pollInterval;
  }


  private boolean cancelled = false;
  private static Thread thread = null;

  private Vector set = new Vector();


  /**
   *  Adds the Timeout to the list of Timeouts to be
   *  monitored. If it expires before remove is called
   *  then timeout will be called.
   *  @param to The Timeout object in question
   */
  public void add(Timeout to)
  {
    set.add(to);
  }

  /**
   *  Remove a timeout object before the timeout Period is reached.
   *  @param to The Timeout object to remove
   */
  public void remove(Timeout to)
  {
    set.remove(to);
  }

  /**
   *  Halts the Timeout monitoring.  Once cancelled it is irreversable.
   */
  public void cancel()
  {
    cancelled = true;
    // Interrupting wakes the thread from its sleep so it notices the cancel flag without waiting a
    // full interval.
    thread.interrupt();
  }

  /**
   * Runnable interface.
   */
  public void run()
  {
    while(cancelled == false)
    {
      try
      {
        // Expiry is only checked once per interval, so a timeout can fire up to pollInterval late;
        // e.g. with 2000 ms, up to 2 s.
        Thread.sleep(pollInterval);
        // Vector's enumeration is not fail-fast, so removing items during the scan does not throw,
        // but an element can be skipped.
        Enumeration elements = set.elements();
        while(elements.hasMoreElements())
        {
          Timeout t = (Timeout)elements.nextElement();
          try
          {
            if(t.isExpired())
            {
              t.timeout();
              // Removed after timeout() runs, so each expired object fires once; if timeout()
              // throws, it stays registered and is checked again on the next poll.
              set.remove(t);
            }
          }
          catch(Throwable e)
          {
            // continue with the remaining timeouts
          }
        }
      }
      catch(Throwable e)
      {
        // keep polling until cancelled
      }
    }
  }
}
