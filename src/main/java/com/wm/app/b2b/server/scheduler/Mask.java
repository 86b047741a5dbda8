/*
 * Finds the next run time of a repeating task from bit masks over month, day of week, day of
 * month, hour and minute, where a mask of zero accepts any value. The constructor clamps the start
 * to now and runs the search once, and calcNextTime repeats it one minute past the stored run
 * time. The search moves one shared Calendar forward from gNextRun, coarsest field first. It
 * restarts at the month check whenever a finer step rolls over a coarser field, and gives up after
 * twelve years.
 */
package com.wm.app.b2b.server.scheduler;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;

import java.util.Calendar;

public final class Mask extends BaseTime {

    /**
     * Field minimums serve as bit offsets: with a Gregorian calendar, January, Sunday, day 1, hour
     * 0 and minute 0 each map to bit 0.
     */
    private static final int minMonth = Calendar.getInstance().getMinimum(Calendar.MONTH);
    private static final int minDoW = Calendar.getInstance().getMinimum(Calendar.DAY_OF_WEEK);
    private static final int minDoM = Calendar.getInstance().getMinimum(Calendar.DAY_OF_MONTH);
    private static final int minHour = Calendar.getInstance().getMinimum(Calendar.HOUR_OF_DAY);
    private static final int minMin = Calendar.getInstance().getMinimum(Calendar.MINUTE);

    /**
     * Working calendar reused by every search; each search reloads it from gNextRun, so nothing
     * carries over between calls.
     */
    private final Calendar cal = Calendar.getInstance();
    long minuteMask;
    int hourMask;
    int dayOfMonthMask;
    int monthMask;
    int dayOfWeekMask;
    boolean runFromEnd;

    private int lowDay;
    private int lowHour;
    private int lowMin;

    public Mask(long minuteMask, int hourMask, int dayOfMonthMask, int dayOfWeekMask, int monthMask, boolean runFromEnd, long start, long end) throws ServiceException {
        this.minuteMask = minuteMask;
        this.hourMask = hourMask;
        this.dayOfMonthMask = dayOfMonthMask;
        this.dayOfWeekMask = dayOfWeekMask;
        this.monthMask = monthMask;
        this.runFromEnd = runFromEnd;

        this.gStart = start;
        this.gEnd = end;
        long now = System.currentTimeMillis();
        //ensure it's not in the past
        this.gNextRun = (start < now ? now : start);
        this.gType = 2;

        lowDay = lowbit(dayOfMonthMask) + 1;
        // Earliest allowed hour and minute, used when the search moves to a new day or month; a
        // zero mask gives 0. Example: hourMask 0b100100 gives hour 2.
        lowHour = lowbit(hourMask);
        lowMin = lowbit(minuteMask);

        // Strict mode makes an out-of-range field value throw IllegalArgumentException when the
        // time is next read, instead of rolling over.
        cal.setLenient(false);

        //If the input start time is a past date, then next execution date should be calculated based on the REAL "now" (today)
        if (start <= now) {
            // A start at or before now begins one minute past the current minute, so the minute in
            // progress is not chosen; a future start may itself be the first run.
            getValidTime(true);
        } else {
            getValidTime(false);
        }
    }

    @Override
    public void calcNextTime() throws ServiceException {
        getValidTime(true);
    }

    private void getValidTime(boolean next) throws ServiceException {
        try {
            cal.setTimeInMillis(gNextRun);
            // truncate to whole minutes
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            if (next) {
                cal.add(Calendar.MINUTE, 1);
            }
            // Bounds the search, so mask combinations that never occur end in a ServiceException.
            int bailoutyear = cal.get(Calendar.YEAR) + 12;
            while (cal.get(Calendar.YEAR) < bailoutyear) {
                int mark = cal.get(Calendar.MONTH);
                while (!matches(cal.get(Calendar.MONTH) - minMonth, monthMask)) {
                    cal.add(Calendar.MONTH, 1);
                }
                // handle month change
                if (cal.get(Calendar.MONTH) != mark) {
                    cal.set(Calendar.DAY_OF_MONTH, minDoM);
                    setHourAndMinute(lowHour, lowMin);
                }

                mark = cal.get(Calendar.MONTH);
                int prevDay = cal.get(Calendar.DAY_OF_MONTH);
                // A day qualifies only when both its weekday bit and its day-of-month bit are set,
                // for example Mondays that fall on the 1st.
                while (!(matches(cal.get(Calendar.DAY_OF_WEEK) - minDoW, dayOfWeekMask)
                        && matches(cal.get(Calendar.DAY_OF_MONTH) - minDoM, dayOfMonthMask))) {
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                }
                // handle month change
                if (cal.get(Calendar.MONTH) != mark) {
                    setHourAndMinute(lowHour, lowMin);
                    // The day search crossed into another month, which has to be checked against
                    // monthMask again.
                    continue;
                }
                // handle day change
                if (cal.get(Calendar.DAY_OF_MONTH) != prevDay) {
                    setHourAndMinute(lowHour, lowMin);
                }

                mark = cal.get(Calendar.DAY_OF_MONTH);
                int prevHour = cal.get(Calendar.HOUR_OF_DAY);
                while (!matches(cal.get(Calendar.HOUR_OF_DAY) - minHour, hourMask)) {
                    cal.add(Calendar.HOUR_OF_DAY, 1);
                }
                // handle day change
                if (cal.get(Calendar.DAY_OF_MONTH) != mark) {
                    // Example: with hour 9 and minute 30 allowed, 10:16 rolls to 9:16 the next
                    // day, the minute becomes 30, and the restart confirms 09:30.
                    cal.set(Calendar.MINUTE, lowMin);
                    continue;
                }
                // handle hour change
                if (cal.get(Calendar.HOUR_OF_DAY) != prevHour) {
                    cal.set(Calendar.MINUTE, lowMin);
                }

                mark = cal.get(Calendar.HOUR_OF_DAY);
                while (!matches(cal.get(Calendar.MINUTE) - minMin, minuteMask)) {
                    cal.add(Calendar.MINUTE, 1);
                }
                // handle hour change
                if (cal.get(Calendar.HOUR_OF_DAY) != mark) {
                    continue;
                }

                cal.set(Calendar.MILLISECOND, 0);
                gNextRun = cal.getTimeInMillis();
                return;
            }

            ScheduleManager.debug("Mask.getValidTime(): couldn't find a valid date searching 12 years in the future (so bailing out)");
            throw new ServiceException("Invalid date/time");
        } catch (IllegalArgumentException e) {
            Server.logError(e);
            throw new ServiceException("Invalid date/time");
        }
    }

    /**
     * Sets hour and minute leniently, so a local time skipped by a daylight-saving change moves to
     * the next valid time instead of being rejected.
     */
    private void setHourAndMinute(int hour, int minute) {
        cal.setLenient(true);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        // Forces the calendar to compute its time while still lenient, so a skipped local time is
        // normalized now instead of being rejected once strict mode returns.
        cal.getTimeInMillis();
        cal.setLenient(false);
    }

    private static boolean matches(int bit, long mask) {
        if (mask == 0) {
            return true;
        } else {
            // The bit index is the field value minus its minimum, so minute 45 tests bit 45.
            return ((mask >> bit) & 1) == 1;
        }
    }

    private static int lowbit(long mask) {
        int index = 0;

        while (mask != 0) {
            if ((mask & 1L) == 1L) {
                return index;
            } else {
                index++;
                mask >>= 1;
            }
        }

        return 0;
    }
}
