package com.wm.app.store.impl;

import com.wm.app.store.IConsumer;
import com.wm.app.store.IEndPoint;
import com.wm.app.store.IMessageCB;
import com.wm.app.store.IMessageListener;
import com.wm.app.store.IMessageState;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.INotifyListener;
import com.wm.app.store.ITSFactory;
import com.wm.app.store.TSClosedException;
import com.wm.app.store.TSDupeMsgException;
import com.wm.app.store.TSException;
import com.wm.app.store.TSInterruptedException;
import com.wm.app.store.TSMsgNotFoundException;
import com.wm.app.store.TSStoppedException;
import com.wm.app.store.TransientStoreFactory;
import com.wm.data.DataException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataSharedCursor;
import com.wm.txn.ITransaction;
import com.wm.util.pool.PooledThread;
import com.wm.util.sync.CountingSemaphore;
import com.wm.util.sync.LatchedSemaphore;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * A message store of a producer, consumer or endpoint reject store. Its container, found or made
 * under the owner's container by id, holds the store parameters and four containers: the pending
 * messages (MessageStore, one TSMessageState per message, in arrival order, the message under
 * MESSAGE), the state history of finished messages (MessageState) with its expiry index
 * (MessageStateIndex), and the last sequence number (MessageSeqIndex). A state is never changed
 * in place: a changed copy replaces it, so aborting a transaction that joined the containers puts
 * the earlier states back. Delivery marks a message PENDING_ACK; ack moves it to the history,
 * nack (or an ack timeout) makes it ACTIVE again for redelivery, reject hands it to the
 * endpoint's reject store. In a transacted store the removals wait in the pending deletes until
 * commit. A listener, when set, is fed from a dedicated thread or from the factory's thread pool.
 * _status holds 1 (init), 2 (started), 3 (stopped) or 4 (closed).
 */
public class TSMessageStore implements IMessageStore {

	private static final String EXCP001 = "BAT.0000.0014";
	private static final String EXCP002 = "BAT.0000.0015";
	private static final String EXCP003 = "BAT.0000.0017";
	private static final String EXCP004 = "BAT.0000.0018";
	private static final String EXCP005 = "BAT.0000.0019";
	private static final String EXCP006 = "BAT.0000.0020";
	private static final String EXCP007 = "BAT.0000.0024";
	private static final String EXCP008 = "BAT.0000.0026";
	private static final String EXCP009 = "BAT.0000.0027";
	private static final String EXCP010 = "BAT.0000.0032";
	private static final String EXCP011 = "BAT.0000.0034";

	// Marks a message kept in memory only; its value tells the process that stored it
	private static final String VOLATILE = "VOLATILE";
	/**
	 * A value fixed once per load of this class; _persistOne stamps it under VOLATILE on messages
	 * kept in memory only, and recover drops any such message whose stamp differs from the current
	 * one.
	 */
	private static final Long BOOT = Long.valueOf(System.currentTimeMillis() * 1000003L + System.nanoTime());
	/**
	 * recover compares each message's last delivery time with this; a message not ACTIVE and last
	 * delivered before it is made ACTIVE again.
	 */
	private static final long STARTED_AT = System.currentTimeMillis();
	private static final String LAST_SEQ = "lastseq";

	// Longest single wait, so waiters look at the store state now and then
	private static final int WAIT_CHUNK = 1000;

	ITSCommon _parent;
	String _id;
	IData _container;
	IData _storeContainer;
	IDataSharedCursor _cursor;
	IData _msgs;
	IDataSharedCursor _msgCursor;
	IData _states;
	IDataSharedCursor _stateCursor;
	IData _stateIndex;
	IDataSharedCursor _msgStateIndexCursor;
	IData _seqIndex;
	IDataSharedCursor _seqCursor;
	TransientStoreFactory _factory;

	byte _ackmode = 2;
	boolean _transacted = false;
	long _msgAckTimeout = -1;
	long _msgHistLifetime = -1;
	boolean _msgSeqCheck = false;
	boolean _autoRedelivery = true;

	// Transaction of the store's own calls when transacted, with its pending deletes
	ITransaction _txn = null;
	final Object _txnLock = new Object();
	private final Hashtable _pendingDeletes = new Hashtable();

	// Signals waiters that a message may be there
	CountingSemaphore _msgLock = new CountingSemaphore();
	private volatile int _waiters = 0;

	private LatchedSemaphore _state = new LatchedSemaphore();
	private volatile byte _status = 1;
	protected CountingSemaphore _activityCount = new CountingSemaphore(1);

	private IMessageListener _listener;
	private MsgHandler _handler;
	private volatile boolean _notify = false;
	private boolean _clone = false;

	/** Opens (or creates) the store; its parameters come from the container or the owner. */
	public TSMessageStore(ITSCommon parent, IData container, String id, ITransaction txn) throws TSException {
		// The owner's settings are only defaults; open overrides them with values stored in the
		// container.
		if (parent instanceof TSCommon) {
			_ackmode = ((TSCommon) parent)._ackmode;
			_transacted = ((TSCommon) parent)._transacted;
		}
		open(parent, container, id, txn, false);
	}

	/** Opens (or creates) the store with the given parameters, which replace the stored ones. */
	public TSMessageStore(ITSCommon parent, IData container, String id, byte ackmode, boolean transacted,
			long acktimeout, long histlife, ITransaction txn) throws TSException {
		_ackmode = ackmode;
		_transacted = transacted;
		_msgAckTimeout = acktimeout;
		_msgHistLifetime = histlife;
		open(parent, container, id, txn, true);
	}

	/** Another handle on the same containers, with no transaction and no listener thread. */
	TSMessageStore(TSMessageStore ms) throws TSException {
		_parent = ms._parent;
		_id = ms._id;
		_container = ms._container;
		_storeContainer = ms._storeContainer;
		_factory = ms._factory;
		_msgs = ms._msgs;
		_states = ms._states;
		_stateIndex = ms._stateIndex;
		_seqIndex = ms._seqIndex;
		_cursor = _storeContainer.getSharedCursor();
		_msgCursor = _msgs.getSharedCursor();
		_stateCursor = _states.getSharedCursor();
		_msgStateIndexCursor = _stateIndex.getSharedCursor();
		_seqCursor = _seqIndex.getSharedCursor();
		_ackmode = ms._ackmode;
		_transacted = ms._transacted;
		_msgAckTimeout = ms._msgAckTimeout;
		_msgHistLifetime = ms._msgHistLifetime;
		_msgSeqCheck = ms._msgSeqCheck;
		_autoRedelivery = ms._autoRedelivery;
		_listener = ms._listener;
		_status = ms._status;
		// The clone starts out started only if the original is.
		if (ms._state != null && ms._state.isSignaled())
			_state.semPost();
		// A clone starts no listener thread, skips processTimeouts, and is neither registered nor
		// removed on close.
		_clone = true;
	}

	private void open(ITSCommon parent, IData container, String id, ITransaction txn, boolean given)
			throws TSException {
		IDataSharedCursor c = null;

		_parent = parent;
		_id = id;
		_container = container;

		try {
			_factory = (TransientStoreFactory) parent.getFactory();

			c = container.getSharedCursor();
			// Joined before the lookup, so a store container created here is removed again if the
			// transaction aborts.
			if (txn != null)
				txn.joinTXN(c);
			if (c.first(id) && c.getValue() instanceof IData) {
				_storeContainer = (IData) c.getValue();
			} else {
				c.last();
				_storeContainer = c.insertDataAfter(id);
			}
			c.destroy();
			c = null;

			_cursor = _storeContainer.getSharedCursor();
			if (txn != null)
				txn.joinTXN(_cursor);

			_msgs = sub(TSCommon.MSG_STORE);
			_states = sub(TSCommon.MSG_STATE);
			_stateIndex = sub(TSCommon.MSG_STATEINDEX);
			_seqIndex = sub(TSCommon.MSG_SEQINDEX);
			_msgCursor = _msgs.getSharedCursor();
			_stateCursor = _states.getSharedCursor();
			_msgStateIndexCursor = _stateIndex.getSharedCursor();
			_seqCursor = _seqIndex.getSharedCursor();

			// Constructor values replace the stored ones. Otherwise stored values override the
			// owner's defaults, while msgseqcheck and autoredelivery are always read from the
			// container.
			if (!given) {
				Object v = _parent.getParm(_cursor, "ackmode");
				if (v != null)
					_ackmode = ((Byte) v).byteValue();
				v = _parent.getParm(_cursor, "transacted");
				if (v != null)
					_transacted = ((Boolean) v).booleanValue();
				v = _parent.getParm(_cursor, "acktimeout");
				if (v != null)
					_msgAckTimeout = ((Long) v).longValue();
				v = _parent.getParm(_cursor, "histtimeout");
				if (v != null)
					_msgHistLifetime = ((Long) v).longValue();
			}
			Object v = _parent.getParm(_cursor, "msgseqcheck");
			if (v != null)
				_msgSeqCheck = ((Boolean) v).booleanValue();
			v = _parent.getParm(_cursor, "autoredelivery");
			if (v != null)
				_autoRedelivery = ((Boolean) v).booleanValue();

			// The container is left holding the values in effect.
			_parent.setParm(_cursor, "ackmode", _ackmode);
			_parent.setParm(_cursor, "transacted", _transacted);
			_parent.setParm(_cursor, "acktimeout", _msgAckTimeout);
			_parent.setParm(_cursor, "histtimeout", _msgHistLifetime);
			_parent.setParm(_cursor, "msgseqcheck", _msgSeqCheck);
			_parent.setParm(_cursor, "autoredelivery", _autoRedelivery);

			recover();
		} catch (TSException e) {
			if (c != null)
				c.destroy();
			throw e;
		} catch (Throwable t) {
			if (c != null)
				c.destroy();
			throw new TSException(t);
		}

		// Registered only after a successful open; a failure leaves the store unknown to the owner
		// and the factory.
		_parent.addMsgStore(this);
		if (_factory != null) {
			_factory.addMsgStore(this);
			_factory.setDirty();
		}
	}

	private IData sub(String key) throws DataException {
		if (_cursor.first(key) && _cursor.getValue() instanceof IData)
			return (IData) _cursor.getValue();
		_cursor.last();
		return _cursor.insertDataAfter(key);
	}

	/**
	 * Messages kept in memory by an earlier run are gone, and messages delivered but not finished
	 * before this run are made ACTIVE again for redelivery.
	 */
	private void recover() throws TSException {
		IDataSharedCursor c = _msgs.getSharedCursor();
		try {
			while (c.next()) {
				Object o = c.getValue();
				if (!(o instanceof TSMessageState)) {
					// deleting leaves the cursor just before the entry that followed
					c.delete();
					continue;
				}
				TSMessageState s = (TSMessageState) o;
				Object boot = getValue(s, VOLATILE);
				if (boot != null && !BOOT.equals(boot)) {
					c.delete();
					continue;
				}
				// delivered, or acknowledged or rejected in a transaction never committed
				if (!s.isActive() && s.getTimeLastDelivery() < STARTED_AT) {
					TSMessageState ns = copyState(s, true);
					IDataCursor nc = ns.getCursor();
					if (nc.first(IMessageState.STATUS))
						nc.setValue(Integer.valueOf(IMessageState.ACTIVE));
					nc.destroy();
					c.setValue(ns);
				}
			}
		} catch (DataException e) {
			throw new TSException(e);
		} finally {
			c.destroy();
		}
	}

	// -----------------------------------------------------------------
	// State helpers
	// -----------------------------------------------------------------

	private static Object getValue(IData d, String key) {
		IDataCursor c = d.getCursor();
		try {
			return c.first(key) ? c.getValue() : null;
		} finally {
			c.destroy();
		}
	}

	/** A copy of a state, with or without its message. */
	static TSMessageState copyState(IData s, boolean withMsg) {
		TSMessageState ns = new TSMessageState();
		if (s == null)
			return ns;
		IDataCursor from = s.getCursor();
		IDataCursor to = ns.getCursor();
		while (from.next()) {
			String k = from.getKey();
			if (!withMsg && IMessageState.MESSAGE.equals(k))
				continue;
			to.insertAfter(k, from.getValue());
		}
		from.destroy();
		to.destroy();
		return ns;
	}

	/** Joins the store's containers to the transaction, before they change. */
	private void join(ITransaction txn) throws TSException {
		if (txn == null)
			return;
		try {
			txn.joinTXN(_msgCursor);
			txn.joinTXN(_stateCursor);
			txn.joinTXN(_msgStateIndexCursor);
			txn.joinTXN(_seqCursor);
		} catch (DataException e) {
			throw new TSException(e);
		}
	}

	/**
	 * The message with the id, the cursor left on it; of several entries with one id (reject
	 * store) the first delivered one is preferred.
	 */
	private TSMessageState findMsg(IDataSharedCursor c, String id) throws DataException {
		if (!c.first(id))
			return null;
		Object o = c.getValue();
		if (o instanceof TSMessageState && ((TSMessageState) o).isPendingAck())
			return (TSMessageState) o;
		TSMessageState first = o instanceof TSMessageState ? (TSMessageState) o : null;
		while (c.next(id)) {
			Object n = c.getValue();
			if (n instanceof TSMessageState && ((TSMessageState) n).isPendingAck())
				return (TSMessageState) n;
		}
		// Moves the cursor back to the first entry with this id, so the caller's delete or
		// setValue acts on the entry returned.
		c.first(id);
		return first;
	}

	private TSException notFound(String id) {
		String[] parms = new String[] { id, _id, parentId() };
		return new TSMsgNotFoundException(EXCP004, parms,
				"message id {2} not found in message store id {3} for parent container id {4}");
	}

	private String parentId() {
		ITSCommon p = _parent;
		return p == null ? "" : p.getId();
	}

	/** The ack timeout in milliseconds; 0 or less for none. */
	long ackTimeoutMs() {
		// -1 means "use the owner's default". The owner's default is in seconds; the stored value
		// is already in ms. Example: an owner default of 45 gives 45000. A stored 0 turns the
		// timeout off.
		if (_msgAckTimeout != -1)
			return _msgAckTimeout;
		long t = _parent.getDefaultAckTimeout();
		return t > 0 ? t * 1000L : -1;
	}

	/** The history lifetime in milliseconds; 0 or less for none. */
	long histLifetimeMs() {
		if (_msgHistLifetime != -1)
			return _msgHistLifetime;
		long t = _parent.getDefaultMsgHistLifetime();
		return t > 0 ? t * 1000L : -1;
	}

	/** Whether sequence numbers of persisted messages are checked. */
	public boolean getMsgSeqCheck() {
		if (_msgSeqCheck)
			return true;
		ITSCommon p = _parent;
		return p != null && p.getDefaultMsgSeqCheck();
	}

	private boolean inHistory(String id) throws DataException {
		if (histLifetimeMs() <= 0)
			return false;
		// Cursor clones are used so the shared cursor's position is not moved.
		IDataSharedCursor c = _stateCursor.getCursorClone();
		try {
			return c.first(id);
		} finally {
			c.destroy();
		}
	}

	/** Keeps the finished state (without its message) for the history lifetime. */
	private void addHistory(TSMessageState s) throws DataException {
		long life = histLifetimeMs();
		if (life <= 0)
			return;
		String id = s.getMsgId();
		TSMessageState h = copyState(s, false);
		IDataCursor hc = h.getCursor();
		// The history keeps neither the message nor the VOLATILE stamp, so recover never drops a
		// history entry.
		if (hc.first(VOLATILE))
			hc.delete();
		hc.destroy();

		IDataSharedCursor c = _stateCursor.getCursorClone();
		try {
			if (c.first(id)) {
				c.setValue(h);
			} else {
				c.last();
				c.insertAfter(id, h);
			}
		} finally {
			c.destroy();
		}

		c = _msgStateIndexCursor.getCursorClone();
		try {
			// The old index entry is removed and the new one is added at the end with expiry now +
			// lifetime. Example: a lifetime of 60000 at time T expires at T + 60000.
			if (c.first(id))
				c.delete();
			c.last();
			c.insertAfter(id, Long.valueOf(System.currentTimeMillis() + life));
		} finally {
			c.destroy();
		}
	}

	// -----------------------------------------------------------------
	// Operations inside a given transaction (used by TSCommon, TSEndPoint and this class)
	// -----------------------------------------------------------------

	/** Adds a message at the end of the store. */
	void _persist(String msgid, long seq, Object msg, ITransaction txn, boolean persist) throws TSException {
		checkStatus(true);
		try {
			synchronized (_txnLock) {
				join(txn);
				_persistOne(msgid, seq, msg, persist);
			}
		} catch (DataException e) {
			throw new TSException(e);
		}
		wakeWaiters();
	}

	/** Adds messages at the end of the store. */
	void _persist(String[] msgid, long[] seq, Object[] msg, ITransaction txn, boolean persist) throws TSException {
		checkStatus(true);
		checkLengths(msgid.length, seq.length, msg.length);
		try {
			synchronized (_txnLock) {
				join(txn);
				for (int i = 0; i < msgid.length; i++)
					_persistOne(msgid[i], seq[i], msg[i], persist);
			}
		} catch (DataException e) {
			throw new TSException(e);
		}
		wakeWaiters();
	}

	private void checkLengths(int a, int b, int c) throws TSException {
		if (a != b || b != c) {
			String[] parms = new String[] { _id, parentId() };
			throw new TSMsgNotFoundException(EXCP006, parms,
					"argument arrays must be same length, message store id {2} for parent container id {3}");
		}
	}

	private void _persistOne(String msgid, long seq, Object msg, boolean persist) throws TSException, DataException {
		if (msgid == null) {
			String[] parms = new String[] { _id };
			throw new TSException(EXCP007, parms, "message id can not be null, {2}");
		}

		// the reject store keeps every rejected copy, so ids may repeat there
		if (!(_parent instanceof TSEndPoint)) {
			IDataSharedCursor c = _msgCursor.getCursorClone();
			boolean dupe;
			try {
				dupe = c.first(msgid);
			} finally {
				c.destroy();
			}
			// inHistory is false while no history lifetime is set, so after that only the pending
			// messages are checked for duplicates.
			if (dupe || inHistory(msgid)) {
				String[] parms = new String[] { _id, parentId() };
				throw new TSDupeMsgException(EXCP010, parms,
						"duplicate message for store id {2} in parent container id {3}");
			}
		}

		if (getMsgSeqCheck()) {
			long last = -1;
			if (_seqCursor.first(LAST_SEQ))
				last = ((Long) _seqCursor.getValue()).longValue();
			// last is -1 while no sequence number is stored yet. Example: with last 7, seq 7 is a
			// duplicate, seq 5 is out of sequence, and seq 9 is stored and becomes the new last.
			// Gaps are allowed.
			if (last >= 0 && seq == last) {
				String[] parms = new String[] { String.valueOf(seq), msgid, _id, parentId() };
				throw new TSDupeMsgException(EXCP003, parms,
						"duplicate sequence number {2} for message id {3} in store id {4} in parent container id {5}");
			}
			if (seq < last) {
				String[] parms = new String[] { String.valueOf(seq), String.valueOf(last), msgid, _id, parentId() };
				throw new TSException(EXCP005, parms,
						"out of sequence message seq {2}, last seq {3} id {4} in store id {5} in parent container id {6}");
			}
			if (_seqCursor.first(LAST_SEQ)) {
				_seqCursor.setValue(Long.valueOf(seq));
			} else {
				_seqCursor.last();
				_seqCursor.insertAfter(LAST_SEQ, Long.valueOf(seq));
			}
		}

		TSMessageState s = new TSMessageState(msgid, seq);
		s.setMessage(msg);
		// Volatile messages carry the run stamp and do not mark the factory dirty.
		if (!persist) {
			IDataCursor sc = s.getCursor();
			sc.last();
			sc.insertAfter(VOLATILE, BOOT);
			sc.destroy();
		}

		IDataSharedCursor c = _msgCursor.getCursorClone();
		try {
			c.last();
			c.insertAfter(msgid, s);
		} finally {
			c.destroy();
		}
		if (persist && _factory != null)
			_factory.setDirty();
	}

	/**
	 * Marks the first deliverable message PENDING_ACK and returns its new state; in a transacted
	 * store it is queued to be acknowledged on commit.
	 */
	private TSMessageState _deliverNext(ITransaction txn, Hashtable pendingDeletes) throws TSException, DataException {
		IDataSharedCursor c = _msgs.getSharedCursor();
		try {
			while (c.next()) {
				Object o = c.getValue();
				if (!(o instanceof TSMessageState))
					continue;
				TSMessageState s = (TSMessageState) o;
				if (!s.isActive())
					continue;
				String id = s.getMsgId();
				// In a transacted store, a message already taken or finished in the open
				// transaction stays in the store until commit; its id in the pending deletes keeps
				// it from being delivered again.
				if (pendingDeletes != null && id != null && pendingDeletes.containsKey(id))
					continue;

				join(txn);
				TSMessageState ns = copyState(s, true);
				ns.setStatus(2, _transacted);
				ns.incrDeliveryCount();
				ns.setTimeLastDelivery();
				c.setValue(ns);
				// In a transacted store a delivered message is queued with status 4, the status an
				// ack gives, so commit removes it unless a later reject replaces the entry.
				if (_transacted && pendingDeletes != null)
					pendingDeletes.put(id, Integer.valueOf(4));
				return ns;
			}
			return null;
		} finally {
			c.destroy();
		}
	}

	/** Puts a message taken for a listener that went away back, as if never delivered. */
	private void _undeliver(TSMessageState s) throws TSException {
		try {
			synchronized (_txnLock) {
				IDataSharedCursor c = _msgs.getSharedCursor();
				try {
					while (c.next()) {
						if (c.getValue() == s) {
							TSMessageState ns = copyState(s, true);
							IDataCursor nc = ns.getCursor();
							if (nc.first(IMessageState.DELIVERY))
								nc.setValue(Integer.valueOf(Math.max(0, s.getDeliveryCount() - 1)));
							nc.destroy();
							ns.setStatus(1, _transacted);
							c.setValue(ns);
							break;
						}
					}
				} finally {
					c.destroy();
				}
			}
		} catch (DataException e) {
			throw new TSException(e);
		}
		// Drops the entry _deliverNext queued in a transacted store, so the message can be
		// delivered again.
		_pendingDeletes.remove(s.getMsgId());
		wakeWaiters();
	}

	/** Delivers the next message, or null when there is none. */
	Object _getMessage(ITransaction txn, Hashtable pendingDeletes) throws TSException {
		checkStatus();
		try {
			synchronized (_txnLock) {
				TSMessageState s = _deliverNext(txn, pendingDeletes);
				return s == null ? null : s.getMessage();
			}
		} catch (DataException e) {
			throw new TSException(e);
		}
	}

	/**
	 * Delivers the next message (its state, the message under MESSAGE), waiting up to the time
	 * given (INDEFINITE: until one comes, NOWAIT: not at all). Returns null when the wait ends
	 * without one, or when the store is stopped or closed meanwhile.
	 */
	TSMessageState _nextMessage(long time, ITransaction txn, Hashtable pendingDeletes)
			throws TSException, InterruptedException {
		checkStatus();
		// With a positive time, end is the deadline. A negative time returns after one look. Zero
		// waits in WAIT_CHUNK slices until a message comes or the store stops or closes.
		long end = time > 0 ? System.currentTimeMillis() + time : 0;

		while (true) {
			try {
				synchronized (_txnLock) {
					TSMessageState s = _deliverNext(txn, pendingDeletes);
					if (s != null)
						return s;
				}
			} catch (DataException e) {
				throw new TSException(e);
			}

			if (time < 0 || isClosed())
				return null;

			int wait = WAIT_CHUNK;
			if (time > 0) {
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return null;
				// The cast cannot overflow, since the wait is at most WAIT_CHUNK (1000 ms).
				wait = (int) Math.min(left, WAIT_CHUNK);
			}

			_waiters++;
			try {
				_msgLock.semWait(wait);
			} catch (InterruptedException e) {
				// a timed semWait ends so when no message came; the loop looks again
			} finally {
				_waiters--;
			}

			// stop, quiesce, close and shutdown post enough signals to wake every waiter, and each
			// waiter returns here.
			if (_status == 4 || _status == 3)
				return null;
		}
	}

	/** Acknowledges a message: it leaves the store, at once or on commit when transacted. */
	void _ackMessage(String id, ITransaction txn, Hashtable pendingDeletes) throws TSException {
		checkStatus();
		try {
			synchronized (_txnLock) {
				join(txn);
				IDataSharedCursor c = _msgs.getSharedCursor();
				try {
					TSMessageState s = findMsg(c, id);
					if (s == null)
						throw notFound(id);
					TSMessageState ns = copyState(s, true);
					// An undelivered message is first marked delivered, so an ack of an ACTIVE
					// message passes through the same steps as one that was delivered.
					if (ns.isActive())
						ns.setStatus(2, _transacted);
					ns.setStatus(4, _transacted);
					ns.setTimeAckNack();
					finish(c, ns, id, 4, pendingDeletes);
				} finally {
					c.destroy();
				}
				if (_factory != null)
					_factory.setDirty();
			}
		} catch (DataException e) {
			throw new TSException(e);
		}
	}

	/** Takes a finished message out of the store; a transacted store keeps it until commit. */
	private void finish(IDataSharedCursor c, TSMessageState ns, String id, int status, Hashtable pendingDeletes)
			throws DataException {
		if (_transacted && pendingDeletes != null) {
			c.setValue(ns);
			// Put replaces any earlier status queued for the same id.
			pendingDeletes.put(id, Integer.valueOf(status));
		} else {
			c.delete();
			addHistory(ns);
		}
	}

	/**
	 * A delivered message was not processed: it becomes ACTIVE for redelivery, or stays
	 * PENDING_ACK while auto redelivery is disabled.
	 */
	void _nackMessage(String id, ITransaction txn) throws TSException {
		checkStatus();
		try {
			synchronized (_txnLock) {
				join(txn);
				IDataSharedCursor c = _msgs.getSharedCursor();
				try {
					TSMessageState s = findMsg(c, id);
					if (s == null)
						throw notFound(id);
					if (s.isActive())
						return;
					TSMessageState ns = copyState(s, true);
					ns.setTimeAckNack();
					if (_autoRedelivery)
						ns.setStatus(1, _transacted);
					c.setValue(ns);
				} finally {
					c.destroy();
				}
				if (_factory != null)
					_factory.setDirty();
			}
		} catch (DataException e) {
			throw new TSException(e);
		}
		wakeWaiters();
	}

	/** Moves a message to the endpoint's reject store with the error information given. */
	void _rejectMessage(String id, Object errinfo, ITransaction txn, Hashtable pendingDeletes) throws TSException {
		checkStatus();
		try {
			synchronized (_txnLock) {
				join(txn);
				IDataSharedCursor c = _msgs.getSharedCursor();
				try {
					TSMessageState s = findMsg(c, id);
					if (s == null)
						throw notFound(id);
					TSMessageState ns = copyState(s, true);
					if (ns.isActive())
						ns.setStatus(2, _transacted);
					ns.setStatus(3, _transacted);
					ns.setErrorInfo(errinfo);
					ns.setTimeAckNack();

					// the reject store keeps its own copy; its handler takes the message out of it
					_parent._rejectMessage(copyState(ns, true), txn);

					finish(c, ns, id, 3, pendingDeletes);
				} finally {
					c.destroy();
				}
				if (_factory != null)
					_factory.setDirty();
			}
		} catch (DataException e) {
			throw new TSException(e);
		}
	}

	/** Removes a message from the store with the final status given; a missing one is skipped. */
	void _purgeMessage(String id, int status, ITransaction txn) throws TSException {
		try {
			synchronized (_txnLock) {
				join(txn);
				IDataSharedCursor c = _msgs.getSharedCursor();
				try {
					TSMessageState s = findMsg(c, id);
					if (s == null)
						return;
					TSMessageState ns = copyState(s, false);
					if (ns.getStatus() != status)
						ns.setStatus(status, true);
					c.delete();
					addHistory(ns);
				} finally {
					c.destroy();
				}
				if (_factory != null)
					_factory.setDirty();
			}
		} catch (DataException e) {
			throw new TSException(e);
		}
	}

	/** The message with the id, or null. */
	Object _peekMessage(String id, ITransaction txn) throws TSException {
		try {
			synchronized (_txnLock) {
				IDataSharedCursor c = _msgs.getSharedCursor();
				try {
					TSMessageState s = findMsg(c, id);
					return s == null ? null : s.getMessage();
				} finally {
					c.destroy();
				}
			}
		} catch (DataException e) {
			throw new TSException(e);
		}
	}

	/** A copy of the state of a pending or finished message, or null. */
	IMessageState _peekMsgState(String id, ITransaction txn) throws TSException {
		try {
			synchronized (_txnLock) {
				IDataSharedCursor c = _msgs.getSharedCursor();
				try {
					TSMessageState s = findMsg(c, id);
					if (s != null)
						return copyState(s, false);
				} finally {
					c.destroy();
				}
				c = _stateCursor.getCursorClone();
				try {
					if (c.first(id) && c.getValue() instanceof IData)
						return copyState((IData) c.getValue(), false);
				} finally {
					c.destroy();
				}
				return null;
			}
		} catch (DataException e) {
			throw new TSException(e);
		}
	}

	/** Ids of pending messages in arrival order, after the id given (all when null), up to limit. */
	String[] _getMsgIds(ITransaction txn, String id, int limit) throws TSException {
		synchronized (_txnLock) {
			return ids(_msgs, id, limit);
		}
	}

	/** Ids of the message states in the history, like _getMsgIds. */
	String[] _getMsgStateIds(ITransaction txn, String id, int limit) throws TSException {
		synchronized (_txnLock) {
			return ids(_states, id, limit);
		}
	}

	private static String[] ids(IData d, String after, int limit) throws TSException {
		List l = new ArrayList();
		// A limit of 0 gives an empty result and a negative limit gives all ids. An after id that
		// is not present also gives an empty result.
		if (limit == 0)
			return new String[0];
		IDataSharedCursor c = d.getSharedCursor();
		try {
			boolean more;
			if (after != null) {
				if (!c.first(after))
					return new String[0];
				// Listing starts with the entry after the given id.
				more = c.next();
			} else {
				more = c.first();
			}
			while (more && (limit < 0 || l.size() < limit)) {
				l.add(c.getKey());
				more = c.next();
			}
		} catch (DataException e) {
			throw new TSException(e);
		} finally {
			c.destroy();
		}
		return (String[]) l.toArray(new String[l.size()]);
	}

	/** After a rollback the messages the aborted work took are deliverable again. */
	void _reconActiveMsgs() {
		synchronized (_txnLock) {
			_txnLock.notifyAll();
		}
		wakeWaiters();
		dispatch();
	}

	/**
	 * Called once new messages are there: wakes waiters and the listener, tells a registered
	 * notify listener and writes a persistent store.
	 */
	void _notifyMsgHandler() throws TSException {
		wakeWaiters();
		dispatch();
		// The notify is one-shot: it is cleared on first use, and registerNotify sets it again.
		if (_notify) {
			_notify = false;
			_parent.notifyEvent(this);
		}
		if (_factory != null)
			_factory.save();
	}

	private void wakeWaiters() {
		CountingSemaphore l = _msgLock;
		// Posts only while the signal count is below the number of waiters, or below 1 when there
		// are none. With 3 waiters and 3 pending signals nothing more is posted, so signals do not
		// pile up past the readers.
		if (l.getSignalCount() < Math.max(1, _waiters))
			l.semPost();
	}

	/**
	 * commit and rollback are allowed only when transacted; ack and nack only when not.
	 */
	void checkTransState(boolean commitOp) throws TSException {
		if (commitOp && !_transacted) {
			String[] parms = new String[] { _id, parentId() };
			throw new TSException(EXCP001, parms,
					"transactions not enabled for message store id {2} for parent container id {3}");
		}
		if (!commitOp && _transacted) {
			String[] parms = new String[] { _id, parentId() };
			throw new TSException(EXCP002, parms,
					"method disabled because transactions are enabled for message store id {2} for parent container id {3}");
		}
	}

	/**
	 * Ack timeouts: a delivered message not acknowledged in time becomes ACTIVE again (while auto
	 * redelivery is on). Expired history states are dropped.
	 */
	public void processTimeouts(long now) throws TSException {
		// Clones share the containers, so only the store that opened them processes timeouts.
		if (_status == 4 || _clone)
			return;
		boolean redeliver = false;
		try {
			synchronized (_txnLock) {
				long to = ackTimeoutMs();
				// Ack timeouts do not apply to a transacted store or while auto redelivery is off;
				// history expiry below still runs.
				if (to > 0 && _autoRedelivery && !_transacted) {
					IDataSharedCursor c = _msgs.getSharedCursor();
					try {
						while (c.next()) {
							Object o = c.getValue();
							if (!(o instanceof TSMessageState))
								continue;
							TSMessageState s = (TSMessageState) o;
							// Redelivers only a message that is waiting for ack, not nacked since
							// its last delivery, and delivered at least the timeout ago. Example:
							// with a 30000 ms timeout and delivery at 1000, it is redelivered once
							// now reaches 31000.
							if (s.isPendingAck() && s.getTimeAckNack() < s.getTimeLastDelivery()
									&& s.getTimeLastDelivery() + to <= now) {
								TSMessageState ns = copyState(s, true);
								ns.setStatus(1, false);
								c.setValue(ns);
								redeliver = true;
							}
						}
					} finally {
						c.destroy();
					}
				}

				IDataSharedCursor ic = _msgStateIndexCursor.getCursorClone();
				IDataSharedCursor sc = _stateCursor.getCursorClone();
				try {
					ic.home();
					while (ic.next()) {
						Object v = ic.getValue();
						// Each index value is an absolute expiry time (addHistory sets now +
						// lifetime), so a plain compare with now is enough.
						if (v instanceof Long && ((Long) v).longValue() <= now) {
							String id = ic.getKey();
							if (sc.first(id))
								sc.delete();
							ic.delete();
							if (_factory != null)
								_factory.setDirty();
						}
					}
				} finally {
					ic.destroy();
					sc.destroy();
				}
			}
		} catch (DataException e) {
			throw new TSException(e);
		}

		if (redeliver) {
			if (_factory != null)
				_factory.setDirty();
			wakeWaiters();
			dispatch();
		}
	}

	/** Reports a failure to deliver or process a message to the endpoint's exception listener. */
	void processException(IData data, Exception e) {
		try {
			TSMessageState s = copyState(data, true);
			s.setException(e);
			ITSCommon p = _parent;
			if (p != null)
				p.addException(s);
		} catch (Throwable t) {
			// an exception that cannot be reported is dropped
		}
	}

	// -----------------------------------------------------------------
	// State
	// -----------------------------------------------------------------

	void checkStatus() throws TSException {
		checkStatus(false);
	}

	/** With chkcloseonly true only a closed store fails; a stopped one still takes messages. */
	void checkStatus(boolean chkcloseonly) throws TSException {
		if (_status == 4) {
			String[] parms = new String[] { _id, "MessageStore" };
			throw new TSClosedException(EXCP008, parms, "{2} {3} has been closed");
		}
		if (!chkcloseonly && _status == 3) {
			String[] parms = new String[] { _id, "MessageStore" };
			throw new TSStoppedException(EXCP011, parms, "{2} {3} has been stopped.");
		}
	}

	/** Blocks while the owner or this store is stopped. */
	void checkState() throws TSException {
		ITSCommon p = _parent;
		LatchedSemaphore st = _state;
		if (p == null || st == null) {
			checkStatus(true);
			return;
		}
		// The owner's state is checked first, then this store's latch.
		p.checkState();
		try {
			st.semWait();
		} catch (InterruptedException e) {
			throw new TSInterruptedException(EXCP009, null, "thread has been interrupted");
		}
	}

	void incrActivity() {
		synchronized (_activityCount) {
			ITSCommon p = _parent;
			if (p != null)
				p.incrActivity();
			_activityCount.semDecrBy(1);
		}
	}

	void decrActivity() {
		synchronized (_activityCount) {
			ITSCommon p = _parent;
			if (p != null)
				p.decrActivity();
			_activityCount.semPost();
		}
	}

	public boolean isStarted() throws TSException {
		return _status == 2;
	}

	public boolean isStopped() throws TSException {
		return _status == 3;
	}

	public boolean isClosed() {
		return _status == 4;
	}

	boolean isInit() {
		return _status == 1;
	}

	public boolean isStartable() throws TSException {
		if (_status == 4)
			return false;
		return _parent.isStartable(_status == 3 || _status == 1);
	}

	public void start() throws TSException {
		start(true);
	}

	/**
	 * Starts the store (a started store stays as it is); with startHandler the listener, if one is
	 * set, is fed from then on. The endpoint starts its reject store without it, as its own handler
	 * reads that store.
	 */
	public void start(boolean startHandler) throws TSException {
		checkStatus(true);
		if (_status == 2)
			return;
		_status = 2;
		_state.semPost();
		if (startHandler)
			dispatch();
	}

	/** Stops the store; waiting readers return and the listener is not fed until start. */
	public void stop() throws TSException {
		checkStatus(true);
		// Dedicated handler threads and checkState callers block on this latch until start posts
		// it.
		_state.semReset();
		_status = 3;
		// One signal per waiting reader plus one, so each reader in _nextMessage wakes, sees
		// status 3 and returns null.
		_msgLock.semIncrBy(_waiters + 1);
	}

	public void waitForStart() throws TSException {
		checkStatus(true);
		try {
			_state.semWait();
		} catch (InterruptedException e) {
			throw new TSInterruptedException(EXCP009, null, "thread has been interrupted");
		}
	}

	/** Stops the store once the listener calls in progress have ended. */
	public void quiesce() throws TSException {
		checkStatus(true);
		if (_status == 3)
			return;
		// Resetting the latch first makes a dedicated handler block in checkState instead of
		// starting a new call.
		_state.semReset();
		// _activityCount starts at 1; incrActivity takes one and decrActivity gives it back, so it
		// is 1 only while no listener call runs. Taking it waits for the running call to end, and
		// the next line restores it.
		try {
			_activityCount.semWait();
			_activityCount.semIncrBy(1);
		} catch (InterruptedException e) {
			throw new TSInterruptedException(EXCP009, null, "thread has been interrupted");
		}
		_status = 3;
		_msgLock.semIncrBy(_waiters + 1);
	}

	/** Closes the store; its messages stay in its container. */
	public void close() throws TSException {
		if (_status == 4) {
			String[] parms = new String[] { _id, "MessageStore" };
			throw new TSException(EXCP008, parms, "{2} {3} has been closed");
		}
		// Set first, so concurrent calls fail in checkStatus while the store is taken down.
		_status = 4;

		ITSCommon p = _parent;
		// Clones were never registered, so they are not removed.
		if (p != null && !_clone)
			p.removeMsgStore(this);
		if (_factory != null && !_clone)
			_factory.removeMsgStore(this);

		LatchedSemaphore st = _state;
		if (st != null)
			st.semPost();

		MsgHandler h;
		// The handler is swapped out under the lock, so only one caller shuts it down.
		synchronized (this) {
			h = _handler;
			_handler = null;
		}
		if (h != null)
			h.shutdown();

		synchronized (_txnLock) {
			// Aborting the store's own transaction puts back the messages it took but did not
			// commit.
			if (_txn != null) {
				try {
					_txn.abortTXN();
				} catch (Exception e) {
					// the store is closed all the same
				}
				_txn = null;
			}
			_pendingDeletes.clear();
			_txnLock.notifyAll();
		}

		_msgLock.semIncrBy(_waiters + 1);
		_msgLock.semPost();

		// The handler's own thread must not wait here, since that thread would be waiting on
		// itself. Other callers wait at most 5000 ms for the handler to end.
		if (h != null && h._thread != Thread.currentThread())
			h.waitControl(WAIT_CHUNK * 5);

		if (_factory != null && !_clone)
			_factory.save();

		_cursor.destroy();
		_msgCursor.destroy();
		_stateCursor.destroy();
		_msgStateIndexCursor.destroy();
		_seqCursor.destroy();
		_listener = null;
	}

	public String getId() {
		return _id;
	}

	public IConsumer getConsumer() throws TSException {
		checkStatus(true);
		return _parent instanceof IConsumer ? (IConsumer) _parent : null;
	}

	public IEndPoint getEndpoint() throws TSException {
		checkStatus(true);
		return _parent.getEndpoint();
	}

	public ITSFactory getFactory() throws TSException {
		checkStatus(true);
		return _factory;
	}

	public Object clone() throws CloneNotSupportedException {
		try {
			return new TSMessageStore(this);
		} catch (TSException e) {
			CloneNotSupportedException ce = new CloneNotSupportedException(e.getMessage());
			ce.initCause(e);
			throw ce;
		}
	}

	// -----------------------------------------------------------------
	// Parameters
	// -----------------------------------------------------------------

	public boolean isTransacted() throws TSException {
		checkStatus(true);
		return _transacted;
	}

	public boolean isAutoAcknowledge() throws TSException {
		checkStatus(true);
		return _ackmode == 1;
	}

	public boolean isClientAcknowledge() throws TSException {
		checkStatus(true);
		return _ackmode == 2;
	}

	public void disableAutoRedelivery() throws TSException {
		checkStatus(true);
		_autoRedelivery = false;
		storeParm("autoredelivery", Boolean.FALSE);
	}

	/** Messages nacked while it was off become deliverable again. */
	public void enableAutoRedelivery() throws TSException {
		checkStatus(true);
		_autoRedelivery = true;
		storeParm("autoredelivery", Boolean.TRUE);

		boolean any = false;
		try {
			synchronized (_txnLock) {
				IDataSharedCursor c = _msgs.getSharedCursor();
				try {
					while (c.next()) {
						Object o = c.getValue();
						if (o instanceof TSMessageState) {
							TSMessageState s = (TSMessageState) o;
							// Auto redelivery being off keeps a nacked message PENDING_ACK with
							// its ack/nack time at or after its last delivery. Those messages are
							// now made ACTIVE.
							if (s.isPendingAck() && s.getTimeAckNack() >= s.getTimeLastDelivery()) {
								TSMessageState ns = copyState(s, true);
								ns.setStatus(1, _transacted);
								c.setValue(ns);
								any = true;
							}
						}
					}
				} finally {
					c.destroy();
				}
			}
		} catch (DataException e) {
			throw new TSException(e);
		}
		if (any)
			_notifyMsgHandler();
	}

	/** The timeout is given in seconds and kept in milliseconds. */
	public void setAckTimeout(long timeout) throws TSException {
		checkStatus(true);
		_parent.validateTimeout(timeout);
		// Example: 30 is stored as 30000. Zero and negative values are kept as given, so -1 still
		// means the owner's default.
		_msgAckTimeout = timeout > 0 ? timeout * 1000L : timeout;
		storeParm("acktimeout", Long.valueOf(_msgAckTimeout));
	}

	public void resetAckTimeout() throws TSException {
		checkStatus(true);
		_msgAckTimeout = -1;
		storeParm("acktimeout", Long.valueOf(_msgAckTimeout));
	}

	public void setMsgSeqCheck() throws TSException {
		checkStatus(true);
		_msgSeqCheck = true;
		storeParm("msgseqcheck", Boolean.TRUE);
	}

	public void resetMsgSeqCheck() throws TSException {
		checkStatus(true);
		_msgSeqCheck = false;
		storeParm("msgseqcheck", Boolean.FALSE);
	}

	/** The lifetime is given in seconds and kept in milliseconds. */
	public void setMsgHistLifetime(long lifetime) throws TSException {
		checkStatus(true);
		_parent.validateTimeout(lifetime);
		// Example: 60 is stored as 60000. Zero and negative values are kept as given.
		_msgHistLifetime = lifetime > 0 ? lifetime * 1000L : lifetime;
		storeParm("histtimeout", Long.valueOf(_msgHistLifetime));
	}

	public void resetMsgHistLifetime() throws TSException {
		checkStatus(true);
		_msgHistLifetime = -1;
		storeParm("histtimeout", Long.valueOf(_msgHistLifetime));
	}

	private void storeParm(String key, Object value) throws TSException {
		IDataSharedCursor c = null;
		ITransaction txn = null;
		try {
			c = _cursor.getCursorClone();
			txn = c.startTXN();
			_parent.setParm(c, key, value);
			// The cursor is destroyed before commit, and the parameter is committed in its own
			// transaction, apart from the store's transaction.
			c.destroy();
			c = null;
			txn.commitTXN();
			txn = null;
			if (_factory != null)
				_factory.setDirty();
		} catch (Throwable t) {
			if (c != null)
				c.destroy();
			if (txn != null) {
				try {
					txn.abortTXN();
				} catch (Exception e) {
					// the original error is reported
				}
			}
			throw wrap(t);
		}
	}

	private static TSException wrap(Throwable t) {
		if (t instanceof TSException)
			return (TSException) t;
		return new TSException(t);
	}

	public boolean isEmpty() throws TSException {
		if (_status == 4)
			return true;
		synchronized (_txnLock) {
			IDataSharedCursor c = _msgs.getSharedCursor();
			try {
				// Delivered messages not yet finished count as content too.
				return !c.first();
			} catch (DataException e) {
				throw new TSException(e);
			} finally {
				c.destroy();
			}
		}
	}

	/** Whether a message waits for delivery. */
	boolean hasActive() {
		synchronized (_txnLock) {
			IDataSharedCursor c = _msgs.getSharedCursor();
			try {
				while (c.next()) {
					Object o = c.getValue();
					if (o instanceof TSMessageState && ((TSMessageState) o).isActive())
						return true;
				}
				return false;
			} catch (DataException e) {
				// A read failure counts as no message waiting.
				return false;
			} finally {
				c.destroy();
			}
		}
	}

	/** The number of messages in the store, delivered ones included. */
	public int getMsgStoreSize() throws TSException {
		checkStatus(true);
		return count(_msgs);
	}

	/** The number of message states kept in the history. */
	public int getMsgStateSize() throws TSException {
		checkStatus(true);
		return count(_states);
	}

	private int count(IData d) throws TSException {
		synchronized (_txnLock) {
			IDataSharedCursor c = d.getSharedCursor();
			try {
				int n = 0;
				while (c.next())
					n++;
				return n;
			} catch (DataException e) {
				throw new TSException(e);
			} finally {
				c.destroy();
			}
		}
	}

	public void registerNotify(INotifyListener listener) throws TSException {
		checkStatus(true);
		_notify = true;
		_parent.registerNotify(this, listener);
	}

	// -----------------------------------------------------------------
	// The store's own transaction
	// -----------------------------------------------------------------

	/** A transacted store keeps one transaction until commit or rollback. */
	private ITransaction startTxn() throws TSException {
		IDataSharedCursor c = null;
		try {
			c = _cursor.getCursorClone();
			synchronized (_txnLock) {
				// A transacted store keeps one transaction across calls until commit or rollback.
				// Otherwise each call gets a fresh transaction.
				if (_transacted) {
					if (_txn == null)
						_txn = c.startTXN();
					else
						_txn.joinTXN(c);
					return _txn;
				}
				return c.startTXN();
			}
		} catch (DataException e) {
			throw new TSException(e);
		} finally {
			if (c != null)
				c.destroy();
		}
	}

	private void endTxn(ITransaction txn) throws TSException {
		// In a transacted store the shared transaction ends only in commit or rollback.
		if (_transacted)
			return;
		try {
			txn.commitTXN();
		} catch (DataException e) {
			throw new TSException(e);
		}
	}

	private void abortTxn(ITransaction txn) {
		// A failure in a transacted store leaves the shared transaction open for the caller's
		// rollback.
		if (txn == null || _transacted)
			return;
		try {
			txn.abortTXN();
		} catch (Exception e) {
			// the original error is reported
		}
	}

	/** Work done in the store's own transaction. */
	private interface Work {
		Object run(ITransaction txn) throws Exception;
	}

	private Object inTxn(Work w) throws TSException {
		ITransaction txn = startTxn();
		try {
			Object o = w.run(txn);
			endTxn(txn);
			return o;
		} catch (Throwable t) {
			abortTxn(txn);
			throw wrap(t);
		}
	}

	// -----------------------------------------------------------------
	// IMessageStore
	// -----------------------------------------------------------------

	public void persist(final String msgId, final long msgSeq, final Object message) throws TSException {
		checkStatus(true);
		_parent.validateSeqNumber(msgSeq, getMsgSeqCheck());
		inTxn(new Work() {
			public Object run(ITransaction txn) throws Exception {
				_persist(msgId, msgSeq, message, txn, true);
				return null;
			}
		});
		_notifyMsgHandler();
	}

	public void persist(String[] msgIds, long[] msgSeqs, Object[] messages) throws TSException {
		persistAll(msgIds, msgSeqs, messages, null, true);
	}

	/** A message whose flag is set has expired and is not stored. */
	public void persist(String[] msgIds, long[] msgSeqs, Object[] messages, boolean[] checkExpire)
			throws TSException {
		persistAll(msgIds, msgSeqs, messages, checkExpire, true);
	}

	public void persistVolatile(final String msgId, final long msgSeq, final Object message) throws TSException {
		checkStatus(true);
		_parent.validateSeqNumber(msgSeq, getMsgSeqCheck());
		inTxn(new Work() {
			public Object run(ITransaction txn) throws Exception {
				_persist(msgId, msgSeq, message, txn, false);
				return null;
			}
		});
		_notifyMsgHandler();
	}

	public void persistVolatile(String[] msgIds, long[] msgSeqs, Object[] messages) throws TSException {
		persistAll(msgIds, msgSeqs, messages, null, false);
	}

	private void persistAll(String[] msgIds, long[] msgSeqs, Object[] messages, boolean[] expired,
			final boolean persist) throws TSException {
		checkStatus(true);
		checkLengths(msgIds.length, msgSeqs.length, messages.length);
		// A flag array of the wrong length fails with the same error as the other arrays.
		if (expired != null && expired.length != msgIds.length)
			checkLengths(msgIds.length, expired.length, messages.length);

		final List ids = new ArrayList();
		final List seqs = new ArrayList();
		final List msgs = new ArrayList();
		for (int i = 0; i < msgIds.length; i++) {
			if (expired != null && expired[i])
				continue;
			// All sequence numbers are checked before the transaction, so one bad number stores
			// none of the batch.
			_parent.validateSeqNumber(msgSeqs[i], getMsgSeqCheck());
			ids.add(msgIds[i]);
			seqs.add(Long.valueOf(msgSeqs[i]));
			msgs.add(messages[i]);
		}

		// The whole batch is stored in one transaction; a failure in a store that is not
		// transacted aborts every message in it.
		inTxn(new Work() {
			public Object run(ITransaction txn) throws Exception {
				for (int i = 0; i < ids.size(); i++)
					_persist((String) ids.get(i), ((Long) seqs.get(i)).longValue(), msgs.get(i), txn, persist);
				return null;
			}
		});
		_notifyMsgHandler();
	}

	public void purgeMessage(final String msgId) throws TSException {
		checkStatus();
		inTxn(new Work() {
			public Object run(ITransaction txn) throws Exception {
				_purgeMessage(msgId, 5, txn);
				return null;
			}
		});
	}

	public void purgeMessage(final String[] msgIds) throws TSException {
		checkStatus();
		inTxn(new Work() {
			public Object run(ITransaction txn) throws Exception {
				for (int i = 0; i < msgIds.length; i++)
					_purgeMessage(msgIds[i], 5, txn);
				return null;
			}
		});
	}

	public void ackMessage(final String msgId) throws TSException {
		checkStatus();
		// Ack and nack are refused in a transacted store, where commit settles the deliveries.
		checkTransState(false);
		inTxn(new Work() {
			public Object run(ITransaction txn) throws Exception {
				_ackMessage(msgId, txn, _pendingDeletes);
				return null;
			}
		});
	}

	public void ackMessage(final String[] msgIds) throws TSException {
		checkStatus();
		checkTransState(false);
		inTxn(new Work() {
			public Object run(ITransaction txn) throws Exception {
				for (int i = 0; i < msgIds.length; i++)
					_ackMessage(msgIds[i], txn, _pendingDeletes);
				return null;
			}
		});
	}

	public void nackMessage(final String msgId) throws TSException {
		checkStatus();
		checkTransState(false);
		inTxn(new Work() {
			public Object run(ITransaction txn) throws Exception {
				_nackMessage(msgId, txn);
				return null;
			}
		});
		_notifyMsgHandler();
	}

	public void nackMessage(final String[] msgIds) throws TSException {
		checkStatus();
		checkTransState(false);
		inTxn(new Work() {
			public Object run(ITransaction txn) throws Exception {
				for (int i = 0; i < msgIds.length; i++)
					_nackMessage(msgIds[i], txn);
				return null;
			}
		});
		_notifyMsgHandler();
	}

	public void rejectMessage(final String msgId, final Object message) throws TSException {
		checkStatus();
		inTxn(new Work() {
			public Object run(ITransaction txn) throws Exception {
				_rejectMessage(msgId, message, txn, _pendingDeletes);
				return null;
			}
		});
		_parent._notifyRejectHandler();
	}

	public void rejectMessage(final String[] msgIds, final Object[] messages) throws TSException {
		checkStatus();
		inTxn(new Work() {
			public Object run(ITransaction txn) throws Exception {
				for (int i = 0; i < msgIds.length; i++)
					_rejectMessage(msgIds[i], messages == null ? null : messages[i], txn, _pendingDeletes);
				return null;
			}
		});
		_parent._notifyRejectHandler();
	}

	public Object nextMessage() throws TSException {
		return nextMessage(INDEFINITE);
	}

	public Object[] getMessages(final int batchSize) throws TSException {
		checkStatus();
		return (Object[]) inTxn(new Work() {
			public Object run(ITransaction txn) throws Exception {
				List l = new ArrayList();
				// Stops at the first miss. A batch size of 0 or less returns an empty array.
				for (int i = 0; i < batchSize; i++) {
					Object m = _getMessage(txn, _pendingDeletes);
					if (m == null)
						break;
					l.add(m);
				}
				return l.toArray();
			}
		});
	}

	public Object nextMessage(final long timeoutMs) throws TSException {
		checkStatus();
		TSMessageState s = (TSMessageState) inTxn(new Work() {
			public Object run(ITransaction txn) throws Exception {
				return _nextMessage(timeoutMs, txn, _pendingDeletes);
			}
		});
		return s == null ? null : s.getMessage();
	}

	public Object peekMessage(String msgId) throws TSException {
		checkStatus();
		return _peekMessage(msgId, null);
	}

	public Object[] peekMessage(String[] msgIds) throws TSException {
		checkStatus();
		Object[] o = new Object[msgIds.length];
		for (int i = 0; i < msgIds.length; i++)
			o[i] = _peekMessage(msgIds[i], null);
		return o;
	}

	public IMessageState peekMsgState(String msgId) throws TSException {
		checkStatus();
		return _peekMsgState(msgId, null);
	}

	public IMessageState[] peekMsgState(String[] msgIds) throws TSException {
		checkStatus();
		IMessageState[] s = new IMessageState[msgIds.length];
		for (int i = 0; i < msgIds.length; i++)
			s[i] = _peekMsgState(msgIds[i], null);
		return s;
	}

	public String[] getMsgIds() throws TSException {
		return getMsgIds(null, -1);
	}

	public String[] getMsgIds(int count) throws TSException {
		return getMsgIds(null, count);
	}

	public String[] getMsgIds(String correlationId, int count) throws TSException {
		// The given id is used as the position to list after, not as a match.
		checkStatus();
		return _getMsgIds(null, correlationId, count);
	}

	public String[] getMsgStateIds() throws TSException {
		return getMsgStateIds(null, -1);
	}

	public String[] getMsgStateIds(int count) throws TSException {
		return getMsgStateIds(null, count);
	}

	public String[] getMsgStateIds(String correlationId, int count) throws TSException {
		checkStatus();
		return _getMsgStateIds(null, correlationId, count);
	}

	/** Applies the pending deletes and commits the store's transaction. */
	public void commit() throws TSException {
		checkStatus();
		checkTransState(true);
		try {
			synchronized (_txnLock) {
				try {
					// Each pending delete is purged with its queued status inside the transaction,
					// and only then is the transaction committed.
					if (_txn != null) {
						Enumeration keys = _pendingDeletes.keys();
						while (keys.hasMoreElements()) {
							String id = (String) keys.nextElement();
							int status = ((Integer) _pendingDeletes.get(id)).intValue();
							_purgeMessage(id, status, _txn);
						}
						_txn.commitTXN();
						_txn = null;
					}
				} finally {
					// The queue is cleared even when commit fails, because the transaction is then
					// aborted below and its deliveries are undone.
					_pendingDeletes.clear();
					_txnLock.notifyAll();
				}
			}
		} catch (Throwable t) {
			synchronized (_txnLock) {
				if (_txn != null) {
					try {
						_txn.abortTXN();
					} catch (Exception e) {
						// the original error is reported
					}
					_txn = null;
				}
			}
			throw wrap(t);
		}
		_notifyMsgHandler();
		_parent._notifyRejectHandler();
	}

	/** Aborts the store's transaction; the messages it took are deliverable again. */
	public void rollback() throws TSException {
		checkStatus();
		checkTransState(true);
		synchronized (_txnLock) {
			// The queue is cleared before the abort. The abort puts the earlier states back, so
			// the taken messages become ACTIVE, and _reconActiveMsgs then wakes readers and the
			// listener.
			_pendingDeletes.clear();
			if (_txn != null) {
				try {
					_txn.abortTXN();
				} catch (Exception e) {
					throw wrap(e);
				} finally {
					_txn = null;
				}
			}
		}
		_reconActiveMsgs();
	}

	// -----------------------------------------------------------------
	// Listener
	// -----------------------------------------------------------------

	/** The listener fed from this store once it is started; null stops feeding it. */
	public void setListener(IMessageListener listener) throws TSException {
		checkStatus(true);
		_listener = listener;
		if (listener == null) {
			MsgHandler h;
			synchronized (this) {
				h = _handler;
				_handler = null;
			}
			if (h != null)
				h.shutdown();
		} else {
			dispatch();
		}
	}

	IMessageListener getListener() {
		IMessageListener l = _listener;
		if (l == null) {
			ITSCommon p = _parent;
			if (p != null)
				l = p.getDefaultListener();
		}
		return l;
	}

	/**
	 * Feeds the listener: a dedicated thread is started once, or without one a pooled thread runs
	 * until the store is drained.
	 */
	private void dispatch() {
		// Only a started store that is not a clone feeds a listener, and the listener may be the
		// owner's default.
		if (_status != 2 || _clone || getListener() == null)
			return;

		MsgHandler h;
		synchronized (this) {
			if (_handler == null)
				_handler = new MsgHandler();
			h = _handler;
		}

		try {
			boolean pooled = _parent.isThreadPoolEnabled();
			synchronized (h) {
				// At most one run per handler. A handler that has been shut down never runs again;
				// setListener(null) discards it, and a later listener gets a new one.
				if (h._active || h._done)
					return;
				h._pooled = pooled;
				h._active = true;
			}
			// The handler posts this latch once its thread runs, and dispatch waits on it below.
			h.setControl();
			if (pooled) {
				PooledThread pt = _parent.getPooledThread();
				if (pt == null) {
					// Without a pooled thread, the latch is posted so the wait below does not
					// block; a later dispatch tries again.
					h._active = false;
					h._control.semPost();
					return;
				}
				pt.runTarget(h);
			} else {
				Thread t = new Thread(h);
				t.setDaemon(true);
				t.setName("msgstore:" + parentId() + ":" + _id);
				t.start();
			}
			h.waitControl(0);
		} catch (TSException e) {
			synchronized (h) {
				h._active = false;
			}
		}
	}

	/** Delivers to the listener the messages of the store, one at a time. */
	class MsgHandler implements Runnable {
		volatile boolean _done = false;
		volatile boolean _active = false;
		volatile boolean _pooled = false;
		volatile Thread _thread;
		final LatchedSemaphore _control = new LatchedSemaphore(true);

		public void run() {
			_thread = Thread.currentThread();
			_control.semPost();
			int failures = 0;

			try {
				while (!_done && _status != 4) {
					IMessageListener l = getListener();
					if (l == null)
						break;

					TSMessageState s = null;
					try {
						// A dedicated thread blocks here while the store or its owner is stopped.
						// A pooled run never blocks; it ends, and a later dispatch starts a new
						// run.
						if (!_pooled)
							checkState();
						if (_done)
							break;
						if (_status != 2) {
							if (_pooled)
								break;
							continue;
						}

						// A pooled run takes only what is there, so it ends when the store is
						// drained. A dedicated thread waits one chunk at a time.
						s = take(_pooled ? NOWAIT : WAIT_CHUNK);
						if (s == null) {
							if (_pooled)
								break;
							continue;
						}
						if (_done || getListener() == null) {
							// the listener went away while the message was taken
							_undeliver(s);
							break;
						}

						Object payload = s.getMessage();
						TSMessageState old = copyState(s, false);
						MsgCB cb = new MsgCB(s.getMsgId());

						incrActivity();
						try {
							boolean rc = l.handleMessage(payload, old, cb);
							// A listener that returns true without settling the message gets it
							// acked, or the transaction committed. Returning false leaves it
							// PENDING_ACK until nacked or timed out.
							if (rc && !cb._settled && _status != 4) {
								if (_transacted)
									commit();
								else
									ackMessage(cb._msgid);
							}
						} catch (Exception e) {
							processException(s, e);
						} finally {
							decrActivity();
						}
						failures = 0;
					} catch (TSInterruptedException e) {
						break;
					} catch (InterruptedException e) {
						break;
					} catch (Throwable t) {
						if (_status == 4 || _done)
							break;
						processException(s, t instanceof Exception ? (Exception) t : new TSException(t));
						// More than 3 failures in a row end the handler, with a 100 ms pause
						// between attempts. Any handled message resets the count.
						if (++failures > 3)
							break;
						synchronized (this) {
							try {
								wait(100);
							} catch (InterruptedException e) {
								break;
							}
						}
					}
				}
			} finally {
				synchronized (this) {
					_active = false;
				}
				// Posting the latch lets close and dispatch stop waiting for this run.
				_thread = null;
				_control.semPost();
			}

			// a message that came while a pooled run was ending gets a new run
			if (_pooled && !_done && _status == 2 && hasActive())
				dispatch();
		}

		/** The next message for the listener, in the store's own transaction. */
		private TSMessageState take(final long wait) throws TSException, InterruptedException {
			ITransaction txn = startTxn();
			try {
				TSMessageState s = _nextMessage(wait, txn, _pendingDeletes);
				endTxn(txn);
				return s;
			} catch (TSException e) {
				abortTxn(txn);
				throw e;
			} catch (InterruptedException e) {
				abortTxn(txn);
				throw e;
			} catch (RuntimeException e) {
				abortTxn(txn);
				throw e;
			}
		}

		void shutdown() {
			// a running handler posts the control latch again as it ends
			if (_active)
				setControl();
			_done = true;
			// Wakes a run waiting in take so it sees _done.
			_msgLock.semIncrBy(_waiters + 1);
			_msgLock.semPost();
			LatchedSemaphore st = _state;
			// Releases a handler blocked in checkState once the store is closed.
			if (st != null && _status == 4)
				st.semPost();
		}

		void setControl() {
			_control.semReset();
		}

		void waitControl(int time) {
			try {
				_control.semWait(time);
			} catch (InterruptedException e) {
				// the caller goes on
			}
		}
	}

	/** The callback of one delivered message, handed to the listener. */
	class MsgCB implements IMessageCB {
		final String _msgid;
		volatile boolean _settled = false;

		MsgCB(String msgid) {
			_msgid = msgid;
		}

		/**
		 * The message counts as settled only after the call returns without an exception.
		 */
		public void ackMessage() throws TSException {
			TSMessageStore.this.ackMessage(_msgid);
			_settled = true;
		}

		public void nackMessage() throws TSException {
			TSMessageStore.this.nackMessage(_msgid);
			_settled = true;
		}

		public void rejectMessage(Object rejectObj) throws TSException {
			TSMessageStore.this.rejectMessage(_msgid, rejectObj);
			_settled = true;
		}

		public void commit() throws TSException {
			TSMessageStore.this.commit();
			_settled = true;
		}

		public void rollback() throws TSException {
			TSMessageStore.this.rollback();
			_settled = true;
		}

		/** The id of the store the message came from. */
		public String getId() {
			return _id;
		}

		public boolean isTransacted() throws TSException {
			return TSMessageStore.this.isTransacted();
		}

		public boolean isAutoAcknowledge() throws TSException {
			return TSMessageStore.this.isAutoAcknowledge();
		}

		public boolean isClientAcknowledge() throws TSException {
			return TSMessageStore.this.isClientAcknowledge();
		}
	}
}
