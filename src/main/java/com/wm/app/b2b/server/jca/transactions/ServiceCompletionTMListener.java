/*
 * Listens for service completion and calls cleanup on the given WmTransactionManager, so a service
 * that succeeds and one that fails run the same cleanup.
 */
package com.wm.app.b2b.server.jca.transactions;

import com.wm.app.b2b.server.invoke.IServiceCompletionListener;
import com.wm.data.IData;
import com.wm.util.ServerException;

public class ServiceCompletionTMListener implements IServiceCompletionListener
{
  private WmTransactionManager _tm;

  public ServiceCompletionTMListener( WmTransactionManager tm )
  {
    _tm = tm;
  }

  public void serviceSucceeded( IData pipeline ) throws ServerException
  {
    cleanTransactionManager();
  }

  public void serviceFailed( IData pipeline, IData errorInfo ) throws ServerException
  {
    cleanTransactionManager();
  }

  private void cleanTransactionManager() throws ServerException
  {
    try
    {
      _tm.cleanup();
    }
    catch( Throwable t )
    {
      // Any Throwable, errors included, is wrapped because ServerException is the only exception
      // these methods declare.
      throw new ServerException( t );
    }
  }

  public int getPriorityID()
  {
    return 2;
  }
}
