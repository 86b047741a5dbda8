package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalScheduler;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalTask;

import java.util.ArrayList;

/*************************************************************
 * This class is responsible for scheduling all the Trigger
 * Work.  There is one daemon Thread that takes the scheduled
 * tasks in order of their execution time and runs them.
 * Because there is only one Thread the work for triggers
 * will be serialized.  This means
 *
 * Trigger1 will finish and Trigger2 will wait for Trigger1.
 *
 * An uncaught exception from a task stops the daemon.
 *   */


public class Timer implements IDmRetrievalScheduler {

  static boolean debug = false;
  private boolean cancelled = false;
  private Thread tr;
  protected final PriorityQueue pq = new PriorityQueue();


  /**
   *   Start the Thread running.
   */
  public void start() {
    if (debug)
      System.out.println("TimerDaemon.start()");

    // Reset so a timer stopped by cancel() can be started again; the new thread would otherwise
    // exit on its first check.
    cancelled = false;
    Runnable runLoop = new Runnable() {
      public void run() {

        try {
          for (;;) {
            if (cancelled) {
              if (debug)
                System.out.println("TimerDaemon CANCELLED");

              return;
            }

            // Blocks until the earliest task is due; the cast on the next line assumes only
            // IDmRetrievalTask objects were scheduled.
            Runnable r = take();
            IDmRetrievalTask tt = (IDmRetrievalTask)r;

            if (debug)
              System.out.println("TimerDaemon run got one. " + "size: " + pq.size() + " state: " + tt.getState() + " t: " + tt);

            // state 1 means the task was cancelled
            if (tt.getState() != 1) {
              r.run();
            }
          }
        } catch (InterruptedException iex) {
          // cancel() interrupts the thread on purpose, so the trace is printed only for an
          // interrupt that did not come from cancel().
          if (!cancelled) {
            iex.printStackTrace(System.out);
          }
        } catch (Throwable thr) {
          //catch anything else that can go wrong
          thr.printStackTrace(System.out);
        }
      }
    };


    //start this Daemon!
    tr = new Thread(runLoop);
    tr.setName("Trigger Input Control " + "TimerDaemon");
    // As a daemon thread it does not keep the JVM alive once other threads have ended.
    tr.setDaemon(true);
    tr.start();

  }


  /**
   *   cancel the timer.  Clears all the tasks
   */
  synchronized public void cancel() {
    if (debug)
      System.out.println("TimerDaemon.cancel()");

    // Set under the lock before the interrupt, so the loop sees it whether it is waiting or about
    // to check the flag.
    cancelled = true;

    //in case the thread is sleeping and wants to be interrupted
    if (tr != null)
      tr.interrupt();
    
    // Dropped tasks are never run and keep whatever state they had.
    pq.clear();
  }


  /** add tasks to be run */
  synchronized public void schedule(IDmRetrievalTask t) {
    pq.put(t);
    
    // Wakes take(), which may be waiting on an empty queue or until a later execution time that
    // the new task now precedes.
    notifyAll();

    if (debug) System.out.println("TimerDaemon.schedule() size: " + pq.size() + " t: " + t);
  }


  /**
   * Remove the first command to be executed and if necessary wait until one is ready.
   */
  protected synchronized Runnable take() throws InterruptedException {
    for (;;) {
      while (pq.isEmpty()) {
        wait();
      }
        
      // The head is inspected before removal, so a task scheduled meanwhile with an earlier time
      // is found on the next pass.
      IDmRetrievalTask t = pq.least();
      long now = System.currentTimeMillis();
      // Example: execTime 1000 and now 700 gives a 300 ms wait; 0 or less means the task is due.
      long waitTime = t.getExecTime() - now;

        if (debug && waitTime < -500)
            System.out.println("TimerDaemon.take() waitTime < -500 WHY???!: " + waitTime + " t: " + t);

      if (waitTime <= 0) {
        pq.removeLeast();

        // a scheduled task (0) becomes taken (2)
        if (t.getState() == 0)
          t.setState(2);

        if (debug)
          System.out.println("TimerDaemon.take() waitTime < 0: " + waitTime + " t: " + t);

        return t;
      }

      if (debug)
        System.out.println("TimerDaemon.take() waitTime: " + waitTime);

      // A timed wait that can end early when schedule() calls notifyAll(), so the loop recomputes
      // the head and the wait time.
      wait(waitTime);
    }
  }


  /**
   * Sorted list with the earliest execution time at index 0. Inserts are linear, and it is guarded
   * only by the Timer's lock.
   */
  static class PriorityQueue {
    final ArrayList list = new ArrayList();

    /** add in order of execution time */
    void put(IDmRetrievalTask t) {
      if (debug) System.out.println("PriorityQueue.put b4 size == " + list.size() + " t: " + t);
      if (list.size() != 0) {
        for (int i = 0; i < list.size(); i++) {
          IDmRetrievalTask qt = (IDmRetrievalTask)list.get(i);

          // Strict less-than puts a task after existing tasks with the same time, so equal times
          // run in scheduling order.
          if (t.compareTo(qt) < 0) {
            list.add(i, t);
            break;
          }
          // Reached at the last element when no later task was found, so the new task goes at the
          // end.
          if (i + 1 == list.size()) {
            list.add(t);
            break;
          }
        }
      } else {
        list.add(t);
      }
      if (debug) System.out.println("PriorityQueue.put after size == " + list.size() + " t: " + t);
    }

    IDmRetrievalTask least() {
      return (IDmRetrievalTask)list.get(0);
    }

    void removeLeast() {
      list.remove(0);
    }

    boolean isEmpty() {
      return list.isEmpty();
    }

    int size() {
      return list.size();
    }
    
    void clear() {
      list.clear();
    }
  }


  synchronized public String toString() {
    String ret = "Timer size: " + pq.size();
    for (int i = 0; i < pq.size(); i++) {
      IDmRetrievalTask t = (IDmRetrievalTask)pq.list.get(i);
      ret += "\nexecTime: " + t.getExecTime() + " task: " + t;
    }
    return ret;
  }

}
