package com.wm.app.store;

/** 
 * An interface for {@code ISimpleQueueConsumer}s.  
 * In general, ISimpleQueueConsumer should be used to when in a single threaded approach.  
 * Do not use mutliple ISimpleQueueConsumers.
 * An INotifyListener can be registered.
 * @see INotifyListener
 */
public interface ISimpleQueueConsumer
{
    /**
     * Get an Object from the stack in FIFO order.
     *
     * @return Object
     * @throw	TSException
     */
    public Object get() throws TSException;
    /**
     * get multiple Objects from the stack in FIFO order.
     * @return Object[]
     * @throw	TSException
     */
    public Object[] get(int numElements) throws TSException;
    /**
     * get one Object from the stack in FIFO order or wait if nothing is present.
     * @param timeoutMs	the time to wait.
     * @return	Object
     * @throw	TSException
     */
    public Object getWait(int timeoutMs)throws TSException;
    /**
     * get multiple Objects from the stack in FIFO order or wait if nothing is present.
     * @param timeoutMs	the time to wait.
     * @return Object[]
     * @throw	TSException
     */
    public Object[] getWait(int numElements,int timeoutMs) throws TSException;
    /**
     * if we are implementing an ACID queue then ack the object last get/getWait.
     * If not then calls to ack will simply be ignored
     * @throw	TSException
     */
    public void ack() throws TSException;
    /**
     * if we are implementing an ACID queue then ack the object last get/getWait.
     * otherwise nack the message which is a null.
     * If not then calls to nack will simply be ignored.
     * @throw	TSException
     */
    public void nack() throws TSException;
}
