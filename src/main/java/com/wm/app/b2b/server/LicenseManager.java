package com.wm.app.b2b.server;

import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.util.JournalLogger;

/**
 * LicenseManager keeps track of licenses.
 */
public class LicenseManager implements Runnable {
	
	// local status
	private static boolean running = false;
	
	// counters
	private static Object myLock = new Object();
	private static int localUsed = 0;
	
	// total counters
	private static int totalUsed = 0;
	private static int totalUsedPeak = 0;
	
	/**
	 * Initialize the license manager.
	 */
	public static boolean init() {
		// notify
		JournalLogger.logInfo(6,25);
		
		if (running)
			return true;
		
		return true;
	}
	
	/**
	 * Terminates the license manager.
	 */
	public static void terminate() {
	}
	
	/**
	 * Returns the current license usage.
	 */
	public static int getUsed() {
		return totalUsed;
	}
	
	/**
	 * Returns the maximum license usage. 
	 */
	public static int getPeak() {
		return totalUsedPeak;
	}
	
	/**
	 * Refuses a seat once usage reaches the licensed count; this check runs outside the lock.
	 */
	public static boolean addSeat() {
		// check against license count
		if (totalUsed>=KeyInfo.getLicenses())
			return false;
		
		updateLocal(1);
		return true;
	}
	
	public static void releaseSeat() {
		updateLocal(-1);
	}
	
	/**
	 * A release with no local seats held clamps the count to zero and leaves the total unchanged.
	 */
	private static void updateLocal(int num) {
		synchronized(myLock) {
			localUsed += num;
			
			if (localUsed < 0)
				localUsed = 0;
			else 
				updateCount(num);
		}
	}
	
	private static void updateCount(int num) {
		synchronized(myLock) {
			totalUsed += num;
			// The peak only ever rises; it tracks the highest total reached.
			if ( totalUsedPeak < totalUsed)
				totalUsedPeak = totalUsed;
			
			// sanity check
			if ( totalUsed < 0) {
				JournalLogger.logError(1,1,Integer.valueOf(num));
				totalUsed = 0;
			}
		}
	}
	
	public void run() {
	}
}
