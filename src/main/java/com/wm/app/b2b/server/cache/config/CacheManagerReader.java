/*
 * Reads one cache manager configuration file as a Callable task, with a Boolean result telling the
 * caller whether a failure counts. Success gives true, and a failure gives false only for the two
 * files named in the error branch.
 */
package com.wm.app.b2b.server.cache.config;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.Server;
import com.wm.util.JournalLogger;
import com.wm.util.i18n.MessageFormatter;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Handles loading a single Cache Manager configuration file
 * 
 *
 */
public class CacheManagerReader implements Callable<Boolean> {
	private static int ERR_PARSING_CFG = 1;
	private static int ERR_PARSING_CFG_MSG = 62;
	private File ehcacheFile;
	
	public CacheManagerReader(File file) {
		ehcacheFile = file;
	}
	
	@Override
	public Boolean call() {
		try{
 			CacheManagerConfig.readConfiguration(ehcacheFile);  
 			
 			return true;

		} catch (Exception ex) {
      JournalLogger.logError(ERR_PARSING_CFG, 17, ehcacheFile.getName(), Server.getErrorText(ex));
    	MessageFormatter formatter = new MessageFormatter(CacheManagerConfig.bundle);
      String msg = formatter.format(17, ERR_PARSING_CFG_MSG, new Object[] {ehcacheFile.getAbsolutePath(), ex.getLocalizedMessage()});
      AuditLogManager.errorLog(msg , ex);
      
      // The core file's failure counts only when the watt.server.cluster.aware system property is
      // true, and the services file's failure always counts. Any other file's failure is only
      // logged and still returns true.
      if (ehcacheFile.getName().equals("ZallaDor-IS-Core.xml") &&
          Boolean.getBoolean("watt.server.cluster.aware")) return false;
      else if (ehcacheFile.getName().equals("ZallaDor-IS-Services.xml")) return false;
      else return true;
    }
	}
	
}
