package com.wm.app.store;

import com.wm.app.log.JournalLogManager;
import com.wm.app.store.impl.TSEndPoint;
import com.wm.app.store.impl.TSMessageStore;
import com.wm.app.store.impl.TSSimpleQueue;
import com.wm.data.DataException;
import com.wm.data.IData;
import com.wm.data.IDataAdmin;
import com.wm.data.IDataFactory;
import com.wm.data.IDataSharedCursor;
import com.wm.driver.data.fs.FSData;
import com.wm.driver.data.fs.FSException;
import com.wm.txn.ITransaction;
import com.wm.util.JournalLogger;
import com.wm.util.data.MemData;
import com.wm.util.pool.PooledObject;
import com.wm.util.pool.PooledThread;
import com.wm.util.pool.ThreadPool;
import com.wm.util.sync.CountingSemaphore;
import com.wm.util.sync.LatchedSemaphore;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Factory of the transient store. It opens the backing document of its type (PERSISTENT: an
 * FSData store named by the fsdata.* properties; VOLATILE: a document in memory; IDATASTORE: the
 * transactional IData given in the properties under "idata") and keeps in it the endpoint,
 * reject-message and simple queue containers and its own defaults. A timeout manager thread
 * redelivers messages whose acknowledgement timed out, drops expired message history and writes
 * a persistent store back to disk. _status holds 1 (init), 2 (started), 3 (stopped) or 4 (closed).
 */
public class TransientStoreFactory implements ITSFactory {

	/**
	 * Message codes of the TSExceptions thrown here. Look them up by the string value; the
	 * constant's number does not match the code.
	 */
	private static final String EXCP001 = "BAT.0000.0001";
	private static final String EXCP002 = "BAT.0000.0002";
	private static final String EXCP003 = "BAT.0000.0003";
	private static final String EXCP004 = "BAT.0000.0021";
	private static final String EXCP005 = "BAT.0000.0026";
	private static final String EXCP006 = "BAT.0000.0027";
	private static final String EXCP007 = "BAT.0000.0029";
	private static final String EXCP008 = "BAT.0000.0030";
	private static final String EXCP009 = "BAT.0000.0031";
	private static final String EXCP010 = "BAT.0000.0033";
	private static final String EXCP011 = "BAT.0000.0034";
	private static final String EXCP012 = "BAT.0000.0040";
	private static final String EXCP013 = "BAT.0000.0041";

	// Containers kept in the root document of the store
	static final String ENDPOINTS = "Endpoints Container";
	static final String REJECTS = "Reject Messages Container";
	static final String SIMPLE_QUEUES = "SimpleQueues Container";
	static final String SIMPLE_QUEUE_PARMS = "SimpleQueue Parms Container";

	// Key of the backing document for the IDATASTORE type
	static final String IDATA_PROPERTY = "idata";

	private static final int DEF_POOL_MIN = 1;
	private static final int DEF_POOL_MAX = 10;
	/**
	 * In milliseconds, because the timeout manager passes it to Object.wait.
	 */
	private static final int DEF_TIMEOUT_INTERVAL = 5000;

	// Log code of a failed write of the store (TSLogMsgs)
	private static final int LOG_SAVE_ERROR = 9;

	private static JournalLogManager _logManager;
	private static String _componentId;
	/**
	 * -1 until setupLog is called; until then, write errors are not logged.
	 */
	private static int _facility = -1;

	private final int _type;
	private final FSData _fsdata;
	private final String _name;
	private IData _root;
	private IDataSharedCursor _rootCursor;
	private IData _epStore;
	private IDataSharedCursor _epCursor;
	private IDataSharedCursor _rejectCursor;
	private IDataSharedCursor _sqCursor;
	private IDataSharedCursor _sqParmCursor;

	/**
	 * Stored in milliseconds. -1 means inherit and 0 means none, as validateTimeout accepts them.
	 */
	private long _defMsgAckTimeout = -1;
	private long _defMsgHistLifetime = -1;
	private boolean _defMsgSeqCheck = false;

	private IMessageListener _defProducerListener;
	private IMessageListener _defConsumerListener;
	private IRejectedMsgListener _defRejectListener;
	private IExceptionListener _defExceptionListener;

	private final Vector _endpoints = new Vector();
	private final Vector _simpleQueues = new Vector();
	private final List _msgStores = new Vector();

	private int _poolMin = DEF_POOL_MIN;
	private int _poolMax = DEF_POOL_MAX;
	private ThreadPool _threadPool;
	private boolean _externalPool = false;
	private boolean _threadPoolEnabled = false;

	private int _timeoutInterval = DEF_TIMEOUT_INTERVAL;
	private boolean _timeoutMgrEnabled = true;
	private TimeoutMgr _timeoutMgr;

	private NotifyHandler _notifyHandler;

	/**
	 * Released while the factory is started. checkState callers block on it while the factory is
	 * stopped or not yet started.
	 */
	private final LatchedSemaphore _state = new LatchedSemaphore();
	/**
	 * incrActivity takes one unit from this count and decrActivity gives it back. quiesce waits on
	 * it before the status becomes STOPPED.
	 */
	private final CountingSemaphore _activityCount = new CountingSemaphore(1);
	private volatile byte _status = INIT;
	/**
	 * Set by any change, cleared by a write. It is volatile so save can test it without taking
	 * _saveLock.
	 */
	private volatile boolean _dirty = false;
	private final Object _saveLock = new Object();

	private TransientStoreFactory(int type, FSData fsdata, IData root, String name) throws TSException {
		ITransaction txn = null;
		IDataSharedCursor c = null;

		_type = type;
		_fsdata = fsdata;
		_root = root;
		_name = name;

		try {
			_rootCursor = _root.getSharedCursor();
			c = _rootCursor.getCursorClone();
			// All container setup runs in one transaction. A null transaction means the IData
			// cannot do transactions.
			txn = c.startTXN();
			if (txn == null) {
				throw new TSException(EXCP009, null, "IDATASTORE type requires a transacted IData implemenation");
			}

			_epStore = container(c, ENDPOINTS, false);
			_epCursor = _epStore.getSharedCursor();
			_rejectCursor = container(c, REJECTS, false).getSharedCursor();
			_sqCursor = container(c, SIMPLE_QUEUES, true).getSharedCursor();
			_sqParmCursor = container(c, SIMPLE_QUEUE_PARMS, false).getSharedCursor();

			Object o = getParm(c, "acktimeout");
			if (o != null)
				_defMsgAckTimeout = ((Long) o).longValue();

			o = getParm(c, "histtimeout");
			if (o != null)
				_defMsgHistLifetime = ((Long) o).longValue();

			o = getParm(c, "msgseqcheck");
			if (o != null)
				_defMsgSeqCheck = ((Boolean) o).booleanValue();

			// The values just read are written back, so a new store gets all three keys. setParm
			// also sets _dirty, so a persistent store is written on the first cycle.
			setParm(c, "acktimeout", _defMsgAckTimeout);
			setParm(c, "histtimeout", _defMsgHistLifetime);
			setParm(c, "msgseqcheck", _defMsgSeqCheck);

			// The cursor is nulled after destroy, and txn after commit, so abort does not release
			// either one a second time.
			c.destroy();
			c = null;
			txn.commitTXN();
			txn = null;
		} catch (TSException e) {
			abort(c, txn);
			throw e;
		} catch (Throwable t) {
			abort(c, txn);
			if (_type == IDATASTORE) {
				throw new TSException(EXCP009, null, "IDATASTORE type requires a transacted IData implemenation");
			}
			throw new TSException(t);
		}
	}

	/**
	 * Finds or creates a container of the root. The simple queue container holds documents that
	 * report their size, as TSSimpleQueue counts its entries through IDataAdmin.
	 */
	private static IData container(IDataSharedCursor c, String key, boolean admin) throws DataException {
		// A value under the key that is not an IData is deleted, and a new container is added at
		// the end of the root.
		if (c.first(key)) {
			Object v = c.getValue();
			if (v instanceof IData) {
				if (!admin || v instanceof IDataAdmin)
					return (IData) v;
				// a container written without size support is carried over into one with it
				QueueData q = new QueueData();
				IDataSharedCursor from = ((IData) v).getSharedCursor();
				IDataSharedCursor to = q.getSharedCursor();
				while (from.next()) {
					Object e = from.getValue();
					// Only one level of nested documents is copied into QueueData; deeper levels
					// are kept as they are.
					if (e instanceof IData && !(e instanceof IDataAdmin)) {
						QueueData qe = new QueueData();
						IDataSharedCursor ef = ((IData) e).getSharedCursor();
						IDataSharedCursor et = qe.getSharedCursor();
						while (ef.next())
							et.insertAfter(ef.getKey(), ef.getValue());
						ef.destroy();
						et.destroy();
						e = qe;
					}
					to.insertAfter(from.getKey(), e);
				}
				from.destroy();
				to.destroy();
				// The copy replaces the old container under the same key.
				c.setValue(q);
				return q;
			}
			c.delete();
		}
		if (admin) {
			QueueData q = new QueueData();
			c.last();
			c.insertAfter(key, q);
			return q;
		}
		c.last();
		return c.insertDataAfter(key);
	}

	/**
	 * The cursor is released before the transaction is aborted. An abort failure is swallowed so
	 * the caller rethrows the first error.
	 */
	private static void abort(IDataSharedCursor c, ITransaction txn) {
		if (c != null)
			c.destroy();
		if (txn != null) {
			try {
				txn.abortTXN();
			} catch (Exception e) {
				// the original error is reported
			}
		}
	}

	// -----------------------------------------------------------------
	// Creation and logging
	// -----------------------------------------------------------------

	/**
	 * Opens a transient store of the given type (PERSISTENT, VOLATILE or IDATASTORE) with the
	 * given properties.
	 */
	public static TransientStoreFactory create(Properties props, int type) throws TSException {
		// A null props becomes an empty set; for PERSISTENT that empty set is what FSData
		// receives.
		if (props == null)
			props = new Properties();

		switch (type) {
			case PERSISTENT: {
				FSData fs;
				try {
					fs = new FSData(props);
				} catch (FSException e) {
					throw new TSException(EXCP007, e);
				}
				// The name appears in messages, the log and the thread names.
				String name = props.getProperty(FSData.KEY_DBNAME, "FSData");
				try {
					return new TransientStoreFactory(type, fs, fs.getData(), name);
				} catch (TSException e) {
					// The FSData opened above is closed again if the factory cannot be built.
					try {
						fs.close();
					} catch (Exception e2) {
						// the original error is reported
					}
					throw e;
				}
			}
			case VOLATILE:
				// No FSData here, so save never writes anything.
				return new TransientStoreFactory(type, null, IDataFactory.create(), "volatile");
			case IDATASTORE: {
				// Read with Properties.get, not getProperty, because the value is an IData object,
				// not a string.
				Object o = props.get(IDATA_PROPERTY);
				if (!(o instanceof IData)) {
					throw new TSException(EXCP008, null, "IData backing store is null, required");
				}
				return new TransientStoreFactory(type, null, (IData) o, IDATA_PROPERTY);
			}
			default: {
				String[] parms = new String[] { String.valueOf(type) };
				throw new TSException(EXCP007, parms,
						"the transient store type {2} specified could not be initialized.");
			}
		}
	}

	/**
	 * Sets where the store reports: the log manager, the component id and the facility code of
	 * the store messages.
	 */
	public static void setupLog(JournalLogManager mgr, String compId, int facility) {
		_logManager = mgr;
		_componentId = compId;
		_facility = facility;
	}

	// -----------------------------------------------------------------
	// Containers and parameters, used by the endpoints and simple queues
	// -----------------------------------------------------------------

	/** The container that holds the endpoints by id. */
	public IData getStore() {
		return _epStore;
	}

	/** The cursor of the container that holds the reject-message container of each endpoint. */
	public IDataSharedCursor getRejectCursor() {
		return _rejectCursor;
	}

	/** The cursor of the container that holds the messages of each simple queue. */
	public IDataSharedCursor getSimpleQueueCursor() {
		return _sqCursor;
	}

	/** The cursor of the container that holds the mode of each simple queue. */
	public IDataSharedCursor getSimpleQueueParmCursor() {
		return _sqParmCursor;
	}

	public Object getParm(IDataSharedCursor cursor, String key) throws TSException {
		try {
			// Returns null both for an absent key and for a stored null.
			if (cursor.first(key))
				return cursor.getValue();
			return null;
		} catch (DataException e) {
			throw new TSException(e);
		}
	}

	/** Replaces the value of the key, or adds it at the end of the container. */
	public void setParm(IDataSharedCursor cursor, String key, Object value) throws TSException {
		try {
			if (cursor.first(key)) {
				cursor.setValue(value);
			} else {
				cursor.last();
				cursor.insertAfter(key, value);
			}
			// The store is marked changed right away, before the caller commits its transaction.
			_dirty = true;
		} catch (DataException e) {
			throw new TSException(e);
		}
	}

	/** -1 (inherit) and 0 (none) are accepted besides positive values. */
	public void validateTimeout(long to) throws TSException {
		if (to < -1) {
			String[] parms = new String[] { String.valueOf(to) };
			throw new TSException(EXCP004, parms, "invalid timeout value {2}, must be > 0");
		}
	}

	// -----------------------------------------------------------------
	// Registration
	// -----------------------------------------------------------------

	public void addEndpoint(TSEndPoint ep) {
		synchronized (_endpoints) {
			if (!_endpoints.contains(ep))
				_endpoints.add(ep);
		}
	}

	public void removeEndpoint(TSEndPoint ep) {
		synchronized (_endpoints) {
			_endpoints.removeElement(ep);
		}
	}

	public void addSimpleQueue(TSSimpleQueue sq) {
		synchronized (_simpleQueues) {
			if (!_simpleQueues.contains(sq))
				_simpleQueues.add(sq);
		}
	}

	public void removeSimpleQueue(TSSimpleQueue sq) {
		synchronized (_simpleQueues) {
			_simpleQueues.removeElement(sq);
		}
	}

	/** Registers an open message store with the timeout manager. */
	public void addMsgStore(TSMessageStore ms) {
		synchronized (_msgStores) {
			if (!_msgStores.contains(ms))
				_msgStores.add(ms);
		}
	}

	public void removeMsgStore(TSMessageStore ms) {
		synchronized (_msgStores) {
			_msgStores.remove(ms);
		}
	}

	/** Marks the backing document as changed, so the next cycle writes it. */
	public void setDirty() {
		_dirty = true;
	}

	/**
	 * Writes a persistent store to disk if it changed since the last write; while closing, the
	 * final write of close does it.
	 */
	public void save() {
		// Tested outside the lock first, so an unchanged store costs no locking. Once the status
		// is CLOSED, the write is left to close.
		if (_fsdata == null || !_dirty || _status == CLOSED)
			return;

		synchronized (_saveLock) {
			if (!_dirty)
				return;
			// Cleared before the write. A change made during the write sets it again, and the next
			// cycle writes that change.
			_dirty = false;
			try {
				_fsdata.save();
			} catch (Throwable t) {
				// A failed write leaves the store marked, so the next cycle tries again.
				_dirty = true;
				if (_facility >= 0)
					JournalLogger.logError(LOG_SAVE_ERROR, _facility, _name, t.toString());
			}
		}
	}

	// -----------------------------------------------------------------
	// Activity and state
	// -----------------------------------------------------------------

	public void incrActivity() {
		synchronized (_activityCount) {
			_activityCount.semDecrBy(1);
		}
	}

	public void decrActivity() {
		synchronized (_activityCount) {
			_activityCount.semPost();
		}
	}

	/** Blocks while the factory is stopped or not yet started; fails once it is closed. */
	public void checkState() throws TSException {
		// Checked before and after the wait. close posts _state, so blocked callers wake up and
		// fail with TSClosedException.
		checkStatus(true);
		try {
			_state.semWait();
		} catch (InterruptedException e) {
			throw new TSInterruptedException(EXCP006, null, "thread has been interrupted");
		}
		checkStatus(true);
	}

	/**
	 * true makes only the closed state fail; false makes the stopped state fail as well.
	 */
	private void checkStatus(boolean chkcloseonly) throws TSException {
		if (_status == CLOSED) {
			String[] parms = new String[] { _name, "Factory" };
			throw new TSClosedException(EXCP005, parms, "{2} {3} has been closed");
		}
		if (!chkcloseonly && _status == STOPPED) {
			String[] parms = new String[] { _name, "Factory" };
			throw new TSStoppedException(EXCP011, parms, "{2} {3} has been stopped.");
		}
	}

	public boolean isStarted() {
		return _status == STARTED;
	}

	public boolean isStopped() {
		return _status == STOPPED;
	}

	public boolean isClosed() {
		return _status == CLOSED;
	}

	// -----------------------------------------------------------------
	// Defaults
	// -----------------------------------------------------------------

	public void setDefaultProducerListener(IMessageListener listener) throws TSException {
		checkStatus(true);
		_defProducerListener = listener;
	}

	public void setDefaultConsumerListener(IMessageListener listener) throws TSException {
		checkStatus(true);
		_defConsumerListener = listener;
	}

	public void setDefaultRejectListener(IRejectedMsgListener listener) throws TSException {
		checkStatus(true);
		_defRejectListener = listener;
	}

	public void setDefaultExceptionListener(IExceptionListener listener) throws TSException {
		checkStatus(true);
		_defExceptionListener = listener;
	}

	public IMessageListener getDefaultProducerListener() {
		return _defProducerListener;
	}

	public IMessageListener getDefaultConsumerListener() {
		return _defConsumerListener;
	}

	public IRejectedMsgListener getDefaultRejectListener() {
		return _defRejectListener;
	}

	public IExceptionListener getDefaultExceptionListener() {
		return _defExceptionListener;
	}

	/**
	 * Like the endpoint defaults, the value is given in seconds and kept in milliseconds; zero and
	 * negative values are kept as they are.
	 */
	public void setDefaultAckTimeout(long ackTimeout) throws TSException {
		checkStatus(true);
		validateTimeout(ackTimeout);
		// Example: 30 seconds is kept as 30000. 0 and -1 are kept as given.
		_defMsgAckTimeout = ackTimeout > 0 ? ackTimeout * 1000L : ackTimeout;
		storeParm("acktimeout", _defMsgAckTimeout);
	}

	public void resetDefaultAckTimeout() throws TSException {
		checkStatus(true);
		_defMsgAckTimeout = -1;
		storeParm("acktimeout", _defMsgAckTimeout);
	}

	public void setDefaultMsgHistLifetime(long lifetime) throws TSException {
		checkStatus(true);
		validateTimeout(lifetime);
		_defMsgHistLifetime = lifetime > 0 ? lifetime * 1000L : lifetime;
		storeParm("histtimeout", _defMsgHistLifetime);
	}

	public void resetDefaultMsgHistLifetime() throws TSException {
		checkStatus(true);
		_defMsgHistLifetime = -1;
		storeParm("histtimeout", _defMsgHistLifetime);
	}

	public void setDefaultMsgSeqCheck() throws TSException {
		checkStatus(true);
		_defMsgSeqCheck = true;
		storeParm("msgseqcheck", _defMsgSeqCheck);
	}

	public void resetDefaultMsgSeqCheck() throws TSException {
		checkStatus(true);
		_defMsgSeqCheck = false;
		storeParm("msgseqcheck", _defMsgSeqCheck);
	}

	/**
	 * Each default is written in its own transaction on the root document.
	 */
	private void storeParm(String key, Object value) throws TSException {
		IDataSharedCursor c = null;
		ITransaction txn = null;
		try {
			c = _rootCursor.getCursorClone();
			txn = c.startTXN();
			setParm(c, key, value);
			c.destroy();
			c = null;
			txn.commitTXN();
			txn = null;
		} catch (TSException e) {
			abort(c, txn);
			throw e;
		} catch (Throwable t) {
			abort(c, txn);
			throw new TSException(t);
		}
	}

	/** The default ack timeout in seconds; -1 when none is set. */
	public long getDefaultAckTimeout() {
		long t = _defMsgAckTimeout;
		// Integer division: 30000 ms gives 30, and 1500 ms gives 1.
		if (t > 0)
			t /= 1000L;
		return t;
	}

	/** The default message history lifetime in seconds; -1 when none is set. */
	public long getDefaultMsgHistLifetime() {
		long life = _defMsgHistLifetime;
		if (life > 0)
			life /= 1000L;
		return life;
	}

	public boolean getDefaultMsgSeqCheck() {
		return _defMsgSeqCheck;
	}

	// -----------------------------------------------------------------
	// Thread pool
	// -----------------------------------------------------------------

	public void setThreadPoolMin(int minsize) throws TSException {
		checkStatus(true);
		// A negative value becomes 0. The upper bound is raised to at least the minimum; e.g. min
		// 15 with max 10 gives bounds 15..15. An external pool is not resized.
		_poolMin = minsize < 0 ? 0 : minsize;
		if (_threadPool != null && !_externalPool)
			_threadPool.setBounds(_poolMin, Math.max(_poolMin, _poolMax));
	}

	public void setThreadPoolMax(int maxsize) throws TSException {
		checkStatus(true);
		// A value below 1 becomes 1. The lower bound is cut to the maximum; e.g. max 3 with min 5
		// gives bounds 3..3.
		_poolMax = maxsize < 1 ? 1 : maxsize;
		if (_threadPool != null && !_externalPool)
			_threadPool.setBounds(Math.min(_poolMin, _poolMax), _poolMax);
	}

	public void setThreadPool(ThreadPool pool) throws TSException {
		checkStatus(true);
		_threadPool = pool;
		// A null pool clears the external mark, so enableThreadPool then builds its own pool.
		_externalPool = pool != null;
	}

	public void enableThreadPool() throws TSException {
		checkStatus(true);
		synchronized (this) {
			if (_threadPool == null) {
				_threadPool = new ThreadPool(_poolMin, Math.max(_poolMin, _poolMax), "TransientStore:" + _name) {
					private int _seq = 0;

					public PooledObject createObject() {
						// Each thread is named with the pool name, ':' and a running number that
						// starts at 0.
						return new PooledThread(this, getPoolName() + ":" + (_seq++));
					}
				};
				_externalPool = false;
			}
			_threadPoolEnabled = true;
		}
	}

	public boolean isThreadPoolEnabled() {
		return _threadPoolEnabled && _threadPool != null;
	}

	/** A thread of the pool; waits until one is free. */
	public PooledThread getPooledThread() {
		ThreadPool pool = _threadPool;
		// The enabled flag is not checked here; any pool that is set is used.
		if (pool == null)
			return null;
		return (PooledThread) pool.allocate();
	}

	// -----------------------------------------------------------------
	// Life cycle
	// -----------------------------------------------------------------

	public synchronized void start() throws TSException {
		// Fails if the factory is already started. Producers and consumers are not started here;
		// startAll does that.
		_start();

		TSEndPoint[] eps = activeEndpoints();
		for (int i = 0; i < eps.length; i++) {
			if (eps[i].isStartable())
				eps[i].start();
		}
	}

	/** Starts the factory, its endpoints and every producer and consumer of them. */
	public synchronized void startAll() throws TSException {
		_start();

		TSEndPoint[] eps = activeEndpoints();
		for (int i = 0; i < eps.length; i++) {
			if (eps[i].isStartable())
				eps[i].start();
			startChildren(eps[i]);
		}
	}

	private void startChildren(TSEndPoint ep) throws TSException {
		// Only a started endpoint's producers and consumers are started. Producers are started
		// only through TSProducer.startAll.
		if (!ep.isStarted())
			return;

		IProducer[] p = ep.getProducers();
		for (int i = 0; i < p.length; i++) {
			if (p[i].isStartable() && p[i] instanceof com.wm.app.store.impl.TSProducer)
				((com.wm.app.store.impl.TSProducer) p[i]).startAll();
		}

		IConsumer[] c = ep.getConsumers();
		for (int i = 0; i < c.length; i++) {
			if (c[i].isStartable())
				c[i].startAll();
		}
	}

	private void _start() throws TSException {
		checkStatus(true);
		if (_status == STARTED) {
			String[] parms = new String[] { "Factory", _name };
			throw new TSException(EXCP010, parms, "{2} {3} is already started.");
		}

		// The status is set before _state is posted, so threads released from checkState see
		// STARTED.
		_status = STARTED;
		_state.semPost();

		if (_timeoutMgrEnabled)
			startTimeoutMgr();
	}

	public synchronized void stop() throws TSException {
		checkStatus(true);

		// Reset first, so new callers of checkState block before the endpoints stop. A factory
		// never started also ends up STOPPED.
		_state.semReset();
		_status = STOPPED;

		TSEndPoint[] eps = activeEndpoints();
		for (int i = 0; i < eps.length; i++) {
			if (eps[i].isStarted())
				eps[i].stop();
		}

		stopTimeoutMgr();
		save();
	}

	public void quiesce() throws TSException {
		checkStatus(true);
		if (_status == STOPPED)
			return;

		// Blocks new work first, then quiesces the started endpoints. Only after the activity
		// count has been waited on does the status become STOPPED.
		_state.semReset();

		TSEndPoint[] eps = activeEndpoints();
		for (int i = 0; i < eps.length; i++) {
			if (eps[i].isStarted())
				eps[i].quiesce();
		}

		try {
			_activityCount.semWait();
			_activityCount.semIncrBy(1);
		} catch (InterruptedException e) {
			throw new TSInterruptedException(EXCP006, null, "thread has been interrupted");
		}

		_status = STOPPED;
		stopTimeoutMgr();
		save();
	}

	/** Closes the endpoints and simple queues, writes a persistent store and ends its use. */
	public void close() throws TSException {
		synchronized (this) {
			// Only the status change happens under the lock, so a second close fails fast and the
			// rest runs once.
			if (_status == CLOSED) {
				String[] parms = new String[] { _name, "Factory" };
				throw new TSException(EXCP005, parms, "{2} {3} has been closed");
			}
			_status = CLOSED;
		}
		// waiters in checkState wake up and see the closed state
		_state.semPost();

		stopTimeoutMgr();
		if (_notifyHandler != null) {
			_notifyHandler.shutdown();
			_notifyHandler = null;
		}

		TSEndPoint[] eps = activeEndpoints();
		for (int i = 0; i < eps.length; i++) {
			try {
				if (!eps[i].isClosed())
					eps[i].close();
			} catch (TSException e) {
				// the other endpoints are closed all the same
			}
		}

		TSSimpleQueue[] sqs = activeSimpleQueues();
		for (int i = 0; i < sqs.length; i++) {
			try {
				if (!sqs[i].isClosed())
					sqs[i].close();
			} catch (TSException e) {
				// the other queues are closed all the same
			}
		}

		// an external pool is shut down with the factory as well (see setThreadPool)
		if (_threadPool != null) {
			_threadPool.releaseAll();
			_threadPool = null;
		}
		_threadPoolEnabled = false;

		if (_fsdata != null) {
			try {
				// Clearing _dirty under _saveLock means a save already running finishes before the
				// close, and a later one finds nothing to write.
				synchronized (_saveLock) {
					_dirty = false;
					_fsdata.close();
				}
			} catch (FSException e) {
				if (_facility >= 0)
					JournalLogger.logError(LOG_SAVE_ERROR, _facility, _name, e.toString());
				throw new TSException(e);
			}
		}

		destroy(_rootCursor);
		destroy(_epCursor);
		destroy(_rejectCursor);
		destroy(_sqCursor);
		destroy(_sqParmCursor);
		_defProducerListener = null;
		_defConsumerListener = null;
		_defRejectListener = null;
		_defExceptionListener = null;
	}

	private static void destroy(IDataSharedCursor c) {
		if (c != null)
			c.destroy();
	}

	// -----------------------------------------------------------------
	// Endpoints
	// -----------------------------------------------------------------

	private TSEndPoint[] activeEndpoints() {
		synchronized (_endpoints) {
			// A copy, so endpoints can register or unregister while the caller walks the array.
			TSEndPoint[] eps = new TSEndPoint[_endpoints.size()];
			_endpoints.copyInto(eps);
			return eps;
		}
	}

	private TSEndPoint findEndpoint(String id) {
		synchronized (_endpoints) {
			for (int i = 0; i < _endpoints.size(); i++) {
				TSEndPoint ep = (TSEndPoint) _endpoints.get(i);
				if (id.equals(ep.getId()))
					return ep;
			}
			return null;
		}
	}

	/** An endpoint made or opened while the factory runs is started at once, with its children. */
	public synchronized IEndPoint createEndpoint(String id) throws TSException {
		checkStatus(true);
		// A duplicate id fails whether the endpoint is open or only stored.
		if (endpointExists(id)) {
			String[] parms = new String[] { id };
			throw new TSException(EXCP001, parms, "duplicate endpoint id {2}");
		}

		TSEndPoint ep = new TSEndPoint(this, id);
		_dirty = true;
		if (isStarted() && ep.isStartable()) {
			ep.start();
			startChildren(ep);
		}
		return ep;
	}

	public synchronized IEndPoint getEndpoint(String id) throws TSException {
		checkStatus(true);
		TSEndPoint ep = findEndpoint(id);
		if (ep == null) {
			// An id that is stored but not open is opened again, and started if the factory is
			// running.
			if (!storedKeys(_epCursor).contains(id)) {
				String[] parms = new String[] { id };
				throw new TSException(EXCP002, parms, "endpoint {2} not found.");
			}
			ep = new TSEndPoint(this, id);
			if (isStarted() && ep.isStartable()) {
				ep.start();
				startChildren(ep);
			}
		}
		return ep;
	}

	public IEndPoint[] getActiveEndPoints() throws TSException {
		checkStatus(true);
		return activeEndpoints();
	}

	/** Deletes an endpoint that holds no message, with its containers. */
	public synchronized void deleteEndpoint(String id) throws TSException {
		checkStatus(true);
		// getEndpoint opens a stored endpoint first, so its emptiness can be checked.
		IEndPoint ep = getEndpoint(id);
		if (!ep.isEmpty()) {
			String[] parms = new String[] { id };
			throw new TSException(EXCP003, parms,
					"endpoint {2} can not be deleted it has producers/consumers with active or pending messages.");
		}
		ep.close();

		deleteEntries(_epCursor, _rejectCursor, id);
	}

	/** Deletes the key from both tables in one transaction and saves the store. */
	private void deleteEntries(IDataSharedCursor table, IDataSharedCursor other, String key) throws TSException {
		IDataSharedCursor c = null;
		IDataSharedCursor r = null;
		ITransaction txn = null;
		try {
			c = table.getCursorClone();
			txn = c.startTXN();
			r = other.getCursorClone();
			// Both cursors join one transaction, so the key leaves both containers or neither.
			txn.joinTXN(r);
			if (c.first(key))
				c.delete();
			if (r.first(key))
				r.delete();
			c.destroy();
			c = null;
			r.destroy();
			r = null;
			txn.commitTXN();
			txn = null;
			_dirty = true;
		} catch (Throwable t) {
			// r is released here because abort only handles the first cursor.
			destroy(r);
			abort(c, txn);
			throw new TSException(t);
		}
		// Written at once instead of waiting for the next timeout cycle.
		save();
	}

	/** Opens every stored endpoint and enumerates them. */
	public Enumeration endpoints() throws TSException {
		String[] ids = getEndpointList();
		Vector v = new Vector();
		// Opening each stored endpoint also starts it if the factory is running.
		for (int i = 0; i < ids.length; i++)
			v.add(getEndpoint(ids[i]));
		return v.elements();
	}

	public boolean endpointExists(String id) throws TSException {
		checkStatus(true);
		if (findEndpoint(id) != null)
			return true;
		return storedKeys(_epCursor).contains(id);
	}

	public String[] getEndpointList() throws TSException {
		checkStatus(true);
		List ids = storedKeys(_epCursor);
		return (String[]) ids.toArray(new String[ids.size()]);
	}

	/** The keys of a container whose values are containers, in order. */
	private List storedKeys(IDataSharedCursor cursor) throws TSException {
		List ids = new ArrayList();
		IDataSharedCursor c = null;
		try {
			c = cursor.getCursorClone();
			// The walk starts before the first key, whatever position the shared cursor was at.
			c.home();
			while (c.next()) {
				// Only values that are IData count, so a stray value is never reported as an id.
				if (c.getValue() instanceof IData)
					ids.add(c.getKey());
			}
			c.destroy();
			return ids;
		} catch (DataException e) {
			destroy(c);
			throw new TSException(e);
		}
	}

	// -----------------------------------------------------------------
	// Simple queues
	// -----------------------------------------------------------------

	private TSSimpleQueue[] activeSimpleQueues() {
		synchronized (_simpleQueues) {
			TSSimpleQueue[] sqs = new TSSimpleQueue[_simpleQueues.size()];
			_simpleQueues.copyInto(sqs);
			return sqs;
		}
	}

	private TSSimpleQueue findSimpleQueue(String name) {
		synchronized (_simpleQueues) {
			for (int i = 0; i < _simpleQueues.size(); i++) {
				TSSimpleQueue sq = (TSSimpleQueue) _simpleQueues.get(i);
				if (name.equals(sq.getId()))
					return sq;
			}
			return null;
		}
	}

	/**
	 * Creates a simple queue; type is its delivery mode, 1 at most once or 2 at least once. A
	 * queue that exists is opened with the new mode.
	 */
	public synchronized ISimpleQueue createSimpleQueue(String name, int type) throws TSException {
		checkStatus(true);
		TSSimpleQueue sq = findSimpleQueue(name);
		// A queue already open here is returned unchanged, and type is not used.
		if (sq != null)
			return sq;
		sq = new TSSimpleQueue(this, name, type);
		_dirty = true;
		return sq;
	}

	public synchronized ISimpleQueue getSimpleQueue(String name) throws TSException {
		checkStatus(true);
		TSSimpleQueue sq = findSimpleQueue(name);
		if (sq != null)
			return sq;
		if (!simpleQueueExists(name)) {
			String[] parms = new String[] { name };
			throw new TSException(EXCP012, parms, "SimpleQueue {2} not found.");
		}
		return new TSSimpleQueue(this, name);
	}

	public boolean simpleQueueExists(String name) throws TSException {
		checkStatus(true);
		if (findSimpleQueue(name) != null)
			return true;
		try {
			// A stored queue is found through its entry in the mode container, not the messages
			// container.
			IDataSharedCursor c = _sqParmCursor.getCursorClone();
			boolean rc = c.first(name);
			c.destroy();
			return rc;
		} catch (DataException e) {
			throw new TSException(e);
		}
	}

	/** Deletes an empty simple queue with its messages container and mode. */
	public synchronized void deleteSimpleQueue(String name) throws TSException {
		checkStatus(true);
		ISimpleQueue sq = getSimpleQueue(name);
		if (!sq.isEmpty()) {
			String[] parms = new String[] { name };
			throw new TSException(EXCP013, parms, "SimpleQueue {2} can not be deleted it is not empty.");
		}
		if (!sq.isClosed())
			sq.close();

		deleteEntries(_sqCursor, _sqParmCursor, name);
	}

	public ISimpleQueue[] getActiveSimpleQueues() throws TSException {
		checkStatus(true);
		return activeSimpleQueues();
	}

	// -----------------------------------------------------------------
	// Notification
	// -----------------------------------------------------------------

	/**
	 * Registers a one-time listener for an ISimpleQueue or IMessageStore; it is called once the
	 * object holds data, at once if it already does.
	 */
	public void registerNotify(Object object, INotifyListener listener) throws TSException {
		checkStatus(true);
		NotifyHandler h;
		// The handler thread starts on the first registration. It is a daemon, so it does not keep
		// the JVM alive.
		synchronized (this) {
			if (_notifyHandler == null) {
				_notifyHandler = new NotifyHandler();
				_notifyHandler.setDaemon(true);
				_notifyHandler.start();
			}
			h = _notifyHandler;
		}
		h.registerNotify(object, listener);
	}

	public void notifyEvent(Object object) throws TSException {
		// Events before the first registration, or after close, are dropped because there is no
		// handler.
		NotifyHandler h = _notifyHandler;
		if (h != null)
			h.notifyEvent(object);
	}

	// -----------------------------------------------------------------
	// Timeout manager
	// -----------------------------------------------------------------

	public void setTimeoutMgrInterval(int interval) throws TSException {
		checkStatus(true);
		if (interval <= 0) {
			String[] parms = new String[] { String.valueOf(interval) };
			throw new TSException(EXCP004, parms, "invalid timeout value {2}, must be > 0");
		}
		_timeoutInterval = interval;
		TimeoutMgr t = _timeoutMgr;
		// wake ends the current wait, so a cycle runs at once and the next wait uses the new
		// interval.
		if (t != null)
			t.wake();
	}

	public void disableTimeoutMgr() throws TSException {
		checkStatus(true);
		_timeoutMgrEnabled = false;
		stopTimeoutMgr();
	}

	public void enableTimeoutMgr() throws TSException {
		checkStatus(true);
		_timeoutMgrEnabled = true;
		// While the factory is not started, this only sets the flag; _start then starts the
		// manager.
		if (isStarted())
			startTimeoutMgr();
	}

	private synchronized void startTimeoutMgr() {
		if (_timeoutMgr == null) {
			_timeoutMgr = new TimeoutMgr();
			_timeoutMgr.setDaemon(true);
			_timeoutMgr.start();
		}
	}

	private void stopTimeoutMgr() {
		TimeoutMgr t;
		// Taken and cleared under the lock, then shut down outside it. shutdown does not wait for
		// a cycle that is running.
		synchronized (this) {
			t = _timeoutMgr;
			_timeoutMgr = null;
		}
		if (t != null)
			t.shutdown();
	}

	/** One cycle: timeouts and history of every open store, then the write of the store. */
	void processTimeouts() {
		TSMessageStore[] stores;
		synchronized (_msgStores) {
			// A snapshot, so stores can register or unregister during the cycle. All stores in one
			// cycle use the same now.
			stores = (TSMessageStore[]) _msgStores.toArray(new TSMessageStore[_msgStores.size()]);
		}
		long now = System.currentTimeMillis();
		for (int i = 0; i < stores.length; i++) {
			try {
				stores[i].processTimeouts(now);
			} catch (Throwable t) {
				// a store closed meanwhile is skipped
			}
		}
		// Runs every cycle but writes only when something changed.
		save();
	}

	/** Runs processTimeouts every interval while the factory runs. */
	class TimeoutMgr extends Thread {
		private boolean _done = false;

		TimeoutMgr() {
			super("TransientStore TimeoutMgr:" + _name);
		}

		public void run() {
			while (true) {
				// _done is checked before and after the wait, so a shutdown during the wait ends
				// the loop without another cycle. A spurious wakeup just runs a cycle early.
				synchronized (this) {
					if (_done)
						break;
					try {
						wait(_timeoutInterval);
					} catch (InterruptedException e) {
						break;
					}
					if (_done)
						break;
				}
				processTimeouts();
			}
		}

		synchronized void wake() {
			notifyAll();
		}

		synchronized void shutdown() {
			_done = true;
			notifyAll();
		}
	}

	/**
	 * Delivers each registered listener at most once: the listener is called and its registration
	 * removed when its event is taken and the object still holds data; otherwise it is registered again.
	 */
	class NotifyHandler extends Thread {
		private final Map _registered = new HashMap();
		private final List _events = new Vector();
		private final LatchedSemaphore _lock = new LatchedSemaphore();
		private volatile boolean _done = false;

		NotifyHandler() {
			super("TransientStore Notify:" + _name);
		}

		void registerNotify(Object object, INotifyListener listener) throws TSException {
			synchronized (_registered) {
				// Registering the same object again replaces its listener.
				_registered.put(object, listener);
			}
			// Queued at once if the object already holds data.
			if (hasData(object))
				notifyEvent(object);
		}

		void notifyEvent(Object object) {
			synchronized (_events) {
				// An object already queued is not queued twice.
				if (!_events.contains(object)) {
					_events.add(object);
					_lock.semPost();
				}
			}
		}

		void shutdown() {
			_done = true;
			_lock.semPost();
		}

		private boolean hasData(Object o) throws TSException {
			if (o instanceof IMessageStore)
				return ((IMessageStore) o).getMsgStoreSize() > 0;
			if (o instanceof ISimpleQueue)
				return ((ISimpleQueue) o).size() > 0;
			// Any other object never counts as holding data, so its listener is re-registered
			// through nothing and dropped.
			return false;
		}

		public void run() {
			while (!_done) {
				try {
					while (!_done) {
						Object o;
						INotifyListener l;
						synchronized (_events) {
							if (_events.isEmpty())
								break;
							o = _events.remove(0);
						}
						synchronized (_registered) {
							// The registration is removed before the call, so each listener runs
							// at most once.
							l = (INotifyListener) _registered.remove(o);
						}
						if (l != null) {
							if (hasData(o)) {
								l.handleEvent(o);
							} else {
								synchronized (_registered) {
									// A listener registered again in the meantime keeps its place,
									// and the old one is dropped.
									if (_registered.containsKey(o))
										continue;
								}
								// through the object, which then reports its next data again
								if (o instanceof IMessageStore)
									((IMessageStore) o).registerNotify(l);
								else if (o instanceof ISimpleQueue)
									((ISimpleQueue) o).registerNotify(l);
							}
						}
					}
					// Sleeps until notifyEvent or shutdown posts _lock.
					if (!_done)
						_lock.semWaitReset();
				} catch (InterruptedException e) {
					// An interrupt ends the handler. Any other failure drops that event and the
					// loop goes on.
					break;
				} catch (Throwable t) {
					// a failing listener does not end the handler
				}
			}
		}
	}

	/**
	 * Container of the simple queues: reports its size, and the containers it makes for nested
	 * entries are of the same kind.
	 */
	static class QueueData extends MemData implements IDataAdmin {
		private static final long serialVersionUID = 1L;

		public QueueData() {
		}

		/**
		 * Containers made for nested entries are QueueData too, so they also report their size.
		 */
		public MemData newInstance() {
			return new QueueData();
		}
	}
}
