package com.wm.app.b2b.server.jca;

import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ManagedConnection;

public class WmConnectionEventListener implements ConnectionEventListener
{
    ConnectionPool _pool   = null;
    ManagedConnection _conn = null;
	WmConnectionLogger _logger = null;
	protected String _connectionName = null;

    public WmConnectionEventListener(ConnectionPool pool, 
    			  					 ManagedConnection conn, 
									 WmConnectionLogger logger)
    {
	    _pool = pool;
		_conn = conn;
		_logger = logger;
		// The name is resolved once here so later error reports do not touch the connection again.
		_connectionName = WmConnectionLogger.getConnectionName(conn);
    }
    
    /**
     * Notifies the pool that the application has called close on the 
     * connection handle and the physical connection can be returned
     * 
     * @param ConnectionEvent the close event  
     *  
     */

    public void connectionClosed(ConnectionEvent event)
    {
		if (_pool != null)
		{
	    	// Release failures are logged under message 101 and swallowed, so closing a handle
	    	// never throws to the application.
	    	try
	    	{
	    	    _pool.releaseConnection(_conn, false);
	    	}
	    	catch (Exception e)
	    	{
    		  _logger.reportError(e, 
  								      101,
    								  new String[] { _connectionName });
	    	}
		}
    }
    
    public void localTransactionStarted(ConnectionEvent event)
    {
    }

    public void localTransactionCommitted(ConnectionEvent event)
    {
    }

    public void localTransactionRolledback(ConnectionEvent event)
    {
    }
    
    /**
     * Notifies the pool that a connect error has occurred on the 
     * connection handle and the physical connection must not and should 
     * not be reused.
     *
     * @param ConnectionEvent the error event  
     */

    public void connectionErrorOccurred(ConnectionEvent event)
    {
		if (_pool != null)
		{
	    	// Only a WmConnectionEvent can ask for the whole pool to be reset; any other error
	    	// event just discards this one connection.
	    	if (event instanceof WmConnectionEvent &&
				((WmConnectionEvent)event).isPoolReset())
			{
	    	    _pool.resetPool(_conn);
			}
	    	else
	    	{
	    	    // Failure to invalidate is logged rather than rethrown so the error event does not
	    	    // propagate back into the connection that raised it.
	    	    try
	    	    {
	    	        _pool.invalidateConnection(_conn);
	    	    }
	    	    catch (Exception e)
	    	    {
					_logger.reportError(e, 
							    		101,
     									new String[] { _connectionName });
	    	    }
    	    }
		}
    }
}
