package com.wm.app.b2b.server.jca.transactions;

import com.wm.app.b2b.server.PackageManager;

import javax.transaction.TransactionManager;

/**
 * A bridge for the JTS style of transactionality to support compatibility with the ART transaction code.
 */

/**
 * Synchronization:
 * Used as a singleton. The transaction manager can be set only once.
 */

public class ISARTTransactionBridge
{

  /**
   * Created lazily under the class lock in getInstance.
   */
  private static ISARTTransactionBridge _singleton = null;

  private TransactionManager _transactionManager = null;

  // Private
  private ISARTTransactionBridge()
  {
  }

  /**
   * Acquire the singleton instance of this class.
   */
  public synchronized static ISARTTransactionBridge getInstance()
  {
    if( _singleton == null )
      _singleton = new ISARTTransactionBridge();

    return _singleton;
  }

  /**
   * Check to see if the WmART package is enabled.
   *
   */
  public boolean isARTEnabled()
  {
    return PackageManager.isEnabled( "WmART" );
  }

  /**
   * Set the ART transaction manager if one has not already been set.
   */
  public void setARTTransactionManager( TransactionManager transactionManager )
  {
    // First call wins; later calls are ignored without an error, so a second transaction manager
    // never replaces the first.
    if( _transactionManager == null )
      _transactionManager = transactionManager;
  }

  /**
   * Return the ART transaction manager.
   * @throws Exception - if the ART transaction manager has not been set with setARTTransactionManager.
   */
  public TransactionManager getARTTransactionManager() throws Exception
  {
    // The message tells apart a WmART package that is disabled from one that is enabled but never
    // registered its transaction manager.
    if( _transactionManager == null )
    {
      if( !isARTEnabled() )
        throw new Exception( "This form of transactionality is not supported unless the WmART package is enabled." );
      else
        throw new Exception( "Unable to retrieve the ART transaction manager instance. The WmART package may not have loaded correctly." );
    }
    else
      return _transactionManager;
  }

}
