package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.dispatcher.InboundBrokerDocStrategy;
import com.wm.app.b2b.server.dispatcher.SimpleQueue;
import com.wm.app.b2b.server.dispatcher.exceptions.OutOfStorageException;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerInputControl;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.TSException;
import com.wm.control.ControlException;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class ControlledDeliverToTriggers {
  static final boolean debug = false;

  //internal delay interval key
  private static final long DEFAULT_DELAY_INCREMENT_INTERVAL = 2000;
  public static final String WATT_KEY_DELAY_INCREMENT_INTERVAL = "watt.server.control.controlledDeliverToTriggers.delayIncrementInterval";
  private static long DELAY_INCREMENT_INTERVAL;

  //internal list of delays
  public static final String WATT_KEY_DELAYS =  "watt.server.control.controlledDeliverToTriggers.delays";
  private static final String DEFAULT_DELAYS = "500,2000,3000,3500,4000,4500,5000";
  private static long[] DELAYS;

  //PCTMAX percentage key
  public static final String WATT_KEY_PCT_MAX_THRESHOLD = "watt.server.control.controlledDeliverToTriggers.pctMaxThreshold";

  //if PCTMAX is reached - go into ticked out delay mode
  public static final int DEFAULT_PCT_MAX_THRESHOLD = 90;
  public static int PCTMAX;

  // Should we reject publish attempts to a trigger that's over maximum ?
  private static final String REJECT_LOCAL_OOS_PROPERTY_NAME = "watt.server.publish.local.rejectOOS";
  private static final boolean REJECT_LOCAL_OOS_DEFAULT = false;
  public static boolean REJECT_LOCAL_OOS;

  static {
    try {
      String value = null;
      final String defaultPctMax = String.valueOf( DEFAULT_PCT_MAX_THRESHOLD);
      value = Config.getProperty( defaultPctMax, WATT_KEY_PCT_MAX_THRESHOLD);
      PCTMAX = Integer.parseInt(value);

      String defaultDelayInc = String.valueOf( DEFAULT_DELAY_INCREMENT_INTERVAL);
      value = Config.getProperty( defaultDelayInc, WATT_KEY_DELAY_INCREMENT_INTERVAL);
      // The value goes through int parsing, so it is limited to the int range although the field
      // is a long. A zero makes the division in sleep throw, and that is swallowed, so no delay
      // happens.
      DELAY_INCREMENT_INTERVAL = Integer.parseInt( value );

      String defaultDelays = DEFAULT_DELAYS;
      value = Config.getProperty( defaultDelays, WATT_KEY_DELAYS);
      // Empty tokens are skipped, so an empty value yields a zero-length array, and later indexing
      // delays[-1] fails inside sleep, whose catch hides it, so no delay happens.
      StringTokenizer tokenizer = new StringTokenizer( value, ",");
      Vector<String> elements = new Vector<String>();
      while (tokenizer.hasMoreElements()) {
        elements.add( (String) tokenizer.nextElement());
      }
      DELAYS = new long[elements.size()];
      for (int i = 0; i < elements.size(); i++) {
        String element = elements.elementAt( i);
        DELAYS[ i] = Long.parseLong( element);
      }

      REJECT_LOCAL_OOS = Config.getBooleanProperty (REJECT_LOCAL_OOS_DEFAULT, REJECT_LOCAL_OOS_PROPERTY_NAME);

    } catch (Exception e) { // most likely NumberFormatException during parsing
      PCTMAX = DEFAULT_PCT_MAX_THRESHOLD;
      DELAY_INCREMENT_INTERVAL = DEFAULT_DELAY_INCREMENT_INTERVAL;
      // These values must stay in step with DEFAULT_DELAYS.
      long[] tempDELAYS = { 500, 2000, 3000, 3500, 4000, 4500, 5000};
      DELAYS = tempDELAYS;
      REJECT_LOCAL_OOS = false;
    }
  }

  private final Sleeper sleeper;

  private ControlledDeliverToTriggers() {
    sleeper = new Sleeper( DELAY_INCREMENT_INTERVAL, DELAYS);
  }

  public static ControlledDeliverToTriggers getInstance() {
    return current;
  }


  // ---------------------------------------------------------
  // public methods
  // ---------------------------------------------------------


  //used by components depositing messages to pause
  //for awhile if get close to max
  //
  // newMsgCount is not currently used

 /**
  * Check the health of a specific trigger and reject local publish attempts if the trigger
  * is OOS.
  *
  * @param trigger the specific trigger to check for OOS
  * @param newMsgCount the number of documents to publish
  * @exception ControlException if the configured delay tells the publisher to back off
  * @exception PersistenceException if trigger is OOS
  * @see PersistenceException
  * @see OutOfStorageException
  */
  public void prepareToDeliver( Trigger trigger, int newMsgCount) throws ControlException, PersistenceException {
    // get the trigger name

    try {
      InboundBrokerDocStrategy strategy = InboundBrokerDocStrategy.getInstance();
      String ticid = trigger.getNSName().getFullName();

      TriggerInputControl tic =   (TriggerInputControl) strategy.find( ticid);
      // A trigger with no registered input control is never delayed or rejected.
      if (tic == null) {
        return;
      }

      // Check if the trigger is OOS.
      if (REJECT_LOCAL_OOS) {
        // Use the max input queue element count specified by the user.
        int count = getTotalQueueCount(trigger);
        int max = tic.getMax();
        // The count covers the volatile and the persisted stores together.
        if (count >= max)
        {
          // To minimize the window, we wait some time to get a more accurate count.
          try
          {
            // Wait for some time, allowing for some reasonable number of docs to
            // be processed.
            Thread.sleep(250);
          }
          catch (java.lang.InterruptedException e)
          {
            // No problem. Oh well, we tried.
          }

          // The count is taken again after the wait so a queue that is only briefly full is not
          // rejected.
          count = getTotalQueueCount(trigger);
          if (count >= max)
          {
            // Log a debug message and throw an exception indicating the trigger is
            // OOS.
            JournalLogger.logDebug(9999, 98, "Rejecting document because trigger " + trigger.getNSName().getFullName() + " has exceeded its maximum capacity.");
            // Throw the exception (which is a subclass of PersistenceException).
            throw new OutOfStorageException();
          }
        }
      }

      int active = tic.getActive();

      // Backoff starts once active reaches PCTMAX percent of max; with max 1000 and the default 90
      // that is 900. The integer division rounds down, so a max of 5 gives a threshold of 4.
      if (active >= ((tic.getMax() * PCTMAX) / 100)) {
        this.sleeper.sleep( ticid);
      } else {
        this.sleeper.clear( ticid);
      }
    } catch(PersistenceException pe)
    {
        // This exception needs to be propogated up.  Otherwise component publishes to the most restricted triggers will continue.
        throw pe;

    } catch (ControlException e) {
      throw e;
    } catch (Exception e) {
      // fall out - don't sleep since an exception occurred - do nothing
    }
  }

  /**
   * Get total queue count.
   *
   * @param trigger
   * @return total queue size
   * @throws ServiceException if unable to sum trigger queue sizes
   */
  private int getTotalQueueCount(Trigger trigger) throws ServiceException {
    ProcessingState ps = trigger.getProcessingState();
    int persistedQueueCount;
    int volatileQueueCount;
    try {
      volatileQueueCount = getQueueCount(ps.getVolatileMessageStore());
      persistedQueueCount = getQueueCount(ps.getMessageStore());
    } catch (Exception ex) {
      throw new ServiceException(DispatchExceptionBundle.class, DispatchExceptionBundle.UNABLE_TO_GET_TRIGGER_STATUS_EX, "", new String[] {trigger.getNSName().getFullName(), ex.toString()});
    }
    return volatileQueueCount + persistedQueueCount;
  }

  /**
   * Get number of documents a queue.
   *
   * @param store the queue to interrogate. One of the following choices: IMessageStore, null, SimpleQueue
   * @return the number of documents in the specified queue
   * @exception TSException if unable to access persisted queue
   * @exception PersistenceException if unable to access persisted queue
   */
  private int getQueueCount(Object store) throws TSException, PersistenceException {
    // A null store counts as zero. Any store that is not an IMessageStore must be a SimpleQueue or
    // the cast fails.
    int count = 0;
    if (store != null) {
      if (store instanceof IMessageStore) {
        count = ((IMessageStore)store).getMsgStoreSize();
      } else {
        count = ((SimpleQueue)store).size();
      }
    }
    return count;
  }

  /**
   * This must be declared after the static block has set DELAYS and DELAY_INCREMENT_INTERVAL,
   * because static initializers run in text order and the constructor reads them.
   */
  private static final ControlledDeliverToTriggers current = new ControlledDeliverToTriggers();

  // ---------------------------------------------------------
  // static class Sleeper
  // ---------------------------------------------------------

  /**
   * The Sleeper class calculates what the delay time should be.
   */
  static class Sleeper {
    static final boolean debug = false;

    long delayIncrementInterval;
    long[] delays;
    /**
     * A Hashtable is used because publishers on different threads reach this shared map.
     */
    Hashtable<String, Long> hits = new Hashtable<>();

    Sleeper( long delayIncrementInterval, long[] delays) {
      this.delayIncrementInterval = delayIncrementInterval;
      this.delays = delays;
    }


    void sleep( String sleepKey) throws ControlException {
      long now;
      Long aLong;
      try {
        now = System.currentTimeMillis(); // get the current time

        // get the elapased time since first attempt to deliver a message

        aLong = hits.get( sleepKey);
        // The key keeps the time of the first hit and is removed only by clear, so the elapsed
        // time grows across calls until activity drops below the threshold.
        if (aLong != null) {
          aLong = now - aLong;
        }
        else {
          // The first hit always uses delays[0].
          aLong = 0l;
          hits.put( sleepKey, new Long( now)); // the first time, so set it
        }

        // calculate the position in the array (index)
        // based on the elapsed time
        // and the delay increment interval
        long lTemp = aLong / delayIncrementInterval;
        int index = (int) lTemp;

        // if we compute an index past the end of delays
        // we treat it just as if it were the last one

        if (index >= delays.length) {
          index = delays.length - 1;
        }

        // toss out the client if the selected delay is -1
        // basically if the array has -1 in it we are telling the client
        // not to publish
        if ( delays[index] == -1) {
          throw new ControlException();
        }

        // This blocks the publishing thread itself, which is how the publisher is slowed down.
        Thread.sleep( delays[index]);
      } catch (ControlException e) {
        throw e;
      } catch (Exception e) {
      // no-op
      }
    }


    /**
     * Removing the key restarts the delay sequence from delays[0] when the trigger is next busy.
     */
    void clear( String sleepKey) {
      hits.remove( sleepKey);
    }

  } // end of class Sleeper

} // end of class ControlledDeliverToTriggers
