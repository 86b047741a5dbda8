package com.wm.app.b2b.server.scheduler;

import com.wm.app.b2b.server.ServiceException;

import java.util.Calendar;

public abstract class BaseTime {
	
    int gType; 		//0=onetime, 1=interval, 2=mask or 3=holding
    long gStart;
    long gEnd;
    long gNextRun;

    public BaseTime() {}

    public BaseTime(int type, long start, long end, long nextrun) {
        gType = type;
        gStart = start;
        gEnd = end;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(nextrun);
        // Next-run times are kept at whole seconds, so a stored value such as 12345678901 is
        // truncated to 12345678000.
        cal.set(Calendar.MILLISECOND, 0);
        gNextRun = cal.getTimeInMillis();
    }


    /**
     * Calculates the next run time
     */
    public abstract void calcNextTime() throws ServiceException;

    /**
     * Retrieves the next run time
     */
    public long getNextRun() {
        return gNextRun;
    }

    /**
     * Retrieves the start time
     */
    public long getStart() {
        return gStart;
    }

    /*
     * Retrieves the ending time
     */
    public long getEnd() {
        return gEnd;
    }

    /*
     * Retrieves the type
     *		0 = one time
     *		1 = interval
     *		2 = masked (repeat)
     *		3 = holding
     */
    public int getType() {
        return gType;
    }

    /*
     * Determines if the task is eligible to run
     * Will check the last nextRun to see if
     * it falls within the [start,end] times
     * If no end time is specified (0) then it
     * follows that the task will never expire
     *
     * NOTE: "Calendar" uses MILLISECONDs so keep with
     *		 the rule and use MILLISECONDs wherever you see
     *		 dates in this setup.
     */
    public boolean isExpired() {
        // A negative next run means no further run is due. An end of 0 or less means the task
        // never expires; otherwise it expires once the next run reaches the end or the clock has
        // passed it.
        return gNextRun < 0 || (gEnd > 0 && (gNextRun >= gEnd || System.currentTimeMillis() > gEnd));
    }

    /*
     * Determines if the task is ready for assignment
     *
     * NOTE: "Calendar" uses MILLISECONDs so keep with
     *		 the rule and use MILLISECONDs wherever you see
     *		 dates in this setup.
     */
    public boolean isReady() {
        // A task is ready only when its next run is not before its start and it has not expired.
        return gStart <= gNextRun && !isExpired();
    }

}
