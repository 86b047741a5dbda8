/*
 * Implements one named endpoint of a transactional store, owning a container of parameters, a
 * producers container, a consumers container and a reject message store, all kept under the
 * factory's root data. The constructor finds or creates these containers inside one transaction,
 * restores the saved defaults, registers the endpoint with the factory and rebuilds every stored
 * producer and consumer before committing. Lifecycle is held in `_status` (1 init, 2 started, 3
 * stopped, 4 closed) and in the `_state` latch, which `checkState` callers block on. Two inner
 * handlers run on a dedicated daemon thread or a pooled thread: one delivers rejected messages to
 * a listener, the other delivers queued exception records.
 */
package com.wm.app.store.impl;

import com.wm.app.store.IConsumer;
import com.wm.app.store.IEndPoint;
import com.wm.app.store.IExceptionListener;
import com.wm.app.store.IMessageCB;
import com.wm.app.store.IMessageListener;
import com.wm.app.store.IMessageState;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.INotifyListener;
import com.wm.app.store.IProducer;
import com.wm.app.store.IRejectedMsgListener;
import com.wm.app.store.ITSFactory;
import com.wm.app.store.TSDeadlockException;
import com.wm.app.store.TSException;
import com.wm.app.store.TSInterruptedException;
import com.wm.app.store.TransientStoreFactory;
import com.wm.data.DataException;
import com.wm.data.DataInterruptedException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataSharedCursor;
import com.wm.driver.queue.data.DataQueue;
import com.wm.txn.ITransaction;
import com.wm.txn.TransactionException;
import com.wm.util.data.TxnData;
import com.wm.util.pool.PooledThread;
import com.wm.util.sync.CountingSemaphore;
import com.wm.util.sync.LatchedSemaphore;
import com.wm.util.sync.WmMutex;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stored default timeouts are held in milliseconds, while the public getters and setters use
 * seconds; -1 in a field means unset, and the getter then falls back to the factory.
 */
public class TSEndPoint implements IEndPoint, ITSCommon {
  /**
   * Message keys passed to TSException; each throw also supplies its parameters and a fallback
   * text in which {2} and {3} stand for those parameters.
   */
  private static final String EXCP001 = "BAT.0000.0004";
  private static final String EXCP002 = "BAT.0000.0005";
  private static final String EXCP003 = "BAT.0000.0006";
  private static final String EXCP004 = "BAT.0000.0007";
  private static final String EXCP005 = "BAT.0000.0008";
  private static final String EXCP006 = "BAT.0000.0009";

  private static final String EXCP007 = "BAT.0000.0023";
  private static final String EXCP008 = "BAT.0000.0026";
  private static final String EXCP009 = "BAT.0000.0027";
  private static final String EXCP010 = "BAT.0000.0028";
  private static final String EXCP011 = "BAT.0000.0022";
  private static final String EXCP012 = "BAT.0000.0033";
  private static final String EXCP013 = "BAT.0000.0034";

  /**
   * Cleared by close(), so any later call that delegates to the factory fails.
   */
  private TransientStoreFactory _factory;
  private String _id;
  /**
   * Child of the factory root, keyed by `_id`, holding the saved defaults and the producers and
   * consumers containers.
   */
  private IData _epContainer;
  private IData _epProducerContainer;
  private IData _epConsumerContainer;
  /**
   * `_epCursor` is the base that each default setter clones; the producer and consumer cursors are
   * used for lookups, listing and deletes.
   */
  private IDataSharedCursor _epCursor;
  private IDataSharedCursor _epProducerCursor;
  private IDataSharedCursor _epConsumerCursor;

  /**
   * Reject state: `_rejectContainer` is keyed by `_id` under the factory's reject cursor, and
   * `_rejectStore` keeps its messages there.
   */
  private IRejectedMsgListener _rejectListener;
  private IData _rejectContainer;
  private IDataSharedCursor _rejectCursor;
  private TSMessageStore _rejectStore;
  private RejectMsgHandler _rejectMsgHandler;
  private Thread _rejectThread;

  /**
   * -1 means "not set here", so getDefaultAckTimeout and getDefaultMsgHistLifetime defer to the
   * factory.
   */
  private long _defMsgAckTimeout = -1;
  private long _defMsgHistLifetime = -1;
  /**
   * False also defers to the factory in getDefaultMsgSeqCheck, so an endpoint cannot force false
   * when the factory default is true.
   */
  private boolean _defMsgSeqCheck = false;

  private IMessageListener _defProducerListener;
  private IMessageListener _defConsumerListener;

  /**
   * Posted by start() and close() and reset by stop() and quiesce(); checkState() waits on it.
   */
  private LatchedSemaphore _state = new LatchedSemaphore();
  /**
   * Starts at 1; incrActivity lowers it by one and decrActivity raises it by one, so quiesce can
   * wait on it for in-flight work to settle.
   */
  protected CountingSemaphore _activityCount = new CountingSemaphore(1);

  /**
   * Live producer and consumer objects in memory; the stored ids come from getProducerList and
   * getConsumerList.
   */
  private Vector _producers = new Vector();
  private Vector _consumers = new Vector();

  private IExceptionListener _exceptionListener;
  private ExceptionHandler _exceptHandler;
  private TxnData _exceptTxnData;
  /**
   * Transactional queue of exception records, filled by addException and drained by
   * ExceptionHandler.run.
   */
  private DataQueue _exceptQueue;
  /**
   * Posted once for each enqueued record so a dedicated exception thread blocked in semWait can
   * wake; shutdown() raises it further to release that thread.
   */
  private CountingSemaphore _exceptQueueLock = new CountingSemaphore();
  /**
   * Serializes the queue transactions of addException and ExceptionHandler.run, since both start
   * transactions on `_exceptQueue`.
   */
  private WmMutex _exceptQueueMutex = new WmMutex();
  private Thread _exceptThread;

  /**
   * Set only when a handler runs on a pooled thread; close() uses them to tell pooled delivery
   * from dedicated delivery.
   */
  private PooledThread _pooledRejectThread;
  private PooledThread _pooledExceptThread;
  /**
   * 1 = init, 2 = started, 3 = stopped, 4 = closed, as tested by isInit, isStarted, isStopped and
   * isClosed.
   */
  private byte _status = 1;
  private boolean _debug = false;

  /**
   * All store work here shares one transaction `txn`, so the endpoint container, defaults, reject
   * container, reject store and reloaded producers and consumers commit together or are aborted
   * together.
   */
  public TSEndPoint(TransientStoreFactory factory, String id) throws TSException {
    IDataSharedCursor cursor = null;
    ITransaction txn = null;
    Object o = null;
    IDataSharedCursor c;

    _factory = factory;
    _id = id;

    IData root = _factory.getStore();

    try {
      // A shared cursor on the root starts the transaction; the later cursors join it through
      // joinTXN.
      c = root.getSharedCursor();
      txn = c.startTXN();

      // Reopening an existing id reuses its container and saved data; a new id gets an empty
      // container inserted.
      if(c.first(_id)) {
        _epContainer = (IData)c.getValue();
      }
      else {
        _epContainer = c.insertDataAfter(_id);
      }

      _epCursor = _epContainer.getSharedCursor();
      txn.joinTXN(_epCursor);

      // The casts assume the saved values are a Long and a Boolean; a missing key keeps the -1 or
      // false default.
      o = getParm(_epCursor, "acktimeout");
      if(o != null)
        _defMsgAckTimeout = ((Long)o).longValue();

      o = getParm(_epCursor, "histtimeout");
      if(o != null)
        _defMsgHistLifetime = ((Long)o).longValue();

      o = getParm(_epCursor, "msgseqcheck");
      if(o != null)
        _defMsgSeqCheck = ((Boolean)o).booleanValue();

      // Writing back even values just read makes sure all three keys exist in a new container,
      // e.g. a fresh endpoint stores acktimeout=-1, histtimeout=-1, msgseqcheck=false.
      setParm(_epCursor, "acktimeout", _defMsgAckTimeout);
      setParm(_epCursor, "histtimeout", _defMsgHistLifetime);
      setParm(_epCursor, "msgseqcheck", _defMsgSeqCheck);

      if(_epCursor.first("Producers Container")) {
        _epProducerContainer = (IData)_epCursor.getValue();
      }
      else {
        _epProducerContainer = _epCursor.insertDataAfter("Producers Container");
      }
      _epProducerCursor = _epProducerContainer.getSharedCursor();

      if(_epCursor.first("Consumers Container")) {
        _epConsumerContainer = (IData)_epCursor.getValue();
      }
      else {
        _epConsumerContainer = _epCursor.insertDataAfter("Consumers Container");
      }
      _epConsumerCursor = _epConsumerContainer.getSharedCursor();

      // A clone of the factory's reject cursor is used only to find or insert this endpoint's
      // reject container and is destroyed right after.
      cursor = _factory.getRejectCursor().getCursorClone();
      txn.joinTXN(cursor);

      if(cursor.first(_id)) {
        _rejectContainer = (IData)cursor.getValue();
      }
      else {
        _rejectContainer = cursor.insertDataAfter(_id);
      }
      _rejectCursor = _rejectContainer.getSharedCursor();
      txn.joinTXN(_rejectCursor);
      cursor.destroy();

      // The reject store is built inside the same transaction, so it is aborted along with
      // everything else if a later step fails.
      _rejectStore = new TSMessageStore(this, _rejectContainer, "DefaultMsgStore", (byte) 2, false, -1, 0L, txn);

      _factory.addEndpoint(this);

      // loadAll runs while `_status` is still 1, which passes checkStatus() in getProducerList and
      // getConsumerList.
      loadAll();

      txn.commitTXN();
      txn = null;

      // These two reset calls run only after the commit, outside the setup transaction.
      _rejectStore.resetMsgSeqCheck();
      _rejectStore.resetAckTimeout();
    }
    catch(TSException e) {
      if(txn != null) {
        try { txn.abortTXN(); } catch(Exception e2) {}
        txn = null;
      }
      throw e;
    }
    catch(Throwable t) {
      if(txn != null) {
        try { txn.abortTXN(); } catch(Exception e) {}
        txn = null;
      }
      throw new TSException(t);
    }
  }

  /**
   * Prints only when `_debug` is true; it starts false and nothing in this class changes it.
   */
  void log(String msg) {
    if(_debug) System.out.println(Thread.currentThread().getName() + ": " + msg);
  }

  /**
   * Both parameter helpers delegate to the factory, which owns the read and write format of stored
   * parameters.
   */
  public final Object getParm(IDataSharedCursor cursor,
                              String          key)
    throws TSException
  {
    return _factory.getParm(cursor, key);
  }

  public final void setParm(IDataSharedCursor cursor,
                            String          key,
                            Object          value)
    throws TSException
  {
    _factory.setParm(cursor, key, value);
  }

  public String getType() {
    return "Endpoint";
  }

  public IMessageStore getRejectMsgStore()
    throws TSException
  {
    return _rejectStore;
  }

  public void addMsgStore(TSMessageStore store) {
    // NO-OP
  }

  public void removeMsgStore(TSMessageStore store) {
    // NO-OP
  }

  /**
   * Default form: fails when the endpoint is closed or stopped.
   */
  void checkStatus()
    throws TSException
  {
    checkStatus(false);
  }

  /**
   * Closed always fails with EXCP008; stopped fails with EXCP013 only when `chkcloseonly` is
   * false, which lets listener and default setters run on a stopped endpoint.
   */
  void checkStatus(boolean chkcloseonly)
    throws TSException
  {
    if(isClosed()) {
      String[] parms = new String[2];
      parms[0] = getId();
      parms[1] = "EndPoint";
      throw new TSException(EXCP008, parms, "{2} {3} has been closed");
    }

    if(!chkcloseonly && isStopped()) {
      String[] parms = new String[2];
      parms[0] = getId();
      parms[1] = "EndPoint";
      throw new TSException(EXCP013, parms, "{2} {3} has been stopped");
    }
  }

  public boolean isClosed() {
    return (_status == 4) ? true : false;
  }

  public boolean isInit() {
    return (_status == 1) ? true : false;
  }

  public boolean isStopped() {
    return (_status == 3) ? true : false;
  }

  public boolean isStarted() {
    return (_status == 2) ? true : false;
  }

  /**
   * True when the factory is started and this endpoint is stopped or still in init.
   */
  public boolean isStartable()
    throws TSException
  {
    return ( _factory.isStarted() && (isStopped() || isInit()) );
  }

  /**
   * True only when the factory and this endpoint are both started and the caller's flag is true.
   */
  public boolean isStartable(boolean startable)
    throws TSException
  {
    return ( _factory.isStarted() && isStarted() && startable );
  }

  public IEndPoint getEndpoint()
    throws TSException
  {
    return this;
  }

  public ITSFactory getFactory()
    throws TSException
  {
    return _factory;
  }

  public void validateTimeout(long to)
    throws TSException
  {
    _factory.validateTimeout(to);
  }

  /**
   * Only modes 1 and 2 are accepted here; the transacted overloads pass mode 0 and skip this
   * check.
   */
  void validateAckMode(byte ackmode)
    throws TSException
  {
    if(ackmode != 1 && ackmode != 2) {
      String[] parms = new String[1];
      parms[0] = Byte.valueOf(ackmode).toString();

      throw new TSException(EXCP007, parms, "invalid message acknowledge mode {2}");
    }
  }

  /**
   * A negative number fails only when `check` is true, e.g. -5 with check=false passes.
   */
  public void validateSeqNumber(long seq, boolean check)
    throws TSException
  {
    if(seq < 0 && check) {
      String[] parms = new String[1];
      parms[0] = Long.valueOf(seq).toString();

      throw new TSException(EXCP011, parms, "invalid message sequence number {2}, must be >= 0");
    }
  }

  /**
   * Holds the lock on `_activityCount` so the factory count and this endpoint's count change as
   * one step with respect to decrActivity.
   */
  public void incrActivity() {
    synchronized(_activityCount) {
      _factory.incrActivity();
      _activityCount.semDecrBy(1);
    }
  }

  public void decrActivity() {
    synchronized(_activityCount) {
      _factory.decrActivity();
      _activityCount.semPost();
    }
  }

  void addProducer(IProducer producer) {
    synchronized(_producers) {
      _producers.add(producer);
    }
  }

  void removeProducer(IProducer producer) {
    synchronized(_producers) {
      _producers.removeElement(producer);
    }
  }

  /**
   * Linear search under the list lock; `p` is reset after each miss so that no match returns null
   * instead of the last element examined.
   */
  private IProducer findProducer(String id) {
    IProducer p = null;

    synchronized(_producers) {
      for(int i=0; i<_producers.size(); i++) {
        p = (IProducer)_producers.get(i);
        if(id.equals(p.getId())) {
          break;
        }
        p = null;
      }
      return p;
    }
  }

  void addConsumer(IConsumer consumer) {
    synchronized(_consumers) {
      _consumers.add(consumer);
    }
  }

  void removeConsumer(IConsumer consumer) {
    synchronized(_consumers) {
      _consumers.removeElement(consumer);
    }
  }

  /**
   * Same search as findProducer, over the consumer list.
   */
  private IConsumer findConsumer(String id) {
    IConsumer c = null;

    synchronized(_consumers) {
      for(int i=0; i<_consumers.size(); i++) {
        c = (IConsumer)_consumers.get(i);
        if(id.equals(c.getId())) {
          break;
        }
        c = null;
      }
      return c;
    }
  }

  /**
   * Every public create overload validates and then calls the private synchronized variant; -1 for
   * acktimeout and histlife means no per-producer value was given.
   */
  public IProducer createProducer(String id, byte ackmode)
    throws TSException
  {
    checkStatus();
    validateAckMode(ackmode);
    return createProducer(id, ackmode, false, -1L, -1L);
  }

  public IProducer createProducer(String id, byte ackmode, long acktimeout, long histlife)
    throws TSException
  {
    checkStatus();
    validateAckMode(ackmode);
    validateTimeout(acktimeout);
    validateTimeout(histlife);
    return createProducer(id, ackmode, false, acktimeout, histlife);
  }

  /**
   * Transacted producers get ack mode 0 and non-transacted ones ack mode 1; validateAckMode is not
   * called here.
   */
  public IProducer createProducer(String id, boolean transacted)
    throws TSException
  {
    byte ack = (transacted == true) ? (byte) 0 : (byte) 1;

    checkStatus();
    return createProducer(id, ack, transacted, -1L, -1L);
  }

  public IProducer createProducer(String id, boolean transacted, long acktimeout, long histlife)
    throws TSException
  {
    byte ack = (transacted == true) ? (byte) 0 : (byte) 1;

    checkStatus();
    validateTimeout(acktimeout);
    validateTimeout(histlife);
    return createProducer(id, ack, transacted, acktimeout, histlife);
  }

  /**
   * Synchronized on the endpoint, so the existence check and creation cannot interleave with
   * another create on this endpoint, e.g. two threads creating "p1" yield one producer and one
   * EXCP001.
   */
  private synchronized IProducer createProducer(String id, byte ackmode, boolean transacted, long acktimeout, long histlife)
    throws TSException
  {
    IProducer p = null;

    checkStatus();
    if(producerExists(id)) {
      String[] parms = new String[1];
      parms[0] = id;
      throw new TSException(EXCP001, parms, "duplicate producer id {2}");
    }

    // The producer is built against the producers container, where its id key is later found by
    // producerExists and getProducerList.
    p = new TSProducer(this, _epProducerContainer, id, ackmode, transacted, acktimeout, histlife);
    return p;
  }

  /**
   * Returns the live object when there is one; otherwise, if the id is stored, it builds a new
   * TSProducer over that stored entry.
   */
  public IProducer getProducer(String id)
    throws TSException
  {
    IProducer p = null;

    checkStatus();
    p = findProducer(id);
    if(p == null) {
      if(!producerExists(id)) {
        String[] parms = new String[1];
        parms[0] = id;
        throw new TSException(EXCP002, parms, "producer {2} not found.");
      }

      p = new TSProducer(this, _epProducerContainer, id);
    }

    return p;
  }

  /**
   * Snapshot of the live list only; ids that exist in the store but have no live object are not
   * included.
   */
  public IProducer[] getProducers()
    throws TSException
  {
    IProducer[] p;

    checkStatus();
    p = new IProducer[_producers.size()];
    _producers.copyInto(p);
    return p;
  }

  /**
   * Deletion is refused while the producer reports active or pending messages; the close and the
   * removal of the stored key then happen in one transaction.
   */
  public void deleteProducer(String id)
    throws TSException
  {
    ITransaction txn = null;
    IProducer p;

    checkStatus();

    p = findProducer(id);
    if(p == null) {
      if(!producerExists(id)) {
        String[] parms = new String[1];
        parms[0] = id;
        throw new TSException(EXCP002, parms, "producer {2} not found.");
      }
      p = new TSProducer(this, _epProducerContainer, id);
    }

    // Check for any active or pending messages.
    if(!p.isEmpty()) {
      String[] parms = new String[1];
      parms[0] = id;
      throw new TSException(EXCP003, parms, "producer {2} can not deleted, it has active or pending messages.");
    }

    try {
      txn = _epProducerCursor.startTXN();

      // When the id has no stored key, nothing is closed or deleted and the empty transaction just
      // commits.
      if(_epProducerCursor.first(id)) {
        p.close();
        _epProducerCursor.delete();
      }

      txn.commitTXN();
      txn = null;
    }
    catch(Throwable t) {
      if(txn != null) {
        try { txn.abortTXN(); } catch(Exception e) {}
        txn = null;
      }
      throw new TSException(t);
    }
  }

  /**
   * A live object answers first; otherwise a cloned cursor looks up the key in its own short
   * transaction, so the shared cursor's position is not moved.
   */
  public boolean producerExists(String id)
    throws TSException
  {
    boolean rc = false;
    IDataSharedCursor c = null;
    ITransaction txn = null;
    checkStatus();

    if(findProducer(id) == null) {
      try {
        c = _epProducerCursor.getCursorClone();
        txn = c.startTXN();

        if(c.first(id)) {
          rc = true;
        }

        c.destroy();
        txn.commitTXN();
      }
      catch(Throwable t) {
        if(c != null) c.destroy();
        if(txn != null) {
          try { txn.abortTXN(); } catch(Exception e) {}
        }
        throw new TSException(t);
      }
    }
    else {
      rc = true;
    }

    return rc;
  }

  /**
   * Builds a TSProducer or TSConsumer for every stored id and discards the reference here.
   */
  private void loadAll()
    throws TSException
  {
    String[] ids = getProducerList();
    for(int i=0; i<ids.length; i++) {
      new TSProducer(this, _epProducerContainer, ids[i]);
    }

    ids = getConsumerList();
    for(int i=0; i<ids.length; i++) {
      new TSConsumer(this, _epConsumerContainer, ids[i]);
    }
  }

  /**
   * Consumer creation mirrors producer creation: validate, then go through the private
   * synchronized method.
   */
  public IConsumer createConsumer(String id, byte ackmode)
    throws TSException
  {
    checkStatus();
    validateAckMode(ackmode);
    return createConsumer(id, ackmode, false, -1L, -1L);
  }

  public IConsumer createConsumer(String id, byte ackmode, long acktimeout, long histlife)
    throws TSException
  {
    checkStatus();
    validateAckMode(ackmode);
    validateTimeout(acktimeout);
    validateTimeout(histlife);
    return createConsumer(id, ackmode, false, acktimeout, histlife);
  }

  /**
   * Transacted consumers get ack mode 0 and non-transacted ones ack mode 1, as for producers.
   */
  public IConsumer createConsumer(String id, boolean transacted)
    throws TSException
  {
    byte ack = (transacted == true) ? (byte) 0 : (byte) 1;
    checkStatus();
    return createConsumer(id, ack, transacted, -1L, -1L);

  }

  public IConsumer createConsumer(String id, boolean transacted, long acktimeout, long histlife)
    throws TSException
  {
    byte ack = (transacted == true) ? (byte) 0 : (byte) 1;
    checkStatus();
    validateTimeout(acktimeout);
    validateTimeout(histlife);
    return createConsumer(id, ack, transacted, acktimeout, histlife);
  }

  /**
   * Synchronized like the producer variant, so duplicate ids on this endpoint are caught with
   * EXCP004.
   */
  private synchronized IConsumer createConsumer(String id, byte ackmode, boolean transacted, long acktimeout, long histlife)
    throws TSException
  {
    checkStatus();

    IConsumer c = null;
    if(consumerExists(id)) {
      String[] parms = new String[1];
      parms[0] = id;
      throw new TSException(EXCP004, parms, "duplicate consumer id {2}");
    }

    c = new TSConsumer(this, _epConsumerContainer, id, ackmode, transacted, acktimeout, histlife);
    return c;
  }

  /**
   * Falls back to rebuilding a TSConsumer from the store when no live object has this id.
   */
  public IConsumer getConsumer(String id)
    throws TSException
  {
    IConsumer c = null;

    checkStatus();
    c = findConsumer(id);

    if(c == null) {
      if(!consumerExists(id)) {
        String[] parms = new String[1];
        parms[0] = id;

        throw new TSException(EXCP005, parms, "consumer {2} not found.");
      }
      c = new TSConsumer(this, _epConsumerContainer, id);
    }

    return c;
  }

  /**
   * Like getProducers, only live consumers are returned.
   */
  public IConsumer[] getConsumers()
    throws TSException
  {
    checkStatus();
    IConsumer[] c = new IConsumer[_consumers.size()];
    _consumers.copyInto(c);
    return c;
  }

  /**
   * Unlike deleteProducer, a TSException raised in the transaction is rethrown as is, and only
   * other failures are wrapped.
   */
  public void deleteConsumer(String id)
    throws TSException
  {
    ITransaction txn = null;
    checkStatus();

    IConsumer c = findConsumer(id);
    if(c == null) {
      if(!consumerExists(id)) {
        String[] parms = new String[1];
        parms[0] = id;

        throw new TSException(EXCP005, parms, "consumer {2} not found.");
      }
      c = new TSConsumer(this, _epConsumerContainer, id);
    }

    // Check for any active or pending messages.
    if(!c.isEmpty()) {
      String[] parms = new String[1];
      parms[0] = id;

      throw new TSException(EXCP006, parms, "consumer {2} can not deleted, it has active or pending messages.");
    }

    try {
      txn = _epConsumerCursor.startTXN();
      if(_epConsumerCursor.first(id)) {
        c.close();
        _epConsumerCursor.delete();
      }
      txn.commitTXN();
      txn = null;
    }
    catch(TSException e) {
      if(txn != null) {
        try { txn.abortTXN(); } catch(Exception t) {}
        txn = null;
      }
      throw e;
    }
    catch(Throwable t) {
      if(txn != null) {
        try { txn.abortTXN(); } catch(Exception e) {}
        txn = null;
      }
      throw new TSException(t);
    }
  }

  /**
   * Unlike producerExists, this scans the full stored list from getConsumerList, which counts only
   * keys whose value is an IData.
   */
  public boolean consumerExists(String id)
    throws TSException
  {
    boolean rc = false;
    checkStatus();

    if(findConsumer(id) == null) {
      String[] k = getConsumerList();
      for(int i=0; i<k.length; i++) {
        if(k[i].equals(id)) {
          rc = true;
          break;
        }
      }
    }
    else {
      rc = true;
    }

    return rc;
  }

  /**
   * The listener setters keep the value in memory only; a null value makes the getter fall back to
   * the factory default.
   */
  public void setDefaultProducerListener(IMessageListener l)
    throws TSException
  {
    checkStatus(true);
    _defProducerListener = l;
  }

  public void setDefaultConsumerListener(IMessageListener l)
    throws TSException
  {
    checkStatus(true);
    _defConsumerListener = l;
  }

  public void setRejectListener(IRejectedMsgListener l)
    throws TSException
  {
    checkStatus(true);
    _rejectListener = l;
  }

  public void setExceptionListener(IExceptionListener l)
    throws TSException
  {
    checkStatus(true);
    _exceptionListener = l;
  }

  /**
   * Sets the field back to the -1 sentinel and saves it through a cloned cursor in its own
   * transaction, so the getter then returns the factory default.
   */
  public void resetDefaultAckTimeout()
     throws TSException
   {
     checkStatus(true);
     ITransaction txn = null;
     IDataSharedCursor c = null;

     try {
       _defMsgAckTimeout = -1;
       c = _epCursor.getCursorClone();
       txn = c.startTXN();
       setParm(c, "acktimeout", _defMsgAckTimeout);
       c.destroy();
       txn.commitTXN();
     }
     catch(TSException e) {
       if(c != null) c.destroy();
       if(txn != null) {
         try { txn.abortTXN(); } catch(Exception t) {}
       }
       throw e;
     }
     catch(Throwable t) {
       if(c != null) c.destroy();
       if(txn != null) {
         try { txn.abortTXN(); } catch(Exception e) {}
       }
       throw new TSException(t);
     }
   }

   /**
    * Same pattern as resetDefaultAckTimeout, for the history lifetime.
    */
   public void resetDefaultMsgHistLifetime()
     throws TSException
   {
     checkStatus(true);
     ITransaction txn = null;
     IDataSharedCursor c = null;

     try {
       _defMsgHistLifetime = -1;
       c = _epCursor.getCursorClone();
       txn = c.startTXN();
       setParm(c, "histtimeout", _defMsgHistLifetime);
       c.destroy();
       txn.commitTXN();
     }
     catch(TSException e) {
       if(c != null) c.destroy();
       if(txn != null) {
         try { txn.abortTXN(); } catch(Exception t) {}
       }
       throw e;
     }
     catch(Throwable t) {
       if(c != null) c.destroy();
       if(txn != null) {
         try { txn.abortTXN(); } catch(Exception e) {}
       }
       throw new TSException(t);
     }
   }

   /**
    * Saves false, which makes getDefaultMsgSeqCheck defer to the factory again.
    */
   public void resetDefaultMsgSeqCheck()
     throws TSException
   {
     checkStatus(true);
     ITransaction txn = null;
     IDataSharedCursor c = null;

     try {
       _defMsgSeqCheck = false;
       c = _epCursor.getCursorClone();
       txn = c.startTXN();
       setParm(c, "msgseqcheck", _defMsgSeqCheck);
       c.destroy();
       txn.commitTXN();
     }
     catch(TSException e) {
       if(c != null) c.destroy();
       if(txn != null) {
         try { txn.abortTXN(); } catch(Exception t) {}
       }
       throw e;
     }
     catch(Throwable t) {
       if(c != null) c.destroy();
       if(txn != null) {
         try { txn.abortTXN(); } catch(Exception e) {}
       }
       throw new TSException(t);
     }
   }

  /**
   * Takes seconds and stores milliseconds when the value is positive, e.g. 30 becomes 30000, while
   * 0 and negative values are stored unchanged.
   */
  public void setDefaultAckTimeout(long to)
    throws TSException
  {
    checkStatus(true);
    ITransaction txn = null;
    IDataSharedCursor c = null;
    validateTimeout(to);

    try {
      _defMsgAckTimeout = to;
      if(to > 0) _defMsgAckTimeout *= 1000L;
      c = _epCursor.getCursorClone();
      txn = c.startTXN();
      setParm(c, "acktimeout", _defMsgAckTimeout);
      c.destroy();
      txn.commitTXN();
    }
    catch(TSException e) {
      if(c != null) c.destroy();
      if(txn != null) {
        try { txn.abortTXN(); } catch(Exception t) {}
      }
      throw e;
    }
    catch(Throwable t) {
      if(c != null) c.destroy();
      if(txn != null) {
        try { txn.abortTXN(); } catch(Exception e) {}
      }
      throw new TSException(t);
    }
  }

  /**
   * Same seconds-to-milliseconds rule as setDefaultAckTimeout, e.g. 60 is stored as 60000.
   */
  public void setDefaultMsgHistLifetime(long life)
    throws TSException
  {
    checkStatus(true);
    ITransaction txn = null;
    IDataSharedCursor c = null;
    validateTimeout(life);

    try {
      _defMsgHistLifetime = life;

      if(life > 0) _defMsgHistLifetime *= 1000L;
      c = _epCursor.getCursorClone();
      txn = c.startTXN();
      setParm(c, "histtimeout", _defMsgHistLifetime);
      c.destroy();
      txn.commitTXN();
    }
    catch(TSException e) {
      if(c != null) c.destroy();
      if(txn != null) {
        try { txn.abortTXN(); } catch(Exception t) {}
      }
      throw e;
    }
    catch(Throwable t) {
      if(c != null) c.destroy();
      if(txn != null) {
        try { txn.abortTXN(); } catch(Exception e) {}
      }
      throw new TSException(t);
    }
  }

  /**
   * Takes no argument and always turns the check on; turning it off is done with
   * resetDefaultMsgSeqCheck.
   */
  public void setDefaultMsgSeqCheck()
    throws TSException
  {
    checkStatus(true);
    ITransaction txn = null;
    IDataSharedCursor c = null;

    try {
      _defMsgSeqCheck = true;
      c = _epCursor.getCursorClone();
      txn = c.startTXN();
      setParm(c, "msgseqcheck", _defMsgSeqCheck);
      c.destroy();
      txn.commitTXN();
    }
    catch(TSException e) {
      if(c != null) c.destroy();
      if(txn != null) {
        try { txn.abortTXN(); } catch(Exception t) {}
      }
      throw e;
    }
    catch(Throwable t) {
      if(c != null) c.destroy();
      if(txn != null) {
        try { txn.abortTXN(); } catch(Exception e) {}
      }
      throw new TSException(t);
    }
  }

  /* +++ get methods +++ */
  public boolean isThreadPoolEnabled() {
    return _factory.isThreadPoolEnabled();
  }

  public PooledThread getPooledThread() {
    return _factory.getPooledThread();
  }

  /**
   * Each listener getter returns the endpoint's own listener, or the factory default when none is
   * set here.
   */
  public IMessageListener getDefaultProducerListener() {
    if(_defProducerListener == null) return _factory.getDefaultProducerListener();
    return _defProducerListener;
  }

  public IMessageListener getDefaultConsumerListener() {
    if(_defConsumerListener == null) return _factory.getDefaultConsumerListener();
    return _defConsumerListener;
  }

  IExceptionListener getExceptionListener() {
    if(_exceptionListener == null) return _factory.getDefaultExceptionListener();
    return _exceptionListener;
  }

  /**
   * Always null, whatever listeners are set.
   */
  public IMessageListener getDefaultListener() {
    return null;
  }

  /**
   * Converts the stored milliseconds back to seconds, e.g. 30000 gives 30; -1 defers to the
   * factory.
   */
  public long getDefaultAckTimeout() {
    if(_defMsgAckTimeout == -1) return _factory.getDefaultAckTimeout();

    long t = _defMsgAckTimeout;
    if(t > 0) t /= 1000L;
    return t;
  }

  /**
   * Same conversion as getDefaultAckTimeout, e.g. 60000 gives 60.
   */
  public long getDefaultMsgHistLifetime() {
    if(_defMsgHistLifetime == -1) return _factory.getDefaultMsgHistLifetime();

    long life = _defMsgHistLifetime;
    if(life > 0) life /= 1000L;
    return life;
  }

  public boolean getDefaultMsgSeqCheck() {
    if(_defMsgSeqCheck == false) return _factory.getDefaultMsgSeqCheck();

    return _defMsgSeqCheck;
  }

  /**
   * checkStatus() throws on an already stopped endpoint, so stop() cannot be repeated; resetting
   * `_state` makes new checkState callers block until start() posts it again.
   */
  public void stop()
    throws TSException
  {
    checkStatus();
    _state.semReset();
    _status = 3;
  }

  /**
   * Allowed from init or stopped; the latch is posted and the status set before checkState, so
   * that call waits only on the factory.
   */
  public void start()
    throws TSException
  {
    if(_status == 2) {
      String[] parms = new String[2];
      parms[0] = "Endpoint";
      parms[1] = getId();
      throw new TSException(EXCP012, parms, "{2} {3} is already started.");
    }

    _state.semPost();
    _status = 2;

    // Wait until the factory and this endpoint are running
    checkState();

    // A reject handler is made only once and only when some reject listener exists; a dedicated
    // thread also needs the reject store started, while pooled mode hands the handler to
    // invokeRejectHandler.
    if(getRejectListener() != null && _rejectMsgHandler == null) {
      _rejectMsgHandler = new RejectMsgHandler(this, getRejectListener());
      if(!isThreadPoolEnabled()) {
        _rejectThread = new Thread(_rejectMsgHandler);
        _rejectThread.setDaemon(true);

        String name = "reject:" + getId();
        _rejectThread.setName(name);
        _rejectThread.start();
        _rejectStore.start(false);
      }
      else {
        invokeRejectHandler(_rejectMsgHandler);
      }
    }

    // create exception queue and start thread
    // if an exception listener is registered
    IExceptionListener xl = getExceptionListener();
    // The exception machinery is built once, on the first start with a listener available, and
    // runs in dedicated or pooled mode like the reject handler.
    if(xl != null && _exceptHandler == null) {
      try {
        _exceptTxnData = TxnData.create();
        _exceptQueue = new DataQueue(_exceptTxnData.getData());
        _exceptHandler = new ExceptionHandler(xl);
        if(!isThreadPoolEnabled()) {
          _exceptThread = new Thread(_exceptHandler);
          _exceptThread.setDaemon(true);

          String name = "exception:" + getId();
          _exceptThread.setName(name);
          _exceptThread.start();
        }
        else {
          invokeExceptHandler(_exceptHandler);
        }
      }
      catch(Exception e) {
        // exception delivery stays unavailable if the queue can't be set up
      }
    }
  }

  /**
   * Starts the endpoint first, then each live producer and consumer; the casts assume the lists
   * hold TSProducer and TSConsumer objects.
   */
  public void startAll()
    throws TSException
  {
    if(_status == 2) {
      String[] parms = new String[2];
      parms[0] = "Endpoint";
      parms[1] = getId();
      throw new TSException(EXCP012, parms, "{2} {3} is already started.");
    }

    start();
    for(int i=0; i < _producers.size(); i++) {
      TSProducer p = (TSProducer)_producers.get(i);
      p.startAll();
    }

    for(int i=0; i < _consumers.size(); i++) {
      TSConsumer c = (TSConsumer)_consumers.get(i);
      c.startAll();
    }
  }

  /**
   * Order matters: new checkState callers are blocked first, then the reject store is quiesced,
   * then this waits on the activity count and adds back one unit before stopping.
   */
  public void quiesce()
    throws TSException
  {
    checkStatus();
    if(_status == 3) return;

    try {
      _state.semReset();
      _rejectStore.quiesce();
      // Any InterruptedException from this wait is reported as TSInterruptedException EXCP009.
      _activityCount.semWait();
      _activityCount.semIncrBy(1);
      stop();
    }
    catch(InterruptedException e) {
      throw new TSInterruptedException(EXCP009, null, "thread has been interrupted");
    }
  }

  /**
   * Blocks until the factory and then this endpoint allow work; start() and close() both post
   * `_state`.
   */
  public void checkState()
    throws TSException
  {
    try {
      _factory.checkState();
      _state.semWait();
    }
    catch(InterruptedException e) {
      throw new TSInterruptedException(EXCP009, null, "thread has been interrupted");
    }
  }

  /**
   * Returns true when the reject store is null, as after close(); otherwise false when the reject
   * store or any live producer or consumer holds messages.
   */
  public boolean isEmpty()
    throws TSException
  {
    boolean rc = true;

    if(_rejectStore == null) return rc;
    if(!_rejectStore.isEmpty()) return false;

    synchronized(_producers) {
      for(int i=0; i < _producers.size(); i++) {
        TSProducer p = (TSProducer)_producers.get(i);
        if(!p.isEmpty()) {
          rc = false;
          break;
        }
      }
    }

    // The consumer scan is skipped once a producer is found non-empty.
    if(rc) {
      synchronized(_consumers) {
        for(int i=0; i < _consumers.size(); i++) {
          TSConsumer c = (TSConsumer)_consumers.get(i);
          if(!c.isEmpty()) {
            rc = false;
            break;
          }
        }
      }
    }

    return rc;
  }

  /**
   * Marking the endpoint closed and posting `_state` first wakes threads blocked in checkState so
   * that they see the closed status.
   */
  public void close()
    throws TSException
  {
    if(isClosed()) {
      String[] parms = new String[2];
      parms[0] = getId();
      parms[1] = "EndPoint";

      throw new TSException(EXCP008, parms, "{2} {3} has been closed");
    }

    _status = 4;
    _state.semPost();

    if(_rejectStore != null) {
      _rejectStore.close();
      _rejectStore = null;
    }

    // shutdown() resets the handler's control latch and waitControl() blocks until run() posts it
    // on exit, so a dedicated handler has stopped before the next step.
    if(_rejectThread != null && _rejectThread.isAlive() && _rejectMsgHandler != null) {
      _rejectMsgHandler.shutdown();
      _rejectMsgHandler.waitControl();
      _rejectThread = null;
    }

    // A pooled handler is waited for only while it is running; when idle there is nothing to wait
    // on.
    if(_pooledRejectThread != null && _rejectMsgHandler != null) {
      if(_rejectMsgHandler.isActive()) {
        _rejectMsgHandler.shutdown();
        _rejectMsgHandler.waitControl();
      }
      _pooledRejectThread = null;
    }

    _rejectMsgHandler = null;

    // The exception handler is stopped in the same two ways, before its queue and transactional
    // data are closed.
    if(_exceptThread != null && _exceptThread.isAlive() && _exceptHandler != null) {
      _exceptHandler.shutdown();
      _exceptHandler.waitControl();
      _exceptThread = null;
    }

    if(_pooledExceptThread != null && _exceptHandler != null) {
      if(_exceptHandler.isActive()) {
        _exceptHandler.shutdown();
        _exceptHandler.waitControl();
      }
      _pooledExceptThread = null;
    }

    if(_exceptQueue != null) _exceptQueue.close();
    _exceptHandler = null;

    if(_exceptTxnData != null) {
      _exceptTxnData.close();
      _exceptTxnData = null;
    }

    // The loop ends only when each close() takes its object out of the list; the lock is
    // reentrant, so a removeProducer or removeConsumer call from this thread can take it.
    synchronized(_producers) {
      while(!_producers.isEmpty()) {
        TSProducer p = (TSProducer)_producers.get(0);
        p.close();
      }
    }

    synchronized(_consumers) {
      while(!_consumers.isEmpty()) {
        TSConsumer c = (TSConsumer)_consumers.get(0);
        c.close();
      }
    }

    // After this the endpoint no longer reaches the factory, so getters that fall back to factory
    // defaults cannot be used.
    _factory.removeEndpoint(this);
    _factory = null;

    _epContainer = null;
    _epProducerContainer = null;
    _epConsumerContainer = null;

    if(_epCursor != null) {
      _epCursor.destroy();
      _epCursor = null;
    }

    if(_epProducerCursor != null) {
      _epProducerCursor.destroy();
      _epProducerCursor = null;
    }

    if(_epConsumerCursor != null) {
      _epConsumerCursor.destroy();
      _epConsumerCursor = null;
    }

    if(_rejectCursor != null) {
      _rejectCursor.destroy();
      _rejectCursor = null;
    }

    _defProducerListener = null;
    _defConsumerListener = null;
    _exceptionListener = null;
    _state = null;
    _producers.removeAllElements();
    _consumers.removeAllElements();
  }

  public String getId() {
    return _id;
  }

  public IData getProducerStore() {
    return _epProducerContainer;
  }

  public IData getConsumerStore() {
    return _epConsumerContainer;
  }

  /**
   * Both list methods hand a fresh clone to getList, which destroys it.
   */
  public final String[] getProducerList()
    throws TSException
  {
    IDataSharedCursor c = null;
    checkStatus();

    try {
      c = _epProducerCursor.getCursorClone();
    }
    catch(DataException e) {
      throw new TSException(e);
    }

    return getList(c);
  }

  public final String[] getConsumerList()
    throws TSException
  {
    IDataSharedCursor c = null;
    checkStatus();

    try {
      c = _epConsumerCursor.getCursorClone();
    }
    catch(DataException e) {
      throw new TSException(e);
    }

    return getList(c);
  }

  /**
   * Walks the clone from its start inside a transaction and keeps only keys whose value is an
   * IData, so stored values such as the defaults do not appear as ids.
   */
  private String[] getList(IDataSharedCursor c)
    throws TSException
  {
    Vector epids = new Vector();
    String[] ids = null;
    ITransaction txn = null;

    try {
      txn = c.startTXN();

      while(c.next()) {
        String key = c.getKey();
        Object value = c.getValue();

        if(value instanceof IData) {
          epids.add(key);
        }
      }

      c.destroy();

      txn.commitTXN();
      txn = null;

      ids = new String[epids.size()];
      epids.copyInto(ids);

      epids.removeAllElements();
      return ids;
    }
    catch(Throwable t) {
      if(txn != null) {
        try { txn.abortTXN(); } catch(Exception e) {}
      }

      throw new TSException(t);
    }

  }

  /**
   * Closes an endpoint that was never closed and ignores any error raised while doing so.
   */
  protected void finalize()
    throws IOException
  {
    try {
      if(!isClosed()) close();
    }
    catch(Exception e) {}
  }

  /**
   * Saves the message state into the reject store under the caller's transaction, keyed by its
   * message id and sequence, so it commits or aborts with the caller's work.
   */
  public void _rejectMessage(TSMessageState ms, ITransaction txn)
    throws TSException
  {
    try {
      _rejectStore._persist(ms.getMsgId(), ms.getMsgSequence(), ms, txn, true);
    }
    catch(TSException e) {
      throw e;
    }
    catch(Exception e) {
      throw new TSException(e);
    }
  }

  /**
   * Dedicated mode posts the reject store's `_msgLock`, the semaphore that shutdown() also raises
   * to release the handler; pooled mode schedules another pooled run.
   */
  public void _notifyRejectHandler()
    throws TSException
  {
    if(_rejectMsgHandler != null) {
      if(!isThreadPoolEnabled()) {
        _rejectStore._msgLock.semPost();
      }
      else {
        invokeRejectHandler(_rejectMsgHandler);
      }
    }
  }

  /**
   * Used by RejectMsgHandler to clone a cursor that enlists the reject container in its
   * transactions.
   */
  IDataSharedCursor getRejectCursor() {
    return _rejectCursor;
  }

  public IRejectedMsgListener getRejectListener() {
    if(_rejectListener == null) return _factory.getDefaultRejectListener();
    return _rejectListener;
  }

  /**
   * Enqueues under the mutex in a separate transaction and posts the wake-up only after commit; on
   * failure the record is dropped, the transaction aborted and the mutex released.
   */
  public void addException(IData data) {
    ITransaction txn = null;

    try {
      _exceptQueueMutex.lock();

      txn = _exceptQueue.startTXN();
      _exceptQueue.enqueue(data);
      txn.commitTXN();
      _exceptQueueMutex.unlock();
      _exceptQueueLock.semPost();

      if(isThreadPoolEnabled()) invokeExceptHandler(_exceptHandler);
    }
    catch(Throwable t) {
      if(txn != null) {
        try { txn.abortTXN(); } catch(Exception e) {}
      }
      _exceptQueueMutex.unlock();
    }
  }

  /**
   * Acts only while started and while the handler is idle; waitControl() returns once run() has
   * set `_active` and posted, so another call right after sees the handler as active.
   */
  void invokeRejectHandler(RejectMsgHandler listener)
    throws TSException
  {
    if(_status != 2) return;

    if(!listener.isActive()) {
      checkStatus();
      checkState();

      _pooledRejectThread = getPooledThread();
      listener.setControl();
      _pooledRejectThread.runTarget(listener);
      listener.waitControl();
    }
  }

  /**
   * Same hand-off as invokeRejectHandler, without the status and state checks.
   */
  void invokeExceptHandler(ExceptionHandler listener) {
    if(_status != 2) return;

    if(!listener.isActive()) {
      _pooledExceptThread = getPooledThread();
      listener.setControl();
      _pooledExceptThread.runTarget(listener);
      listener.waitControl();
    }
  }

  /**
   * Notification registration and events are both passed straight to the factory.
   */
  public void registerNotify(Object object, INotifyListener listener)
    throws TSException
  {
    _factory.registerNotify(object, listener);
  }

  public void notifyEvent(Object object)
    throws TSException
  {
    _factory.notifyEvent(object);
  }

  /**
   * Drains the reject store and passes each rejected payload to the listener, with this object as
   * the callback; ack and nack act on the current `_msgid`, while rejectMessage, commit and
   * rollback always throw EXCP010.
   */
  class RejectMsgHandler implements IMessageCB, Runnable  {
    TSEndPoint _parent;
    IRejectedMsgListener _listener;
    TSMessageStore _store;
    boolean _done = false;
    boolean _active = false;
    int _invokes = 0;
    private int _exceptCnt;
    /**
     * Used only when the reject store is transacted, so that successive operations share one
     * transaction.
     */
    private ITransaction _txn;
    private String _msgid;
    private LatchedSemaphore _control = new LatchedSemaphore(true);
    /**
     * Passed to the store's next-message and ack calls.
     */
    private Hashtable _pendingDeletes = new Hashtable();

    RejectMsgHandler(TSEndPoint parent, IRejectedMsgListener listener) {
      _parent = parent;
      _listener = listener;

      try {
        _store = (TSMessageStore)_parent.getRejectMsgStore();
      }
      catch(TSException e) {}
    }

    /**
     * For a transacted store, the first cursor starts `_txn` and later cursors join it; otherwise
     * each call gets its own transaction.
     */
    ITransaction _startTXN(IDataSharedCursor c)
      throws TransactionException
    {
      synchronized(_store._txnLock) {
        if(_store._transacted) {
          if(_txn == null) _txn = c.startTXN();
          else _txn.joinTXN(c);

          return _txn;
        }
        return c.startTXN();
      }
    }

    /**
     * Commits and returns null when the store is not transacted, which tells callers that nothing
     * is left to abort; a transacted store gets the transaction back still open.
     */
    ITransaction _endTXN(ITransaction txn)
      throws TransactionException
    {
      synchronized(_store._txnLock) {
        if(_store._transacted == false) {
          txn.commitTXN();
          if(txn == _txn) _txn = null;
          return null;
        }
        return txn;
      }
    }

    /**
     * Aborts only when the store is not transacted; a transacted store keeps the shared
     * transaction.
     */
    ITransaction _abortTXN(ITransaction txn)
      throws TransactionException
    {
      synchronized(_store._txnLock) {
        if(_store._transacted == false) {
          txn.abortTXN();
          if(txn == _txn) _txn = null;
          return null;
        }
        return txn;
      }
    }

    /**
     * The transaction covers the reject container and the store's message-state index; the clones
     * are used only to enlist them and are destroyed at once.
     */
    public void ackMessage()
      throws TSException
    {
      IDataSharedCursor msg = null;
      ITransaction txn = null;

      _parent.checkStatus();
      _store.checkTransState(false);

      try {
        int retry = 0;
        for(;;) {
          try {
            msg = _parent.getRejectCursor().getCursorClone();
            txn = _startTXN( msg );
            msg.destroy();
            msg = _store._msgStateIndexCursor.getCursorClone();
            txn.joinTXN(msg);
            msg.destroy();
            msg = null;
            _store._ackMessage(_msgid, txn, _pendingDeletes);
          }
          catch(TSDeadlockException e) {
            try {
              txn = _abortTXN(txn);
            }
            catch(Exception e2) {}

            if(++retry > 3) { throw e; }
            synchronized(this) {
               try {
                 this.wait(100L);
               }
               catch(InterruptedException t) {
                 throw new TSInterruptedException(t);
               } continue;
            }
          } break;
        }

        txn = _endTXN( txn );
      }
      catch(TSException e) {
        if(msg != null) msg.destroy();
        if(txn != null) {
          try { txn = _abortTXN(txn); } catch(Exception t) {}
        }
        throw e;
      }
      catch(Throwable t) {
        if(msg != null) msg.destroy();
        if(txn != null) {
          try { txn = _abortTXN(txn); } catch(Exception t2) {}
        }
        throw new TSException(t);
      }
    }

    /**
     * Same retry scheme as ackMessage, but the precheck uses the store's status instead of the
     * endpoint's.
     */
    public void nackMessage()
      throws TSException
    {
      IDataSharedCursor msg = null;
      ITransaction txn = null;

      _store.checkStatus();
      _store.checkTransState(false);

       try {
         int retry = 0;
         for(;;) {
           try {
             msg = _parent.getRejectCursor().getCursorClone();
             txn = _startTXN( msg );
             msg.destroy();
             msg = _store._msgStateIndexCursor.getCursorClone();
             txn.joinTXN( msg );
             msg.destroy(); msg = null;
             _store._nackMessage( _msgid, txn );
            }
            catch(TSDeadlockException e) {
              txn = _abortTXN( txn );
              if(++retry > 3) throw e;
              synchronized(this) {
                try {
                  this.wait(100L);
                }
                catch (InterruptedException t) {
                  throw new TSInterruptedException(t);
                }
                continue;
             }
            } break;
          }

          txn = _endTXN( txn );
       }
       catch(TSException e) {
         if(msg != null) msg.destroy();
         if(txn != null) { try { txn = _abortTXN( txn ); } catch(Exception t) {} }
         throw e;
       }
       catch(Throwable t) {
         if(msg != null) msg.destroy();
         if(txn != null) { try { txn = _abortTXN( txn ); } catch(Exception t2) {} }
         throw new TSException(t);
       }
    }

    public void rejectMessage(Object errinfo)
      throws TSException
    {
      String[] parms = new String[1];
      parms[0] = "rejectMessage()";

      throw new TSException(EXCP010, parms, "method [{2}] is not allowed from a rejected message handler.");
    }

    public void commit()
      throws TSException
    {
      String[] parms = new String[1];
      parms[0] = "commit()";

      throw new TSException(EXCP010, parms, "method [{2}] is not allowed from a rejected message handler.");
    }

    public void rollback()
      throws TSException
    {
      String[] parms = new String[1];
      parms[0] = "rollback()";

      throw new TSException(EXCP010, parms, "method [{2}] is not allowed from a rejected message handler.");
    }

    public String getId() {
      return _parent.getId();
    }

    public boolean isTransacted()
      throws TSException
    {
      _store.checkStatus();
      return _store.isTransacted();
    }

    public boolean isAutoAcknowledge()
      throws TSException
    {
      _store.checkStatus();
      return _store.isAutoAcknowledge();
    }

    public boolean isClientAcknowledge()
      throws TSException
    {
      _store.checkStatus();
      return _store.isClientAcknowledge();
    }

    /**
     * Marking active and posting `_control` releases the invoker waiting in waitControl before any
     * message is processed.
     */
    public void run() {
      Object payload = null;
      IData data = null;
      IDataSharedCursor msg = null;
      TSMessageState ms = null;
      ITransaction txn = null;

      _active = true;
      _control.semPost();

      _exceptCnt = 0;
      int retry = 0;

      while(!_done) {
        try {
          if(_parent.isClosed()) break;
          // Only a dedicated thread waits on the store state; a pooled run was already gated by
          // invokeRejectHandler.
          if(!_parent.isThreadPoolEnabled()) {
            _store.checkState();
          }

          msg = _parent.getRejectCursor().getCursorClone();
          txn = _startTXN( msg );
          msg.destroy();
          msg = _store._msgStateIndexCursor.getCursorClone();
          txn.joinTXN( msg );
          msg.destroy(); msg = null;
          data = _store._nextMessage(0L, txn, _pendingDeletes);
          // The store entry wraps an inner state whose payload is taken out and detached before
          // the transaction ends, so the listener gets the payload separately from the state.
          if(data != null) {
            _msgid = ((TSMessageState)data).getMsgId();
            ms = (TSMessageState)((TSMessageState)data).getMessage();
            payload = ms.getMessage();
            ms.removeMessage();
            if(!_parent.isThreadPoolEnabled()) _store.checkState();

            // commits here unless the store is transacted
            txn = _endTXN( txn );
            _store.incrActivity();
            try {
              _listener.handleMessage(payload, ms, this);
            }
            catch(Exception e) { _store.processException(data, e); }
            _store.decrActivity();

            continue;
          }

          // With no message, a dedicated thread loops again while `_done` is false, and a pooled
          // run returns to free its pool thread.
          txn = _endTXN( txn );
          if(!_parent.isThreadPoolEnabled() && !_done) continue;
          else break;
        }
        catch(TSInterruptedException e) {
          if(msg != null) msg.destroy();
          if(txn != null) {
            try { txn = _abortTXN( txn ); } catch(Exception t) {}
          }
          break;
        }
        catch(TSDeadlockException e) {
          if(msg != null) msg.destroy();
          if(txn != null) {
            try { txn = _abortTXN( txn ); } catch(Exception t) {}
          }
          if(++retry <= 3) {
            synchronized(this) {
              try { this.wait(100L); }
              catch (InterruptedException t) { break; }
            } continue;
          }
          _store.processException(data, e); break;
        }
        catch(DataInterruptedException e) {
          if(msg != null) msg.destroy();
          if(txn != null) {
            try { txn = _abortTXN(txn); } catch(Exception t) {}
          }
          break;
        }
        catch(InterruptedException e) {
          if(msg != null) msg.destroy();
          if(txn != null) {
            try { txn = _abortTXN(txn); } catch(Exception t) {}
          }
          break;
        }
        catch(Throwable t) {
          if(msg != null) msg.destroy();
          if(txn != null) {
            try { txn = _abortTXN(txn); } catch(Exception t2) {}
          }
          if(_exceptCnt++ <= 3) _store.processException(data, new TSException(t));
          else { _txn = null; break; }
        }
      }
      _active = false;
      _control.semPost();
    }

    /**
     * Sets `_done`, resets `_control` so waitControl waits for run's exit post, then raises
     * `_msgLock` by the absolute signal count plus one and posts it, e.g. a count of -2 gives
     * semIncrBy(3) followed by semPost().
     */
    void shutdown() {
      if(!_done) {
        _done = true;
        setControl();
        int cnt = _store._msgLock.getSignalCount();
        if (cnt < 0) cnt *= -1;
        _store._msgLock.semIncrBy(cnt + 1);
        _store._msgLock.semPost();
      }
    }

    boolean isActive() {
      return _active;
    }

    void setControl() {
      _control.semReset();
    }

    void waitControl() {
      try {
        _control.semWait();
      }
      catch(InterruptedException e) {}
    }
  }

  /**
   * Drains the exception queue and calls the listener with the record, its MESSAGE value and its
   * EXCEPTION value.
   */
  class ExceptionHandler implements Runnable {
    private IExceptionListener _listener;
    private boolean _done = false;
    private boolean _pendingDelivery = false;
    private boolean _active;
    private LatchedSemaphore _control = new LatchedSemaphore();

    public ExceptionHandler(IExceptionListener listener) {
      _listener = listener;
      _active = false;
    }

    /**
     * Each dequeue runs in its own transaction under `_exceptQueueMutex`, which is released before
     * the listener is called.
     */
    public void run() {
      ITransaction txn = null;
      IData data = null;
      Object msg = null;
      Exception exception = null;
      IDataCursor cursor = null;

      _active = true;
      _control.semPost();

      while( !_done && !isClosed() ) {
        try {
          _exceptQueueMutex.lock();
          txn = _exceptQueue.startTXN();
          data = (IData)_exceptQueue.dequeueCommit(-1L);
          _exceptQueueMutex.unlock();

          // An empty queue commits the empty transaction; a closed endpoint ends the loop, pooled
          // mode returns, and a dedicated thread waits on `_exceptQueueLock`.
          if(data == null) {
            txn.commitTXN();
            txn = null;

            if(isClosed()) {
              _done = true;
              break;
            }

            if(!isClosed() && isThreadPoolEnabled()) {
              break;
            }

            try {
              _exceptQueueLock.semWait();
              if(_done) break;
            }
            catch(InterruptedException e) {
              _done = true;
              break;
            }
          }
          else {
            // The MESSAGE and EXCEPTION entries are removed from the record before commit, so the
            // record passed as the message state no longer holds them; the cast assumes every
            // queued record is an IMessageState.
            cursor = data.getCursor();
            if(cursor.first("MESSAGE")) {
              msg = cursor.getValue();
              cursor.delete();
            }

            if(cursor.first("EXCEPTION")) {
              exception = (Exception)cursor.getValue();
              cursor.delete();
            }
            cursor.destroy();

            txn.commitTXN();
            txn = null;

            if(!isClosed()) {
              _listener.handleException((IMessageState)data, msg, exception);
              data = null;
            }
            else {
              break;
            }
          }
        }
        catch(Throwable t) {
          if(txn != null) {
            try { txn.abortTXN(); } catch(Exception t2) {}
          }
          data = null;
          if(_exceptQueueMutex.isAcquired()) _exceptQueueMutex.unlock();
        }
      }
      _active = false;
      _control.semPost();
    }

    /**
     * Same release scheme as the reject handler, using `_exceptQueueLock` so a thread blocked in
     * semWait wakes and sees `_done`.
     */
    void shutdown() {
      if (!_done) {
         _done = true;
         setControl();
         int cnt = _exceptQueueLock.getSignalCount();
         if (cnt < 0) cnt *= -1;
         _exceptQueueLock.semIncrBy(cnt + 1);
         _exceptQueueLock.semPost();
      }
    }

    boolean isActive() {
      return _active;
    }

    void setControl() {
      _control.semReset();
    }

    void waitControl() {
      try {
        _control.semWait();
      }
      catch(InterruptedException e) {}
    }
  }
}
