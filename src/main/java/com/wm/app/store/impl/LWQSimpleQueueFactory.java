/*
 * Builds simple queues over a Guaranteed-storage queue store opened for an id and can destroy them
 * by name. Each factory starts a daemon NotifyHandler thread that calls a registered listener once
 * its queue or message store holds messages. A registration is consumed when its event is
 * dispatched, so the listener must register again to get further events. shutdown marks the
 * factory closed, stops the handler thread and closes the store, after which create and destroy
 * throw.
 */
package com.wm.app.store.impl;

import com.webmethods.lwq.ExplicitAckQueue;
import com.webmethods.lwq.LwqException;
import com.webmethods.lwq.Message;
import com.webmethods.lwq.QueueBehavior;
import com.webmethods.lwq.QueueStore;
import com.webmethods.lwq.QueueStoreFactory;
import com.webmethods.lwq.ext.FifoQueue;
import com.wm.app.store.IMessageQueueFactory;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.INotifyListener;
import com.wm.app.store.ISimpleQueue;
import com.wm.app.store.TSException;
import com.wm.util.sync.LatchedSemaphore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The simple queue factory implementation.
 */
public class LWQSimpleQueueFactory implements IMessageQueueFactory
{
    /**
     * This list is static and shared by all factories. getInstance refuses any id it already
     * contains.
     */
    private static List _openedIds = new Vector();
    private QueueStore _queueStore = null;
    private NotifyHandler _notifyHandler = null;
    private boolean _isClosed = false;

    /**
     * Construct a SimpleQueueFactory for the given folder id.
     * 
     * @param id The id to use
     * @throws TSException
     *
     */
    private LWQSimpleQueueFactory(String id) throws TSException
    {
        try
        {
            // The store is requested with Guaranteed storage, and every queue this factory creates
            // or opens lives in it.
            _queueStore = QueueStoreFactory.getInstance().getQueueStore(id, Message.StorageType.Guaranteed);
            _notifyHandler = new NotifyHandler();
            // A daemon thread does not keep the JVM alive after the other threads end.
            _notifyHandler.setDaemon(true);
            _notifyHandler.start();
        }
        catch(LwqException lwqe)
        {
            lwqe.printStackTrace();
            throw new TSException(lwqe);
        }
    }

    /**
     * Get a SimpleQueueFactory for the given folder id.
     *
     * @param id the id to use
     * @return SimpleQueueFactory
     * @throws TSException
     *
     */
    public static synchronized LWQSimpleQueueFactory getInstance(String id) throws TSException
    {
        // The static synchronized method holds the class lock, so the check and the construction
        // cannot interleave with another getInstance call.
        if (_openedIds.contains(id))
        {
            throw new TSException("Store with id already existing");
        }
        return new LWQSimpleQueueFactory(id);
    }

    /**
     * Create a simple queue in the store, or open it if it already exists.
     * 
     * @param base the queue name.
     * @param capacity the maximum queue size; negative for no limit.
     * @param clazz the queue behavior class; FifoQueue if null.
     * @return ISimpleQueue
     * @throws TSException
     *
     */
    public ISimpleQueue create(String base, long capacity, Class clazz) throws TSException
    {
        if (_isClosed)
        {
            throw new TSException("Factory is closed");
        }

        Class queueType = clazz;
        
        // When clazz is null, FifoQueue is used as the behaviour class.
        if (clazz == null)
        {
            queueType = FifoQueue.class;
        }
        
        // find out if this class implements QueueBehavior interface
        Class[] inters = queueType.getInterfaces();
        boolean found = false;
        
        // getInterfaces() lists only the interfaces queueType itself declares, so a class that
        // gets QueueBehavior from a superclass or through another interface fails this check.
        for (Class inter: inters)
        {
            if (inter.equals(QueueBehavior.class))
            {
                found = true;
                break;
            }
        }
        
        if (found == false)
        {
            throw new TSException("QueueBehavior not proper");
        }

        String derivedName = base;
        
        try
        {
            // A queue is created only if absent. An existing queue is reopened as it is, and the
            // behaviour class passed in has no effect on it.
            if (!_queueStore.queueExists(derivedName))
            {
                _queueStore.createQueue(derivedName, queueType);
            }

            ExplicitAckQueue primaryQueue = _queueStore.openExplicitAckQueue(derivedName);            

            // A negative capacity means unbounded and becomes Long.MAX_VALUE. Other values, 0
            // included, are passed through, so -1 gives Long.MAX_VALUE and 100 gives 100. The
            // limit is set on every open, so reopening a queue replaces its previous maximum.
            if (capacity < 0)
            {
                primaryQueue.setMaximumSize(Long.MAX_VALUE);
            }
            else
            {
                primaryQueue.setMaximumSize(capacity);
            }

            return new LWQSimpleQueue(this, primaryQueue, base);
        }
        catch(LwqException lwqe) 
        {
            lwqe.printStackTrace();
            throw new TSException(lwqe);
        }        
    }

    /**
     * Destroy a simple queue in the store with the given name.
     * 
     * @param base the queue name.
     * @throws TSException
     *
     */
    public void destroy(String base) throws TSException
    {
        if (_isClosed)
        {
            throw new TSException("Factory is closed");
        }
        
        String derivedName = base;
        
        try
        {
            _queueStore.destroyQueue(derivedName);
        } 
        catch (LwqException lwqe)
        {
            lwqe.printStackTrace();
            throw new TSException(lwqe);
        }
    }

    /**
     * Shutdown the queue factory.
     *
     */
    public void shutdown()
    {
        try
        {
            // The flag is set first, so create and destroy are refused even if stopping the
            // handler or closing the store fails. Any such failure is swallowed.
            _isClosed = true;
            _notifyHandler.shutdown();
            _queueStore.close();
        }
        catch (Exception ignore)
        {
        }
    }
    
    /**
     * The handler thread calls the listener once the queue holds data.
     */
    public void registerNotify(ISimpleQueue queue, INotifyListener listener) throws TSException
    {
        // The listener is later called on the NotifyHandler thread, not on the caller's thread.
        _notifyHandler.registerNotify(queue, listener);        
    }

    class NotifyHandler extends Thread
    {
        /**
         * Maps each registered object to one listener. A second registration for the same object
         * replaces the first listener.
         */
        private Map _registered = new HashMap();
        /**
         * Holds pending objects, each at most once, until run dispatches them.
         */
        private List _notifyEvents = new Vector();
        /**
         * notifyEvent posts this semaphore for each newly queued object, and shutdown posts it to
         * wake run.
         */
        private LatchedSemaphore _notifyLock = new LatchedSemaphore();
        private boolean _done = false;
        
        void registerNotify(Object object, INotifyListener listener) throws TSException
        {
            // Lock order: this block holds _registered and then takes _notifyEvents inside
            // notifyEvent. run releases _notifyEvents before it calls unregisterNotify, so the two
            // locks are never nested the other way.
            synchronized(_registered)
            {
                _registered.put(object, listener);
                
                // An object that already holds messages gets an event at once, so data present at
                // registration time still reaches the listener.
                if (object instanceof IMessageStore)
                {
                    if (((IMessageStore) object).getMsgStoreSize() > 0)
                    {
                        notifyEvent(object);
                    }
                }
                else if (object instanceof ISimpleQueue)
                {
                    if (((ISimpleQueue) object).size() > 0)
                    {
                        notifyEvent(object);
                    }
                }
                else
                {
                    // Objects that are neither a message store nor a simple queue have their
                    // registration removed straight away.
                    unregisterNotify(object);
                }                
            }                        
        }
        
        Object unregisterNotify(Object object)
        {
            Object o = null;
            
            synchronized(_registered)
            {
                o = _registered.get(object);
                _registered.remove(object);
            }
            
            return o;
        }

        /**
         * Events are deduplicated, so two registrations on a non-empty queue before dispatch still
         * produce a single listener call.
         */
        void notifyEvent(Object object) throws TSException
        {       
            synchronized(_notifyEvents)
            {
                // This check allows you to register over and over again, but results in only one event
                if (!_notifyEvents.contains(object))
                {
                    _notifyEvents.add(object);
                    _notifyLock.semPost();
                }
            }
        }
        
        void shutdown()
        {
            // The post wakes run if it is blocked waiting, so the loop can see _done and exit.
            _done = true;
            _notifyLock.semPost();
        }
        
        public void run()
        {
            while(!_done)
            {
                try
                {
                    while(!_notifyEvents.isEmpty())
                    {                        
                        INotifyListener listener = null;
                        Object o = null;
                        
                        synchronized(_notifyEvents)
                        {
                            // Events are taken from the end of the list, so the most recently
                            // added object is handled first. Because entries are unique, remove(o)
                            // drops exactly this entry.
                            o = _notifyEvents.get(_notifyEvents.size() - 1);
                            _notifyEvents.remove(o);
                        }
                        // Unregistering before the call makes each registration one-shot.
                        listener = (INotifyListener)unregisterNotify(o);
                        
                        if (o instanceof IMessageStore)
                        {
                            if (listener != null)
                            {
                                // The size is checked again at dispatch time. If the store was
                                // drained in the meantime, the listener is not called, but its
                                // registration is already gone.
                                if (((IMessageStore) o).getMsgStoreSize() > 0)
                                {
                                    listener.handleEvent(o);
                                }
                            }
                        }
                        else if (o instanceof ISimpleQueue)
                        {
                            if (listener != null)
                            {
                                if (((ISimpleQueue) o).size() > 0)
                                {
                                    listener.handleEvent(o);
                                }
                             }
                        }
                        
                        // Shutdown stops the drain partway, leaving any remaining events
                        // undispatched.
                        if (_done)
                        {
                            break;
                        }
                    }
                    
                    // Waits on the semaphore that notifyEvent and shutdown post to, then the outer
                    // loop rechecks _done and the pending list.
                    _notifyLock.semWaitReset();
                }
                catch(Throwable t) 
                {
                }
            }
        }
    }
}
