package com.wm.app.b2b.server.control;

import com.wm.app.b2b.server.Scheduler;
import com.wm.app.b2b.server.Server;
import com.wm.control.IController;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.CronJob;
import com.wm.util.JournalLogger;

/**
 * Monitors the memory use on the server and sends IData containing pertinent 
 * information to the specified IController.
 */
public class MemorySensor implements Runnable {
	
	/**
	 * The server wide SENSOR_NAME to be used by this class
	 */
	public static final String SENSOR_NAME = "Memeory Sensor";
	
	/**
	 * The property used to specify the minimum threshold for the percentage of available 
	 * memory to free memory.  
	 */	
	public static final String WATT_KEY_MEMORY_WARNING_THRESHOLD = "watt.server.control.freeMemoryThreshold";
	
	/**
	 * If the property 'WATT_KEY_MEMORY_WARNING_THRESHOLD' not present/found the default
	 * value to use when determining if the a low memory condition exists.
	 */	
	public static final int DEFAULT_MEMORY_WARNING_THRESHOLD = 5;

	/**
	 * The property used to specify the amount of time (in milliseconds) between checks,
	 * for available memory. 
	 */	
	public static final String WATT_KEY_MEMORY_WARNING_INTERVAL = "watt.server.control.memorySensorInterval";

	/**
	 * If the property 'WATT_KEY_MEMORY_WARNING_INTERVAL' not present/found the default
	 * value to use when checking for available memory.
	 */	
	public static final int DEFAULT_MEMORY_SENSOR_INTERVAL = 30000;
	
	/**
	 * Non-null only between init and terminate; a second init without terminate throws
	 * IllegalStateException.
	 */
	private static CronJob job = null;
		
	private IController ctlr = null;
	
	private long lastValue = -1;
	
	private MemorySensor(IController ctlr) {	
		this.ctlr = ctlr;	
	}
		
	public void run() {
		// Only the constructor sets ctlr, so a null here comes from init(null) and the check does
		// nothing else.
		if(ctlr == null)
			return;
			
		// Read on every run, so changing the system property takes effect without a restart; a
		// value that is not an integer throws NumberFormatException on each run.
		String memWarnStr = System.getProperty(WATT_KEY_MEMORY_WARNING_THRESHOLD, String.valueOf(DEFAULT_MEMORY_WARNING_THRESHOLD));
		int memWarn = Integer.parseInt(memWarnStr);
		
		// get our current value
		long freeMemPer = getAvailMemoryPct();
		
		if (freeMemPer <= memWarn) {
			// we're below the threshold -- check the last value received and 
			// if it's different than the current value, log the message
			if(freeMemPer != lastValue) {
				JournalLogger.log(
					19, 
					14, 
					4, 
					new Long(freeMemPer)
				);
			}
		}
		
		// store the current value for comparison next time around..	
		lastValue = freeMemPer;
		
		try {		
			// The controller is notified on every run, not only when memory is low.
			ctlr.notify(getIData());
		} catch(Throwable thr) {
			Server.logError(thr);
		} 		
	}
	
	public static synchronized void init(IController ctlr) {
		if(job != null)
			throw new IllegalStateException();		
		MemorySensor sensor = new MemorySensor(ctlr);
		String intervalStr = System.getProperty(WATT_KEY_MEMORY_WARNING_INTERVAL, String.valueOf(DEFAULT_MEMORY_SENSOR_INTERVAL));
		long interval = Long.parseLong(intervalStr);			
		job = new CronJob(SENSOR_NAME, sensor, 0, interval);	
		Scheduler.scheduleTask(job);
	}
	
	public static synchronized void terminate() {
		Scheduler.cancelTask(job);
		job = null;
	}
	
	private static Runtime runtime = Runtime.getRuntime();
	
	public static IData getIData() {
		long freeMemPer = getAvailMemoryPct();
		IData data = IDataFactory.create();
		IDataCursor ic = data.getCursor();
		ic.insertAfter(ServerController.KEY_SENSOR_NAME, "MEMORY");
		ic.insertAfter("FREE_PERCENTAGE", String.valueOf(freeMemPer));		
		return data;
	}
	
	private static long getAvailMemoryPct() {
		// Computed in KB, for example 20480 KB free out of 262144 KB gives 7 (integer division); a
		// total of 0 reports 0%.
		long totalMem = runtime.totalMemory() / 1024;
		long freeMem = runtime.freeMemory() / 1024;
		long freeMemPer = 0;
		if(totalMem > 0) {
			freeMemPer = (freeMem * 100) / totalMem;
		}
		return freeMemPer;
	}
}
