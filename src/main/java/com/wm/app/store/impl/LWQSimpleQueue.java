/*
 * Adapts an explicit-acknowledgement queue to the ISimpleQueue contract. put encodes each object
 * with DataCoder into a message body and inserts it, and get/getWait remove messages and decode
 * their bodies back into objects. ack and nack then acknowledge or recover what was removed. Size
 * and emptiness are read from the underlying queue's message count. Listener registration is
 * handed to the owning factory's notify thread, and the producer and consumer wrappers simply
 * forward to this instance.
 */
package com.wm.app.store.impl;

import com.webmethods.lwq.ExplicitAckQueue;
import com.webmethods.lwq.LwqException;
import com.webmethods.lwq.Message;
import com.wm.app.store.INotifyListener;
import com.wm.app.store.ISimpleQueue;
import com.wm.app.store.ISimpleQueueConsumer;
import com.wm.app.store.ISimpleQueueProducer;
import com.wm.app.store.TSException;
import com.wm.util.codec.DataCoder;

public class LWQSimpleQueue implements ISimpleQueue
{
    private ExplicitAckQueue _queue = null;
    private LWQSimpleQueueFactory _queueFactory = null;
    /**
     * Only close() sets this flag, and isClosed() reports it.
     */
    private boolean _closed = false;
    
    public LWQSimpleQueue(LWQSimpleQueueFactory f, ExplicitAckQueue q, String name)
    {
        _queue = q;
        _queueFactory = f;
    }

    /**
     * ISimpleQueue Interface
     * 
     */
    public void close() throws TSException
    {
        _queue.close();
        // If _queue.close() throws, this line is never reached, so isClosed() keeps returning
        // false.
        _closed = true;
    }
     
    /**
     * ISimpleQueue Interface
     * 
     */
    public ISimpleQueueConsumer createSimpleQueueConsumer() throws TSException
    {
        return new LWQSimpleQueueConsumer(this);
    }
     
       
    /**
     * ISimpleQueue Interface
     * 
     */
    public ISimpleQueueProducer createSimpleQueueProducer() throws TSException
    {
        return new LWQSimpleQueueProducer(this);
    }
     
    /**
     * ISimpleQueue Interface
     * 
     */
    public String getId()
    {
        return _queue.getQueueId();
    }
     
    /**
     * ISimpleQueue Interface
     * 
     */
    public boolean isAtLeastOnce() throws TSException
    {
        // These are fixed answers: the queue always reports at-least-once and never at-most-once
        // delivery, whatever its state.
        return true;
    }
    
    /**
     * ISimpleQueue Interface
     * 
     */
    public boolean isAtMostOnce() throws TSException
    {
        return false;
    }
     
    /**
     * ISimpleQueue Interface
     * 
     */
    public boolean isClosed() throws TSException
    {
        return _closed;
    }
     
    /**
     * ISimpleQueue Interface
     * 
     */
    public boolean isEmpty() throws TSException
    {
        boolean result = false;
        
        try
        {
            // A message count of exactly 0 means empty. A count failure is wrapped in TSException
            // rather than reported as empty.
            result = (_queue.getNumberOfMessages() == 0 ? true : false);
        }
        catch(LwqException e)
        {
            throw new TSException(e);
        }
            
        return result;
    }
     
    /**
     * ISimpleQueue Interface
     * 
     */
    public void registerNotify(INotifyListener l) throws TSException
    {
        _queueFactory.registerNotify(this, l);                
    }
     
    /**
     * ISimpleQueue Interface
     * 
     */
    public int size() throws TSException
    {
        // The -1 is never returned, because the try block either assigns the count or throws.
        int result = -1;
        
        try
        {
            // The long count is narrowed to int by the cast, so only its low 32 bits survive.
            result = (int)_queue.getNumberOfMessages();
        }
        catch(LwqException e)
        {
            throw new TSException(e);
        }
        
        return result;
    }
      
    /**
     * Used by the producer.
     * 
     */
    public void put(Object data) throws TSException
    {
        try
        {
            // A null object is ignored and nothing is inserted.
            if (data == null)
            {
                return;
            }
            
            Message msg = _queue.createMessage();
            // DataCoder turns the object into bytes for the message body, and getWait reverses
            // this with DataCoder.decode.
            byte[] b = DataCoder.encode(data);
            msg.setBody(b);
            
            _queue.insert(msg);
        }
        catch(LwqException e)
        {
            throw new TSException(e);
        }
        catch(Exception e)
        {
            throw new TSException(e);
        }
     }
     
    /**
     * Used by the producer.
     * 
     */
    public void put(Object[] data) throws TSException
    {
        try
        {
            // A null or zero-length array inserts nothing.
            if (data == null || data.length == 0)
            {
                return;
            }
    
            Message[] msgs = new Message[data.length];
            
            int i = 0;
            // All messages are built before any insert, so an encoding failure on, say, the third
            // of five objects throws before insert is called and none of the batch reaches the
            // queue.
            for (Object obj : data)
            {
                Message msg = _queue.createMessage();
                byte[] b = DataCoder.encode(obj);
                msg.setBody(b);
             
                msgs[i++] = msg;
            }
            
            // The whole batch goes to the queue in a single insert call.
            _queue.insert(msgs);
        }
        catch(LwqException e)
        {
            throw new TSException(e);
        }
        catch(Exception e)
        {
            throw new TSException(e);
        }
     }

    /**
     * Used by the consumer.
     * 
     */
    public void ack() throws TSException
    {
        try
        {
            _queue.acknowledge();
        }
        catch (LwqException e)
        {
            throw new TSException(e);
        }
    }

     
    /**
     * Used by the consumer.
     * 
     */
    public void nack() throws TSException
    {
        try
        {
            // recover() is the explicit-ack counterpart of acknowledge() and backs the consumer's
            // nack.
            _queue.recover();
        }
        catch (LwqException e)
        {
            throw new TSException(e);
        }
    }
     
    /**
     * Used by the consumer.
     * 
     */
    public Object get() throws TSException
    {
        // The -1 is clamped to 0 in getWait, so get() amounts to _queue.remove(0).
        return getWait(-1);
    }
     
    /**
     * Used by the consumer.
     * 
     */
    public Object[] get(int max) throws TSException
    {
        // Likewise, get(max) becomes _queue.remove(max, 0) after the clamp.
        return getWait(max, -1);
    }
          
    /**
     * Used by the consumer.
     * 
     */
    public Object getWait(int milliseconds) throws TSException
    {
        // Any negative wait is treated as 0. For example, -500 becomes remove(0).
        if (milliseconds < 0)
        {
            milliseconds = 0;
        }
        
        Message msg = null;
        try
        {
            msg = _queue.remove(milliseconds);
        } 
        catch (InterruptedException ie)
        {
            // The interrupt flag is restored instead of being thrown. msg stays null, so the
            // caller receives null as if no message arrived.
            Thread.currentThread().interrupt();
        }
        catch(LwqException le)
        {
            throw new TSException(le);
        }
        
        Object returnMsg = null;
        
        if (msg != null)
        {
            // The body is cast to byte[], which matches what put stores.
            byte[] b = (byte[])msg.getBody();
            
            try
            {
                returnMsg = DataCoder.decode(b);
            }
            catch(Exception e)
            {
                throw new TSException(e);
            }
        }
        
        return returnMsg;
    }
     
    /**
     * Used by the consumer.
     * 
     */
    public Object[] getWait(int max, int milliseconds) throws TSException 
    {
        Message[] m = null;
        
        if (milliseconds < 0)
        {
            milliseconds = 0;
        }
        
        try
        {
            // This is the batch form: max bounds how many messages are removed in one call.
            m = _queue.remove(max, milliseconds);
        } 
        catch (InterruptedException ie)
        {
            // An interrupt leaves m null, so the method returns an empty array.
            Thread.currentThread().interrupt();
        }
        catch(LwqException le)
        {
            throw new TSException(le);
        }
        
        Object[] returnMsgs = null;
        
        // The result is never null: a null from remove or an interrupt yields new Object[0]. If
        // any element fails to decode, the method throws and the objects already decoded in this
        // call are not returned.
        if (m != null)
        {
            returnMsgs = new Object[m.length];
         
            for (int i = 0; i < m.length; i++)
            {
                byte[] b = (byte[])m[i].getBody();
                Object returnMsg = null;
                
                try
                {
                    returnMsg = DataCoder.decode(b);
                }
                catch(Exception e)
                {
                    throw new TSException(e);
                }
                
                returnMsgs[i] = returnMsg;
           
            }
        }
        else
        {
            returnMsgs = new Object[0];            
        }
        
        return returnMsgs;
    }
}
