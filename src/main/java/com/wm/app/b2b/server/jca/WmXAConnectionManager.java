package com.wm.app.b2b.server.jca;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.jca.resources.WmConnectionBundle;
import com.wm.app.b2b.server.jca.transactions.TransactionImpl;
import com.wm.app.b2b.server.jca.transactions.WmLocalXAResource;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

/**
 * WmXAConnectionManager enlists every allocated connection in the current
 * transaction of its TransactionManager, starting one if none is active.
 */

/* Synchronization:
 * There is no synchronization. It is not safe to execute multiple operations on
 * the same WmXAConnectionManager instance where one might impact execution of
 * another. However, multiple WmXAConnectionManager instances may be executed
 * simultaneously.
 */
public class WmXAConnectionManager extends WmConnectionManager
{
  /**
   * Null until setTransactionManager is called; allocateConnection dereferences it without a
   * check, so it must be set before the first allocation.
   */
  TransactionManager _transmgr = null;

  WmXAConnectionManager()
  {
  }

  public static ConnectionManager getInstance()
  {
    return new WmXAConnectionManager();
  }

  public static ConnectionManager getInstance( String logFile ) throws ResourceException
  {
    WmXAConnectionManager wcm = new WmXAConnectionManager();
    wcm.setLogFile( logFile );
    return wcm;
  }

  /**
   * Takes a pooled connection, enlists it in the current transaction (beginning one if none is
   * active), then returns a handle from it. On any failure the connection is released from the
   * pool with close set to true, and the error is rethrown as a ResourceException or
   * ISRuntimeException.
   */
  @Override
  public Object allocateConnection( ManagedConnectionFactory mcf, ConnectionRequestInfo info ) throws ResourceException
  {
    AllocManagedConnection amc = null;
    XAResource xar = null;
    Transaction tran = null;
    boolean enlisted;

    amc = super.allocateManagedConnection( mcf, info );
    ManagedConnection mc = amc.getManagedConnection();
    if( mc == null )
      throw WmConnectionLogger.genResourceException( WmConnectionBundle.NO_CONN_AVAILABLE,
                                                     new String [] { getLogger().getPoolName() } );

    try
    {
      // The spec allows for either XAResource or LocalTransaction, although it is typically an either-or situation.
      try { xar = mc.getXAResource(); } catch( javax.resource.NotSupportedException e ) { xar = null; };
      // A connection with no XAResource is wrapped around its LocalTransaction so both kinds
      // enlist the same way; if it has neither, NotSupportedException is thrown and the catch
      // below releases the connection.
      if( xar == null )
      {
        LocalTransaction lt = mc.getLocalTransaction();
        if( lt == null )
          throw new javax.resource.NotSupportedException( WmConnectionLogger.buildResourceBundleString( WmConnectionBundle.TRAN_NOT_SUPPORTED, new String [] { WmConnectionLogger.getConnectionName( mc ) } ) );
        xar = new WmLocalXAResource( lt );
      }

      tran = _transmgr.getTransaction();    // returns the Transaction or null;
      // No active transaction: begin one here so the enlistment always has a transaction to join.
      if( tran == null )
      {
        _transmgr.begin();
        tran = _transmgr.getTransaction();
      }
      enlisted = tran.enlistResource( xar );
      if( enlisted == false )
      {
        ISRuntimeException iex = new ISRuntimeException( "SCC." + WmConnectionBundle.PREFIX + WmConnectionBundle.TRAN_ENLIST_FAIL,
                                                         WmConnectionBundle.class.getName(), 126, WmConnectionBundle.TRAN_ENLIST_FAIL,
                                                         new String [] { WmConnectionLogger.getConnectionName( mc ) } );
        // Roll back only a TransactionImpl that holds no other resources; a transaction already
        // carrying other enlisted work is left for its owner to decide.
        if( (tran instanceof TransactionImpl) && (((TransactionImpl)tran).enlistedResources() == 0) )
          tran.rollback();
        throw iex;
      }

      // Register a Synchronization so we release the ManagedConnection if needed
      if( _properties.getPoolOnCommit() )
        tran.registerSynchronization( makeSync( amc, tran, xar ) );

      // Tell the connection we want to know about events happening on it
      registerListener( amc.getPool(), mc, tran, xar, amc );
    }
    catch( Exception ex )
    {
      // Close set to true: a connection that may be half-enlisted must not return to the pool for
      // reuse.
      releaseFromPool( amc, true );
      if( ex instanceof ResourceException )
        throw (ResourceException)ex;
      else if( ex instanceof ISRuntimeException )
        throw (ISRuntimeException)ex;
      else
      {
        ResourceException re = WmConnectionLogger.genResourceException( WmConnectionBundle.CONN_REQ_ERROR,
                                                                        new String [] { getLogger().getPoolName() } );
        re.setLinkedException( ex );
        throw re;
      }
    }

    // Now ask the connection for a handle
    Object connHandle = null;
    Exception retrievalError = null;
    try
    {
      // Enlistment has already succeeded here, so a failure from this point on must also delist
      // the resource, not just release the connection.
      connHandle = mc.getConnection( null, info );
    }
    catch( Exception e )
    {
      getLogger().reportError( e );
      retrievalError = e;
    }

    if( connHandle != null && retrievalError == null )
      return connHandle;
    else
    {
      ResourceException rex;

      // no handle: delist the resource and close the connection
      try
      {
        // TMFAIL marks this branch's work as failed so the transaction cannot commit it.
        tran.delistResource( xar, XAResource.TMFAIL );
        releaseFromPool( amc, true );
      }
      catch( Throwable se )
      {
        // Cleanup errors are only logged, so that the handle failure thrown below is the one the
        // caller sees.
        getLogger().reportError( se );
      }
      rex = WmConnectionLogger.genResourceException( WmConnectionBundle.CONN_HANDLE_FAIL,
                                                     new String [] { WmConnectionLogger.getConnectionName( mc ) } );
      if( retrievalError != null )
        rex.setLinkedException( retrievalError );
      throw rex;
    }
  }

  /**
   * Does nothing when there is no transaction or resource, because the listener needs both to act
   * on connection events.
   */
  void registerListener( ConnectionPool pool, ManagedConnection mc, Transaction trans, XAResource xar, AllocManagedConnection amc )
  {
    if( trans == null || xar == null )
      return;
    WmXAConnectionEventListener cel =
      new WmXAConnectionEventListener( pool, mc, getLogger(), trans, xar, _properties, amc );
    mc.addConnectionEventListener( cel );
  }

  public void setTransactionManager( TransactionManager transmgr )
  {
    _transmgr = transmgr;
  }

  public TransactionManager getTransactionManager()
  {
    return _transmgr;
  }

  /**
   * Errors are logged and never thrown, so callers can use this inside their own error handling; a
   * null pool is skipped.
   */
  static void releaseFromPool( AllocManagedConnection amc, boolean close )
  {
    try
    {
      ConnectionPool pool = amc.getPool();
      if( pool != null )
        pool.releaseConnection( amc.getManagedConnection(), close );
    }
    catch( Throwable ex )
    {
      amc.getLogger().reportError( ex, WmConnectionBundle.CONN_RELEASE_ERROR,
                                   new String[] { WmConnectionLogger.getConnectionName( amc.getManagedConnection() ) } );
    }
  }

  /**
   * A Synchronization that releases the connection to the pool when the transaction completes,
   * closing it unless the transaction was committed or rolled back.
   */
  Synchronization makeSync( final AllocManagedConnection amc, Transaction tran, XAResource xar )
  {
    return new Synchronization()
    {
      public void beforeCompletion() { }
      public void afterCompletion( int status )
      {
        // Only a clean commit or rollback returns the connection for reuse; any other final status
        // closes it, because its transactional state is uncertain.
        boolean close = ( status == Status.STATUS_COMMITTED || status == Status.STATUS_ROLLEDBACK ) ? false : true;
        releaseFromPool( amc, close );
      }
    };
  }

}
