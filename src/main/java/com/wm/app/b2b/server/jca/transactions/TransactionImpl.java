/*
 * Exposes a Tran through the javax.transaction.Transaction interface by forwarding each call. The
 * state-changing calls are guarded by a done check that throws IllegalStateException with the
 * message for finalStatus. The hash is taken from the wrapped Tran once at construction, and
 * equals compares the wrapped Trans.
 */
package com.wm.app.b2b.server.jca.transactions;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

public class TransactionImpl implements Transaction
{
  private Tran tran = null;
  /**
   * 5 is STATUS_UNKNOWN in javax.transaction.Status; once done is set, getStatus reports this
   * value instead of asking tran.
   */
  private int finalStatus = 5;
  private int hash;
  private boolean done = false;

    TransactionImpl(Tran tran)
    {
        this.tran = tran;
        hash = tran.hashCode();
    }



  public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, SystemException, IllegalStateException
  {
    try
    {
      if (done())
      {
        throw new IllegalStateException(StatusMessage.getString(finalStatus));
      }
      tran.commit();
    }
    finally
    {
      // Any status other than 0 (STATUS_ACTIVE) after the attempt, even when commit threw, leads
      // to endTran.
      if (tran.getStatus() != 0)
        endTran();
    }
  }

  public XAResource[] getEnlistedResources()
  {
    return(tran.getEnlistedResources());
  }

  public boolean delistResource(XAResource resource, int reason) throws IllegalStateException, SystemException
  {
    if (done())
    {
      throw new IllegalStateException(StatusMessage.getString(finalStatus));
    }

    return(tran.delistResource(resource, reason));
  }

  public void rollback() throws IllegalStateException, SystemException
  {
    if (done())
    {
      throw new IllegalStateException(StatusMessage.getString(finalStatus));
    }

    try
    {
      tran.rollback();
    }
    finally
    {
      if (tran.getStatus() != 0)
        endTran();
    }
  }

  public boolean enlistResource(XAResource resource) throws RollbackException, IllegalStateException, SystemException
  {
    if (done())
    {
      throw new IllegalStateException(StatusMessage.getString(finalStatus));
    }

    return(tran.enlistResource(resource));
  }

  public int getStatus() throws SystemException
  {
    if (done())
    {
      return(getFinalStatus());
    }

    return(tran.getStatus());
  }

  /**
   * Not guarded by done, unlike enlist, delist, commit, rollback and setRollbackOnly.
   */
  public void registerSynchronization(Synchronization sync) throws RollbackException, IllegalStateException, SystemException
  {
    tran.registerSynchronization(sync);
  }

  public void setRollbackOnly() throws SystemException, IllegalStateException
  {
    if (done())
    {
      throw new IllegalStateException(StatusMessage.getString(finalStatus));
    }

    tran.setRollbackOnly();
  }

  public int hashCode()
  {
    return(hash);
  }

  /**
   * Compares the underlying Trans, unwrapping another TransactionImpl first; once done, it equals
   * nothing, not even itself.
   */
  public boolean equals(Object obj)
  {
    if (!done())
    {
        if (obj instanceof TransactionImpl)
        {
            return(tran.equals((((TransactionImpl) obj).getTran())));
        }

        return(tran.equals(obj));
    }

    return false;
  }

  public String toString()
  {
      if (!done())
          return tran.toString();

      return null;
  }


  public synchronized int getFinalStatus()
  {
    return(finalStatus);
  }

  public synchronized Tran getTran()
  {
    return(tran);
  }

  private synchronized boolean done()
  {
    return(done);
  }

  private synchronized void endTran()
  {
  }

    /**
     * True when the resource's holder recorded an error; false also for a resource that was never
     * enlisted.
     */
    public boolean error(XAResource resource)
    {
        return(tran.getLastError(resource) != null);
    }

    public Throwable getLastError(XAResource resource)
    {
        return(tran.getLastError(resource));
    }

    public int enlistedResources()
    {
        return(tran.enlistedResources());
    }

    public void disableXALogging()
    {
        tran.disableXALogging();
    }
}
