package com.wm.app.store;

/** 
 * An interface for {@code ISimpleQueue}s.
 * In general, ISimpleQueue should be used to when in a single threaded approach.  
 * Do not use mutliple ISimpleQueueProducers or multiple ISimpleQueueConsumers.
 * An INotifyListener can be registered.
 * @see INotifyListener
 * @see ISimpleQueueProducer
 * @see ISimpleQueueConsumer
 */

public interface ISimpleQueue
{
    /**
     * A queue with more than one Producer and consumer is one in which a consumer may miss a message.
     */
    public static final int ZERO_OR_MORE = 1;
    /**
     * A queue with one Producer and more than one consumer means that there will be at least once delivery.
     */
    public static final int ONE_OR_MORE = 2;
    /**
     * create a producer for this queue.
     * @return	ISimpleQueueProducer
     * @throws	TSException
     */
    public ISimpleQueueProducer createSimpleQueueProducer() throws TSException;
    /**
     * create a consumer for this queue.
     * @return	ISimpleQueueConsumer
     * @throws	TSException
     */
    public ISimpleQueueConsumer createSimpleQueueConsumer() throws TSException;
    /**
     * closes this Queue and then calls close in all callers of ISimpleQueueData methods.
     * @see ISimpleQueueProducer
     * @see ISimpleQueueConsumer
     * @throws	TSException
     */
    public void close() throws TSException;
    /**
     * see whether or not someone called close already.
     * @return	boolean	true if closed, false otherwise.
     * @throws	TSException
     */
    public boolean isClosed() throws TSException;
    /**
     * see whether or not the queue is empty.
     * I would not count on this method unless the consumer and the producer are in the same thread, otherwise
     * there is a window between the time the thread calls this and the time the result is examined where the producer
     * could place something on the queue.
     * @return	boolean	true if empty, false otherwise
     * @throws	TSException
     */
    public boolean isEmpty()throws TSException;
    /**
     * get the ID of this Queue
     * @return String
     */
    public String getId();
    /**
     * Is this a one or more queue?
     * @return	boolean
     * @throw	TSException
     */
    public boolean isAtLeastOnce() throws TSException;
    /**
     * Is this a zero or more queue?
     * @return	boolean
     * @throw	TSException
     */
    public boolean isAtMostOnce() throws TSException;
    /**
     * how large is the current queue in KBytes.
     * @return	int
     * @throw	TSException
     */
    public int size()throws TSException;
    
    
    /**
     * register a notifier to be called when full.
     * @param	listener	The INotifyListener
     * @throws	TSException
     */
	public void registerNotify(INotifyListener listener) throws TSException;
}
