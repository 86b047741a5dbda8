package com.wm.app.b2b.server.um;

import com.pcbsys.nirvana.client.nReconnectHandler;
import com.pcbsys.nirvana.client.nSession;
import com.webmethods.sc.auditing.api.queue.IWmAuditUMSession;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
import com.wm.util.pool.ObjectPool;
import com.wm.util.pool.PooledObject;

/**
 * A Pool of UMSessions
 */
public class UMSessionPool extends ObjectPool
{  
	private UMConnectionAlias umConnectionAlias;
	private nReconnectHandler reconnectHandler;

	private UMSessionPool(int minSize, 
						 int maxSize, 
						 UMConnectionAlias umConnectionAlias)
	{
		// The pool name includes the alias name, so the alias must be non-null.
		super(minSize, maxSize, "UMSessionPool - " + umConnectionAlias.getName(), true);
		// Sessions are kept until the pool releases them; they are not recycled by use count or
		// age.
		setUsageLimit(-1);	// never dispose of a UM Session due to usage limit
		setAgingLimit(-1);	// never dispose of a UM Session due to time elapsed by default
		this.umConnectionAlias = umConnectionAlias;
	}
	
	/**
	 * Constructor for UMSessionPool.
	 * @param minSize
	 * @param maxSize
	 * @param umConnectionAlias
	 */
	public UMSessionPool(int minSize, 
						 int maxSize, 
						 UMConnectionAlias umConnectionAlias,
						 nReconnectHandler handler)
	{
		this(minSize, maxSize, umConnectionAlias);
		reconnectHandler = handler;
		// Already set by the delegated constructor.
		this.umConnectionAlias = umConnectionAlias;
	}

	/**
	 * Creates a UM session for the pool's connection alias
	 * @return nSession
	 */
	private nSession createSession ()
	{
		nSession session = UMSessionUtils.createSession(umConnectionAlias);   
		// The reconnect handler is added here rather than passed to the util, which attaches it
		// before init when given; it may be null.
		session.addReconnectHandler(reconnectHandler);
		return session;
	}

	/**
	 * @see com.wm.util.pool.ObjectPool#createObject()
	 */
	@Override
	public PooledObject createObject()
	{
		nSession session = createSession();
		// Every session created by the pool is marked as pooled.
		return new UMSessionPooledObject(this, session, true);
	}

	/**
	 * A pooled object is not in the pool if it has exceeded the UsageLimit or AgingLimit value.
	 * @param session
	 * @return true if the pooled object is from this pool; false otherwise.
	 */
	public boolean isPooledSession(IWmAuditUMSession session)
	{
		boolean diditcomefromthispool = true;
		// Assumes every session given here came from a UMSessionPool; any other implementation
		// causes a ClassCastException.
		UMSessionPooledObject pooledObject = (UMSessionPooledObject) session;
		diditcomefromthispool = pooledObject.isPooled();
		return diditcomefromthispool;
	}

	/**
	 * Allocate an available session from the pool
	 * @return UMAuditSession
	 */
	public IWmAuditUMSession getSession()
	{
		// Sessions handed out are always UMSessionPooledObject instances.
		return (UMSessionPooledObject) this.allocate();
	}

	/**
	 * Remove <code>session</code> from the pool.
	 * @param session
	 * @return void
	 */
	public void removeSession(IWmAuditUMSession session)
	{
		// Only sessions marked as pooled are released back to the pool.
		if (isPooledSession(session)) {
			this.release((UMSessionPooledObject) session);
		}
	}

	/**
	 * Close all sessions currently in the pool.
	 * @return void
	 */
	public void close() {
		this.releaseAll();
	}

	/**
	 * How many sessions are currently in the pool.
	 * @return int
	 */
	public int size(){
		return this.count();
	}
}
