package com.wm.app.b2b.server.um;

import com.pcbsys.nirvana.client.nReconnectHandler;
import com.webmethods.sc.auditing.api.queue.IWmAuditUMSession;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class to manage UMSessionPools
 */
public class UMSessionPoolManager
{
	private static final int MIN_CONNECTIONS_DEFAULT = 2;
	private static final int MAX_CONNECTIONS_DEFAULT = 10;
	  
	/**
	 * Lazily created singleton guarded by syncObject; the public constructor still allows separate
	 * instances.
	 */
	private static UMSessionPoolManager sessionPoolManager = null;
	private static Object syncObject = new Object();
	
	// map of session pools: each entry corresponds to one alias being "active" / initialised
	private ConcurrentHashMap<String, UMSessionPool> sessionPools;

	public UMSessionPoolManager()
	{
		sessionPools = new ConcurrentHashMap<String, UMSessionPool>();
	}
	
	/**
	 * Return the singleton instance of the UMSession pool manager
	 */
	public static UMSessionPoolManager instance()
	{
		synchronized(UMSessionPoolManager.syncObject)
		{
			if (UMSessionPoolManager.sessionPoolManager == null)
			{
				UMSessionPoolManager.sessionPoolManager = new UMSessionPoolManager();
			}
		}
		// Read outside the lock, but by then the field is only ever non-null.
		return UMSessionPoolManager.sessionPoolManager;
	}
	
	/** 
	 * @param umConnectionAlias
	 */
	public void createConnectionPool(UMConnectionAlias umConnectionAlias)
	{
		createConnectionPool(umConnectionAlias, null);
	}

	/**
	 * Creates a new SessionPool for the given alias. If pool already exists it does nothing
	 * @param umConnectionAlias
	 * @return nothing
	 */
	public synchronized void createConnectionPool(UMConnectionAlias umConnectionAlias, nReconnectHandler reconnectHandler)
	{
		UMSessionPool sessionPool = findSessionPool(umConnectionAlias.getName());
		if( sessionPool == null ) {
			addSessionPool(umConnectionAlias, reconnectHandler);
		}
	}

	/**
	 * Find an existing UMSessionPool for the given alias.
	 * @param aliasName
	 * @return UMSessionPool
	 */
	private UMSessionPool findSessionPool (String aliasName) {
		return sessionPools.get(aliasName);
	}

	/**
	 * Add a new UMSessionPool to the map for this alias using the given configuration
	 * @param umConnectionAlias
	 * @return nothing
	 */
	private void addSessionPool (UMConnectionAlias umConnectionAlias, nReconnectHandler reconnectHandler)
	{
		// Values of zero or below, or a minimum above the maximum, are logged and replaced by the
		// defaults of 2 and 10.
		int minConnections = Config.getIntProperty(MIN_CONNECTIONS_DEFAULT, "watt.server.audit.um.sessionPool.min");
		if (minConnections <= 0)
		{
			JournalLogger.logWarning(38, 95, new Object[]{Integer.toString(minConnections)});
			minConnections = MIN_CONNECTIONS_DEFAULT;
		}
		int maxConnections = Config.getIntProperty(MAX_CONNECTIONS_DEFAULT, "watt.server.audit.um.sessionPool.max");
		if (maxConnections <= 0)
		{
			JournalLogger.logWarning(39, 95, new Object[]{Integer.toString(maxConnections)});
			maxConnections = MAX_CONNECTIONS_DEFAULT;
		}
		if (minConnections > maxConnections)
		{
			JournalLogger.logWarning(40, 95, new Object[]{Integer.toString(minConnections), Integer.toString(maxConnections)});
			// Both bounds are reset together, e.g. min 12 and max 5 become 2 and 10, so the pair
			// stays consistent.
			minConnections = MIN_CONNECTIONS_DEFAULT;
			maxConnections = MAX_CONNECTIONS_DEFAULT;
		}

		UMSessionPool sessionPool = new UMSessionPool(minConnections, maxConnections, umConnectionAlias, reconnectHandler);
		// Keyed by alias name; a later pool under the same name would replace the earlier one.
		sessionPools.put (umConnectionAlias.getName(), sessionPool);
	}
	
	/**
	 * Return the UMSessionPool for the given alias; if doesn't exist then throw exception
	 * @param aliasName
	 * @return UMSessionPool
	 */
	private UMSessionPool getSessionPool (String aliasName)
		throws UMSessionException
	{
		UMSessionPool pool = sessionPools.get(aliasName);
		if ( pool == null )
		{
			// Message 95.37 is formatted with the alias name as its argument.
			ResourceBundle bundle = ResourceBundle.getBundle("com.wm.resources.B2BServMsgBundle");
			String msg = bundle.getString("95.37");
			String msg2 = MessageFormat.format(msg, aliasName);
			throw new UMSessionException(msg2);
		}
		return pool;
	}

	/**
	 * Is the given session a pooled session?
	 * @param aliasName
	 * @param session
	 * @return boolean
	 */
	public boolean isSessionPooled(String aliasName, IWmAuditUMSession session) {
		boolean isPooled = false;
		//Find the session pool for this alias
		UMSessionPool pool = findSessionPool(aliasName);
		if (pool != null) {
			isPooled = pool.isPooledSession(session);
		}
		return isPooled;
	}
	
	/**
	 * Return the next available session from the pool for alias
	 * @param aliasName
	 * @return UMAuditSession
	 */
	public IWmAuditUMSession getSession(String aliasName) throws UMSessionException
	{
		UMSessionPool pool = getSessionPool(aliasName);
		return pool.getSession();
	}

	/**
	 * Remove the session from the pool for the given alias
	 * @param aliasName
	 * @param session
	 * @return void
	 */
	public void removeSession(String aliasName, IWmAuditUMSession session)
		throws UMSessionException
	{
		UMSessionPool pool = getSessionPool(aliasName);
		pool.removeSession(session);
	}
 
	/**
	 * Remove the given UMSessionPool when its associated alias is deleted/updated.
	 * @param aliasName
	 * @return void
	 */
	public void removeSessionPool(String aliasName) throws UMSessionException
	{
		UMSessionPool pool = getSessionPool(aliasName);
		pool.close();
		// If there's no connections left to pool, remove it and free the memory
		if ( pool.size() <= 0 ) {
			sessionPools.remove(aliasName);
		}
	}
    
}
