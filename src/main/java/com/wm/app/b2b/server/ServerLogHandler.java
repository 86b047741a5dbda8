package com.wm.app.b2b.server;

import com.webmethods.sc.logging.log4j.DefaultG8dEventLayout;
import com.webmethods.sc.logging.log4j.GlobalizedEvent;
import com.webmethods.sc.logging.log4j.LoggerFactoryContext;
import com.webmethods.sc.logging.log4j.WmAsyncAppender;
import com.webmethods.sc.logging.log4j.WmDailyFileAppender;
import com.webmethods.sc.logging.log4j.WmTimeOrSizeAppender;
import com.wm.app.log.JournalLogConsumer;
import com.wm.app.log.JournalLogEntry;
import com.wm.app.log.JournalLogHandler;
import com.wm.app.log.JournalLogListener;
import com.wm.app.log.JournalLogManager;
import com.wm.app.log.impl.sc.GlobalizedEventISLayout;
import com.wm.app.log.impl.sc.LevelTranslator;
import com.wm.app.log.impl.sc.SCLogConsumer;
import com.wm.app.log.impl.sc.SCLogListener;
import com.wm.app.log.impl.sc.SCLogManager;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Trace;
import com.wm.util.io.DailyFileUtil;
import com.wm.util.sync.SimpleQueue;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * ServerLogHandler is a JournalLogHandler for server log files.
 */
public class ServerLogHandler implements JournalLogHandler {

	static final String ENCODING_PROP = "watt.server.logEncoding"; 
	private static final String DATE_PATTERN = "'.'yyyyMMdd";

	/** Debug property to use new logging layout */
	public static final String PROP_LOG_LAYOUT = "watt.debug.layout";
	/* Enum values for log layout */
	private static final String LOG_LAYOUT_LEGACY = "legacy";
	private static final String LOG_LAYOUT_NEW = "new";

	/** Default to legacy logging layout */
	public static final String LOG_LAYOUT_CURRENT = LOG_LAYOUT_LEGACY;

	private static final String LOG_EVENT_SOURCEID = "localhost:port";
	private static final String LOG_EVENT_SOURCETYPE = "Integration Server";
	private static final String ORPHAN_LOGGER_KEY = "watt.server.log.orphanLoggers";

	JournalLogManager _logMan;
	JournalLogConsumer _logCon;
	String _filenamePattern;
	String _filename;
	long _rollTime;
	java.io.FileOutputStream _fos = null;
	java.io.OutputStreamWriter _osw = null;
	String _newLine;
	boolean _notifySent = false;
	ServerClassLoader _loader = null;
	SimpleQueue _queue = null;
	LogThread _logThread;
	int _destroyState = 0;
	// the encoding of the server log
	String _encoding;
	
	Appender _appender;
	
	// the boolean for if the journallog handler
	// is the sag.common.SCLogManager
	boolean sclogger = true;
	public static int rootLoggerInitialLevel;
	public static Level sagLoggerInitialLevel;
	
	private String defaultOrphanLoggers = "WEBMETHODS.DEFAULT," +
	"log4j.logger.com.zallador.wsstack," +
	"log4j.logger.com.zallador.security," +
	"Debug.com.webmethods.lwq,com.webmethods.jms.db.DbJMSClient";
	
	/**
	 * @param logMan	journal log manager
	 * @param filenamePattern	filename template of the form "Logs/serverlog.####.txt".  Passing in null here will send the log to stdout.
	 * @throws java.io.IOException
	 */
	public ServerLogHandler(JournalLogManager logMan, String filenamePattern) throws IOException {
		this(logMan, filenamePattern, false);
	}
	
	/**
	 * @param logMan	journal log manager
	 * @param filenamePattern	filename template of the form "Logs/serverlog.####.txt".  Passing in null here will send the log to stdout.
	 * @param append	whether file should be appended to
	 * @throws java.io.IOException
	 */
	public ServerLogHandler(JournalLogManager logMan, String filenamePattern, boolean append) throws IOException {
		this(logMan, filenamePattern, append, true);
	}	
	
	/**
	 * @param logMan	journal log manager
	 * @param filenamePattern	filename template; null sends the log to stdout
	 * @param append	whether file should be appended to
	 * @param queued	whether entries are written asynchronously through a queue
	 * @throws IOException
	 */
	public ServerLogHandler(JournalLogManager logMan, String filenamePattern, boolean append, boolean queued) throws IOException {
		// Captured before any level is changed, so setFilterLevel can later compare against the
		// root logger's starting level.
		rootLoggerInitialLevel = LevelTranslator.findISLevelCode( Logger.getRootLogger().getLevel() );
		
		// save the com.zallador logger's initial log level
		sagLoggerInitialLevel = Logger.getLogger( "com.zallador" ).getLevel();
		
		if (logMan instanceof SCLogManager) {
			_logMan = (SCLogManager) logMan;
			_logCon = (SCLogConsumer) _logMan.createConsumer();
			sclogger = true;
			
			LoggerFactoryContext context = LoggerFactoryContext.getInstance();
			context.setEventSourceId( LOG_EVENT_SOURCEID) ;
			context.setEventSourceType( LOG_EVENT_SOURCETYPE );
			context.setBaseLoggerName( "IS" );
			context.setTimestampFormat( getTimestampFormat() );
			
		} else {
	        _logMan = logMan;
	        _logCon = _logMan.createConsumer();
			sclogger = false;
		}
		_filenamePattern = filenamePattern;
		// Falls back to UTF-8 when watt.server.logEncoding is unset; both file writers and the
		// log4j appenders use this value.
		_encoding = Config.getProperty("UTF-8", ENCODING_PROP);
		if (sclogger) {

			Object layoutObj = null;
			// Any value other than "new", including a misspelling, selects the legacy layout.
			String setting = System.getProperty(PROP_LOG_LAYOUT,
					LOG_LAYOUT_CURRENT);
			if (LOG_LAYOUT_NEW.equals(setting)) {
				layoutObj = new DefaultG8dEventLayout();
			} else {
				layoutObj = new GlobalizedEventISLayout();
				((GlobalizedEventISLayout) layoutObj).setTimestampFormat(getTimestampFormat());
			}

			// The consumer is published to JournalLogger before any appender exists, so entries
			// logged during the rest of setup have a consumer to reach.
			JournalLogger.setSCLogConsumer((SCLogConsumer) _logCon);


			if (_filenamePattern != null) {
				String logSize = Config.getProperty("watt.server.serverlogRotateSize");
	
				if (queued) {
					WmAsyncAppender myApp = null;
					Appender app = null;
					// A non-blank rotate size switches to the time-or-size appender; blank or
					// absent means daily rotation only.
					if (logSize != null && logSize.trim().length() > 0) {
						app = new WmTimeOrSizeAppender((Layout) layoutObj, _filenamePattern, DATE_PATTERN, "FILE");
						((WmTimeOrSizeAppender) app).setMaxFileSize(logSize);
					} else {
						app = new WmDailyFileAppender((Layout) layoutObj, _filenamePattern, DATE_PATTERN);
					}
	
					// A configured value of 0 or anything below -1 is treated as -1; only -1 and
					// positive counts reach setMaxLogLimit.
					int rotateNumber = Integer.getInteger("watt.server.serverlogFilesToKeep", -1);
					if (rotateNumber == 0 || rotateNumber < -1) {
						rotateNumber = -1;
					}
					((WmTimeOrSizeAppender)app).setMaxLogLimit(rotateNumber);
					((WmTimeOrSizeAppender)app).setEncoding(_encoding);
					((WmTimeOrSizeAppender)app).setName("ISFileLog");
					((WmTimeOrSizeAppender)app).activateOptions();
	
					myApp = new WmAsyncAppender();
					int queueSize = 8192;
					try {
						// A non-numeric setting leaves the default of 8192 in place.
						queueSize = Integer.parseInt(Config.getProperty("8192", "watt.server.serverlogQueueSize"));
					} catch (NumberFormatException ex) {
					}
	
					myApp.setQueueSize(queueSize);
					myApp.addAppender(app);
					// Unless queueFullThrowError is set, a full queue makes the caller write
					// synchronously instead of dropping or failing.
					if (!Boolean.getBoolean("watt.server.serverlog.queueFullThrowError")) {
						myApp.setSyncOnQueueFull(true);
					}
					_appender = myApp;
	
				} else {
					Appender app = null;
					if (logSize != null && logSize.trim().length() > 0) {
						app = new WmTimeOrSizeAppender((Layout) layoutObj, _filenamePattern, DATE_PATTERN, "FILE");
						((WmTimeOrSizeAppender) app).setMaxFileSize(logSize);
					} else {
						app = new WmDailyFileAppender((Layout) layoutObj, _filenamePattern, DATE_PATTERN);
					}
	
					((WmTimeOrSizeAppender)app).setEncoding(_encoding);
					((WmTimeOrSizeAppender)app).setName("ISFileLog");
					((WmTimeOrSizeAppender)app).activateOptions();
					_appender = app;
				}
	
			} else {
				ConsoleAppender myApp = new ConsoleAppender((Layout) layoutObj, "System.out");
				myApp.setName("ISConsoleLog");
				myApp.activateOptions();
				_appender = myApp;
			}
			
			Logger logger = Logger.getLogger("IS");
			// Additivity off keeps IS entries out of the root logger's appenders, such as the
			// console.
			logger.setAdditivity(false);
			logger.addAppender(_appender);
			
			Logger orphanLogger = null;
			
			// Attach the default orphan loggers, plus any configured ones, to the server log
			String propValue = Config.getProperty(ORPHAN_LOGGER_KEY);
			// The configured list is appended to the defaults, and the merged list is written back
			// so destroy and setFilterLevel see the same loggers.
			boolean isPropSet = (propValue != null && propValue.trim().length() > 0) ? true : false;
			String orphanLoggerList = defaultOrphanLoggers + (isPropSet ? ("," + propValue) : "");
			Config.setProperty(ORPHAN_LOGGER_KEY, orphanLoggerList);
			
			if (orphanLoggerList != null && orphanLoggerList.trim().length() > 0) {
				StringTokenizer list = new StringTokenizer(orphanLoggerList, ",");
				if (list != null) {
					String orphan = null;			
					// Orphan loggers start at the IS logger's level, which may be null at this
					// point and then leaves them inheriting.
					Level ISLogLevel = Logger.getLogger("IS").getLevel();
					while (list.hasMoreTokens()){
						orphan = list.nextToken();
						if (orphan != null) {
							orphan = orphan.trim();
							orphanLogger = Logger.getLogger(orphan);
							orphanLogger.addAppender(_appender);
							orphanLogger.setAdditivity(false); // so it doesn't go to stdout
							orphanLogger.setLevel(ISLogLevel);
						}
					}
				}
			}

			((SCLogConsumer) _logCon).setListener(new SCLogListener() {
				public void processEntry(GlobalizedEvent inEvent, Level inLevel, String inLogger) {
					// Each entry is routed to a child of "IS" named after the source logger, so it
					// reaches the IS appender through additivity.
					Logger.getLogger("IS." + inLogger).log(inLevel, inEvent);
				}
			});
		} else {


			if (_filenamePattern != null) {
				// The file name carries the current date, and entries roll to a new file once the
				// next midnight passes.
				_filename = DailyFileUtil.generateFilename(_filenamePattern);
				_rollTime = DailyFileUtil.getMidnightTime();
				_fos = new java.io.FileOutputStream(_filename, append);
				// Define the output stream using the encoding of the server log
				_osw = new java.io.OutputStreamWriter(_fos, _encoding);
			} else {
				// Define the output stream using the default encoding
				_osw = new java.io.OutputStreamWriter(System.out);
			}
	
			// Uses the platform line separator, "\n" if the property is absent.
			_newLine = System.getProperty("line.separator", "\n");
	
			if (queued) {
				_queue = new SimpleQueue();
				int queueSize = 8192;
				try {
					queueSize = Integer.parseInt(Config.getProperty("8192", "watt.server.serverlogQueueSize"));
				} catch (NumberFormatException ex) {
				}
				_queue.setMax(queueSize);
				_logThread = new LogThread();
				_logThread.start();
			}
	
			_logCon.setListener(new JournalLogListener() {
				public void processEntry(JournalLogEntry entry) {
					handleEntry(entry);
				}
			});
		}
	}
	
	/**
	 * Clean up resources
	 */
	public void destroy() {
		// The log thread is drained first so queued entries are written before the writer is
		// closed.
		if (_logThread != null) {
			_logThread.shutdown();
		}
		if (_logCon != null) {
			_logCon.setListener(null);
		}
		try {
			if (_osw != null) {
				_osw.close();
			}
		} catch (java.io.IOException ex) {
		}
		
		Logger orphanLogger = null;
		// Reads the merged orphan list, falling back to the defaults if the property is unset.
		String orphanLoggerList = Config.getProperty(defaultOrphanLoggers, ORPHAN_LOGGER_KEY);

		if (orphanLoggerList != null && orphanLoggerList.trim().length() > 0) {
			StringTokenizer list = new StringTokenizer(orphanLoggerList, ",");
			if (list != null) {
				String orphan = null;			
				while (list.hasMoreTokens()){
					orphan = list.nextToken();
					if (orphan != null) {
						orphan = orphan.trim();
						orphanLogger = Logger.getLogger(orphan);
						orphanLogger.addAppender(_appender);
						orphanLogger.setAdditivity(false); // so it doesn't go to stdout
					}
				}
			}
		}
		
		// Only the IS logger and three default orphan loggers are detached by name here before the
		// appender is closed.
		if (_appender != null) {
			Logger logger = Logger.getLogger("IS");
			logger.removeAppender(_appender);
			logger = Logger.getLogger("WEBMETHODS.DEFAULT");
			logger.removeAppender(_appender);
			logger = Logger.getLogger("log4j.logger.com.zallador.wsstack");
			logger.removeAppender(_appender);
			logger = Logger.getLogger("log4j.logger.com.zallador.security");
			logger.removeAppender(_appender);
			
			_appender.close();
		}
		_appender = null;
		_osw = null;
		_fos = null;
	}
	
	/**
	 * Get the current log filename, or null if there is none
	 */
	public String getFilename() {
		return _filename;
	}
	
	/**
	 * Set the log level for this handler.  Any log entries with a level
	 * less than this value will be filtered out.
	 * @param level
	 */
	public void setFilterLevel(int level) {
		_logCon.setFilterLevel(level);
		if ( sclogger ){
			Level log4jLvl = LevelTranslator.findLog4jLevel( level );

			Logger.getLogger( "IS" ).setLevel( log4jLvl );
			// The root logger is only changed when the new level code is at least the level it
			// started with.
			if (level >= rootLoggerInitialLevel) {
			    Logger.getRootLogger().setLevel(log4jLvl);
			}
			
			if ( sagLoggerInitialLevel == null ){
				Logger.getLogger( "com.zallador" ).setLevel( log4jLvl );
			}
			
			Logger orphanLogger = null;
			String orphanLoggerList = Config.getProperty(ORPHAN_LOGGER_KEY);

			if (orphanLoggerList != null && orphanLoggerList.trim().length() > 0) {
				StringTokenizer list = new StringTokenizer(orphanLoggerList, ",");
				if (list != null) {
					String orphan = null;			
					// Orphan loggers follow the IS logger's newly set level.
					Level ISLogLevel = Logger.getLogger("IS").getLevel();
					while (list.hasMoreTokens()){
						orphan = list.nextToken();
						if (orphan != null) {
							orphan = orphan.trim();
							orphanLogger = Logger.getLogger(orphan);
							orphanLogger.setLevel(ISLogLevel);
						}
					}
				}
			}
			
		}
	}
	
	/**
	 * Add a product ID filter for this handler.
	 * Entries with a matching product ID will be passed through the filter,
	 * all others will be discarded.
	 * @param prodId
	 */
	public void addFilterProductId(String prodId) {
		_logCon.addFilterProductId(prodId);
	}
	
	/**
	 * Add a product ID filter for this handler.
	 * Entries with a matching product ID will be passed through the filter,
	 * all others will be discarded.
	 * @param prodId
	 * @param majors
	 */
	public void addFilterProductId(String prodId, int[] majors) {
		_logCon.addFilterProductId(prodId, majors);
	}
	
	/**
	 * Remove a product ID filter for this handler.
	 * @param prodId
	 */
	public void removeFilterProductId(String prodId) {
		_logCon.removeFilterProductId(prodId);
	}

	public int getFilterLevel() {
		return _logCon.getFilterLevel();
	}
	
	public Hashtable getFilterProductIds() {
		return _logCon.getFilterProductIds();
	}
	
	public static String getTimestampFormat(){
		String format = System.getProperty("watt.server.dateStampFmt");
		if( format == null || format.length() == 0 ){
			format = Trace.DEFAULT_DATE_FORMAT;
		}
		return format;
	}

	public SCLogConsumer getSCLogConsumer() {
		return (SCLogConsumer) _logCon;
	}
	
	/**
	 * Synchronized so direct writes from several threads don't interleave; with a queue, writes
	 * happen only on the log thread.
	 */
	private synchronized void handleEntry(JournalLogEntry entry) {
		if (_queue != null) {
			_queue.enq(entry);
		} else {
			handleEntry1(entry);
		}
	}
	
	/**
	 * Write a single entry to the log, rolling over to a new file at midnight.
	 * @param entry
	 */
	private void handleEntry1(JournalLogEntry entry) {
		try {
			if (_filenamePattern != null) {
				// The first write at or after midnight closes the old file and opens a fresh one;
				// the new file is never opened in append mode.
				if (System.currentTimeMillis() >= _rollTime) {
					_osw.close();
					_filename = DailyFileUtil.generateFilename(_filenamePattern);
					_rollTime = DailyFileUtil.getMidnightTime();
					_fos = new java.io.FileOutputStream(_filename);
					// Define the output stream using the encoding of the server log
					_osw = new java.io.OutputStreamWriter(_fos, _encoding);
				}
			}
			// The class loader is refreshed whenever the cached one is missing or defunct, so
			// message lookups use a live loader.
			if (_loader == null || _loader.isDefunct()) {
				_loader = ServerClassLoader.getCurrent();
			}
			
			String msg = entry.getMessage(_loader, JournalLogger.getDateFormat());
			
			_osw.write(msg);
			_osw.write(_newLine);
			_osw.flush();
			// One failure notification per run of failures; a successful write re-arms it.
			_notifySent = false;
		} catch (java.io.IOException ex) {
			// Errors are reported once rather than on every failed entry, to avoid flooding the
			// consumer.
			if (!_notifySent) {
				_notifySent = true;
				_logCon.failureNotify(ex);
			}
		}
	}
	
	/**
	 * Single consumer of _queue; shutdownState goes 0 running, 1 draining, 2 finished.
	 */
	private class LogThread extends Thread {
		volatile int shutdownState = 0;
		LogThread() {
			setName("Log Thread");
		}
		@Override
		public void run() {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			while (true) {
				// Exits only after shutdown is requested and every queued entry has been written.
				if (shutdownState == 1 && _queue.isEmpty()) {
					shutdownState = 2;
					return;
				}
				JournalLogEntry entry = (JournalLogEntry) _queue.deq();
				// The null enqueued by shutdown only wakes the thread and is skipped here.
				if (entry != null) {
					handleEntry1(entry);
				}
			}
		}
		/**
		 * Blocks the caller, yielding, until the thread has drained the queue and set state 2, or
		 * the thread has ended.
		 */
		public void shutdown() {
			shutdownState = 1;
			_queue.enq(null);
			while (shutdownState == 1 && isAlive()) {
				Thread.yield();
			}
		}
	}
}
