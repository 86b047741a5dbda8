package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalTask;

public  abstract class TimerTask implements IDmRetrievalTask {
  static boolean debug = false;
  Runnable command;
  // 0 = scheduled, 1 = cancelled, 2 = taken
  int state = 0;
  /**
   * Compared against System.currentTimeMillis() in Timer.take().
   */
  long execTime;/* -- the next execution time (time in Longreturned by System.currentTimeMillis()) */
  //sub classes need to set this.
  /**
   * this tells whether this IDmRetrievalTask has work to do now.
   * A task with work now cannot be cancelled.
   */
  boolean hasWorkNow = false;

  public synchronized int getState() {
    return state;
  }

  public synchronized void setState(int s) {
    state = s;
  }

  public synchronized long getExecTime() {
    return execTime;
  }

  public synchronized void setExecTime(long et) {
    execTime = et;
  }

  public synchronized boolean hasWorkNow() {
    return hasWorkNow;
  }

  public synchronized void setHasWorkNow(boolean bhwn) {
    hasWorkNow = bhwn;
  }

  /**
   * Reads the other task's execTime without its lock and assumes other is a TimerTask, otherwise a
   * ClassCastException is thrown.
   */
  public int compareTo(Object other) {
    TimerTask o = (TimerTask)other;
    int ret;
    long otherExecTime = o.execTime;
    ret = (this.execTime < otherExecTime ? -1 : (this.execTime == otherExecTime ? 0 : 1));
    if (debug)
      System.out.println("TimerTask.compareTo: this: " + this.execTime + " other: " + otherExecTime + " ret: " + ret);
    
    return ret;
  }

  public synchronized boolean cancel() {
    
    // A task with work now cannot be cancelled in any state.
    if (hasWorkNow)
      return false;
    
    // Only a scheduled task can be cancelled; a taken or already cancelled task returns false.
    if (state == 0) {
      state = 1;
      return true;
    }
    else
      return false;
  }

  public String getClientId() {
    return null;
  }
}
