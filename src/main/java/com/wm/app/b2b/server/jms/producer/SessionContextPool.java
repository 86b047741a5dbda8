package com.wm.app.b2b.server.jms.producer;

import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Destination;

/**
 * Session context pool.  Maintains pool of producer session contexts.
 */
public final class SessionContextPool {
    /**
     * _queueCount is tracked separately from _queue.size(), and count() and logPoolStats read it
     * under the _used lock. Every change to it must keep it equal to the number of queued
     * contexts.
     */
    private ConnectionAlias                            _alias;
    private int                                        _minPool      = 1;
    private int                                        _maxPool      = 1;
    private int                                        _queueCount;      
    private Destination                                _destination;
    private PriorityBlockingQueue<PooledSessionContext>  _queue;
    private ArrayList<PooledSessionContext>          _used;
    private String                                     _name     = null;
    private boolean                                    _stopped  = false;
    private Object                                     _fillLock = new Object();
    private Object                                     _takeLock = new Object();
    
    /**
    * Create a session context pool instance.
    * 
    * @param min minimum number of entries
    * @param max maximum number of entries
    * @exception JMSSubsystemException on error
    */
    public SessionContextPool(int min, int max, ConnectionAlias alias, Destination destination, String name) throws JMSSubsystemException, ResourceUnavailableException
    {
        // Requires 1 <= min <= max. For example, 0:5 or 3:2 is rejected before any session context
        // is created.
        if (min < 1 || max < 1 || min > max)
             throw new JMSSubsystemException(JMSBundle.INVALID_PARAMETER, new String[]{"min:max", min + ":" + max});
      
        _alias       = alias;
        _destination = destination;
        _minPool     = min;
        _maxPool     = max;
        _queue       = new PriorityBlockingQueue<PooledSessionContext>();
        _used        = new ArrayList<PooledSessionContext>();
        _name        = name;
    
        try
        {
            initPool();
            _queueCount = _queue.size();
        }
        catch (JMSSubsystemException ps)
        {
            // If filling to the minimum fails, the contexts already created are destroyed so no
            // sessions are leaked.
            releaseAll();
            throw ps;
        }
    }
  
    /**
    * Return total number of session contexts currently in use.
    * 
    * @return total used
    */
    public int usedCount()
    {
        // Reads _used without its lock.
        return _used.size();
    }

    /**
    * Return total number of session contexts currently managed by this instance.
    * This includes all session contexts in use and currently available.
    * 
    * @return total number of session contexts
    */
    public int count()
    {
        int nCount;

        synchronized (_used)
        {
            nCount = _queueCount + _used.size();
        }

        return(nCount);
    }

    /**
    * Find and allocate a free session context.  Wait for an existing session context
    * to be returned if no session contexts are currently available and the pool
    * maximum has been reached.
    * 
    * @return allocated session context
    * @exception JMSSubsystemException on error
    */
    public PooledSessionContext allocate() throws JMSSubsystemException, ResourceUnavailableException
    {	
        PooledSessionContext context = null;
    
        // A new context is created only when nothing is queued, and fillPool still caps the total
        // at _maxPool. Once the cap is reached, take waits for a return.
        if (_queueCount < 1)
            fillPool();

        try {
            if (!_stopped ) {
                context = take();
            }
        }
        catch (InterruptedException its) {
            // An interrupt while waiting returns null, as does a stopped pool or a 10-second
            // timeout, so callers must check for null.
            return null;
        }
        
        return(context);
    }    
    
    /**
    * Return session context to the pool.  This call is ignored if the session context 
    * is not currently part of this allocated session context pool.
    * 
    * @param context session context to return to pool
    */
    public void release(PooledSessionContext context)
    {
        // Drops the context from the in-use list without queuing or destroying it.
        synchronized (_used)
        {
            _used.remove(context);
        }
    }
    
    public void destroy() {
        releaseAll();
    }
    
    /**
    * Shut this pool off for any checkouts and destroy all of its session contexts.
    */
    public void releaseAll()
    {
        // Setting _stopped first stops new takes and fills before the contexts are torn down.
        _stopped = true;

        // Wait up to 3 seconds for active entries to return.
        for (int i = 0; i < 15; i++)
        {
            try
            {
                Thread.sleep(200);
            } catch (InterruptedException e) {}
            if (_used.size() < 1) {
                break;
            }
        }
        
        synchronized (_used)
        {
            synchronized (_queue)
            {
               // The loop drains until the queue is empty; the 1-second poll only guards against
               // waiting on an empty queue.
               do
               {
                    try
                    {
                        PooledSessionContext context = _queue.poll(1L, TimeUnit.SECONDS);
                        if (context != null)
                        {
                            _queueCount--;
                            context.destroy();
                        }
                    }
                    catch (InterruptedException its)
                    {
                      JournalLogger.logWarning(998, 134, "Producer Context Pool shutodwn timeout: Freeing up active entries.");
                    }
               } while (!_queue.isEmpty());
            }
            
            // Reclaim all entries..
            for (int i = 0; i < _used.size(); i++)
            {
                PooledSessionContext context = _used.get(i);
                context.destroy();
            }
        }
    }

    /**
    * Return session context to this pool.
    * 
    * @param context session context
    */
    public void returnToPool(PooledSessionContext context)
    {
        // A context not marked used is logged and not queued, so one return cannot queue a context
        // twice.
        if (context._used == false)
            JournalLogger.logCritical(998, 134, "Internal Error: returning unused object to Consumer Producer Pool!");
        else
        {
            // The context is queued only if it was still listed in _used, so contexts released or
            // reclaimed by the pool are not put back.
            context._used = false;
            synchronized (_used)
            {
                if (_used.remove(context))
                    offer(context);
            }
        }
    }    
    
    /**
    * Initially fill the pool with minimum number of entries.
    * 
    * @exception JMSSubsystemException on error
    */
    private void initPool() throws JMSSubsystemException, ResourceUnavailableException
    {
        for (int i = 0; i < _minPool; i++)
        {
            offer(createPooledSessionContext());
        }
    }

    /**
    * Fill the pool with one new entry.
    * 
    * @exception JMSSubsystemException on error
    */
    void fillPool() throws JMSSubsystemException, ResourceUnavailableException
    {	
        // The count is checked again under _fillLock, so concurrent allocators cannot together
        // create more than _maxPool contexts.
        if (count() < _maxPool)
        {
            synchronized (_fillLock)
            {
                if (count() < _maxPool)
                {
                    PooledSessionContext newContext = createPooledSessionContext();

                    synchronized (_used)
                    {
                        synchronized (_queue)
                        {
                            // A context created while the pool was shutting down is destroyed, not
                            // queued.
                            if (!_stopped )
                            {
                                offer(newContext);
                            }
                            else
                            {
                                if (newContext != null)
                                    newContext.destroy();
                            }
                        }
                    }
                }
            }
        }
    }    
    
    /**
    * Offer the specified session context into the queue.
    * 
    * @param pooledSessionContext entry to offer
    */
    private void offer(PooledSessionContext pooledSessionContext)
    {
        // The insert time is reset before queuing; the queue is priority-ordered by
        // PooledSessionContext's own ordering.
        pooledSessionContext.resetInsertTime();
        _queueCount++;
        _queue.offer(pooledSessionContext);
    }

    /**
    * Take the first entry in the queue.  Wait up to 10 seconds if necessary.
    * 
    * @return the taken session context, or null if none became available
    */
    private PooledSessionContext take() throws InterruptedException {
        PooledSessionContext context = null;
        
        // A poll with no wait is tried first. Only when it fails do threads queue on _takeLock, so
        // just one thread waits on the queue at a time.
        context = _queue.poll();
        
        if (context == null)
        {
            synchronized (_takeLock)
            {
                if (!_stopped )
                {
                    context = _queue.poll(10L, TimeUnit.SECONDS);
                    if (context == null)
                    {
                        String msg = "JMS Producer Cache unable to return session within timeout (10 seconds) for alias " + _alias.getName();
                        JournalLogger.logError(998, 134, msg);
                    }
                }
            }
        }

        if (context != null)
        {
            // The context is marked used and moved to _used in the same step that lowers
            // _queueCount, keeping count() consistent.
            context._used = true;
            synchronized (_used)
            {
                _queueCount--;
                _used.add(context);
            }
        }
            
        return context;
    }

    /**
    * Create a new session context.
    * 
    * @return new session context
    * @exception JMSSubsystemException on error
    */
    private PooledSessionContext createPooledSessionContext() throws JMSSubsystemException, ResourceUnavailableException
    {
        PooledSessionContext context = new PooledSessionContext(_alias, this);
        return(context);
    }    
    
    @Override
    protected void finalize() {
        releaseAll();
    }
    
    /**
    * Return string representation of pool contents.
    * 
    * @return string representation of this instance
    */
    public String toString()
    {
        return("{pool min=" + _minPool + " max=" +_maxPool + " size=" +count() + " inUse=" + usedCount() + "}" );
    }
    
   /**
     * Trace the specified message if tracing is enabled
     * 
     * @param msg message to trace
     */
    void trace(String msg) {
        if (JournalLogger.isLogEnabledDebugPlus(4, 998, 134))
        {
            msg = "[Prod Session Pool] alias '" + _alias.getName() + "' " + msg;
            JournalLogger.logDebugPlus(4, 998, 134, msg);
        }
    }

    Destination getDestination(){
        return _destination;
    }
    
    public void logPoolStats() {
        int q, u; 
        synchronized (_used)
        {
            q = _queueCount;
            u = _used.size();
        }
        // This prints to standard output, not the journal.
        System.out.println("Producer Pool for alias " + _alias.getName() + ":: in queue: " + q + "; in use: " + u + "; total: " + (u + q) + "; name: " + _name);
    }
}
