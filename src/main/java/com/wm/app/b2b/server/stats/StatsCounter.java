/*
 * Counts events inside a sliding time window by keeping their timestamps in a priority queue,
 * oldest first, and dropping those older than the window on each add or read.
 */
package com.wm.app.b2b.server.stats;

import java.util.PriorityQueue;

public class StatsCounter {
    
    private PriorityQueue<Long> _counterQueue;
    private final long _statsWindow;
    private long _lastEntry = 0;
    
    public StatsCounter(int statsWindow) {
        // A non-positive window falls back to 60000 ms.
        if(statsWindow <= 0)
            statsWindow = 60*1000;
        _statsWindow = statsWindow;
        _counterQueue = new PriorityQueue<>();
    }
    
    public void addToCount() {
        long currentTime = System.currentTimeMillis();
        synchronized(_counterQueue) {
            // If the newest entry is already outside the window, every entry is stale, so the
            // queue is cleared instead of pruned one by one.
            if(_lastEntry != 0 && currentTime - _statsWindow > _lastEntry)
                _counterQueue.clear();
            _counterQueue.add(currentTime);
            _lastEntry = currentTime;
            while(!_counterQueue.isEmpty() && currentTime - _counterQueue.peek() > _statsWindow)
                _counterQueue.remove();
        }
    }
    
    public int getCount() {
        long currentTime = System.currentTimeMillis();
        if(_lastEntry != 0 && currentTime - _statsWindow > _lastEntry)
            return 0;
        synchronized(_counterQueue) {
            // With a 60000 ms window, stamps at 0 and 30000 and a read at 70000 drop the first
            // stamp and return 1.
            while(!_counterQueue.isEmpty() && currentTime - _counterQueue.peek() > _statsWindow)
                _counterQueue.remove();
            return _counterQueue.size();
        }
    }

}
