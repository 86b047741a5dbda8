/*
 * Sets up the server's journal logging from command-line options and system properties, and keeps
 * the resulting log manager, handler and log file path in static fields that the accessors read.
 * init must run first: newProducer throws until a manager exists, and unInit destroys the handler
 * that init built. Levels are applied in layers: the debug option sets the handler's filter, then
 * loggers.cnf overrides single loggers, and refreshRootLogLevel can later reapply the initial
 * level to the log4j root logger.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.mon.event.ISMonEvtMgr;
import com.wm.app.log.JournalLogException;
import com.wm.app.log.JournalLogFactory;
import com.wm.app.log.JournalLogHandler;
import com.wm.app.log.JournalLogManager;
import com.wm.app.log.JournalLogProducer;
import com.wm.app.log.impl.sc.LevelTranslator;
import com.wm.app.log.impl.sc.SCLogConsumer;
import com.wm.app.log.impl.sc.SCLogProducer;
import com.wm.app.store.TransientStoreFactory;
import com.wm.driver.data.fs.FSDCheckData;
import com.wm.util.FacilityInfo;
import com.wm.util.JournalLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class JournalLog {
	
    private static final String PROP_LOG_MANAGER = "watt.debug.impl";	
    private static final String LOG_MANAGER_DEFAULT = JournalLogFactory.MGR_TYPE_COMMON;
	private static JournalLogManager _logMan = null;
    private static JournalLogHandler _logHandler = null;
    private static String optLog = null;	
    private static int initialLevel = 20000;

    public static void init(String[] args) 
	{
		String optDebug = null;
	    String systemId = "Integration Server";

		// An option takes the next argument only when one exists, and the index skips past it; for
		// {"-debug","Debug","-log","none"}, optDebug becomes "Debug" and optLog becomes "none",
		// while a trailing "-log" with no value is ignored.
		for (int i=0; i<args.length; i++)
        {
        	if (args[i].equalsIgnoreCase("-log") && args.length > i+1)
        		optLog = args[++i];
			else if (args[i].equalsIgnoreCase("-debug") && args.length > i+1)
				optDebug = args[++i];
        }
            
		if (optDebug == null) 
			optDebug = System.getProperty("watt.debug.level", Level.INFO.toString());
		
        initialLevel = JournalLogger.getLogLevel(optDebug);
        // Only a path from the system property or its default is resolved here, so
        // "logs/server.log" becomes an absolute path under the server home directory; a path given
        // with -log is kept as given.
        if (optLog == null) {
            optLog = System.getProperty("watt.debug.logfile", "logs/server.log");
            File f = new File(optLog);
            if(!f.isAbsolute()) {
                f = new File(Server.getHomeDir(), optLog);
                optLog = f.getAbsolutePath();
            }
        }
        
        // Support "-log none" or "-log -" option to prevent writing a server log file.
		if (optLog != null) {
			// A null optLog is what getLogOption then returns, and it is handed to
			// ServerLogHandler as the file.
			if (optLog.equalsIgnoreCase("none") || optLog.equals("-"))
				optLog = null;
		}
		
        try  
        {
        	Properties props = new Properties();
            
            // Any type other than the basic one selects the common manager, which needs the class
            // loader and facility info set on SCLogProducer before createManager runs.
            String type = System.getProperty(PROP_LOG_MANAGER,LOG_MANAGER_DEFAULT);
            if (JournalLogFactory.MGR_TYPE_BASIC.equals(type)) {
            	props.setProperty(JournalLogFactory.MGR_TYPE, JournalLogFactory.MGR_TYPE_BASIC);
            } else {
            	props.setProperty(JournalLogFactory.MGR_TYPE, JournalLogFactory.MGR_TYPE_COMMON);
        		SCLogProducer.CLASS_LOADER = ServerClassLoader.getCurrent();

        		SCLogProducer.facility_info = new FacilityInfo();
            }
            props.setProperty(JournalLogFactory.MGR_ID, systemId);
            _logMan = JournalLogFactory.createManager(props);
            
            // Queued logging stays on unless the property, trimmed, is something other than "true"
            // in any case.
            String s = System.getProperty("watt.server.log.queued", "true");
            boolean queuedLog = s.trim().equalsIgnoreCase("true");
            
            _logHandler = new ServerLogHandler(_logMan, optLog, true, queuedLog);
            // The filter level is set before reading loggers.cnf, so per-logger entries from the
            // file apply on top of it.
            _logHandler.setFilterLevel(initialLevel);
            // Configure individual logger levels from loggers.cnf
            configureLoggersFromFile(Server.getConfDir());
            
            // Set up component loggers
            FSDCheckData.setupLog(_logMan, JournalLogger.getComponentId(123), 123);
            TransientStoreFactory.setupLog(_logMan, JournalLogger.getComponentId(127),
                                                    127);
            
            // start monitor event manager
            ISMonEvtMgr.create();
        }
        catch (JournalLogException e) {
            // Failures are only printed, and init returns normally; _logMan may then still be
            // null, which makes newProducer throw.
            System.err.println(e.toString());
        }
        catch (IOException e) {
            System.err.println(e.toString());
        }
    }

	public static void unInit()
	{
		if (_logHandler != null)
			_logHandler.destroy();
	}
	
    public static void refreshRootLogLevel() {
        // Set the root log level again from the initial level.
        if(ServerLogHandler.rootLoggerInitialLevel <= initialLevel) {
            Level log4jLvl = LevelTranslator.findLog4jLevel(initialLevel);
            Logger.getRootLogger().setLevel(log4jLvl);
        }
        
        // root logger should not be more restrictive than rootLoggerInitialLevel
        Level rootLvl = Logger.getRootLogger().getLevel();
        if ( rootLvl != null && 
                LevelTranslator.findISLevelCode(rootLvl) < ServerLogHandler.rootLoggerInitialLevel) {
            Logger.getRootLogger().setLevel(LevelTranslator.findLog4jLevel(ServerLogHandler.rootLoggerInitialLevel));
        }
    }
	public static JournalLogManager getManager() {
		return _logMan;
	}
    
	public static JournalLogHandler getHandler() {
		return _logHandler;
	}
    
    public static JournalLogProducer newProducer() {
    	if (_logMan == null)
    	    throw new IllegalStateException("JournalLog not initialized");
    	return _logMan.createProducer();
    }
    
	public static String getLogOption()
	{
		return optLog;
	}
	
	// Configure loggers from the loggers.cnf file located in the config directory
	private static void configureLoggersFromFile(File configDir) 
	{
	  Properties currentProps = new Properties();
        FileInputStream fis = null;
    
        try {
            fis = new FileInputStream(new File(configDir, "loggers.cnf"));
		// A missing or unreadable loggers.cnf leaves the properties empty, so no logger levels
		// change.
		currentProps.load(fis);
        } catch (IOException e) {}
        finally {
        	if (fis != null) {
        		try {
					fis.close();
				} catch (IOException e) {}
        	}
        }

	  String prefix = "IS.";
	  Enumeration keys = currentProps.keys();
	  String logger = null;
	  String val = null;
	  Level level = null;
	  // The cast holds because init always assigns a ServerLogHandler before calling this method.
	  SCLogConsumer scLogConsumer = ((ServerLogHandler)_logHandler).getSCLogConsumer();
	  
	  while (keys.hasMoreElements())
	  {
	  	logger = (String)keys.nextElement();
	  	val = currentProps.getProperty(logger);
	  	if (val != null)
	  		level = Level.toLevel(val);
	  	else
	  		level = null;
	  	// A key such as "Foo" sets the log4j logger "IS.Foo", while the consumer's filter uses the
	  	// unprefixed key.
	  	Logger.getLogger(prefix + logger).setLevel(level);
            scLogConsumer.setFilter(logger, level);
	  }
	}
	
}
