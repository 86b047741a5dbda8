/*
 * Tracks the XA resources enlisted in one transaction and drives them through end, prepare, commit
 * and rollback, writing progress to an XA recovery store. Each resource's vote, error and commit
 * flag is kept in a ResourceHolder. The status field holds a transaction status code that each
 * phase sets and checks. internalStatus records whether any commit already succeeded, so a later
 * failure is reported as heuristic mixed rather than heuristic rollback. Each phase releases the
 * instance lock around every call into a resource and takes it back afterwards, so status can
 * change between iterations. The error queries at the end read what these phases leave in the
 * holders.
 */
package com.wm.app.b2b.server.jca.transactions;

import com.wm.app.b2b.server.jca.transactions.recovery.XARecoveryException;
import com.wm.app.b2b.server.jca.transactions.recovery.store.XARecoveryStore;
import com.wm.app.b2b.server.jms.JMSResourceResolver;
import com.wm.app.log.JournalLogProducer;
import com.wm.util.Config;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.ResourceBundle;
import java.util.Set;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Base class for global and local transactions.
 */
class TranBase
{
/**
 * Read once at class load; when true, a failed prepare or commit phase logs every resource's class
 * and error through logResourcesState.
 */
static final boolean _debugLog =
     Config.getBooleanProperty(false, "watt.qa.TranBase.debug");

/**
 * Milliseconds to sleep before each non-local commit in commitResources; 0 or less skips the
 * sleep.
 */
static final int _debugCommitDelay =
   Config.getIntProperty(0, "watt.qa.TranBase.commitDelay");

/**
 * Resources to be used wtihin the global transaction.
 */
Set resources = new LinkedHashSet();

/**
 * Status of a transaction.
 */
int status = 0;

/**
 * One of the HEURISTIC_ constants. It stays HEURISTIC_OK until a commit succeeds (MIXED) or the
 * first non-local commit fails with nothing committed (ROLLBACK), and it decides which heuristic
 * exception commitResources throws.
 */
int internalStatus = 0;

/**
 * A unique identifier for the transaction.
 */
WmXid xid = null;

/**
 * These initial values apply until initLogging runs, including for the recovery-store error in the
 * constructor; with a null logger they are kept.
 */
boolean debuglogging = false;
boolean errorlogging = true;
boolean infologging = true;
boolean criticallogging = true;


// LOGGING
// logging by external bundle to suppoert WM format.
    static ResourceBundle bundle =
    ResourceBundle.getBundle("com.wm.app.b2b.server.jca.transactions.resources.TranBundle");
    static final String logbundle =
         "com.wm.app.b2b.server.jca.transactions.resources.TranLogBundle";
    static final String PROD_ID = "SCC";
    static final String LOGBUNDLE =
         "com.wm.app.b2b.server.jca.transactions.resources.TranLogBundle";



/**
 * tranbase heuristic exceptions constants
 */
static final int HEURISTIC_OK = 0;

/**
 * Set once any resource has committed; from then on a later failure makes the outcome mixed.
 */
static final int HEURISTIC_MIXED = 1;

/**
 * Set only by the first failed non-local commit while nothing has committed yet.
 */
static final int HEURISTIC_ROLLBACK = 2;


private static final String PROPERTY_KEY_IS_LOGGING_CONFIGURED =
    "watt.server.transaction.xastore.performXALogging";


/**
 * Read once at class load, defaulting to true. Each instance copies it into isLoggingRequired when
 * constructed, so later changes to this static field do not reach existing instances.
 */
protected static boolean isLoggingConfigured =
    Config.getBooleanProperty(true, PROPERTY_KEY_IS_LOGGING_CONFIGURED);

protected boolean isLoggingRequired = isLoggingConfigured;

/**
 * Set by disableXALogging; isXALoggingRequired looks at the resources only when it is true.
 */
protected boolean disableLogging = false;

/**
 * Guarded by the instance monitor in lock and unlock; it is true while a thread holds the
 * transaction.
 */
private boolean locked = false;

JournalLogProducer logger = null;

/**
 * Stays null when XARecoveryStore.getInstance fails in the constructor.
 */
protected XARecoveryStore recoveryStore;

/**
 * _debug is used to turn on or off short debugging lines
 */
protected static final boolean _debug = false;


/**
 * Each instance gets a fresh WmXid. A failure to get the recovery store is logged rather than
 * thrown, so construction still completes.
 */
TranBase(JournalLogProducer l)
{
  xid = new WmXid();
  logger = l;

  try
  {
    recoveryStore = XARecoveryStore.getInstance();
  }
  catch(XARecoveryException xae)
  {
   if (criticallogging)
      logger.logEntry(LOGBUNDLE, "SCC", 121, 114, 0, "",
                         new Object [] {xae});
  }

  initLogging();
}

void init()
{
  // Clearing the set forgets every holder and its error, so the query methods return null or false
  // until resources are added again.
  resources.clear();
  initLogging();
}

/**
 * Acts only with a logger: it turns off debug and info logging and keeps error and critical
 * logging on.
 */
void initLogging()
{
  if (logger != null)
  {
    //Disable verbose transaction logging
    debuglogging = false;
    errorlogging = true;
    infologging = false;
    criticallogging = true;
  }
}

/**
 * ResourceHolder class
 * contains info about resources enlisted in transaction
 */
class ResourceHolder
{
  XAResource resource = null;
  Xid xid = null;
  /**
   * Stays -1 until prepare returns a vote. readOnly is true only when that vote was XA_RDONLY, so
   * holders that were never prepared still count as needing commit or rollback.
   */
  int vote = -1;
  boolean enlisted = false;
  boolean delisted = false;
  /**
   * Set to 3 when end fails on this resource.
   */
  int reason = -1;
  /**
   * True once commit succeeded, or, for the local resource, as soon as its commit is attempted;
   * rollbackResources skips holders that have it set.
   */
  boolean ranCommit = false;
  Throwable error = null;
  /**
   * Recovery id, used as the store key before prepare and parsed for a connection alias in
   * isXALoggingRequired.
   */
  String xrid;

  boolean readOnly()
  {
      return vote == XAResource.XA_RDONLY;
  }


 }

 /**
  * Calls end with TMSUCCESS on each holder that is enlisted and not yet delisted, releasing the
  * lock only for that call. A failure sets status to 1, stores the error and sets reason 3. Either
  * way the finally block marks the holder delisted, so a second call skips it.
  */
 void endResources()
 {
   // FIXME: thread safety?
   Iterator iter = resources.iterator();

    while (iter.hasNext())
    {
      ResourceHolder holder = (ResourceHolder) iter.next();
      if (holder.enlisted && !holder.delisted)
      {
        try
        {
          unlock();
          if (debuglogging)        // trace
            logger.logEntry(LOGBUNDLE, "SCC", 121, 18, 8, "",
                                 new Object [] {new String(xid.getGlobalTransactionId()),
                                                holder.xid});

          holder.resource.end(holder.xid, XAResource.TMSUCCESS);

          if (debuglogging)        // trace
            logger.logEntry(LOGBUNDLE, "SCC", 121, 19, 8, "",
                                new Object [] {new String(xid.getGlobalTransactionId()),
                                               holder.xid});

          lock();
       }
       catch (XAException xax)
       {
          if (errorlogging)     // error
            logger.logEntry(LOGBUNDLE, "SCC", 121, 20, 1, "",
                                new Object [] {xax, new String(xid.getGlobalTransactionId()),
                                               holder.xid});

          lock();

          holder.error = xax;
          status = 1;           // marked for rollback
          holder.reason = 3;
        }
        catch (Throwable thr)
        {
          if (criticallogging)
            logger.logEntry(LOGBUNDLE, "SCC", 121, 20, 0, "",
                                new Object [] {thr, new String(xid.getGlobalTransactionId()),
                                               holder.xid});


          lock();

          holder.error = thr;
          status = 1;           // marked for rollback
          holder.reason = 3;
        }
        finally
        {
          holder.delisted = true;
        }
      }
    }
  }


  /**
   * Prepares the holders in set order. Status starts at 7 and becomes 2 only if it is still 7
   * after the loop. A failed vote, an exception, or a store write failure that must cause rollback
   * sets status 1, and the check at the top of the next iteration then stops the loop. Example:
   * with three resources, an XAException from the second sets status 1 and the third is never
   * prepared.
   */
  void prepareResources()
  {
    status = 7;                 // preparing

    logger.logEntry(LOGBUNDLE, "SCC", 121, 54, 6, "",
                    new Object [] {xid.getGlobalTransactionIdAsString()});

  Instrumentation.label("2");


    Iterator iter = resources.iterator();

    while (iter.hasNext())
    {
      // it can be marked for rollback vie setRollbackOnly()
      if (status != 7)
        return;

      ResourceHolder holder = (ResourceHolder) iter.next();

      try
      {
        unlock();
        if (debuglogging)      // trace
            logger.logEntry(LOGBUNDLE, "SCC", 121, 11, 8, "",
                            new Object [] {xid.getGlobalTransactionIdAsString(),
                                           holder.xrid});

		// Each XA resource is written to the recovery store under its recovery id before it is
		// prepared, so that recovery can find its branch; the local resource is never in doubt.
		boolean resourceStoreStatus = false;
		if (holder.resource.getClass() != WmLocalXAResource.class && holder.xrid != null)
		    resourceStoreStatus = storeResourceStatusInStore(xid.getGlobalTransactionIdAsString(), holder.xrid, 9);
  		else
		    resourceStoreStatus = true;

        // A failed write aborts only when the store's rollbackOnWriteFailure setting is on;
        // otherwise prepare goes ahead without the record.
        if(!resourceStoreStatus &&
          XARecoveryStore.rollbackOnWriteFailure())
        {
          status = 1;           // marked for rollback
          return;
        }

        // The vote is kept on the holder because readOnly, and through it the commit and rollback
        // loops, depend on it.
        holder.vote = holder.resource.prepare(holder.xid);

        if (infologging)
          logger.logEntry(LOGBUNDLE, "SCC", 121, 12, 8, "",
                               new Object [] {new String(xid.getGlobalTransactionId()),
                                              holder.xid, StatusMessage.getVoteString(holder.vote)});





        if (holder.vote != XAResource.XA_OK && holder.vote != XAResource.XA_RDONLY)
        {
          if (errorlogging) // error
            logger.logEntry(LOGBUNDLE, "SCC", 121, 13, 1, "",
                            new Object [] {"", new String(xid.getGlobalTransactionId()),
                                            holder.xid, StatusMessage.getVoteString(holder.vote)});


          lock();
          status = 1;           // marked for rollback
          continue;
        }

        Instrumentation.label("3");

        lock();
      }
      catch (XAException xax)
      {
        if (errorlogging) // error
            logger.logEntry(LOGBUNDLE, "SCC", 121, 13, 1, "",
                                new Object [] { xax, new String(xid.getGlobalTransactionId()),
                                                holder.xid, StatusMessage.getVoteString(holder.vote)});


        lock();

        holder.error = xax;
        status = 1;             // marked for rollback
      }
      catch (Throwable thr)
      {
        if (criticallogging)  // critical
        logger.logEntry(LOGBUNDLE, "SCC", 121, 13, 0, "",
                                new Object [] {thr, new String(xid.getGlobalTransactionId()),
                                               holder.xid, StatusMessage.getVoteString(holder.vote)});





        lock();

        holder.error = thr;
        status = 1;             // marked for rollback
      }
    }

    if (_debugLog && status == 1)
        logResourcesState(resources, "prepare", null);

    // Any value other than 7 here means a failure or an outside change during the loop; the method
    // returns without reaching prepared.
    if (status != 7)
      return;

    status = 2;                 // prepared

    Instrumentation.label("4");
  }



  /**
   * Commits in two steps: first the single WmLocalXAResource, if present and not read-only, then
   * every other non-read-only holder in set order; each success sets internalStatus to
   * HEURISTIC_MIXED. Example: the local resource commits, the next resource throws XAException,
   * and a third commits; status becomes 1, but the loop continues because of MIXED, and
   * WmTxHeuristicMixedException is thrown. If instead the first non-local commit fails with
   * nothing committed, the loop stops and WmTxHeuristicRollbackException is thrown.
   */
  void commitResources()
    throws HeuristicMixedException, HeuristicRollbackException


  {
    status = 8;                 // committing

    // Makes the global commit record be written once, right after the first successful resource
    // commit, whichever resource that is.
    boolean globalStateLogged = false;

    Instrumentation.label("5");

    // The WmLocalXAResource is committed first, before the other
    // resources; only one such resource is allowed per transaction.

    Iterator iter2 = resources.iterator();
    ResourceHolder ltHolder = null;
    while (iter2.hasNext())
    {
      ResourceHolder h2 = (ResourceHolder) iter2.next();
      if (h2.resource.getClass() == WmLocalXAResource.class)
      {
        // A second local resource is rejected before anything is committed: status becomes 1 and
        // an IllegalStateException is thrown.
        if (ltHolder != null)
        {
            status = 1;         // marked for rollback
            if ( errorlogging )
            logger.logEntry(LOGBUNDLE, "SCC", 121, 34, 1, "",
                            new Object [] { new String(xid.getGlobalTransactionId()),
                                            h2.xid});

              String statusMsg = StatusMessage.getString(15);
        throw new IllegalStateException(statusMsg);
        }

        ltHolder = h2;
      }
    }
    // Skipped when status already left 8 or the local resource voted read-only. A failure here
    // leaves internalStatus at OK, so the loop below stops at once.
    if (status == 8 && ltHolder != null && !ltHolder.readOnly())
    {
      try
      {
          // Set before the attempt, so even a failed local commit is skipped by rollbackResources
          // and counted by runTimeError.
          ltHolder.ranCommit = true;
          unlock();

          if ( debuglogging )
          logger.logEntry(LOGBUNDLE, "SCC", 121, 8, 8, "",
                      new Object [] { xid.getGlobalTransactionIdAsString(),
                                      ltHolder.xid, ltHolder.xrid});



          // Committed with the transaction's own xid rather than the holder's branch xid, as a
          // two-phase commit.
          ltHolder.resource.commit(xid, false);

      		if (!globalStateLogged)
      		{
      		    storeStatusInStore(xid.getGlobalTransactionIdAsString(), 1 );
      			globalStateLogged = true;
      		}

          if (infologging)
          logger.logEntry(LOGBUNDLE, "SCC", 121,9, 8, "",
                          new Object [] { xid.getGlobalTransactionIdAsString(),
                                          ltHolder.xid, ltHolder.xrid});



          lock();
          internalStatus = HEURISTIC_MIXED;

         Instrumentation.label("6");

        }
        catch (XAException xax)
        {
          if ( errorlogging )
          logger.logEntry(LOGBUNDLE, "SCC", 121,10, 1, "",
                              new Object [] {xax, xid.getGlobalTransactionIdAsString() + " (1)",
                                             ltHolder.xrid});



          lock();
          status = 1;           // marked for rollback
          ltHolder.error = xax;
         }
        catch (Throwable thr)
        {
          if (criticallogging)
            logger.logEntry(LOGBUNDLE, "SCC", 121,10, 0, "",
                            new Object [] {thr, xid.getGlobalTransactionIdAsString() + " (2)",
                                           ltHolder.xrid});



          lock();
          ltHolder.error = thr;
          status = 1;           // marked for rollback
        }
    }

    // The loop indexes a fixed array copy of the set rather than iterating the set itself.
    ResourceHolder[] holders = new ResourceHolder[resources.size()];
    holders = (ResourceHolder[]) resources.toArray(holders);

    for (int ind = 0; ind < holders.length; ind++)
    {
        // The loop goes on after a failure only if something already committed, so the remaining
        // resources still get a commit attempt and the outcome stays mixed rather than half-done;
        // otherwise it stops, and the heuristic outcome is reported below.
        if (status != 8 && internalStatus != HEURISTIC_MIXED)
        break;


      ResourceHolder holder = holders[ind];

     // The local resource was handled above, and read-only voters need no commit.
     if (holder.resource.getClass() != WmLocalXAResource.class && !holder.readOnly())
      {
        try
        {
            unlock();

            if ( debuglogging )
                logger.logEntry(LOGBUNDLE, "SCC", 121,8, 8, "",
                            new Object [] { xid.getGlobalTransactionIdAsString(),
                                            holder.xid, holder.xrid});



      // optional delay before the commit, for testing
      if ( _debugCommitDelay > 0 )
      {
      try
      {
          Thread.sleep(_debugCommitDelay);
      }
      catch ( InterruptedException e) {}
      }




            holder.resource.commit(holder.xid, false);

      		if (!globalStateLogged)
      		{
      		    storeStatusInStore(xid.getGlobalTransactionIdAsString(), 1 );
      			globalStateLogged = true;
      		}


          holder.ranCommit = true;

          // trace
          logger.logEntry(LOGBUNDLE, "SCC", 121, 9, 8, "",
                          new Object [] { xid.getGlobalTransactionIdAsString(),
                                          holder.xid, holder.xrid});

          lock();

          internalStatus = HEURISTIC_MIXED;               // heuristic for success of one resource


         Instrumentation.label("6");
        }
        catch (XAException xax)
        {
          // trace
          logger.logEntry(LOGBUNDLE, "SCC", 121, 10, 1, "",
                          new Object [] {xax, xid.getGlobalTransactionIdAsString() + " (3)",
                                         holder.xrid});



          lock();

          status = 1;           // marked for rollback
          // Only a failure while nothing is committed sets ROLLBACK; a failure after a success
          // leaves MIXED in place.
          if (internalStatus == HEURISTIC_OK)
            internalStatus = HEURISTIC_ROLLBACK;    // first heuristic rollback

          holder.error = xax;
        }
        catch (Throwable thr)
        {
          // trace
          logger.logEntry(LOGBUNDLE, "SCC", 121, 10, 0, "",
                          new Object [] {thr, xid.getGlobalTransactionIdAsString() + " (4)",
                                         holder.xrid});


          lock();

          status = 1;           // marked for rollback
          if (internalStatus == HEURISTIC_OK)
            internalStatus = HEURISTIC_ROLLBACK;    // first heuristic rollback

          holder.error = thr;
        }
      }
    }

    if (status != 8 && internalStatus != HEURISTIC_MIXED)
    {
      WmTxHeuristicRollbackException hrb = new WmTxHeuristicRollbackException();
      if (_debugLog)
        logResourcesState(resources, "commit", hrb);
      throw hrb;
    }
    else if (status != 8 && internalStatus == HEURISTIC_MIXED)
    {
      WmTxHeuristicMixedException hme = new WmTxHeuristicMixedException();
      if (_debugLog)
        logResourcesState(resources, "commit", hme);
      throw hme;
    }

    status = 3;                 // committed

   Instrumentation.label("7");
  }

  /**
   * Builds one message listing each holder's resource class and last error (null when none),
   * prefixed with the step and the triggering exception if there is one, and logs it as a single
   * entry.
   */
  private void logResourcesState(Set resources, String step, Throwable t)
  {

        String msg = null;
        if(t!=null)
        {
           msg = "[TranBase:"+step+"] error: " + t + " [Resources] ";
        }
        else
        {
           msg = "[TranBase:"+step+"] [Resources] ";
        }

        Iterator iter = resources.iterator();
        ResourceHolder rh;
        while (iter.hasNext())
        {
          rh = (ResourceHolder) iter.next();
          String line = rh.resource.getClass() + ": " + rh.error + "; ";
          msg += line;
        }


    logger.logEntry(LOGBUNDLE, "SCC", 121, 990, 1, "",
                    new Object [] {msg});


  }

  /**
   * Rolls back each holder that neither voted read-only nor ran commit. Errors are recorded on the
   * holders, not rethrown, so status always ends at 4. The global record is written before and
   * after only when more than one resource is held.
   */
  void rollbackResources()


  {

	    status = 9;             // rolling back

    logger.logEntry(LOGBUNDLE, "SCC", 121, 53, 6, "",
                    new Object [] {xid.getGlobalTransactionIdAsString()});

    Instrumentation.label("9");

    if (resources.size() > 1)
    {
    	String gIdString = xid.getGlobalTransactionIdAsString();
        storeStatusInStore(gIdString, 4);
    }

    ResourceHolder[] holders = new ResourceHolder[resources.size()];
    holders = (ResourceHolder[]) resources.toArray(holders);

    for (int ind = 0; ind < holders.length; ind++)
    {
      ResourceHolder holder = holders[ind];

      // Holders that never reached prepare still have vote -1, so they are rolled back too.
      if (!holder.readOnly() && !holder.ranCommit)
      {
        try
        {
            unlock();

            logger.logEntry(LOGBUNDLE, "SCC", 121, 15, 8, "",
                                new Object [] {xid.getGlobalTransactionIdAsString(),
                                               holder.xrid});



          holder.resource.rollback(holder.xid);
          if (infologging)
            logger.logEntry(LOGBUNDLE, "SCC", 121, 16, 8, "",
                                   new Object [] {xid.getGlobalTransactionIdAsString(),
                                                  holder.xrid});


          lock();

         Instrumentation.label("11");
        }
        catch (XAException xax)
        {
          if ( errorlogging )
            logger.logEntry(LOGBUNDLE, "SCC",
                            121, 17, 1, "", new Object []
                            {xax,
                             xid.getGlobalTransactionIdAsString(),
                             holder.xrid});
              lock();
          holder.error = xax;
         }
        catch (Throwable thr)
        {
          if ( criticallogging )
          logger.logEntry(LOGBUNDLE, "SCC", 121, 17, 0, "",
                            new Object [] {thr, xid.getGlobalTransactionIdAsString(), holder.xrid});



          lock();
          holder.error = thr;
         }
      }
    }

    status = 4;                 // rolled back

   Instrumentation.label("12");

    if (resources.size() > 1)
    {
    	String gIdString = xid.getGlobalTransactionIdAsString();
        storeStatusInStore(gIdString, 5);
    }

  }

 /**
  * Records one resource of the transaction with its status (9 = preparing it); false only when the
  * write throws.
  */
 protected boolean storeResourceStatusInStore(String xid, String xrid, int status)
 {
	 // When isLoggingRequired is false, nothing is written and true is still returned.
	 try
	 {
		if(isLoggingRequired)
	 	  recoveryStore.storeResourceTXStatus(xid, xrid, status, "ACTIVE");
		return true;
	 }
	 catch (Exception e)
	 {
           logger.logEntry(LOGBUNDLE, "SCC", 121, 52, 0, "",
                            new Object [] {xid, e.toString()});
	 }
	 return false;
 }

 /**
  * Writes the transaction-level status; like the resource variant, it returns true without writing
  * when logging is not required. A failed write is logged, with a second entry when
  * rollbackOnWriteFailure is set, but it never stops the caller. The callers in this class ignore
  * the return value.
  */
 protected boolean storeStatusInStore(String xid, int status)
 {
	 try
	 {
		if(isLoggingRequired)
	 	  recoveryStore.storeGlobalTXStatus(xid, status, "ACTIVE");
		return true;
	 }
	 catch (Exception e)
	 {
           logger.logEntry(LOGBUNDLE, "SCC", 121, 52, 0, "",
                            new Object [] {xid, e.toString()});

           if ( XARecoveryStore.rollbackOnWriteFailure() )
               logger.logEntry(LOGBUNDLE, "SCC", 121, 110, 0, "",
                               new Object [] { xid, e.toString()});
	 }

	 return false;
  }

/**
 * Waits on the instance monitor until the flag is clear, then sets it. Interrupts are swallowed
 * and the wait resumes. The flag does not record which thread set it.
 */
synchronized void lock()
{
  if (locked)
  {
    while (locked)
    {
      try
      {
        wait();
      }
      catch (InterruptedException ex1) {}
    }
  }

  locked = true;
}

/**
 * Clears the flag whoever set it and wakes one waiter; returns whether it had been set.
 */
synchronized boolean unlock()
{
    boolean ret = locked;
  locked = false;
  notify();

    return ret;
}



/**
 * Matches by reference identity and returns the error of the first holder for that resource. It
 * returns null when the resource is not held or had no error.
 */
Throwable getLastError(XAResource resource)
{
    Iterator iter = resources.iterator();
    while (iter.hasNext())
    {
      ResourceHolder h = (ResourceHolder) iter.next();
            if (h.resource == resource)
      {
          return h.error;
      }
    }
    return null;
}

/**
 * Returns the earliest error in the set's insertion order, or null.
 */
Throwable getFirstError()
{
    Iterator iter = resources.iterator();
    while (iter.hasNext())
    {
      ResourceHolder h = (ResourceHolder) iter.next();
            if (h.error != null)
      {
          return h.error;
      }
    }
    return null;
}

/**
 * Reports a failure only when nothing counts as committed. It returns false as soon as it meets a
 * holder that committed without error, or any non-local holder that ran commit; otherwise it
 * returns true if any holder carries an error. Example: the local resource failed its commit
 * (ranCommit and error both set) and a second resource failed prepare; neither early return fires,
 * so the result is true.
 */
boolean runTimeError()
{
  boolean error = false;


    Iterator iter = resources.iterator();
    while (iter.hasNext())
    {
      ResourceHolder h = (ResourceHolder) iter.next();

        if (h.ranCommit && (h.error == null || (h.resource.getClass() != WmLocalXAResource.class)))
      {
        return false;
      }

        if (h.error != null)
          error = true;
    }

    return(error);
}

/**
 * instanceof already rejects null, so the first holder whose error is a TimeoutException yields
 * true.
 */
boolean timeoutError()
{
  Iterator iter = resources.iterator();

  while (iter.hasNext())
  {
    ResourceHolder h = (ResourceHolder) iter.next();

    if (h.error != null && h.error instanceof TimeoutException)
      return true;
  }

  return false;
}

/**
 * Returns true unless disableXALogging was called. After that call it returns false when every
 * holder's recovery id parses to the same connection alias, including when no resources are held,
 * and true as soon as two aliases differ.
 */
protected boolean isXALoggingRequired()
{
    if(disableLogging)
    {
        Iterator resourcesIter = resources.iterator();
        ResourceHolder holder = null;
        boolean fromSameSource = true;
        String xrid= null;
        String source = null;

        while(resourcesIter.hasNext())
        {
           holder = (ResourceHolder) resourcesIter.next();
           xrid = holder.xrid;

           if(source == null)
           {
              source = JMSResourceResolver.parseConnectionAlias(xrid);

           }
           else
           {
              String oldSource = source;
              source = JMSResourceResolver.parseConnectionAlias(xrid);
              if( !oldSource.equals(source))
              {
                  fromSameSource = false;
                  break;
              }
            }
        }

        if(fromSameSource)
        {
            return false;
        }

    }

    return true;
}



/**
 * Takes effect only through isXALoggingRequired; isLoggingRequired is left unchanged.
 */
public void disableXALogging()
{
    disableLogging = true;
}

}
