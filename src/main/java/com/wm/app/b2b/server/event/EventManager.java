/*
 * Keeps one event queue per event class, keyed both by class name and by Class, plus display-name
 * aliases that resolve to class names, and persists this state to a binary file in the server
 * config directory. init loads that file, rebuilds every known queue as async or synchronous from
 * server properties while carrying over the loaded subscribers, saves the result, and then creates
 * the worker thread pool. sendEvent routes an event to every queue whose registered class it is
 * assignable to. Subscriber IDs come from a shared counter guarded by countlock and are renumbered
 * before each save.
 */
package com.wm.app.b2b.server.event;

import com.wm.app.b2b.server.Server;
import com.wm.control.ControlException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Config;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.event.Event;
import com.wm.util.event.EventQueue;
import com.wm.util.event.EventSubscriber;
import com.wm.util.pool.ThreadPool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 Manages the queues of events within the server.
 @see com.wm.app.b2b.server.event.AsyncEventQueue
 @see com.wm.app.b2b.server.event.BaseEvent
**/
public class EventManager {
  /**
   * Defaults used by setupThreadPool when the min or max property is absent or not an integer.
   */
  public static final int MIN_THREADS_DEF = 2;
  public static final int MAX_THREADS_DEF = 5;

  static final String MIN_THREADS_PROP = "watt.server.eventMgr.minThreads";
  static final String MAX_THREADS_PROP = "watt.server.eventMgr.maxThreads";
  static final String AUDIT_ASYNC_PROP = "watt.server.event.audit.async";
  static final String EXCEPTION_ASYNC_PROP = "watt.server.event.exception.async";
  static final String TX_ASYNC_PROP = "watt.server.event.tx.async";
  static final String GD_ASYNC_PROP = "watt.server.event.gd.async";
  static final String STAT_ASYNC_PROP = "watt.server.event.stat.async";
  static final String SESSION_ASYNC_PROP = "watt.server.event.session.async";
  static final String REPLICATION_ASYNC_PROP = "watt.server.event.replication.async";
  static final String LISTENER_ASYNC_PROP = "watt.server.event.replication.async";
  static final String ALARM_ASYNC_PROP = "watt.server.event.replication.async";
  static final String JMS_CSQ_ERROR_ASYNC_PROP = "watt.server.event.jmsDeliveryError.async";
  static final String JMS_RETRIEVAL_ERROR_ASYNC_PROP = "watt.server.event.jmsRetrievalError.async";
  static final String SECURITY_ASYNC_PROP = "watt.server.event.security.async";

  /**
   * Only assigned by setupThreadPool at the end of init, so the pool control methods below require
   * init to have run first.
   */
  static EMThreadPool threadPool;

  /**
   * Maps event class name to its EventQueue; this table, aliases and count are what gets saved and
   * restored.
   */
  private static Hashtable queues = new Hashtable();
  /**
   * Maps event Class to the same queue objects as queues; it is rebuilt from class names on load
   * and is what sendEvent walks.
   */
  private static Hashtable queuesbyclass = new Hashtable();
  private static Hashtable aliases = new Hashtable();
  private static int count = 0;
  private static Object countlock = new Object();
  private static boolean initialized = false;

  private static final String EVENTCONFIG_FILE = "eventcfg.bin";

  /**
   * When the file is absent nothing changes and the built-in tables stay in use; any read or
   * decode failure is logged and also leaves the tables as they were.
   */
  public static void loadCfg() {
    try {
      File f = new File(Server.getConfDir(), EVENTCONFIG_FILE);
      if(f.exists())  {
        IDataBinCoder coder = new IDataBinCoder();
        FileInputStream fis = new FileInputStream(f);
        IData config = coder.decode(new BufferedInputStream(fis));
        fis.close();
        setConfiguration(config);
        initialized=true;
      }
    }
    catch(Exception e) {
      Server.logError(e);
    }
  }

  public static void init() {
    // Loading first lets each updateQueue call below carry over subscribers saved from an earlier
    // run.
    loadCfg();

    // Create event queues
    boolean useAsync = true;

    // The queue is async only when the lookup yields the text "true", ignoring case; any other
    // value selects a synchronous BaseEventQueue.
    useAsync = Boolean.valueOf(Config.getProperty("true", AUDIT_ASYNC_PROP));
    updateQueue(useAsync, new AuditEvent(), "Audit Event", null);
    updateQueue(useAsync, new AuditErrorEvent(), "Audit Error Event", null);

    useAsync = Boolean.valueOf(Config.getProperty("true", EXCEPTION_ASYNC_PROP));
    updateQueue(useAsync, new ExceptionEvent(), "Exception Event", null);
    updateQueue(useAsync, new ErrorEvent(), "Error Event", null);
    updateQueue(useAsync, new JournalEvent(), "Journal Event", null);

    useAsync = Boolean.valueOf(Config.getProperty("true", REPLICATION_ASYNC_PROP));
    updateQueue(useAsync, new ReplicationEvent(), "Replication Event", null);

    useAsync = Boolean.valueOf(Config.getProperty("true", STAT_ASYNC_PROP));

    // Have to set a default handler for stat events
    updateQueue(useAsync, new StatEvent(), "Stat Event",
                new BaseSubscriber("*", "pub.event.stats:logToFile",
                                   "Default Stat Event Handler", true));

    // Always async and given no alias, so this queue can only be looked up by its class name and
    // is not listed by getEventTypes.
    updateQueue(true, new ShutDownEvent(0));

    // get the session event async property
    useAsync = Boolean.valueOf(Config.getProperty("true", SESSION_ASYNC_PROP));
    updateQueue(useAsync, new SessionStartEvent(), "Session Start Event", null);

    // get the session event async property
    useAsync = Boolean.valueOf(Config.getProperty("true", SESSION_ASYNC_PROP));
    updateQueue(useAsync, new SessionEndEvent(), "Session End Event", null);

    // get the session event async property
    useAsync = Boolean.valueOf(Config.getProperty("true", SESSION_ASYNC_PROP));
    updateQueue(useAsync, new SessionExpireEvent(), "Session Expire Event", null);

    // get replication async property
    useAsync = Boolean.valueOf(Config.getProperty("true", REPLICATION_ASYNC_PROP));
    updateQueue(useAsync, new AlarmEvent(), "Alarm Event", null);

    // get tx async property
    useAsync = Boolean.valueOf(Config.getProperty("true", TX_ASYNC_PROP));
    updateQueue(useAsync, new TxStartEvent(), "Tx Start Event", null);

    // get tx async property
    useAsync = Boolean.valueOf(Config.getProperty("true", TX_ASYNC_PROP));
    updateQueue(useAsync, new TxEndEvent(), "Tx End Event", null);

    // get GD async property
    useAsync = Boolean.valueOf(Config.getProperty("true", GD_ASYNC_PROP));
    updateQueue(useAsync, new GDStartEvent(), "GD Start Event", null);

    // get GD async property
    useAsync = Boolean.valueOf(Config.getProperty("true", GD_ASYNC_PROP));
    updateQueue(useAsync, new GDEndEvent(), "GD End Event", null);

    // get replication async property
    useAsync = Boolean.valueOf(Config.getProperty("true", REPLICATION_ASYNC_PROP));
    updateQueue(useAsync, new PortStatusEvent(), "Port Status Event", null);

    useAsync = Boolean.valueOf(Config.getProperty("true", JMS_CSQ_ERROR_ASYNC_PROP));
    updateQueue(useAsync, new JMSDeliveryFailureEvent(), "JMS Delivery Failure Event", null);

    useAsync = Boolean.valueOf(Config.getProperty("true", JMS_RETRIEVAL_ERROR_ASYNC_PROP));
    updateQueue(useAsync, new JMSRetrievalFailureEvent(), "JMS Retrieval Failure Event", null);
    
    useAsync = Boolean.valueOf(Config.getProperty("true", SECURITY_ASYNC_PROP));
    updateQueue(useAsync, new SecurityEvent(), "Security Event", null);
    
    initialized=true;
    // Saves the rebuilt configuration right away; at this point threadPool is normally still null,
    // so no pool is released.
    shutdown(); // perform a save
    setupThreadPool();
  }

  /**
   * Replaces any existing queue for the sample's class with a new one of the requested kind.
   * Subscribers of the old queue are moved over in enumeration order, so their IDs are kept; the
   * default subscriber is added only when no queue existed before, which means a loaded
   * configuration keeps its own stat handlers instead.
   */
  static void updateQueue(boolean processAsync, Event sample, String aliasName,
                          EventSubscriber defaultSub) {
    if (sample == null)
      return;

    EventQueue orig = getEventQueue(sample.getClassName());

    EventQueue newQueue = null;

    if (processAsync)
      newQueue =  new AsyncEventQueue();
    else
      newQueue =  new BaseEventQueue();

    if (aliasName != null)
      addEventTypeAlias(aliasName, sample);

    if (orig != null) {
      Enumeration e = orig.getSubscribers();
      while (e.hasMoreElements()) {
        Object temp = e.nextElement();
        if (temp instanceof EventSubscriber) {
          EventSubscriber es = (EventSubscriber)temp;
          newQueue.subscribe(es);
        }
      }
    }
    else if (defaultSub != null)
      newQueue.subscribe(defaultSub);

    // addQueue refuses to overwrite an existing entry, so the old one must be removed first; the
    // queuesbyclass entry is simply overwritten by addQueue.
    if (queues.containsKey(sample.getClassName()))
      queues.remove(sample.getClassName());
    addQueue(newQueue, sample);
  }

  /**
   * Same rebuild as the four-argument form but without an alias or default subscriber, and it
   * casts every subscriber without a type check.
   */
  static void updateQueue(boolean processAsync, Event event) {
    if (event == null)
      return;

    EventQueue orig = getEventQueue(event.getClassName());

    EventQueue newQueue = null;

    if (processAsync)
      newQueue =  new AsyncEventQueue();
    else
      newQueue =  new BaseEventQueue();

    if (orig != null) {
      Enumeration e = orig.getSubscribers();
      while (e.hasMoreElements()) {
        EventSubscriber es = (EventSubscriber)e.nextElement();
        newQueue.subscribe(es);
      }
    }

    if (queues.containsKey(event.getClassName())) {
      queues.remove(event.getClassName());
    }
    addQueue(newQueue, event);
  }

  static void setupThreadPool() {
    // Create the thread pool
    String s = Config.getProperty(MIN_THREADS_PROP);
    // A missing property becomes an empty string, which fails to parse and falls back to the
    // default.
    s = s==null ? "" : s.trim();
    int min;

    try { min = Integer.parseInt(s);}
    catch (Exception e) {min = MIN_THREADS_DEF; };

    s = Config.getProperty(MAX_THREADS_PROP);
    s = s==null ? "" : s.trim();
    int max;

    try { max = Integer.parseInt(s);}
    catch (Exception e) {max = MAX_THREADS_DEF; }

    // make sure we are sane here
    if (min < 1)
      min = 1;

    // Example: min 8 with max left at the default 5 gives a pool of 8 to 9 threads; min 0 or
    // negative is first raised to 1.
    if (min > max)
      max = min + 1;

    threadPool = new EMThreadPool(min, max);
  }

  /**
   * Also used by init as a plain save. Write failures are ignored, and the pool is released
   * afterwards whether or not the save worked.
   */
  public static void shutdown() {
    // Renumbering before the save makes the persisted IDs run from 0 with no gaps.
    renumberSubscribers();
    try {
      File f = new File(Server.getConfDir(), EVENTCONFIG_FILE);
      IDataBinCoder coder = new IDataBinCoder();
      FileOutputStream fos = new FileOutputStream(f);
      coder.encode(new BufferedOutputStream(fos),getConfiguration());
      fos.close();
    }
    catch(Exception e) {
      // never mind if we can't write the preferences
    }

    if (threadPool != null)
      threadPool.releaseAll();
  }

  public static ThreadPool getEventThreadPool() { return threadPool;}

  /**
   * Gives every subscriber across all queues a new ID from 0 to n-1 in Hashtable enumeration order
   * and leaves count at n, so IDs held by callers for unsubscribe or enableSubscriber may no
   * longer match afterwards.
   */
  private static void renumberSubscribers() {
    synchronized(countlock) {
      count=0;
      Enumeration e = queues.elements();
      while (e.hasMoreElements()) {
        EventQueue eq = (EventQueue)e.nextElement();
        Enumeration f = eq.getSubscribers();
        while (f.hasMoreElements()) {
          EventSubscriber es = (EventSubscriber)f.nextElement();
          es.setID(count);
          count++;
        }
      }
    }
  }

  // get configuration information so a snapshot can be saved for persistence
  private static IData getConfiguration() {
    // Stores the live tables themselves rather than copies, together with the current counter
    // value.
    IData idata=IDataFactory.create();
    IDataCursor idc=idata.getCursor();
    idc.last( );
    idc.insertAfter("aliases",aliases);
    idc.insertAfter("queues",queues);
    idc.insertAfter("count", new Integer(count));
    idc.destroy();
    return idata;
  }

  @SuppressWarnings("unchecked")
  private static void setConfiguration(IData idata) {
    // A missing "count" entry restarts IDs at 0; the loaded tables replace the current ones
    // outright.
    IDataCursor idhc = idata.getCursor();
    if(idhc.first("aliases"))
      aliases=(Hashtable)idhc.getValue();
    else
      aliases=null;

    if(idhc.first("queues")) {
      queues=(Hashtable)idhc.getValue();
    }
    else queues=null;

    synchronized(countlock) {
      if(idhc.first("count")) {
        count = ((Integer)idhc.getValue()).intValue();
      }
      else count=0;
    }
    // Map each loadable event class to its queue; unknown event types are skipped.
    Enumeration e = queues.keys();
    while(e.hasMoreElements()) {
      try {
        String eventtype=(String)e.nextElement();
        Class eventclass=Class.forName(eventtype);
        queuesbyclass.put( eventclass , (EventQueue)queues.get(eventtype) );
      }
      catch(Exception e1) {
      }
    }
  }

  /**
   * Direct class-name keys win over aliases; for example "Stat Event" is not a queue key, so it is
   * resolved through aliases to the StatEvent class name. Unknown names yield null.
   */
  private static EventQueue getEventQueue(String eventtype) {
    if(!queues.containsKey(eventtype) && aliases.containsKey(eventtype)) {
      eventtype=(String)aliases.get(eventtype);
    }
    return (EventQueue)queues.get(eventtype);
  }


  /**
   * Unknown event types report false rather than failing.
   */
  public static boolean hasSubscribers(String eventtype) {
    boolean hasSubs=false;
    EventQueue eq=getEventQueue(eventtype);
    if(eq!=null) {
      hasSubs =eq.getSubscriberCount()>0;
    }
    return hasSubs;
  }

  /**
   * Only the ID assignment is under countlock; the ID is set before the subscriber is handed to
   * the queue. Returns false and leaves the subscriber untouched when the type is unknown.
   */
  public static boolean subscribe(String eventtype, EventSubscriber eventsub) {
    EventQueue eq=getEventQueue(eventtype);
    if(eq!=null) {
      synchronized(countlock) {
        eventsub.setID(count);
        count++;
      }
      eq.subscribe(eventsub);
      return true;
    }
    return false;
  }

  /**
   * Returns true whenever the queue exists, whether or not a subscriber with that ID was present.
   */
  public static boolean unsubscribe(String eventtype, int subID) {
    EventQueue eq=getEventQueue(eventtype);
      if(eq!=null) {
      eq.unsubscribe(subID);
      return true;
    }
    return false;
  }


  public static void enableSubscriber(String eventtype,
                                      int subID, boolean enable) {
    EventQueue eq = getEventQueue(eventtype);
    if (eq != null)
      eq.enableSubscriber(subID, enable);
  }

  /**
   * A later alias with the same name replaces the earlier mapping.
   */
  public static void addEventTypeAlias(String eventalias, Event sample) {
    aliases.put(eventalias, sample.getClassName());
  }


  /**
   * Only aliased types are listed, so queues registered without an alias are not included.
   */
  public static Enumeration getEventTypes() {
    return aliases.keys();
  }


  /**
   * Uses isAssignableFrom, so an event is delivered to the queue for its own class and also to any
   * queue registered for one of its superclasses or interfaces, once per matching queue.
   */
  public static void sendEvent(Event event) {

    Class thisclass=event.getClass();
    Enumeration e=queuesbyclass.keys();
    while (e.hasMoreElements()) {
      Class eventclass=(Class)e.nextElement();

      if(eventclass.isAssignableFrom(thisclass)) {
        EventQueue eq=(EventQueue)queuesbyclass.get( eventclass);
        if(eq!=null) {
          eq.sendEvent(event);
        }
      }
    }
  }

  /**
   * The first queue registered for a class name is kept; callers wanting a replacement must remove
   * the name from queues first, as updateQueue does.
   */
  public static void addQueue(EventQueue eq, Event sample) {
    if(queues.containsKey(sample.getClassName())) {
      // you tried to override an existing Queue
      return;
    }
    else {
      queues.put(sample.getClassName(),eq);
      queuesbyclass.put(sample.getClass(),eq);

    }
  }


  /**
   * Returns null, not an empty enumeration, when the type is unknown.
   */
  public static Enumeration getSubscribers(String eventtype) {
    EventQueue eq = getEventQueue(eventtype);
    if(eq != null)
      return eq.getSubscribers();
    else return null;
  }


  /**
   * This and the following control methods pass straight to the event thread pool.
   */
  public static void stepUp(int units) throws ControlException {
    threadPool.stepUp(units);
  }

  public static void stepDown(int units) throws ControlException {
    threadPool.stepDown(units);
  }

  public static void stepUp() throws ControlException {
    threadPool.stepUp();
  }

  public static void stepDown() throws ControlException {
    threadPool.stepDown();
  }

  public static void suspend() throws ControlException {
    threadPool.suspend();
  }

  public static void resume() throws ControlException {
    threadPool.resume();
  }

  public static int getPriority() throws ControlException {
    return threadPool.getPriority();
  }

  public static String getIdentity() throws ControlException {
    return threadPool.getIdentity();
  }

  public static void reset() throws ControlException {
    threadPool.reset();
  }

}
