package com.wm.app.b2b.server.control;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.control.IController;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.pool.ThreadPool;

/**
 * Class to sense the free threads in the server thread pool.
 *
 */
public class ThreadPoolSensor extends Thread
{
	/**
	 * Key name for inactive percentage.
	 */
	public static final String KEY_INACTIVE_PERCENTAGE	= "INACTIVE_PERCENTAGE";

	/**
	 * Sensor name.
	 */

	public static final String SENSOR_NAME = "THREADS";
	/**
	 * Watt key for the interval.
	 */
	public static final String WATT_KEY_INTERVAL = "watt.server.control.threadSensorInterval";


	/**
	 * Default interval.
	 */
	public static final long DEFAULT_INTERVAL = 2000L;

	/**
	 * Property name specifying the threshold of free threads in the server thread
	 * pool below which a warning should be generated.
	 */
	public static final String WATT_KEY_THRESHOLD = "watt.server.control.serverThreadThreshold";

	/**
	 * The default threshold of free threads below which a warning should be
	 * generated.
	 */
	public static final int DEFAULT_WARN_THRESHOLD = 15;

	/**
	 * This is the name given to the sensor thread.
	 */
	public static final String CRON_NAME = "Thread Pool Sensor";

	/**
	 * Instance of <code>Controller<code>.
	 */
	private IController ctlr = null;

	/**
	 * State of the sensor activity.
	 */
	private boolean gRunning = true;

	/**
	 * Used to prevent logging of warning messages every interval when no change
	 * has occurred in the free threads.
	 */
	private int lastPctFree = -1;
	
	/**
	 * Single instance of <code>Sensor</code>.
	 */
	private static ThreadPoolSensor gThreadPoolSensor = null;

	/**
	 * Interval for triggering the sensor thread.
	 */
	private static long gInterval = 0L;

	/**
	 * Constructor.
	 */
	private ThreadPoolSensor(IController ctlr)
	{
		// A null controller is accepted here, but then run returns at once without sensing.
		this.ctlr = ctlr;
	}

	/**
	 * The main method for the Thread.
	 */
	public void run()
	{
		// Return immediately if Controller is not provided
		if (ctlr == null)
			return;

		// Main work loop
		while (gRunning)
		{
                    //check # of free threads in Srv thread pool
                    String warnPctStr = System.getProperty(WATT_KEY_THRESHOLD, String.valueOf(DEFAULT_WARN_THRESHOLD));
                    // The threshold is read from system properties on every pass, so changing it
                    // takes effect without a restart. A non-numeric value throws
                    // NumberFormatException and ends the thread.
                    int warnPct = Integer.parseInt(warnPctStr);
                    int currPctFree = getPctFree();
                    if (currPctFree < warnPct) {
                        // A warning is logged only when the free percentage changes while below
                        // the threshold. For example, 10, 10, 8 logs twice.
                        if (currPctFree != lastPctFree) {
                            JournalLogger.log(20, 14, 4, String.valueOf(currPctFree));
                            lastPctFree = currPctFree;
                        }
                    } else {
                    	// -1 marks "not under threshold". The recovery message is logged once, on
                    	// the first pass back at or above the threshold.
                    	if(lastPctFree != -1) {
                            //add message to indicate no longer under threshold
                            JournalLogger.log(23, 14, 4, String.valueOf(currPctFree));
                            lastPctFree = -1;
                        }
                    }

			// Any failure in notifying the controller is logged, and the loop goes on to the next
			// interval.
			try
			{
				// Notify Controller
				ctlr.notify(getIData());
			}
			catch (Throwable thr)
			{
				// Safe implementation
				Server.logError(thr);
			}

			// The interval is 0 if run starts before init sets it, which would make the loop spin
			// without pause.
			try
			{
				// Sleep a specified interval
				Thread.sleep(gInterval);
			}
			catch (InterruptedException e)
			{
				// An interrupt stops the loop after the current pass.
				gRunning = false;
			}
		}
	}

	/**
	 * Sets the state of the sensor thread.
	 *
	 * @param	b	new state
	 */
	private void setRunning(boolean b)
	{
		gRunning = b;
	}

	/**
	 * Creates the sensor thread and starts it.
	 * This method can only be called once; a second invocation results in an
	 * <code>IllegalStateException</code>.
	 *
	 * @param	ctlr	instance of <code>Controller</code> to refer to
	 */
	public synchronized static void init(IController ctlr)
	{
		// A second init throws, even after terminate, because terminate does not re-arm init for a
		// new thread.
		if (gThreadPoolSensor != null)
			throw new IllegalStateException();

		gThreadPoolSensor = new ThreadPoolSensor(ctlr);

		// Obtain the trigger interval if specified
		gInterval = DEFAULT_INTERVAL;
		// This interval comes from Config, while the threshold comes from system properties. An
		// empty or non-numeric value keeps the 2000 ms default.
		String itvl = Config.getProperty(WATT_KEY_INTERVAL);
		if (itvl != null && itvl.length() > 0)
		{
			try
			{
				gInterval = Long.parseLong(itvl);
			}
			catch(NumberFormatException e)
			{
			}
		}
		gThreadPoolSensor.setName(CRON_NAME);
		// As a daemon, the thread does not keep the JVM alive at shutdown.
		gThreadPoolSensor.setDaemon(true);	// very important
		gThreadPoolSensor.start();
	}


	/**
	 * Terminates the Sensor thread.
	 */
	public synchronized static void terminate()
	{
		// The thread stops after its current sleep ends, not immediately. Calling terminate before
		// init throws NullPointerException.
		gThreadPoolSensor.setRunning(false);
		gThreadPoolSensor = null;
	}


	/**
	 * Converts the percentage of inactives into an <code>IData<code> object.
	 * Used for communicating with the Controller.
	 *
	 * @return <code>IData<code> object
	 */
	public static IData getIData()
	{
		IData data = IDataFactory.create();
		IDataCursor ic = data.getCursor();
		// The key is the literal text "SENSOR_NAME", and its value is "THREADS".
		ic.insertAfter("SENSOR_NAME", SENSOR_NAME);
		// The percentage is measured again here, so it can differ from the value run just compared
		// against the threshold.
		ic.insertAfter(KEY_INACTIVE_PERCENTAGE, String.valueOf(getPctFree()));
		ic.destroy();
		return data;
	}

        /**
         * Returns the percentage of free threads in the server thread pool.
         */
        static int getPctFree() {
            ThreadPool pool = ThreadManager.getThreadPool();
            // With no pool yet, the pool is reported as fully free.
            if (pool == null)
                return 100;
            
            // get the max size
            int max = pool.getMaxSize();
            // A non-positive max size is reported as 0 percent free, which avoids dividing by
            // zero.
            if (max <= 0)
                return 0;                    
            
            // get the number of active threads
            int used = pool.used();
            // More used threads than max is clamped to 0 percent free.
            if (used > max)
                return 0;
            
            // return the percentage free
            return ((max-used)*100)/max;
        }
}
