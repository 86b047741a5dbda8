package com.wm.app.b2b.server.jca.transactions;

/**
 *  An object whose expiry can be monitored by the TimeoutManager.
 */
public interface Timeout
{
  /**
   * Sentinel for "never expires".
   */
  public static final int NO_TIMEOUT = -1;
  /**
   *  If an object that implements Timeout is registered with the
   *  TimeoutManager, the timeout method will be called when
   *  isExpired() returns true.
   */
  public void timeout();

  public void setTimeoutTime(long time);
  
  public boolean isExpired();
}
