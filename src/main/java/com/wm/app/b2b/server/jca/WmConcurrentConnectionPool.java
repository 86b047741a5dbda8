/*
 * Keeps a bounded pool of JCA ManagedConnections made by one ManagedConnectionFactory and hands
 * them to callers, who block until one is free. getConnection loops over getAvailConnection. That
 * method, under the _db monitor, either matches an idle entry or reserves slots in
 * newConnectionCount, and then builds the reserved connections outside the monitor through
 * createConnections. releaseConnection makes a connection idle again and wakes one waiter through
 * the lock and condition pair. Connections dropped by resetPool or invalidateConnection wait on a
 * dead list until they are released. Optional daemon threads expire idle connections down to the
 * minimum and interrupt threads stuck creating or destroying one.
 */
package com.wm.app.b2b.server.jca;

import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.lifecycle.LifecycleListener;
import com.wm.util.lifecycle.LifecycleManager;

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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

/**
 * Instances are shared by every thread using the pool: bookkeeping on the entry store is
 * serialized on the _db monitor, while waiting for a free connection uses the separate lock and
 * condition below.
 */
public class WmConcurrentConnectionPool implements ConnectionPool {
    // configuration
    private int _maxConns = 1; // max number of actual connections
    private int _minConns = 0; // min number of connections kept in the pool
    private int _selectionSize = 0; // number of Managed connections to give matchManagedConnection()
    private int _incrementSize = 1; // number of connections to add to pool when increasing
    private int _expireTime = 0; // time in ms before connection expires
    private int _blockTimeout = 0; // time in ms for thread to block
    private boolean _pooleable;
    /**
     * Guards only the wait and signal handshake between getConnection and the code that returns or
     * creates connections; the counts themselves are protected by synchronizing on _db.
     */
    private final Lock lock = new ReentrantLock();
    private final Condition isAvaiable = lock.newCondition();

    // internal
    private ConnectionPoolEntryDB _db;
    private final WmConnectionLogger _logger;

    /**
     * Holds connections taken out of the entry store while still lent out; releaseConnection
     * destroys them instead of pooling them, and a stopping pool only turns disabled once this
     * list is empty.
     */
    private Vector _deadConnections=new Vector();
    /**
     * Set in init only when the wait-time property parses as a long; while false,
     * createConnections and destroyConnection never touch serverThreadMap.
     */
    private boolean startInterruptThread = false;
    /**
     * Milliseconds the interrupter thread sleeps between scans; the property defaults to 2000.
     */
    private long interrupterSleepTime;
    /**
     * Keys are WeakReference objects built once per createConnections or destroyConnection call;
     * WeakReference compares by identity, so each remove must pass the same reference object that
     * was put.
     */
    private ConcurrentHashMap<WeakReference<Thread>, InterruptStatus> serverThreadMap = new ConcurrentHashMap<WeakReference<Thread>, InterruptStatus>();//Reference of threads mapped to status
    private long interruptTimeout; // Time that needs to be allotted for a thread to establish a conn before interruption happens.
    /**
     * Every weak reference is registered with this queue, so interruptThreads can use isEnqueued
     * to tell when a collected thread's entry can be dropped.
     */
    private ReferenceQueue<Thread> refQueue = new ReferenceQueue<Thread>();
    private ConnectionTimeoutMgr _timeoutMgr = null; //used for expiration mechanism

    private ConnectionInterupptTimer interrupter = null; //used for interrupting the thread blocked to create connection.
    private ManagedConnectionFactory _mcf; // used to access getManagedConnection(), matchManagedConnection()

    private int _state; // current pool state 
                        // 0 - pool is starting
                        // 1 - pool is enabled
                        // 2 - pool is stopping
                        // 3 - pool is disabled
                        // 4 - reported by queryConnectionState() on connection errors

    // Variables introduced for Checking Connectivity(ping())
    private long lastConnectionReturnedTime = 0;
    private long lastConnectionCreatedTime = 0;
    private long lastPingTime = 0;
    /**
     * Raised by resetPool and cleared by the next successful creation or connectivity check; while
     * it is raised, queryConnectionState pings on every enabled query.
     */
    private boolean isPoolReset = false;
    private long lastErrorOccurred = 0;
    /**
     * Subject and request info of the latest successful createConnections call, reused by
     * checkConnectivity; prefilling in init does not set them, so they are null until that method
     * first succeeds.
     */
    private Subject testSubject = null;
    private ConnectionRequestInfo testCri = null;

    //state info
    AtomicInteger _hits = new AtomicInteger(0); // number of connections met fullfilled
    AtomicInteger _misses = new AtomicInteger(0); // number of times connections could not be fullfilled
    int _resets; // number of times the pool was reset
    /**
     * Number of getConnection calls currently inside that method; it is added to the busy count
     * for the threshold check.
     */
    AtomicInteger _waitingRequest=new AtomicInteger(0);
    /**
     * Upper bound on waiting requests plus busy connections, computed once in init.
     */
    int _thresholdWaiting = 0;
    boolean _thresholdEnabled = false;
    /**
     * Fastest and slowest connection creation in milliseconds as tracked by setTime; both being
     * zero means no sample has been taken.
     */
    private int minTime = 0;
    private int maxTime = 0;
    private Object timeLock = new Object();

    /**
     * Connections reserved but not yet added to _db; it is read and written only while holding the
     * _db monitor, and adding it to the entry count stops concurrent callers from reserving past
     * _maxConns.
     */
    private int newConnectionCount = 0;

    /**
     * Create a Connection Pool with the supplied parameters. When the
     * pool is created, there will be minConns ManagedConnections created
     * and added to the pool.
     *
     * @param props the pool settings
     * @param mcf the ManagedConnectionFactory used to create ManagedConnections
     * @param cri the request info used for the initial connections
     * @param subject the subject used for the initial connections
     * @param logger the logger of this pool
     * @exception ResourceException:  Exception if parameters are bad, or
     *			problem creating minConn ManagedConnections.
     */
    public WmConcurrentConnectionPool(ConnectionManagerProperties props, ManagedConnectionFactory mcf,
                                      ConnectionRequestInfo cri, Subject subject, WmConnectionLogger logger)
      throws ResourceException {

        // The logger is assigned before init because init and every logDebug call read it.
        _logger = logger;
        init(props.getInitialPoolSize(), props.getMaximumPoolSize(), props.getMaxSelectionSize(), 
                props.getExpireTimeout(), props.getBlockingTimeout(), props.isPoolable(), 
                props.getPoolIncrementSize(), mcf, cri, subject);
    }

    /**
     * Writes only when the logger's pool debug flag is on; with isPoolInfo true it also appends
     * the busy, available and total counts, which query the entry store on every call.
     */
    private void logDebug(String debugMsg, boolean isPoolInfo) {
        if (_logger.getConnectionPoolDebug()) {
            if (isPoolInfo) {
                WmConnectionLogger.log(debugMsg + " Pool Name : " + _logger.getPoolName() + ". Pool Stats : " + getPoolStatsForLogging() + 
                                       " [Th : " + Thread.currentThread().hashCode() + "]");
            }else{
                WmConnectionLogger.log(debugMsg + " Pool Name : " + _logger.getPoolName() + ". [Th : " + Thread.currentThread().hashCode() + "]");
            }
        }
    }

    /**
     * Initialize the pool and prestart minConn connections
     */
    private void init(int minconn, int maxconn, int selectionsize, int expiretime,
                      int blockTimeout, boolean pooleable, int incrementSize,
                      ManagedConnectionFactory mcf, ConnectionRequestInfo cri, Subject subject)
      throws ResourceException {

        // The state stays starting until prefill and the background threads are set up; an
        // exception thrown below leaves it there for good.
        _state = POOL_STARTING;
        _db = new ConnectionPoolEntryDB(_logger.getPoolName());

        logDebug(" Initializing Connection Pool.", false);
        // For an unpooled factory both limits keep their field defaults of 1 and 0, because the
        // setters only ever raise a value.
        if (pooleable) {
            // this implementation has a limit of 1 connection if pool is disabled.
            setMaxConnections(maxconn);
            setMinConnections(minconn);
        }

        _expireTime = expiretime;
        _selectionSize = selectionsize;
        _blockTimeout = blockTimeout;
        
        // A block timeout of 0 becomes 1 ms and -1 becomes 0, which waitTillSignaled reads as
        // waiting without limit; a value such as 30000 is kept unchanged.
        if (_blockTimeout == 0) {
            _blockTimeout = 1;
        } else if (_blockTimeout == -1) {
            // disabled block mechanism
            _blockTimeout = 0;
        }

        // Expiry uses the same mapping: 0 becomes 1 ms and -1 becomes 0, which checkTimeoutMgr and
        // ConnectionTimeoutMgr.run read as expiry off.
        if (_expireTime == 0) {
            _expireTime = 1;
        } else if (_expireTime == -1) {
            // disabled expiration mechanism
            _expireTime = 0;
        }

        _mcf = mcf;
        _incrementSize = incrementSize;
        _pooleable = pooleable;
        _hits.set(0);
        _misses.set(0);
        _waitingRequest.set(0);
        int twr=0;

        // The threshold percentage comes from server config with default "0"; a negative or
        // non-numeric value counts as 0, and a percentage of 0 turns the threshold check off.
        String s=Config.getProperty("0",
          "watt.server.jca.connectionPool.thresholdWaitingRequest");

        try{
            twr=Integer.parseInt(s);

            if(twr<0){
                twr=0;
            }
        }catch(Exception e){
            twr=0;
        }

        if(twr>0){
            _thresholdEnabled=true;
        }else{
            _thresholdEnabled=false;
        }

        // Example: _maxConns 20 and a percentage of 50 give 10 + (int)(20 * 1.5) = 40, so
        // getConnection refuses a request once waiting requests plus busy connections exceed 40.
        _thresholdWaiting=10+(int)(_maxConns*(1.0f+(float)twr/100));
        // Validation runs after the -1 and 0 mapping, so only other negative timeouts fail here; a
        // maximum of 0 with a positive minimum passes, because the min/max comparison is skipped
        // when _maxConns is 0.
        validateProps();

        // The minimum connections are created one after another with the initial subject and cri.
        // If one creation fails, the connections created before it are destroyed again, the
        // exception leaves the constructor and the pool is never enabled.
        if ((_minConns > 0) && _pooleable) {
            boolean prefilled = false;
            try {
            for (int i = 0; i < _minConns; i++) {
                long t1 = 0;
                long t2 = 0;
                t1 = System.currentTimeMillis();
                // Each prefilled creation is timed and fed into the min/max statistics; for
                // example, a first call taking 40 ms sets both to 40.
                ManagedConnection mc = _mcf.createManagedConnection(subject, cri);
                t2 = System.currentTimeMillis();
                int timeDiff = (int)(t2 - t1);
                setLastConnectionCreatedTime(t2);
                setTime(timeDiff);
                _db.addPoolEntry(subject, cri, mc);
            }
            prefilled = true;
            } finally {
                if (!prefilled)
                    removeAllAvailableConnections();
            }
        }


        // The expiry thread starts here only when connections were prefilled; otherwise
        // checkTimeoutMgr starts it at the first handout. With expiry off, its run method returns
        // at once.
        if ((_minConns > 0) && _pooleable) {
            initTimeoutMgr();
        }

        _logger.log(200, 3, new String[]{_logger.getPoolName()});
        _state = POOL_ENABLED;

        // The interrupter sleep time defaults to 2000 ms, and an unparsable value falls back to
        // the same 2000.
        String sleepTime = 
          Config.getProperty("2000", "watt.server.jca.connectionPool.threadInterrupter.sleepTime");
        try {
            interrupterSleepTime = Long.parseLong(sleepTime);
        } catch (NumberFormatException ne) {
            interrupterSleepTime = 2000;
        }

        // The interrupter runs only when this property is present, non-empty and a valid long;
        // interruptTimeout is then the number of milliseconds a thread may spend creating or
        // destroying a connection before it is interrupted.
        String waitTime = Config.getProperty("watt.server.jca.connectionPool.threadInterrupt.waitTime");
        if(waitTime != null && !waitTime.isEmpty()) {
            try {
                startInterruptThread=true;
                interruptTimeout = Long.parseLong(waitTime);
                initConnectionIntruppter();
            }catch(NumberFormatException ne) {
                startInterruptThread=false;
            }
        }
        logDebug(" Initialized Connection Pool ", true);
    }

    /**
     * Checks validity of properties
     */
    private void validateProps() throws ResourceException {
        // Each failed check throws a ResourceException built from a numbered message and the pool
        // name, so the order of the checks decides which message a bad combination reports.
        if (_maxConns < 0 || _minConns < 0 || _incrementSize < 0) {
            throw WmConnectionLogger.genResourceException(113, new String[]{_logger.getPoolName()});
        }
        if (_expireTime < 0 || _blockTimeout < 0) {
            throw WmConnectionLogger.genResourceException(114, new String[]{_logger.getPoolName()});
        }
        if (_minConns > _maxConns && _maxConns != 0) {
            throw WmConnectionLogger.genResourceException(115, new String[]{_logger.getPoolName()});
        }
        if (_mcf == null) {
            throw WmConnectionLogger.genResourceException(116, new String[]{_logger.getPoolName()});
        }
    }

    /**
     * Get the max connection setting.
     */
    public int getMaxConnections() {
        return _maxConns;
    }

    /**
     * Set the max connection setting. Only increases are applied.
     */
    public void setMaxConnections(int m) {
        if (m > _maxConns) _maxConns = m;
    }

    /**
     * Set the min connection setting. Only increases are applied.
     */
    public void setMinConnections(int m) {
        if (m > _minConns) _minConns = m;
    }

    /**
     * Get the min connections setting
     */
    public int getMinConnections() {
        return _minConns;
    }

    /**
     * Get the expire time setting
     */
    public int getExpireTime() {
        return _expireTime;
    }

    /**
     * Get the block timeout setting
     */
    public int getBlockTimout() {
        return _blockTimeout;
    }

    /**
     * return the pool size (number of connections)
     */
    public int size() {
        // Counts every entry in the store, busy and idle, but not slots reserved in
        // newConnectionCount or connections on the dead list.
        return _db.getEntryCount();
    }

    /**
     * Records the fastest and slowest creation times under timeLock. While both are zero, the next
     * sample sets both; for example, samples 40, 25 and 90 leave a minimum of 25 and a maximum of
     * 90. A sample that lowers the minimum is not also checked against the maximum.
     */
    public void setTime(int timeDiff) {
        synchronized (timeLock) {
            if ((minTime == 0) && (maxTime == 0)) {
                minTime = timeDiff;
                maxTime = timeDiff;
            } else if (timeDiff < minTime) {
                minTime = timeDiff;
            } else if (timeDiff > maxTime) {
                maxTime = timeDiff;
            }
        }
    }

    /**
     * Builds caller details for the debug log only when debugging is on and this pool is the one
     * chosen for debugging; otherwise it returns an empty string. The top of the invoke call stack
     * is taken as the caller and the element below it as the parent, and any failure while reading
     * the stack is swallowed, leaving the empty placeholders.
     */
    private String getServiceName() {
        if (_logger.getConnectionPoolDebug() && 
             _logger.getPoolName().equals(_logger.getDebugConnectionPoolName())) {
            Object serviceName = "";
            Object parentServiceName = "";
            try {
                // Get the callstack of the service
                InvokeState is = InvokeState.getCurrentState();
                Stack callStack = is.getCallStack();
                if (callStack.size() > 0) {
                    serviceName = callStack.peek();
                    int index = callStack.indexOf(serviceName);
                    if (index > 0) {
                        parentServiceName = callStack.elementAt(index - 1);
                    }
                }
            } catch (Throwable e) {
            }
            return "Calling Service : " + serviceName + " [Parent Service : " + parentServiceName + "]";
        }
        return "";
    }
    
    /**
     * when the pool has room, a managed connection is returned
     * Blocking operation.
     */
    @Override
    public ManagedConnection getConnection(Subject subject, ConnectionRequestInfo cri)
      throws ResourceException {

        String serviceName = getServiceName();
        logDebug(" Request from : " + serviceName +  " for getting connection from Pool. ", true);
        try{
            // The counter rises before the threshold check, so the current request counts itself;
            // the finally block undoes it on every exit, including the threshold exception.
            _waitingRequest.getAndIncrement();

            // The threshold applies only to pooled connections with a positive configured
            // percentage; a rejection counts as a miss and throws without waiting.
            if((_pooleable) && (_thresholdEnabled) && 
               (_waitingRequest.get()+getBusyConnections() > _thresholdWaiting)) {
                _misses.getAndIncrement();
                logDebug( " Number of waiting requests (" + _waitingRequest + ") exceeded threshold waiting limit (" + _thresholdWaiting + ")." , true);
                throw WmConnectionLogger.genResourceException(120,
                  new String[]{String.valueOf(_waitingRequest), _logger.getPoolName()});
            }
            logDebug( " Number of waiting requests (" + _waitingRequest + ") are less than threshold waiting limit (" + _thresholdWaiting + ").", false);
            ManagedConnection conn = null;
            long requestTime = System.currentTimeMillis();
            // Each pass repeats the non-blocking lookup. A null result means the pool is full, so
            // the thread waits for a release or creation signal and then tries again.
            while ((conn = getAvailConnection(subject, cri)) == null) {
                _misses.getAndIncrement();

                _logger.log(203, 8, new String[]{WmConnectionLogger.getPartitionName(cri),
                  _logger.getPoolName()});

                long executionTime = System.currentTimeMillis();
                // With a block timeout set, each wait uses only what is left since the request
                // arrived; for example, a 5000 ms timeout with a miss at 1200 ms waits at most
                // 3800 ms. A value of 0, meaning unlimited after the mapping in init, waits
                // without limit.
                long _realBlockTimeout = (long)_blockTimeout;
                if (_blockTimeout != 0) {
                    if ((executionTime - requestTime) >= _blockTimeout) {
                        logDebug("Block Timeout Elapsed ", false);
                        throw WmConnectionLogger.genResourceException(107, new String[]{_logger.getPoolName()});
                    }
                    _realBlockTimeout = (long) _blockTimeout - (executionTime - requestTime);
                }
                waitTillSignaled(_realBlockTimeout);
            }
            
            _logger.log(204, 8, new String[]{WmConnectionLogger.getConnectionName(conn),
                                             WmConnectionLogger.getPartitionName(cri), 
                                             _logger.getPoolName()});
            _hits.getAndIncrement();

            // A lifecycle listener is registered for each handed-out connection; releaseConnection
            // unregisters it unless the caller turns lifecycle handling off.
            LifecycleListener listener = new JCALifecycleListener(this, conn);
            LifecycleManager.registerLifecycleListener(listener);

            logDebug( " Minimum Time to create connection : " + getMinimumTime() + ", Maximum Time to create connection : " + getMaximumTime() + ".", false);
            // Recording the handout time lets queryConnectionState skip pinging during the next
            // ping safe interval.
            setLastConnectionReturnedTime(System.currentTimeMillis());
            return conn;
        }finally{
            // The guard keeps the counter from going below zero.
            if(_waitingRequest.get() > 0)
                _waitingRequest.getAndDecrement();
        }
    }

    /**
     * Internal method to check for available connections, and return one if available.
     * No Blocking operation. This method will create min or less number of connections.
     * Also it will destroy the mc if its present and total connection is equal to 
     * Max config.
     */
    private ManagedConnection getAvailConnection(Subject subject, ConnectionRequestInfo cri)
      throws ResourceException {

      logDebug( " Request for getting available connection. Present pool state : " + _state , true);
      ManagedConnection mc = null;

        // are we disabled?
        if (_state != POOL_ENABLED) {
            throw WmConnectionLogger.genResourceException(118, new String[]{_logger.getPoolName()});
        }

        // check if we are pooled
        if (!_pooleable) {
            mc = _mcf.createManagedConnection(subject, cri);
            if (mc != null) {
                checkTimeoutMgr();
            }
            return mc;
        }
        // These values are settled under the _db monitor and acted on after it is released, so
        // slow creation or destruction does not block other callers.
        int threadConnectionCount = 0;
        boolean currentThreadIncrements = false;
        ManagedConnection killableEntry = null;

        synchronized (_db) {
            logDebug("Db get Entry Count :  " + _db.getEntryCount(), false);
            List candidates = _db.getAvailableConnections(subject, cri);

            // first, try and reuse
            int listSize = candidates.size();
            // When more idle candidates match than the selection size, only the first
            // _selectionSize go to the factory, and a selection size of 0 passes them all; for
            // example, 12 candidates with a selection size of 5 pass 5.
            if (listSize > 0) {
                if ((listSize > _selectionSize) && (_selectionSize > 0)) {
                    // set the matched managed connections list to a subset
                    candidates = candidates.subList(0, _selectionSize);
                }

                // find a matching mc 
                mc = _mcf.matchManagedConnections(new HashSet(candidates), subject, cri);
            }


            // The matched connection is marked busy inside the same monitor, so no other thread
            // can be handed it.
            if (mc != null) {
                _db.markBusy(mc);
                logDebug("Got a Connection from a list of Available Connections", true);
            }
            //In Booting we may not create Min number of Connections;
            if(_db.getEntryCount() + newConnectionCount < _minConns) {
                threadConnectionCount = _minConns - (_db.getEntryCount() + newConnectionCount);
            }
            // When nothing matched and the store is at its maximum, one idle entry is taken out so
            // that a connection for this request can replace it, and it is destroyed after the
            // monitor is released. For example, with a maximum of 4 and four idle entries made for
            // another subject, one is removed, the count drops to 3 and one slot is reserved here.
            if (mc == null) {
                // no match
                if (_db.getEntryCount() == _maxConns) {
                    // are we maxed out?, destroy a mc if possible
                    List killable = _db.getAvailableConnections(1, 0);
                    if (killable.size() > 0) {
                        ManagedConnection killMe = (ManagedConnection)killable.get(0);
                        _db.removePoolEntry(killMe);
                        //mark this connection for destroy
                        killableEntry = killMe;
                    }
                }

                // Reservations count toward the maximum here too, so when other threads are
                // already creating the remaining slots, this caller returns null and waits for
                // them.
                if ((_db.getEntryCount() + newConnectionCount) >= _maxConns) {
                    logDebug("No mc and Max pool size reached.Setting semReset", true);
                    return null;
                } else {
                    logDebug(" No mc ", false);
                    // The reservation grows by the increment size but never past the room left.
                    // For example, with a maximum of 10, 2 entries, none reserved, a minimum of 5
                    // and an increment of 3, the top-up is 3 and the increment adds min(8, 3) = 3,
                    // so 6 are reserved and the last one created goes to this caller.
                    if ((_db.getEntryCount() + newConnectionCount+ threadConnectionCount) < _maxConns) {

                        // room to create some connections
                        int roomforConnections = _maxConns - (_db.getEntryCount() + newConnectionCount);
                        threadConnectionCount += 
                            roomforConnections < _incrementSize ? roomforConnections : _incrementSize;
                        currentThreadIncrements = true;
                        logDebug("Thread Count incrementing ", false);
                    }
                }
            }
            // The reservation is published before the monitor is left; createConnections gives
            // back one slot per added connection and releases whatever is left if it fails.
            newConnectionCount += threadConnectionCount;
            logDebug(" New Connection Count : " + newConnectionCount + " ThreadConnection Count :" + threadConnectionCount, true);
        }

        //If Killable Entry is marked for destroy
        if ((killableEntry != null)) {
            destroyConnection(killableEntry);
        }
        // create connections if needed
        if (mc == null && threadConnectionCount > 0) {
            mc =
                    createConnections(subject, cri, threadConnectionCount, true, currentThreadIncrements);
        } else {
            createConnections(subject, cri, threadConnectionCount, false, currentThreadIncrements);
        }

        // Any connection handed out makes sure the expiry thread is running; synchronizing on the
        // pool stops two callers on this path from each starting one.
        synchronized (this) {
            if (mc != null) {
                checkTimeoutMgr();
            }
        }
        return mc;
    }


    /**
     * Creates count connections and adds them to the pool; the last one is
     * returned marked busy when allocConnection is set.
     */
    private ManagedConnection createConnections(Subject subject, ConnectionRequestInfo cri, 
      int count, boolean allocConnection, boolean currentThreadIncrements) throws ResourceException {
      logDebug( " Request for creating connection. Present pool state : " + _state , true);
      // A weak reference to the current thread serves as the map key, so an entry never keeps a
      // finished thread alive; this same reference object is used for the put and for every
      // remove.
      Thread currentThread=Thread.currentThread();
      WeakReference<Thread> refThread = new WeakReference<Thread>(currentThread, refQueue);
      ManagedConnection fillConn = null;
      int i = 0;
      while (i < count) {
          try {
              fillConn = null;
              long t1 = 0;
              long t2 = 0;
              boolean signal=false;
              t1 = System.currentTimeMillis();

              // While the factory is creating, the thread is listed with its start time, so the
              // interrupter can interrupt it after interruptTimeout ms; anything the factory
              // throws goes to the catch block, which removes the listing.
              if(startInterruptThread) {
                  serverThreadMap.put(refThread, new InterruptStatus(t1));
                  logDebug("Current Thread reference is stored in Server Thread Map." , false);
                  fillConn = _mcf.createManagedConnection(subject, cri);
                  serverThreadMap.remove(refThread);
                  logDebug("Current Thread reference is removed from Server Thread Map as the Connection is created.", false);
              }else{
                  fillConn = _mcf.createManagedConnection(subject, cri);
              }
              t2 = System.currentTimeMillis();
              int timeDiff = (int)(t2 - t1);
              setTime(timeDiff);

              // Adding the entry and giving back one reserved slot happen under one monitor, so
              // entry count plus reservations stays the same for this connection.
              synchronized (_db) {
                  _db.addPoolEntry(subject, cri, fillConn);
                  newConnectionCount--;
                  // Only the last of the count connections is kept busy for the caller, and only
                  // when allocConnection is set; each of the others wakes one waiting thread after
                  // the monitor is released.
                  if ((i == (count - 1)) && allocConnection) {
                      _db.markBusy(fillConn);
                  } else {
                      // signal waiters
                      signal=true;
                  }
                  setLastConnectionCreatedTime(t2);
              }

              if (signal) {
                  signal();
              }

              // If Pool is reset then clear the flag.
              if (isPoolReset()) {
                  setPoolReset(false);
              }

              // Stored for checkConnectivity, which builds its test connection with the last
              // subject and request info that worked.
              testSubject = subject;
              testCri = cri;

              _logger.log(206, 8, new String[]{WmConnectionLogger.getConnectionName(fillConn),
                                               WmConnectionLogger.getPartitionName(cri),
                                               _logger.getPoolName()});
              i++;
          } catch (Throwable t) {
              if (startInterruptThread) {
                  serverThreadMap.remove(refThread);
                  logDebug("Current Thread reference is removed from Server Thread Map.", false);
              }
              setLastErrorOccurred(System.currentTimeMillis());
              synchronized (_db) {
                  // release the reserved slots that were not filled
                  newConnectionCount -= count - i;
              }
              // A waiter is woken so that it can retry and possibly reserve the slots just
              // released.
              signal();
              _logger.reportError(t, 119, new String[]{ _logger.getPoolName()});
              if (fillConn != null) {
                  try {
                      // destroy the connection that failed to be added
                      fillConn.destroy();
                      fillConn = null;
                  } catch (Throwable e) {}
              }
              if (t instanceof ResourceException) {
                  throw (ResourceException)t;
              }
              throw (RuntimeException)t;
          }
          
      }
      return fillConn;
    }


    /**
     * Release the connection back to the pool.
     */
    @Override
    public void releaseConnection(ManagedConnection conn, boolean close) 
      throws ResourceException {
        // Delegates with lifecycle handling turned on, so the listener registered by getConnection
        // is removed.
        releaseConnection(conn, close, true);
    }

    @Override
    public void releaseConnection(ManagedConnection conn, boolean close, boolean handleLifecycle)
    throws ResourceException {
      if(conn != null) {
          logDebug( " Releasing Connection (" + conn.hashCode() + ") to the Pool. " , true);
      } else {
          logDebug( " Releasing Null Connection to the Pool. " , true);
      }

      // Unregisters through a new listener built from the same pool and connection as the one
      // registered in getConnection.
      if(handleLifecycle) {
          LifecycleListener listener = new JCALifecycleListener(this, conn);
          LifecycleManager.unregisterLifecycleListener(listener);
      }
      boolean destroyConn=false;

      // There are three paths: an unpooled connection is destroyed; a connection on the dead list
      // is taken off it and destroyed without touching the store; any other connection goes back
      // to the store.
      if (!_pooleable) {
          destroyConnection(conn);
      }else if (_deadConnections.contains(conn)) {
          _deadConnections.remove(conn);
          destroyConnection(conn);
      } else {
          synchronized (_db) {
              // put connection back
              _db.markAvailable(conn);

              // if we aren't closing, put back in pool
              if (!close && _state == POOL_ENABLED ) {
                  // cleanup runs only on a connection that goes back to the pool, before a waiter
                  // is woken to take it.
                  conn.cleanup();
                  _logger.log(205, 8, new String[]{WmConnectionLogger.getConnectionName(conn), 
                      _logger.getPoolName()});
                  signal();
              } else {// destroy this connection
                  // When closing, or when the pool is no longer enabled, the entry is removed; the
                  // destroy itself runs after the monitor is released because it may be slow.
                  destroyConn=true;
                  removeConnectionFromPool(conn);
                  signal();
              }

          }
          if(destroyConn){
              destroyConnection(conn);
          }
          }
      // This is the last step of a non-forced close: once the store and the dead list are both
      // empty, a stopping pool becomes disabled.
      if (_state == POOL_STOPPING && _db.getEntryCount() == 0 && _deadConnections.size()==0) {
          _state = POOL_DISABLED;
      }
      logDebug( " Pool state = " + _state + " after releasing connection to the pool. " , true);
    }

    /**
     * Obliterate all available connections
     * connections in use will be destroyed when they are returned
     */
    @Override
    public void resetPool(ManagedConnection requestor) {
      logDebug( " Resetting pool. " , true );
      // A non-null requestor that this pool does not hold is only logged and the reset is skipped;
      // a null requestor, or one the pool owns, triggers the reset.
      if (!(_db.contains(requestor))&& requestor!=null) {
        _logger.log(208, 8, new String[] {WmConnectionLogger.getConnectionName(requestor)});
      }else{
          synchronized (_db) {
              // Idle connections are destroyed now; lent-out ones move to the dead list, where
              // releaseConnection destroys them as their users return them, and the store is
              // emptied.
              removeAllAvailableConnections();
              int whatsLeft = _db.getEntryCount();
              if(whatsLeft > 0) { 
                  _deadConnections.addAll(_db.getAllConnections());
                  _db.reset();
              }
              // The reset flag makes queryConnectionState ping until a creation or a ping
              // succeeds.
              setPoolReset(true);
              setLastErrorOccurred(System.currentTimeMillis());
              _resets++;
              _logger.log(202, 5, new String[]{_logger.getPoolName()});
          }
        }
    }


    /**
     * When this a bad ManagedConnection, the folder should invalidate it.
     *
     * It is the responsibility of releaseConnection() to destroy the connection
     */
    @Override
    public void invalidateConnection(ManagedConnection connection) {
      if(connection!=null){
          logDebug( " Invalidating connection : " + connection.hashCode() , true);
      }
      // Only connections this pool holds are invalidated. The forced removal drops the entry even
      // while it is busy, and if the removal fails it is logged while the connection is still put
      // on the dead list.
      if (_db.contains(connection)) {
          //take it out the pool
          try {
              _db.removePoolEntryForced(connection);
          } catch (Throwable e) {
              _logger.reportError(e, 101, new String[]{WmConnectionLogger.getConnectionName(connection)});
          }

          //add it to the dead list
          _deadConnections.add(connection);
          _logger.log(209, 8, new String[] {WmConnectionLogger.getConnectionName(connection)});
      }
    }


    /**
     * Close the pool, closing all connections from the pool
     */
    @Override
    public void close(boolean force) throws ResourceException {
      logDebug( " Closing the pool. Present State : " + _state , true);
        // Only an enabled pool can be closed; a call while stopping or disabled returns at once.
        if (_state != POOL_ENABLED) { // already shutdown
            return;
        }
        // The state change, stopping the background threads and clearing the interrupt map all
        // happen under _db, so the expiry thread cannot be in its removal step at the same time.
        synchronized (_db) {
            _state = POOL_STOPPING; // shutting down
            if (_timeoutMgr != null) {
                _timeoutMgr.shutdown();
            }
            if(interrupter != null)
                interrupter.shutdown();
            serverThreadMap.clear();
            removeAllAvailableConnections();

            // A forced close also removes and destroys connections still lent out, logging each
            // failure and carrying on. Without force, busy connections stay in the store, and
            // releaseConnection destroys them as they come back because the state is no longer
            // enabled.
            if (force) {
                int size = _db.getEntryCount();
                if (size > 0) {
                    ManagedConnection[] killList = new ManagedConnection[size];
                    killList = (ManagedConnection[])_db.getAllConnections().toArray(killList);
                    for (int i = 0; i < killList.length; i++) {
                        try {
                            _db.removePoolEntryForced(killList[i]);
                        } catch (Throwable t) {
                            _logger.reportError(t, 112, new String[]{_logger.getPoolName()});
                        }
                        try {
                            killList[i].destroy();
                            _logger.log(207, 8, new String[]{WmConnectionLogger.getConnectionName(killList[i]), 
                              _logger.getPoolName()});
                        } catch (Throwable t) {
                            _logger.reportError(t, 112, new String[]{_logger.getPoolName()});
                        }
                    }

                }
            }

            // if we have no entries, shutdown is complete
            if (_db.getEntryCount() == 0) {
                _state = POOL_DISABLED; // done shutting down
            }

            _logger.log(201, 3, new String[] {_logger.getPoolName()});
            logDebug( " State at the end of close call : " + _state , true);
        }
    }


    /**
     * remove all available connections.
     */
    private void removeAllAvailableConnections() {
      // Snapshots the idle connections, then removes and destroys each under _db; init also calls
      // it to undo a failed prefill. Only the first destroy failure is reported, to avoid one log
      // entry per connection.
      logDebug( " Removing all available connections. State of the Pool : " + _state , true);
      boolean destroyErrorLogged=false;
        synchronized (_db) {
            int size = _db.getAvailableCount();
            if (size > 0) {
                ManagedConnection[] killList = new ManagedConnection[size];
                killList = (ManagedConnection[])_db.getAvailableConnections(0,0).toArray(killList);
                for (int i = 0; i < killList.length; i++) {
                    try {
                        _db.removePoolEntry(killList[i]);
                    } catch (Throwable t) {
                        _logger.reportError(t, 112, new String[]{_logger.getPoolName()});
                    }
                    try {
                        killList[i].destroy();
                        _logger.log(207, 8, new String[]{WmConnectionLogger.getConnectionName(killList[i]), 
                          _logger.getPoolName()});
                    } catch (Throwable t) {
                      if (!destroyErrorLogged) {
                          _logger.reportError(t, 117, new String[]{WmConnectionLogger.getConnectionName(killList[i])});
                        destroyErrorLogged=true;
                      }
                    }
                }
            }
        }
    }

    /**
     * Removes the entry without destroying the connection, so callers destroy it afterwards; a
     * failure is reported, not thrown.
     */
    private void removeConnectionFromPool(ManagedConnection conn) {
        if(conn != null) {
            logDebug( " Removing connection : " + conn.hashCode() , true);
        }
        try{
            _db.removePoolEntry(conn);
        }catch (Throwable t) {
            _logger.reportError(t, 117, new String[]{WmConnectionLogger.getConnectionName(conn)});
        }
        }


    /**
     * closes connection
     */

    private void destroyConnection(ManagedConnection conn) throws ResourceException {
      // Destroys the connection and logs it; any failure is rethrown as a ResourceException, with
      // the cause linked when it is an Exception. With the interrupter on, the thread is listed
      // during the destroy, so a hung destroy can be interrupted as well.
      logDebug( " Destroying connection. Present pool state : " + _state , true);

      Thread currentThread=Thread.currentThread();
      WeakReference<Thread> refThread = new WeakReference<Thread>(currentThread, refQueue);

        try {
            if (startInterruptThread) {
                long currentTime = System.currentTimeMillis();
                serverThreadMap.putIfAbsent(refThread, new InterruptStatus(currentTime));
                conn.destroy();
                serverThreadMap.remove(refThread);
                logDebug("Current Thread reference is removed from Server Thread Map as the Connection is destroyed.", false);
            }else{
                conn.destroy();
            }
            _logger.log(207, 8, new String[]{WmConnectionLogger.getConnectionName(conn),
                                             _logger.getPoolName()});
        }
        catch (Throwable ex) {
            if(startInterruptThread) {
                serverThreadMap.remove(refThread);
                logDebug("Current Thread reference is removed from Server Thread Map.", false);
            }
            ResourceException rex = WmConnectionLogger.genResourceException(117, new String[]{WmConnectionLogger.getConnectionName(conn)});
            if (ex instanceof Exception) {
                rex.setLinkedException((Exception) ex);
            }
            throw rex;
        }

    }

    /**
     * See if all needed and running timeout managers are running
     */
    private void checkTimeoutMgr() {
        // Runs after each handout: it returns when expiry is off or the thread is alive, and
        // otherwise starts a new manager.
        if (_expireTime == 0) {
            return; // disabled timeout manager
        }
        if ((_timeoutMgr != null) && _timeoutMgr.isAlive()) {
            return; // timeoutManager is up and running
        }
        initTimeoutMgr();
    }


    /**
     * Initialize timeout mgr
     */
    private void initTimeoutMgr() {
        // for right now, we only want a single instance of the timeout mgr
        _timeoutMgr = new ConnectionTimeoutMgr();
        // The thread is a daemon, so it does not keep the JVM alive; the field always refers to
        // the newest manager, whose object shutdown and run use as their wait and notify monitor.
        _timeoutMgr.setDaemon(true);
        _timeoutMgr.start();
    }

    /**
     * Start the connection interrupter thread
     */
    private void initConnectionIntruppter() {
        // The Runnable is kept in interrupter so that close can call shutdown on it, while the
        // wrapping thread runs as a daemon.
        interrupter = new ConnectionInterupptTimer(interrupterSleepTime);
        Thread interrupterThread=new Thread(interrupter);
        interrupterThread.setDaemon(true);
        logDebug("Starting the Interrupter Thread.", false);
        interrupterThread.start();
    }

    /**
     * Expire pool conns for a nice gradual thinning of the herd
     * The synchronization probably wont work very well, but if it does
     * it should help prevent thrashing a subject/cri pool off and on
     */
    class ConnectionTimeoutMgr extends Thread {
        /**
         * Milliseconds between sweeps, set once when the manager is built.
         */
        private int _interval = 0;
        /**
         * Cleared by shutdown and checked only at the top of the loop, so a wait cut short by
         * shutdown is still followed by one sweep.
         */
        private boolean _running = true;

        public ConnectionTimeoutMgr() {
            setIntervalTime();
        }

        /**
         * Notifies under the same monitor that run waits on, cutting the current interval short.
         */
        public void shutdown() {
            _running = false;
            synchronized (_timeoutMgr) {
                _timeoutMgr.notify();
            }
        }


        public void setIntervalTime() {
        	// The interval is 1.2 times the expire time; for example, 60000 ms gives 72000 ms. It
        	// stays 0 when expiry is off, and run then returns before it ever waits.
        	if (_expireTime > 0) _interval = _expireTime + _expireTime / 5;
        }

        // Called from separate thread
        @Override
        public void run() {

            // this can happen if the expire time was changed and this manager was startuped
            if (_expireTime == 0) {
                return;
            }

            while (_running) {
                // wait until next interval
                synchronized (_timeoutMgr) {
                    try {
                        _timeoutMgr.wait(_interval);
                    } catch (InterruptedException ie) {}
                }

                // now release expired connections
                List expiredConnList = null;
                // Under _db the sweep takes idle connections older than the cutoff, as the entry
                // store judges them, but only as many as the pool has above its minimum, so it
                // never thins below _minConns; for example, 8 entries with a minimum of 5 allow at
                // most 3 removals.
                synchronized (_db) {
                    // find out everything before this time is expired
                    long cutoffTime = System.currentTimeMillis() - _expireTime;

                    // determine how many connections we have to spare
                    int extraConnCount = (size() - _minConns);

                    // if pool size is larger than minimum size, yank the excess
                    if (extraConnCount > 0) {
                        expiredConnList = _db.getAvailableConnections(extraConnCount, cutoffTime);
                        int expiredConnCount = expiredConnList.size();
                        if (expiredConnCount > 0) {
                            // removing expired from pool
                            for (int i = 0; i < expiredConnCount; i++) {
                                ManagedConnection mc = (ManagedConnection)expiredConnList.get(i);
                                try {
                                    removeConnectionFromPool(mc);
                                } catch (Throwable t) {
                                    _logger.reportError(t, 117, new String[]{WmConnectionLogger.getConnectionName(mc)});
                                }
                            }
                        }
                    }
                }

                // clean up the removed connections outside the sync block
                // this could take a while
                if(expiredConnList!=null && expiredConnList.size()>0){
                    for (int i = 0; i < expiredConnList.size(); i++) {
                        ManagedConnection mc = (ManagedConnection)expiredConnList.get(i);
                        try {
                            // Each destroy failure is logged and the remaining connections are
                            // still destroyed.
                            destroyConnection(mc);
                        } catch (Throwable t) {
                            _logger.reportError(t, 117, new String[]{WmConnectionLogger.getConnectionName(mc)});
                        }
                    }
                }

                // make sure we can keep running
                if (_expireTime == 0) {
                    return;
                }
            } // end of "while running"
        }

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
     * Pings by creating a test connection with the subject and request info of the last successful
     * creation and destroying it at once. Success records the ping time and clears the reset flag;
     * any failure records the error time and returns false. The test connection never enters the
     * store.
     */
    private boolean checkConnectivity() {
        ManagedConnection testConn = null;
        boolean ableToConnect = false;
        try{
            logDebug( "Creating a connection for connectivity check.", true);
            testConn = _mcf.createManagedConnection(testSubject, testCri);
            ableToConnect = true;
            setLastPingTime(System.currentTimeMillis());

            // If Pool is reset then reset the flag.
            if (isPoolReset()) {
                setPoolReset(false);
            }
            
        }catch(Throwable e){
            setLastErrorOccurred(System.currentTimeMillis());
        }finally{
            logDebug( "Able to connect: " + ableToConnect, true);
            try{
                if(testConn != null) {
                    logDebug( "Destroying the connection after connectivity check.", true);
                    testConn.destroy();
                }
            }catch(Throwable e){
                // ignore
            }finally{
                testConn = null;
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

    @Override
    public int queryConnectionState() {
            // Non-enabled states are reported as they are. For an enabled pool the checks run in
            // order and the first one that holds decides: a reset pool always pings; otherwise a
            // creation within the retry interval, a handout within the safe interval, or a ping
            // within the retry interval counts as healthy; only if none holds does it ping. With
            // the defaults of 120 s and 5 s, a pool with no creation for 3 minutes, no handout for
            // 10 s and a ping 60 s ago reports enabled without pinging.
            int returnVal = -1;
            // A state outside the four cases yields -1.
            switch(this._state){
            case POOL_STARTING:
                    logDebug( "Pool is starting.", true);
                    returnVal = POOL_STARTING;
                    break;
            case POOL_ENABLED:
            {

                int pingInterval = getPingRetryInterval();

                if(isPoolReset()) {
                    logDebug( "Pool is reset. Checking for connectivity.", true);
                    if(checkConnectivity()) {
                        logDebug( "Pool is enabled.", true);
                        returnVal = POOL_ENABLED;
                    }else{
                         logDebug( "Pool is enabled but has connection errors.", true);
                        returnVal = POOL_ENABLED_CONNECTION_ERRORS;
                    }
                    break;
                }

                // The intervals are in seconds and are multiplied by 1000 to compare with
                // millisecond timestamps.
                if(System.currentTimeMillis() - getLastConnectionCreatedTime() <= pingInterval * 1000) {
                    logDebug( "Pool is enabled. last connection was created in " + pingInterval + " seconds. ", true);
                    returnVal = POOL_ENABLED;
                    break;
                }

                int pingSafeInterval = getPingSafeInterval();
                if(System.currentTimeMillis() - getLastConnectionReturnedTime() <= pingSafeInterval * 1000) {
                    logDebug( "Pool is enabled. A thread successfully obtained a connection from pool in last " + pingSafeInterval + " seconds. ", true);
                    returnVal = POOL_ENABLED;
                    break;
                }

                if(System.currentTimeMillis() - getLastPingTime() <= pingInterval * 1000) {
                    logDebug( "Pool is enabled. Last ping was successful in " + pingInterval + " seconds. ", true);
                    returnVal = POOL_ENABLED;
                    break;
                }
                logDebug( "Time to ping again. ", true);
                if(checkConnectivity()) {
                    logDebug( "Pool is enabled. Last ping was successful. ", true);
                    returnVal = POOL_ENABLED;
                }else{
                    logDebug( "Ping failed. Pool is enabled but has connection errors.", true);
                    returnVal = POOL_ENABLED_CONNECTION_ERRORS;
                }
                break;
            }
            case POOL_STOPPING:
                logDebug( "Pool is stopping.", true);
                returnVal = POOL_STOPPING;
                break;
            case POOL_DISABLED:
                logDebug( "Pool is disabled.", true);
                returnVal = POOL_DISABLED;
                break;
            }
            return returnVal;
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
     * Reads seconds from config on every call, with a default of 120; a value that is not an
     * integer gives 0, which makes the creation and ping shortcuts in queryConnectionState almost
     * never apply.
     */
    private int getPingRetryInterval() {
        String v = Config.getProperty("120","watt.wmConnectionPool.pingRetryInterval");
        int pingInterval = 0;
        if (v != null) {
            try {
                pingInterval = new Integer(v.trim()).intValue();
            }catch(Throwable e) {

            }
        }
        return pingInterval;
    }

    /**
     * Reads seconds from config on every call, with a default of 5; a value that is not an integer
     * gives 0, which makes the handout shortcut almost never apply.
     */
    private int getPingSafeInterval() {
        String v = Config.getProperty("5","watt.wmConnectionPool.pingSafeInterval");
        int connectionRetrievalInterval = 0;
        if (v != null) {
            try {
                connectionRetrievalInterval = new Integer(v.trim()).intValue();
            }catch(Throwable e) {

            }
        }
        return connectionRetrievalInterval;
    }

    /**
     * Wakes at most one thread blocked in waitTillSignaled; the condition may only be signalled
     * while its lock is held, which is why the lock is taken here.
     */
    private void signal() {
        lock.lock();

        try {
            isAvaiable.signal();
        } catch (Exception e) {
        } finally{
            lock.unlock();
        }
    }

    /**
     * Waits on the condition for up to the given number of milliseconds, or without limit when it
     * is 0. A timeout and an interrupt both become the same block-timeout ResourceException, while
     * a wake-up returns normally so that getConnection retries its lookup.
     */
    private void waitTillSignaled(long _realBlockTimeout) throws ResourceException {
        lock.lock();

        try {
            logDebug( "Wait till signaled.Will wait for :" + _realBlockTimeout + " msec" , true);
            if(_realBlockTimeout==0) {
                isAvaiable.await();
            }else {
                boolean wait=isAvaiable.await(_realBlockTimeout,TimeUnit.MILLISECONDS);
                if (!wait) {
                    logDebug( "TimedOut after waiting " , true);
                    throw WmConnectionLogger.genResourceException(107, new String[]{_logger.getPoolName()});
                }else {
                    logDebug( "Some other Thread signaled It", false);
                }
            }
        }catch (InterruptedException e) {
            logDebug( "Interrupted Exception", false);
            throw WmConnectionLogger.genResourceException(107, new String[]{_logger.getPoolName()});
        }finally{
            lock.unlock();
        }
    }

    /**
     * Get the current pool stats
     */
    @Override
    public IData getStats() {
        // Each value is stored as a string; BusyConnections is total minus available, and
        // DeadConnections counts connections waiting to be destroyed when they are released.
        Object[][] stats = {
                {"Hits", _hits.toString()},
                {"Misses", _misses.toString()},
                {"BusyConnections", Integer.toString(getBusyConnections())},
                {"AvailConnections", Integer.toString(getAvailConnections())},
                {"NumberOfConnections", Integer.toString(size())},
                {"ResetCount", Integer.toString(_resets)},
                {"DeadConnections", Integer.toString(_deadConnections.size())}
        };
        return IDataFactory.create(stats);
    }

    /**
     * The waiting limit is included only when the threshold is enabled.
     */
    private String  getPoolStatsForLogging() {
       String stats = "";

       if(_thresholdEnabled) {
           stats = "BusyConnections = " + getBusyConnections() + ", " +
                   "AvailConnections = " + getAvailConnections() + ", "  +
                   "TotalNumberOfConnections = " + size() + ", " + 
                   "ThresholdEnabled = " + _thresholdEnabled + ", "  +
                   "NumberOfWaitingRequests = " + _waitingRequest + ", " +
                   "ThreshHoldWaitingLimit = " + _thresholdWaiting;
       }else{
           stats = "BusyConnections = " + getBusyConnections() + ", " +
                   "AvailConnections = " + getAvailConnections() + ", "  +
                   "TotalNumberOfConnections = " + size() + ", " + 
                   "ThresholdEnabled = " + _thresholdEnabled + ", "  +
                   "NumberOfWaitingRequests = " + _waitingRequest;
       }

       return stats;
    }

    /**
     * return current pool state
     */
    @Override
    public int getState() {
        return _state;
    }

    /**
     * return the number of connection hits the pool had
     */
    @Override
    public long getHits() {
        return _hits.get();
    }

    /**
     * return the number of connection misses the pool had
     */
    @Override
    public long getMisses() {
        return _misses.get();
    }

    /**
     * return how many connections are currently being used
     */
    @Override
    public int getBusyConnections() {
        // Busy is derived as total entries minus idle ones, so reserved slots and dead connections
        // are not counted.
        return _db.getEntryCount() - _db.getAvailableCount();
    }

    /**
     *  return how many connections are currently available
     */
    @Override
    public int getAvailConnections() {
        return _db.getAvailableCount();
    }

    /**
     *  Alias for size()
     */
    @Override
    public int getTotalConnections() {
        return size();
    }

    /**
     * Converts the millisecond extremes to seconds; for example, 1250 ms is shown as 1.25.
     */
    private float getMinimumTime() {
        return (float)minTime / 1000;
    }

    private float getMaximumTime() {
        return (float)maxTime / 1000;
    }

        /**
         * Runs on its own daemon thread: it sleeps timeout ms on the interrupter monitor, then
         * scans serverThreadMap and interrupts each thread whose create or destroy call has run
         * longer than interruptTimeout.
         */
        class ConnectionInterupptTimer  implements Runnable{
            private long timeout;
            /**
             * Cleared by shutdown; if it is cleared during a wait, that pass skips its scan and
             * the loop ends.
             */
            private boolean running;

            public ConnectionInterupptTimer(long timeout) {
                this.timeout = timeout;
                this.running = true;
            }

            @Override
            public void run() {
                while(running) {
                    synchronized(interrupter) {
                        try {
                            interrupter.wait(timeout);
                        }catch(InterruptedException e) {
                        }
                    }
                    if(running) {
                        interruptThreads();
                    }
                }
            }
            public void setTimeout(long timeout) {
                this.timeout = timeout;
            }
    
            /**
             * Walks the concurrent map's live key set, which allows puts and removes during the
             * walk. A thread that stays listed past the limit is interrupted on every scan, so
             * interruptCount keeps growing; for example, with a 2000 ms sleep and a 10000 ms
             * limit, a thread stuck for 15 s is interrupted about twice.
             */
            private void interruptThreads() {
                Set<WeakReference<Thread>> keySet = serverThreadMap.keySet();
                Iterator<WeakReference<Thread>> iterator= keySet.iterator();
                long currentTime = System.currentTimeMillis();
                while(iterator.hasNext()) {
                    WeakReference<Thread> serverThreadRef = iterator.next();
                    Thread serverThread= serverThreadRef.get();
                    InterruptStatus status = serverThreadMap.get(serverThreadRef);
                    if(serverThread != null && status != null && (currentTime - status.getStartTime()) > interruptTimeout) {
                        try {
                           logDebug(new StringBuilder().append("Interrupting the Thread [Th : ").append(serverThreadRef.hashCode()).append("]")
                                         .append("as the time for Connection Creation execeeded the configured time out(currentTime - startTime of connection creation > TimeOut) : ")
                                         .append(currentTime).append(" - ").append(status.getStartTime()).append(" > ").append(interruptTimeout).toString(), false);

                            serverThread.interrupt();
                            status.interruptCount++;
                            status.lastInterruptedTime = System.currentTimeMillis(); 
                            status.interrupted = true;
                        } catch(Exception e) {

                        }
                    }

                    //Remove the entry when the thread is garbage collected.
                    if(serverThread == null && serverThreadRef.isEnqueued() ) {
                        logDebug("Removing the Thread reference [Th : " + serverThreadRef.hashCode() + "] from Server Thread Map.", false);
                        iterator.remove();
                    }
                }
            }

            /**
             * Notifies under the monitor that run waits on, so a sleeping loop wakes and exits
             * without scanning.
             */
            public void shutdown() {
                running = false;
                synchronized(interrupter) {
                    try {
                       interrupter.notify();
                    }catch(Exception e) {
                    }
                }
            }
            
        }

        /**
         * Per-thread record holding the start time of the create or destroy call and how often and
         * when the interrupter interrupted it; the interrupter thread writes these fields without
         * synchronization.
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

        @Override
        public IData [] getInterruptedThreadStats() {
           ArrayList<IData> stats = new ArrayList<IData>();
           Iterator<Map.Entry<WeakReference<Thread>, InterruptStatus>> iterator = serverThreadMap.entrySet().iterator();
           while(iterator.hasNext()) {
               Map.Entry<WeakReference<Thread>, InterruptStatus> entry =iterator.next();
               InterruptStatus status = entry.getValue();
               Thread serverThread = entry.getKey().get();
               if(status != null && serverThread != null && status.isInterrupted()) {
                   IData stat = IDataFactory.create();
                   IDataCursor cursor = stat.getCursor();
                   IDataUtil.put(cursor, "Thread Name", serverThread.toString());
                   IDataUtil.put(cursor, "Thread Id", serverThread.getId());
                   IDataUtil.put(cursor, "Thread State", serverThread.getState().toString());
                   IDataUtil.put(cursor, "Interrupted Count", status.getInterruptCount());
                   Date dt= new Date(status.getLastInterruptedTime());
                   IDataUtil.put(cursor, "Start Time", new Date(status.getStartTime()).toString());
                   IDataUtil.put(cursor, "Last Interrupted Time", dt.toString());
                   cursor.destroy();
                   stats.add(stat);
               }
           }
           return stats.toArray(new IData[0]);
       }
}
