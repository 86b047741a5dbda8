package com.wm.app.store;

/** 
 * An interface for {@code ISimpleQueueProducer}s.  
 * In general, ISimpleQueueProducer should be used to when in a single threaded approach.  
 * Do not use multiple ISimpleQueueProducers.
 * An INotifyListener can be registered.
 * @see INotifyListener
 */

public interface ISimpleQueueProducer
{
    /**
     * push an Object onto the stack in FIFO order.
     *
     * @param objectToPush	The object.
     * @return	void
     * @throw	TSException
     */
    public void put(Object objectToPush) throws TSException;
    /**
     * push an Object[] onto the stack in FIFO order.
     * @param objectsToPush	The objects to put onto the stack.
     * @return void
     * @throw	TSException
     */
    public void put(Object[] objectsToPush) throws TSException;
}
