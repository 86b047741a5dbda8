package com.wm.app.store.impl;

import com.wm.app.store.ISimpleQueueConsumer;
import com.wm.app.store.TSException;

/**
 * Implementation of ISimpleQueueConsumer interface for the LWQ SimpleQueue consumer.
 *
 */
public class LWQSimpleQueueConsumer implements ISimpleQueueConsumer
{
    /**
     * Every call forwards to the shared queue, so ack and nack cover messages taken by any
     * consumer of the same queue.
     */
    private LWQSimpleQueue _queue = null;
    
    /**
     * The constructor.
     *
     * @param queue Implementation of ISimpleQueue interface for the LWQ SimpleQueue.
     */
    public LWQSimpleQueueConsumer(LWQSimpleQueue queue)
    {
        _queue = queue;
    }

    /**
     * Acknowledge to the queue all outstanding retrieved messages.  
     * 
     * @throws TSException
     */
    public void ack() throws TSException
     {
         // Acknowledges every outstanding message, not only the last one.
         _queue.ack();
     }
     
    /**
     * Get (retrieve) a logical message from the queue without waiting. 
     * 
     * @return Object - the logical message retrieved, null if queue is empty
     * @throws TSException
     */
    public Object get() throws TSException
    {
        Object returnObj = null;
   
        // Does not wait: the queue turns this into a zero-millisecond wait.
        returnObj = _queue.get();
    
        return returnObj;
    }
  
    /**
     * Get (retrieve) up to a specified number of logical messages from the queue without waiting. 
     * 
     * @param max int - the number of messages to retrieve
     * @return Object[] - the logical messages retrieved, empty if none
     * @throws TSException
     */
    public Object[] get(int max) throws TSException
    {
        Object[] returnObjs = null;
        
        // Does not wait. The result is empty and never null when no message is available.
        returnObjs = _queue.get(max);

        return returnObjs;
    }
  
    /**
     * Synchronously get (retrieve) a logical message from the queue. The call will become synchronous where
     * it will block for the specified time. It will return immediately if there are messages, or blocks at 
     * most the specified time if there are no messages. It will return regardless of whether there is a message
     * (returns null) if the time is reached. 
     * 
     * @param milliseconds int - time, in milliseconds, to block if message does not exist in the queue
     * @return Object - the logical message retrieved, null if queue is empty
     * @throws TSException
     */
    public Object getWait(int milliseconds) throws TSException
    {
        Object returnObj = null;

        // A negative value is treated as 0. An interrupted wait returns null.
        returnObj = _queue.getWait(milliseconds);

        return returnObj;
    }

    /**
     * Synchronously get (retrieve) a specified number of logical messages from the queue. The call will 
     * become synchronous where it will block for the specified time. It will return immediately if there 
     * are messages, or blocks at most the specified time if there are no messages. It will return regardless 
     * of whether there is a message (returns an empty array) if the time is reached. 
     * 
     * @param max int - the number of messages to retrieve
     * @param milliseconds int - time, in milliseconds, to block if message does not exist in the queue
     * @return Object[] - the logical messages retrieved, empty if queue is empty
     * @throws TSException
     */
    public Object[] getWait(int max, int milliseconds) throws TSException
    {
        Object[] returnObjs = null;
        
        // Returns an empty array on timeout or interrupt, never null.
        returnObjs = _queue.getWait(max, milliseconds);
        
        return returnObjs;
    }

    /**
     * Acknowledge to the queue that the last retrieved logical message have been abandoned.
     * 
     * @throws TSException
     */
    public void nack() throws TSException
    {
        // Recovers all unacked messages, not only the last one, and makes them available again.
        _queue.nack();
    }     
}
