/*
 * Groups the statistics of one service: run times, cache size, cache hits and prefetches, each in
 * its own EventStats, plus error and retry counters. Only run receives the service name, so only
 * run records per-protocol figures; the others are driven through endWithTime(0) and startNoTime
 * purely as counters.
 */
package com.wm.app.b2b.server.stats;

import com.wm.lang.ns.NSName;

/**
 * Keeps track of the service run statistics
 */
class ServiceStats
{
    NSName svc;        // service name
    EventStats run = new EventStats();
    EventStats cache = new EventStats();
    EventStats cacheHit = new EventStats();
    EventStats prefetch = new EventStats();
    boolean isCached = false;
    boolean isPrefetched = false;

    long numServiceErrors;
    long numTransientErrors;
    long numRetries;

    /**
     * The now argument is not stored.
     */
    ServiceStats( NSName svc, long now ) {
        numServiceErrors = 0;
        numTransientErrors = 0;
        numRetries = 0;
        this.svc = svc;
        run.setService(svc);
    }
    
    void reset() {
        run.reset();
        cache.reset();
        cacheHit.reset();
        prefetch.reset();
    }

    void start() {
        // The caller measures the duration itself and passes it to end.
        run.startNoTime();
    }

    void end(long time) {
        run.endWithTime(time);
    }

    void cacheHit() {
        cacheHit.endWithTime(0);
    }
    
    void prefetch() {
        prefetch.endWithTime(0);
    }

    void addCache() {
        // Cache entries use running as a live count: addCache raises it and delCache lowers it.
        cache.startNoTime();
    }

    void delCache() {
        cache.endWithTime(0);
    }
    
    void clearCache() {
        // Removes every currently counted entry in one batch by passing the running count.
        cache.batchEndWithTime((int) cache.getRunning());
    }
    
    void setCached(boolean cached) {
        this.isCached = cached;
    }

    void setPrefetched(boolean prefetched) {
        this.isPrefetched = prefetched;
    }

    boolean isCached(){
        return this.isCached;
    }
    
    boolean isPrefetched() {
        return this.isPrefetched;
    }

    long getCulmulativeRunTime(){
    	return this.run.getTotalTime();
    }
    
    long getPerProtocolCulmulativeRunTime(int protocolId){
    	return this.run.getPerProtocolCulmulativeRunTime(protocolId);
    }
    
    long getPerProtocolNumInvokes(int protocolId){
    	return this.run.getPerProtocolNumInvokes(protocolId);
    }
    
    long getCacheHitRatio(){
    	if (run.getTotalEvents() == 0)
    		return 0;
    	// Whole-number percentage of cache hits per run: 25 hits over 200 runs gives 12.
    	return 100*cacheHit.getTotalEvents()/run.getTotalEvents();
    }
    
    /**
     * Increments are synchronized on this object; the getters read without locking.
     */
    synchronized void addServiceError(){
    	this.numServiceErrors++;
    }
    
    long getNumServiceErrors(){
    	return this.numServiceErrors;
    }
    
    synchronized void addTransientError(){
    	this.numTransientErrors++;
    }
    
    long getNumTransientErrors(){
    	return this.numTransientErrors;
    }
    
    synchronized void addRetries(){
    	this.numRetries++;
    }
    
    long getRetries(){
    	return this.numRetries;
    }
}
