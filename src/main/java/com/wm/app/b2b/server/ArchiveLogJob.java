package com.wm.app.b2b.server;

import com.wm.util.Debug2;
import com.wm.util.JournalLogger;

import java.util.GregorianCalendar;

public class ArchiveLogJob implements Runnable {

  // Logging message keys
  public static final int INITIAL_INTERVAL_MSG = 1;

  public static final int INITIAL_INTERVAL_ERR = 2;

  public static final int INTERVAL_MSG = 3;

  private static final int DEFAULT_INTERVAL_MINS = 1440; // once a day

  /* (non-Javadoc)
   * @see java.lang.Runnable#run()
   */
  @Override
  public void run() {
    // The rotation identifier returned by the log manager is passed on so the debug log rotates
    // under the same identifier.
    String rotationid = LogManager.rotateDaily(true);
    Debug2.rotate(rotationid);
  }

  /**
   * Obtains the number of milliseconds until midnight.
   * @return the number of milliseconds until midnight.
   */
  public static long getMillisUntilMidnight() {
    // The target is 23:59:59 today with the current milliseconds kept, so the result is up to one
    // second short of true midnight. It can be negative only within that last second.
    GregorianCalendar midnight = new GregorianCalendar();
    midnight.set(GregorianCalendar.HOUR_OF_DAY, 23);
    midnight.set(GregorianCalendar.MINUTE, 59);
    midnight.set(GregorianCalendar.SECOND, 59);
    return midnight.getTimeInMillis() - System.currentTimeMillis();
  }

  /**
   * Gets the time interval in milliseconds between log rotations.
   * @return the time interval in milliseconds between log rotations.
   */
  public static long getInterval() {
    final int MS_PER_MIN = 60000;
    // The value is in minutes and the default is 1440; for example, 60 gives 3,600,000 ms. A
    // non-numeric property value falls back to the default.
    long minutes = Long.getLong("watt.server.statsLogRotateInterval", DEFAULT_INTERVAL_MINS);
    JournalLogger.logInfo(INTERVAL_MSG, 35, Long.toString(minutes));
    return minutes * MS_PER_MIN;
  }

}
