package com.wm.app.b2b.server.jms.producer;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.JMSUtil;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * Holds a pooled session and its MessageProducer so that re-allocation of
 * new producers can be minimized.
 */

public class PooledSessionContext 
    implements Comparable<PooledSessionContext> {

    /*
     * The pool this instance is associated with
     */
    volatile SessionContextPool _pool;
    
    /**
     * used with a session pool to determine which 
     * member is available for use 
     */
    volatile boolean _used;
    
    /** 
     * the session
     */
    private Session _session;
    
    
    /**
     * the producer
     */
    private MessageProducer _producer = null;
    
    /**
     * the alias
     */
    private ConnectionAlias _alias;
    
    /**
     * the time the session is added to the pool
     */
    private long _insertTime = 0;
    
    /** the name of the watt wide property used to determine if the pool is invalid.
     * This value is how long a session can stay in the pool before it is closed and a new one is opened
     */
    public static final String POOLED_SESSION_TIMEOUT_PROPERTY = "watt.server.jms.producer.pooledSession.timeout";
    /**
     * Milliseconds. A configured value below 1 falls back to this default, so the global setting
     * can never disable the timeout.
     */
    public static final int POOLED_SESSION_TIMEOUT_DEFAULT = 60000; // (1 minute)
    private static final long sessionTimeout;
    static {
        int timeout = Config.getIntProperty(POOLED_SESSION_TIMEOUT_DEFAULT, POOLED_SESSION_TIMEOUT_PROPERTY);
        if (timeout < 1) {
            timeout = POOLED_SESSION_TIMEOUT_DEFAULT;
        }
        sessionTimeout = timeout;
    }
    
    public PooledSessionContext(ConnectionAlias alias, SessionContextPool pool)
        throws JMSSubsystemException, ResourceUnavailableException
    {
        _alias = alias;
        // Client-acknowledge session. The producer exists only when the pool has a destination;
        // otherwise getProducer() returns null and callers must supply the destination themselves.
        _session = alias.createSession("DEFAULT_PRODUCER_ASSET",
            Session.CLIENT_ACKNOWLEDGE);
        
        if (pool.getDestination() != null)
        {
            try
            {
                _producer = _session.createProducer(pool.getDestination());
            }
            catch (JMSException jmse)
            {
                throw new JMSSubsystemException(JMSBundle.JMS_UNEXPECTED_ERROR,
                    "Unable to create pooled MessageProducer: " + 
                        JMSUtil.jmsExceptionToString(jmse));
            }
        }
        // The context starts unused. The pool sets _used when it hands the context out.
        _pool = pool;
        _used = false;
    }
    
    /**
     * The age used by hasTimedOut is measured from this time, so a context that was never reset
     * counts from 0 and has always timed out under a non-zero timeout.
     */
    void resetInsertTime()
    {
        _insertTime = System.currentTimeMillis();
    }
    
    public void poolReturn()
    {
        _pool.returnToPool(this);
    }
     
    /**
     * utility method to determine if the session is out of date
     *
     * @param timeout - the actual timeout to use. If negative, then the
     *                  global (or default) value is used
     */
    public boolean hasTimedOut(int timeout)
    {
        long t;
        if(timeout < 0) {
            t = sessionTimeout;
        } else {
            t = timeout;
        }
        
        // Only an explicit timeout argument of 0 disables expiry, because the global value is
        // always at least 1.
        if(t == 0) // timeout of 0 means never time out
        {
            return false;
        } else {
            return (System.currentTimeMillis() > (_insertTime + t));
        }
    }
    
    /**
     * discard the old session and create a new one
     */
    public void refreshSession()
        throws ResourceUnavailableException, JMSSubsystemException
    {
        _pool.trace("refreshing producer session: " + hashCode());
        // The old producer and session are closed and set to null first, so a failure in
        // createSession leaves the context with a null session rather than a closed one.
        if(_producer != null) {
            try
            {
                _producer.close();
            }
            catch (JMSException e)
            {
                e.printStackTrace();
            }
            _producer = null;
        }
        if(_session != null) {

            try
            {
                _session.close();
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
            _session = null;
        }
        _session = _alias.createSession("DEFAULT_PRODUCER_ASSET",
            Session.CLIENT_ACKNOWLEDGE);
        

        if (_pool.getDestination() != null)
        {
            try
            {
                _producer = _session.createProducer(_pool.getDestination());
            }
            catch (JMSException jmse)
            {
                throw new JMSSubsystemException(JMSBundle.JMS_UNEXPECTED_ERROR,
                    "Unable to create pooled MessageProducer: " + 
                        JMSUtil.jmsExceptionToString(jmse));
            }
        }

    }
    
    public void poolRelease()
    {
        poolRelease(false);
    }
    
    public void poolRelease(boolean refillPool) 
    {
        // Only a context that is in use is destroyed and removed from the pool. A release of an
        // idle context does nothing unless a refill is requested.
        if (_used) 
        {
            destroy();
            _pool.release(this);
            _used = false;
        }
        if (refillPool)
        {
            // allow the pool to refill to its original size
            try {
                // A refill failure is only logged, so release never throws.
                _pool.fillPool();
            } catch (JMSSubsystemException jmsse) {
                // can't really do much here except log an error
                String msg = "JMS Producer Cache unable to refill pool after release" 
                    + " for alias " + _alias.getName();
                // logging a 998 -134 if it can't refill the pool
                JournalLogger.logError(998, 134, msg);
            }
        }
    }

    /**
     * if this instance is gc'd then it is released from the session pool
     */
    protected void finalize() throws Throwable {
        // This runs when the context is garbage-collected, and it releases the context only if it
        // was still marked as in use.
        poolRelease();
    }
    
    /**
     * Orders contexts by insert time, oldest first; equal times compare as 0.
     */
    public int compareTo(PooledSessionContext compare)
    {
        return Long.compare(_insertTime, compare._insertTime);
    }  
    
    /**
     * Each close error is logged and the field is still set to null, which makes a second call do
     * nothing.
     */
    void destroy() {
        if (_producer != null) 
        {
            try {
                _producer.close();
            } catch (JMSException jmse) {
                Server.logError(jmse);
            }
            _producer = null;
        }
        if (_session != null) 
        {
            try {
                _session.close();
            } catch (Throwable t) {
                Server.logError(t);
            }
            _session = null;
        }
    }
    
    /** 
     * For internal use within this package
     */
    
    Session getSession() {
        return _session;
    }

    /** 
     * For internal use within this package
     */
    
    MessageProducer getProducer() {
        return _producer;
    }

}
