package com.wm.app.b2b.server.scheduler;

import com.wm.app.b2b.server.ServiceException;

/**
 * A repeating task that runs every interval milliseconds, counted from the start time or,
 * with runFromEnd, from the end of the previous run.
 */
public final class Simple extends BaseTime {

    long interval;
    boolean runFromEnd;

    public Simple(long interval, boolean runFromEnd, long start, long end) {
        // Type 1 is this schedule; the first next run is the start itself.
        super(1, start, end, start);
        this.interval = interval;
        this.runFromEnd = runFromEnd;
    }

    @Override
    public void calcNextTime() throws ServiceException {
        // The interval is checked before any time is computed; a zero interval would otherwise
        // divide by zero.
        if (interval <= 0) {
            throw new ServiceException("Invalid interval: " + interval);
        }
        long now = System.currentTimeMillis();
        long next;
        if (runFromEnd) {
            // the next run follows the end of this one
            next = now + interval;
        } else {
            // the first point after now of the grid that starts at the first run, which BaseTime
            // keeps at the whole second of the start
            long first = gStart - (gStart % 1000L);
            // Example: first 10,000, interval 60,000, now 100,000 gives 10,000 + (90,000 / 60,000
            // + 1) × 60,000 = 130,000. A now exactly on a grid point moves on to the next point.
            // The result is then rounded up to a whole second: 130,500 becomes 131,000, and
            // 131,000 stays.
            next = now < first ? first : first + ((now - first) / interval + 1) * interval;
        }
        // whole seconds, as in BaseTime, rounded up so that the next run stays after now
        gNextRun = next + (1000L - next % 1000L) % 1000L;
    }

    public long getInterval() {
        return interval;
    }

    public boolean getRunFromEnd() {
        return runFromEnd;
    }
}
