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
        super(1, start, end, start);
        this.interval = interval;
        this.runFromEnd = runFromEnd;
    }

    @Override
    public void calcNextTime() throws ServiceException {
        if (interval <= 0) {
            throw new ServiceException("Invalid interval: " + interval);
        }
        long now = System.currentTimeMillis();
        long next;
        if (runFromEnd) {
            // the next run follows the end of this one
            next = now + interval;
        } else if (now < gStart) {
            next = gStart;
        } else {
            // the first point of the start + k * interval grid that lies after now
            long k = (now - gStart) / interval + 1;
            next = gStart + k * interval;
        }
        // whole seconds, as in BaseTime
        gNextRun = next - (next % 1000L);
    }

    public long getInterval() {
        return interval;
    }

    public boolean getRunFromEnd() {
        return runFromEnd;
    }
}
