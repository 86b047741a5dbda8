package com.wm.app.b2b.server.jdbc;

import com.wm.app.b2b.server.DBConnection;
import com.wm.app.b2b.server.DBConnectionException;
import com.wm.app.b2b.server.DBConnectionFactoryIf;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
*	This is JDBCConnectionPoolMgr, this class manages creating and removal of
*	JDBCConnectionPool
*
* 
* @see JDBCConnectionPool
*/
public class JDBCConnectionPoolMgr 
{
	/**
	 * Single shared manager, set once by create under _syncObj.
	 */
	public static JDBCConnectionPoolMgr	_connPoolMgr	= null;
	public static Object _syncObj = new Object();

	/* Hash table of connection pools 	*/
	private Hashtable _connPools = null;

	/**
	*	Constructor.
	*/
	private JDBCConnectionPoolMgr()
	{
		_connPools = new Hashtable();
	}

	/**
	 * This method creates JDBCConnectionPoolMgr object and return the
	 * object, Only one object of this class is created.
	 *
	 * @return reference of JDBCConnectionPoolMgr object
	 */
	public static JDBCConnectionPoolMgr create()
	{
		// Creation is guarded by _syncObj so two threads calling create at once get the same
		// manager. The return reads the field outside the lock.
		synchronized (_syncObj)
		{
			if ( _connPoolMgr == null )
				_connPoolMgr = new JDBCConnectionPoolMgr();
		}
		return _connPoolMgr;
	}

	/**
	 * This method creates a connection pool. If a pool with the same
	 * information already exists, its pool properties (minconns, maxconns,
	 * and expiretime) are replaced with the given ones.
	 *
	 * @param	jdbcDriver	JDBC driver for the underlying database
	 * @param	dbURL	URL of underlying Database
	 * @param	userid	user id to access the underlying database
	 * @param	pswd	password to access the underlying database
	 * @param 	minconns	min number of connections conn pool should
						have
	 * @param maxconns	max number of connections conn pool can have
	 * @param expiretime	time limit of connections after
						which connections expires
	 * @return connection pool handle
	 * 
	 * @see JDBCConnectionPool
	 */
	public synchronized int	createConnectionPool(String jdbcDriver, String dbURL,
		String userid, String pswd, int minconns, int maxconns, int expiretime)
				throws DBConnectionException
	{
		JDBCConnectionPool pool;
		pool = findConnPool(jdbcDriver, dbURL, userid, pswd );
		if( pool == null )
			pool = addConnPool(jdbcDriver, dbURL, userid, pswd,
							minconns, maxconns, expiretime);
		else
		{
			// set the pool props with new props
			pool.setMaxConnections( maxconns );
			pool.setMinConnections( minconns );
			pool.setExpireTime( expiretime );
		}
		// The handle is the pool's key in the table and is what callers pass back to get, release
		// or remove connections.
		return pool.getHandle();
	}

	/**
	 * This method creates a connection pool. If a pool with the same
	 * information already exists, its pool properties (minconns, maxconns,
	 * expiretime) are replaced with the given ones.
	 *
	 * @param	jdbcDriver	JDBC driver for the underlying database
	 * @param	dbURL	URL of underlying Database
	 * @param 	props	Connection properties for the underlying Database
	 * @param 	minconns	min number of connections conn pool should
						have
	 * @param maxconns	max number of connections conn pool can have
	 * @param expiretime	time limit of connections after
						which connections expires
	 * @return connection pool handle
	 * 
	 * @see JDBCConnectionPool
	 */
	public synchronized int createConnectionPool( String jdbcDriver,
			String dbURL, Properties props,
			int minconns, int maxconns, int expiretime )
				throws DBConnectionException
	{
		JDBCConnectionPool	pool;
		String				userid;
		String				pswd;

		// The user and password are read from the "user" and "password" keys for the lookup only;
		// the whole props object is what builds a new pool. An absent key is looked up as null.
		userid = (String)props.get("user");
		pswd = (String)props.get("password");

		pool = findConnPool( jdbcDriver, dbURL, userid, pswd );
		if( pool == null )
			pool = addConnPool( jdbcDriver, dbURL,
				props, minconns, maxconns, expiretime);
		else
		{
			// set the pool props with new props
			pool.setMaxConnections( maxconns );
			pool.setMinConnections( minconns );
			pool.setExpireTime( expiretime );
		}
		return pool.getHandle();
	}

	/**
	 * This method creates a connection pool. If a pool with the same
	 * information already exists, its pool properties (minconns, maxconns,
	 * and expiretime) are replaced with the given ones.
	 *
	 * @param	connFactory	Connection factory to create connection
	 * @param	args	Arguments specific to connection factory
	 * @param	dbURL	URL of underlying Database
	 * @param	userid	user id to access the underlying database
	 * @param	pswd	password to access the underlying database
	 * @param 	minconns	min number of connections conn pool should
						have
	 * @param maxconns	max number of connections conn pool can have
	 * @param expiretime	time limit of connections after
						which connections expires
	 * @return connection pool handle
	 * 
	 * @see JDBCConnectionPool
	 */
	public synchronized int createConnectionPool( DBConnectionFactoryIf connFactory,
		Object args, String dbURL, String userid, String pswd,
			int minconns, int maxconns, int expiretime )
				throws DBConnectionException
	{
		JDBCConnectionPool	pool;
	
		// Passing null as the driver means only the URL, user and password decide the match, since
		// the driver test only accepts a null argument when the pool's driver is null.
		pool = findConnPool( null, dbURL, userid, pswd );
		if( pool == null )
			pool = addConnPool( connFactory, args, dbURL, userid, pswd,
					minconns, maxconns, expiretime);
		else
		{
			// set the pool props with new props
			pool.setMaxConnections( maxconns );
			pool.setMinConnections( minconns );
			pool.setExpireTime( expiretime );
		}
		return pool.getHandle();
	}


	/**
	 * This method creates a connection pool. If a pool with the same
	 * information already exists, its pool properties (minconns, maxconns,
	 * expiretime) are replaced with the given ones.
	 *
	 * @param	connFactory	Connection factory to create connection
	 * @param	args	Arguments specific to connection factory
	 * @param	dbURL	URL of underlying Database
	 * @param 	props	Properties specific to underlying Database
	 * @param 	minconns	min number of connections conn pool should
						have
	 * @param maxconns	max number of connections conn pool can have
	 * @param expiretime	time limit of connections after
						which connections expires
	 * @return connection pool handle
	 * 
	 * @see JDBCConnectionPool
	 */
	public synchronized int createConnectionPool( DBConnectionFactoryIf connFactory,
			Object args, String dbURL, Properties props,
			int minconns, int maxconns, int expiretime )
				throws DBConnectionException
	{
		JDBCConnectionPool	pool;
		String				userid;
		String				pswd;

		userid = (String)props.get("user");
		pswd = (String)props.get("password");

		// As in the other factory overload, null driver makes the lookup ignore the driver, so a
		// factory pool can be found and updated by the same URL, user and password.
		pool = findConnPool( null, dbURL, userid, pswd );
		if( pool == null )
			pool = addConnPool( connFactory, args, dbURL,
				props, minconns, maxconns, expiretime);
		else
		{
			// set the pool props with new props
			pool.setMaxConnections( maxconns );
			pool.setMinConnections( minconns );
			pool.setExpireTime( expiretime );
		}
		return pool.getHandle();
	}


	/**
	 *	It returns available connection from connection pool. 
	 *
	 * @see JDBCConnectionPool
	 */
	public DBConnection getConnection(int handle) throws DBConnectionException 
	{
		JDBCConnectionPool pool;

		// Handles are boxed to Integer because the Hashtable keys are the Integer form of
		// pool.getHandle().
		pool = (JDBCConnectionPool)_connPools.get( new Integer( handle ));
		if( pool == null )
			throw new DBConnectionException("Invalid Connection pool handle");
		return pool.getConnection();
	}

	/**
	 * This method checks whether connection pool exists with given props.
	 * if exists then returns connection pool object else returns null
	 */
	private JDBCConnectionPool findConnPool(String jdbcDriver, String dbURL,
			String userid, String password )
	{
		JDBCConnectionPool	pool = null;
		Enumeration			enumvar;

		// The search and each add lock _connPools, but a find followed by an add is only atomic
		// through the synchronized createConnectionPool methods.
		synchronized( _connPools )
		{
			enumvar = _connPools.elements();
			while( enumvar.hasMoreElements())
			{
				// Does connection pool exists with these props
				pool = (JDBCConnectionPool)enumvar.nextElement();
				
				// A pool matches when the URL is non-null and equal and the user and password are
				// equal, where a null user or password matches only a null one. A pool
				// with no JDBC driver, as factory pools have, matches any driver argument,
				// including null.
				if( (dbURL != null && dbURL.equals(pool.getDBUrl()))
							&& (userid == null ? pool.getUsername() == null :
								userid.equals(pool.getUsername()))
							&& (password == null ? pool.getPassword() == null :
								password.equals(pool.getPassword()))
							&& (pool.getJDBCDriver()==null ||
								pool.getJDBCDriver().equals(jdbcDriver)))
					break;
				else
					pool = null;
			}

			return pool;
		}
	}

	/*
	 * It returns connection pool handle for given db information,
	 * if connection pool does not exists then returns -1 otherwise 
	 * returns connection pool handle
	 */
	public int getConnPoolHandle( String jdbcDriver, String dbURL, 
				String userid, String password )
	{
		JDBCConnectionPool	pool;

		pool = findConnPool(jdbcDriver, dbURL, userid, password);
		if( pool != null )
			return pool.getHandle();
		else
			return -1;
	}

	/*
	 * It returns connection pool handle for given db information,
	 * if connection pool does not exists then returns -1 otherwise 
	 * returns connection pool handle
	 */
	public int getConnPoolHandle( String jdbcDriver, String dbURL, 
		Properties props )
	{
		JDBCConnectionPool	pool;
		String				userid;
		String				password;

		userid = (String)props.get("user");
		password = (String)props.get("password");

		pool = findConnPool(jdbcDriver, dbURL, userid, password);
		if( pool != null )
			return pool.getHandle();
		else
			return -1;
	}

	/**
	*	This method put connection pool object of given db
	* information in hash table.
	*
	*@return JDBCConnectionPool
	*/
	private JDBCConnectionPool addConnPool(String jdbcDriver, String dbURL,
		String userid, String password, int minconns, int maxconns, int expiretime ) 
			throws DBConnectionException 
	{
		JDBCConnectionPool pool = null;
		pool = new JDBCConnectionPool(jdbcDriver, dbURL, userid, password,
					minconns, maxconns, expiretime);
		synchronized( _connPools )
		{
			_connPools.put( new Integer( pool.getHandle() ), pool );
		}
		return pool;
	}

	/**
	*	This method put connection pool object of given db
	* information in hash table.
	*
	*@return JDBCConnectionPool
	*/
	private JDBCConnectionPool addConnPool( String jdbcDriver, String dbURL,
		Properties props, int minconns, int maxconns, int expiretime )
			throws DBConnectionException 
	{
		JDBCConnectionPool pool = null;
		pool = new JDBCConnectionPool(jdbcDriver, dbURL,
					props, minconns, maxconns, expiretime);
		synchronized( _connPools )
		{
			_connPools.put( new Integer( pool.getHandle() ), pool );
		}
		return pool;
	}

	/**
	*	This method put connection pool object of given db
	* information in hash table.
	*
	*@return JDBCConnectionPool
	*/
	private JDBCConnectionPool addConnPool(
		DBConnectionFactoryIf connFactory, Object args,
		String dbURL, String userid,
		String password, int minconns, int maxconns, int expiretime ) 
			throws DBConnectionException 
	{
		JDBCConnectionPool pool = null;
		pool = new JDBCConnectionPool( connFactory, args, dbURL, 
			userid, password, minconns, maxconns, expiretime);
		synchronized( _connPools )
		{
			_connPools.put( new Integer( pool.getHandle() ), pool );
		}
		return pool;
	}

	/**
	*	This method put connection pool object of given db
	* information in hash table.
	*
	*@return JDBCConnectionPool
	*/
	private JDBCConnectionPool addConnPool(
			DBConnectionFactoryIf connFactory, Object args,
			String dbURL, Properties props, int minconns,
				int maxconns, int expiretime )
			throws DBConnectionException 
	{
		JDBCConnectionPool pool = null;
		pool = new JDBCConnectionPool( connFactory, args, dbURL, 
			props, minconns, maxconns, expiretime);
		synchronized( _connPools )
		{
			_connPools.put( new Integer( pool.getHandle() ), pool );
		}
		return pool;
	}

	/**
	*	This method removes all connection pools
	*/
	public boolean removeAllConnPool() throws DBConnectionException
	{
		Enumeration connpools;
		JDBCConnectionPool pool;
		boolean rc = false;

		synchronized( _connPools )
		{
			// if no pool, then return
			if( _connPools.size() == 0 )
				return true;

			connpools = _connPools.elements();
			// Now free up all conn pools in hash table
			while(connpools.hasMoreElements())
			{
				pool = (JDBCConnectionPool)connpools.nextElement();
				// A pool is dropped from the table only when it holds no connections after close;
				// otherwise it stays and can be removed by a later call. The method returns true
				// only if at least one pool was removed, or when the table was already empty.
				pool.close();
				if( pool.size() == 0 )
				{
					// Removing from the Hashtable while enumerating its elements is done under the
					// table lock; the enumeration is not fail-fast, but elements may be skipped.
					_connPools.remove( new Integer( pool.getHandle()));
					rc = true;
				}
			}
			return rc;
		}
	}

	/**
	 * This method closes the connection pool of given handle and removes it
	 * from internal hash table once it holds no connections
	 *
	 * @param handle	Connnection Pool handle
	 *
	 * @return true if the pool was removed, false if connections remained
	 * after closing; throws if no conn pool exists with given handle
	 */
	public boolean removeConnPool( int handle ) throws DBConnectionException
	{
		JDBCConnectionPool pool;
		boolean	rc = false;
		// The lookup happens outside the table lock, so the pool may be removed by another thread
		// before the close below; close and the size check then run under the lock.
		pool = (JDBCConnectionPool)_connPools.get( new Integer( handle ));
		if( pool == null )
			throw new DBConnectionException(
								"Invalid connection pool handle");

		synchronized( _connPools )
		{
			pool.close();
			if( pool.size() == 0 )
			{
				_connPools.remove(new Integer( pool.getHandle()));
				rc = true;
			}
		}
		return rc;
	}

	/**
	 * This method releases the connection in connection pool, i.e make
	 * connection in connection pool available
	 *
	 * @param handle	Connection pool handle
	 * @param	conn	DBConnection object can be connection or jdbc pool.
	 */
	public void releaseConnection( int handle, DBConnection conn )
		throws DBConnectionException
	{
		JDBCConnectionPool pool;

		pool = (JDBCConnectionPool)_connPools.get( new Integer(handle));
		if( pool == null )
			throw new DBConnectionException(
				"Invalid connection pool handle");

		// false keeps the connection in the pool for reuse; removeConnection passes true to take
		// it out.
		pool.releaseConnection( conn, false );
	}
	
	/**
	 * This method releases the connection to the connection pool with the
	 * remove flag set, so it is taken out of the pool
	 *
	 * @param handle	Connection pool handle
	 * @param	conn	DBConnection object can be connection or jdbc pool.
	 */
	public void removeConnection( int handle, DBConnection conn )
		throws DBConnectionException
	{
		JDBCConnectionPool pool;

		pool = (JDBCConnectionPool)_connPools.get( new Integer( handle ));
		if( pool == null )
			throw new DBConnectionException("Invalid connection pool handle");

		pool.releaseConnection( conn, true );
	}

	/** 
	 * This method fills the given report with information about all
	 * connection pools
	 */ 
	public void getConnectionInfo(Values report)
	{ 
		Enumeration	connpools;
		JDBCConnectionPool pool;
		Values item;
		Values items[];
		int i = 0;
	
		synchronized( _connPools )
		{
			// The pool count is always reported, even when zero; the $dbConnections array is added
			// only when there is at least one pool.
			report.put("$dbTotalPools", Integer.toString(_connPools.size()));
			if( _connPools.size() == 0 )
				return ;

			// The array is sized from the table while it is locked, so the enumeration fills
			// exactly this many slots.
			items = new Values[ _connPools.size() ];
			connpools = _connPools.elements();
			while( connpools.hasMoreElements())
			{
				pool = (JDBCConnectionPool)connpools.nextElement();
				item = new Values();
				item.put("$dbUrl", pool.getDBUrl());
				item.put("$dbUser", pool.getUsername());
				// Factory pools have no JDBC driver, so the key is left out for them instead of
				// storing null.
				if( pool.getJDBCDriver() != null )
					item.put("$dbJDBCDriver", pool.getJDBCDriver());
				item.put("$dbMinConnections",	Integer.toString(
										pool.getMinConnections()));
				item.put("$dbMaxConnections",	Integer.toString(
										pool.getMaxConnections()));
				item.put("$dbExpireTime",	Integer.toString(
										pool.getExpireTime()));
				item.put("$dbCurrentConnections",Integer.toString(
										pool.size()));
				item.put("$dbAvailConnections",Integer.toString(
										pool.availConns()));
				items[i++] = item;
			}
			report.put("$dbConnections", items);
		}
	}
}
