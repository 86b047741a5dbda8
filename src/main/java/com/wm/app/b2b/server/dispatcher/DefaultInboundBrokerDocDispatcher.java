package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.control.BrokerSensor;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.EndpointUnavailableException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportInterruptedException;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IInboundDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalScheduler;
import com.wm.control.ControlException;
import com.wm.control.IControlStrategy;
import com.wm.util.JournalLogger;

import java.util.Enumeration;

/**
 * The DefaultInboundBrokerDocDispatcher defines a thread which runs and
 * constantly checks to see if there is work to perform in the TIC.
 */
public class DefaultInboundBrokerDocDispatcher implements Runnable, IInboundDispatcher {
  private static boolean _debug = false;
  private static DefaultInboundBrokerDocDispatcher _defDispatcher;
  private Thread _dispatcher; // thread the dispatcher is running on
  private boolean _keepRunning; // flag for starting dispatcher thread
  private static final String NAME = "DefaultInboundBrokerDocDispatcher";

  /**
   * Set the document scheduler to be used during the strategy exeuction.
   * 
   * Not supported by this dispatcher.
   * 
   * @param sched
   *            the inbound broker docuemnt scheduler
   */
  @Override
  public void setDocRetrievalScheduler(IDmRetrievalScheduler sched) {
    throw new UnsupportedOperationException();

  }

  @Override
  public void init() {
    if (_debug)
      System.out.println(NAME + ".init");

  }

  @Override
  public boolean isActive() {
    return this._keepRunning;
  }

  @Override
  public void shutdown() {
    stop();
  }

  /**
   * Creates a new dispatcher
   */
  public DefaultInboundBrokerDocDispatcher() {
    if (_debug)
      System.out.println(NAME + ".new");
  }

  /**
   * Retrieves the default dispatcher.
   */
  public static DefaultInboundBrokerDocDispatcher getDefault() {
    // Lazy creation is unsynchronized, so two threads calling this at once can each build a
    // separate dispatcher.
    if (_defDispatcher == null) {
      _defDispatcher = new DefaultInboundBrokerDocDispatcher();
    }
    return _defDispatcher;
  }

  /**
   * Starts the dispatcher to run against the dispatcher store when it has work
   * to do and the transport is up and running.
   */
  @Override
  public void start() {
    if (_debug)
      System.out.println(NAME + ".start");
    // A fresh thread is made on each call, so calling start twice leaves the first thread looping
    // with nothing able to interrupt it.
    this._dispatcher = new Thread(this, NAME);
    this._keepRunning = true;
    this._dispatcher.start();
  }

  /**
   * Defines the dispatcher thread. Will continually loop until _keepRunning is
   * set to false. Exceptions raised by the transport are logged and followed by
   * a pause before the next attempt.
   * 
   */
  @Override
  public void run() {
    // before starting, check the message store for any unsent documents left
    // over from the legacy store
    DefaultStoreMigrator.performMigration();

    IControlStrategy inboundStrategy = InboundDeliveryStrategy.getInstance();
    // The factory is looked up by name and cast without a check; a different registration fails
    // here with ClassCastException on the dispatcher thread.
    BrokerTransportFactory btf = (BrokerTransportFactory) CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
    BrokerSensor brokerSensor = btf.getBrokerSensor();
    Enumeration enumeration = null;
    try {
      // On failure the flag is cleared and the enumeration stays null, so the loop below is
      // skipped and the thread only logs its exit.
      enumeration = inboundStrategy.list();
    } catch (ControlException ce) {
      System.out.println("FATAL ERROR: Could not retrieve list of TICs from strategy. Stopping InboundDispatcher");
      _keepRunning = false;
    }
    Object first = null;
    if (enumeration != null && enumeration.hasMoreElements()) {
      first = enumeration.nextElement();
    }

    // Only the first control object from the strategy is driven; any further entries are ignored,
    // and an empty list ends the thread at once.
    if (first != null) {
      DefaultInputControl dic = (DefaultInputControl) first;

      // The flag is a plain field read by this thread and written by stop on another, so
      // visibility of the change relies on the interrupt rather than on memory ordering.
      while (_keepRunning) {
        // wait until the broker is connected
        brokerSensor.waitIfNotConnected();
        try {
          if (_debug)
            System.out.println(NAME + ".run b4 prepareToExecute");

          Consumer consumer = dic.prepareToExecute();
          if (_debug)
            System.out.println(NAME + ".run after prepareToExecute CONSUMER=" + consumer);
          if (consumer != null) {
            if (_debug)
              System.out.println(NAME + ".run consumer !null");
            consumer.doWork();
            if (_debug)
              System.out.println(NAME + ".run consumer doWork done");
          }
        } catch (Throwable t) {
          // check if we are not shutting down (so that we don't log error while shutdown)
          if (t instanceof EndpointUnavailableException) {
            // Display nice message for end user at Journal Level 1 (@id 35)
            JournalLogger.logDebugPlus(1, 35, 98, NAME);
          } else if (t instanceof TransportInterruptedException) {
            // Transport just got interrupted for a multitude of reasons...no need to dump stack at INFO level,
            // but fill the details at DEBUG+1
            JournalLogger.logDebugPlus(1, 88, 98, t.getMessage());
          } else {
            // Unclassified failures during shutdown are expected and are not logged.
            if (!Server.isShuttingDown()) {
              JournalLogger.logDebug(62, 98, NAME, t.toString());
            }
            if (_debug) {
              System.out.println(NAME + "----> exception while calling prepareToExecute " + t);
              t.printStackTrace();
            }
          }
          if (_debug)
            System.out.println(NAME + ":DEBUG---> Throwable " + t);

          // sleep for a period of time to allow the broker to get back up.
          if (_keepRunning) {
            try {
              // Waits a little longer than the broker polling interval; with a 1000 ms interval
              // the pause is 1030 ms. An interrupt cuts the pause short and the loop rechecks the
              // flag.
              Thread.sleep(brokerSensor.getBrokerPollingInterval() + 30L);
            } catch (InterruptedException ie) {
              if (_debug) {
                System.out.println(NAME + ":DEBUG---> InterruptedException " + ie);
                ie.printStackTrace();
              }
            }
          }

        } // end catch
      }
    }
    // Trace the exit message.
    JournalLogger.logDebugPlus(4, 37, 98, NAME);
  }

  /**
   * Sets our running flag to false to tell thread to exit.
   */
  @Override
  public void stop() {
    try {
      _keepRunning = false;
      // Throws NullPointerException if start was never called; the empty catch swallows it, so
      // stop before start is harmless.
      _dispatcher.interrupt();
    } catch (Throwable t) {
    }
  }

  public void interrupt() {
    // Unlike stop, this leaves the flag set, so the thread only wakes from its current wait or
    // sleep and keeps looping.
    _dispatcher.interrupt();
  }
}
