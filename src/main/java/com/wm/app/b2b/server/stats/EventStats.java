/*
 * Counts invocations of one event kind with atomic counters: how many are running, started and
 * ended, the peak concurrency, elapsed times and the time of the last end. Callers pair start with
 * end, or startNoTime with endWithTime when they measure the time themselves. Each ending call
 * feeds updateStats, which buckets the count and duration per protocol slot once a service name
 * has been set. reset clears only started, ended and totalTime, so getAverageTime covers the
 * period since the last reset, while cumulativeTime and totalEvents give lifetime figures.
 */
package com.wm.app.b2b.server.stats;

import com.wm.app.b2b.server.InvokeState;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;

import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

public class EventStats {

    private AtomicInteger running;
    private AtomicInteger started;
    private AtomicInteger ended;
    private AtomicInteger maxRunning;
    private AtomicLong totalTime;
    private AtomicLong cumulativeTime;
    private AtomicLong totalEvents;
    private AtomicLong lastEvent;
    /**
     * Seven slots indexed by protocol ID 0 to 6; slot 6 also takes invocations that arrive with a
     * message envelope.
     */
    private AtomicLongArray perProtEvents = new AtomicLongArray(7);
    private AtomicLongArray perProtEventDuration = new AtomicLongArray(7);
    
    NSName  svcName;        // required for logging statistics
    AtomicBoolean reportFirstSoapInvoke;
    
    EventStats() {
        reportFirstSoapInvoke = new AtomicBoolean(false);
        svcName = null;
        running = new AtomicInteger();
        started = new AtomicInteger();
        ended = new AtomicInteger();	  
        maxRunning = new AtomicInteger();
        totalTime = new AtomicLong();
        cumulativeTime = new AtomicLong();
        totalEvents = new AtomicLong();
        lastEvent = new AtomicLong();
    }
    
    /**
     * Per-protocol counting in updateStats stays off until this is given a non-null name.
     */
    void setService ( NSName svc ) {
		svcName = svc;
	}
	
    /**
     * Returns the start timestamp in milliseconds, which the caller must hand back to end.
     */
    public long start() {
        running.incrementAndGet();
        started.incrementAndGet();
        maxRunning.set(Math.max(running.get(), maxRunning.get()));
        return System.currentTimeMillis();
    }

    public long end (long start) {
	    int cnt = running.decrementAndGet();
        // Clamps running at zero when end is called more often than start.
        if(cnt < 0) {
            running.set(0);
        }
        ended.incrementAndGet();
        totalEvents.incrementAndGet();
        lastEvent.set(System.currentTimeMillis());
        // Elapsed time is the end stamp minus the caller's start stamp: started at 1000 and ended
        // at 1250 gives 250 ms, added to both totals.
        long time = lastEvent.get() - start;
        totalTime.addAndGet(time);
        cumulativeTime.addAndGet(time);
        updateStats(time);
        return time;
    }
    
    void updateStats(long time){
    	if (svcName == null) return;
        // now update per-protocol invoke stats
        InvokeState currentState = InvokeState.getCurrentState();
		if (currentState != null) {
			Stack callstack = currentState.getCallStack();
			// Only invocations whose call stack holds at most two entries are counted per
			// protocol.
			if (callstack.size() > 2)
				return;
			// invocations arriving with a message envelope are counted under slot 6
			if (currentState.getIncomingMsgEnvelope() != null) {
				this.perProtEvents.incrementAndGet(6);
        		this.perProtEventDuration.addAndGet(6, time);
				return;
			}
			// The protocol ID indexes the arrays directly, so it has to lie in 0 to 6.
			int protId = currentState.getProtocolID();
			this.perProtEvents.incrementAndGet(protId);
        	this.perProtEventDuration.addAndGet(protId, time);
	        // Logs once per instance, the first time protocol ID 3 is counted.
	        if(currentState.getProtocolID()==3 &&
	        		!reportFirstSoapInvoke.get()){
	            JournalLogger.logDebugPlus(1, 1, 109, svcName);
	            reportFirstSoapInvoke.set(true);
	        }
        }
    }

    public long getPerProtocolCulmulativeRunTime(int protocolID){
    	// Out-of-range IDs return 0 instead of throwing.
    	if (protocolID < 0 || protocolID > 6)
    		return 0;
    	return this.perProtEventDuration.get(protocolID);
    }
    
    public long getPerProtocolNumInvokes(int protocolID){
    	if (protocolID < 0 || protocolID > 6)
    		return 0;
    	return this.perProtEvents.get(protocolID);
    }
    
    public long getAverageTime() {
	    int end = ended.get();
        if (end == 0) return 0;
        // Integer division over the period since the last reset: a totalTime of 900 over 3 ended
        // gives 300.
        return totalTime.get()/end;
    }
    
    public long getLifeTimeAverageTime() {
	    long total = totalEvents.get();
        if (total == 0) return 0;
        // Lifetime average, unaffected by reset.
        return cumulativeTime.get() / total;
    }
    
    /**
     * Get the total time used by this service. This value is updated
     * every time a service call finishes
     * @return the total time
     */
    public long getTotalTime() {
        return cumulativeTime.get();
    }

    public void reset(){
        started.set(0);
        ended.set(0);
        totalTime.set(0);
    }
    
    public long getRunning() {
        return running.get();
    }
    
    public long getMaxRunning() {
        return maxRunning.get();
    }
    
    public long getStarted() {
        return started.get();
    }
    
    public long getEnded() {
        return ended.get();
    }
    
    public long getTotalEvents() {
        return totalEvents.get();
    }
    
    public long getLastEvent() {
        return lastEvent.get();
    }

    public void startNoTime() {
        running.incrementAndGet();
        started.incrementAndGet();
        maxRunning.set(Math.max(running.get(), maxRunning.get()));
    }

    /**
     * The caller supplies the duration, so lastEvent is stamped here but is not used to compute
     * the time.
     */
    public void endWithTime(long time) {
	    int cnt = running.decrementAndGet();
        if(cnt < 0) {
            running.set(0);
        }
        ended.incrementAndGet();
        totalEvents.incrementAndGet();
        lastEvent.set(System.currentTimeMillis());
        totalTime.addAndGet(time);
        cumulativeTime.addAndGet(time);
        updateStats(time);
    }

    public void batchEndWithTime(int time) {
        // Lowers running by the given count in one step and counts one event, leaving ended and
        // cumulativeTime unchanged.
        running.addAndGet(- time);
        totalEvents.incrementAndGet();
        lastEvent.set(System.currentTimeMillis());
        totalTime.addAndGet(time);
    }
}
