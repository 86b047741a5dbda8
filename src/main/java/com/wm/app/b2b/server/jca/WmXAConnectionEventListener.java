/*
 * Extends the pool's event listener for connections that take part in a JTA transaction. On close
 * it delists the XA resource from a transaction that has not finished, and returns the connection
 * to the pool unless pooling waits for commit. On error it either resets the pool or invalidates
 * the connection and marks an unfinished transaction rollback-only. The transaction, XA resource,
 * manager properties and allocation record are fixed at construction.
 */
package com.wm.app.b2b.server.jca;

import com.wm.app.b2b.server.ISRuntimeException;

import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ManagedConnection;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

public class WmXAConnectionEventListener extends WmConnectionEventListener
	{
	Transaction _trans;
	XAResource _xar;
	ConnectionManagerProperties _properties;
	AllocManagedConnection _amc;
	
	public WmXAConnectionEventListener(ConnectionPool pool, ManagedConnection conn, 
									   WmConnectionLogger logger,
									   Transaction trans, XAResource xar,
									   ConnectionManagerProperties properties,
									   AllocManagedConnection amc)
		{
		super(pool, conn, logger);
	    _amc = amc;	
		_trans = trans;
		_properties = properties;
		_xar = xar;
		}

	
    public void connectionClosed(ConnectionEvent event)
    {
	try
	    {
            // Delisting is skipped once the transaction has committed or rolled back. _trans is
            // cleared after delisting, so a later close does not delist again.
            if (_trans != null && _xar != null)
                {
                int status = _trans.getStatus();
                if (status != javax.transaction.Status.STATUS_COMMITTED
                    && status != javax.transaction.Status.STATUS_ROLLEDBACK)
                    {
                    _trans.delistResource(_xar, XAResource.TMSUCCESS);
                    _trans = null;
                    }
                }

	    // When getPoolOnCommit is true, this method does not release the connection.
	    if (!_properties.getPoolOnCommit())
		{
		WmXAConnectionManager.releaseFromPool(_amc, false);
		}
	    }
	catch (ISRuntimeException ire)
	    {
		// An ISRuntimeException is audited and rethrown, while a SystemException from the
		// transaction is only audited.
		_logger.reportError(ire, 
							100,
							new String[] { _connectionName });
		throw ire;
	    } catch (SystemException e)
		{
		_logger.reportError(e,
							100,
							new String[] { _connectionName });
		}
    }
    
	
	public void connectionErrorOccurred(ConnectionEvent event)
		{
		if (event instanceof WmConnectionEvent &&
			((WmConnectionEvent)event).isPoolReset())
			{
	    	 	_pool.resetPool(_conn);
			}
		else
			{
			// The connection is invalidated before the transaction is touched, so it leaves the
			// pool even if marking rollback fails.
			_pool.invalidateConnection(_conn);

			try
			    {
                if (_trans != null && _xar != null)
                    {
                    int status = _trans.getStatus();
                    if (status != javax.transaction.Status.STATUS_COMMITTED
                        && status != javax.transaction.Status.STATUS_ROLLEDBACK)
                        {
			    _trans.setRollbackOnly();
                        }
		    }
		}
	    catch (Throwable t)
			{
	    	// Any throwable while marking rollback is audited under code 100 and not rethrown.
	    	_logger.reportError(t,
						    	100,
						    	new String[] { _connectionName });
	    	}
			}
		}
	}
