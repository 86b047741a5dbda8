/*
 * Implements the JCA ConnectionManager by keeping one connection pool per managed connection
 * factory, keyed by the factory's hashCode. setConfiguration must run before allocateConnection:
 * it stores the properties, closes any earlier pool for the factory and builds a new one.
 * Allocation takes a ManagedConnection from the pool and attaches a listener that returns or
 * invalidates it on close or error. It then asks the connection for an application handle and
 * releases the connection back to the pool if that fails. The remaining methods report pool state
 * and totals for monitoring.
 */
package com.wm.app.b2b.server.jca;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Config;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

public class WmConnectionManager implements ConnectionManager {

  /**
   * Hashtable keyed by an Integer of the factory's hashCode. Factories with equal hash codes share
   * one slot, and a later configuration closes and replaces the earlier pool.
   */
  Map pools = null;

    /**
     * Set by the last setConfiguration; _properties stays null until then, and allocateConnection
     * rejects calls in that state.
     */
    ConnectionManagerProperties _properties = null;
    Subject _subject = null;
    ConnectionRequestInfo _cxRequestInfo = null;
    private final WmConnectionLogger _logger;

    /**
     * Always returns the non-transactional manager; getInstance(boolean) returns the XA manager
     * when asked.
     */
    public static ConnectionManager getInstance()
        {
        return new WmConnectionManager();
        }
        
    
    public static ConnectionManager getInstance(boolean supportTx)
        {
        if (supportTx)
            {
            return new WmXAConnectionManager();
            }
        else
            {
            return new WmConnectionManager();
            }
        }    

    WmConnectionManager()
    {
	pools = new Hashtable();
	// One logger serves every pool this manager creates, so its pool name is the one set by the
	// most recent configuration.
	_logger = new WmConnectionLogger();
    }

    /**
     * Get the Logger for this ConnectionManager
     */
    public WmConnectionLogger getLogger()
		{
		return _logger;
		}
	
    /**
     * Get the ConnectionManagerProperties that were used for
     * configuring this ConnectionManager
     */
    public ConnectionManagerProperties getConfiguration()
	{
	return _properties;
    	}
	
    /**
     * Configure the ConnectionManager according to the
     * ConnectionManagerProperties that are passed in. This can also be
     * used to reconfigure the ConnectionManager: an existing pool for the
     * factory is closed and a new ConnectionPool is constructed with the
     * configuration settings.
     * 
     * @param ConnectionManagerProperties the properties for the connection
     * 		pool including the reconfigure settings
     */
     
    public synchronized void setConfiguration(ConnectionManagerProperties properties, 
    										  ManagedConnectionFactory factory, 
								   			  Subject subject, 
								   			  ConnectionRequestInfo cxRequestInfo) 
    	   throws ResourceException
    	   {
		   _subject = subject;
		   _cxRequestInfo = cxRequestInfo;
		
		   // A null argument is replaced by default properties, so _properties is never null after
		   // this call.
		   if (properties == null) _properties = new ConnectionManagerProperties();
		   else _properties = properties;
		   
		   try
		   {   		   
      	 	
		  	//shutdown pool using old properties
		    ConnectionPool pool = (ConnectionPool)pools.get(new Integer(factory.hashCode()));
          		  	
		  	// The old pool is closed with force set to true before its replacement is built.
		  	if (pool != null) pool.close(true);

		    // Names the logger after the factory's loggable name, or its hash code, before the
		    // pool is built with that logger.
		    if (factory instanceof LogDescriptor){
			    _logger.setPoolName(((LogDescriptor)factory).getLoggableName());
			} else {
			    _logger.setPoolName(String.valueOf(factory.hashCode()));
		    }
          		  	
			// The server property selects the concurrent pool implementation; when it is absent or
			// false, WmConnectionPool is used.
			if (Config.getBooleanProperty(false,"watt.art.concurrent.ConnectionPool")){
				
				pool = new WmConcurrentConnectionPool(_properties, factory, 
			                                       cxRequestInfo, subject, _logger);
			                                       
	WmConnectionLogger.log("Creating the Concurrent Pool implemenation of Connection Pool ");

			}else{
				// Create a new Pool using the new ConnectionManagerProperties
	          	pool = new WmConnectionPool(_properties, factory, 
			                                cxRequestInfo, subject, _logger);

			}
				                                       		                                       
		    // Registers the new pool under the same key, replacing the closed one.
		    pools.put(new Integer(factory.hashCode()), pool);
			
		   }
		   catch (ResourceException re)
			   {
		   	   throw re;
		   	   }
    	   }

    public synchronized void reset(ManagedConnectionFactory factory)
                        throws ResourceException
        {
        if (factory == null)
            {
            // A null factory fails with code 104, labelled with the logger's current pool name.
            throw(WmConnectionLogger.genResourceException(104,
                                                     new String[] { _logger.getPoolName() }));
            }
		Integer poolkey = new Integer(factory.hashCode());

		ConnectionPool pool = (ConnectionPool)pools.get(poolkey);

		// Passes null as the connection, whereas the event listener passes the failing connection.
		pool.resetPool(null);
        }
    public synchronized void setLogWriter(PrintWriter log)
    	{
    	// The writer is stored in the logger; allocateManagedConnection also hands it to each
    	// connection it returns.
    	_logger.setSecondaryDest(log);
		}
		
	public synchronized void setLogFile(String name)
		throws ResourceException
		{
    	FileOutputStream fos;
		
		try
			{
			// Opening the file truncates any existing content. A FileNotFoundException is rethrown
			// as a ResourceException with the original linked.
			fos = new FileOutputStream(name);
			}
		catch (FileNotFoundException fnfe)
			{
			ResourceException re = new ResourceException(fnfe.getLocalizedMessage());
			re.setLinkedException(fnfe);
			throw re;
			}

		PrintWriter pw = new PrintWriter(fos);
	
    	_logger.setSecondaryDest(pw);
		}
		
    /**
     * allocates a connection
     * @param ManagedConnectionFactory the factory for the physical
     *        connection for which a new ManagedConnection must be created
     * @param ConnectionRequestInfo the paramaters used to get the connection
     */
     
    
    public Object allocateConnection(ManagedConnectionFactory mcf,
			    						ConnectionRequestInfo info)
    	   throws ResourceException
    	   {

        // Unconfigured manager: fails with code 105, named after the factory's loggable name or,
        // failing that, an empty string.
        if (_properties == null)
            {
            String name = "";
            if ((mcf != null) && (mcf instanceof LogDescriptor))
                {
                name = ((LogDescriptor)mcf).getLoggableName();
                }
    	    throw(WmConnectionLogger.genResourceException(105,
    	                                          new String[] { name }));
            }
	
		if (mcf == null)
			{
    	    throw(WmConnectionLogger.genResourceException(105,
    	                                          new String[] { _logger.getPoolName() }));
    	    }
			
		// May throw a ResourceException that allocateManagedConnection has already written to the
		// audit log.
		AllocManagedConnection amc = allocateManagedConnection(mcf,info);

		if ((amc == null) || (amc.getManagedConnection() == null))
			{
    	    throw(WmConnectionLogger.genResourceException(107,
    	                                              new String[] { getLogger().getPoolName() }));
    	    }

		// We have a ManagedConnection. We need to make sure that it is
		// properly pooled in case something goes wrong
		
		registerListener(amc.getPool(),
						 amc.getManagedConnection(),
						 null,
						 null);
		
		// The ManagedConnection has registered a listener that will be
		// fired if anything goes wrong during allocation
		// We will protect against any throwables and clean things up
		// in the event of an exception

		Object  connHandle    = null;
        Exception retrievalError = null;
        ManagedConnection mc = amc.getManagedConnection();
        // Any exception is captured rather than thrown, so the connection can be handed back to
        // the pool before the caller sees the failure.
        try
            {
    	    connHandle = mc.getConnection(null, info);
    	    }
    	catch (Exception ex)
    	    {
    	    retrievalError=ex;
    	    }
		// If handle is null or there is a retrieval error, then, lets make sure 
		// that if this is a pool, that it has had it's count decremented.
		if ((connHandle == null) || (retrievalError != null))
		    {
	    	// Releases with the second argument true, whereas a normal close through the listener
	    	// passes false. An error during release is only audited, so the code 110 failure still
	    	// reaches the caller.
	    	try
				{
				ConnectionPool pool = amc.getPool();
				
				if (pool != null){
					pool.releaseConnection(amc.getManagedConnection(), true);
				}
			} 
            catch (Exception se)
		        {
                // Report this error to the Audit Log
                getLogger().reportError(se);
                }
            // The physical connection has already been released, so report
            // the failure to the caller, linking the retrieval error if any.
            ResourceException rex =
                 WmConnectionLogger.genResourceException(
                     110,
                     new String[] { WmConnectionLogger.getConnectionName(mc)});
            // The linked exception gives the caller the underlying cause of a failed
            // getConnection; a plain null handle has none.
            if (retrievalError != null)
                {
                rex.setLinkedException(retrievalError);
                }
        	throw rex;
	    	}
       
	return connHandle;

        } //end allocateConnection
		    	
		    	
	/**
	 * Looks up the factory's pool, takes a connection with a null Subject, passes on the logger's
	 * writer and wraps all three. Every ResourceException here, including the ones raised for a
	 * missing pool (105) or null connection (107), is audited under code 106 and rethrown.
	 */
	AllocManagedConnection allocateManagedConnection(ManagedConnectionFactory mcf,
									  				 ConnectionRequestInfo info)
	   throws ResourceException
	   {

	   ManagedConnection mc = null;
	
	try
		{
		ConnectionPool pool = (ConnectionPool)pools.get(new Integer(mcf.hashCode()));
	
		if (pool == null){
		    throw(WmConnectionLogger.genResourceException(105,
		                                          new String[] { _logger.getPoolName() }));
		}
	
	    mc = pool.getConnection(null, info);
						  		     								  	
		if (mc == null){
		    throw(WmConnectionLogger.genResourceException(107,
		                                              new String[] { _logger.getPoolName() }));
		}    
		
		// Without a secondary writer the connection's own log writer is left untouched.
		if (_logger.getLogWriter() != null){
		    mc.setLogWriter(_logger.getLogWriter());
		}
		    
		return new AllocManagedConnection(mc, pool, _logger);
		}
	catch (ResourceException re)
		{
		_logger.reportError(re, 
						    106,
						    new String[] { _logger.getPoolName() });

		throw re;
		}

	}	


    /**
     * Closes pooled connections
     * 
     * @param boolean if true will disconnect physical connections that are 
     * 				  currently being used by clients
     */	    
    
    public synchronized void shutdown(boolean force)
    	   throws ResourceException 
	   {
	   // Closes each pool, but the pools stay in the map, so statistics calls still see them.
	   Set keys = pools.keySet();
	   Iterator iter = keys.iterator();
	
	   while (iter.hasNext())
		   {
		   ConnectionPool pool = (ConnectionPool)pools.get(iter.next());
	
		   if (pool != null) pool.close(force);
		   }
	   }
	
    void registerListener(ConnectionPool pool, 
    					  ManagedConnection mc, 
						  Transaction trans,
						  XAResource xar) 
	   {
	   // Ignores trans and xar and attaches the base listener, which releases the connection on
	   // close and resets the pool or invalidates the connection on error.
	   mc.addConnectionEventListener(new WmConnectionEventListener(pool, mc, getLogger()));
	   }

    private IData getPoolStats()
	    {
            IData report = IDataFactory.create();
            IDataCursor ic = report.getCursor();
            // The report holds NumberOfPools plus PoolManagers, which maps each pool's toString to
            // its statistics.
            ic.insertAfter("NumberOfPools", new Integer(pools.size()));
            IData pm = IDataFactory.create();
            ic.insertAfter("PoolManagers", pm);
            IDataCursor ic2 = pm.getCursor();
            Set keys = pools.keySet();
            Iterator iter = keys.iterator();
            while (iter.hasNext())
	        {
		    ConnectionPool p = (ConnectionPool)pools.get(iter.next());
                if (p != null)
                {
                    ic2.insertAfter(p.toString(), p.getStats());
                }
	    	}
	    return report;
	    }


    public IData getAllStatistics()
	    {
            IData report = IDataFactory.create();
            IDataCursor ic = report.getCursor();
            if (_properties != null)
            {
	        // The PoolProperties key is inserted even when unconfigured, with a null value.
	        ic.insertAfter("PoolProperties", _properties.getIData());
            }
            else
            {
	        ic.insertAfter("PoolProperties", null);
            }
            ic.insertAfter("PoolStatistics", getPoolStats());

            ic.destroy();
	    return report;
	    }
	    
	/**
	 * Reports the first pool found in the map's iteration order, not a combination of all pools;
	 * returns 3 when there are no pools.
	 */
	public int getState()
		{
		Set keys = pools.keySet();
		Iterator iter = keys.iterator();
		
		while (iter.hasNext())
			{ 
		    ConnectionPool p = (ConnectionPool)pools.get(iter.next());
			if (p != null) return p.getState();
			}

		return 3;
		}

	/**
	 * Same first-pool rule as getState, also returning 3 when no pool exists.
	 */
	public int queryConnectionState()
		{
		Set keys = pools.keySet();
		Iterator iter = keys.iterator();
		
		while (iter.hasNext())
			{ 
		    ConnectionPool p = (ConnectionPool)pools.get(iter.next());
			if (p != null) return p.queryConnectionState();
			}

		return 3;
		}

	/**
	 * Returns 0 when there are no pools.
	 */
	public long getLastErrorTime()
		{
		Set keys = pools.keySet();
		Iterator iter = keys.iterator();
		
		while (iter.hasNext())
			{ 
		    ConnectionPool p = (ConnectionPool)pools.get(iter.next());
			if (p != null) return p.getLastErrorOccurred();
			}

		return 0;
		}
		
	/**
	 * Hits, misses, busy, free and total connections are each summed over every pool in the map;
	 * with no pools the sum is 0.
	 */
	public long getHits()
		{
		long hits = 0;

		Set keys = pools.keySet();
		Iterator iter = keys.iterator();
	
		while (iter.hasNext())
			{ 
		    ConnectionPool p = (ConnectionPool)pools.get(iter.next());
			if (p != null) hits += p.getHits();
			}
	
		return hits;
		}
		
	public long getMisses()
		{
		long misses = 0;

		Set keys = pools.keySet();
		Iterator iter = keys.iterator();
	
		while (iter.hasNext())
			{ 
		    ConnectionPool p = (ConnectionPool)pools.get(iter.next());
			if (p != null) misses += p.getMisses();
			}
	
		return misses;
		}
	
	public int getBusyConnections()
		{
		int busy = 0;

		Set keys = pools.keySet();
		Iterator iter = keys.iterator();
	
		while (iter.hasNext())
			{ 
		    ConnectionPool p = (ConnectionPool)pools.get(iter.next());
			if (p != null) busy += p.getBusyConnections();
			}
	
		return busy;
		}
	
	public int getFreeConnections()
		{
		int avail = 0;

		Set keys = pools.keySet();
		Iterator iter = keys.iterator();
	
		while (iter.hasNext())
			{ 
		    ConnectionPool p = (ConnectionPool)pools.get(iter.next());
			if (p != null) avail += p.getAvailConnections();
			}
	
		return avail;
		}
	
	public int getTotalConnections()
		{
		int total = 0;

		Set keys = pools.keySet();
		Iterator iter = keys.iterator();
	
		while (iter.hasNext())
			{ 
		    ConnectionPool p = (ConnectionPool)pools.get(iter.next());
			if (p != null) total += p.getTotalConnections();
			}
	
		return total;
		}

    /**
    * Retrieves the list of threads interrupted while waiting for a
    * connection, taken from the first pool found.
    */ 
	public IData[] getInterruptedThreadStatus()
		{
		// Stays null when the map holds no pools.
		IData[] stats = null;
		
		Set keys = pools.keySet();
		Iterator iter = keys.iterator();
	
		while (iter.hasNext())
			{ 
		    ConnectionPool p = (ConnectionPool)pools.get(iter.next());
			if (p != null) {
				stats = p.getInterruptedThreadStats();
				break;
			}
			}
	
		return stats;
		}

	}
