package com.wm.app.b2b.server.um;

import com.pcbsys.nirvana.client.nSession;
import com.webmethods.sc.auditing.api.queue.IWmAuditUMSession;
import com.wm.util.pool.PooledObject;

/**
 * Represents a pooled UM Session
 */
public class UMSessionPooledObject extends PooledObject implements IWmAuditUMSession
{
	private nSession umSession;
	private boolean isPooled;

	/**
	 * Constructor for UMSessionPooledObject.
	 * @param sessionPool
	 * @param session
	 */
	public UMSessionPooledObject (UMSessionPool sessionPool, nSession session, boolean isPooled)
	{
		super(sessionPool);
		umSession = session;
		this.isPooled = isPooled;
	}

	/**
	 * @see com.wm.util.pool.PooledObject#poolInit()
	 */
	@Override
	public void poolInit()
	{
	}

	/**
	 * @see com.wm.util.pool.PooledObject#poolFree()
	 */
	@Override
	public void poolFree()
	{
		// Closing the UM session is the cleanup step when the pool frees this object.
		umSession.close();
	}

	/**
	 * Retrieve the current UM Session
	 */
	@Override
	public nSession getSession()
	{
		return umSession;
	}
	
	/**
	 * Returns true is this session is contained in the pool; if UsageLimit breached then returns false
	 * @return boolean
	 */
	public boolean isPooled()
	{
		return this.isPooled;
	}
}
