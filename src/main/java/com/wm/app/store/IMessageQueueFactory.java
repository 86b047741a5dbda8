package com.wm.app.store;

/** 
 * An interface for {@code MessageQueueFactory}s.
 */
public interface IMessageQueueFactory
{
    /**
     * A factory method for ISimpleQueue
     * @param name	The name being given to the FactoryQueue that is being created.
     * @param maxpage	The maximum number of pages that an IMessageQueue can use for data.
     * @param type	The Class object of the type of elements which will be stored in the IMessageQueue.
     * @return	ISimpleQueue	An object which implements ISimpleQueue.
     * @throw	TSException
     * @see	ISimpleQueue
     * @see TSException
     * @see	ISimpleQueue#registerNotify(INotifyListener)
    */
    public ISimpleQueue create(String name,long maxpage,Class type)
        throws TSException;

    /**
     * Destroy an ISimpleQueue.
     * @param name	The name of the queue to be destroyed.
     * @throw	TSException
     * @see	TSException
    */
    public void destroy(String name)
        throws TSException;
    /**
     * When the application server shuts down invoke shutdown.  This will clean up any registered notifications
     * and close associated resources.
     */
    public void shutdown();

    /**
     * register a notifier to be called when the underlying stack use goes above a certain level so as to
     * prevent future allocations.
     * @param queue	The ISimpleQueue
     * @param listener	The INotifyListener
     * @throw	TSException
     */
    public void registerNotify(ISimpleQueue queue,INotifyListener listener) throws TSException;
}
