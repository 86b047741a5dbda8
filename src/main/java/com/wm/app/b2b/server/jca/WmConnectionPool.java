package com.wm.app.b2b.server.jca;

import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.lifecycle.LifecycleListener;
import com.wm.util.lifecycle.LifecycleManager;
import com.wm.util.synch.LatchedSemaphore;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

public class WmConnectionPool implements ConnectionPool {

  /**
   * The max number of connections that can be maintained
   */
  private int _maxConns = 1;

  /**
   * The minimum number of connections that can be maintained
   */
  private int _minConns = 0;

  /**
   * The number of connections to select from a candidate list
   */
  private int _selectionSize = 0;

  /**
   * The number of connections that can be incremented
   */
  private int _incrementSize = 1;

  /**
   * The maximum idle time (in milliseconds) for the connection
   */
  private int _expireTime = 0;

  /**
   * The maximum lock wait time (in milliseconds) for getting a connection
   */
  private int _blockTimeout = 0;

  /**
   * do we allow pooling
   */
  private boolean _pooleable;

  /**
   * reference to the connection pool entry database. This object owns all pool entries for this pool.
   */
  private ConnectionPoolEntryDB _db;

  /**
   * logging helper
   */
  private final WmConnectionLogger _logger;

  /**
   * connections that were invalidated or written off by a reset. They are destroyed once they are released.
   */
  private Vector _deadConnections = new Vector();

  /**
   * Thread to interrupt the blocking thread
   */
  private ConnectionInterupptTimer interrupter;

  /**
   * start a thread to interrupt the long running thread
   */
  private boolean startInterruptThread = false;

  /**
   * sleep time interval between interrupts trigering
   */
  private long interrupterSleepTime;

  /**
   * threads that are currently creating or destroying a connection, with their interrupt status
   */
  private ConcurrentHashMap<WeakReference<Thread>, InterruptStatus> serverThreadMap =
          new ConcurrentHashMap<WeakReference<Thread>, InterruptStatus>();

  /**
   * time after which a thread that is still creating a connection is interrupted
   */
  private long interruptTimeout;

  /**
   * queue for the references to threads in serverThreadMap collected by the garbage collector
   */
  private ReferenceQueue<Thread> refQueue = new ReferenceQueue<Thread>();

  /**
   * semaphore that signals waiting requesters when a connection is returned to the pool
   */
  private LatchedSemaphore _latch = new LatchedSemaphore(true);

  /**
   * timer thread to clear out connections that have exceeded their expiration time
   */
  private ConnectionTimeoutMgr _timeoutMgr = null;

  /**
   * factory used to create and match managed connections
   */
  private ManagedConnectionFactory _mcf;

  /**
   * current state of the pool
   */
  private int _state;

  /**
   * time stamp of the last time, when a connection was returned successfully from the pool
   */
  private long lastConnectionReturnedTime = 0;

  /**
   * time stamp of the last time, when a connection was successfully created from the pool
   */
  private long lastConnectionCreatedTime = 0;

  /**
   * time stamp of the last time, when a connection was ping (tested for connectivity to the backend) to the backend
   * system
   */
  private long lastPingTime = 0;

  /**
   * set when the pool was reset, i.e. its old connections are no longer considered valid
   */
  private boolean isPoolReset = false;

  /**
   * time stamp holds the last time when an error occurred during connection creation time
   */
  private long lastErrorOccurred = 0;

  /**
   * subject object for performing connectivity check
   */
  private Subject testSubject = null;

  /**
   * connection request information for performing connectivity check
   */
  private ConnectionRequestInfo testCri = null;

  int _hits;

  int _misses;

  int _resets;

  int _waitingRequest = 0;

  int _thresholdWaiting = 0;

  boolean _thresholdEnabled = false;

  private int minTime = 0;

  private int maxTime = 0;

  private Object timeLock = new Object();

  public WmConnectionPool(ConnectionManagerProperties props, ManagedConnectionFactory mcf,
          ConnectionRequestInfo cri, Subject subject, WmConnectionLogger logger) throws ResourceException {

    _logger = logger;
    init(props.getInitialPoolSize(), props.getMaximumPoolSize(), props.getMaxSelectionSize(), props.getExpireTimeout(),
            props.getBlockingTimeout(), props.isPoolable(), props.getPoolIncrementSize(), mcf, cri, subject);
  }

  /**
   * This function is designed to log the message at debug level including the pool name and other pool statistics
   * 
   * @param s log message
   * @param poolStats boolean value indicating whether the log message needs to include pool statistics or not
   */
  private void logDebug(String s, boolean poolStats) {
    if ( _logger.getConnectionPoolDebug() ) {
      if ( poolStats )
        WmConnectionLogger.log(s + " Pool Name : " + _logger.getPoolName() + ". Pool Stats : " + getPoolStatsForLogging()
                + " [Th : " + Thread.currentThread().hashCode() + "]");
      else
        WmConnectionLogger.log(s + " Pool Name : " + _logger.getPoolName() + ". [Th : "
                + Thread.currentThread().hashCode() + "]");
    }
  }

  /**
   * initialize all settings
   */
  private void init(int minconns, int maxconns, int selectionsize, int expiretime, int blockTimeout, boolean pooleable,
          int incrementSize, ManagedConnectionFactory mcf, ConnectionRequestInfo cri, Subject subject)
          throws ResourceException {
    _state = POOL_STARTING;
    _db = new ConnectionPoolEntryDB(_logger.getPoolName());

    logDebug(" Initializing Connection Pool.", false);

    // The setters only raise the limits. For a non-pooling pool _maxConns therefore stays 1 and
    // _minConns stays 0, whatever the properties say.
    if ( pooleable ) {
      // maxConns and minConns are only valid for managed pools
      setMaxConnections(maxconns);
      setMinConnections(minconns);
    }

    _expireTime = expiretime;
    _selectionSize = selectionsize;

    _blockTimeout = blockTimeout;

    // 0 becomes 1 and -1 (no timeout) becomes 0
    if ( _blockTimeout == 0 ) {
      _blockTimeout = 1;
    } else if ( _blockTimeout == -1 ) {
      _blockTimeout = 0;
    }

    // The same mapping applies to expiry. A configured 0 becomes 1 ms, so idle extra connections
    // expire almost at once. A configured -1 becomes 0, and checkTimeoutMgr and
    // ConnectionTimeoutMgr.run treat 0 as never expire.
    if ( _expireTime == 0 ) {
      _expireTime = 1;
    } else if ( _expireTime == -1 ) {
      _expireTime = 0;
    }

    _mcf = mcf;
    _incrementSize = incrementSize;
    _pooleable = pooleable;

    _misses = 0;
    _hits = 0;
    _waitingRequest = 0;
    int twr = 0;
    String s = Config.getProperty("0", "watt.server.jca.connectionPool.thresholdWaitingRequest");
    try {
      twr = Integer.parseInt(s);
      if ( twr < 0 )
        twr = 0;
    } catch (Exception e) {
      twr = 0;
    }
    if ( twr > 0 )
      _thresholdEnabled = true;
    else
      _thresholdEnabled = false;

    // With twr = 0 and _maxConns = 20 the limit is 10 + 20 * 1 = 30. With twr = 50 it is 10 + 20 *
    // 1.5 = 40. The limit only applies when twr is above 0, because _thresholdEnabled stays false
    // otherwise.
    _thresholdWaiting = 10 + (int) (_maxConns * (1 + (float) twr / 100));

    // Validation runs after the timeout mapping. Any value below -1 is still negative at this
    // point and is rejected, while -1 has already become 0 and passes.
    validateProps();

    // Prefill runs before _state becomes 1. If one creation throws, the constructor fails, and the
    // connections created before it are destroyed again.
    if ( _minConns > 0 && _pooleable ) {
      boolean prefilled = false;
      try {
      // "prefill" the pool, so we can start servicing requests
      for (int i = 0; i < _minConns; i++) {
        long t1 = 0;
        long t2 = 0;
        t1 = System.currentTimeMillis();

        ManagedConnection mc = _mcf.createManagedConnection(subject, cri);

        t2 = System.currentTimeMillis();
        int timeDiff = (int) (t2 - t1);
        setLastConnectionCreatedTime(t2);
        setTime(timeDiff);
        _db.addPoolEntry(subject, cri, mc);
      }
      prefilled = true;
      } finally {
        if ( !prefilled )
          removeAllAvailableConnections();
      }
    }

    if ( _minConns > 0 && _pooleable ) {

      initTimeoutMgr();
    }
    _logger.log(200, 3, new String[] {_logger.getPoolName()});
    _state = POOL_ENABLED;

    String sleepTime = Config.getProperty("2000", "watt.server.jca.connectionPool.threadInterrupter.sleepTime");
    try {
      interrupterSleepTime = Long.parseLong(sleepTime);
    } catch (NumberFormatException ne) {
      interrupterSleepTime = 2000;
    }
    // The interrupter is started only when a wait time is configured and parses as a long. If
    // parsing fails, the flag is reset and createConnection and destroyConnection skip the thread
    // map.
    String waitTime = Config.getProperty("watt.server.jca.connectionPool.threadInterrupt.waitTime");
    if ( waitTime != null && !waitTime.isEmpty() ) {
      // create and start the thread which interrupts the long running threads using the inputs
      try {
        startInterruptThread = true;
        interruptTimeout = Long.parseLong(waitTime);
        initConnectionIntruppter();
      } catch (NumberFormatException ne) {
        startInterruptThread = false;
      }
    }
    logDebug(" Initialized Connection Pool ", true);
  }

  /**
   * validate the settings of the properties for this pool
   */
  private void validateProps() throws ResourceException {
    if ( _maxConns < 0 || _minConns < 0 || _incrementSize < 0 )
      throw WmConnectionLogger.genResourceException(113, new String[] {_logger.getPoolName()});

    if ( _expireTime < 0 || _blockTimeout < 0 )
      throw WmConnectionLogger.genResourceException(114,
              new String[] {_logger.getPoolName()});

    if ( _minConns > _maxConns && _maxConns != 0 )
      throw WmConnectionLogger.genResourceException(115,
              new String[] {_logger.getPoolName()});

    if ( _mcf == null )
      throw WmConnectionLogger.genResourceException(116, new String[] {_logger.getPoolName()});

  }

  /* getter,setter fns */
  public int getMaxConnections() {
    return _maxConns;
  }

  /**
   * Because these setters only ever raise the value, they cannot shrink a limit once it has been
   * set.
   */
  public void setMaxConnections(int m) {
    /* only set to higher number */
    if ( m > _maxConns )
      _maxConns = m;
  }

  public void setMinConnections(int m) {
    /* only set to higher number */
    if ( m > _minConns )
      _minConns = m;
  }

  public int getMinConnections() {
    return _minConns;

  }

  public int getExpireTime() {
    return _expireTime;
  }

  public int getBlockTimout() {
    return _blockTimeout;
  }

  public int size() {
    return _db.getEntryCount();
  }

  /**
   * When both stored values are 0, they are read as "nothing recorded yet", so the next sample
   * seeds both min and max. A real first sample of 0 ms leaves them looking unset.
   */
  public void setTime(int timeDiff) {
    synchronized (timeLock) {
      if ( minTime == 0 && maxTime == 0 ) {
        minTime = timeDiff;
        maxTime = timeDiff;
      } else {
        if ( timeDiff < minTime )
          minTime = timeDiff;
        else if ( timeDiff > maxTime ) maxTime = timeDiff;
      }
    }
  }

  /**
   * helper method to get the service name and Parent Service name.
   * 
   * @return service name and Parent Service Name in string format.
   */
  private String getServiceName() {
    // The call stack is only read when debug is on and this pool is the one picked for debugging.
    // Any failure while reading it is ignored and leaves empty names.
    if ( _logger.getConnectionPoolDebug() && _logger.getPoolName().equals(_logger.getDebugConnectionPoolName()) ) {
      Object serviceName = "";
      Object parentServiceName = "";

      try {
        InvokeState is = InvokeState.getCurrentState();
        Stack callStack = is.getCallStack();
        if ( callStack.size() > 0 ) {
          serviceName = callStack.peek();
          // indexOf returns the first occurrence of the top entry. If the same service appears
          // deeper in the stack, the "parent" reported is the entry before that first occurrence,
          // not the entry directly below the top.
          int index = callStack.indexOf(serviceName);
          if ( index > 0 ) {
            parentServiceName = callStack.elementAt(index - 1);
          }
        }
      } catch (Throwable e) {
      }
      return "Calling Service : " + serviceName + " [Parent Service : " + parentServiceName + "]";
    }
    return "";
  }

  // ------------------------------------------------------------------------
  // Implementation of ConnectionPool
  // ------------------------------------------------------------------------

  /**
   * get a connection from the pool. This method will search the DB for an available connection. If none are
   * available, then we look to create one (if allowed). If we can not create one (b/c we have max # of connections
   * in the pool) then this method will block until it can get a connection before its timeout.
   * 
   * @param subject security object
   * @param cri the connection request info
   * @return a fully enabled connection from the pool
   * @exception ResourceException thrown if the operation failed to retrieve a connection from the pool
   */
  @Override
  public ManagedConnection getConnection(Subject subject, ConnectionRequestInfo cri) throws ResourceException {

    String serviceName = getServiceName();
    logDebug(" Request from : " + serviceName + " for getting connection from Pool. ", true);

    try {
      // _waitingRequest is changed outside any lock. It serves only as a rough gauge for the
      // threshold check and the logs. The finally block decrements it but never lets it go below
      // 0.
      _waitingRequest++;
      // Requests are rejected early once waiting requests plus busy connections go over
      // _thresholdWaiting. This check applies only to pooling pools, and only when a positive
      // threshold percentage is configured.
      if ( _pooleable && _thresholdEnabled && _waitingRequest + getBusyConnections() > _thresholdWaiting ) {
        _misses++;
        logDebug(" Number of waiting requests (" + _waitingRequest + ") exceeded threshold waiting limit ("
                + _thresholdWaiting + ").", true);
        throw WmConnectionLogger.genResourceException(120, new String[] {
                String.valueOf(_waitingRequest), _logger.getPoolName()});
      }

      logDebug(" Number of waiting requests (" + _waitingRequest + ") are less than threshold waiting limit ("
              + _thresholdWaiting + ").", false);
      // get one from the pool or create one
      ManagedConnection conn = null;

      long requestTime = System.currentTimeMillis();
      // The whole search-and-wait loop runs while holding the pool monitor, so requesters are
      // served one at a time. Releases synchronize on _db instead, which is why they can still
      // post the latch while a requester waits here.
      synchronized (this)
      {
        do {
          conn = getAvailConnection(subject, cri);

          // found one! That was easy!
          if ( conn != null ) {
            break;
          }

          // Didn't find one.... if we were denied a connection due to the max cap being reached, then we need
          // to wait until someone returns one to the pool. We can only wait up to a certain amount of time,
          // specified by _blockTimeout
          _misses++;
          _logger.log(203, 8, new String[] {WmConnectionLogger.getPartitionName(cri), _logger.getPoolName()});
          try {
            long executionTime = System.currentTimeMillis();
            int _realBlockTimeout = _blockTimeout;
            // wait upto the timeout specified, untill the semaphore Latch is released.
            if ( _blockTimeout != 0 ) {
              // Each pass waits only for what is left of the budget measured from requestTime. For
              // example, with _blockTimeout 1000 and 400 ms already spent, the next wait is 600
              // ms. Once the budget is used up, the request fails with error 107.
              if ( executionTime - requestTime >= _blockTimeout )
                throw WmConnectionLogger.genResourceException(107, new String[] {_logger.getPoolName()});

              _realBlockTimeout =
                      _blockTimeout - (int) (executionTime - requestTime);

            }
            // A wakeup without a signal counts as a timeout. When there is a signal, the loop
            // tries getAvailConnection again. An interrupt while waiting also ends the request
            // with error 107.
            _latch.semWait(_realBlockTimeout);
            if ( !_latch.isSignaled() ) {
              throw WmConnectionLogger.genResourceException(107, new String[] {_logger.getPoolName()});
            }
            // else we go to the top of the loop and try again
          } catch (InterruptedException e) {
            throw WmConnectionLogger.genResourceException(107, new String[] {_logger.getPoolName()});
          }
        } while ( true );
        _logger.log(204, 8, new String[] {WmConnectionLogger.getConnectionName(conn),
                WmConnectionLogger.getPartitionName(cri), _logger.getPoolName()});
        _hits++;
      }
      /**
       * register the lifecycle listener which takes care of releasing the connection under disabling, suspending and
       * restarting CM state
       */
      LifecycleListener listener = new JCALifecycleListener(this, conn);
      LifecycleManager.registerLifecycleListener(listener);

      // Log time statistics

      logDebug(" Minimum Time to create connection : " + getMinimumTime() + ", Maximum Time to create connection : "
              + getMaximumTime() + ".", false);

      setLastConnectionReturnedTime(System.currentTimeMillis());
      return conn;
    } finally {
      if ( _waitingRequest > 0 )
        _waitingRequest--;
    }
  }

  /**
   * release connection back to the pool.
   * 
   * @param conn the connection to return to the pool
   * @param close if the connection is to be closed and removed from the pool
   * @exception ResourceException if there is an error while closing a connection
   */
  @Override
  public void releaseConnection(ManagedConnection conn, boolean close) throws ResourceException
  {
    releaseConnection(conn, close, true);
  }

  @Override
  public void releaseConnection(ManagedConnection conn, boolean close, boolean handleLifecycle)
          throws ResourceException {
    if ( conn != null ) {
      logDebug(" Releasing Connection (" + conn.hashCode() + ") to the Pool. ", true);
    } else {
      logDebug(" Releasing Null Connection to the Pool. ", true);
    }
    // unregister the lifecycle listener that getConnection registered for this connection
    if ( handleLifecycle ) {
      LifecycleListener listener = new JCALifecycleListener(this, conn);
      LifecycleManager.unregisterLifecycleListener(listener);
    }

    // connections of a pool that doesn't pool are simply destroyed
    if ( !_pooleable ) {
      destroyConnection(conn);
    } else if ( _deadConnections.contains(conn) ) {
      // get rid of it and dont put it back in there
      _deadConnections.remove(conn);
      destroyConnection(conn);
    } else {
      synchronized (_db) {
        // mark the entry as available, because the connection is coming back
        _db.markAvailable(conn);

        // A connection goes back to the pool only when the caller did not ask to close it and the
        // pool is still running. In that case it is cleaned up. Otherwise it is removed and
        // destroyed. Either way the latch is posted to wake one waiting requester.
        if ( !close && _state == POOL_ENABLED ) {
          // cleanup the connection and release the latch
          conn.cleanup();
          _logger.log(205, 8,
                  new String[] {WmConnectionLogger.getConnectionName(conn), _logger.getPoolName()});
          _latch.semPost();
        } else {
          // get rid of it
          removeAvailableConnection(conn);
          _latch.semPost();
        }
      }
    }

    // test for transition to STOPPED
    if ( _state == POOL_STOPPING && _db.getEntryCount() == 0 &&
            _deadConnections.size() == 0 )
      _state = POOL_DISABLED;

    logDebug(" Pool state = " + _state + " after releasing connection to the pool. ", true);
  }

  /**
   * reset the pool. This will basically got to each connection that we have in the pool and destroy it. A fresh set
   * of connections will be created as they are needed.
   * 
   * @param requestor the external (not wrapped) connection that is doing the reset
   */
  @Override
  public void resetPool(ManagedConnection requestor) {
    logDebug(" Resetting pool. ", true);

    // A null requestor is allowed and always resets. A non-null connection that this pool does not
    // own is logged and ignored.
    if ( !_db.contains(requestor) && requestor != null ) {
      // the requestor doesn't belong to this pool
      _logger.log(208, 8, new String[] {WmConnectionLogger.getConnectionName(requestor)});
      return;
    }

    synchronized (_db) {
      removeAllAvailableConnections();
      int whatsLeft = _db.getEntryCount();

      // write off the busy connections; they are destroyed when they are released
      if ( whatsLeft > 0 ) {
        _deadConnections.addAll(_db.getAllConnections());
        _db.reset();
      }
      // The reset flag makes queryConnectionState check connectivity for real. Creating a new
      // connection or a successful ping clears it.
      setPoolReset(true);
      setLastErrorOccurred(System.currentTimeMillis());
      _resets++;
      // feedback
      _logger.log(202, 5, new String[] {_logger.getPoolName()});
    }
  }

  /**
   * invalidate one connection so that it can not be used again. When this connection is released. it will be
   * destroyed.
   * 
   * @param connection the connection to invalidate
   */
  @Override
  public void invalidateConnection(ManagedConnection connection) {
    if ( connection != null ) {
      logDebug(" Invalidating connection : " + connection.hashCode(), true);
    }
    // Only connections owned by this pool are written off. A connection that is not tracked, or
    // null, is ignored.
    if ( _db.contains(connection) ) {
      try {
        _db.removePoolEntryForced(connection);
      } catch (Throwable e) {
        _logger.reportError(e, 101,
                new String[] {WmConnectionLogger.getConnectionName(connection)});
      }

      _deadConnections.add(connection);

      _logger.log(209, 8, new String[] {WmConnectionLogger.getConnectionName(connection)});
    }
  }

  /**
   * Flag all connections in this pool as closed. Any connections that wind up being returned will be destroyed.
   * 
   * @param force should we close active db
   * @exception ResourceException if there is an error while closing a connection
   */
  @Override
  public void close(boolean force) throws ResourceException {
    logDebug(" Closing the pool. Present State : " + _state, true);
    // Only a running pool (state 1) can be closed. Further calls while stopping or stopped do
    // nothing.
    if ( _state != POOL_ENABLED )
      return;

    synchronized (_db) {
      _state = POOL_STOPPING;

      if ( _timeoutMgr != null )
        _timeoutMgr.shutdown();
      if ( interrupter != null )
        interrupter.shutdown();

      // The thread map is cleared after the interrupter is told to stop, so no stale entries are
      // left to be interrupted.
      serverThreadMap.clear();

      // this is where it gets tricky. We really want to shutdown as fast as possible. Therefore, we are
      // going to go and kill off the free pool, and if there are any other connections in there that will
      // be dropped as well.
      // if we wait for our entries to drain down to zero we can possibly spend some time waiting for
      // connections to be returned, etc.
      removeAllAvailableConnections();

      // Without force, busy connections stay tracked. The pool then remains in state 2 until
      // releaseConnection sees the count reach zero.
      if ( force ) {
        int size = _db.getEntryCount();
        if ( size > 0 ) {
          ManagedConnection[] killList = new ManagedConnection[size];
          killList = (ManagedConnection[]) _db.getAllConnections().toArray(killList);
          for (int i = 0; i < killList.length; i++) {
            try {
              _db.removePoolEntryForced(killList[i]);
            } catch (Throwable t) {
              _logger.reportError(t, 112, new String[] {_logger.getPoolName()});
            }
            try {
              killList[i].destroy();
              _logger.log(207, 8, new String[] {
                      WmConnectionLogger.getConnectionName(killList[i]), _logger.getPoolName()});
            } catch (Throwable t) {
              _logger.reportError(t, 112, new String[] {_logger.getPoolName()});
            }
          }
        }
      }

      // If nothing is left, for example when everything was available or force destroyed it all,
      // the pool stops at once.
      if ( _db.getEntryCount() == 0 )
        _state = POOL_DISABLED;
      _logger.log(201, 3, new String[] {_logger.getPoolName()});
      logDebug(" State at the end of close call : " + _state, true);
    }
  }

  /**
   * Remove all of the available connections in the pool.
   */
  private void removeAllAvailableConnections() {
    logDebug(" Removing all available connections. State of the Pool : " + _state, true);

    boolean destroyErrorLogged = false;

    synchronized (_db) {
      // get the list of all connections that are available.
      int size = _db.getAvailableCount();
      if ( size > 0 ) {
        ManagedConnection[] killList = new ManagedConnection[size];
        killList = (ManagedConnection[]) _db.getAvailableConnections(0, 0)
                .toArray(killList);
        for (int i = 0; i < killList.length; i++) {
          try {
            _db.removePoolEntry(killList[i]);
          } catch (Throwable t) {
            _logger.reportError(t, 112, new String[] {_logger.getPoolName()});
          }
          try {
            killList[i].destroy();
            _logger.log(207, 8, new String[] {
                    WmConnectionLogger.getConnectionName(killList[i]), _logger.getPoolName()});
          } catch (Throwable t) {
            // Only the first destroy failure in a sweep is reported, so the log is not flooded
            // when many connections fail the same way.
            if ( !destroyErrorLogged ) {
              _logger.reportError(t, 117,
                      new String[] {WmConnectionLogger.getConnectionName(killList[i])});
              destroyErrorLogged = true;
            }
          }
        }
      }
    }
  }

  /**
   * Removed and closed this connection in the pool (if it is there and available). If it isn't in there, then its too
   * late to remove it
   */
  private void removeAvailableConnection(ManagedConnection conn) {
    if ( conn != null ) {
      logDebug(" Removing connection : " + conn.hashCode(), true);
    }
    try {
      _db.removePoolEntry(conn);
      destroyConnection(conn);
    } catch (Throwable t) {
      _logger.reportError(t, 117, new String[] {WmConnectionLogger.getConnectionName(conn)});
    }

  }

  /**
   * get an available connection. Until an available connection is available (through now connections created or to
   * put an existing connection back into the pool) a null value will be returned to the caller.
   */
  private ManagedConnection getAvailConnection(Subject subject, ConnectionRequestInfo cri) throws ResourceException {

    logDebug(" Request for getting available connection. Present pool state : " + _state, true);

    ManagedConnection mc = null;

    if ( _state != POOL_ENABLED ) {
      throw WmConnectionLogger.genResourceException(118, new String[] {_logger.getPoolName()});
    }

    // A non-pooling pool bypasses _db completely. Connections it creates are never tracked or
    // counted in the statistics.
    if ( !_pooleable ) {
      // this pool doesnt get to participate in any connection games, so
      // we will just create them as they are requested by the caller. It
      // is up to the container or caller to manage these connections

      mc = _mcf.createManagedConnection(subject, cri);
      if ( mc != null )
        checkTimeoutMgr();
      return mc;
    }

    synchronized (_db) {
      List candidates = _db.getAvailableConnections(subject, cri);
      int listSize = candidates.size();
      if ( listSize > 0 ) {
        // A _selectionSize of 0 or less means every candidate is offered to the factory for
        // matching.
        if ( listSize > _selectionSize && _selectionSize > 0 ) {
          // trim off the excess candidates
          candidates = candidates.subList(0, _selectionSize);
        }

        // the factory gets a copy of the candidates, so it can't modify our list
        mc = _mcf.matchManagedConnections(new HashSet(candidates), subject, cri);
      }

      // if we didnt get one back, then lets check some things To see what we can do.
      if ( mc == null ) {
        // hmmm, if we don't even have the min # connections, then lets create
        // some now.
        while ( _db.getEntryCount() < _minConns - _incrementSize && createConnection(subject, null) != null )
          ; // empty stmt

        // if we are at our max, then drop one available connection to make room
        if ( _db.getEntryCount() == _maxConns ) {
          List killable = _db.getAvailableConnections(1, 0);
          if ( killable.size() > 0 ) {
            ManagedConnection killMe = (ManagedConnection) killable.get(0);
            _db.removePoolEntry(killMe);
            destroyConnection(killMe);
          }
        }

        // we may need to try and grow the pool by the incrementSize
        if ( _db.getEntryCount() < _maxConns ) {
          // Connections created here are tagged with this request's cri. mc ends up as the last
          // one created, and it is the one handed to the caller. The others stay available.
          for (int i = 0; i < _incrementSize && _db.getEntryCount() < _maxConns; i++) {
            mc = createConnection(subject, cri);
          }
        }
      }

      // if we are still shy of our min # of connections in the pool, then we will
      // attempt to fill the pool back up. This is where the pool goes idle, but
      // doesnt let its count fall below the min while still meeting needs of
      // requesters
      while ( _db.getEntryCount() < _minConns && createConnection(subject, null) != null )
        ; // empty stmt

      // The returned connection is marked busy while the _db lock is still held, so no other
      // thread can match it first. When there is no result, the latch is reset so that the
      // caller's next wait only ends on a new release.
      if ( mc != null )
        _db.markBusy(mc);
      else
        _latch.semReset();
    }

    // if we have created one, then lets do our timeout mgr thing
    if ( mc != null )
      checkTimeoutMgr();

    return mc;
  }

  private ManagedConnection createConnection(Subject subject, ConnectionRequestInfo cri) throws ResourceException {
    logDebug(" Request for creating connection. Present pool state : " + _state, true);

    Thread currentThread = Thread.currentThread();
    // The weak reference lets the thread map hold this thread without keeping a dead thread alive.
    // refQueue lets the interrupter see when the thread has been collected.
    WeakReference<Thread> refThread = new WeakReference<Thread>(currentThread, refQueue);

    ManagedConnection fillConn = null;

    try {
      long t1 = 0;
      long t2 = 0;
      t1 = System.currentTimeMillis();

      // While the factory call runs, this thread is registered so the interrupter can interrupt it
      // if creation takes longer than interruptTimeout.
      if ( startInterruptThread ) {
        // add the current thread reference to serverThreadMap
        serverThreadMap.put(refThread, new InterruptStatus(t1));
        logDebug("Current Thread reference is stored in Server Thread Map.", false);
        fillConn = _mcf.createManagedConnection(subject, cri);
        serverThreadMap.remove(refThread);
        logDebug("Current Thread reference is removed from Server Thread Map " + "as the Connection is created.",
                false);
      } else {
        fillConn = _mcf.createManagedConnection(subject, cri);
      }

      t2 = System.currentTimeMillis();
      int timeDiff = (int) (t2 - t1);
      setTime(timeDiff);
      _db.addPoolEntry(subject, cri, fillConn);
      setLastConnectionCreatedTime(t2);
      if ( isPoolReset() )
        setPoolReset(false);
      // remember the parameters, so connectivity can be checked at later stage.
      testSubject = subject;
      testCri = cri;

      _logger.log(206, 8, new String[] {WmConnectionLogger.getConnectionName(fillConn),
              WmConnectionLogger.getPartitionName(cri), _logger.getPoolName()});

      return fillConn;
    } catch (Throwable t) {
      if ( startInterruptThread ) {
        // remove the current thread reference from serverThreadMap
        serverThreadMap.remove(refThread);
        logDebug("Current Thread reference is removed from Server Thread Map.", false);
      }

      setLastErrorOccurred(System.currentTimeMillis());
      _logger.reportError(t, 119, new String[] {_logger.getPoolName()});

      // might be a resource leak if this fails, but we'll try anyway
      if ( fillConn != null ) {
        try {
          fillConn.destroy();
          fillConn = null;
        } catch (Throwable t1) {
        }
      }

      // The cast to RuntimeException assumes every failure that is not a ResourceException is
      // unchecked. An Error reaching this point would throw ClassCastException instead.
      if ( t instanceof ResourceException )
        throw (ResourceException) t;
      else
        throw (RuntimeException) t;
    }
  }

  /**
   * Helper method to destroy a connection and convert any throwables into their ResourceException counterpart
   * 
   * @param conn the connection that needs to be shot down, killed, destroyed
   * @exception ResourceException thrown if there is an error when issueing the destroy method on the connection
   */
  private void destroyConnection(ManagedConnection conn) throws ResourceException {
    logDebug(" Destroying connection. Present pool state : " + _state, true);

    Thread currentThread = Thread.currentThread();
    WeakReference<Thread> refThread = new WeakReference<Thread>(currentThread, refQueue);
    try {

      if ( startInterruptThread ) {
        // add the current thread reference to serverThreadMap
        long currentTime = System.currentTimeMillis();
        // putIfAbsent is used here, while createConnection uses put. Since every call builds a new
        // WeakReference key, both simply add a new entry.
        serverThreadMap.putIfAbsent(refThread, new InterruptStatus(currentTime));
        conn.destroy();
        serverThreadMap.remove(refThread);
        logDebug("Current Thread reference is removed from Server Thread Map "
                + "as the Connection is destroyed.", false);
      } else {
        conn.destroy();
      }

      _logger.log(207, 8,
              new String[] {WmConnectionLogger.getConnectionName(conn), _logger.getPoolName()});
    } catch (Throwable ex) {
      if ( startInterruptThread ) {
        // remove the current thread reference from serverThreadMap
        serverThreadMap.remove(refThread);
        logDebug("Current Thread reference is removed from Server Thread Map.", false);
      }

      // Any destroy failure is wrapped as error 117. The cause is linked only when it is an
      // Exception, not an Error.
      ResourceException rex = WmConnectionLogger.genResourceException(117,
              new String[] {WmConnectionLogger.getConnectionName(conn)});
      if ( ex instanceof Exception )
        rex.setLinkedException((Exception) ex);

      throw rex;
    }
  }

  /**
   * checks to see if we need to kick off a timeout thread or not.
   */
  private void checkTimeoutMgr() {
    // When _expireTime is 0, connections never expire, so no timeout thread is started.
    if ( _expireTime == 0 )
      return;

    /* if timeout mgr is already running, leave it alone */
    if ( _timeoutMgr != null && _timeoutMgr.isAlive() )
      return;
    initTimeoutMgr();
  }

  /**
   * initialize timeout mgr
   */
  private void initTimeoutMgr() {
    _timeoutMgr = new ConnectionTimeoutMgr();
    _timeoutMgr.setDaemon(true);
    _timeoutMgr.start();
  }

  private void initConnectionIntruppter() {

    interrupter = new ConnectionInterupptTimer(interrupterSleepTime);

    Thread interrupterThread = new Thread(interrupter);
    interrupterThread.setDaemon(true);
    logDebug("Starting the Interrupter Thread.", false);
    interrupterThread.start();
  }

  /**
   * timer thread that workes out connections that have exceeded their expired time
   */
  class ConnectionTimeoutMgr extends Thread {

    private int _interval = 0;

    private boolean _running = true;

    public ConnectionTimeoutMgr() {
      // we will sleep 20% longer than the expire time
      // to help catch errant clients
      setIntervalTime();
    }

    public void shutdown() {
      _running = false;
      // The notify is done while holding the manager's monitor, which the run loop waits on. This
      // wakes the thread so it sees _running false right away instead of after a full interval.
      synchronized (_timeoutMgr) {
        _timeoutMgr.notify();
      }
    }

    public void setIntervalTime() {
      // The sweep runs every expireTime plus 20 percent. For example, an expire time of 60000 ms
      // gives a 72000 ms interval.
      if ( _expireTime > 0 )
        _interval = _expireTime + _expireTime / 5;
    }

    @Override
    public void run() {
      if ( _expireTime == 0 )
        return;

      while (_running) {
        // sleep for a while
        synchronized (_timeoutMgr) {
          try {
            _timeoutMgr.wait(_interval);
          } catch (InterruptedException e) {
          }
        }

        // time to look for timeouts
        synchronized (_db) {
          long cutoffTime = System.currentTimeMillis() - _expireTime;
          // Only connections above _minConns are eligible, so expiry never shrinks the pool below
          // its minimum. For example, with 8 connections and min 5, at most 3 of the oldest idle
          // ones that are past the cutoff are removed.
          int extraConnCount = size() - _minConns;
          if ( extraConnCount > 0 ) {
            List expiredConnList = _db.getAvailableConnections(extraConnCount, cutoffTime);
            int expiredConnCount = expiredConnList.size();
            if ( expiredConnCount > 0 ) {
              for (int i = 0; i < expiredConnCount; i++) {
                ManagedConnection mc = (ManagedConnection) expiredConnList.get(i);
                try {
                  removeAvailableConnection(mc);
                } catch (Throwable t) {
                  _logger.reportError(t, 117,
                          new String[] {WmConnectionLogger.getConnectionName(mc)});
                }
              }
            }
          }
        }
        // if expireTime got reset to 0, then exit.
        if ( _expireTime == 0 )
          return;
      }
    }
  }

  // ------------------------------------------------------------------------
  // Query Statistics
  // ------------------------------------------------------------------------
  private float getMinimumTime() {
    return minTime / 1000f;
  }

  private float getMaximumTime() {
    return maxTime / 1000f;
  }

  /**
   * return an IData object with statistics on how this pool is doing
   * 
   * @return the pool statistics
   */

  @Override
  public IData getStats() {
    Object[][] stats =
            {{"Hits", Integer.toString(_hits)}, {"Misses", Integer.toString(_misses)},
                    {"BusyConnections", Integer.toString(getBusyConnections())},
                    {"AvailConnections", Integer.toString(getAvailConnections())},
                    {"NumberOfConnections", Integer.toString(size())}, {"ResetCount", Integer.toString(_resets)},
                    {"DeadConnections", Integer.toString(_deadConnections.size())}};
    return IDataFactory.create(stats);
  }

  /**
   * Helper method to log pool statistics
   * 
   * @return pool statistics in string format
   */
  private String getPoolStatsForLogging() {
    String stats = "";

    if ( _thresholdEnabled )
      // Print all stats when threshold is enabled
      stats =
              "BusyConnections = " + getBusyConnections() + ", " + "AvailConnections = " + getAvailConnections() + ", "
                      + "TotalNumberOfConnections = " + size() + ", " + "ThresholdEnabled = " + _thresholdEnabled + ", "
                      + "NumberOfWaitingRequests = " + _waitingRequest + ", " + "ThreshHoldWaitingLimit = "
                      + _thresholdWaiting;
    else
      // Print all stats when threshold is disabled
      stats =
              "BusyConnections = " + getBusyConnections() + ", " + "AvailConnections = " + getAvailConnections() + ", "
                      + "TotalNumberOfConnections = " + size() + ", " + "ThresholdEnabled = " + _thresholdEnabled + ", "
                      + "NumberOfWaitingRequests = " + _waitingRequest;

    return stats;

  }

  @Override
  public IData[] getInterruptedThreadStats() {

    ArrayList<IData> stats = new ArrayList<IData>();

    Iterator<Map.Entry<WeakReference<Thread>, InterruptStatus>> iterator = serverThreadMap.entrySet().iterator();
    while (iterator.hasNext()) {

      Map.Entry<WeakReference<Thread>, InterruptStatus> entry = iterator.next();
      InterruptStatus status = entry.getValue();
      Thread serverThread = entry.getKey().get();
      if ( status != null && serverThread != null ) {
        if ( status.isInterrupted() ) {

          IData stat = IDataFactory.create();
          IDataCursor cursor = stat.getCursor();

          IDataUtil.put(cursor, "Thread Name", serverThread.toString());
          IDataUtil.put(cursor, "Thread Id", serverThread.getId());
          IDataUtil.put(cursor, "Thread State", serverThread.getState().toString());
          IDataUtil.put(cursor, "Interrupted Count", status.getInterruptCount());
          Date dt = new Date(status.getLastInterruptedTime());
          IDataUtil.put(cursor, "Start Time", new Date(status.getStartTime()).toString());
          IDataUtil.put(cursor, "Last Interrupted Time", dt.toString());
          cursor.destroy();
          stats.add(stat);

        }
      }

    }

    return stats.toArray(new IData[0]);
  }

  /**
   * return the state of this pool.
   */
  @Override
  public int getState() {
    return _state;
  }

  /**
   * count of the number of times we hit in our pool. Nice to see that we use the pool.
   * 
   * @return the hits count
   */
  @Override
  public long getHits() {
    return _hits;
  }

  /**
   * count of the number of times a request found no available connection in the pool. If this count continues to
   * grow, you can probably increase the size of your pool.
   * 
   * @return the misses count
   */
  @Override
  public long getMisses() {
    return _misses;
  }

  /**
   * @return the count of how many connections (in the pool) are currently busy
   */
  @Override
  public int getBusyConnections() {
    // The busy count is derived as tracked minus available. Written-off connections in
    // _deadConnections are counted separately.
    return _db.getEntryCount() - _db.getAvailableCount();
  }

  /**
   * @return the number of connections in the pool that are currently available (high watermark for the pool - busy ==
   * avail)
   */
  @Override
  public int getAvailConnections() {
    return _db.getAvailableCount();
  }

  /**
   * @return total connections for this pool
   */
  @Override
  public int getTotalConnections() {
    return size();
  }

  private long getLastConnectionReturnedTime() {
    return lastConnectionReturnedTime;
  }

  private void setLastConnectionReturnedTime(long lastConnectionReturnedTime) {
    this.lastConnectionReturnedTime = lastConnectionReturnedTime;
  }

  private long getLastConnectionCreatedTime() {
    return lastConnectionCreatedTime;
  }

  private void setLastConnectionCreatedTime(long lastConnectionCreatedTime) {
    this.lastConnectionCreatedTime = lastConnectionCreatedTime;
  }

  /**
   * helper emethod to check the connectivity to the back-end.
   * 
   * @return true if connectivity to the back-end is possible else returns false
   */
  private boolean checkConnectivity() {
    ManagedConnection testConn = null;
    boolean ableToConnect = false;
    try {
      logDebug("Creating a connection for connectivity check.", true);
      // The test connection uses the parameters of the last successful create. It is destroyed in
      // the finally block whatever the result.
      testConn = _mcf.createManagedConnection(testSubject, testCri);
      ableToConnect = true;
      setLastPingTime(System.currentTimeMillis());
      if ( isPoolReset() )
        setPoolReset(false);
    } catch (Throwable e) {
      setLastErrorOccurred(System.currentTimeMillis());
    } finally {
      logDebug("Able to connect: " + ableToConnect, true);
      try {
        if ( testConn != null ) {
          logDebug("Destroying the connection after connectivity check.", true);
          testConn.destroy();
        }
        testConn = null;
      } catch (Throwable e) {
        testConn = null;
        // silently eat it
      }
    }
    return ableToConnect;
  }

  public boolean isPoolReset() {
    return isPoolReset;
  }
  public void setPoolReset(boolean isPoolReset) {
    this.isPoolReset = isPoolReset;
  }

  /**
   * get the connection state representing the health of the connection pool.
   * 
   * @return the integer representation of the state
   */
  @Override
  public int queryConnectionState() {
    switch (_state) {
      case POOL_STOPPING:
        logDebug("Pool is stopping.", true);
        return POOL_STOPPING;
      case POOL_DISABLED:
        logDebug("Pool is disabled.", true);
        return POOL_DISABLED;
      case POOL_STARTING:
        logDebug("Pool is starting.", true);
        return POOL_STARTING;
      case POOL_ENABLED:
        // check if the connection pool is in reset state i.e, incase of connection error state
        // of the caller is reset by the source to indicate that all connection objects
        // are dead and needs to be re-populated

        /**
         * cases for Ping: 1) if (now - last connection created within safe interval) return enabled.
         * 2) if (now - last connection retrieval within safe interval) return enabled 3) if (now - last ping within
         * safe interval) return enabled. 4) actually connect to source.
         */

        int pingInterval = getPingRetryInterval();

        if ( isPoolReset() ) {
          logDebug("Pool is reset. Checking for connectivity.", true);
          // resources are dead, check for connectivity if source is up, then set
          // state enabled else failed
          if ( checkConnectivity() ) {
            logDebug("Pool is enabled.", true);
            return POOL_ENABLED;
          } else {
            logDebug("Pool is enabled but has connection errors.", true);
            return POOL_ENABLED_CONNECTION_ERRORS;
          }
        }

        // Pool is not reset, checking for connection failures
        if ( System.currentTimeMillis() - getLastConnectionCreatedTime() <= pingInterval * 1000 ) {
          // last connection was created recently
          logDebug("Pool is enabled. last connection was created in " + pingInterval + " seconds. ", true);
          return POOL_ENABLED;
        }

        int pingSafeInterval = getPingSafeInterval();
        // A successful checkout within the safe interval (default 5 s) also counts as proof of
        // health.
        if ( System.currentTimeMillis() - getLastConnectionReturnedTime() <= pingSafeInterval * 1000 ) {
          // some other thread was successfully able to obtain a connection
          // recently
          logDebug("Pool is enabled. A thread successfully obtained a connection from pool in last "
                          + pingSafeInterval + " seconds. ", true);
          return POOL_ENABLED;
        }

        if ( System.currentTimeMillis() - getLastPingTime() <= pingInterval * 1000 ) {
          // the last ping was successful recently
          logDebug("Pool is enabled. Last ping was successful in " + pingInterval + " seconds. ", true);
          return POOL_ENABLED;
        }

        // now is the time to ping again
        logDebug("Time to ping again. ", true);
        // Only when none of the recent signals apply is a real connection opened. Return value 4
        // means running but the backend is unreachable.
        if ( checkConnectivity() ) {
          // if the ping succeeded we are good. else we are failed here.
          logDebug("Pool is enabled. Last ping was successful. ", true);
          return POOL_ENABLED;
        }

        logDebug("Ping failed. Pool is enabled but has connection errors.", true);
        return POOL_ENABLED_CONNECTION_ERRORS;

      default:
        break;
    }
    return -1;
  }

  private long getLastPingTime() {
    return lastPingTime;
  }

  private void setLastPingTime(long lastPingTime) {
    this.lastPingTime = lastPingTime;
  }

  @Override
  public long getLastErrorOccurred() {
    return lastErrorOccurred;
  }

  public void setLastErrorOccurred(long lastErrorOccurred) {
    this.lastErrorOccurred = lastErrorOccurred;
  }

  /**
   * helper to get ping interval property
   * 
   * @return the ping interval property
   */
  private int getPingRetryInterval() {
    String v = Config.getProperty("120", "watt.wmConnectionPool.pingRetryInterval");
    int pingInterval = 0;
    if ( v != null ) {
      try {
        // A value that cannot be parsed gives 0. Then only events in the current millisecond count
        // as recent, so nearly every query pings.
        pingInterval = (new Integer(v.trim())).intValue();
      } catch (Throwable t) {
        // 0 is used.
      }
    }
    return pingInterval;
  }

  /**
   * helper to get connection retrieval interval property
   * 
   * @return the connection retrieval interval property
   */
  private int getPingSafeInterval() {
    String v = Config.getProperty("5", "watt.wmConnectionPool.pingSafeInterval");
    int connectionRetrievalInterval = 0;
    if ( v != null ) {
      try {
        connectionRetrievalInterval = (new Integer(v.trim())).intValue();
      } catch (Throwable t) {
        // 0 is used.
      }
    }
    return connectionRetrievalInterval;
  }

  /**
   * thread to interrupt the connection create thread
   * 
   */

  class ConnectionInterupptTimer implements Runnable {

    private long timeout;

    private boolean running;

    public ConnectionInterupptTimer(long timeout) {
      this.timeout = timeout;
      running = true;
    }

    @Override
    public void run() {
      // A wait that is woken early by shutdown skips the sweep, because running is checked again
      // before interrupting.
      while (running) {
        synchronized (interrupter) {
          try {
            interrupter.wait(timeout);
          } catch (InterruptedException e) {
          }
        }
        if ( running )
          interruptThreads();
      }

    }

    // checkes for all the stored threads whether the creation they
    // started earlier exceeds the given time out, if so interrupt that thread
    void interruptThreads() {
      Set<WeakReference<Thread>> keySet = serverThreadMap.keySet();
      Iterator iterator = keySet.iterator();
      long currentTime = System.currentTimeMillis();
      while (iterator.hasNext()) {
        WeakReference<Thread> serverThreadRef = (WeakReference<Thread>) iterator.next();
        // get the weak reference to the thread
        Thread serverThread = serverThreadRef.get();

        // check the current time and time when thread started its connection creation
        InterruptStatus status = serverThreadMap.get(serverThreadRef);
        if ( serverThread != null && status != null ) {

          // Threads still inside create or destroy after interruptTimeout are interrupted again on
          // every sweep until they leave the map. Each interrupt is counted in the status.
          if ( currentTime - status.getStartTime() > interruptTimeout ) {
            // interrupt
            try {
              logDebug("Interrupting the Thread [Th : " + serverThreadRef.hashCode() + "]"
                      + "as the time for Connection Creation execeeded the configured time out"
                      + "(currentTime - startTime of connection creation > TimeOut) : " + currentTime + " - "
                      + status.getStartTime() + " > " + interruptTimeout, false);
              serverThread.interrupt();

              // increment the count and last time interrupted
              status.interruptCount++;
              status.lastInterruptedTime = System.currentTimeMillis();
              status.interrupted = true;

            } catch (Exception e) {
              // ignore exception
            }
          }
        }
        // Entries are dropped only after the collector has cleared and enqueued the thread
        // reference. Live threads are removed by createConnection and destroyConnection
        // themselves.
        if ( serverThread == null && serverThreadRef.isEnqueued() ) {
          // the thread was garbage collected, remove its reference
          logDebug("Removing the Thread reference [Th : " + serverThreadRef.hashCode()
                  + "] from Server Thread Map.", false);
          iterator.remove();
        }

      }
    }

    public void setTimeout(long timeout) {
      this.timeout = timeout;
    }

    public void shutdown() {
      running = false;
      synchronized (interrupter) {
        try {
          interrupter.notify();
        } catch (Exception ex) {
        }
      }
    }

  }

  /**
   * This is a per-thread record of when create or destroy started and how often the thread was
   * interrupted. The interrupter thread writes its fields, and getInterruptedThreadStats reads
   * them.
   */
  class InterruptStatus {

    int interruptCount;

    long lastInterruptedTime;

    boolean interrupted;

    long startTime;

    public InterruptStatus(long startTime) {
      this.startTime = startTime;
    }

    public int getInterruptCount() {
      return interruptCount;
    }

    public long getLastInterruptedTime() {
      return lastInterruptedTime;
    }

    public boolean isInterrupted() {
      return interrupted;
    }

    public long getStartTime() {
      return startTime;
    }

  }

}
