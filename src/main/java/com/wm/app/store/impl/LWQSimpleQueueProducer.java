package com.wm.app.store.impl;

import com.wm.app.store.ISimpleQueueProducer;
import com.wm.app.store.TSException;

/**
 * Implementation of ISimpleQueueProducer interface for the LWQ SimpleQueue producer.
 *
 */
public class LWQSimpleQueueProducer implements ISimpleQueueProducer
{
    /**
     * Every put forwards to the shared queue. There is no per-producer state.
     */
    private LWQSimpleQueue _queue = null;
    
    /**
     * The constructor.
     *
     * @param queue Implementation of ISimpleQueue interface for the LWQ SimpleQueue.
     */
    public LWQSimpleQueueProducer(LWQSimpleQueue queue)
    {
        _queue = queue;
    }

    /**
     * Put (insert or enqueue) a single logical message in the queue.  
     * 
     * @param data Object - logical message to add to the queue
     * @throws TSException
     */
    public void put(Object data) throws TSException
    {
        // A null data is ignored and no message is enqueued.
        _queue.put(data);
    }
    
    /**
     * Put (insert or enqueue) multiple logical messages in the queue. Each object is added as a
     * separate message.
     * 
     * @param data Object[] - the array of logical messages to add to the queue
     * @throws TSException
     */
    public void put(Object[] data) throws TSException
    {
        // A null or empty array enqueues nothing. Each element becomes its own message in one
        // insert.
        _queue.put(data);
    }
}
