package com.wm.app.b2b.server.scheduler;

import java.util.Calendar;

public final class OneTime extends BaseTime {

    public OneTime(long theTime) {
        this(theTime, theTime);
    }

    public OneTime(long theTime, long nextrun) {
        gStart = theTime;
        // An end of -1 disables end-based expiry in isExpired.
        gEnd = -1L;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(nextrun);
        cal.set(Calendar.MILLISECOND, 0);
        gNextRun = cal.getTimeInMillis();
        gType = 0;
    }

    @Override
    public void calcNextTime() {
        if (gNextRun <= System.currentTimeMillis()) {
            // Once its run is due (at the whole second of its start), a one-time task has no
            // further run, and -1 marks it as expired.
            gNextRun = -1;
        }
    }
}
