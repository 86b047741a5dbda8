/*
 * Collects server runtime statistics in static state shared by all callers: session and invocation
 * counts in EventStats objects, one ServiceStats per service in a concurrent map, error counters,
 * memory samples and VM thread counts. init must run first, since it creates the EventStats, date
 * formats and startTime, and then schedules a CronJob whose run() calls checkPointStats each
 * interval. A checkpoint derives the interval's request rates, samples memory into minute and hour
 * ring buffers, snapshots everything with getStatValues, pushes it to ClusterManager and resets
 * the per-interval counters. getStatValues and getSvcStatValues build Values maps for display, and
 * terminate cancels the job and closes the log.
 */
package com.wm.app.b2b.server.stats;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.LicenseManager;
import com.wm.app.b2b.server.LogManager;
import com.wm.app.b2b.server.LogWriter;
import com.wm.app.b2b.server.Scheduler;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.StateManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.PortStatusEvent;
import com.wm.app.b2b.server.event.StatEvent;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.CronJob;
import com.wm.util.JournalLogger;
import com.wm.util.Trace;
import com.wm.util.Values;
import com.wm.util.sort.QuickSort;
import com.wm.util.sort.Sortable;
import com.wm.util.xform.DateTimeDT;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Statistics implements Runnable {

	/**
	 * Built in init from the watt.server.dateStampFmt pattern; getStatValues uses it to format
	 * startTime.
	 */
	static SimpleDateFormat dateFormat;
	static String nl = System.getProperty("line.separator");
	/**
	 * Stays null until setLog receives a non-empty name; oldStatLogger and terminate check for
	 * null, getLogFile does not.
	 */
	static LogWriter logFile;
	/**
	 * Shared line buffer for oldStatLogger, which is synchronized on the class so concurrent calls
	 * cannot interleave their text.
	 */
	static StringBuffer sb = new StringBuffer();
	static Runtime runtime = Runtime.getRuntime();
	static int logTime = 60;
	static Date startTime;

	static CronJob mySchedule;

	/**
	 * Refreshed only by checkPoint; maxVMThreads is the highest value seen since the class loaded
	 * and is never reset.
	 */
	static int curVMThreads = 0;
	static int maxVMThreads = 0;
	
	/**
	 * Percentage of invocations ended versus started in the last interval, set by checkPoint; 100
	 * when nothing started.
	 */
	static int gSvcRate = 100;
	/**
	 * Started and ended invocation counts read from gRUNstats at the last checkpoint, just before
	 * it is reset.
	 */
	static long gSrpm = 0;
	static long gErpm = 0;
	/**
	 * Created by init and reset at every checkpoint after the snapshot is taken.
	 */
	static EventStats gSSNstats;
	static EventStats gStatefulSSNstats;
	static EventStats gRUNstats;
	static EventStats gServiceThreadStats;
	
	/**
	 * Lifetime counters, zeroed only by clearSysErrors; atomics let callers increment them without
	 * a lock.
	 */
	static AtomicLong gUnknownErrs = new AtomicLong();
	static AtomicLong gServiceErrs = new AtomicLong();
	
	// 1 minute service error monitoring
	static StatsCounter gServiceErrMonitor = new StatsCounter(60000);
	
	/**
	 * Filled lazily by getServiceStats; nothing here removes entries, so it grows with each
	 * distinct service name queried or invoked.
	 */
	static ConcurrentHashMap<NSName,ServiceStats> svcs = new ConcurrentHashMap<NSName, ServiceStats>(31);

	/**
	 * Together these form a 24-slot ring of hourly used-memory averages in KB; memSlicePos is the
	 * slot for the current hour, which stays 0 until the hour closes.
	 */
	static int memSlicePos = 0; // current slice position
	static int memSliceUsed = 0; // how many slices are used (max 24)
	static long [] memSlice = new long [24]; // one hour slices
	/**
	 * Per slot, the highest total heap (KB) sampled during that hour; getStatValues uses it to
	 * scale the chart.
	 */
	static long [] memSliceMax = new long [24]; // one hour slices, holds max of slice
	/**
	 * Start of the current hour window; checkPoint closes the hour once more than 3600000 ms have
	 * passed.
	 */
	static long memSliceLastTime = System.currentTimeMillis();
	/**
	 * Used-memory samples (KB) taken at each checkpoint in the current hour; with a 60 s poll that
	 * is one per minute, and samples past the 60th are dropped.
	 */
	static long [] hourSlice = new long [60]; // 1 minute slices
	static int hourSliceUsed = 0;
		
	static long gBrokerXportSent = 0;
	static long gBrokerXportRecv = 0;
	/**
	 * Guards updates to the two broker counters; the getters read them without this lock.
	 */
	static Object gBrokerXportSync = new Object();
	
	/**
	 * Maps a trigger name to a Vector of info maps; all changes go through gDocsDupeOrInDoubtSync.
	 */
	static Hashtable gDocsDupeOrInDoubt = new Hashtable();
	static Object gDocsDupeOrInDoubtSync = new Object();
	static DateFormat dtFormat;
	static DateFormat tFormat;
	/**
	 * When true, getStatValues reconciles session and license counts with StateManager before
	 * reporting them.
	 */
	static boolean refreshLicensedSessions = Config.getBooleanProperty(false,"watt.server.stats.updateLicensedSessionsCount");

	/**
	 * A relative name is resolved against the server home directory. A null or empty name leaves
	 * any existing logFile untouched.
	 */
	public static void setLog(String logfile) {
		if (logfile == null || logfile.length() == 0)
			return;

		File f = new File(logfile);
		if (!f.isAbsolute()) {
			f = new File(Server.getHomeDir(), logfile);
			logfile = f.getAbsolutePath();
		}
		logFile = LogManager.openLogWriter(logfile);
		
		// Column header in the same order oldStatLogger writes its fields.
		String hd = "TotalMem         FreeMem          CurT MaxT SSNs SSNx SSNAvg   REQs REQx REQAvg   StartReq EndReq";
		logFile.write(hd);
	}
	
	/**
	 * Requires setLog to have opened a log first.
	 */
	public static String getLogFile() {//for path
		return logFile.getPath();
	}

	/**
	 * Reads watt.server.stats.pollTime in seconds (default 60) and returns milliseconds. In
	 * cluster mode values outside 1..60 become 60, so "30" gives 30000 and "90" gives 60000; a
	 * non-numeric value gives 60000.
	 */
	public static long getLogInterval() { 
		
		long logInt;
		
		try {
			logInt = Long.valueOf(Config.getProperty("60","watt.server.stats.pollTime")).longValue();
			
			//fix the logInterval in cluster mode
			if(ClusterManager.isConfigForCluster() && (logInt<1 || logInt>60)) {
            	logInt = 60;
            	JournalLogger.logWarning(186,33);
            }	
			logInt = logInt * 1000;	
		}
		
		catch(NumberFormatException nfe) {
			logInt = 60000;
		}
		return logInt;
	}
	
	
	/**
	 * Order matters: the EventStats and startTime must exist before the job is scheduled, because
	 * the first run() reads them.
	 */
	public static void init() {
        setLog(Config.getProperty("watt.server.stats.logfile"));	
		dtFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);
		dateFormat = new SimpleDateFormat(Config.getProperty(Trace.DEFAULT_DATE_FORMAT, "watt.server.dateStampFmt"));
		tFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		// make sure conversions in dt methods use the local timezone
		dtFormat.setTimeZone(TimeZone.getDefault());
		tFormat.setTimeZone(TimeZone.getDefault());
		long now = System.currentTimeMillis();
		startTime = new Date(now);
		
		gSSNstats = new EventStats();
		gRUNstats = new EventStats();
		gServiceThreadStats = new EventStats();
		gStatefulSSNstats = new EventStats();
				
		// The interval comes from getLogInterval, so a pollTime change takes effect only on the
		// next init.
		mySchedule = new CronJob("Statistics Log", new Statistics(), 0, getLogInterval(), Scheduler.getCron(), true);
		Scheduler.scheduleTask(mySchedule);
	}

	/**
	 * Invoked by the scheduler once per interval.
	 */
	public void run() {
		checkPointStats();
	}
	
	// Send out stats events.
	//
	private static void checkPointStats() {
		// checkPoint, and with it the memory sampling, interval resets and cluster update, runs
		// only when something subscribes to StatEvent.
		if (EventManager.hasSubscribers("com.wm.app.b2b.server.event.StatEvent")) {
			Values statsValues = checkPoint();
	        StatEvent statevent = new StatEvent(statsValues);
	        EventManager.sendEvent(statevent);
		}

		// send listening port information as an event to any subscribers
		if (EventManager.hasSubscribers("com.wm.app.b2b.server.event.PortStatusEvent")) {
			// Port status events are sent on their own, whether or not StatEvent has subscribers.
			PortStatusEvent lse = new PortStatusEvent("port info");
			EventManager.sendEvent(lse);
		}
	}

	/**
	 * Runs once per scheduled interval, before the counters are reset, so the values read here
	 * cover the interval just ended.
	 */
	private static Values checkPoint() {
		
		//call countThreads to get an updated thread count
		curVMThreads = countThreads();
	
		maxVMThreads = Math.max(curVMThreads, maxVMThreads);

		long st = gRUNstats.getStarted();
		long et = gRUNstats.getEnded();

		gSrpm = st > 0 ? st : 0;
		gErpm = et > 0 ? et : 0;
		
		// Worked example: 200 started and 150 ended gives 10000*150/200 = 7500, then 7500/100 =
		// 75. More ended than started (calls begun earlier) is reported as 100.
		if (gSrpm == 0 || gErpm > gSrpm) {
			gSvcRate = 100;
		}
		else {
			gSvcRate = (int)(10000*gErpm/gSrpm)/100;
		}
		
		// store hourly (24-hours slices) values
		long now = System.currentTimeMillis();
		// Closing an hour averages its samples into the current slot and advances; this checkpoint
		// takes no memory sample. Samples 100, 200 and 300 give 200.
		if (memSliceLastTime + 3600*1000L < now) {
			memSliceLastTime = now;
			long avg = 0;
			if (hourSliceUsed > 0) {
				for (int i = 0; i < hourSliceUsed; i++) {
					avg += hourSlice[i];
				}
				avg = avg / hourSliceUsed;
			}
			// reset for next hour
			hourSliceUsed = 0;
			
			memSlice[memSlicePos] = (int)avg;
			memSlicePos++;
			// The position wraps 23 to 0, and memSliceUsed stops counting at 24.
			if (memSlicePos == 24) memSlicePos = 0;
			if (memSliceUsed < 24) memSliceUsed++;
			
			// reset for next hour
			memSlice[memSlicePos] = 0;
			memSliceMax[memSlicePos] = 0;
		}
		// filling the current slice with values 
		else if (hourSliceUsed < 60) {
			long totalMem = runtime.totalMemory()/1024;
			long usedMem = totalMem-runtime.freeMemory()/1024;
			if (totalMem > memSliceMax[memSlicePos]) memSliceMax[memSlicePos] = totalMem;
			hourSlice[hourSliceUsed] = usedMem;
			hourSliceUsed++;
		}
		
		// Per-service interval stats are reset at the same point as the global EventStats.
		Enumeration e = getAllServiceStats();
		while (e.hasMoreElements()) {
			ServiceStats s = (ServiceStats)e.nextElement();
			s.reset();
		}

		// The snapshot is taken before the resets below, so both the returned and the cluster
		// values describe the interval that just ended.
		Values savedStats = getStatValues();
		ClusterManager.updateServerStats(getStatValues(), false);
		
		gSSNstats.reset();
		gRUNstats.reset();
		gStatefulSSNstats.reset();
		gServiceThreadStats.reset();
		
		// return stats values so that they can be sent as part of a StatEvent
		return savedStats;

	}
	
	/**
	 * Thread.enumerate silently drops threads that do not fit the array, so the array starts at
	 * twice activeCount and doubles until the count comes back below its size. With activeCount 50
	 * the array holds 100; if all 100 fill, it retries with 200.
	 */
	private static int countThreads() {
		
		ThreadGroup tGroup = findTopThreadGroup();
		boolean maxTooLow = true;
		int maxThreadCount = tGroup.activeCount() * 2; //First estimate for max threads
		int returnCount = 0;
		
		while(maxTooLow) {
			
			returnCount = countThreadsInGroup(tGroup, maxThreadCount);
			
			if(returnCount < maxThreadCount) {
				maxTooLow = false;
			}
			else {
				maxThreadCount *= 2; //Estimated max threads was too low go around
			}
		}
		
		return returnCount;
		
	}
	
	
	/**
	 * Walks parent links from the current thread's group until getParent returns null, giving the
	 * root group whose recursive enumeration covers every thread in the VM.
	 */
	private static ThreadGroup findTopThreadGroup() {
	
		ThreadGroup tempGroup = Thread.currentThread().getThreadGroup(); 
		ThreadGroup returnGroup = null;
		
		while(tempGroup != null) {
			returnGroup = tempGroup;
			tempGroup = returnGroup.getParent();
		}
		
		return returnGroup;
	}
	
	
	/**
	 * With recursion enabled, enumerate includes subgroups; only filled (non-null) slots are
	 * counted.
	 */
	private static int countThreadsInGroup(ThreadGroup inGroup, int inMaxCount) {
	
		Thread[] enumResults = new Thread[inMaxCount];
		
		inGroup.enumerate(enumResults, true);
		
		int returnCount = 0;
		
		for(int ndx = 0; ndx < enumResults.length; ndx++) {
			if(enumResults[ndx] != null) {
				returnCount++;
			}
		}
		
		return returnCount;
	}

	
	/**
	 * Cancels the checkpoint job before closing the log.
	 */
	public static void terminate() {
		Scheduler.cancelTask(mySchedule);
		if (logFile != null)
			logFile.close();
	}

	/**
	 * Value from the last checkpoint, not recomputed here.
	 */
	public static int getServiceRate() {
		return gSvcRate;
	}

	/**
	 * The lock keeps concurrent read-modify-write updates from being lost.
	 */
	public static void addBrokerXportSent(long count) {
		synchronized(gBrokerXportSync) {
			gBrokerXportSent+= count;
		}
	}

	public static void addBrokerXportRecv(long count) {
		synchronized(gBrokerXportSync) {
			gBrokerXportRecv+= count;
		}
	}

	public static long getBrokerXportRecvCount() {
		return gBrokerXportRecv;
	}

	public static long getBrokerXportSentCount() {
		return gBrokerXportSent;
	}
	
	/**
	 * The first info for a trigger creates its Vector and later ones append; the lock makes the
	 * check-then-put atomic.
	 */
	public static void addDupeOrInDoubtDocInfo(String triggerName, HashMap info) {
		synchronized(gDocsDupeOrInDoubtSync){
			if(gDocsDupeOrInDoubt.containsKey(triggerName)){
				Vector entries = (Vector)gDocsDupeOrInDoubt.get(triggerName);
				entries.addElement(info);
			}
			else{
				Vector v = new Vector();
				v.addElement(info);
				gDocsDupeOrInDoubt.put(triggerName, v);
			}
		}
	}
	
	/**
	 * Returns the live table, so callers see later additions and clears.
	 */
	public static Hashtable getDupeOrInDoubtDocsInfo(){
		return gDocsDupeOrInDoubt;
	}
	
	public static void clearDupeOrInDoubtDocsStat(){
		synchronized(gDocsDupeOrInDoubtSync){
		    gDocsDupeOrInDoubt.clear();
		}
	}
	
	public static void clearTriggerDupeOrInDoubtDocsStat(String triggerName){
		synchronized(gDocsDupeOrInDoubtSync){
		    gDocsDupeOrInDoubt.remove(triggerName);
		}	
	}
	
	public static void clearSysErrors() {
		gUnknownErrs.set(0);
		gServiceErrs.set(0);
	}
	
	public static void addUnknownError() {
		gUnknownErrs.incrementAndGet();
	}
	
	/**
	 * Counts globally and in the one-minute monitor only, without attributing the error to a
	 * service.
	 */
	public static void addServiceError() {
		gServiceErrs.incrementAndGet();
		
		// 1 minute service error count monitoring
		gServiceErrMonitor.addToCount();
	}
	
	/**
	 * A null name still counts toward the global and one-minute totals.
	 */
	public static void addServiceError(NSName se) {
		if (se != null) {
			ServiceStats ss = getServiceStats(se);
			
			// Paranoia check: this should never be null
			if (ss != null)	ss.addServiceError();
		}
		gServiceErrs.incrementAndGet();
		
		// 1 minute service error count monitoring
		gServiceErrMonitor.addToCount();
	}
	
	/**
	 * Returns 0 for null; for an unseen service, getServiceStats adds a fresh entry to svcs as a
	 * side effect.
	 */
	public static long getNumServiceErrors(NSName se) {
		long count = 0;
		if(se != null) {
			ServiceStats ss = getServiceStats(se);
			
			// Paranoia check: this should never be null
			if (ss != null)	count = ss.getNumServiceErrors();
		}
		return count;
	}
	
	/**
	 * Unlike service errors, transient errors have no global counter; a null name is ignored.
	 */
	public static void addTransientError(NSName se) {
		if (se != null) {
			ServiceStats ss = getServiceStats(se);
			
			// Paranoia check: this should never be null
			if (ss != null)	ss.addTransientError();
		}
	}
	
	public static long getNumTransientErrors(NSName se) {
		long count = 0;
		if(se != null) {
			ServiceStats ss = getServiceStats(se);
			
			// Paranoia check: this should never be null
			if (ss != null)	count = ss.getNumTransientErrors();
		}
		return count;
	}
	
	/**
	 * Same pattern as transient errors: per-service only, null ignored.
	 */
	public static void addServiceRetries(NSName se) {
		if (se != null) {
			ServiceStats ss = getServiceStats(se);
			
			// Paranoia check: this should never be null
			if (ss != null)	ss.addRetries();
		}
	}
	
	public static long getNumServiceRetries(NSName se) {
		long count = 0;
		if(se != null) {
			ServiceStats ss = getServiceStats(se);
			
			// Paranoia check: this should never be null
			if (ss != null)	count = ss.getRetries();
		}
		return count;
	}
	
	/**
	 * getTotalSessions adjusts the running session count by calling this and endSession, so each
	 * start is expected to be matched by one end.
	 */
	public static long startSession() {
		return(gSSNstats.start());
	}
	
	public static long startStatefulSession() {
		return(gStatefulSSNstats.start());
	}

	public static long endSession(long start) {
		return(gSSNstats.end(start));
	}
	
	public static long endStatefulSession(long start) {
		return(gStatefulSSNstats.end(start));
	}

	/**
	 * Services whose interface name starts with "wm.server." are not counted and return 0;
	 * otherwise the per-service and global counters both start.
	 */
	public static long startInvoke(NSName svc) {
		long time = 0;
		
		if (!isServerService(svc)) {
			getServiceStats(svc).start(); 
			time = gRUNstats.start();
		}
		return time;
	}

	/**
	 * The value returned by the global end is passed on to the per-service stats.
	 */
	public static long endInvoke(NSName svc, long start) {
		long time = 0;
		
		if (!isServerService(svc)) {
			time = gRUNstats.end(start);
			getServiceStats(svc).end(time);
		}
		return time;
	}
	
	/**
	 * Counted separately from gRUNstats; getServiceThreadCount and getServiceThreadPeak report it.
	 */
	public static void startServiceThreadCount(NSName svc) {
		if (!isServerService(svc)) {
			gServiceThreadStats.start();
		}
	}

	public static void endServiceThreadCount(NSName svc, long start) {
		if (!isServerService(svc)) {
			gServiceThreadStats.end(start);
		}
	}
	
	/**
	 * These cache methods are synchronized on the class, so they run one at a time and also
	 * exclude oldStatLogger.
	 */
	public synchronized static void cacheHit(NSName svc) {
		if (isServerService(svc)) return;
		getServiceStats(svc).cacheHit();
	}

	public synchronized static void prefetch(NSName svc) {
		if (isServerService(svc)) return;
		getServiceStats(svc).prefetch();
	}

	public synchronized static void addCacheEntry(NSName svc) {
		if (isServerService(svc)) return;
		getServiceStats(svc).addCache();
	}

	public synchronized static void delCacheEntry(NSName svc) {
		if (isServerService(svc)) return;
		getServiceStats(svc).delCache();
	}

	public synchronized static void clearCacheEntry(NSName svc) {
		if (isServerService(svc)) return;
		getServiceStats(svc).clearCache();
	}
	
	/**
	 * Both flags are set under the class lock, so a reader of the cache methods never sees one
	 * changed without the other.
	 */
	public synchronized static void setCacheParams(NSName svc, boolean isCached, boolean isPrefetched) {
		if (isServerService(svc)) return;
		ServiceStats ss = getServiceStats(svc);
		ss.setCached(isCached);
		ss.setPrefetched(isPrefetched);
	}

	/**
	 * putIfAbsent settles races: if two threads create an entry for the same name, both use the
	 * one that won, so no counts go into a discarded object.
	 */
	private static ServiceStats getServiceStats(NSName svc) {
		ServiceStats ss = svcs.get(svc);
		if (ss == null) {
			ss = new ServiceStats(svc, System.currentTimeMillis());
			ServiceStats alreadyCached = svcs.putIfAbsent(svc, ss);
			if (alreadyCached != null) ss = alreadyCached;
		}
		return ss;
	}
	
	private static Enumeration getAllServiceStats() {
		return svcs.elements();
	}

	/**
	 * Creates an entry for an unseen service, including "wm.server." ones that invoke tracking
	 * skips.
	 */
	public static long getCulmulativeRunTime(NSName svc) {
	    ServiceStats ss = getServiceStats(svc);
		return ss.getCulmulativeRunTime();
	}

	public static long getPerProtocolCulmulativeRunTime(NSName svc, int protocolId){
		ServiceStats ss = getServiceStats(svc);
		return ss.getPerProtocolCulmulativeRunTime(protocolId);
	}

	public static long getPerProtocolNumInvokes(NSName svc, int protocolId){
		ServiceStats ss = getServiceStats(svc);
		return ss.getPerProtocolNumInvokes(protocolId);
	}

	
	public static Values getStatValues() {
		return getStatValues(Locale.getDefault());
	}
	
	/**
	 * A null locale falls back to the default. Requires init to have set startTime and dateFormat.
	 */
	public static Values getStatValues(Locale l) {
		if(l == null){
			l = Locale.getDefault();
		} 
		ResourceBundle Bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.stats.resources.StatisticsResourceBundle",l);
		String UPTIME_DAYS_FORMAT = Bundle.getString("UptimeFormatDays");
		String UPTIME_DAY_FORMAT = Bundle.getString("UptimeFormatDay");
		String UPTIME_NODAY_FORMAT = Bundle.getString("UptimeFormatNoDay");
		
		long st = System.currentTimeMillis() - startTime.getTime();
		Object [] upInfo = new Object [4];
		
		// Splits uptime into whole units: 90061000 ms is 1 day, 1 hour, 1 minute and 1 second.
		long day = st/(1000*60*60*24); // number of days
		st = st - day*(1000*60*60*24); // subtract days, prepare for hours
		long hr = st/(1000*60*60); // number of full hours
		st = st - hr*(1000*60*60); // subtract hours, prepare for minutes
		long min = st/(1000*60); // number of full minutes
		st = st - min*(1000*60); // subtract minutes, prepare for seconds
		long sec = st/1000;
		
		upInfo[0] = Long.valueOf(day);
		upInfo[1] = Long.valueOf(hr);
		upInfo[2] = Long.valueOf(min);
		upInfo[3] = Long.valueOf(sec);
		
		Values v = new Values();
		v.put("startTime", dateFormat.format(startTime));
		
		String pattern = null;
		// More than one day uses the plural pattern, exactly one the singular, and under a day the
		// pattern without days.
		if (day > 1)
			pattern = UPTIME_DAYS_FORMAT;
		else if (day > 0)
			pattern = UPTIME_DAY_FORMAT;
		else
			pattern = UPTIME_NODAY_FORMAT;
		
		v.put("uptime", MessageFormat.format(pattern, upInfo));
		long usedMem = 0, maxMem = 0, totalMem = 0, freeMem = 0;
		long freeMemPer = 0, usedMemPer = 0, memSliceMaxMax = 0;
		// Sizes are in KB and percentages are whole numbers: total 1000 and free 250 give
		// freeMemPer 25 and usedMemPer 75.
		try {
			totalMem = runtime.totalMemory()/1024;
			freeMem = runtime.freeMemory()/1024;
			usedMem = totalMem-freeMem;
			maxMem = runtime.maxMemory()/1024;
			if(totalMem > 0) {
				freeMemPer = ((freeMem * 100) / (totalMem)) ;
				usedMemPer = 100 - freeMemPer;
			}			
			v.put("maxMem",maxMem);
			v.put("totalMem",totalMem);
			v.put("freeMem",freeMem);
			v.put("usedMem",usedMem);
			v.put("freeMemPer", freeMemPer);
			v.put("usedMemPer", usedMemPer);
			// The chart scale starts at the current heap size, so current memory never exceeds 100
			// percent.
			memSliceMaxMax = totalMem;
		} catch (Exception e) {}
		
		Values mem = new Values(); 

		for (int i = 0; i < 24; i++) {
			if (memSliceMax[i] > memSliceMaxMax)
				memSliceMaxMax = memSliceMax[i];
		}
		// A floor of 1000 KB keeps the divisor non-zero and the scale from being tiny.
		if (memSliceMaxMax < 1000) memSliceMaxMax = 1000;
		
		// Starts at the current-hour slot, then runs oldest to newest; with memSlicePos 5, slot 5
		// gets key "24", slot 6 "23", and slot 4 "1". An empty slot shows percent "1" and actual
		// "0"; otherwise 512000*100/1024000 gives 50.
		int j = memSlicePos;
		for (int i = 0; i < 24; i++) { 
			Values sub = new Values();
			if (memSlice[j] == 0) {
				sub.put("percent", "1");
				sub.put("actual", "0");
			}
			else {
				long percent = (memSlice[j]*100)/memSliceMaxMax;
				sub.put("percent", (int)percent);
				sub.put("actual", memSlice[j]);
			}
			mem.put(24-i+"", sub);
			
			j++;
			if (j >= 24) j = j - 24; 
		}
		long conn = 0, connMax = 0;
        int ssnUsed = 0, ssnPeak = 0;

        // Reconciling may change the session and seat counts as a side effect, and each peak is
        // raised to at least the current value.
        if(refreshLicensedSessions){
        	conn = getTotalSessions();
        	connMax = gSSNstats.getMaxRunning();
			if (connMax < conn) {
				connMax = conn;
			}
			ssnUsed = getLicensedSessions();
			ssnPeak = LicenseManager.getPeak();
			if (ssnPeak < ssnUsed) {
				ssnPeak = ssnUsed;
			}
        }
        else{
            conn = getTotalSessions();
        	connMax = gSSNstats.getMaxRunning();
        	ssnUsed = LicenseManager.getUsed();
        	ssnPeak = LicenseManager.getPeak();
        }
		v.put("memArray", mem);
		v.put("memArrayMax", (int)memSliceMaxMax);
		v.put("svrT", gRUNstats.getRunning());
		v.put("svrTMax", gRUNstats.getMaxRunning());
		v.put("srvThreadCount", getServiceThreadCount());
		v.put("srvThreadCountPeak", getServiceThreadPeak());
		v.put("sysT", curVMThreads);
		v.put("sysTMax", maxVMThreads);
		v.put("conn", conn);
		v.put("connMax", connMax);
		v.put("connAvg", gSSNstats.getAverageTime());
		v.put("reqTotal", gRUNstats.getEnded());
		v.put("reqLifetime", gRUNstats.getTotalEvents());
		v.put("reqAvg", gRUNstats.getAverageTime());
		v.put("reqTotAvg", gRUNstats.getLifeTimeAverageTime());
		v.put("newReqPM", gSrpm);
		v.put("endReqPM", gErpm);
		v.put("errSvc", gServiceErrs.get());
		v.put("errSys", gUnknownErrs.get());
		v.put("svcRate", gSvcRate);
		v.put("ssnUsed",ssnUsed);
		v.put("ssnPeak", ssnPeak);
		v.put("ssnMax",KeyInfo.getLicenses());
		v.put("connStatefulSessionsCurrent", gStatefulSSNstats.getRunning());
		v.put("connStatefulSessionsPeak", gStatefulSSNstats.getMaxRunning());
		v.put("connStatefulSessionsLimit", SessionManager.getStatefulSessionMax());
		return v;
	}

	/**
	 * Return the statistics of all services
	 * 
	 * @param cachedOnly - true if cached services only are being shown; selects the opposite display option
	 * @return service statistics 
	 */
	public static Values getSvcStatValues(boolean cachedOnly) {
		Values out = new Values();
		Vector v = new Vector();
		Enumeration e = getAllServiceStats();
		while (e.hasMoreElements()) {
			ServiceStats s = (ServiceStats)e.nextElement();

			long lastAccess = s.run.getLastEvent();
			long sAccessTotal = s.run.getTotalEvents();
			long cHitTotal = s.cacheHit.getTotalEvents();
			long hitRatio = div(cHitTotal*100, sAccessTotal);
			
			Values x = new Values();
			// &nbsp; forces row to shrink if there are no values
			x.put("name", s.svc.toString().toUpperCase());
			x.put("ifc", s.svc.getInterfaceName());
			x.put("svc", s.svc.getNodeName());
			x.put("isCached", s.isCached() ? "Y" : "N");
			x.put("isPrefetched", s.isPrefetched() ? "Y" : "N");
			x.put("sAccessLast", toDate(lastAccess)); 
			x.put("sAccessTotal", toLong(sAccessTotal));
			x.put("sRunning", toLong(s.run.getRunning()));
			x.put("cHitLast", toDate(s.cacheHit.getLastEvent()));
			x.put("cHitTotal", toLong(cHitTotal));
			x.put("cHitRatio", toLong(hitRatio));
			x.put("cEntries", toLong(s.cache.getRunning()));
			x.put("cExpires", toLong(s.cache.getEnded()));
			x.put("cPrefetchLast", toDate(s.prefetch.getLastEvent()));
			x.put("cPrefetchTotal", toLong(s.prefetch.getTotalEvents()));
			x.put("cPrefetched", toLong(s.prefetch.getEnded()));
			v.addElement(x);
		}
		int i = v.size();
		if (i > 0) {
			Values [] va = new Values[i];
			v.copyInto(va);
			// The cast works only because each element is a Values, which must implement Sortable;
			// rows are ordered by that ordering.
			QuickSort.sort((Sortable[]) (Object) va);
			out.put("SvcStats", va);
		}
		if(cachedOnly) {
			out.put("option","all");
			out.put("optionMsg","Show All Services");
		} 
		else {
			out.put("option","cached");
			out.put("optionMsg","Show Cached Services Only");
		}
		
		return out;
	}
	
	/**
	 * A zero divisor yields 0 instead of throwing.
	 */
	private static long div(long l1, long l2) {
		if (l2 == 0) return 0;
		return l1/l2;
	}
	
	
	/**
	 * Zero and negative values both render as a blank HTML cell.
	 */
	private static String toLong(long l) {
		// &nbsp; forces row to shrink if there are no values
		return l > 0 ? Long.toString(l) : "&nbsp;";
	}
	
	/**
	 * Formats with the configured date-stamp pattern in the locale of the current invocation.
	 */
	private static String toDate(long l) {
		if (l > 0) {
			return DateTimeDT.convertDate(new Date(l), Config.getProperty(Trace.DEFAULT_DATE_FORMAT, "watt.server.dateStampFmt"), null, InvokeState.getCurrentLocale());
		} 
		else {
			// &nbsp; forces row to shrink if there are no values
			return "&nbsp;";
		}
	}
	
	/**
	 * The prefix match excludes built-in server services from invoke, thread and cache statistics.
	 */
	private static boolean isServerService(NSName service) {

		if ((service.getInterfaceName().toString()).startsWith("wm.server.",0)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Pads single digits to two places: 7 gives "07" and 12 stays "12".
	 */
	private static String Begin0(long num) {
		return num < 10 ? "0" + Long.toString(num) : Long.toString(num);
	}
	
	/**
	 * KB, matching getStatValues.
	 */
	public static long getFreeMem() {
		return runtime.freeMemory()/1024;
	}

	public static long getTotalMem() {
		return runtime.totalMemory()/1024;
	}

	public static long getMaxMem() {
		return runtime.maxMemory()/1024;
	}

	/**
	 * Value from the last checkpoint.
	 */
	public static long getNumThreads() {
		return curVMThreads;
	}

	public static long getConns() {
		return gSSNstats.getRunning();
	}

	public static long getConnsStateful() {
		return gStatefulSSNstats.getRunning();
	}

	public static long getReqBeg() {
		return gSrpm;
	}
	
	public static long getReqEnd() {
		return gErpm;
	}

	/**
	 * Reports invocations running under gRUNstats, not gServiceThreadStats, which
	 * getServiceThreadCount reads.
	 */
	public static long getServiceThreadsCount() {
		return gRUNstats.getRunning();
	}

	/**
	 * Writes one line per call, in header column order. Memory comes straight from Runtime in
	 * bytes, while the other fields come from the given Values. Does nothing if no log is open;
	 * IOExceptions are logged.
	 */
	public synchronized static void oldStatLogger(Values in) {
		if (logFile == null)
			return;

		try {
			sb.setLength(0);
			sb.append(LogWriter.longToChars(runtime.totalMemory()));
			sb.append(' ');
			sb.append(LogWriter.longToChars(runtime.freeMemory()));
			sb.append(' ');
			sb.append(LogWriter.shortToChars((short)in.getInt("sysT")));
			sb.append(' ');
			sb.append(LogWriter.shortToChars((short)in.getInt("sysTMax")));
			sb.append(' ');
			sb.append(LogWriter.shortToChars((short)in.getInt("conn")));
			sb.append(' ');
			sb.append(LogWriter.shortToChars((short)in.getInt("connMax")));
			sb.append(' ');
			sb.append(LogWriter.intToChars(in.getInt("connAvg")));
			sb.append(' ');
			sb.append(LogWriter.shortToChars((short)in.getInt("svrT")));
			sb.append(' ');
			sb.append(LogWriter.shortToChars((short)in.getInt("svrTMax")));
			sb.append(' ');
			sb.append(LogWriter.intToChars(in.getInt("reqAvg")));
			sb.append(' ');
			sb.append(LogWriter.intToChars(in.getInt("newReqPM")));
			sb.append(' ');
			sb.append(LogWriter.intToChars(in.getInt("endReqPM")));
			sb.append(nl);
			logFile.write(sb.toString());
			logFile.flush();
		} catch (IOException e) {
			Server.logError(e);
		}
	}
	
	/**
	 * Brings gSSNstats in line with StateManager by calling endSession or startSession once per
	 * difference: 12 running against 10 existing means two endSession calls and a result of 10. A
	 * -1 from StateManager, or any throwable, leaves the running count as it is.
	 */
	private static long getTotalSessions(){
		long totalSessions = gSSNstats.getRunning();
		try{
			long existingSessions = getTotalSessionsFromStateManager();
			if(existingSessions != -1){
				if(totalSessions > existingSessions){
			       long diff =  totalSessions - existingSessions;
			       for(long i=0; i<diff; i++){
			    	   endSession(System.currentTimeMillis());
			       }
			       totalSessions = existingSessions;
				}
				else if(totalSessions < existingSessions){
					long diff =  existingSessions - totalSessions;
					for(long i=0; i<diff; i++){
						startSession();
					}
			        totalSessions = existingSessions;
			    }
			}
		}catch(Throwable t){
            totalSessions = gSSNstats.getRunning();
        }
		return totalSessions;
	}
	
	
	/**
	 * Returns -1 as a failure signal when StateManager throws anything.
	 */
	private static long getTotalSessionsFromStateManager(){
		long existingSessions = 0;
		try{
			Enumeration e=StateManager.getSessionIDs();
			while(e.hasMoreElements()){
				existingSessions++;
				e.nextElement();
			}	
		}catch(Throwable t){
			existingSessions = -1;
		}
		return existingSessions;
	}
	
	/**
	 * Same reconciliation for license seats: 5 used against 7 existing calls addSeat twice and
	 * returns 7.
	 */
	private static int getLicensedSessions(){
		int licensedSessions = LicenseManager.getUsed();
        try{
        	int existingSessions = getLicensedSessionsFromStateManager();
        	if(existingSessions != -1){
        	    if(licensedSessions > existingSessions){
        	       int diff =  licensedSessions - existingSessions;
                   for(int i=0; i<diff; i++){
                	   LicenseManager.releaseSeat();
                   }
                   licensedSessions = existingSessions;
        	    }
        	    else if(licensedSessions < existingSessions){
        	       int diff =  existingSessions - licensedSessions;
                   for(int i=0; i<diff; i++){
                	   LicenseManager.addSeat();
                   }
                   licensedSessions = existingSessions;
        	    }
        	}
        }catch(Throwable t){
        	licensedSessions = LicenseManager.getUsed();
        }
        return licensedSessions;
	}
	
	/**
	 * Counts sessions found in StateManager, skipping IDs with no session and sessions whose user
	 * is an administrator; sessions with no user are counted.
	 */
	private static int getLicensedSessionsFromStateManager(){
		int existingSessions = 0;
		try{
			Enumeration e=StateManager.getSessionIDs();
			while(e.hasMoreElements()){
				String ssnid=(String)e.nextElement();
				if(ssnid!=null){
					Session next=StateManager.getSession(ssnid);
					if (next!=null){
						User user=next.getUser();
						if (user!=null && (user==null||user.isAdministrator())) continue;
						existingSessions++;
					}
				}
			}
		}catch(Throwable t){
			existingSessions = -1;
		}
		return existingSessions;
	}
	/**
	 * Returns the peak count of services running in separate threads
	 * @return long
	 */
	public static long getServiceThreadPeak() {
		// Peak as tracked by gServiceThreadStats, which is reset at every checkpoint.
		return gServiceThreadStats.getMaxRunning();
	}

	/**
	 * Returns the number of services running in separate threads
	 * @return long
	 */
	public static long getServiceThreadCount() {
		return gServiceThreadStats.getRunning();
	}
	
	/**
	 * Retrieve the number of service errors within the last minute. 
	 */
	public static int getServiceErrCountForLastMinute() {
		// Fed by both addServiceError overloads through gServiceErrMonitor, not by
		// addUnknownError.
		return gServiceErrMonitor.getCount();
	}
	
}
