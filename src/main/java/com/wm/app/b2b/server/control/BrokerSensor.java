package com.wm.app.b2b.server.control;

import COM.activesw.api.client.BrokerClient;
import COM.activesw.api.client.BrokerEvent;

import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportObserver;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportSubject;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.comms.ControlledBrokerTransport;
import com.wm.app.b2b.server.dispatcher.exceptions.EndpointUnavailableException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.control.ControlException;
import com.wm.control.IController;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.sync.LatchedSemaphore;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Watches broker reachability from a background poller thread, tells registered observers and the
 * controller when the state changes, and gates waiting threads on a latch that is posted while the
 * broker is reachable.
 */
public class BrokerSensor implements BrokerTransportSubject {

	/**
	 * Starts unposted, so waitIfNotConnected blocks until the poller first reaches the broker or
	 * stop() posts it.
	 */
	private LatchedSemaphore _brokerClientLatch = new LatchedSemaphore(false);

	private Vector _privateLatches = new Vector(11);

	private long _pollingInterval = 10000;
	public final String BROKER_POLLER_NAME = "BrokerPoller";

	private BrokerPoller _brokerPoller;
	private byte[] _pollerLock = new byte[0];;
   private boolean _isConnected = false;
   private boolean _registeredCallback = false;

	private BrokerClient _brokerClient;

	private static final boolean _debug = false;

	private Vector _observers = new Vector();

	private IController _controller;

	private BrokerTransportFactory _brokerTransportFactory;

   private IData _sensorData;
   private IDataCursor _sensorDataCr;

   /**
    * Creates a BrokerSensor that uses the specified controller
    * to send notifications about the status of the broker.
    * @param controller The IController where broker status
    * notifications will be sent.
    */
	public BrokerSensor(IController controller) {
      this._controller = controller;

      // Create standard IData we send the controller
      this._sensorData = IDataFactory.create();
      this._sensorDataCr = this._sensorData.getCursor();
      // Set the sensor name into the IData.
      // Don't need to change this later.
      this._sensorDataCr.insertAfter(ServerController.KEY_SENSOR_NAME, "BROKER_SENSOR");


      // A missing, empty or unparsable property leaves the interval at 10000 ms; there is no lower
      // bound, so "0" makes the poller spin without sleeping.
      String pollingInterval = Config.getProperty(String.valueOf(10000),
                               "watt.server.dispatcher.comms.brokerPollingInterval");
		if (pollingInterval != null && pollingInterval.length() > 0)
		{
         try
         {
            this._pollingInterval = Long.parseLong(pollingInterval);
         }
         catch(Exception e)
         {
            this._pollingInterval = 10000;
         }
		}

	}

	public void start() throws TransportException {
		try
		{
         _brokerTransportFactory =  (BrokerTransportFactory)CommsFactory.getFactory("BROKERTRANSPORTFACTORY");

			//
			// Try to make a simple broker call
			//
			ControlledBrokerTransport bt = (ControlledBrokerTransport) _brokerTransportFactory.getAdminTransport();
			// A throwaway call that only tests reachability; any failure, including a missing
			// factory, marks the sensor disconnected instead of failing start().
			bt.getLastPublishSequenceNumber();
			_isConnected = true;

		}
		catch (Exception ex)
		{
         _isConnected = false;
     }

     // The poller starts even when the first probe failed, so it can detect a later connection.
     _brokerPoller = new BrokerPoller(BROKER_POLLER_NAME);
	  _brokerPoller.start();
	}

	public void stop() {

		if (_brokerPoller != null)
		{
			// When connected, the poller may be sleeping, so it is interrupted to exit promptly;
			// when disconnected, the latch is posted instead to release threads blocked in
			// waitIfNotConnected.
			if (_isConnected)
			{
				_brokerPoller.stopRunning();
				// interrupt the sleep() method in the BrokerPoller's run()
				_brokerPoller.interrupt();
			}
			else
			{
				_brokerPoller.stopRunning();
				_brokerClientLatch.semPost();
			}
		}
	}

	public synchronized boolean isConnected() {
		return _isConnected;
	}

   /**
    * Synchronized with isConnected so readers see a consistent flag; observers are called while
    * the lock is held.
    */
   public synchronized void setConnected(boolean isConnected, boolean notifyObservers)
   {
      this._isConnected = isConnected;
      if (notifyObservers)
         notifyObserver(this._isConnected);
   }

   /**
    * Notify the Controller about the broker status
    * @param status The status value stored under the STATUS key.
    */
   protected void notifyController(String status)
   {
      try
      {
         // The same IData is reused for every notification, so each call overwrites STATUS; a
         // ControlException from the controller is dropped.
         IDataUtil.put(this._sensorDataCr, "STATUS", status);
         this._controller.notify(this._sensorData);
      }
      catch(ControlException cex)
      {}
   }


	/**
	 * Blocks until the poller posts the latch; an interrupt returns early without restoring the
	 * interrupt flag, so callers cannot tell it from a connection.
	 */
	public void waitIfNotConnected() {
		try
		{
			_brokerClientLatch.semWait();

		}
		catch (InterruptedException _ignore_)
		{
		}
	}

	/**
	 * Posts every private latch so that threads waiting on them are released.
	 */
	private void postPrivateLatches() {
		synchronized(_privateLatches)
		{
			for(Enumeration en = _privateLatches.elements(); en.hasMoreElements(); )
			{
				LatchedSemaphore pvtLatch = (LatchedSemaphore)en.nextElement();
				pvtLatch.semPost();
			}
		}
	}

	/**
	 * Null and duplicate observers are ignored, so each observer is notified at most once per
	 * change.
	 */
	public void registerObserver(BrokerTransportObserver observer) {
		if (observer != null)
		{
			if (!_observers.contains(observer))
			{
				_observers.addElement(observer);
			}
		}

	}

	public void unRegisterObserver(BrokerTransportObserver observer) {
		if (observer != null)
		{
			_observers.removeElement(observer);
		}
	}

	public void notifyObserver(boolean isConnected)
	{

		if (_observers.size() > 0)
		{
			// Works on a snapshot so observers may register or unregister during the callbacks; an
			// exception from one observer does not stop the rest.
			BrokerTransportObserver bto[] = new BrokerTransportObserver[_observers.size()];
			_observers.copyInto(bto);

			BrokerTransportObserver observer = null;
			for(int i =0; i < bto.length; i++)
			{
				observer = bto[i];
				try
				{
					observer.update(isConnected);
				}
				catch (Exception e)
				{

				}

			}

		}
	}

	public long getBrokerPollingInterval()
	{
		return this._pollingInterval;
	}

   class BrokerPoller extends Thread
   {
      private String PING_EVENT_TYPE = "Broker::Ping";
      private BrokerEvent _brokerEvent;

      // when true, the run method continues to loop,
      // when false - run stops looping
      private boolean _keepRunning;

      public BrokerPoller(String name)
      {
         super(name);
      }

   	/**
   	 * Override to set the keepRunning boolean to true
   	 */

      public void start()
      {
         this._keepRunning = true;
         super.start();
      }

   	/**
   	 * This method should only be called in the stop() method.
   	 * When this method is called, then we do not want the run() method
   	 * to continue looping because the server is shutting down.
   	 */

      public void stopRunning()
      {
         this._keepRunning = false;
      }

   	/**
   	 * Loops until _keepRunning is false, sleeping for the polling interval
   	 * and then checking the state of the broker admin transport.
   	 */
      public void  run()
   	{
         // True means the last cycle reached the broker, so the disconnect handling below runs
         // once per outage instead of every cycle.
         boolean firstTime = true;
         short state = -1;

   		while(this._keepRunning)
   		{
            try{
            try{
               // Reset so a missing transport is never mistaken for the previous cycle's state.
               state = -1;

               // sleep, but this can be interrupted by stop()
               Thread.sleep(_pollingInterval);

               ControlledBrokerTransport bt = (ControlledBrokerTransport) _brokerTransportFactory.getAdminTransport();


               if (bt != null)
                  state = bt.getState();


               if (bt != null)
               {
                  // States 1 and 2 are taken as already connected; any other value triggers
                  // changeState() and is reported as CONNECTED without checking the result.
                  if (state != 2 && state != 1)
                  {
                     bt.changeState();     // try to initiate a connection
                     BrokerSensor.this.setConnected(true, true);
                     BrokerSensor.this.notifyController("CONNECTED");
                  }
                  else
                  {
                     // Probe call; if the broker is gone it throws EndpointUnavailableException
                     // and the outage branch runs.
                     bt.getLastPublishSequenceNumber();

                     // only notify the observers if this is different than _isConnected value
                     if (BrokerSensor.this._isConnected == false)
                     {
                        BrokerSensor.this.setConnected(true, true);
                        BrokerSensor.this.notifyController("RECONNECTED");
                     }
                  }

                  // firstTime is false only after an outage, so this logs the recovery once.
                  if (!firstTime)
                     JournalLogger.logDebug(42,98);

                  firstTime = true;
                  // Releases any threads waiting for the broker; posting again while already
                  // posted keeps it open.
                  BrokerSensor.this._brokerClientLatch.semPost();
               }
           }
			  	catch(EndpointUnavailableException ex)
				{
           		if (firstTime)
           		{
						JournalLogger.logCritical(41,98);

   		     		// Reset before the private latches are posted, so newly arriving waiters block
   		     		// until the broker returns.
   		     		BrokerSensor.this._brokerClientLatch.semReset();

	           		BrokerSensor.this.postPrivateLatches();


	           		firstTime = false;

						BrokerSensor.this.setConnected(false, true);
						BrokerSensor.this.notifyController("DISCONNECTED");
           		}

					JournalLogger.logDebugPlus(3,43,98,ex.getMessage());

			  } // end EndpointUnavailableException
			  catch(InterruptedException ex)
			  {
           	     // stop() interrupts the sleep() method;
           	     // the loop then checks _keepRunning again
            }  // end InterruptedException
				catch(Exception ex)
				{
					// Other failures are logged but do not change connection state, so the loop
					// keeps polling.
					JournalLogger.logError(62, 98,"BrokerPoller",ex.toString()); // unexpected error
            }
            }
	  			catch (Throwable exex)
	  			{
	  				JournalLogger.logError(62, 98,"BrokerPoller",exex.toString()); // unexpected error

	  				// A Throwable such as an Error still releases private waiters, and the loop
	  				// continues.
	  				postPrivateLatches();
	  			}

            }
   	  }
   }


}
