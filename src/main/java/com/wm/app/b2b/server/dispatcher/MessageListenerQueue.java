/*
 * Bounded FIFO queue of the given capacity: put blocks while the queue is full, and poll waits up
 * to three seconds for an element.
 */
package com.wm.app.b2b.server.dispatcher;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MessageListenerQueue< E >
{
  private LinkedBlockingQueue<E> _queue;
  public MessageListenerQueue(int size)
  {
    _queue = new LinkedBlockingQueue<E>(size);
  }
  /**
   * Returns null when nothing arrives within 3 seconds, and also when the wait is interrupted.
   */
  public E poll()
  {
  	try
  	{
  		return _queue.poll(3L, TimeUnit.SECONDS);
  	}
  	catch (InterruptedException ie)
  	{
  		return null;
  	}
  }
  public void put(E data) throws InterruptedException
  {
    _queue.put(data);
  }
  public int size()
  {
	  return _queue.size();
  }
  public void clear()
  {
	  _queue.clear();
  }
}
