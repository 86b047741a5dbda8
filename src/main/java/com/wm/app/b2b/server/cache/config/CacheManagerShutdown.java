/*
 * Shuts down one Ehcache cache manager as a Runnable task and logs debug messages before and
 * after.
 */
package com.wm.app.b2b.server.cache.config;

import com.wm.app.b2b.server.Server;
import com.wm.util.JournalLogger;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Status;

/**
 * Handles shutting down a single cache Manager
 * 
 *
 */
public class CacheManagerShutdown implements Runnable {
	private static int CM_SHUTTING_DOWN_MSG = 72;
	private static int CM_SHUTDOWN_MSG = 73;
	private CacheManager cm;
	
	public CacheManagerShutdown(CacheManager cacheManager) {
		cm = cacheManager;
	}
	
	@Override
	public void run() {
		// Only a live manager is shut down; a null manager or one in any other status is skipped
		// without logging.
		if(cm != null && cm.getStatus().equals(Status.STATUS_ALIVE)) {
			try{
				
				JournalLogger.logDebugPlus(CM_SHUTTING_DOWN_MSG, 17, cm.getName());
	      cm.shutdown();
	      JournalLogger.logDebugPlus(CM_SHUTDOWN_MSG, 17, cm.getName());
	      
	 		} catch (Exception ex) {
	 			// The error is logged rather than rethrown, so the exception does not escape run.
	 			JournalLogger.log(9999, 17, 10, "Error shutting down cache manager : " + cm.getName() + "; the exception follows...\n" + Server.getErrorText(ex));	 			
	 		}
		}
	}
}
