/*
 * Receives log events from a journal log consumer, filters them, and republishes them as
 * JournalEvent objects through EventManager on a separate thread. The constructor creates the
 * consumer, loads a JournalLogFilter into it, starts LogThread and then registers a listener whose
 * calls parse major and minor codes, check the filter, wrap the event in a BasicLogEntry and
 * enqueue it. LogThread waits for server startup, then dequeues entries into handleEntry1. destroy
 * stops the thread once the queue drains and detaches the listener.
 */
package com.wm.app.b2b.server.mon.event;

import com.webmethods.sc.logging.log4j.GlobalizedEvent;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.JournalEvent;
import com.wm.app.b2b.server.mon.filter.JournalLogFilter;
import com.wm.app.log.JournalLogConsumer;
import com.wm.app.log.JournalLogEntry;
import com.wm.app.log.JournalLogHandler;
import com.wm.app.log.JournalLogManager;
import com.wm.app.log.impl.basic.BasicLogEntry;
import com.wm.app.log.impl.sc.LevelTranslator;
import com.wm.app.log.impl.sc.SCLogConsumer;
import com.wm.app.log.impl.sc.SCLogListener;
import com.wm.util.JournalLogger;
import com.wm.util.sync.SimpleQueue;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.log4j.Level;

public class ServerErrorLogHandler
  implements JournalLogHandler
{
  JournalLogManager _logMan;
  JournalLogConsumer _logCon;
  /**
   * Set when the first delivery failure is reported to the consumer and cleared by the next
   * success, so a run of failures is reported once.
   */
  boolean _notifySent = false;
  ServerClassLoader _loader = null;
  SimpleQueue _queue;
  LogThread _logThread;
  int _destroyState = 0;
  boolean _dbg = false;
  /**
   * Once set, handleEntry1 drops every later entry; it is read and written only on the log thread.
   */
  boolean _isServerShuttingDown = false;
  /**
   * Loaded in setProductFilter; holds the level and product filter checked for each entry and
   * persisted by saveFilterLevel.
   */
  JournalLogFilter _jlf;

  public ServerErrorLogHandler(JournalLogManager logMan)
  {
    this._logMan = logMan;
    this._logCon = this._logMan.createConsumer();
    setProductFilter();
    if (this._dbg)
      System.out.println("Default ServerErrorLogHandler filter: " + this._logCon.getFilterProductIds());
    this._queue = new SimpleQueue();
    this._queue.setMax(16384);
    this._logThread = new LogThread();
    // The queue and thread exist before the listener is set below, because the first listener call
    // enqueues at once.
    this._logThread.start();
    ((SCLogConsumer)this._logCon).setListener(new SCLogListener()
    {
      public void processEntry(GlobalizedEvent inEvent, Level inLevel, String inLogger)
      {
        ServerErrorLogHandler.this.handleEntry(inEvent, inLevel);
      }
    });
  }

  void setProductFilter()
  {
    this._jlf = JournalLogFilter.create();
    this._logCon.setFilterLevel(this._jlf.getLevel());
    String[] productIds = this._jlf.getProductIds();
    for (int i = 0; i < productIds.length; ++i)
      this._logCon.addFilterProductId(productIds[i], this._jlf.getMajorCodes(productIds[i]));
  }

  public void clearFilterProductIds()
  {
    Hashtable productIds = getFilterProductIds();
    Enumeration en = productIds.keys();
    while (en.hasMoreElements())
    {
      String productId = (String)en.nextElement();
      removeFilterProductId(productId);
    }
  }

  @Override
  public void setFilterLevel(int level)
  {
    // Levels of 10 or more are ignored without error.
    if (level < 10)
    {
      this._logCon.setFilterLevel(level);
      this._jlf.setLevel(level);
    }
  }

  public void saveFilterLevel()
    throws Exception
  {
    this._jlf.save();
  }

  public void addFilterProductId(String prodId)
  {
    this._logCon.addFilterProductId(prodId);
  }

  /**
   * Changes only the consumer's filter; unlike removeFilterProductId, _jlf is left as it was.
   */
  public void addFilterProductId(String prodId, int[] majors)
  {
    this._logCon.addFilterProductId(prodId, majors);
  }

  public void removeFilterProductId(String prodId)
  {
    this._logCon.removeFilterProductId(prodId);
    this._jlf.remove(prodId);
  }

  @Override
  public int getFilterLevel()
  {
    return this._logCon.getFilterLevel();
  }

  public Hashtable getFilterProductIds()
  {
    return this._logCon.getFilterProductIds();
  }

  @Override
  public void destroy()
  {
    // Stopping the thread first lets it drain queued entries; this blocks until the thread reports
    // it is done or has ended.
    if (this._logThread != null)
      this._logThread.shutdown();
    if (this._logCon != null)
      this._logCon.setListener(null);
  }

  private void handleEntry(GlobalizedEvent inEvent, Level inLevel)
  {
    if (inEvent == null)
      return;
    // The message key is either "major.minor" or just "minor" with the major code in the subcomponent id
    StringTokenizer st = new StringTokenizer(inEvent.getMessageKey(), ".");
    int major = 0;
    int minor = 0;
    boolean lookupByMajor = false;
    // For key "12.34" this gives major 12 and minor 34 with lookupByMajor true; for "34" the major
    // comes from the subcomponent ID; any other token count leaves both codes at 0. A non-numeric
    // part throws NumberFormatException out of this method.
    if (st.countTokens() == 2)
    {
      major = Integer.parseInt(st.nextToken());
      minor = Integer.parseInt(st.nextToken());
      lookupByMajor = true;
    }
    else if (st.countTokens() == 1)
    {
      major = Integer.parseInt(inEvent.getSubcomponentId());
      minor = Integer.parseInt(st.nextToken());
    }
    String prodId = inEvent.getComponentId();
    int level = LevelTranslator.findISLevelCode(inLevel);
    if (!(this._jlf.hasAccess(prodId, major, minor, level)))
    {
      if (this._dbg)
        System.out.println("JournalLogEntry was filtered out (prodId=" + prodId + ") (majorCode=" + major + ") (minorCode=" + minor + ")");
      return;
    }
    JournalLogEntry entry = new BasicLogEntry(inEvent.getBundleBaseName(), prodId, major, minor, level, inEvent.getMessage(), inEvent.getMsgSubstitutions(), lookupByMajor);
    handleEntry(entry);
  }

  /**
   * Synchronized so listener calls enqueue one at a time; nulls are skipped because a null in the
   * queue is the log thread's wake-up marker.
   */
  private synchronized void handleEntry(JournalLogEntry entry)
  {
    if (entry != null)
      this._queue.enq(entry);
  }

  private void handleEntry1(JournalLogEntry entry)
  {
    try
    {
      if (this._isServerShuttingDown)
      {
        if (this._dbg)
          System.out.println("Dropping entry " + entry.getMessage(null, null, null) + " because server is shutting down.");
        return;
      }
      // Entry 14.5 during server shutdown: drop all later entries
      if ((entry.getMajor() == 14) && (entry.getMinor() == 5) && (Server.isShuttingDown()))
        this._isServerShuttingDown = true;
      // The class loader is fetched again when none is cached or the cached one is defunct; it is
      // used only to format the debug message.
      if ((this._loader == null) || (this._loader.isDefunct()))
        this._loader = ServerClassLoader.getCurrent();
      if (this._dbg)
      {
        String msg = entry.getMessage(this._loader, JournalLogger.getDateFormat());
        System.out.println("ServerErrorLogHandler.handleEntry1: " + msg);
      }
      // No event is built when nothing subscribes to JournalEvent.
      if (EventManager.hasSubscribers("com.wm.app.b2b.server.event.JournalEvent"))
      {
        JournalEvent event = new JournalEvent(entry);
        EventManager.sendEvent(event);
      }
      this._notifySent = false;
    }
    catch (Exception e)
    {
      if (!(this._notifySent))
      {
        this._notifySent = true;
        this._logCon.failureNotify(e);
      }
    }
  }

  private class LogThread extends Thread
  {
    volatile int _shutdownState = 0;

    LogThread()
    {
      setName("ISM Log Thread");
    }

    @Override
    public void run()
    {
      // Entries queue up until the server has started, and are delivered after that (or at
      // destroy, when the server never started).
      Server.waitForStartup();
      Thread.currentThread().setPriority(1);
      while (true)
      {
        // Exits only when shutdown was requested and the queue is empty, so entries queued before
        // shutdown are still delivered; state 2 releases the spin in shutdown.
        if ((this._shutdownState == 1) && (ServerErrorLogHandler.this._queue.isEmpty()))
        {
          this._shutdownState = 2;
          return;
        }
        // A null entry, such as the one shutdown enqueues, is skipped and the exit check runs
        // again.
        JournalLogEntry entry = (JournalLogEntry)ServerErrorLogHandler.this._queue.deq();
        if (ServerErrorLogHandler.this._dbg)
          System.out.println("ServerErrorLogHandler.LogThread: deq=" + entry);
        if (entry == null)
          continue;
        ServerErrorLogHandler.this.handleEntry1(entry);
      }
    }

    public void shutdown()
    {
      // Setting state 1 before enqueueing the null marker means the woken thread sees the request
      // on its next check.
      this._shutdownState = 1;
      // Wake the thread blocked in deq()
      ServerErrorLogHandler.this._queue.enq(null);
      // A server that has not started never wakes the thread from Server.waitForStartup()
      if (!Server.isRunning())
        interrupt();
      // This spins until run() sets the state to 2, or the thread has ended.
      while ((this._shutdownState == 1) && isAlive())
        Thread.yield();
    }
  }
}
