package com.wm.app.b2b.server.audit.um;

import com.pcbsys.nirvana.client.nSession;
import com.webmethods.sc.auditing.api.queue.IWmAuditUMDataSource;
import com.webmethods.sc.auditing.api.queue.IWmAuditUMSession;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAliasLoader;
import com.wm.app.b2b.server.um.UMSessionPoolManager;
import com.wm.app.b2b.server.um.UMSessionPooledObject;
import com.wm.app.b2b.server.um.UMSessionUtils;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implementation of IWmAuditUMDataSource.
 * <BR><BR>
 * AuditUMDataSource supports two methods for getting sessions:
 * pooled sessions and non-pooled session.
 * <BR><BR>
 * Design:
 * <UL>
 * <LI>UM queue is accessed via a UM connection alias.
 * <BR><BR>
 * <LI>A connection pool is created for the UM connection alias at
 *     initialization, managed by the UMSessionPoolManager.
 * <BR><BR>
 * <LI>AuditUMDataSource registers a reconnect handler upon its
 *     initialization. When a client connection drops, the data source
 *     enters "fail fast" mode. Once access to the queue is re-established,
 *     "fail fast" mode is exited.
 * <BR><BR>
 * <LI>A client acquires a session either from the session pool or as a
 *     fresh session, controlled by a boolean flag.
 * <BR><BR>
 * <LI>A client releases a session via returnAuditUMSession().
 * <BR><BR>
 * </UL>
 */
public class AuditUMDataSource implements IWmAuditUMDataSource, IQueueFailFastHandler, Serializable
{
    /**
     * The fail-fast flag is atomic because the reconnect handler, the monitor thread and the
     * session getters all change it.
     */
    private static final long serialVersionUID = 1;
    private String umConnectionAlias;
    private AtomicBoolean inFailFast;

    /**
     * Create an AuditUMDataSource using the Universal Messaging connection
     * alias as specified in the input parameter.
     * <BR><BR>
     * @param connectionAlias The name of the Universal Messaging connection alias
     *                        to use to get Universal Messaging sessions.
     */
    public AuditUMDataSource(String connectionAlias)
    {
	// The alias must be set before initPool runs, because both the pool and the reconnect handler
	// are keyed on it.
	umConnectionAlias = connectionAlias;
	inFailFast = new AtomicBoolean(false);
	initPool();
    }


    /**
     * Initialization
     */ 
    private void initPool()
    {
	UMConnectionAliasLoader umLoader = UMConnectionAliasLoader.instance();
	UMConnectionAlias alias = umLoader.getConnectionAlias(umConnectionAlias);
	IQueueFailFastHandler failFastHandler = this;
	// The handler calls back into this object to enter and leave fail-fast mode when the
	// connection drops or is restored.
	AuditUMReconnectHandler reconnectHandler = new AuditUMReconnectHandler(umConnectionAlias, failFastHandler);
	UMSessionPoolManager sesionPoolManager = UMSessionPoolManager.instance();
	// One pool is created per data source. A second data source with the same alias would call
	// createConnectionPool again.
	sesionPoolManager.createConnectionPool(alias, reconnectHandler);
    }


    /**
     * Get an exclusive access to a Universal Messaging session from the
     * data source. If <B>pooledSession</B> is true this method will return a pooled
     * session, otherwise it returns a fresh session.
     *<BR><BR>
     * @param pooledSession True to get a pooled session, otherwise a fresh session.
     * @return A Universal Messaging session to be use by a client.
     * <BR><BR>
     * @exception Exception A session could not be acquired from
     *                      the data source.
     */ 
    public IWmAuditUMSession getAuditUMSession(boolean pooledSession) throws Exception
    {
	try
	{
	    // The flag decides ownership. Pooled sessions come from the pool manager. Fresh sessions
	    // are closed in returnAuditUMSession.
	    return ( pooledSession ? getPooledSession() : getSession() );
	}
	catch(RuntimeException ex)
	{
	    // unwrap a checked exception wrapped in a RuntimeException
	    if ( ex.getCause() != null && ex.getCause() instanceof Exception)
	    {
		// The wrapped cause is rethrown so that callers see the original checked exception rather
		// than the RuntimeException wrapper.
		throw (Exception)ex.getCause();
	    }
	    // if remaining, rethrow exception
	    throw ex;
	}
    } 


    /**
     * Get an exclusive access to a fresh, non-pooled Universal Messaging
     * session.
     *<BR><BR>
     * @return A Universal Messaging session to be use by a client.
     * <BR><BR>
     * @exception Exception A session could not be acquired from
     *                      the data source.
     */ 
    private IWmAuditUMSession getSession() throws Exception
    {
	// A null pool and false mark this wrapper as not pooled. That is why isPooledSession later
	// routes it to close.
	return new UMSessionPooledObject(null, createSession(), false);
    }


    /**
     * Get an exclusive access to a pooled Universal Messaging session.
     * <BR><BR>
     * The client is expected to release the session back to the data
     * source when it is no longer needed. 
     *<BR><BR>
     * If the session cannot be acquired, "fail fast" mode is entered and
     * a monitor thread is started to detect when the connection is restored.
     *<BR><BR>
     * @return A Universal Messaging session to be use by a client.
     * <BR><BR>
     * @exception Exception A session could not be acquired from
     *                      the data source.
     */ 
    private IWmAuditUMSession getPooledSession() throws Exception
    {
	try
	{
	    UMSessionPoolManager sessionPoolManager = UMSessionPoolManager.instance();
	    IWmAuditUMSession session = sessionPoolManager.getSession(umConnectionAlias);
	    nSession umSession = session.getSession();
	    
	    // A connected session leaves fail-fast mode even if no reconnect notification arrived. The
	    // mode can therefore end without the monitor thread.
	    if (umSession.isConnected() && isInFailFastMode() )
	    {
		// A connected session means the queue is reachable again,
		// even if the reconnect handler was not notified.
		exitFailFastMode();			
	    }

	    return session;
   
	}
	catch (Throwable ex)
	{
	    // Only the call that actually switches into fail-fast mode starts a monitor. This keeps
	    // concurrent failures from spawning one thread each.
	    if ( enterFailFastMode() )
	    {
		UMSessionMonitor sessionMonitor = new UMSessionMonitor();
		Thread t = new Thread(sessionMonitor);
		t.start();
	    }
	    // The original failure is always rethrown, whether or not a monitor was started.
	    throw ex;
	}
    }


    /**
     * Is <B>session</B> a pooled session.
     *<BR><BR>
     * @param session The session  
     * @return True <B>session</B> is pooled, otherwise false.
     */
    private boolean isPooledSession(IWmAuditUMSession session)
    {
	UMSessionPoolManager sessionPoolManager = UMSessionPoolManager.instance();
	return sessionPoolManager.isSessionPooled(umConnectionAlias, session);
    }


    /**
     * Return a session to the data source.
     * <BR><BR>
     * @param session The session to return
     * @exception Exception An error occurred returning the session
     *                      to the data source.
     */
    private void returnSessionToPool(IWmAuditUMSession session) throws Exception
    {
	UMSessionPoolManager sessionPoolManager = UMSessionPoolManager.instance();
	sessionPoolManager.removeSession(umConnectionAlias, session);
    }


    /**
     * Release a Universal Messaging session back to the data source.
     * A pooled session is returned to the pool; any other session
     * is closed.
     *<BR><BR>
     * @param session The Universal Messaging session to be release
     * <BR><BR>
     * @exception Exception An error occurred returning the session
     *                      to the data source.
     */ 
    public void returnAuditUMSession(IWmAuditUMSession session) throws Exception
    {
	// The pool manager decides which sessions are pooled. Every session that is not in the pool
	// gets closed instead.
	if ( isPooledSession(session) )
	{
	    returnSessionToPool(session);
	}
	else
	{
	    nSession umSession = session.getSession();
	    umSession.close();
	}
    }


    /**
     * Create a new unique, non-pooled, session.
     *<BR><BR>
     * @return session A Universal Messaging session.
     *<BR><BR>
     * @exception Exception Could not create the Universal Messaging
     *                      connection and/or session for the alias name.
     * 
     */
    public nSession createSession() throws Exception
    {
	// Grab the alias detail from the alias cache.
	UMConnectionAliasLoader umLoader = UMConnectionAliasLoader.instance();
	// The alias is looked up again on each call, so changes to the alias cache apply to new
	// sessions.
	UMConnectionAlias alias = umLoader.getConnectionAlias(umConnectionAlias);
	
	// Create session from loaded alias values.
	return UMSessionUtils.createSession(alias);
    }

    /**
     * Interface method. Check to see if currently UM is in Fail Fast mode. true YES / false NO
     *<BR><BR>
     * 
    */   
    @Override
    public boolean isInFailFastMode(){
    	return inFailFast.get();
    }
    
    /**
     * Interface method. Enter Fail Fast mode. Returns true if this call
     * entered Fail Fast mode, false if it was already active.
     *<BR><BR>
     * 
    */       
    @Override
    public boolean enterFailFastMode(){
    	// compareAndSet ensures only one caller performs the transition and notifies
    	// AuditLogManager.
    	if ( inFailFast.compareAndSet(false, true) ) 
    	{
    		// if the AtomicBoolean value was false before this call, now it
    		// contains true, which means that you are entering fail fast with
    		// this method.
    		AuditLogManager manager = AuditLogManager.getInstance();
    		manager.setUMQueueFailFast(umConnectionAlias, true);
    		return true;	
    	}
    	else 
    	// if the AtomicBoolean value was true, then it remains true.
    	{
    		// The mode was already active, so nothing is notified again.
    		return false;
    	}
    	
    }
    
    
    /**
     * Interface method. Exit Fail Fast mode. Returns true if this call
     * exited Fail Fast mode, false if it was not active.
     *<BR><BR>
     * 
    */  
    @Override
    public boolean exitFailFastMode(){
    	// compareAndSet ensures only one caller reports the exit, even when the monitor and the
    	// reconnect handler race.
    	if ( inFailFast.compareAndSet(true, false) )
    	{
			// if the AtomicBoolean value was true before this call, now it
			// contains false, which means that you are exiting fail fast with
			// this method.    		
    		AuditLogManager manager = AuditLogManager.getInstance();
    		manager.setUMQueueFailFast(umConnectionAlias, false);
    		return true;
    	} 
    	else 
    	// if the AtomicBoolean value was false, then it remains false.
    	{
    		return false;
    	}
    	
    }
    
    /**
     * Private class that detects when an auditing queue is connected, 
     * and then exits "fail fast" mode.
     * This class is invoked in a separate thread.
     */
    private class UMSessionMonitor implements Runnable {
        
        @Override
        public void run()
	{
	    // Grab the alias detail from the alias cache.
	    boolean sessionEstablished = false;
	    UMConnectionAliasLoader umLoader = UMConnectionAliasLoader.instance();
	    UMConnectionAlias alias = umLoader.getConnectionAlias(umConnectionAlias);
	    
	    // Example: a setting of 0 or -5 falls back to 30 seconds, which becomes a wait of 30000
	    // ms.
	    int retryInterval = Config.getIntProperty(30, "watt.server.audit.um.sessionPool.retryInterval");  // Retry interval in seconds
	    if (retryInterval <= 0)
	    {
	    	retryInterval = 30;
	    }
	    // The 1000L literal makes the multiplication long arithmetic.
	    long umMonitorWait =  retryInterval * 1000L; // convert to milliseconds
	    
	    JournalLogger.logDebugPlus(35, 95, new Object[] {umConnectionAlias, new Integer(retryInterval)});
	    // The loop has no attempt limit. It only ends once a test session reports that it is
	    // connected.
	    while( !sessionEstablished )
	    {
		try
		{
		    // A throwaway session is used only to probe the connection, and it is closed right
		    // away.
		    nSession umSession = UMSessionUtils.createSession(alias);
		    if (umSession.isConnected())
		    {
			sessionEstablished = true;
		    }
		    umSession.close();
		}
		catch( Throwable ex )
		{
		    JournalLogger.logDebugPlus(34, 95, new Object[] {umConnectionAlias, new Integer(retryInterval), ex.getLocalizedMessage()});
		}
		try
		{
		    // The thread also sleeps once after a successful probe before leaving fail-fast mode.
		    // An interrupt only cuts the current wait short.
		    Thread.sleep(umMonitorWait);
		}
		catch (InterruptedException ex) {}
	    }

	    // If fail-fast mode was already exited elsewhere, this returns false and changes nothing.
	    exitFailFastMode();
	}
    }
    
}
